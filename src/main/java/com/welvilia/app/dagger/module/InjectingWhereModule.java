package com.welvilia.app.dagger.module;

import com.welvilia.activities.game_initiator.di.GameInitScope;
import com.welvilia.activities.game_initiator.di.GameInitiatorModule;
import com.welvilia.activities.game_initiator.view.GameInitiatorActivity;
import com.welvilia.activities.playthegame.Game;
import com.welvilia.activities.playthegame.dagger.GameModule;
import com.welvilia.activities.playthegame.dagger.GameScope;

import dagger.android.ContributesAndroidInjector;

/**
 * {@link dagger.Module} responsable for injecting the activities throught the app. There is one
 * method for each activity that needs its module, and it receives its {@link dagger.Module}.
 *
 * Remember!! If you introduce a new activity, a new module must be created and needs to be included
 * here.
 *
 */
@dagger.Module
public abstract class InjectingWhereModule {

    /**
     * This scope goes onto the generated subcomponent, so GameInitScope bindings are single per
     * injected activity and not shared across activities.
     */
    @GameInitScope //add your custom scope here to have new instances through the application (eg app scope will be a unique instance)
    @ContributesAndroidInjector(modules = {GameInitiatorModule.class})
    abstract GameInitiatorActivity gameInitiatorActivity();

    /**
     * Generates a module keyed by Game.class; the app component must include this module or Game
     * cannot be injected.
     */
    @GameScope //add your custom scope here to have new instances through the application (eg app scope will be a unique instance)
    @ContributesAndroidInjector(modules = {GameModule.class})
    abstract Game game();
}
