// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database, not served by Maven
// Central): a location of the in-process tree with an optional key window (startAt, endAt, limitToLast).
package com.google.firebase.database;

import java.util.Iterator;
import java.util.List;
import java.util.NavigableMap;

public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    private final String start;
    private final String end;
    private final int limit;

    Query(FirebaseDatabase db, List<String> path, String start, String end, int limit) {
        this.db = db;
        this.path = path;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    /** Children are always kept in key order, so this only reads well. */
    public Query orderByKey() {
        return new Query(db, path, start, end, limit);
    }

    public Query startAt(String key) {
        return new Query(db, path, key, end, limit);
    }

    public Query endAt(String key) {
        return new Query(db, path, start, key, limit);
    }

    public Query limitToLast(int count) {
        return new Query(db, path, start, end, count);
    }

    /** The whole tree is in memory, so every location is always "synced". */
    public void keepSynced(boolean keepSynced) {
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, null, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, null, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unlisten(path, listener);
    }

    DatabaseReference ref() {
        return new DatabaseReference(db, path);
    }

    boolean isWindow() {
        return start != null || end != null || limit > 0;
    }

    /** The children of node that fall in this query's window, in key order. */
    NavigableMap<String, Object> window(Object node) {
        NavigableMap<String, Object> m = FirebaseDatabase.children(node);
        if (start != null) m = m.tailMap(start, true);
        if (end != null) m = m.headMap(end, true);
        if (limit > 0 && m.size() > limit) {
            Iterator<String> last = m.descendingKeySet().iterator();
            for (int i = 1; i < limit; i++) last.next();
            m = m.tailMap(last.next(), true);
        }
        return m;
    }
}
