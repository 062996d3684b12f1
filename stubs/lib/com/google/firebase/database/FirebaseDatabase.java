/*
 * Stand-in for the Firebase Realtime Database (com.google.firebase.database), which no registry
 * serves: only the members the app calls, written from its call sites. There is no server: one
 * in-process tree (static, shared by every reference) holds the data. Inner nodes are maps ordered
 * by key the way the database orders them (integer keys first, by value, then the rest); leaves
 * are Long, Double, String or Boolean. A node without children does not exist.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** The whole tree. Guarded by its own lock. */
    private static final TreeMap<String, Object> ROOT = new TreeMap<>(FirebaseDatabase::compareKeys);

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The reference to the root of the tree. */
    public DatabaseReference getReference() {
        // Every reference shares one static tree that lives only in this process's memory. Nothing
        // syncs with other devices or survives a restart, unlike the Realtime Database.
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /** Splits a "/"-separated path into its segments, skipping empty ones. */
    static List<String> splitPath(String path) {
        if (path == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString'");
        }
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    /** A copy of the node at path (a leaf value or a TreeMap), or null when there is none. */
    static Object read(List<String> path) {
        synchronized (ROOT) {
            Object node = ROOT;
            for (String segment : path) {
                if (!(node instanceof Map)) {
                    return null;
                }
                node = ((Map<?, ?>) node).get(segment);
            }
            return copy(node);
        }
    }

    /**
     * Writes each value under base + its key (a key may be a path): a map replaces that node, a
     * null (or empty map) removes it. Values are converted first, so a bad value writes nothing.
     */
    static void update(List<String> base, Map<String, Object> values) {
        List<List<String>> paths = new ArrayList<>();
        List<Object> nodes = new ArrayList<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            List<String> path = new ArrayList<>(base);
            path.addAll(splitPath(entry.getKey()));
            paths.add(path);
            nodes.add(toNode(entry.getValue()));
        }
        // Overlapping keys such as "a" and "a/b" are both written, in the map's order. Firebase
        // rejects such an update with a DatabaseException.
        synchronized (ROOT) {
            for (int i = 0; i < paths.size(); i++) {
                write(paths.get(i), nodes.get(i));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void write(List<String> path, Object node) {
        if (path.isEmpty()) {
            ROOT.clear();
            if (node instanceof Map) {
                ROOT.putAll((Map<String, Object>) node);
            }
            return;
        }
        // Walk down, replacing leaves on the way by inner nodes.
        List<TreeMap<String, Object>> parents = new ArrayList<>();
        TreeMap<String, Object> parent = ROOT;
        for (int i = 0; i < path.size() - 1; i++) {
            parents.add(parent);
            Object child = parent.get(path.get(i));
            if (!(child instanceof TreeMap)) {
                if (node == null) {
                    return; // nothing there to remove
                }
                child = newMap();
                parent.put(path.get(i), child);
            }
            parent = (TreeMap<String, Object>) child;
        }
        String last = path.get(path.size() - 1);
        if (node != null) {
            parent.put(last, node);
            return;
        }
        parent.remove(last);
        // Parents left without children no longer exist.
        for (int i = parents.size() - 1; i >= 0 && parent.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            parent = parents.get(i);
        }
    }

    /** Converts a written value to a node: a leaf, a TreeMap, or null for nothing. */
    private static Object toNode(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return toNumber((Number) value);
        }
        if (value instanceof Map) {
            TreeMap<String, Object> map = newMap();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Only Maps with String keys are supported, found key "
                            + entry.getKey());
                }
                Object child = toNode(entry.getValue());
                if (child != null) {
                    map.put((String) entry.getKey(), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Collection) {
            TreeMap<String, Object> map = newMap();
            int index = 0;
            for (Object item : (Collection<?>) value) {
                Object child = toNode(item);
                if (child != null) {
                    map.put(String.valueOf(index), child);
                }
                index++;
            }
            return map.isEmpty() ? null : map;
        }
        // Firebase also maps an object of a bean class by its getters and public fields. This stub
        // stores only leaves, maps and collections.
        throw new DatabaseException("Can't store a value of " + value.getClass().getName());
    }

    /** Whole numbers become Long, other numbers Double, as the database types them. */
    private static Object toNumber(Number number) {
        if (number instanceof Long || number instanceof Integer || number instanceof Short
                || number instanceof Byte) {
            return number.longValue();
        }
        double d = number.doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d)) {
            throw new DatabaseException("Can't store " + d);
        }
        if (d == Math.rint(d) && d >= Long.MIN_VALUE && d <= Long.MAX_VALUE) {
            return (long) d;
        }
        return d;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object node) {
        if (!(node instanceof TreeMap)) {
            return node;
        }
        TreeMap<String, Object> copy = newMap();
        for (Map.Entry<String, Object> entry : ((TreeMap<String, Object>) node).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    static TreeMap<String, Object> newMap() {
        return new TreeMap<>(FirebaseDatabase::compareKeys);
    }

    /** Keys that are 32-bit integers come first, by value; then the others, as strings. */
    private static int compareKeys(String a, String b) {
        Integer ia = asInteger(a);
        Integer ib = asInteger(b);
        if (ia != null && ib != null) {
            int byValue = Integer.compare(ia, ib);
            return byValue != 0 ? byValue : a.compareTo(b);
        }
        if (ia != null) {
            return -1;
        }
        if (ib != null) {
            return 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInteger(String key) {
        if (key.isEmpty() || key.length() > 11) {
            return null;
        }
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
