/*
 * Builds the game-start presenter on demand: it holds providers for the activity and both
 * repositories, pulls one value from each per request, and hands them to the module's presenter
 * method. Instances come from create, while the static methods let callers skip the factory object
 * when they already have the providers or the plain values.
 */
package com.welvilia.activities.game_initiator.di;

import com.welvilia.activities.game_initiator.GameInitiatorContract;
import com.welvilia.activities.game_initiator.GameInitiatorRepository;
import com.welvilia.activities.game_initiator.view.GameInitiatorActivity;
import com.welvilia.app.repository.Repository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GameInitiatorModule_PresenterFactory implements Factory<GameInitiatorContract.Presenter> {
  private final Provider<GameInitiatorActivity> viewProvider;

  private final Provider<Repository> repositoryProvider;

  private final Provider<GameInitiatorRepository> gameInitiatorRepositoryProvider;

  public GameInitiatorModule_PresenterFactory(
      Provider<GameInitiatorActivity> viewProvider,
      Provider<Repository> repositoryProvider,
      Provider<GameInitiatorRepository> gameInitiatorRepositoryProvider) {
    this.viewProvider = viewProvider;
    this.repositoryProvider = repositoryProvider;
    this.gameInitiatorRepositoryProvider = gameInitiatorRepositoryProvider;
  }

  /**
   * Each call asks every provider again, so this factory itself caches nothing; any reuse of the
   * presenter depends on how the factory is wrapped.
   */
  @Override
  public GameInitiatorContract.Presenter get() {
    return provideInstance(viewProvider, repositoryProvider, gameInitiatorRepositoryProvider);
  }

  public static GameInitiatorContract.Presenter provideInstance(
      Provider<GameInitiatorActivity> viewProvider,
      Provider<Repository> repositoryProvider,
      Provider<GameInitiatorRepository> gameInitiatorRepositoryProvider) {
    return proxyPresenter(viewProvider.get(), repositoryProvider.get(), gameInitiatorRepositoryProvider.get());
  }

  public static GameInitiatorModule_PresenterFactory create(
      Provider<GameInitiatorActivity> viewProvider,
      Provider<Repository> repositoryProvider,
      Provider<GameInitiatorRepository> gameInitiatorRepositoryProvider) {
    return new GameInitiatorModule_PresenterFactory(viewProvider, repositoryProvider, gameInitiatorRepositoryProvider);
  }

  /**
   * A null from the module method fails here with a NullPointerException carrying this message,
   * because the result is not marked as nullable.
   */
  public static GameInitiatorContract.Presenter proxyPresenter(
      GameInitiatorActivity view, Repository repository, GameInitiatorRepository gameInitiatorRepository) {
    return Preconditions.checkNotNull(
        GameInitiatorModule.presenter(view, repository, gameInitiatorRepository),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
