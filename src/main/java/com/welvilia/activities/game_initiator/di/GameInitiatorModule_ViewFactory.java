/*
 * Supplies the screen's View by calling the module's view method on every get; the factory holds
 * no state, so create always returns one shared instance.
 */
package com.welvilia.activities.game_initiator.di;

import com.welvilia.activities.game_initiator.GameInitiatorContract;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GameInitiatorModule_ViewFactory implements Factory<GameInitiatorContract.View> {
  private static final GameInitiatorModule_ViewFactory INSTANCE = new GameInitiatorModule_ViewFactory();

  @Override
  public GameInitiatorContract.View get() {
    return provideInstance();
  }

  public static GameInitiatorContract.View provideInstance() {
    return proxyView();
  }

  public static GameInitiatorModule_ViewFactory create() {
    return INSTANCE;
  }

  /**
   * A null from the module method fails here with a NullPointerException.
   */
  public static GameInitiatorContract.View proxyView() {
    return Preconditions.checkNotNull(
        GameInitiatorModule.view(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
