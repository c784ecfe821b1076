// Stand-in for the GCM client library (com.google.android.gcm): GCMRegistrar, with the push service
// played locally. The registration id and the registered-on-server flag live in the app's own
// preferences (file named after the package); register() makes up a new unique id and hands it to
// the app's <package>.GCMIntentService the way the push service would.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    /** Intent action of registration results: extras EXTRA_REGISTRATION_ID, EXTRA_UNREGISTERED or EXTRA_ERROR. */
    public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    /** Intent action of a push message; its extras are the message's data (e.g. "message"). */
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    public static final String EXTRA_ERROR = "error";
    /** Extra of a message intent; VALUE_DELETED_MESSAGES marks a deleted-messages notice. */
    public static final String EXTRA_SPECIAL_MESSAGE = "message_type";
    public static final String VALUE_DELETED_MESSAGES = "deleted_messages";
    /** Extra of a deleted-messages notice: how many were deleted, as a String. */
    public static final String EXTRA_TOTAL_DELETED = "total_deleted";
    /** The error that GCMBaseIntentService treats as recoverable (onRecoverableError). */
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    /** Keys in the app's preferences (context.getSharedPreferences(packageName, MODE_PRIVATE)). */
    public static final String PROPERTY_REG_ID = "gcm.regId";
    public static final String PROPERTY_ON_SERVER = "gcm.onServer";

    private GCMRegistrar() {
    }

    /** Passes on this host. */
    public static void checkDevice(Context context) {
    }

    /** Passes on this host. */
    public static void checkManifest(Context context) {
    }

    /** Sends a new registration id to the app's GCMIntentService (via context.startService). */
    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setComponent(serviceComponent(context));
        intent.putExtra(EXTRA_REGISTRATION_ID, "APA91b" + UUID.randomUUID().toString().replace("-", ""));
        context.startService(intent);
    }

    /** Releases nothing: register holds no resources here. */
    public static void onDestroy(Context context) {
    }

    /** The stored registration id, "" when none. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    /** The component the push service delivers to: the app package + ".GCMIntentService". */
    private static ComponentName serviceComponent(Context context) {
        return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
}
