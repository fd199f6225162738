/*
 * Dagger module wiring injection for GameInitiatorActivity: a GameInitScope subcomponent built
 * from GameInitiatorModule, whose builder is bound into the map of activity injector factories
 * keyed by GameInitiatorActivity.
 */
package com.welvilia.app.dagger.module;

import android.app.Activity;

import com.welvilia.activities.game_initiator.di.GameInitScope;
import com.welvilia.activities.game_initiator.di.GameInitiatorModule;
import com.welvilia.activities.game_initiator.view.GameInitiatorActivity;

import dagger.Binds;
import dagger.Subcomponent;
import dagger.android.ActivityKey;
import dagger.android.AndroidInjector;
import dagger.multibindings.IntoMap;

@dagger.Module(subcomponents = InjectingWhereModule_GameInitiatorActivity.GameInitiatorActivitySubcomponent.class)
public abstract class InjectingWhereModule_GameInitiatorActivity {
  private InjectingWhereModule_GameInitiatorActivity() {}

  /**
   * Exposes the builder as the injector factory, looked up by the activity's class key.
   */
  @Binds
  @IntoMap
  @ActivityKey(GameInitiatorActivity.class)
  abstract AndroidInjector.Factory<? extends Activity> bindAndroidInjectorFactory(
      GameInitiatorActivitySubcomponent.Builder builder);

  /**
   * Bindings scoped with GameInitScope are shared within one subcomponent instance.
   */
  @GameInitScope
  @Subcomponent(
      modules = {
        GameInitiatorModule.class,
      }
  )
  public interface GameInitiatorActivitySubcomponent extends AndroidInjector<GameInitiatorActivity> {
    @Subcomponent.Builder
    abstract class Builder extends AndroidInjector.Builder<GameInitiatorActivity> {}
  }
}
