/*
 * Receives GCM events for the app and turns push payloads into status-bar notifications.
 * Registration and unregistration report status through CommonUtilities.displayMessage, and
 * registration also keeps the token in Ap.prefs and passes it to ServerUtilities. Each incoming
 * message goes to decodeMsg, which reads a JSON payload from the "message" extra and branches on
 * its "destination" field. A "webPage" payload posts a picture notification that opens a URL. An
 * "order" payload opens BuyActivity and adds its text to a running list and count kept in
 * Ap.prefs. Reports of deleted messages go through generateNotification.
 */
package ir.ixrirex.customers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.squareup.picasso.Picasso;

import ir.ixrirex.customers.activities.BuyActivity;
import ir.ixrirex.customers.activities.MainActivity;
import ir.ixrirex.customers.application.Ap;
import ir.ixrirex.customers.gcm.CommonUtilities;
import ir.ixrirex.customers.gcm.ServerUtilities;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * Method called on device registered
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.e("b8 GCMIntentService", "Device registered: regId ");
        Log.e("b8 GCMIntentService", "Device registered: regId = [hidden]");
        CommonUtilities.displayMessage(context, "Your device registered with GCM");

        // The token is stored before the server call, so it stays saved locally whatever that call
        // does. commit() writes synchronously before returning.
        Ap.prefs.edit().putString("ir.ixrirex.customers.gcmToken", registrationId).commit();

        ServerUtilities.register(context, "", "user@mail.example", registrationId);


    }

    /**
     * Method called on device unregistred
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.e("b8 GCMIntentService", "Device unregistered");
        CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
        // The server is asked to drop the same registration id that GCM has just revoked.
        ServerUtilities.unregister(context, registrationId);
    }

    /**
     * Method called on Receiving a new message from GCM server
     */
    @Override
    public void onMessage(Context context, Intent intent) {
        Log.e("b8 GCMIntentService", "Received message");
        // The boolean from decodeMsg is ignored, so a payload it rejects produces no notification
        // and no further handling.
        decodeMsg(intent, context);
    }

    /**
     * Method called when the GCM server reports deleted messages
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.e("b8 GCMIntentService", "Received deleted messages notification");
        // The count fills the string's format argument, so total = 3 puts 3 into the text shown
        // and posted.
        String message = getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message);
        // notifies user
        generateNotification(context, message);
    }

    /**
     * Method called on Receiving error from GCM server
     */
    @Override
    public void onError(Context context, String errorId) {
        Log.e("b8 GCMIntentService", "Received error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    /**
     * Method called on receiving error from GCM server but will retry to
     * receive push, for example connection lost
     */
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.e("b8 GCMIntentService", "Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context,
                getString(R.string.gcm_recoverable_error, errorId));
        // Delegating keeps the base class's answer on whether to retry.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Show notification in notification bar
     *
     * @param context Application context
     * @param message Message received from push
     */

    @SuppressWarnings("deprecation")
    private static void generateNotification(Context context, String message) {
        // Every call posts with id 0, so a new call replaces the previous notification from this
        // method instead of stacking.
        NotificationManager notificationManager =
                (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        String title = context.getString(R.string.app_name);
        final Intent notificationIntent;
        notificationIntent = new Intent(context, MainActivity.class);

        // Together these flags bring an existing MainActivity at the top of its task forward
        // instead of stacking a new instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon).setTicker(message).setWhen(System.currentTimeMillis())
                .setContentTitle(title).setContentText(message).setContentIntent(intent).build();

        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        notificationManager.notify(0, notification);

    }

    /**
     * Returns true once the payload parses and has both "message" and "destination", even when
     * destination matches neither branch and nothing is posted. Otherwise it returns false.
     */
    private boolean decodeMsg(Intent msg, Context context) {
        PendingIntent pi = null;
        Log.e("b8", msg.getExtras().toString());
        if (msg.hasExtra("message")) {
            try {
                ir.ixrirex.customers.customLog.Log.e("msg: " + msg.getExtras().getString("message"));
                // The extra must itself be a JSON object string. If it is not, the outer catch
                // returns false.
                JSONObject msgJson = new JSONObject(msg.getExtras().getString("message"));
                String msgText;
                try {
                    // A missing "message" or "destination" throws here and is caught at the inner
                    // catch, which returns false before anything is posted.
                    msgText = msgJson.getString("message");

                    String destination = msgJson.getString("destination");

                    String imgUrl = "";
                    // Matching is exact and case-sensitive. For any other value pi stays null and
                    // no branch below runs.
                    if (destination.equals("webPage")) {
                        String url = "";


                        // For webPage, "message" serves both as the URL and as the visible text.
                        // If imageUrl is missing, url is already set and imgUrl stays "", so only
                        // the picture is lost.
                        try {
                            url = msgJson.getString("message");
                            imgUrl = msgJson.getString("imageUrl");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The ACTION_VIEW intent carries the URL as its data, so pushes with
                        // different URLs create separate pending intents despite the shared
                        // request code 0.
                        pi = PendingIntent.getActivity(context, 0, new Intent(
                                Intent.ACTION_VIEW, Uri.parse(url)), 0);
                        Log.e("b8 push", "??? " + url);


                    } else if (destination.equals("order")) {

                        Log.e("b8 push gcm", "msg : " + msgText);

                        // orderId and orderStatus are required. If either is absent, the
                        // JSONException returns false and no order notification is posted.
                        String msgType = msgJson.getString("message");
                        String destOrderNo = msgJson.getString("orderId");
                        String orderStatus = msgJson.getString("orderStatus");
                        Intent orderIntent = new Intent(context, BuyActivity.class);
                        // BuyActivity receives the whole raw JSON payload, not the individual
                        // fields parsed above.
                        orderIntent.putExtra("order", msg.getExtras().getString("message"));

                        // FLAG_UPDATE_CURRENT puts this push's extras on the pending intent that an
                        // earlier order push made, so a tap opens the latest order.
                        pi = PendingIntent.getActivity(context, 0, orderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    }



                    if (destination.equals("webPage")) {


                        // The custom layout shows msgText, which in this branch is the URL, as its
                        // title.
                        RemoteViews layoutContent = new RemoteViews(
                                context.getPackageName(),
                                R.layout.notification_picture_layout);

                        layoutContent.setTextViewText(R.id.title, msgText);



                        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(
                                context).setSmallIcon(R.drawable.icon)
                                .setContentTitle("فروشگاه نمونه")
                                .setContentText(msgText).setContentIntent(pi)
                                .setAutoCancel(true).setContent(layoutContent).setOnlyAlertOnce(true);





                        Notification notification = nBuilder.build();
                        notification.defaults |= Notification.DEFAULT_SOUND;
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                        // The LED colour is given as ARGB, and it blinks 500 ms on and 200 ms off.
                        notification.ledARGB = 0xFFAA1088;
                        notification.ledOnMS = 500;
                        notification.ledOffMS = 200;
                        // bigContentView only exists from API 16, so older devices show just the
                        // collapsed layout.
                        if (Build.VERSION.SDK_INT >= 16)
                            notification.bigContentView = layoutContent;

                        NotificationManager mNotificationManager = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        Bitmap bmp = null;

                        // the picture is fetched four times; the last result is used
                        for (int cnt = 0; cnt < 4; cnt++) {
                            try {
                                // get() downloads synchronously. It runs on the intent service's
                                // worker thread, not the main thread. A failed attempt throws
                                // before assignment and leaves bmp unchanged, so the latest
                                // successful download is used, or null if all four fail. An
                                // empty imgUrl makes load() throw IllegalArgumentException, so
                                // the notification goes out without a picture.
                                bmp = Picasso.with(Ap.context).load(imgUrl).get();
                            } catch (IOException | IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                        // The bitmap is set on layoutContent, the object the notification was
                        // built with, before notify is called. A null bmp leaves the image view
                        // without a picture.
                        layoutContent.setImageViewBitmap(R.id.imageView, bmp);
                        // The fixed id 12122 means a newer webPage push replaces the older one.
                        mNotificationManager.notify(12122, notification);

                    } else if (destination.equals("order")) {



                        // Newest text goes first: with stored "A" and msgText "B", newMessage is
                        // "B\nA". An empty store gives "B\n".
                        final String oldMsg = Ap.prefs.getString("ir.ixrirex.customers.newPush", "");
                        String newMessage = msgText + "\n" + oldMsg;

                        // The stored count starts at 0 when absent, so the first order push makes
                        // it 1.
                        int newMessagesNum = Ap.prefs.getInt("ir.ixrirex.customers.newCmtCnt", 0);
                        newMessagesNum++;

                        // The list and the count are committed separately, one after the other, in
                        // two edits.
                        Ap.prefs.edit().putString("ir.ixrirex.customers.newPush", newMessage).commit();
                        Ap.prefs.edit().putInt("ir.ixrirex.customers.newCmtCnt", newMessagesNum).commit();



                        NotificationManager nManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                        // The title carries the running count, for example 3 after three order
                        // pushes.
                        mBuilder.setContentTitle(newMessagesNum + " پیام جدید ");
                        NotificationCompat.BigTextStyle bp = new NotificationCompat.BigTextStyle();
                        bp.bigText(msgText);
                        mBuilder.setStyle(bp);

                        // This style holds the accumulated list, and it is the one applied last,
                        // so the expanded view shows every stored message.
                        NotificationCompat.BigTextStyle bpListBp = new NotificationCompat.BigTextStyle();


                        bpListBp.bigText(newMessage);
                        mBuilder.setStyle(bpListBp);


                        mBuilder.setContentIntent(pi);
                        mBuilder.setTicker("Notification ");
                        mBuilder.setSmallIcon(R.drawable.icon);
                        mBuilder.setAutoCancel(true);
                        // The fixed id keeps a single order notification that is updated in place
                        // with the growing list and count.
                        nManager.notify(5123453, mBuilder.build());


                    }


                    // Reached for any destination once the required fields are read, including
                    // ones that posted nothing.
                    return true;
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    return false;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

}
