// Stand-in for the Firebase Realtime Database SDK: a location, optionally filtered by
// orderByChild(...).equalTo(...), that listeners attach to.
package com.google.firebase.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    /** equalTo when the query has no filter (equalTo(null) matches children without the value). */
    static final Object ANY = new Object();
    final List<String> path;
    private final String orderBy;
    private final Object equalTo;

    Query(List<String> path, String orderBy, Object equalTo) {
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(path, key, equalTo);
    }

    public Query equalTo(boolean value) {
        return new Query(path, orderBy, value);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DatabaseError error = FirebaseDatabase.refused(path);
        if (error != null) {
            FirebaseDatabase.post(() -> listener.onCancelled(error));
            return;
        }
        synchronized (FirebaseDatabase.LOCK) {
            DataSnapshot snapshot = snapshot(view());
            FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
        }
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.register(new Registration(this, listener));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.register(new Registration(this, listener));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unregister(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unregister(this, listener);
    }

    boolean samePlace(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy)
                && Objects.equals(equalTo, other.equalTo);
    }

    /** The node this query sees now: with a filter, only the children whose orderBy child equals it. */
    @SuppressWarnings("unchecked")
    Object view() {
        Object node = FirebaseDatabase.read(path);
        // Without orderByChild, an equalTo value is ignored here and the whole node is returned,
        // while the SDK filters on the children's priorities instead.
        if (orderBy == null || equalTo == ANY) return node;
        if (!(node instanceof Map)) return null;
        List<String> childPath = FirebaseDatabase.split(orderBy);
        Map<String, Object> matching = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            if (Objects.equals(equalTo, FirebaseDatabase.get(e.getValue(), childPath))) matching.put(e.getKey(), e.getValue());
        }
        return matching.isEmpty() ? null : matching;
    }

    DataSnapshot snapshot(Object node) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), node);
    }

    /** A lasting listener; it remembers what it last reported and reports only changes. */
    static final class Registration {
        final Query query;
        final Object listener;
        volatile boolean active = true;
        private Object last;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Called under the lock on registration and after every write. */
        void update(boolean initial) {
            if (!active) return;
            DatabaseError error = FirebaseDatabase.refused(query.path);
            if (error != null) {
                // The rules cancel the listener: it hears the error once and nothing more
                active = false;
                FirebaseDatabase.post(() -> {
                    if (listener instanceof ValueEventListener) ((ValueEventListener) listener).onCancelled(error);
                    else ((ChildEventListener) listener).onCancelled(error);
                });
                return;
            }
            Object now = query.view();
            Object before = last;
            last = now;
            if (!initial && Objects.equals(before, now)) return;
            if (listener instanceof ValueEventListener) {
                DataSnapshot snapshot = query.snapshot(now);
                post(() -> ((ValueEventListener) listener).onDataChange(snapshot));
            } else {
                childEvents(asMap(before), asMap(now), (ChildEventListener) listener);
            }
        }

        private void childEvents(Map<String, Object> before, Map<String, Object> now, ChildEventListener l) {
            for (String key : Values.sorted(before.keySet())) {
                if (!now.containsKey(key)) {
                    DataSnapshot removed = new DataSnapshot(key, before.get(key));
                    post(() -> l.onChildRemoved(removed));
                }
            }
            String previous = null;
            // Events and previous-sibling keys always follow key order here, even for an
            // orderByChild query without equalTo, where the SDK orders children by that child's
            // value; onChildMoved is never raised here, while the SDK raises it when a child's
            // position changes.
            for (String key : Values.sorted(now.keySet())) {
                Object was = before.get(key);
                DataSnapshot child = new DataSnapshot(key, now.get(key));
                String previousKey = previous;
                if (was == null) {
                    post(() -> l.onChildAdded(child, previousKey));
                } else if (!was.equals(now.get(key))) {
                    post(() -> l.onChildChanged(child, previousKey));
                }
                previous = key;
            }
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> asMap(Object node) {
            return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
        }

        private void post(Runnable event) {
            FirebaseDatabase.post(() -> {
                if (active) event.run();
            });
        }
    }
}
