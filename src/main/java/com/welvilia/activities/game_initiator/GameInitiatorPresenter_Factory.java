/*
 * Dagger factory for GameInitiatorPresenter. It holds providers for the activity and both
 * repositories, and every get asks each provider for a value and passes them to a new presenter.
 * Whether those instances are shared therefore depends on the providers' own scoping.
 */
package com.welvilia.activities.game_initiator;

import com.welvilia.activities.game_initiator.view.GameInitiatorActivity;
import com.welvilia.app.repository.Repository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GameInitiatorPresenter_Factory implements Factory<GameInitiatorPresenter> {
  private final Provider<GameInitiatorActivity> viewProvider;

  private final Provider<Repository> repositoryProvider;

  private final Provider<GameInitiatorRepository> gameInitiatorRepositoryProvider;

  /**
   * Only stores the providers; nothing is resolved until get.
   */
  public GameInitiatorPresenter_Factory(Provider<GameInitiatorActivity> viewProvider, Provider<Repository> repositoryProvider, Provider<GameInitiatorRepository> gameInitiatorRepositoryProvider) {
    this.viewProvider = viewProvider;
    this.repositoryProvider = repositoryProvider;
    this.gameInitiatorRepositoryProvider = gameInitiatorRepositoryProvider;
  }

  @Override
  public GameInitiatorPresenter get() {
    return provideInstance(viewProvider, repositoryProvider, gameInitiatorRepositoryProvider);
  }

  /**
   * Static form of get for callers that already hold the providers.
   */
  public static GameInitiatorPresenter provideInstance(Provider<GameInitiatorActivity> viewProvider, Provider<Repository> repositoryProvider, Provider<GameInitiatorRepository> gameInitiatorRepositoryProvider) {
    return new GameInitiatorPresenter(viewProvider.get(), repositoryProvider.get(), gameInitiatorRepositoryProvider.get());
  }

  /**
   * Wraps the providers in a factory without calling them.
   */
  public static GameInitiatorPresenter_Factory create(Provider<GameInitiatorActivity> viewProvider, Provider<Repository> repositoryProvider, Provider<GameInitiatorRepository> gameInitiatorRepositoryProvider) {
    return new GameInitiatorPresenter_Factory(viewProvider, repositoryProvider, gameInitiatorRepositoryProvider);
  }

  /**
   * Builds a presenter from instances already in hand, with no providers involved.
   */
  public static GameInitiatorPresenter newGameInitiatorPresenter(GameInitiatorActivity view, Repository repository, GameInitiatorRepository gameInitiatorRepository) {
    return new GameInitiatorPresenter(view, repository, gameInitiatorRepository);
  }
}
