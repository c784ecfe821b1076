package ir.ixrirex.customers.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Hands push status messages on to the screen.
 */
public final class CommonUtilities {


    /**
     * Logs a push status message and broadcasts it to MainActivity's receiver, which shows it.
     *
     * @param context application's context.
     * @param message message to be shown.
     */
    public static void displayMessage(Context context, String message) {
        Log.e("b8", "push !!! : " + message);
        Intent intent = new Intent("ir.ixrirex.customers.gcm.DISPLAY_MESSAGE");
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }
}
