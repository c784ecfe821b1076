package ir.ixrirex.customers.gcm;

import android.content.Context;
import android.util.Log;

/**
 * Only logs; the context argument is never read.
 */
public final class CommonUtilities {


    /**
     * Logs a received push message.
     *
     * @param context application's context.
     * @param message message to be logged.
     */
    public static void displayMessage(Context context, String message) {
        Log.e("b8", "push !!! : " + message);
    }
}
