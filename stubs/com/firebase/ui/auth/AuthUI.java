// Stand-in for FirebaseUI Auth (com.firebaseui:firebase-ui-auth), a sign-in service, not rebuilt: its sign-in
// screen (KickoffActivity) signs nobody in and ends cancelled; sign-out signs out of the FirebaseAuth stand-in.
package com.firebase.ui.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AuthUI {
    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        // Already complete when returned; the library's task completes only after each sign-in
        // provider is signed out too.
        return Tasks.forResult(null);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /** A way to sign in (only email here); the stand-in's screen offers none of them. */
    public static class IdpConfig {
        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }

    public final class SignInIntentBuilder {
        /**
         * The providers are ignored.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            return this;
        }

        /** The intent of the sign-in screen, for startActivityForResult or an ActivityResultLauncher. */
        public Intent build() {
            return new Intent(ActivityThread.currentApplication(), KickoffActivity.class);
        }
    }
}
