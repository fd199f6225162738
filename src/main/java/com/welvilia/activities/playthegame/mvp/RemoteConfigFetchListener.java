/*
 * Completes GameRepository.setUpRemoteConfig by copying four remote values into the repository
 * fields that other code reads: the winning odds, the cards from the last deck, the interstitial
 * round interval and whether the close button shows. Each long value is cast to int. The emitter
 * always completes, so a failed fetch never stops game setup.
 */
package com.welvilia.activities.playthegame.mvp;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import io.reactivex.CompletableEmitter;

class RemoteConfigFetchListener implements OnCompleteListener<Void> {
    final GameRepository repository;
    final CompletableEmitter emitter;

    RemoteConfigFetchListener(GameRepository repository, CompletableEmitter emitter) {
        this.repository = repository;
        this.emitter = emitter;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            // Activating first makes the reads below see the fetched values. On failure nothing
            // new is activated, so the same reads return the defaults or earlier activated values.
            repository.remoteConfig.activateFetched();
            repository.oddsOfWinning = (int) repository.remoteConfig.getLong("odds_of_winning");
            repository.numberOfCardsFromTheLastDeckBought = (int) repository.remoteConfig.getLong("last_deck_cards");
            repository.interstitialAtRounds = (int) repository.remoteConfig.getLong("interstitial_at_rounds");
            repository.showCloseButton = repository.remoteConfig.getBoolean("show_close");
        } else {
            repository.showCloseButton = repository.remoteConfig.getBoolean("show_close");
            repository.oddsOfWinning = (int) repository.remoteConfig.getLong("odds_of_winning");
            repository.numberOfCardsFromTheLastDeckBought = (int) repository.remoteConfig.getLong("last_deck_cards");
            repository.interstitialAtRounds = (int) repository.remoteConfig.getLong("interstitial_at_rounds");
        }
        emitter.onComplete();
    }
}
