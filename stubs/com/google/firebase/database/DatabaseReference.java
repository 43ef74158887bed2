// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, not served):
// a path in the in-process tree (see FirebaseDatabase); writes succeed at once, or fail on refused nodes.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.Path.join(path, pathString));
    }

    public DatabaseReference getParent() {
        if (path.isEmpty()) return null;
        return new DatabaseReference(database, path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : "");
    }

    public DatabaseReference push() {
        // These ids differ in form from the library's 20-character push ids, though they too sort
        // by time.
        return child(database.nextPushId());
    }

    /** Replaces the node: String, Boolean, a number, a map of children, ServerValue.TIMESTAMP; null removes it. */
    public Task<Void> setValue(Object value) {
        // Other classes make the write throw DatabaseException; the library maps a bean's public
        // fields and getters instead.
        Map<String, Object> write = new HashMap<>();
        write.put(path, value);
        return database.write(write);
    }

    /** Writes each value at its path below this node, all or none. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> write = new HashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            write.put(FirebaseDatabase.Path.join(path, entry.getKey()), entry.getValue());
        }
        return database.write(write);
    }
}
