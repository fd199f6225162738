/*
 * Stateless factory that yields a Repository by calling AppModule.repository and rejecting a null
 * result; get, provideInstance and proxyRepository each delegate down to that call.
 */
package com.welvilia.app.dagger.module;

import com.welvilia.app.repository.Repository;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_RepositoryFactory implements Factory<Repository> {
  /**
   * One shared instance is enough because the factory holds no state.
   */
  private static final AppModule_RepositoryFactory INSTANCE = new AppModule_RepositoryFactory();

  @Override
  public Repository get() {
    return provideInstance();
  }

  public static Repository provideInstance() {
    return proxyRepository();
  }

  public static AppModule_RepositoryFactory create() {
    return INSTANCE;
  }

  public static Repository proxyRepository() {
    return Preconditions.checkNotNull(
        AppModule.repository(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
