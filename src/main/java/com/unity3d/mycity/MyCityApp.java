/*
 * Application subclass that logs its creation and publishes itself as a static singleton;
 * getInstance returns null until onCreate has run.
 */
package com.unity3d.mycity;

import android.app.Application;

import com.unity3d.mycity.utils.LogConsole;

public class MyCityApp extends Application {
    private static MyCityApp instance;
    private static final LogConsole lc = new LogConsole(MyCityApp.class);

    public static MyCityApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lc.log();
        instance = this;
    }
}
