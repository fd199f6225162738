// Stand-in for the Firebase Realtime Database SDK: an unchanging copy of the data at a location.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Lacks getRef and getPriority of the SDK's DataSnapshot.
 */
public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        return Values.toJava(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Values.toType(node, valueType);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> t) {
        return (T) Values.toType(node, t.type());
    }

    /** Children in key order. */
    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        if (!(node instanceof Map)) return Collections.emptyList();
        Map<String, Object> map = (Map<String, Object>) node;
        List<DataSnapshot> children = new ArrayList<>();
        for (String k : Values.sorted(map.keySet())) children.add(new DataSnapshot(k, map.get(k)));
        return children;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public DataSnapshot child(String path) {
        List<String> segments = FirebaseDatabase.split(path);
        Object child = node;
        for (String s : segments) child = child instanceof Map ? ((Map<?, ?>) child).get(s) : null;
        return new DataSnapshot(segments.isEmpty() ? key : segments.get(segments.size() - 1), child);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
