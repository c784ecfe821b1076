package ir.ixrirex.customers.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application: keeps its context and the app's preferences file (named after the package,
 * the one SplashActivity reads) for every screen and service.
 */
public class Ap extends Application {
    public static Context context;
    public static SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }
}
