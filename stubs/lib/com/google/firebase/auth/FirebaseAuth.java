/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry serves: only
 * the members the app calls, written from its call sites. There is no server: any non-empty
 * e-mail address and password sign in, as a user whose id is derived from the address (the same
 * address always gives the same id); an empty one fails the task. The signed-in user is
 * process-wide, like a persisted session, until signOut().
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    /**
     * The user is kept only in memory, so it is gone after a process restart, unlike Firebase,
     * which persists the session.
     */
    private static FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        synchronized (FirebaseAuth.class) {
            return currentUser;
        }
    }

    public void signOut() {
        synchronized (FirebaseAuth.class) {
            currentUser = null;
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException(
                    "The email address and the password must not be empty."));
        }
        String address = email.trim();
        FirebaseUser user = new FirebaseUser(uidFor(address), address);
        synchronized (FirebaseAuth.class) {
            currentUser = user;
        }
        // The task is already complete when it is returned, while a Firebase sign-in finishes
        // later.
        return Tasks.forResult(new AuthResult(user));
    }

    /** A stable id for an address: 32 hex digits from a name-based UUID of the lower-case address. */
    private static String uidFor(String address) {
        byte[] bytes = address.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        return UUID.nameUUIDFromBytes(bytes).toString().replace("-", "");
    }
}
