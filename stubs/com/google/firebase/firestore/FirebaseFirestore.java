// Stand-in for the Cloud Firestore SDK: an in-memory store shared by the whole process.
// At first use it loads the "firestore" object of the classpath resource /firebase-seed.json:
//   {"firestore": {"<collection>": {"<docId>": {<fields...>,
//       "__collections__": {"<sub>": {"<docId>": {...}}}}}}}
// A document whose only key is "__collections__" holds subcollections but does not exist itself.
// JSON integers are stored as Long, other numbers as Double, arrays as List, objects as Map.
// Results and snapshot events are delivered by posting to the main looper. Paths in `denied` stand
// for security rules that refuse them: reads, writes and listeners there fail with PERMISSION_DENIED.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    /** Document or collection paths refused with everything under them; only tests add to it. */
    static final Set<String> denied = ConcurrentHashMap.newKeySet();

    // Document path ("users/abc", "en/cards/list/1") to its fields
    private final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            instance.loadSeed();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    @SuppressWarnings("unchecked")
    synchronized DocumentSnapshot document(String path) {
        Map<String, Object> data = documents.get(path);
        return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1),
                data == null ? null : (Map<String, Object>) PojoMapper.serialize(data));
    }

    /** The documents directly inside a collection, in document-id (string) order. */
    synchronized List<DocumentSnapshot> documents(String collectionPath) {
        TreeMap<String, DocumentSnapshot> found = new TreeMap<>();
        for (String path : documents.keySet()) {
            if (parent(path).equals(collectionPath)) {
                DocumentSnapshot snapshot = document(path);
                found.put(snapshot.getId(), snapshot);
            }
        }
        return new ArrayList<>(found.values());
    }

    synchronized void write(String path, Map<String, Object> data) {
        documents.put(path, data);
        changed(path);
    }

    synchronized FirebaseFirestoreException update(String path, String field, Object value) {
        Map<String, Object> data = documents.get(path);
        if (data == null) return new FirebaseFirestoreException("NOT_FOUND: No document to update: " + path);
        if (value instanceof FieldValue) {
            // A field that holds no number is set to the increment
            Object stored = data.get(field);
            value = (stored instanceof Number ? ((Number) stored).longValue() : 0) + ((FieldValue) value).increment;
        }
        data.put(field, PojoMapper.serialize(value));
        changed(path);
        return null;
    }

    /** Registers a listener on the document at path (query null) or on a query over collection path. */
    synchronized ListenerRegistration listen(String path, Query query, EventListener<?> listener) {
        Registration registration = new Registration(path, query, listener);
        registrations.add(registration);
        deliver(registration);
        return registration;
    }

    private void changed(String documentPath) {
        String collectionPath = parent(documentPath);
        for (Registration registration : registrations) {
            if (registration.path.equals(registration.query == null ? documentPath : collectionPath))
                deliver(registration);
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Registration registration) {
        FirebaseFirestoreException error = refused(registration.path);
        Object snapshot = error != null ? null
                : registration.query == null ? document(registration.path) : registration.query.snapshot();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registration.active) ((EventListener<Object>) registration.listener).onEvent(snapshot, error);
        });
    }

    /** The error that the rules give for path, or null when they allow it. */
    static FirebaseFirestoreException refused(String path) {
        for (String d : denied) {
            if (path.equals(d) || path.startsWith(d + "/"))
                return new FirebaseFirestoreException("PERMISSION_DENIED: Missing or insufficient permissions.");
        }
        return null;
    }

    /** A task that completes on the main looper with the result, or with the error when not null. */
    static <T> Task<T> complete(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error == null) source.setResult(result);
            else source.setException(error);
        });
        return source.getTask();
    }

    private static String parent(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    private final class Registration implements ListenerRegistration {
        final String path;
        final Query query;
        final EventListener<?> listener;
        volatile boolean active = true;

        Registration(String path, Query query, EventListener<?> listener) {
            this.path = path;
            this.query = query;
            this.listener = listener;
        }

        @Override
        public void remove() {
            active = false;
            synchronized (FirebaseFirestore.this) {
                registrations.remove(this);
            }
        }
    }

    private void loadSeed() {
        try (InputStream in = FirebaseFirestore.class.getResourceAsStream("/firebase-seed.json")) {
            if (in == null) return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            JSONObject seed = new JSONObject(out.toString("UTF-8")).optJSONObject("firestore");
            if (seed != null) loadCollections(seed, "");
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read /firebase-seed.json", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void loadCollections(JSONObject collections, String prefix) throws JSONException {
        for (Iterator<String> c = collections.keys(); c.hasNext(); ) {
            String collection = c.next();
            JSONObject docs = collections.getJSONObject(collection);
            for (Iterator<String> d = docs.keys(); d.hasNext(); ) {
                String id = d.next();
                String path = prefix + collection + "/" + id;
                JSONObject fields = docs.getJSONObject(id);
                JSONObject subcollections = (JSONObject) fields.remove("__collections__");
                if (subcollections != null) loadCollections(subcollections, path + "/");
                if (fields.length() > 0) documents.put(path, (Map<String, Object>) fromJson(fields));
            }
        }
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : PojoMapper.serialize(value);
    }
}
