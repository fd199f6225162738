// Stand-in for the Firebase Realtime Database SDK: one in-memory tree shared by the whole process,
// started from the "database" object of the classpath resource /firebase-seed.json (empty without
// it). Writes apply at once; every callback is posted to the main looper. The game's server
// (server.Matchmaker) starts with the first instance. Paths in `denied` stand for security rules
// that refuse them: reads, listeners, writes and transactions there fail with "Permission denied".
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import server.Matchmaker;

public class FirebaseDatabase {
    static final Object LOCK = new Object();
    private static FirebaseDatabase instance;
    /** The root node. Nodes are never changed: a write copies the maps along its path. */
    private static Object root;
    private static final List<Query.Registration> registrations = new ArrayList<>();
    private static long lastPushTime;
    /** What .info/connected reports; only tests change it (a lost and regained network). */
    static volatile boolean connected = true;
    /** Paths ("games3/ab12") refused with everything under them; only tests add to it. */
    static final Set<String> denied = ConcurrentHashMap.newKeySet();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        synchronized (FirebaseDatabase.class) {
            if (instance != null) return instance;
            root = loadSeed();
            instance = new FirebaseDatabase();
        }
        Matchmaker.start(instance);
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(split(path));
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) segments.add(s);
        }
        return segments;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    /** A copy of node with value at path; empty maps on the way are dropped. */
    @SuppressWarnings("unchecked")
    static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        Map<String, Object> map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    static Object read(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            return path.size() == 2 && path.get(1).equals("connected") ? connected : null;
        }
        synchronized (LOCK) {
            return get(root, path);
        }
    }

    /** Applies the writes (path to stored node, null deletes) together, then queues the events. */
    static void write(Map<List<String>, Object> writes) {
        synchronized (LOCK) {
            for (Map.Entry<List<String>, Object> e : writes.entrySet()) root = put(root, e.getKey(), 0, e.getValue());
            for (Query.Registration registration : registrations) registration.update(false);
        }
    }

    static void register(Query.Registration registration) {
        synchronized (LOCK) {
            registrations.add(registration);
            registration.update(true);
        }
    }

    static void unregister(Query query, Object listener) {
        synchronized (LOCK) {
            for (Iterator<Query.Registration> it = registrations.iterator(); it.hasNext(); ) {
                Query.Registration registration = it.next();
                if (registration.listener == listener && registration.query.samePlace(query)) {
                    registration.active = false;
                    it.remove();
                }
            }
        }
    }

    /** The error that the rules give for path, or null when they allow it. */
    static DatabaseError refused(List<String> path) {
        String joined = String.join("/", path);
        for (String d : denied) {
            if (joined.equals(d) || joined.startsWith(d + "/"))
                return new DatabaseError("Permission denied");
        }
        return null;
    }

    static String pushKey() {
        synchronized (LOCK) {
            lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime + 1);
            return String.format(Locale.US, "-P%015d", lastPushTime);
        }
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static Object loadSeed() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase-seed.json")) {
            if (in == null) return null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            JSONObject seed = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            return Values.fromJson(seed.opt("database"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read /firebase-seed.json", e);
        }
    }
}
