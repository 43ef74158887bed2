// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which needs a configured Firebase
// project that this app does not ship: events and user properties go to the device log only.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "Analytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    /**
     * Names and parameters are not checked against the library's limits; every event is logged as
     * given.
     */
    public void logEvent(String name, Bundle params) {
        Log.d(TAG, name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.d(TAG, name + "=" + value);
    }
}
