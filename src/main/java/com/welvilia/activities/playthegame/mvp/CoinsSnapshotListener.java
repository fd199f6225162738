/*
 * Turns Firestore snapshots of the player's document in the users collection into a stream of coin
 * balances for GameRepository.observeCoinsAmount. It writes each balance into the repository's
 * shared coinsAmount field before emitting it. The first snapshot can also charge the 50-coin fee
 * through takeCoins.
 */
package com.welvilia.activities.playthegame.mvp;

import android.util.Log;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.welvilia.app.App;

import io.reactivex.ObservableEmitter;

import javax.annotation.Nullable;

class CoinsSnapshotListener implements EventListener<DocumentSnapshot> {
    final GameRepository repository;
    final ObservableEmitter emitter;

    CoinsSnapshotListener(GameRepository repository, ObservableEmitter emitter) {
        this.repository = repository;
        this.emitter = emitter;
    }

    @Override
    public void onEvent(@Nullable DocumentSnapshot documentSnapshot, @Nullable FirebaseFirestoreException e) {
        if (e != null) {
            repository.submitToAnalytics("UserLostID");
            emitter.onError(e);
            return;
        }
        if (documentSnapshot != null && documentSnapshot.exists()) {
            // -1 means nothing has loaded yet, so only the first snapshot can charge the fee;
            // later ones, including the one caused by takeCoins' own write, just refresh the
            // value. When freeGames is false this reads remoteConfig, so setUpRemoteConfig must
            // have assigned it first.
            if (repository.coinsAmount == -1) {
                repository.coinsAmount = documentSnapshot.getLong("coins").intValue();
                if (!App.freeGames && repository.remoteConfig.getBoolean("take_coins"))
                    repository.takeCoins();
            } else {
                repository.coinsAmount = documentSnapshot.getLong("coins").intValue();
                Log.v(GameRepository.TAG, "Coins: " + repository.coinsAmount);
            }
        } else
            repository.submitToAnalytics("UserLostID:" + repository.id);
        // Also emits when the document is missing, repeating the last value, or -1 before any
        // load.
        emitter.onNext(repository.coinsAmount);
    }
}
