/*
 * Stand-in for the Firebase Realtime Database's error (com.google.firebase.database), which no
 * registry serves: a code and a message. The in-process database never cancels a listener, so
 * nothing creates one yet.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
