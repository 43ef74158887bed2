// Stand-in for Firebase Cloud Storage (com.google.firebase:firebase-storage, not served): the bucket is a
// local folder, named by the system property firebase.storage.dir, by default firebase-storage in the app's
// files dir. Objects are the files under it; downloads copy them (see FileDownloadTask).
package com.google.firebase.storage;

import android.app.ActivityThread;

import java.io.File;

public class FirebaseStorage {
    public static final String BUCKET_PROPERTY = "firebase.storage.dir";
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }

    static File bucket() {
        String folder = System.getProperty(BUCKET_PROPERTY);
        if (folder != null && !folder.isEmpty()) return new File(folder);
        return new File(ActivityThread.currentApplication().getFilesDir(), "firebase-storage");
    }
}
