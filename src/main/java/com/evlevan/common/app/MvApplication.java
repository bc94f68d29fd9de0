/*
 * Counts the started activities through lifecycle callbacks that it registers on itself at
 * creation. Each start adds one and each stop takes one away. The platform starts an incoming
 * activity before it stops the outgoing one, so moving between two activities never drops the
 * count to zero. Only the start and stop callbacks do anything.
 */
package com.evlevan.common.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Application base that knows whether any of its activities is in front.
 */
public class MvApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Static, so isInBackground can be asked without holding the application instance.
     */
    private static int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    /** True while no activity of the app is started */
    public static boolean isInBackground() {
        return startedActivities == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
