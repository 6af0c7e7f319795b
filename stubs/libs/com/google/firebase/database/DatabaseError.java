// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database, not served by
// Maven Central). The in-process tree never refuses a read, so no listener is ever cancelled and none is
// made; the type exists for the onCancelled signatures.
package com.google.firebase.database;

public final class DatabaseError {
    private DatabaseError() {
    }
}
