// Stand-in for Fabric Crashlytics (com.crashlytics.sdk.android:crashlytics, not served): hands its
// reports to the FirebaseCrashlytics stand-in, which writes them to the device log.
package com.crashlytics.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics {

    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    /**
     * The priority is dropped.
     */
    public static void log(int priority, String tag, String message) {
        log(tag + ": " + message);
    }

    public static void logException(Throwable e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Keys become plain log lines; Fabric attached them to crash reports as custom keys.
     */
    public static void setString(String key, String value) {
        log(key + " = " + value);
    }

    public static void setBool(String key, boolean value) {
        log(key + " = " + value);
    }

    public static void setUserIdentifier(String id) {
        FirebaseCrashlytics.getInstance().setUserId(id);
    }
}
