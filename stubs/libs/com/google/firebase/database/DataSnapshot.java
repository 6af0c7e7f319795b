// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database, not served by Maven
// Central): an unchanging copy of a location's value at the time of an event.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    /** A leaf's value (String, Boolean, Long or Double), a Map for an inner node, null when empty. */
    public Object getValue() {
        return copy(value);
    }

    /** Never null: a missing child gives a snapshot whose getValue() is null. */
    public DataSnapshot child(String path) {
        DatabaseReference r = ref.child(path);
        return new DataSnapshot(r, FirebaseDatabase.nodeAt(value, r.path.subList(ref.path.size(), r.path.size())));
    }

    /** True when something is stored there; "" names this node itself. */
    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map<?, ?>) value).isEmpty();
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.children(value).entrySet())
            list.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        return list;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> m = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) m.put((String) e.getKey(), copy(e.getValue()));
        return m;
    }
}
