/*
 * Dagger module holding the Application and handing out one Volley RequestQueue built from it.
 */
package com.welvilia.app.dagger.module;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.welvilia.app.dagger.AppScope;

import dagger.Provides;

@dagger.Module
public class VolleyModule {
    /**
     * Context used to build the queue.
     */
    Application context;
    /**
     * Cached queue; null until the first provision call.
     */
    private RequestQueue mRequestQueue;

    public VolleyModule(Application context){
        this.context = context;
    }

    @AppScope
    @Provides
    public RequestQueue getRequestQueue(){
        // Created lazily on first request and reused afterwards.
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(context);

        return mRequestQueue;
    }
}
