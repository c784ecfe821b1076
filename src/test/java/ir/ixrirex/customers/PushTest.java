/*
 * Drives the app's GCMIntentService with push intents and checks what reaches the server, the
 * preferences, toasts and the notification manager. Registration starts with MainActivity: the
 * stub GCMRegistrar starts the service with a new id, Robolectric only records that start, and the
 * test takes the intent with nextStartedService and hands it to run. Messages built with message
 * and order go through run the same way. Notifications are looked up by the ids the app posts them
 * under: 5123453 for orders, 12122 for web pages and 0 for the deleted-messages notice.
 */
package ir.ixrirex.customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;

import ir.ixrirex.customers.activities.BuyActivity;
import ir.ixrirex.customers.activities.MainActivity;
import ir.ixrirex.customers.application.Ap;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import cafeservice.CafeServer;

/** Push registration at start, and push messages (status toast, notifications). */
public class PushTest extends ServerTestBase {
    /**
     * Rises with each run, so run can tell when this particular start's stopSelf has come.
     */
    private int startId;

    /**
     * Takes the oldest recorded startService intent off Robolectric's list, or null when none was
     * started since.
     */
    private static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Starts the service as Android does: its IntentService worker thread handles the intent. */
    private void run(Intent intent) throws Exception {
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, intent).create();
        int id = ++startId;
        service.startCommand(0, id);
        // IntentService calls stopSelf with the start id once onHandleIntent returns on its worker
        // thread, so a matching id means the intent is fully handled.
        waitFor(() -> shadowOf(service.get()).getStopSelfId() == id);
        // Runs what the handling posted to the main thread, such as the status toast, before the
        // test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent message(String json) {
        return new Intent(GCMRegistrar.INTENT_FROM_GCM_MESSAGE).putExtra("message", json);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Intent opens(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * Example: order("Order 7 is ready", "7") gives {"message":"Order 7 is
     * ready","destination":"order","orderId":"7","orderStatus":"ready"}.
     */
    private static String order(String text, String id) {
        return "{\"message\":\"" + text + "\",\"destination\":\"order\",\"orderId\":\"" + id
                + "\",\"orderStatus\":\"ready\"}";
    }

    @Test
    public void startRegistersThePushIdOnceAndShowsTheStatusAsToast() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Intent registration = nextStartedService();
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        run(registration);

        String token = Ap.prefs.getString("ir.ixrirex.customers.gcmToken", "");
        assertEquals(registration.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID), token);
        // The server holds exactly this one id, so it was sent once.
        assertEquals(Arrays.asList(token), server.pushIds());
        assertEquals("New Message: Your device registered with GCM", ShadowToast.getTextOfLatestToast());

        first.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // With an id already stored, the second start asks for no new registration and sends
        // nothing more.
        assertNull(nextStartedService());
        assertEquals(Arrays.asList(token), server.pushIds());
    }

    @Test
    public void aPushIdTheServerMissedIsSentAtTheNextStart() throws Exception {
        // The HTTP proxy now points at the stopped server's port, so the app's call sending the id
        // fails; the server later restarts on that port.
        int port = server.port();
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        run(nextStartedService());
        String token = Ap.prefs.getString("ir.ixrirex.customers.gcmToken", "");
        assertFalse(token.isEmpty());
        assertFalse(GCMRegistrar.isRegisteredOnServer(Ap.context));

        server = CafeServer.start(port);
        first.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        // No new registration: only the stored id's send to the server is retried, asynchronously,
        // hence waitFor.
        assertNull(nextStartedService());
        waitFor(() -> GCMRegistrar.isRegisteredOnServer(Ap.context));
        assertEquals(Arrays.asList(token), server.pushIds());
    }

    @Test
    public void orderMessagesGatherInOneNotificationThatOpensCheckout() throws Exception {
        run(message(order("Order 6 is being made", "6")));
        run(message(order("Order 7 is ready", "7")));

        // Both orders share one notification id; the title counts the gathered messages and the
        // big text lists them newest first, each ending in a newline.
        assertEquals(1, notifications().size());
        Notification n = notifications().getNotification(5123453);
        assertEquals("2 پیام جدید ", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Order 7 is ready\nOrder 6 is being made\n",
                n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(BuyActivity.class.getName(), opens(n).getComponent().getClassName());
        // Tapping opens checkout with the latest message's whole JSON as the order extra.
        assertEquals(order("Order 7 is ready", "7"), opens(n).getStringExtra("order"));
    }

    @Test
    public void pictureMessageOpensItsLinkAndDeletedNoticeTellsTheCount() throws Exception {
        run(message("{\"message\":\"http://shop.example/offer\",\"destination\":\"webPage\","
                + "\"imageUrl\":\"http://img.example/offer.jpg\"}"));
        Notification picture = notifications().getNotification(12122);
        assertEquals(R.layout.notification_picture_layout, picture.contentView.getLayoutId());
        assertEquals(Intent.ACTION_VIEW, opens(picture).getAction());
        assertEquals(Uri.parse("http://shop.example/offer"), opens(picture).getData());
        // without an imageUrl the notification comes without its picture
        run(message("{\"message\":\"http://shop.example/menu\",\"destination\":\"webPage\"}"));
        // Same id 12122, so this replaces the picture notification.
        assertEquals(Uri.parse("http://shop.example/menu"), opens(notifications().getNotification(12122)).getData());

        run(new Intent(GCMRegistrar.INTENT_FROM_GCM_MESSAGE)
                .putExtra(GCMRegistrar.EXTRA_SPECIAL_MESSAGE, GCMRegistrar.VALUE_DELETED_MESSAGES)
                .putExtra(GCMRegistrar.EXTRA_TOTAL_DELETED, "3"));
        // The web page notification under 12122 and the deleted notice under 0.
        assertEquals(2, notifications().size());
        Notification deleted = notifications().getNotification(0);
        String text = RuntimeEnvironment.getApplication().getString(R.string.gcm_deleted, 3);
        assertEquals(text, deleted.tickerText.toString());
        assertEquals(text, deleted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
                deleted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(MainActivity.class.getName(), opens(deleted).getComponent().getClassName());
    }

    @Test
    public void incompleteOrUnknownMessagesPostNothing() throws Exception {
        run(message("{\"message\":\"Order 7 is ready\",\"destination\":\"order\",\"orderStatus\":\"ready\"}"));
        run(message("{\"message\":\"hello\",\"destination\":\"news\"}"));
        run(message("Order 7 is ready"));
        run(new Intent(GCMRegistrar.INTENT_FROM_GCM_MESSAGE).putExtra("from", "sender"));
        // An order without orderId, the unknown destination news, text that is not JSON and an
        // intent with no message extra each post nothing and store nothing under newPush.
        assertEquals(0, notifications().size());
        assertEquals("", Ap.prefs.getString("ir.ixrirex.customers.newPush", ""));
    }
}
