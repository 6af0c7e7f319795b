// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, not served by
// Maven Central): a location of the in-process tree, to read (as a Query), write and print as a URL.
package com.google.firebase.database;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DatabaseReference extends Query {
    private static final Pattern BAD_KEY = Pattern.compile("[.#$\\[\\]/]");

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, Collections.unmodifiableList(path), null, null, 0);
    }

    /** path is one key or several joined by "/". */
    public DatabaseReference child(String path) {
        List<String> p = new ArrayList<>(this.path);
        for (String key : path.split("/")) {
            if (key.isEmpty()) continue;
            checkKey(key);
            p.add(key);
        }
        return new DatabaseReference(db, p);
    }

    static void checkKey(String key) {
        if (key.isEmpty() || BAD_KEY.matcher(key).find())
            throw new DatabaseException("Invalid key: '" + key + "'. Keys must be non-empty and must not contain '/', '.', '#', '$', '[', or ']'");
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(db, path.subList(0, path.size() - 1));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void setValue(Object value) {
        db.write(path, Collections.singletonMap(path, FirebaseDatabase.toNode(value)));
    }

    /** Each key is a path relative to this location ("/a/b/c" or "a"); each value replaces what is there. */
    public void updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet())
            values.put(child(e.getKey()).path, FirebaseDatabase.toNode(e.getValue()));
        db.write(path, values);
    }

    public void removeValue() {
        setValue(null);
    }

    /** The location as a URL: the database's address and the URL-encoded keys. */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(FirebaseDatabase.URL);
        try {
            for (String key : path) s.append('/').append(URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return s.toString();
    }
}
