// Stand-in for the Firebase Realtime Database SDK: a location in the in-memory tree. Writes apply
// at once; their listeners and tasks complete later on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path, null, ANY);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(append(pathString));
    }

    /** A new child with a unique key that sorts after the ones made before it; nothing is written. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return write(Collections.singletonMap(path, Values.toTree(value)));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        DatabaseError error = FirebaseDatabase.refused(path);
        if (error == null) FirebaseDatabase.write(Collections.singletonMap(path, null));
        FirebaseDatabase.post(() -> listener.onComplete(error, this));
    }

    /** Keys are paths relative to this location; all of them change at once. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            writes.put(append(e.getKey()), Values.toTree(e.getValue()));
        }
        return write(writes);
    }

    public void runTransaction(Transaction.Handler handler) {
        DatabaseError error = FirebaseDatabase.refused(path);
        if (error != null) {
            FirebaseDatabase.post(() -> handler.onComplete(error, false, null));
            return;
        }
        boolean committed;
        DataSnapshot result;
        synchronized (FirebaseDatabase.LOCK) {
            MutableData data = new MutableData(new Object[]{FirebaseDatabase.read(path)}, Collections.emptyList());
            Transaction.Result outcome = handler.doTransaction(data);
            committed = outcome.success;
            if (committed) {
                FirebaseDatabase.write(Collections.singletonMap(path, outcome.data.holder[0]));
            }
            result = snapshot(FirebaseDatabase.read(path));
        }
        FirebaseDatabase.post(() -> handler.onComplete(null, committed, result));
    }

    private List<String> append(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : FirebaseDatabase.split(pathString)) {
            Values.checkKey(key);
            childPath.add(key);
        }
        return childPath;
    }

    /** Writes all or, when the rules refuse one of the paths, nothing. */
    private static Task<Void> write(Map<List<String>, Object> writes) {
        DatabaseError error = null;
        for (List<String> p : writes.keySet()) if (error == null) error = FirebaseDatabase.refused(p);
        if (error == null) FirebaseDatabase.write(writes);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        DatabaseError refusal = error;
        FirebaseDatabase.post(() -> {
            if (refusal == null) source.setResult(null);
            else source.setException(refusal.toException());
        });
        return source.getTask();
    }
}
