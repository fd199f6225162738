package com.welvilia.activities.findfriends;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.welvilia.model.User;

import io.reactivex.SingleEmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a one-shot Firestore query into an RxJava Single. Matches become a list of Users, and
 * a failed query becomes an error.
 */
class FriendSearchListener implements OnCompleteListener<QuerySnapshot> {
    final FindFriendsAdapter adapter;
    final SingleEmitter emitter;

    FriendSearchListener(FindFriendsAdapter adapter, SingleEmitter emitter) {
        this.adapter = adapter;
        this.emitter = emitter;
    }

    @Override
    public void onComplete(@NonNull Task<QuerySnapshot> task) {
        if (!task.isSuccessful()) {
            // Wrapping the query's message makes the failure reach the subscriber's error handler.
            emitter.onError(new IllegalStateException(task.getException().getMessage()));
            return;
        }
        List<User> users = new ArrayList<>();
        for (DocumentSnapshot data : task.getResult().getDocuments()) {
            // Firestore maps each document to a User; the id is only logged.
            users.add(data.toObject(User.class));
            Log.v("ID", data.getId());
        }
        emitter.onSuccess(users);
    }
}
