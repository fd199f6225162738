/*
 * Declares how the game screen's view, repository and presenter are built from the Game activity.
 * Each provider is marked GameScope, so a component with that scope builds each object once and
 * reuses it.
 */
package com.welvilia.activities.playthegame.dagger;

import com.welvilia.activities.playthegame.Game;
import com.welvilia.activities.playthegame.mvp.GamePresenter;
import com.welvilia.activities.playthegame.mvp.GameRepository;
import com.welvilia.activities.playthegame.mvp.view.GameView;
import com.welvilia.app.dagger.module.AppModule;

import dagger.Module;
import dagger.Provides;

@Module(includes = AppModule.class)
public class GameModule {

  @Provides @GameScope
  public GameView gameView(Game game) {
    return new GameView(game);
  }

  @Provides @GameScope
  public GameRepository gameModel(Game game) {
    return new GameRepository(game);
  }

  /**
   * The module takes view first but the presenter constructor receives the model first.
   */
  @Provides @GameScope
  public GamePresenter gamePresenter(GameView view, GameRepository model) {
    return new GamePresenter(model, view);
  }
}
