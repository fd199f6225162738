/*
 * Fills in the activity's injected members: first the two fragment injectors that the base
 * activity holds, then the presenter. Each injectMembers call asks all three providers again, so
 * whether the same presenter comes back depends on how the presenter provider is scoped.
 * injectPresenter writes the field directly, which needs presenter to stay non-private.
 */
package com.welvilia.activities.game_initiator.view;

import androidx.fragment.app.Fragment;

import com.welvilia.activities.game_initiator.GameInitiatorContract;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.DaggerAppCompatActivity_MembersInjector;

import javax.inject.Provider;

public final class GameInitiatorActivity_MembersInjector implements MembersInjector<GameInitiatorActivity> {
  private final Provider<DispatchingAndroidInjector<Fragment>> supportFragmentInjectorProvider;

  private final Provider<DispatchingAndroidInjector<android.app.Fragment>> frameworkFragmentInjectorProvider;

  private final Provider<GameInitiatorContract.Presenter> presenterProvider;

  public GameInitiatorActivity_MembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> supportFragmentInjectorProvider,
      Provider<DispatchingAndroidInjector<android.app.Fragment>> frameworkFragmentInjectorProvider,
      Provider<GameInitiatorContract.Presenter> presenterProvider) {
    this.supportFragmentInjectorProvider = supportFragmentInjectorProvider;
    this.frameworkFragmentInjectorProvider = frameworkFragmentInjectorProvider;
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<GameInitiatorActivity> create(
      Provider<DispatchingAndroidInjector<Fragment>> supportFragmentInjectorProvider,
      Provider<DispatchingAndroidInjector<android.app.Fragment>> frameworkFragmentInjectorProvider,
      Provider<GameInitiatorContract.Presenter> presenterProvider) {
    return new GameInitiatorActivity_MembersInjector(
        supportFragmentInjectorProvider, frameworkFragmentInjectorProvider, presenterProvider);
  }

  /**
   * Base-class fields are set before the subclass presenter, in superclass-first order.
   */
  @Override
  public void injectMembers(GameInitiatorActivity instance) {
    DaggerAppCompatActivity_MembersInjector.injectSupportFragmentInjector(instance, supportFragmentInjectorProvider.get());
    DaggerAppCompatActivity_MembersInjector.injectFrameworkFragmentInjector(instance, frameworkFragmentInjectorProvider.get());
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * Static so a caller can set just the presenter from a value it already has, without building
   * this injector.
   */
  public static void injectPresenter(GameInitiatorActivity instance, GameInitiatorContract.Presenter presenter) {
    instance.presenter = presenter;
  }
}
