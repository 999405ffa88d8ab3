/*
 * Tracks one current Activity for the whole process. The application registers the single eagerly
 * created instance for lifecycle callbacks, and creating or resuming any activity overwrites the
 * shared field that getCurrentActivity returns. The other callbacks do nothing, so after a pause,
 * stop or destroy the field still holds the last activity created or resumed.
 */
package jalmeria.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 记录当前Activity：最近一次创建或恢复的那个
 */
public class AppActivityManager implements Application.ActivityLifecycleCallbacks {

    private static AppActivityManager instance = new AppActivityManager();

    /**
     * Null until the first activity is created.
     */
    private Activity currentActivity;

    public static AppActivityManager getInstance() {
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
