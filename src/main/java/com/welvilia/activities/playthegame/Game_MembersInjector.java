/*
 * Assigns the dependencies of a Game activity for Dagger. It holds a provider for each injected
 * value, the two fragment injectors required by the DaggerAppCompatActivity base class plus the
 * game view and presenter. injectMembers asks each provider for an instance and writes it into the
 * activity, first the base-class fields and then the two Game fields. The static inject methods
 * write a single field and can be called on their own.
 */
package com.welvilia.activities.playthegame;

import androidx.fragment.app.Fragment;

import com.welvilia.activities.playthegame.mvp.GamePresenter;
import com.welvilia.activities.playthegame.mvp.view.GameView;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.DaggerAppCompatActivity_MembersInjector;

import javax.inject.Provider;

public final class Game_MembersInjector implements MembersInjector<Game> {
  /**
   * Providers are stored rather than instances, so each injectMembers call asks them again and any
   * scoping is decided by the providers.
   */
  private final Provider<DispatchingAndroidInjector<Fragment>> supportFragmentInjectorProvider;

  private final Provider<DispatchingAndroidInjector<android.app.Fragment>> frameworkFragmentInjectorProvider;

  private final Provider<GameView> viewProvider;

  private final Provider<GamePresenter> presenterProvider;

  public Game_MembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> supportFragmentInjectorProvider,
      Provider<DispatchingAndroidInjector<android.app.Fragment>> frameworkFragmentInjectorProvider,
      Provider<GameView> viewProvider,
      Provider<GamePresenter> presenterProvider) {
    this.supportFragmentInjectorProvider = supportFragmentInjectorProvider;
    this.frameworkFragmentInjectorProvider = frameworkFragmentInjectorProvider;
    this.viewProvider = viewProvider;
    this.presenterProvider = presenterProvider;
  }

  /**
   * Equivalent to the constructor; it returns the instance typed as the MembersInjector interface.
   */
  public static MembersInjector<Game> create(
      Provider<DispatchingAndroidInjector<Fragment>> supportFragmentInjectorProvider,
      Provider<DispatchingAndroidInjector<android.app.Fragment>> frameworkFragmentInjectorProvider,
      Provider<GameView> viewProvider,
      Provider<GamePresenter> presenterProvider) {
    return new Game_MembersInjector(supportFragmentInjectorProvider, frameworkFragmentInjectorProvider, viewProvider, presenterProvider);
  }

  @Override
  public void injectMembers(Game instance) {
    // Base-class fields are set before Game's own fields, and view is fetched before presenter, so
    // the view provider is resolved first.
    DaggerAppCompatActivity_MembersInjector.injectSupportFragmentInjector(instance, supportFragmentInjectorProvider.get());
    DaggerAppCompatActivity_MembersInjector.injectFrameworkFragmentInjector(instance, frameworkFragmentInjectorProvider.get());
    injectView(instance, viewProvider.get());
    injectPresenter(instance, presenterProvider.get());
  }

  /**
   * Direct field assignment, which needs the target fields to be at least package-visible from
   * this package.
   */
  public static void injectView(Game instance, GameView view) {
    instance.view = view;
  }

  public static void injectPresenter(Game instance, GamePresenter presenter) {
    instance.presenter = presenter;
  }
}
