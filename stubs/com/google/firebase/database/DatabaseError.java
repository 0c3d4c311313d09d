// Stand-in for Firebase Realtime Database's DatabaseError. Java, because callers use both
// error.message and error.getMessage(). The in-memory stand-in never cancels a listener.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
