// Stand-in for com.google.firebase.database.ValueEventListener (Firebase Realtime Database, not served by
// Maven Central): told the whole value at a location, on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
