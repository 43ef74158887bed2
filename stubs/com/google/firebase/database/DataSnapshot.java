// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database, not served): a node of
// the in-process tree as it was when the event was raised.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String[] keys = FirebaseDatabase.Path.keys(path);
        for (String childKey : keys) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(childKey) : null;
        }
        return new DataSnapshot(keys.length == 0 ? key : keys[keys.length - 1], node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return value instanceof Map;
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        // Children come in the string order of the tree's maps, so "10" before "9"; the library
        // puts integer-like keys first, in numeric order.
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) child.getKey(), child.getValue()));
            }
        }
        return children;
    }

    /** String, Boolean, Long, Double, a Map of the children, or null when the node holds nothing. */
    public Object getValue() {
        // Always a Map for children, where the library gives a List for children keyed 0, 1, 2 and
        // so on.
        return copy(value);
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) child.getKey(), copy(child.getValue()));
        }
        return copy;
    }
}
