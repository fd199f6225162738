// Stand-in for Cloud Firestore's DocumentReference. Writes apply to the store at once; their
// tasks complete on the main looper.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        FirebaseFirestoreException error = FirebaseFirestore.refused(path);
        return FirebaseFirestore.complete(error == null ? firestore.document(path) : null, error);
    }

    /** Replaces the whole document with the fields of a POJO or a Map. */
    @SuppressWarnings("unchecked")
    public Task<Void> set(Object data) {
        FirebaseFirestoreException error = FirebaseFirestore.refused(path);
        if (error == null) firestore.write(path, (Map<String, Object>) PojoMapper.serialize(data));
        return FirebaseFirestore.complete(null, error);
    }

    /** Fails with NOT_FOUND when the document does not exist. */
    public Task<Void> update(String field, Object value) {
        FirebaseFirestoreException error = FirebaseFirestore.refused(path);
        return FirebaseFirestore.complete(null, error != null ? error : firestore.update(path, field, value));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(path, null, listener);
    }
}
