/*
 * Stand-in for the Firebase Realtime Database's snapshot (com.google.firebase.database), which no
 * registry serves: only the members the app calls. A snapshot holds a copy of one node of the
 * in-process tree as it was when read.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    /** A leaf value, a map of children (ordered by key), or null when the node does not exist. */
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    /** The key of this node (the last segment of its path), or null for the root. */
    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    /**
     * The node's value: a Long, Double, String or Boolean for a leaf, a HashMap of the children's
     * values (nested the same way) for a node with children, null when there is nothing.
     */
    public Object getValue() {
        // This is always a HashMap here, while Firebase returns a List when the child keys look
        // like array indices.
        return toValue(node);
    }

    /** The children of this node, in key order; none for a leaf or a missing node. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    private static Object toValue(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            map.put((String) entry.getKey(), toValue(entry.getValue()));
        }
        return map;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
