package ir.ixrirex.customers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
