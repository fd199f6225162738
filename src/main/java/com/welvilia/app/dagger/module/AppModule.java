/*
 * Dagger module that supplies the Application wherever a Context is requested and provides the
 * Repository implementation.
 */
package com.welvilia.app.dagger.module;

import android.app.Application;
import android.content.Context;

import com.welvilia.app.dagger.AppScope;
import com.welvilia.app.repository.Repository;
import com.welvilia.app.repository.RepositoryImpl;

import dagger.Binds;
import dagger.Provides;

@dagger.Module
public abstract class AppModule {

    @Binds
    public abstract Context bindContext(Application application);

    /**
     * AppScope keeps one Repository per component.
     */
    @AppScope
    @Provides
    static Repository repository(){
        return new RepositoryImpl();
    }

}
