// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database, not served): why a
// listener was cancelled (a refused node).
package com.google.firebase.database;

/**
 * Has no getCode(), getMessage() or toException(), which the library's error has.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
