/*
 * Runs once when the process starts: it opens the Sugar ORM context, then takes the shared
 * FirebaseRemoteConfig and gives it the bundled XML defaults.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage;

import android.app.Application;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.orm.SugarContext;

/**
 * The app: sets up the Sugar ORM database and the config values before any screen opens.
 */
public class MyApplication extends Application {

    /**
     * Null until onCreate runs, so nothing may read it earlier.
     */
    public static FirebaseRemoteConfig remoteConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    @Override
    public void onTerminate() {
        // Closes the Sugar context before the superclass call.
        SugarContext.terminate();
        super.onTerminate();
    }
}
