package ir.ixrirex.customers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import ir.ixrirex.customers.application.Ap;
import ir.ixrirex.customers.webServices.RetrofitWebServiceNew;

import cafeservice.CafeServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test against a fresh stand-in cafe-service server, reached through the JVM's proxy
 * settings, and pumps the main looper while the app waits for it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected CafeServer server;

    @Before
    public void startServer() throws Exception {
        server = CafeServer.start();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Picasso's singleton would outlive this test's application.
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Logs in as the stand-in's active account through the app's own call (a real session cookie). */
    protected static void logIn(Context context) throws Exception {
        RetrofitWebServiceNew.login("09120000001", "secret123", null, null, null, context);
        waitFor(() -> Ap.prefs.getInt("ir.ixrirex.customers.userId", -1) == 1);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
