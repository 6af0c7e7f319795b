// Stand-in for com.google.firebase.database.DatabaseException (Firebase Realtime Database, not served by
// Maven Central): thrown for a key the database does not allow or a value it cannot store.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
