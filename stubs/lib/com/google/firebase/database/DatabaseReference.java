/*
 * Stand-in for the Firebase Realtime Database's reference (com.google.firebase.database), which
 * no registry serves: only the members the app calls. A reference is a path into the one
 * in-process tree that FirebaseDatabase holds. Writes happen at once; listeners hear back on the
 * main looper, later, as the real database answers asynchronously.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = Collections.unmodifiableList(new ArrayList<>(path));
    }

    /** The reference at a "/"-separated path below this one. */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        // Segments are not checked for the characters Firebase forbids in keys (. # $ [ ]), which
        // it rejects with an exception.
        childPath.addAll(FirebaseDatabase.splitPath(pathString));
        return new DatabaseReference(childPath);
    }

    /** The last segment of the path, or null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Writes each value at this path plus its key (which may itself be a path). A Map value
     * replaces that child node; a null removes it.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        if (update == null) {
            throw new NullPointerException("Can't pass null for argument 'update'");
        }
        FirebaseDatabase.update(path, update);
        // The task is already complete, while Firebase completes it only when the server confirms
        // the write.
        return Tasks.forResult(null);
    }

    /** Reads this node once; the listener hears it on the main looper. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(getKey(), FirebaseDatabase.read(path)));
            }
        });
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
