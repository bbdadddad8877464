package com.mivorio.dev584538.app948331;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the parts that have none of their own (providers, static
 * helpers).
 */
public class MivorioApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
