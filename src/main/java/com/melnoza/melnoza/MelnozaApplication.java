/*
 * Runs once per process before any activity: it stores the application context in a static field
 * and sets up the shared ImageLoader with its default configuration.
 */
package com.melnoza.melnoza;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Keeps the application context for code that has no Context of its own, and sets up the image
 * loader once for the whole app.
 */
public class MelnozaApplication extends Application {

    /**
     * Null until onCreate runs; getContext returns it as is.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getContext() {
        return context;
    }
}
