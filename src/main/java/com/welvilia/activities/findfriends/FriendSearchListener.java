package com.welvilia.activities.findfriends;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.welvilia.model.User;

import io.reactivex.SingleEmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a one-shot Firebase read into an RxJava Single. Matches become a list of Users, and
 * cancellation becomes an error.
 */
class FriendSearchListener implements ValueEventListener {
    final FindFriendsAdapter adapter;
    final SingleEmitter emitter;

    FriendSearchListener(FindFriendsAdapter adapter, SingleEmitter emitter) {
        this.adapter = adapter;
        this.emitter = emitter;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        List<User> users = new ArrayList<>();
        for (DataSnapshot data : dataSnapshot.getChildren()) {
            // Firebase maps each child to a User; the key is only logged.
            users.add(data.getValue(User.class));
            Log.v("ID", data.getKey());
        }
        emitter.onSuccess(users);
    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {
        // Wrapping the database message makes cancellation reach the subscriber's error handler.
        emitter.onError(new IllegalStateException(databaseError.getMessage()));
    }
}
