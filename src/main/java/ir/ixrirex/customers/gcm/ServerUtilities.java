package ir.ixrirex.customers.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Tells the app's server about the device's push registration id. The calls block: run them off
 * the main thread.
 */
public final class ServerUtilities {
    private static final String SERVER_URL = "http://api.cafe-service.example/api/v1/gcm/";

    /**
     * Sends the registration id, name and e-mail; marks the device registered on the server when
     * the server accepts it.
     */
    public static void register(Context context, String name, String email, String regId) {
        FormBody body = new FormBody.Builder()
                .add("regId", regId)
                .add("name", name)
                .add("email", email)
                .build();
        if (post("register", body))
            GCMRegistrar.setRegisteredOnServer(context, true);
    }

    /**
     * Tells the server the registration id is gone and clears the mark.
     */
    public static void unregister(Context context, String regId) {
        post("unregister", new FormBody.Builder().add("regId", regId).build());
        GCMRegistrar.setRegisteredOnServer(context, false);
    }

    private static boolean post(String path, FormBody body) {
        Request request = new Request.Builder().url(SERVER_URL + path).post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.isSuccessful() && new JSONObject(response.body().string()).optInt("status") == 1;
        } catch (Exception e) {
            Log.e("b8", "push id not sent to the server: " + e);
            return false;
        }
    }
}
