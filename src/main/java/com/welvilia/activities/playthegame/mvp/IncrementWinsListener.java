/*
 * Finishes GameRepository.increaseWins. From the read of the player's document it writes wins + 1
 * back and completes the stream once that write succeeds. A failed read or a failed write goes to
 * onError. A missing document is logged to analytics with the id and reported as an
 * IllegalStateException. The new count comes from the snapshot just read, so the read must succeed
 * before any update.
 */
package com.welvilia.activities.playthegame.mvp;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.welvilia.model.User;

import io.reactivex.ObservableEmitter;

class IncrementWinsListener implements OnCompleteListener<DocumentSnapshot> {
    final GameRepository repository;
    final ObservableEmitter emitter;

    IncrementWinsListener(GameRepository repository, ObservableEmitter emitter) {
        this.repository = repository;
        this.emitter = emitter;
    }

    @Override
    public void onComplete(@NonNull Task<DocumentSnapshot> task) {
        if (task.isSuccessful()) {
            if (task.getResult() != null && task.getResult().exists()) {
                User user = task.getResult().toObject(User.class);
                repository.firestore.collection(GameRepository.USERS).document(repository.id).update("wins", user.wins + 1)
                        .addOnSuccessListener(aVoid -> emitter.onComplete())
                        .addOnFailureListener(emitter::onError);
            } else {
                repository.submitToAnalytics("NoID: " + repository.id);
                emitter.onError(new IllegalStateException("NoID: " + repository.id));
            }
        } else {
            emitter.onError(task.getException());
        }
    }
}
