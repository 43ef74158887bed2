// Stand-in for com.google.firebase.storage.FileDownloadTask (Firebase Cloud Storage, not served): copies an
// object of the local bucket folder to a file on a background thread. Progress, success and failure are
// reported on the main thread.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileDownloadTask {
    private final TaskCompletionSource<TaskSnapshot> result = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    FileDownloadTask(final File object, final File destination) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                copy(object, destination);
            }
        }, "FileDownloadTask").start();
    }

    private void copy(File object, File destination) {
        if (!object.isFile()) {
            // Fails with a plain FileNotFoundException, whereas the real task fails with a
            // StorageException whose error code marks the object as not found.
            result.trySetException(new FileNotFoundException("Object does not exist at location: " + object.getName()));
            return;
        }
        long total = object.length();
        long transferred = 0;
        try (InputStream in = new FileInputStream(object); OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                // A cancel ends the task with an IOException here, not with the real
                // StorageException that carries the cancelled error code.
                if (cancelled) throw new IOException("The operation was cancelled.");
                out.write(buffer, 0, count);
                transferred += count;
                final TaskSnapshot progress = new TaskSnapshot(transferred, total);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (OnProgressListener<? super TaskSnapshot> listener : progressListeners) {
                            listener.onProgress(progress);
                        }
                    }
                });
            }
        } catch (IOException e) {
            result.trySetException(e);
            return;
        }
        result.trySetResult(new TaskSnapshot(transferred, total));
    }

    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        result.getTask().addOnSuccessListener(listener);
        return this;
    }

    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        result.getTask().addOnFailureListener(listener);
        return this;
    }

    public FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    /** Stops the copy; the task then fails. */
    public boolean cancel() {
        if (result.getTask().isComplete()) return false;
        cancelled = true;
        return true;
    }

    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
