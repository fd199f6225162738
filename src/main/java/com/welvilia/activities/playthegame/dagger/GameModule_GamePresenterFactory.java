/*
 * Builds a GamePresenter through GameModule.gamePresenter for Dagger. get() resolves a GameView
 * and a GameRepository from their providers and passes both to the module method, which rejects
 * null. The static methods let generated component code create the presenter without instantiating
 * this factory.
 */
package com.welvilia.activities.playthegame.dagger;

import com.welvilia.activities.playthegame.mvp.GamePresenter;
import com.welvilia.activities.playthegame.mvp.GameRepository;
import com.welvilia.activities.playthegame.mvp.view.GameView;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class GameModule_GamePresenterFactory implements Factory<GamePresenter> {
  private final GameModule module;

  /**
   * Providers stay unresolved until get(), so building this factory does not create a view or
   * repository.
   */
  private final Provider<GameView> viewProvider;

  private final Provider<GameRepository> modelProvider;

  public GameModule_GamePresenterFactory(
      GameModule module,
      Provider<GameView> viewProvider,
      Provider<GameRepository> modelProvider) {
    this.module = module;
    this.viewProvider = viewProvider;
    this.modelProvider = modelProvider;
  }

  @Override
  public GamePresenter get() {
    return provideInstance(module, viewProvider, modelProvider);
  }

  public static GamePresenter provideInstance(
      GameModule module,
      Provider<GameView> viewProvider,
      Provider<GameRepository> modelProvider) {
    // The view provider is resolved before the model provider.
    return proxyGamePresenter(module, viewProvider.get(), modelProvider.get());
  }

  public static GameModule_GamePresenterFactory create(
      GameModule module,
      Provider<GameView> viewProvider,
      Provider<GameRepository> modelProvider) {
    return new GameModule_GamePresenterFactory(module, viewProvider, modelProvider);
  }

  /**
   * Argument order here is view then model, matching the module method, not the presenter
   * constructor.
   */
  public static GamePresenter proxyGamePresenter(
      GameModule instance,
      GameView view,
      GameRepository model) {
    return Preconditions.checkNotNull(
        instance.gamePresenter(view, model), "Cannot return null from a non-@Nullable @Provides method");
  }
}
