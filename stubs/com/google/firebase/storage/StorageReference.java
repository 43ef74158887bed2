// Stand-in for com.google.firebase.storage.StorageReference (Firebase Cloud Storage, not served): an object
// path in the local bucket folder (see FirebaseStorage).
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/");
        return new StorageReference(joined.replaceAll("^/|/$", ""));
    }

    /** Starts copying the object into destination; the task fails when the bucket holds no such object. */
    public FileDownloadTask getFile(File destination) {
        return new FileDownloadTask(new File(FirebaseStorage.bucket(), path), destination);
    }
}
