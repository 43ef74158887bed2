// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): a sign-in service, not rebuilt.
// It never signs anyone in: there is never a current user, and every sign-in fails.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final Application application = ActivityThread.currentApplication();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    /** One for the app's process: a new Application (each Robolectric test has one) gets a new one. */
    public static synchronized FirebaseAuth getInstance() {
        // Keyed on the Application, where the library's getInstance() returns the one for the
        // default FirebaseApp.
        if (instance == null || instance.application != ActivityThread.currentApplication()) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // Fails with a plain Exception, not the FirebaseAuthException with an error code that the
        // library gives.
        return Tasks.forException(new Exception("Sign-in is not available."));
    }

    /** Every listener is told, on the main thread, that nobody is signed in. */
    public void signOut() {
        for (AuthStateListener listener : listeners) notify(listener);
    }

    /** Told at once, on the main thread, of the current state (nobody signed in), and again at each sign-out. */
    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        notify(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notify(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}
