// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config, not served): a config with no
// parameters set on the server, so fetches succeed with nothing new and values are the app's defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, Object> defaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.clear();
        defaults.putAll(defaultsMap);
        return Tasks.forResult(null);
    }

    /** The default, else "". */
    public synchronized String getString(String key) {
        Object value = defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    /** The default, else false. */
    public synchronized boolean getBoolean(String key) {
        // Only "true", in any letter case, counts as true here, whereas the real Remote Config
        // also reads values such as "1", "yes" and "on" as true.
        return Boolean.parseBoolean(getString(key));
    }

    public Task<Void> fetch() {
        // Completes at once with no network call, unlike the real fetch, which asks the Remote
        // Config backend and can fail or be throttled.
        return Tasks.forResult(null);
    }

    /** True when fetched values differ from the active ones: never, since the server holds none. */
    public Task<Boolean> activate() {
        return Tasks.forResult(false);
    }

    public Task<Boolean> fetchAndActivate() {
        return activate();
    }
}
