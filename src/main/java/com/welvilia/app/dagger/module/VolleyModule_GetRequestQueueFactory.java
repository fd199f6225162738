/*
 * Factory that obtains the RequestQueue from a given VolleyModule instance and throws a
 * NullPointerException if the module returns null; get and the static helpers route into
 * proxyGetRequestQueue.
 */
package com.welvilia.app.dagger.module;

import com.android.volley.RequestQueue;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VolleyModule_GetRequestQueueFactory implements Factory<RequestQueue> {
  private final VolleyModule module;

  public VolleyModule_GetRequestQueueFactory(VolleyModule module) {
    this.module = module;
  }

  @Override
  public RequestQueue get() {
    return provideInstance(module);
  }

  public static RequestQueue provideInstance(VolleyModule module) {
    return proxyGetRequestQueue(module);
  }

  /**
   * Each factory is bound to one module, so create always builds a new one.
   */
  public static VolleyModule_GetRequestQueueFactory create(VolleyModule module) {
    return new VolleyModule_GetRequestQueueFactory(module);
  }

  public static RequestQueue proxyGetRequestQueue(VolleyModule instance) {
    return Preconditions.checkNotNull(
        instance.getRequestQueue(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
