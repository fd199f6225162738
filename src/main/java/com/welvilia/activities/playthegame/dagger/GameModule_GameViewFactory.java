/*
 * Builds a GameView through GameModule.gameView for Dagger. get() resolves the Game from its
 * provider and passes it to the module method, and a null result is rejected.
 */
package com.welvilia.activities.playthegame.dagger;

import com.welvilia.activities.playthegame.Game;
import com.welvilia.activities.playthegame.mvp.view.GameView;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GameModule_GameViewFactory implements Factory<GameView> {
  private final GameModule module;

  private final Provider<Game> gameProvider;

  public GameModule_GameViewFactory(GameModule module, Provider<Game> gameProvider) {
    this.module = module;
    this.gameProvider = gameProvider;
  }

  @Override
  public GameView get() {
    return provideInstance(module, gameProvider);
  }

  public static GameView provideInstance(GameModule module, Provider<Game> gameProvider) {
    // A new Game is requested from the provider on each call.
    return proxyGameView(module, gameProvider.get());
  }

  public static GameModule_GameViewFactory create(GameModule module, Provider<Game> gameProvider) {
    return new GameModule_GameViewFactory(module, gameProvider);
  }

  /**
   * checkNotNull throws a NullPointerException with this message if gameView returns null.
   */
  public static GameView proxyGameView(GameModule instance, Game game) {
    return Preconditions.checkNotNull(
        instance.gameView(game), "Cannot return null from a non-@Nullable @Provides method");
  }
}
