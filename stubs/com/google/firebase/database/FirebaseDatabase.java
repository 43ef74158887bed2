// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served): a small
// in-process tree, filled only by what the app, a test or a try writes, never pre-seeded. Reads and writes
// on licence, purchase, trial and device-activation nodes are always refused, whatever was written there.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    /**
     * Refused nodes ("*" = any one key), with everything under them: OptoChartsPublic (free and pro licences,
     * activation users, allow-activation, trial devices); a customer's ProDevices (pro registrations: Key,
     * ActivationData, DeactivationData, Trial, LastConnection, Activation/Key activation keys, Preferences
     * with pushed settings and reset orders), Requests (activation requests), Admin (ActivePro), Users
     * (trial devices).
     */
    static final String[] REFUSED = {
            "OptoChartsPublic",
            "OptoChartsPlus/*/ProDevices",
            "OptoChartsPlus/*/Requests",
            "OptoChartsPlus/*/Admin",
            "OptoChartsPlus/*/Users",
    };
    /** A device's private update (version, size, file name), read by the updates screen like the public one. */
    static final String ALLOWED = "OptoChartsPlus/*/ProDevices/*/SpecialUpdate";

    private static FirebaseDatabase instance;
    private final Application application = ActivityThread.currentApplication();
    private boolean used;
    private final Map<String, Object> root = new TreeMap<>();
    private final List<Object[]> valueListeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int pushCount;

    /** One database for the app's process: a new Application (each Robolectric test has one) gets a new, empty tree. */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null || instance.application != ActivityThread.currentApplication()) instance = new FirebaseDatabase();
        return instance;
    }

    /** The tree lives in memory only, so the flag itself changes nothing; the call still must come first. */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        if (used) {
            throw new DatabaseException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
        }
    }

    public synchronized DatabaseReference getReference(String path) {
        used = true;
        // Path characters are not checked; the library throws DatabaseException for '.', '#', '$',
        // '[' or ']'.
        return new DatabaseReference(this, Path.join("", path));
    }

    static boolean isRefused(String path) {
        if (Path.startsWith(path, ALLOWED)) return false;
        for (String refused : REFUSED) {
            if (Path.startsWith(path, refused)) return true;
        }
        return false;
    }

    /** A value written at path may put nothing under a refused node. */
    private static boolean writesRefused(String path, Object value) {
        if (isRefused(path)) return true;
        if (value instanceof Map && !value.equals(ServerValue.TIMESTAMP)) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                if (writesRefused(Path.join(path, String.valueOf(child.getKey())), child.getValue())) return true;
            }
        }
        return false;
    }

    synchronized Task<Void> write(Map<String, Object> valuesByPath) {
        for (Map.Entry<String, Object> entry : valuesByPath.entrySet()) {
            if (writesRefused(entry.getKey(), entry.getValue())) {
                return Tasks.forException(new DatabaseException("Permission denied: " + entry.getKey()));
            }
        }
        for (Map.Entry<String, Object> entry : valuesByPath.entrySet()) {
            put(entry.getKey(), normalize(entry.getValue()));
        }
        // Every listener at, above or below a written path gets the node again even if nothing
        // there changed; the library raises value events only on a real change.
        for (Object[] registration : new ArrayList<>(valueListeners)) {
            for (String path : valuesByPath.keySet()) {
                if (Path.startsWith(path, (String) registration[0]) || Path.startsWith((String) registration[0], path)) {
                    deliver((String) registration[0], (ValueEventListener) registration[1], true);
                    break;
                }
            }
        }
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    private void put(String path, Object value) {
        String[] keys = Path.keys(path);
        if (keys.length == 0) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            parents.add(node);
            Object child = node.get(keys[i]);
            if (!(child instanceof Map)) {
                child = new TreeMap<String, Object>();
                node.put(keys[i], child);
            }
            node = (Map<String, Object>) child;
        }
        if (value == null) node.remove(keys[keys.length - 1]);
        else node.put(keys[keys.length - 1], value);
        // a node left without children is gone
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(keys[i]);
            node = parents.get(i);
        }
    }

    /** Stored forms: String, Boolean, Long (whole numbers), Double, and child maps; null or {} removes. */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        // The device clock stands in for the server's time, which the library fills in on the
        // server.
        if (value.equals(ServerValue.TIMESTAMP)) return System.currentTimeMillis();
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (value instanceof Float || value instanceof Double) {
                return number == Math.rint(number) && !Double.isInfinite(number) ? (Object) (long) number : (Object) number;
            }
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                Object childValue = normalize(child.getValue());
                // Keys go in through String.valueOf with no check, where the library rejects keys
                // containing '.', '#', '$', '[', ']' or '/'.
                if (childValue != null) node.put(String.valueOf(child.getKey()), childValue);
            }
            return node.isEmpty() ? null : node;
        }
        // Lists end here too, which the library stores as children keyed 0, 1, 2 and so on.
        throw new DatabaseException("Failed to parse node with class " + value.getClass());
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String key : Path.keys(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node == root && root.isEmpty() ? null : copy(node);
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) child.getKey(), copy(child.getValue()));
        }
        return copy;
    }

    synchronized void listen(String path, ValueEventListener listener, boolean keep) {
        if (keep && !isRefused(path)) valueListeners.add(new Object[]{path, listener});
        deliver(path, listener, keep);
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        for (Object[] registration : new ArrayList<>(valueListeners)) {
            if (registration[0].equals(path) && registration[1] == listener) valueListeners.remove(registration);
        }
    }

    private synchronized boolean isListening(String path, ValueEventListener listener) {
        for (Object[] registration : valueListeners) {
            if (registration[0].equals(path) && registration[1] == listener) return true;
        }
        return false;
    }

    /** Events come on the main thread, after the call that asked for them, with the data of that moment. */
    private void deliver(final String path, final ValueEventListener listener, final boolean kept) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isRefused(path)) {
                    listener.onCancelled(new DatabaseError("Permission denied: " + path));
                } else if (!kept || isListening(path, listener)) {
                    String[] keys = Path.keys(path);
                    listener.onDataChange(new DataSnapshot(keys.length == 0 ? null : keys[keys.length - 1], read(path)));
                }
            }
        });
    }

    /** Push ids: a time stamp and a counter, so later pushes sort after earlier ones. */
    synchronized String nextPushId() {
        return String.format("-%013d%05d", System.currentTimeMillis(), pushCount++ % 100000);
    }

    static final class Path {
        static String[] keys(String path) {
            List<String> keys = new ArrayList<>();
            for (String key : path.split("/")) {
                if (!key.isEmpty()) keys.add(key);
            }
            return keys.toArray(new String[0]);
        }

        static String join(String path, String child) {
            return String.join("/", keys(path + "/" + child));
        }

        /** Whether path is prefix or lies under it; "*" in prefix stands for any one key. */
        static boolean startsWith(String path, String prefix) {
            String[] keys = keys(path), prefixKeys = keys(prefix);
            if (keys.length < prefixKeys.length) return false;
            for (int i = 0; i < prefixKeys.length; i++) {
                if (!prefixKeys[i].equals("*") && !prefixKeys[i].equals(keys[i])) return false;
            }
            return true;
        }
    }
}
