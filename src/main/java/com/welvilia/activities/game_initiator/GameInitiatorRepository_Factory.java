/*
 * Dagger factory for GameInitiatorRepository: it keeps one activity provider and calls it on each
 * get to build a new repository, while newGameInitiatorRepository builds one from an activity
 * already in hand.
 */
package com.welvilia.activities.game_initiator;

import android.app.Activity;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GameInitiatorRepository_Factory implements Factory<GameInitiatorRepository> {
  private final Provider<Activity> activityProvider;

  /**
   * Stores the provider without calling it; the activity is fetched only when get runs.
   */
  public GameInitiatorRepository_Factory(Provider<Activity> activityProvider) {
    this.activityProvider = activityProvider;
  }

  @Override
  public GameInitiatorRepository get() {
    return provideInstance(activityProvider);
  }

  public static GameInitiatorRepository provideInstance(Provider<Activity> activityProvider) {
    return new GameInitiatorRepository(activityProvider.get());
  }

  public static GameInitiatorRepository_Factory create(Provider<Activity> activityProvider) {
    return new GameInitiatorRepository_Factory(activityProvider);
  }

  public static GameInitiatorRepository newGameInitiatorRepository(Activity activity) {
    return new GameInitiatorRepository(activity);
  }
}
