package com.example.cj.videoeditor;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

/**
 * Base Application of the app. It keeps the application context where the GL drawers and
 * export helpers, which have no context of their own, can read it.
 */
public class GLAlication extends MultiDexApplication {
    public static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
