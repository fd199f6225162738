// Stand-in for the Firebase Realtime Database SDK: the data a transaction works on. Every
// MutableData of one transaction shares its local copy of the node.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class MutableData {
    /** holder[0]: the transaction's local copy of the node. */
    final Object[] holder;
    private final List<String> path;

    MutableData(Object[] holder, List<String> path) {
        this.holder = holder;
        this.path = path;
    }

    private Object node() {
        return FirebaseDatabase.get(holder[0], path);
    }

    public Object getValue() {
        return Values.toJava(node());
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Values.toType(node(), valueType);
    }

    public void setValue(Object value) {
        holder[0] = FirebaseDatabase.put(holder[0], path, 0, Values.toTree(value));
    }

    public MutableData child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        childPath.addAll(FirebaseDatabase.split(path));
        return new MutableData(holder, childPath);
    }
}
