/*
 * Stand-in for Firebase Authentication's user (com.google.firebase.auth), which no registry
 * serves: only the members the app calls. A user is its id and its e-mail address.
 */
package com.google.firebase.auth;

/**
 * This is a concrete class here, while Firebase's FirebaseUser is abstract.
 */
public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }
}
