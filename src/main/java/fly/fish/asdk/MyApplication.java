/*
 * Stores the application context in a static field on start and registers the activity tracker for
 * lifecycle callbacks, so other code needs no Context passed in.
 */
package fly.fish.asdk;

import android.app.Application;
import android.content.Context;

import jalmeria.ui.AppActivityManager;

public class MyApplication extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        registerActivityLifecycleCallbacks(AppActivityManager.getInstance());
    }
}
