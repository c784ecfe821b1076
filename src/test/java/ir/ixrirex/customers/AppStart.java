/*
 * Runs the app from its launcher as a user would: follow builds an activity, lets four seconds of
 * main-looper time pass and launches whatever it started, with resolve loading the target class
 * from the intent's component name. print walks the visible view tree and writes every non-empty
 * text. start chains these from the splash through the five intro pages to the main screen, then
 * runs the splash again once the intro has been marked seen.
 */
package ir.ixrirex.customers;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.ixrirex.customers.activities.IntroActivity;
import ir.ixrirex.customers.activities.MainActivity;
import ir.ixrirex.customers.activities.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, Robolectric: `mvn -q test -Dtest=AppStart` (not part of the test
 * suite). Launches the launcher activity against the stand-in server, lets the splash pass and
 * prints what each screen it lands on shows.
 */
public class AppStart extends ServerTestBase {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any screen starts, so the main screen's use of location is allowed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Activity screen = follow(SplashActivity.class);
        print("First run", screen);
        IntroActivity intro = (IntroActivity) screen;
        System.out.println("   page 1 of " + ((ViewPager) intro.findViewById(R.id.pagerIntro)).getAdapter().getCount() + " (tap to go on)");
        // Five taps, one per intro page; the fifth marks the intro seen and starts the main
        // screen.
        for (int page = 0; page < 5; page++) {
            IntroActivity.arrayIntroFrgs.get(page).getView().findViewById(R.id.img_main).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The intent the last tap started is built into the main screen.
        final MainActivity main = (MainActivity) launch(shadowOf(intro).getNextStartedActivity());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.702);
        here.setLongitude(51.402);
        here.setTime(System.currentTimeMillis());
        // A simulated GPS location update dated now; the wait below expects the cafe list to fill
        // after it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.listCafes);
        waitFor(() -> list.getChildCount() > 0);
        print("After the intro, at a location fix", main);

        // Runs after hasSeeIntro was stored by the last intro tap, so this shows where the splash
        // sends a returning user.
        print("Started again", follow(SplashActivity.class));
    }

    private static Activity follow(Class<? extends Activity> launcher) {
        Activity splash = Robolectric.buildActivity(launcher).setup().get();
        // idleFor advances the paused main looper's clock, running every task due within four
        // seconds, so a start posted with a delay has happened before the next intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return launch(shadowOf(splash).getNextStartedActivity());
    }

    private static Activity launch(Intent intent) {
        // Idling after setup lets work posted during startup fill the screen before it is printed.
        Activity activity = Robolectric.buildActivity(resolve(intent), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Intent intent) {
        try {
            // Robolectric only records started intents, so the class is loaded from the component
            // name and built here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(String title, Activity screen) {
        System.out.println("== " + title + ": " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // Views that are not visible, and with them all their children, are skipped.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
