/*
 * Application-level injection contract: it injects a DaggerApplication, exposes the shared Volley
 * RequestQueue, and is created through Builder, which binds a Context instance and takes a
 * VolleyModule.
 */
package com.welvilia.app.dagger;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.welvilia.app.dagger.module.AppModule;
import com.welvilia.app.dagger.module.InjectingWhereModule;
import com.welvilia.app.dagger.module.VolleyModule;

import dagger.BindsInstance;
import dagger.Component;
import dagger.android.AndroidInjectionModule;
import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication;
import dagger.android.support.AndroidSupportInjectionModule;

/**
 * Application-wide component injecting the application and its activities.
 */
@AppScope
@Component(modules = {
        AppModule.class,
        AndroidInjectionModule.class,
        VolleyModule.class,
        InjectingWhereModule.class,
        AndroidSupportInjectionModule.class
})


public interface AppComponent extends AndroidInjector<DaggerApplication> {

    /**
     * Provides the request queue for the application.
     */
    RequestQueue requestQueue();

    @Component.Builder
    interface Builder {

        @BindsInstance
        Builder application(Context context);

        /**
         * Must be given a non-null module before build; the implementation creates no default and
         * throws IllegalStateException when it is missing.
         */
        Builder volleyModule(VolleyModule volleyModule);

        AppComponent build();
    }
}
