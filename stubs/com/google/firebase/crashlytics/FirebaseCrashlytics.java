// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which needs a configured
// Firebase project that this app does not ship. Reports go to the device log only.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    /**
     * Starts false, so nothing is logged until collection is enabled; the library collects by
     * default unless the manifest turns it off.
     */
    private boolean enabled;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUserId(String id) {
        log("user " + id);
    }

    public void log(String message) {
        if (enabled) Log.i(TAG, message);
    }

    public void recordException(Throwable e) {
        if (enabled) Log.w(TAG, e);
    }

    public void setCustomKey(String key, boolean value) {
        log(key + " = " + value);
    }

    public void setCustomKey(String key, int value) {
        log(key + " = " + value);
    }

    public void setCustomKey(String key, long value) {
        log(key + " = " + value);
    }

    public void setCustomKey(String key, float value) {
        log(key + " = " + value);
    }

    public void setCustomKey(String key, String value) {
        log(key + " = " + value);
    }
}
