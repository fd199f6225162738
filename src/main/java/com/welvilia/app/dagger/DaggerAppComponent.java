/*
 * Implements AppComponent by building app-wide providers once in initialize and then wiring the
 * application and two activity types. Injecting the application gives it five dispatching
 * injectors, and only the Activity one has entries: GameInitiatorActivity and Game, each mapped to
 * a provider that returns a new subcomponent builder on every get. Each subcomponent takes the
 * activity as its seed instance, builds its own providers from it, and fills the activity's
 * presenter (and, for Game, view) fields along with two empty fragment injectors. The
 * GameInitiatorActivity subcomponent reads the outer repositoryProvider, so the outer initialize
 * must have run before any activity is injected.
 */
package com.welvilia.app.dagger;

import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.google.common.collect.ImmutableMap;
import com.google.errorprone.annotations.CanIgnoreReturnValue;
import com.welvilia.activities.game_initiator.GameInitiatorContract;
import com.welvilia.activities.game_initiator.GameInitiatorRepository_Factory;
import com.welvilia.activities.game_initiator.di.GameInitiatorModule_PresenterFactory;
import com.welvilia.activities.game_initiator.view.GameInitiatorActivity;
import com.welvilia.activities.game_initiator.view.GameInitiatorActivity_MembersInjector;
import com.welvilia.activities.playthegame.Game;
import com.welvilia.activities.playthegame.Game_MembersInjector;
import com.welvilia.activities.playthegame.dagger.GameModule;
import com.welvilia.activities.playthegame.dagger.GameModule_GameModelFactory;
import com.welvilia.activities.playthegame.dagger.GameModule_GamePresenterFactory;
import com.welvilia.activities.playthegame.dagger.GameModule_GameViewFactory;
import com.welvilia.activities.playthegame.mvp.GamePresenter;
import com.welvilia.activities.playthegame.mvp.GameRepository;
import com.welvilia.activities.playthegame.mvp.view.GameView;
import com.welvilia.app.dagger.module.AppModule_RepositoryFactory;
import com.welvilia.app.dagger.module.InjectingWhereModule_Game;
import com.welvilia.app.dagger.module.InjectingWhereModule_GameInitiatorActivity;
import com.welvilia.app.dagger.module.VolleyModule;
import com.welvilia.app.dagger.module.VolleyModule_GetRequestQueueFactory;
import com.welvilia.app.repository.Repository;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.android.support.DaggerAppCompatActivity_MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import java.util.Map;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  /**
   * Wrapped in DoubleCheck, so requestQueue() and every other consumer share one queue for the
   * life of this component.
   */
  private Provider<RequestQueue> getRequestQueueProvider;

  /**
   * Cached once and handed to every GameInitiatorActivity presenter, so all those activities share
   * one Repository.
   */
  private Provider<Repository> repositoryProvider;

  /**
   * Returns a new builder on each get, so each activity instance gets its own subcomponent and its
   * own cached objects.
   */
  private Provider<InjectingWhereModule_GameInitiatorActivity.GameInitiatorActivitySubcomponent.Builder>
      gameInitiatorActivitySubcomponentBuilderProvider;

  private Provider<InjectingWhereModule_Game.GameSubcomponent.Builder> gameSubcomponentBuilderProvider;

  /**
   * Builder.build has already rejected a missing VolleyModule or Context before this runs.
   */
  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static AppComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Only these two activity classes have factories; the raw Provider casts let the subcomponent
   * builder providers be stored under the AndroidInjector.Factory value type of the map.
   */
  private Map<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>>
      getMapOfClassOfAndProviderOfFactoryOf() {
    return ImmutableMap.<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>>of(GameInitiatorActivity.class, (Provider) gameInitiatorActivitySubcomponentBuilderProvider, Game.class, (Provider) gameSubcomponentBuilderProvider);
  }

  /**
   * A new map and injector are built on every call; the activity map is the third of the four maps
   * and the other three are empty.
   */
  private DispatchingAndroidInjector<Activity> getDispatchingAndroidInjectorOfActivity() {
    return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(
        ImmutableMap.of(),
        ImmutableMap.of(),
        getMapOfClassOfAndProviderOfFactoryOf(),
        ImmutableMap.of());
  }

  /**
   * Every map is empty, so this injector has no factory for any BroadcastReceiver; the Service and
   * ContentProvider injectors below are built the same way.
   */
  private DispatchingAndroidInjector<BroadcastReceiver> getDispatchingAndroidInjectorOfBroadcastReceiver() {
    return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(
        ImmutableMap.of(),
        ImmutableMap.of(),
        ImmutableMap.of(),
        ImmutableMap.of());
  }

  /**
   * Besides the application, this outer version is reached through DaggerAppComponent.this from
   * both activity subcomponents as their framework fragment injector.
   */
  private DispatchingAndroidInjector<Fragment> getDispatchingAndroidInjectorOfFragment() {
    return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(
        ImmutableMap.of(),
        ImmutableMap.of(),
        ImmutableMap.of(),
        ImmutableMap.of());
  }

  private DispatchingAndroidInjector<Service> getDispatchingAndroidInjectorOfService() {
    return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(
        ImmutableMap.of(),
        ImmutableMap.of(),
        ImmutableMap.of(),
        ImmutableMap.of());
  }

  private DispatchingAndroidInjector<ContentProvider> getDispatchingAndroidInjectorOfContentProvider() {
    return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(
        ImmutableMap.of(),
        ImmutableMap.of(),
        ImmutableMap.of(),
        ImmutableMap.of());
  }

  /**
   * Runs once from the constructor; the two subcomponent builder providers only create builders
   * when asked, so nothing activity-specific is built here.
   */
  private void initialize(final Builder builder) {
    // builder.volleyModule is non-null here because build checked it.
    this.getRequestQueueProvider =
        DoubleCheck.provider(VolleyModule_GetRequestQueueFactory.create(builder.volleyModule));

    // Needs no module instance or other provider; the first get creates the Repository and later
    // gets return that same object.
    this.repositoryProvider = DoubleCheck.provider(AppModule_RepositoryFactory.create());

    this.gameInitiatorActivitySubcomponentBuilderProvider =
        new Provider<InjectingWhereModule_GameInitiatorActivity.GameInitiatorActivitySubcomponent.Builder>() {
          @Override
          public InjectingWhereModule_GameInitiatorActivity.GameInitiatorActivitySubcomponent.Builder get() {
            // An inner-class instance, so the subcomponent it builds can reach this component's
            // repositoryProvider and outer fragment injector.
            return new GameInitiatorActivitySubcomponentBuilder();
          }
        };

    this.gameSubcomponentBuilderProvider =
        new Provider<InjectingWhereModule_Game.GameSubcomponent.Builder>() {
          @Override
          public InjectingWhereModule_Game.GameSubcomponent.Builder get() {
            return new GameSubcomponentBuilder();
          }
        };
  }

  @Override
  public void inject(DaggerApplication application) {
    injectDaggerApplication(application);
  }

  @Override
  public RequestQueue requestQueue() {
    // The first call creates the queue through VolleyModule; later calls return the same queue.
    return getRequestQueueProvider.get();
  }

  @CanIgnoreReturnValue
  private DaggerApplication injectDaggerApplication(DaggerApplication instance) {
    DaggerApplication_MembersInjector.injectActivityInjector(
        instance, getDispatchingAndroidInjectorOfActivity());
    DaggerApplication_MembersInjector.injectBroadcastReceiverInjector(
        instance, getDispatchingAndroidInjectorOfBroadcastReceiver());
    DaggerApplication_MembersInjector.injectFragmentInjector(
        instance, getDispatchingAndroidInjectorOfFragment());
    DaggerApplication_MembersInjector.injectServiceInjector(
        instance, getDispatchingAndroidInjectorOfService());
    DaggerApplication_MembersInjector.injectContentProviderInjector(
        instance, getDispatchingAndroidInjectorOfContentProvider());
    DaggerApplication_MembersInjector.injectSetInjected(instance);
    return instance;
  }

  /**
   * Both setters reject null at once through checkNotNull, and build rejects a value that was
   * never set.
   */
  private static final class Builder implements AppComponent.Builder {
    private VolleyModule volleyModule;

    private Context application;

    private Builder() {}

    @Override
    public AppComponent build() {
      // For example, calling build after only application(...) throws IllegalStateException with
      // the message "com.welvilia.app.dagger.module.VolleyModule must be set".
      if (volleyModule == null) {
        throw new IllegalStateException(VolleyModule.class.getCanonicalName() + " must be set");
      }
      if (application == null) {
        throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    @Override
    public Builder volleyModule(VolleyModule volleyModule) {
      this.volleyModule = Preconditions.checkNotNull(volleyModule);
      return this;
    }

    @Override
    public Builder application(Context application) {
      this.application = Preconditions.checkNotNull(application);
      return this;
    }
  }

  /**
   * Inner rather than static, so the subcomponent it builds is tied to this DaggerAppComponent
   * instance.
   */
  private final class GameInitiatorActivitySubcomponentBuilder
      extends InjectingWhereModule_GameInitiatorActivity.GameInitiatorActivitySubcomponent.Builder {
    private GameInitiatorActivity seedInstance;

    /**
     * The activity passed in becomes the seed; build fails with IllegalStateException if this was
     * never called.
     */
    @Override
    public void seedInstance(GameInitiatorActivity instance) {
      this.seedInstance = Preconditions.checkNotNull(instance);
    }

    @Override
    public InjectingWhereModule_GameInitiatorActivity.GameInitiatorActivitySubcomponent build() {
      if (seedInstance == null) {
        throw new IllegalStateException(
            GameInitiatorActivity.class.getCanonicalName() + " must be set");
      }
      return new GameInitiatorActivitySubcomponentImpl(this);
    }
  }

  /**
   * Lives as long as the one GameInitiatorActivity it was built for, holding that activity's
   * presenter.
   */
  private final class GameInitiatorActivitySubcomponentImpl
      implements InjectingWhereModule_GameInitiatorActivity.GameInitiatorActivitySubcomponent {
    private Provider<GameInitiatorActivity> seedInstanceProvider;

    private GameInitiatorRepository_Factory gameInitiatorRepositoryProvider;

    private Provider<GameInitiatorContract.Presenter> presenterProvider;

    private GameInitiatorActivitySubcomponentImpl(
        GameInitiatorActivitySubcomponentBuilder builder) {
      initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final GameInitiatorActivitySubcomponentBuilder builder) {
      // Wraps the activity so every get returns that same activity object.
      this.seedInstanceProvider = InstanceFactory.create(builder.seedInstance);
      // Not wrapped in DoubleCheck, so each get makes a new GameInitiatorRepository; the raw cast
      // passes the activity provider as the type the repository factory takes.
      this.gameInitiatorRepositoryProvider =
          GameInitiatorRepository_Factory.create((Provider) seedInstanceProvider);
      // Cached per subcomponent, so one activity instance gets one presenter built from the
      // activity, the app-wide Repository and a GameInitiatorRepository.
      this.presenterProvider =
          DoubleCheck.provider(
              GameInitiatorModule_PresenterFactory.create(
                  seedInstanceProvider, repositoryProvider, gameInitiatorRepositoryProvider));
    }

    @Override
    public void inject(GameInitiatorActivity activity) {
      injectGameInitiatorActivity(activity);
    }

    @CanIgnoreReturnValue
    private GameInitiatorActivity injectGameInitiatorActivity(GameInitiatorActivity instance) {
      // The unqualified call resolves to this class's androidx Fragment injector, while the
      // qualified call below reaches the outer android.app.Fragment one; both have empty maps.
      DaggerAppCompatActivity_MembersInjector.injectSupportFragmentInjector(
          instance, getDispatchingAndroidInjectorOfFragment());
      DaggerAppCompatActivity_MembersInjector.injectFrameworkFragmentInjector(
          instance, DaggerAppComponent.this.getDispatchingAndroidInjectorOfFragment());
      // This is the first get on presenterProvider, so the presenter is created here.
      GameInitiatorActivity_MembersInjector.injectPresenter(instance, presenterProvider.get());
      return instance;
    }

    /**
     * Shadows the outer method of the same name but returns an injector for androidx fragments
     * instead.
     */
    private DispatchingAndroidInjector<androidx.fragment.app.Fragment> getDispatchingAndroidInjectorOfFragment() {
      return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(
          ImmutableMap.of(),
          ImmutableMap.of(),
          ImmutableMap.of(),
          ImmutableMap.of());
    }
  }

  /**
   * Unlike the seed instance, a missing GameModule is not an error here.
   */
  private final class GameSubcomponentBuilder
      extends InjectingWhereModule_Game.GameSubcomponent.Builder {
    private GameModule gameModule;

    private Game seedInstance;

    @Override
    public void seedInstance(Game instance) {
      this.seedInstance = Preconditions.checkNotNull(instance);
    }

    @Override
    public InjectingWhereModule_Game.GameSubcomponent build() {
      // Without a set module, build makes a default GameModule instead of failing.
      if (gameModule == null) {
        this.gameModule = new GameModule();
      }
      if (seedInstance == null) {
        throw new IllegalStateException(Game.class.getCanonicalName() + " must be set");
      }
      return new GameSubcomponentImpl(this);
    }
  }

  /**
   * Holds one Game activity's view, model and presenter for as long as that activity's
   * subcomponent is kept.
   */
  private final class GameSubcomponentImpl implements InjectingWhereModule_Game.GameSubcomponent {
    private Provider<Game> seedInstanceProvider;

    private Provider<GameView> gameViewProvider;

    private Provider<GameRepository> gameModelProvider;

    private Provider<GamePresenter> gamePresenterProvider;

    private GameSubcomponentImpl(GameSubcomponentBuilder builder) {
      initialize(builder);
    }

    @SuppressWarnings("unchecked")
    private void initialize(final GameSubcomponentBuilder builder) {
      this.seedInstanceProvider = InstanceFactory.create(builder.seedInstance);
      // View and model are each built from the Game activity and cached, so every get within this
      // subcomponent returns the same object.
      this.gameViewProvider =
          DoubleCheck.provider(
              GameModule_GameViewFactory.create(builder.gameModule, seedInstanceProvider));
      this.gameModelProvider =
          DoubleCheck.provider(
              GameModule_GameModelFactory.create(builder.gameModule, seedInstanceProvider));
      // The presenter is built from the cached providers, so it receives the same GameView and
      // GameRepository instances as anything else in this subcomponent.
      this.gamePresenterProvider =
          DoubleCheck.provider(
              GameModule_GamePresenterFactory.create(
                  builder.gameModule, gameViewProvider, gameModelProvider));
    }

    @Override
    public void inject(Game game) {
      injectGame(game);
    }

    @CanIgnoreReturnValue
    private Game injectGame(Game instance) {
      // Same fragment injector pairing as in the GameInitiatorActivity subcomponent: the androidx
      // one is local, the framework one comes from the outer component.
      DaggerAppCompatActivity_MembersInjector.injectSupportFragmentInjector(
          instance, getDispatchingAndroidInjectorOfFragment());
      DaggerAppCompatActivity_MembersInjector.injectFrameworkFragmentInjector(
          instance, DaggerAppComponent.this.getDispatchingAndroidInjectorOfFragment());
      // The view is created by this get; because it is cached, the presenter created on the next
      // line is handed the same GameView object.
      Game_MembersInjector.injectView(instance, gameViewProvider.get());
      Game_MembersInjector.injectPresenter(instance, gamePresenterProvider.get());
      return instance;
    }

    /**
     * Like its counterpart in the GameInitiatorActivity subcomponent, every map is empty, so no
     * support fragment has a factory here.
     */
    private DispatchingAndroidInjector<androidx.fragment.app.Fragment> getDispatchingAndroidInjectorOfFragment() {
      return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(
          ImmutableMap.of(),
          ImmutableMap.of(),
          ImmutableMap.of(),
          ImmutableMap.of());
    }
  }
}
