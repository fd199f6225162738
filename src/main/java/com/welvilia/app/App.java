/*
 * Application class that keeps process-wide settings in static fields and, when the process
 * starts, sets up Branch, Crashlytics through Fabric, and Firebase Database with disk persistence
 * off. attachBaseContext installs MultiDex before onCreate runs. The DaggerApplication base calls
 * applicationInjector during its onCreate; that call builds the component and stores it, so
 * component() returns null until it has run.
 */
package com.welvilia.app;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.database.FirebaseDatabase;
import com.welvilia.app.dagger.AppComponent;
import com.welvilia.app.dagger.DaggerAppComponent;
import com.welvilia.app.dagger.module.VolleyModule;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

public class App  extends DaggerApplication {
    public static final String TAG = "App";

    // Language suffix such as "_es"; empty means English
    public static String append = "";

    public static Boolean ads = true;

    public static String token;
    public static boolean freeGames = false;
    public static boolean isFirstSessionFromBranch = false;

    public static App get(Activity activity) {
        return (App) activity.getApplication();
    }

    public static App get(Service service) {
        return (App) service.getApplication();
    }

    /**
     * Get language as ISO 639-1.
     */
    public static String getLanguage(){
        // Drops the leading underscore, so "_de" gives "de" and an empty suffix gives "en".
        return append.equals("") ? "en" : append.substring(1);
    }

    public static void enableLanguageIfAvailable(String lang){
        // Only "es" and "de" change the suffix; any other code, such as "fr", leaves the current
        // suffix in place rather than resetting it to English.
        if (lang.equals("es") || lang.equals("de"))
            append = "_" + lang;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Branch.getAutoInstance(this);
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());
        FirebaseDatabase.getInstance().setPersistenceEnabled(false);
    }

    private AppComponent appComponent;

    @Override
    protected AndroidInjector<? extends DaggerApplication> applicationInjector() {
        // Passes this application both to the VolleyModule and as the bound Context; build throws
        // if either is missing.
        appComponent =  DaggerAppComponent.builder()
                .volleyModule(new VolleyModule(this))
                .application(this)
                .build();
        return appComponent;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public AppComponent component() {
        return appComponent;
    }
}
