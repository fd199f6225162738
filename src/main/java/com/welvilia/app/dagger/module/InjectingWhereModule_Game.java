/*
 * Dagger module that registers how Game activities get injected: it declares a GameScope
 * subcomponent using GameModule and adds that subcomponent's builder to the multibound map of
 * activity injector factories under the Game key.
 */
package com.welvilia.app.dagger.module;

import android.app.Activity;

import com.welvilia.activities.playthegame.Game;
import com.welvilia.activities.playthegame.dagger.GameModule;
import com.welvilia.activities.playthegame.dagger.GameScope;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.ActivityKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = InjectingWhereModule_Game.GameSubcomponent.class)
public abstract class InjectingWhereModule_Game {
  private InjectingWhereModule_Game() {}

  /**
   * The dispatching injector finds this builder by the Game class key.
   */
  @Binds
  @IntoMap
  @ActivityKey(Game.class)
  abstract AndroidInjector.Factory<? extends Activity> bindAndroidInjectorFactory(
      GameSubcomponent.Builder builder);

  @Subcomponent(
      modules = {
        GameModule.class,
      }
  )
  @GameScope
  public interface GameSubcomponent extends AndroidInjector<Game> {
    @Subcomponent.Builder
    abstract class Builder extends AndroidInjector.Builder<Game> {}
  }
}
