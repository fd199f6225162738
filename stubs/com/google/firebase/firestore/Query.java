// Stand-in for Cloud Firestore's Query: a collection's documents in document-id order, optionally
// filtered on one field's value, ordered by one field (documents without it are left out) and limited.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private final String orderField;
    private final Direction direction;
    private final long limit;
    private final String whereField;
    private final Object whereValue;

    Query(FirebaseFirestore firestore, String path, String orderField, Direction direction, long limit,
          String whereField, Object whereValue) {
        this.firestore = firestore;
        this.path = path;
        this.orderField = orderField;
        this.direction = direction;
        this.limit = limit;
        this.whereField = whereField;
        this.whereValue = whereValue;
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(firestore, path, orderField, direction, limit, field, value);
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(firestore, path, field, direction, limit, whereField, whereValue);
    }

    /**
     * Any value is accepted here, while Firestore throws IllegalArgumentException unless the limit
     * is positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, path, orderField, direction, limit, whereField, whereValue);
    }

    public Task<QuerySnapshot> get() {
        FirebaseFirestoreException error = FirebaseFirestore.refused(path);
        return FirebaseFirestore.complete(error == null ? snapshot() : null, error);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(path, this, listener);
    }

    QuerySnapshot snapshot() {
        List<DocumentSnapshot> result = new ArrayList<>();
        for (DocumentSnapshot document : firestore.documents(path)) {
            if (whereField != null && (!document.contains(whereField) || compare(document.get(whereField), whereValue) != 0)) continue;
            if (orderField == null || document.contains(orderField)) result.add(document);
        }
        if (orderField != null) {
            Comparator<DocumentSnapshot> order = (a, b) -> {
                int byValue = compare(a.get(orderField), b.get(orderField));
                return byValue != 0 ? byValue : a.getId().compareTo(b.getId());
            };
            Collections.sort(result, direction == Direction.DESCENDING ? Collections.reverseOrder(order) : order);
        }
        return new QuerySnapshot(result.size() > limit ? result.subList(0, (int) limit) : result);
    }

    // Firestore's type order: null, booleans, numbers, strings, then everything else
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        int byType = Integer.compare(rank(a), rank(b));
        if (byType != 0) return byType;
        // Numbers compare as doubles, so large longs can tie, while Firestore compares integers
        // exactly.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Boolean || a instanceof String) return ((Comparable<Object>) a).compareTo(b);
        // Lists, maps and other values all tie here, while Firestore orders them by type and
        // content.
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }
}
