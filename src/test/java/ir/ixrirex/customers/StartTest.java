/*
 * Checks the app's start: splashNext builds a new splash and shows that it hands over between 3.9
 * and 4.1 seconds later, to the intro until the hasSeeIntro preference is set and to the main
 * screen after. The intro test taps each page's image in turn and expects the last tap to finish
 * the intro, set that preference and open the main screen.
 */
package ir.ixrirex.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import ir.ixrirex.customers.activities.IntroActivity;
import ir.ixrirex.customers.activities.MainActivity;
import ir.ixrirex.customers.activities.SplashActivity;
import ir.ixrirex.customers.application.Ap;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The splash, then the intro or the main screen, and the five intro pages. */
public class StartTest extends ServerTestBase {

    private Intent splashNext() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashLeadsToIntroFirstAndToMainOnceIntroSeen() {
        assertEquals(IntroActivity.class.getName(), splashNext().getComponent().getClassName());
        // commit writes at once, so the next splash, built fresh, reads the flag.
        Ap.prefs.edit().putBoolean("hasSeeIntro", true).commit();
        assertEquals(MainActivity.class.getName(), splashNext().getComponent().getClassName());
    }

    @Test
    public void tappingThroughTheFiveIntroPagesEndsOnMainScreen() {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        IntroActivity intro = controller.get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.pagerIntro);
        assertEquals(5, pager.getAdapter().getCount());
        for (int page = 0; page < 5; page++) {
            assertEquals(page, pager.getCurrentItem());
            // Lets the pager settle on the new page so that page's fragment has its view before
            // the click.
            shadowOf(Looper.getMainLooper()).idle();
            // arrayIntroFrgs is indexed by page; a tap on the image moves to the next page, and on
            // the fifth it ends the intro.
            IntroActivity.arrayIntroFrgs.get(page).getView().findViewById(R.id.img_main).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(intro.isFinishing());
        assertTrue(Ap.prefs.getBoolean("hasSeeIntro", false));
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
