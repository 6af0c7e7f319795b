// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database, not served by
// Maven Central). The in-process tree never refuses a read, so no listener is ever cancelled and none is
// made; the type exists for the onCancelled signatures and the members that they call.
package com.google.firebase.database;

public final class DatabaseError {
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
