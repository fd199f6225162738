/*
 * Declares how the game-start screen's view and presenter are supplied for injection, and lets the
 * concrete activity stand in wherever a plain Activity is asked for.
 */
package com.welvilia.activities.game_initiator.di;

import android.app.Activity;

import com.welvilia.activities.game_initiator.GameInitiatorContract;
import com.welvilia.activities.game_initiator.GameInitiatorPresenter;
import com.welvilia.activities.game_initiator.GameInitiatorRepository;
import com.welvilia.activities.game_initiator.view.GameInitiatorActivity;
import com.welvilia.app.repository.Repository;

import dagger.Binds;
import dagger.Provides;

@dagger.Module
public abstract class GameInitiatorModule {

    @GameInitScope
    @Provides
    static GameInitiatorContract.View view() {
        return new GameInitiatorActivity();
    }

    /**
     * The presenter takes the concrete activity rather than the View interface; being scoped, one
     * presenter is shared within its component.
     */
    @GameInitScope
    @Provides
    static GameInitiatorContract.Presenter presenter(GameInitiatorActivity view, Repository repository, GameInitiatorRepository gameInitiatorRepository) {
        return new GameInitiatorPresenter(view, repository, gameInitiatorRepository);
    }

    @Binds
    abstract Activity activity(GameInitiatorActivity activity);

}
