/*
 * Stand-in for the Firebase Realtime Database's exception (com.google.firebase.database), which
 * no registry serves: thrown when a written value cannot be stored.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DatabaseException(String message) {
        super(message);
    }
}
