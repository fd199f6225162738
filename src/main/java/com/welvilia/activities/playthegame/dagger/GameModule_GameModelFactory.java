/*
 * Builds a GameRepository through GameModule.gameModel for Dagger. get() resolves the Game from
 * its provider and passes it to the module method, and a null result is rejected.
 */
package com.welvilia.activities.playthegame.dagger;

import com.welvilia.activities.playthegame.Game;
import com.welvilia.activities.playthegame.mvp.GameRepository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GameModule_GameModelFactory implements Factory<GameRepository> {
  private final GameModule module;

  private final Provider<Game> gameProvider;

  public GameModule_GameModelFactory(GameModule module, Provider<Game> gameProvider) {
    this.module = module;
    this.gameProvider = gameProvider;
  }

  @Override
  public GameRepository get() {
    return provideInstance(module, gameProvider);
  }

  public static GameRepository provideInstance(GameModule module, Provider<Game> gameProvider) {
    // The Game provider is queried on every call, so caching, if any, comes from the provider or
    // scope.
    return proxyGameModel(module, gameProvider.get());
  }

  public static GameModule_GameModelFactory create(GameModule module, Provider<Game> gameProvider) {
    return new GameModule_GameModelFactory(module, gameProvider);
  }

  /**
   * checkNotNull throws a NullPointerException carrying the given message if the module method
   * returns null.
   */
  public static GameRepository proxyGameModel(GameModule instance, Game game) {
    return Preconditions.checkNotNull(
        instance.gameModel(game), "Cannot return null from a non-@Nullable @Provides method");
  }
}
