package com.velrolix.lagunatalterbaik;

import android.app.Application;

/** Keeps the app's context where the helpers that take none reach it. */
public class AudioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.appContext = this;
    }
}
