// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, not served by
// Maven Central): one in-process tree per process, started from the JSON file named by the system
// property "firebase.data" (empty when unset). Listeners are told of every change on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class FirebaseDatabase {
    static final String URL = "https://rszone.firebaseio.example";

    /** Keys that are 32-bit integers come first in number order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    private static FirebaseDatabase instance;

    /**
     * The tree: an inner node is a TreeMap in KEY_ORDER, a leaf a String, Boolean, Long or Double, and an
     * empty node is null. Nodes are never changed once made: a write builds new maps along its path, so
     * snapshots and listener views can share them without copying.
     */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase(System.getProperty("firebase.data"));
        return instance;
    }

    private FirebaseDatabase(String file) {
        if (file == null) return;
        try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            root = fromJson(new JsonParser().parse(in));
        } catch (IOException e) {
            throw new DatabaseException("Cannot read firebase.data " + file + ": " + e);
        }
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Collections.<String>emptyList()).child(path);
    }

    // ---- the tree ----

    private static Integer asInt(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Object nodeAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** The children of a node as a sorted map (empty for a leaf or nothing). */
    @SuppressWarnings("unchecked")
    static NavigableMap<String, Object> children(Object node) {
        return node instanceof NavigableMap ? (NavigableMap<String, Object>) node
                : new TreeMap<String, Object>(KEY_ORDER);
    }

    /** A copy of node with value put at path[i..] (null removes it); nodes left empty are dropped. */
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        m.putAll(children(node));
        String key = path.get(i);
        Object child = with(m.get(key), path, i + 1, value);
        if (child == null) m.remove(key); else m.put(key, child);
        return m.isEmpty() ? null : m;
    }

    /** Turns what the app stores (String, Boolean, number, Map, List or a bean) into a node. */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == (long) d ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> fields = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) fields.put(String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof List) {
            int i = 0;
            for (Object o : (List<?>) value) fields.put(String.valueOf(i++), o);
        } else {
            fields = beanProperties(value);
        }
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            DatabaseReference.checkKey(e.getKey());
            Object child = toNode(e.getValue());
            if (child != null) m.put(e.getKey(), child);
        }
        return m.isEmpty() ? null : m;
    }

    /** A bean is stored through its getters: getNameSending() becomes "nameSending". */
    private static Map<String, Object> beanProperties(Object bean) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Method m : bean.getClass().getMethods()) {
            String name = m.getName();
            int p = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (p == 0 || name.length() == p || m.getParameterTypes().length > 0
                    || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) continue;
            try {
                fields.put(Character.toLowerCase(name.charAt(p)) + name.substring(p + 1), m.invoke(bean));
            } catch (Exception e) {
                throw new DatabaseException("Cannot read " + name + " of " + bean.getClass().getName() + ": " + e);
            }
        }
        return fields;
    }

    private static Object fromJson(JsonElement json) {
        if (json == null || json.isJsonNull()) return null;
        if (json.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) m.put(e.getKey(), fromJson(e.getValue()));
            return toNode(m);
        }
        if (json.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray()) l.add(fromJson(e));
            return toNode(l);
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (!p.isNumber()) return p.getAsString();
        BigDecimal d = p.getAsBigDecimal();
        try {
            return d.longValueExact();
        } catch (ArithmeticException e) {
            return d.doubleValue();
        }
    }

    // ---- writes and listeners ----

    /** Puts each value at its path (absolute), then tells the listeners at or under or above base. */
    void write(List<String> base, Map<List<String>, Object> values) {
        synchronized (this) {
            for (Map.Entry<List<String>, Object> e : values.entrySet()) root = with(root, e.getKey(), 0, e.getValue());
            for (Registration r : registrations) {
                List<String> p = r.query.path;
                int n = Math.min(p.size(), base.size());
                if (p.subList(0, n).equals(base.subList(0, n))) r.update(root);
            }
        }
    }

    void listen(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
        synchronized (this) {
            Registration r = new Registration(query, value, child);
            if (!once) registrations.add(r);
            r.update(root);
        }
    }

    /** Removes the listener at the query's location, whichever query on that location added it. */
    void unlisten(List<String> path, Object listener) {
        synchronized (this) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if ((r.value == listener || r.child == listener) && r.query.path.equals(path)) {
                    r.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    /** One listener on one query, with what it was last told. */
    private final class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        volatile boolean active = true;
        boolean told;
        Object seen;

        Registration(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }

        /** Called under the tree's lock: compares the query's view now with the one told, posts the difference. */
        void update(Object root) {
            Object node = nodeAt(root, query.path);
            final DatabaseReference ref = query.ref();
            if (value != null) {
                Object now = query.isWindow() ? nullIfEmpty(query.window(node)) : node;
                if (!told || !equal(now, seen)) {
                    final DataSnapshot s = new DataSnapshot(ref, now);
                    post(new Runnable() {
                        public void run() {
                            value.onDataChange(s);
                        }
                    });
                }
                seen = now;
            } else {
                NavigableMap<String, Object> was = told ? children(seen) : children(null);
                NavigableMap<String, Object> now = query.window(node);
                for (final Map.Entry<String, Object> e : was.entrySet()) {
                    if (!now.containsKey(e.getKey())) {
                        final DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                        post(new Runnable() {
                            public void run() {
                                child.onChildRemoved(s);
                            }
                        });
                    }
                }
                String previous = null;
                for (Map.Entry<String, Object> e : now.entrySet()) {
                    final boolean added = !was.containsKey(e.getKey());
                    if (added || !equal(was.get(e.getKey()), e.getValue())) {
                        final DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                        final String prev = previous;
                        post(new Runnable() {
                            public void run() {
                                if (added) child.onChildAdded(s, prev); else child.onChildChanged(s, prev);
                            }
                        });
                    }
                    previous = e.getKey();
                }
                seen = now;
            }
            told = true;
        }

        private void post(final Runnable event) {
            main.post(new Runnable() {
                public void run() {
                    if (active) event.run();
                }
            });
        }
    }

    private static Object nullIfEmpty(Map<String, Object> m) {
        return m.isEmpty() ? null : m;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
