// Stand-in for com.google.firebase.database.ServerValue (Firebase Realtime Database, not served).
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    /** Written as a value, it is stored as the time of the write in milliseconds. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
