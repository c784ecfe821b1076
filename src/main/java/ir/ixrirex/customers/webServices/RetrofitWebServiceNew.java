/*
 * Static helpers that send asynchronous Retrofit requests to one REST base address and write each
 * result straight into the adapters, lists, views, listeners and shared preferences the caller
 * passes in. Each call builds its own Retrofit instance, and sometimes its own OkHttpClient, shows
 * a progress view, enqueues the request and updates the UI from the callback. When the cafe list,
 * map or menu requests fail, an indefinite Snackbar appears whose retry action calls the same
 * method again with the same arguments. login, setOrder and orderHistory each build a
 * PersistentCookieJar over SharedPrefsCookiePersistor, so cookies saved from the login response
 * can be sent again by later order calls. Both confirmation-code checks call login after a
 * success, and login is the step that stores the user's phone, password, avatar, name and id in
 * Ap.prefs.
 */
package ir.ixrirex.customers.webServices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.adapters.CafesListAdapter;
import ir.ixrirex.customers.adapters.OrdersHistoryAdapter;
import ir.ixrirex.customers.application.Ap;
import ir.ixrirex.customers.becauseOfBackEndDeveloper.CafeStructResponse;
import ir.ixrirex.customers.becauseOfBackEndDeveloper.LoginStructResponse;
import ir.ixrirex.customers.becauseOfBackEndDeveloper.OrderStructResponse;
import ir.ixrirex.customers.becauseOfBackEndDeveloper.SubMenuStructResponse;
import ir.ixrirex.customers.customLog.Log;
import ir.ixrirex.customers.fragments.LoginFragment;
import ir.ixrirex.customers.fragments.registrationFragment;
import ir.ixrirex.customers.structs.BasketItemStruct;
import ir.ixrirex.customers.structs.CafeStruct;
import ir.ixrirex.customers.structs.CheckNumberStruct;
import ir.ixrirex.customers.structs.CheckNumberStruct2;
import ir.ixrirex.customers.structs.OrderResponseStruct;
import ir.ixrirex.customers.structs.SubMenuStruct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds no per-call state; every request method is static, and the only shared field is the logo
 * target set below.
 */
public class RetrofitWebServiceNew {

    // Picasso holds a Target only weakly, so the pins' logo targets are kept here until they end.
    private static final Set<Target> logoTargets = new HashSet<>();

    /**
     * Adds the target to logoTargets and returns it, so a new target can be kept and passed to
     * into() in one expression. The target's callbacks remove it from the set again once the load
     * succeeds or fails.
     */
    private static Target keep(Target target) {
        logoTargets.add(target);
        return target;
    }

    /**
     * Replaces the adapter's contents with cafes near latLong for travelMode. markers and mMap are
     * not used by the request; they are only carried into the retry Snackbar, so a retry repeats
     * exactly this call. The activity supplies the Snackbar's anchor view.
     */
    public static void getCafes(final LatLng latLong, final CafesListAdapter adapter, final HashMap<Integer, Marker> markers, final int travelMode, final GoogleMap mMap, final Activity activity, final ProgressBar prb) {

        // A new Retrofit and service proxy are built on every call. No client is set, so this
        // request uses Retrofit's default OkHttpClient, with no cookie jar and no logging.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.cafe-service.example/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RestApiInterface service = retrofit.create(RestApiInterface.class);
        // Made visible before the request is enqueued and hidden in both callbacks, so it shows
        // only while the request is in flight.
        prb.setVisibility(View.VISIBLE);
        Call<CafeStructResponse> call = service.getCafesNew(latLong.latitude,latLong.longitude,travelMode);
        call.enqueue(new Callback<CafeStructResponse>() {
            @Override
            public void onResponse(Call<CafeStructResponse> call, Response<CafeStructResponse> response) {

                // isSuccessful is true only for HTTP 2xx codes. Any other code goes to the retry
                // branch.
                if (response.isSuccessful()) {

                    // Clearing before addAll replaces the list instead of appending to it, and
                    // notifyDataSetChanged then redraws the rows.
                    adapter.clear();
                    adapter.addAll(response.body().data);
                    adapter.notifyDataSetChanged();

                } else {

                    try {
                        // The Snackbar is shown before the error body is read, so the retry prompt
                        // still appears if reading errorBody throws IOException.
                        showSnackGetCafes(latLong, adapter, markers, travelMode, mMap, activity,prb);
                        Log.e("echo response Error 1 : " + response.code() + "|" + String.valueOf(response.body()));
                        // errorBody().string() consumes the error stream, so it can be read only
                        // once per response.
                        Log.e("echo response Error 1 : " + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after both the success and the error branch.
                prb.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<CafeStructResponse> call, Throwable t) {

                // The bar is hidden first, so it is gone even if building the Snackbar in the try
                // below throws.
                prb.setVisibility(View.GONE);
                try{
                    // Any exception from finding the anchor view or building the Snackbar is
                    // caught and printed, so the failure is still logged below.
                    showSnackGetCafes(latLong, adapter, markers, travelMode, mMap, activity,prb);
                }catch (Exception e){
                    e.printStackTrace();
                }

                Log.e("retro failed 1 c:" + call);
                t.printStackTrace();
            }
        });
    }

    /**
     * Same flow as getCafes, but the server is queried by name around latLong. travelMode is not
     * sent with this request; it is only passed on to the retry Snackbar.
     */
    public static void searchCafes(final LatLng latLong, final CafesListAdapter adapter, final HashMap<Integer, Marker> markers, final String name, final int travelMode, final GoogleMap mMap, final Activity activity, final ProgressBar prb) {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.cafe-service.example/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RestApiInterface service = retrofit.create(RestApiInterface.class);
        prb.setVisibility(View.VISIBLE);
        Call<CafeStructResponse> call = service.searchCafes(latLong.latitude,latLong.longitude,name);
        call.enqueue(new Callback<CafeStructResponse>() {
            @Override
            public void onResponse(Call<CafeStructResponse> call, Response<CafeStructResponse> response) {

                // A 2xx response replaces the adapter rows in the same way as getCafes.
                if (response.isSuccessful()) {

                    adapter.clear();
                    adapter.addAll(response.body().data);
                    adapter.notifyDataSetChanged();

                } else {

                    try {
                        // Retries with the same name and position, so pressing tryAgain repeats
                        // this exact search.
                        showSnackSearchCafes(latLong, adapter, markers, name, travelMode, mMap, activity,prb);
                        Log.e("echo response Error 1 : " + response.code() + "|" + String.valueOf(response.body()));
                        Log.e("echo response Error 1 : " + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                prb.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<CafeStructResponse> call, Throwable t) {

                prb.setVisibility(View.GONE);
                // Unlike getCafes, this call has no try around it, so an exception here leaves the
                // two log lines below unreached.
                showSnackSearchCafes(latLong, adapter, markers, name, travelMode, mMap, activity,prb);


                Log.e("retro failed 1 c:" + call);
                t.printStackTrace();

            }
        });
    }

    /**
     * Adds a map marker and a cafeList entry for each cafe in the visible bounds that has no
     * marker yet. markers, keyed by cafe id, records which cafes are already drawn, so repeated
     * calls as the camera moves only add new cafes. This method removes no markers and no list
     * entries.
     */
    public static void getCafesInBounds(final LatLngBounds latLngBounds, final HashMap<Integer, Marker> markers, final ArrayList<CafeStruct> cafeList, final int travelMode, final GoogleMap mMap, final Activity activity) {

        // The values are boxed Doubles so toString can be called on them when building the request
        // parts.
        Double latI ,latF , lngI , lngF;

        latI = latLngBounds.northeast.latitude;
        latF = latLngBounds.southwest.latitude;
        lngI = latLngBounds.northeast.longitude;
        lngF = latLngBounds.southwest.longitude;

        // location[0] gets the larger lat/lng, location[1] the smaller
        if (latI > latF) {
            final Double temp = latF;
            latF = latI;
            latI = temp;
        }

        // Longitude is ordered the same way, independently of latitude.
        if (lngI > lngF) {
            final Double temp = lngF;
            lngF = lngI;
            lngI= temp;
        }

        // No client is set, so cookies and logging are not used for this request.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.cafe-service.example/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RestApiInterface service = retrofit.create(RestApiInterface.class);

        // Each coordinate is wrapped as a text/plain RequestBody, with the larger values filling
        // the location[0] keys.
        RequestBody lat0 =RequestBody.create(MediaType.parse("text/plain"),latF.toString());
        RequestBody lng0 =RequestBody.create(MediaType.parse("text/plain"),lngF.toString());
        RequestBody lat1 =RequestBody.create(MediaType.parse("text/plain"),latI.toString());
        RequestBody lng1 =RequestBody.create(MediaType.parse("text/plain"),lngI.toString());

        // LinkedHashMap keeps insertion order, so Retrofit sends the entries as location[0] lat
        // and lng, then location[1] lat and lng.
        LinkedHashMap<String,RequestBody> mp = new LinkedHashMap<>();
        mp.put("location[0][lat]",lat0);
        mp.put("location[0][lng]",lng0);
        mp.put("location[1][lat]",lat1);
        mp.put("location[1][lng]",lng1);

        Call<CafeStructResponse> call = service.getCafesInBoundsNew(mp);
        call.enqueue(new Callback<CafeStructResponse>() {
            @Override
            public void onResponse(Call<CafeStructResponse> call, Response<CafeStructResponse> response) {

                if (response.isSuccessful()) {


                    // Cafes are read from response.body().data. If the body has no data list, the
                    // loop below is not reached.
                    final List<CafeStruct> listData = response.body().data;
                    final int size = listData.size();
                    for (int cnt = 0; cnt < size ;cnt++){

                        // Skips any cafe whose id already has a marker, so each cafe is added to
                        // cafeList and drawn at most once for a given markers map.
                        if(!markers.containsKey(listData.get(cnt).id)){

                            cafeList.add(listData.get(cnt));

                            final int cafeIconId;
                            // A service_time of 0 selects the faded pin, and any other value
                            // selects the normal pin.
                            if (listData.get(cnt).service_time == 0) {
                                cafeIconId = R.drawable.icon_cafe_pin_faded;
                            } else {
                                cafeIconId = R.drawable.icon_cafe_pin;
                            }

                            // lat and lng arrive as strings and are parsed here. A non-numeric
                            // value throws NumberFormatException inside onResponse, and the loop
                            // stops at that cafe.
                            final Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(listData.get(cnt).lat), Double.parseDouble(listData.get(cnt).lng))).title(listData.get(cnt).name).snippet(listData.get(cnt).address).icon(BitmapDescriptorFactory.fromResource(cafeIconId)));
                            // The marker is registered before its logo loads, so a later call
                            // treats this cafe as drawn even if the logo never arrives.
                            markers.put(listData.get(cnt).id, marker);

                            // A logo is requested only when the string is not empty. Otherwise the
                            // resource pin chosen above stays.
                            if(!listData.get(cnt).logo.equals(""))
                                Picasso.with(activity).load(listData.get(cnt).logo).into(keep(new Target() {
                                    @Override
                                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                        // Replaces the pin with the loaded logo on the marker
                                        // captured for this loop iteration. The target is then
                                        // removed from the set so it can be collected.
                                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                                        logoTargets.remove(this);
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) {
                                        // On a failed load the resource pin stays, and the target
                                        // is still released from the set.
                                        logoTargets.remove(this);
                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                    }
                                }));
                        }

                    }

                } else {

                    try {

                        // A retry re-runs with the same bounds, markers and cafeList, so cafes
                        // drawn before the failure are skipped.
                        showSnackCafesInBounds(latLngBounds, markers, cafeList, travelMode, mMap, activity);
                        // The whole branch catches Exception rather than only IOException, so any
                        // error while showing the Snackbar or reading the body is printed instead
                        // of thrown.
                        Log.e("echo response Error 2 : " + response.code() + " ||||||||||||||||||\n" + response.errorBody().string());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<CafeStructResponse> call, Throwable t) {
                // A failed request shows the same retry prompt. No progress view is involved in
                // this method.
                showSnackCafesInBounds(latLngBounds, markers, cafeList, travelMode, mMap, activity);
                Log.e("retro failed 2 c:" + call);
                t.printStackTrace();
            }
        });
    }

    /**
     * Replaces arraySub with the cafe's submenus. No adapter is notified here, so the caller sees
     * the new contents only when it next reads the list. The LinearLayout parameter serves as the
     * loading indicator.
     */
    public static void getMenu(final int cafeId, final ArrayList<SubMenuStruct> arraySub, final Activity activity, final LinearLayout prb) {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.cafe-service.example/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RestApiInterface service = retrofit.create(RestApiInterface.class);
        prb.setVisibility(View.VISIBLE);
        Call<SubMenuStructResponse> call = service.getSubMenuNew(cafeId);
        call.enqueue(new Callback<SubMenuStructResponse>() {
            @Override
            public void onResponse(Call<SubMenuStructResponse> call, Response<SubMenuStructResponse> response) {

                if (response.isSuccessful()) {

                    // Clearing before addAll makes a repeated call or a retry replace the menu
                    // instead of duplicating it.
                    arraySub.clear();
                    arraySub.addAll(response.body().data);

                    Log.e("test: " + String.valueOf(response.body()));

                } else {

                    try {

                        // The retry Snackbar for the menu is anchored on parentDrawer, not on the
                        // map view.
                        showSnackGetMenu(cafeId, arraySub, activity, prb);
                        Log.e("echo response Error 4");
                        Log.e("echo response Error : " + response.errorBody().string());

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The loading layout is hidden after both the success and the error branch.
                prb.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<SubMenuStructResponse> call, Throwable t) {
                prb.setVisibility(View.GONE);
                showSnackGetMenu(cafeId, arraySub, activity, prb);
                Log.e("retro failed 4 c:" + call);
                t.printStackTrace();
            }
        });
    }

    /**
     * Checks the phone number locally and, only if it passes, posts mobile, password, email and
     * name. On status 1 it saves the returned id, starts CountDownTimerThread and switches to the
     * confirm-code layout. On status 0 it marks the phone as already registered, and on any other
     * status it toasts the server message. name is read only when the request is built, so it is
     * not final.
     */
    public static void register(final EditText edtPhone, final EditText edtPass, final EditText edtEmail, String name, final ProgressBar prb, final LinearLayout llRegistration, final LinearLayout llConfirmCode, final Thread CountDownTimerThread) {

        final String PhoneNumber = edtPhone.getText().toString();
        final String pass = edtPass.getText().toString();
        final String email = edtEmail.getText().toString();

        // BASIC logging records the request and response lines but not their bodies.
        HttpLoggingInterceptor LogInterceptor = new HttpLoggingInterceptor();
        LogInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(LogInterceptor)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.cafe-service.example/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        RestApiInterface service = retrofit.create(RestApiInterface.class);

        // Sets the bar's horizontal scale to zero, makes it visible, then animates the scale to 1
        // over 350 ms after a 10 ms delay, so the bar appears to grow.
        prb.animate().scaleX(0).setDuration(0);
        prb.setVisibility(View.VISIBLE);
        prb.animate().scaleX(1).setStartDelay(10).setDuration(350);




        // a valid mobile number is 11 ASCII digits starting with "09"
        int isNumeric = 0;
        // Counts the bytes that fall in the ASCII digit range. Example: "09123456789" gives 11
        // digit bytes and passes, while "0912345678a" gives 10 and fails.
        byte[] temp = PhoneNumber.getBytes();
        for (int cnt = 0;cnt < temp.length;cnt++){
            if ( temp[cnt] > 47 &&  temp[cnt] < 58){
                isNumeric ++;
            }
        }
        // The length test comes first, so the && short-circuit stops temp[0] and temp[1] from
        // being read for an empty or short input.
        if ( PhoneNumber.length() == 11 && temp [0] == 48 && temp [1] == 57 && isNumeric == 11){

            HashMap<String,String> params = new HashMap<>();
            params.put("mobile",PhoneNumber);
            params.put("password",pass);
            params.put("email",email);
            params.put("name",name);

            // Server status drives the outcome; HTTP errors only show couldNotReachServer.
            Call<CheckNumberStruct> call = service.registerNew(params);
            call.enqueue(new Callback<CheckNumberStruct>() {
                @Override
                public void onResponse(Call<CheckNumberStruct> call, Response<CheckNumberStruct> response) {

                    if (response.isSuccessful()) {
                        Log.e(" res:" + response.body().status+" | "+response.body().message.toString()+"res raw:"+response.raw()+"res body:"+String.valueOf(response.body())+" Header:"+response.headers()+"res code:"+response.code());
                        final CheckNumberStruct res = response.body();
                        if ( res.status  == 1){
                            edtPhone.setTextColor(0x804AE77D);
                            edtPhone.setError(null);

                            // Saves the server-assigned id under the same userId key that login
                            // writes. commit writes synchronously.
                            Ap.prefs.edit().putInt("ir.ixrirex.customers.userId", res.data.id).commit();

                            // A Thread can be started only once. Calling start again on the same
                            // object throws IllegalThreadStateException.
                            CountDownTimerThread.start();
                            registrationFragment.viewHider(0, llRegistration.getContext(), llRegistration, llConfirmCode);

                        } else if (res.status  == 0){

                            edtPhone.setError(edtPhone.getContext().getResources().getString(R.string.registered_user));
                            edtPhone.setTextColor(0x80FF4E41);

                        } else {

                            // Any status other than 0 or 1 shows the server's message through its
                            // toString form.
                            Toast.makeText(prb.getContext(), res.message.toString(), Toast.LENGTH_LONG).show();
                        }
                    } else {

                        try {
                            Toast.makeText(prb.getContext(), R.string.couldNotReachServer, Toast.LENGTH_LONG).show();
                            Log.e("echo response Error 6: " + response.errorBody().string());
                            Log.e("echo response Error 6: " + String.valueOf(response.body()));

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                    // Hidden after every HTTP response, whether successful or not.
                    prb.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Call<CheckNumberStruct> call, Throwable t) {
                    prb.setVisibility(View.GONE);
                    Log.e("retro failed  c:" + call);
                    t.printStackTrace();
                }

            });

        } else {

            // When the number is invalid, no request is sent and the progress bar is hidden right
            // away.
            edtPhone.setError(edtPhone.getContext().getResources().getString(R.string.phoneNumberStructure));
            edtPhone.setTextColor(0x80FF4E41);
            prb.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the confirmation code for userId. Status 1 logs in with phoneNum and pass, which
     * stores the credentials and cookies, and reports 1 to the listener. Status 0 toasts
     * wrongCode, status 105 does nothing, and any other status toasts the first server info
     * message.
     */
    public static void checkTokenRegistration(final int userId, final String token, final String phoneNum, final String pass, final ProgressBar prb, final registrationFragment.RegistrationFrgCallback listener) {


        HttpLoggingInterceptor LogInterceptor = new HttpLoggingInterceptor();
        // BODY logging records full request and response bodies, including the code sent.
        LogInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(LogInterceptor)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.cafe-service.example/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        RestApiInterface service = retrofit.create(RestApiInterface.class);

        prb.setVisibility(View.VISIBLE);
        final Call<CheckNumberStruct> call = service.checkTokenNew(userId, token);
        call.enqueue(new Callback<CheckNumberStruct>() {
            @Override
            public void onResponse(Call<CheckNumberStruct> call, Response<CheckNumberStruct> response) {

                if (response.isSuccessful()) {

                    final CheckNumberStruct res = response.body();
                    if (res.status == 1) {

                        // login runs asynchronously and gets no layouts or listener, so its
                        // outcome appears only as toasts. The listener call on the next line fires
                        // before login has finished.
                        login(phoneNum, pass, null , null,null,prb.getContext());

                        listener.onRegisterListener(1);

                    } else if (res.status == 0){

                        Toast.makeText(prb.getContext(), R.string.wrongCode, Toast.LENGTH_SHORT).show();

                    } else if (res.status == 105) {

                    } else {

                        // Shows only the first info entry. An empty info list throws
                        // IndexOutOfBoundsException here.
                        Toast.makeText(prb.getContext(), res.message.info.get(0), Toast.LENGTH_SHORT).show();

                    }
                } else {

                    try {
                        Toast.makeText(prb.getContext(), R.string.couldNotReachServer, Toast.LENGTH_LONG).show();
                        Log.e("echo response Error 14: " + response.errorBody().string());
                        Log.e("echo response Error 14: " + String.valueOf(response.body()));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                prb.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<CheckNumberStruct> call, Throwable t) {
                prb.setVisibility(View.GONE);
                Log.e("retro failed  c:" + call);
                t.printStackTrace();
            }
        });
    }

    /**
     * Same flow as checkTokenRegistration, but it reports through onLoggedInListener and has no
     * branch for status 105, so that status falls into the info toast.
     */
    public static void checkTokenLogin(final int userId, final String token, final String phoneNum, final String pass, final ProgressBar prb, final LoginFragment.LoginFrgCallback listener) {

        HttpLoggingInterceptor LogInterceptor = new HttpLoggingInterceptor();
        LogInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(LogInterceptor)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.cafe-service.example/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        RestApiInterface service = retrofit.create(RestApiInterface.class);

        prb.setVisibility(View.VISIBLE);
        final Call<CheckNumberStruct> call = service.checkTokenNew(userId,token);
        call.enqueue(new Callback<CheckNumberStruct>() {
            @Override
            public void onResponse(Call<CheckNumberStruct> call, Response<CheckNumberStruct> response) {

                if (response.isSuccessful()) {

                    // Logs the user id and phone number with the HTTP message.
                    Log.e(" res:" + response.message()+ "res check code login:"+userId+" | "+phoneNum);

                    final CheckNumberStruct res = response.body();
                    if ( res.status  == 1){

                        // login is given a null listener, so it never calls onLoggedInListener
                        // itself. The only report of this success is the 1 passed on the next
                        // line, sent before the login request completes.
                        login(phoneNum, pass, null , null,null,prb.getContext());

                        listener.onLoggedInListener(1);

                    } else if (res.status  == 0){

                        Toast.makeText(prb.getContext(), R.string.wrongCode, Toast.LENGTH_SHORT).show();

                    } else {

                        // Any status other than 0 or 1 shows the first server info entry.
                        Toast.makeText(prb.getContext(), res.message.info.get(0), Toast.LENGTH_SHORT).show();

                    }
                } else {

                    try {
                        Toast.makeText(prb.getContext(), R.string.couldNotReachServer, Toast.LENGTH_LONG).show();
                        Log.e("echo response Error 14-2: " + response.errorBody().string());
                        Log.e("echo response Error 14-2: " + String.valueOf(response.body()));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                prb.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<CheckNumberStruct> call, Throwable t) {
                prb.setVisibility(View.GONE);
                Log.e("retro failed  c:" + call);
                t.printStackTrace();
            }


        });
    }

    /**
     * Posts mobile and email. Status 1 has no visible effect other than hiding the bar, status 0
     * toasts wrongCode, and any other status toasts emailRejected. phoneNum is used only when the
     * request is built.
     */
    public static void emailValidation(String phoneNum, final String email, final ProgressBar prb) {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.cafe-service.example/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RestApiInterface service = retrofit.create(RestApiInterface.class);

        prb.setVisibility(View.VISIBLE);

        HashMap<String,String> params = new HashMap<>();
        params.put("mobile",phoneNum);
        params.put("email",email);
        Call<CheckNumberStruct> call = service.checkTokenWithEmail(params);
        call.enqueue(new Callback<CheckNumberStruct>() {
            @Override
            public void onResponse(Call<CheckNumberStruct> call, Response<CheckNumberStruct> response) {

                if (response.isSuccessful()) {

                    final CheckNumberStruct res = response.body();
                    // The success status intentionally falls through to hiding the bar with no
                    // message.
                    if (res.status == 1) {
                    } else if (res.status == 0){

                        Toast.makeText(prb.getContext(), R.string.wrongCode, Toast.LENGTH_SHORT).show();

                    } else {

                        Toast.makeText(prb.getContext(), R.string.emailRejected, Toast.LENGTH_SHORT).show();

                    }
                } else {

                    try {
                        Toast.makeText(prb.getContext(), R.string.couldNotReachServer, Toast.LENGTH_LONG).show();
                        Log.e("echo response Error 13: " + response.errorBody().string());
                        Log.e("echo response Error 13: " + String.valueOf(response.body()));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                prb.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<CheckNumberStruct> call, Throwable t) {
                prb.setVisibility(View.GONE);
                Log.e("retro failed  c:" + call);
                t.printStackTrace();
            }

        });
    }

    /**
     * Posts mobile, with token sent as the password, through a client whose cookie jar is
     * persisted in shared preferences, so cookies from this response are available to setOrder and
     * orderHistory. The listener receives 1 for an active account, 2 for an inactive one and 0 for
     * a rejected login. Other statuses, HTTP errors and failures reach it nothing.
     */
    public static void login(final String phoneNum, final String token, final LinearLayout llLogin, final LinearLayout llConfirm, final LoginFragment.LoginFrgCallback listener, final Context ctx) {

        // Built over SharedPrefsCookiePersistor with this context, as the order calls below do, so
        // cookies saved here can be loaded by them.
        final CookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(ctx));

        HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
        logInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .addInterceptor(logInterceptor)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.cafe-service.example/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        RestApiInterface service = retrofit.create(RestApiInterface.class);

        HashMap<String, String> params = new HashMap<>();
        params.put("mobile", phoneNum);
        params.put("password", token);

        // No progress view is shown for login, so callers see only toasts and listener calls.
        Call<LoginStructResponse> call = service.loginNew(params);
        call.enqueue(new Callback<LoginStructResponse>() {
            @Override
            public void onResponse(Call<LoginStructResponse> call, Response<LoginStructResponse> response) {

                if (response.isSuccessful()) {

                    final LoginStructResponse res = response.body();
                    if (res.status == 1) {

                        // A deactivated account is only told, not stored or reported as logged in.
                        if (res.data.status.equals("active")) {
                            // These keys hold the credentials and profile data. userId is the same
                            // key that register writes.
                            Ap.prefs.edit().putString("ir.ixrirex.customers.userPhone", phoneNum).commit();
                            Ap.prefs.edit().putString("ir.ixrirex.customers.userPass", token).commit();
                            Ap.prefs.edit().putString("ir.ixrirex.customers.userImg", res.data.avatar).commit();
                            Ap.prefs.edit().putString("ir.ixrirex.customers.userName", res.data.name).commit();
                            Ap.prefs.edit().putInt("ir.ixrirex.customers.userId", res.data.id).commit();

                            Log.e("user Id : " + res.data.id);

                            // Formats the welcome string with the name returned by the server.
                            Toast.makeText(ctx, ctx.getString(R.string.welcomeUser, res.data.name), Toast.LENGTH_SHORT).show();

                            if (listener != null) {
                                listener.onLoggedInListener(1);
                            }
                        } else {
                            Toast.makeText(ctx, R.string.accountDeactivated,Toast.LENGTH_SHORT).show();
                            if (listener != null) {
                                listener.onLoggedInListener(2);
                            }
                        }

                    } else if (res.status == 0){
                        // Toasts the first server info entry and reports 0 when a listener was
                        // given.
                        Toast.makeText(ctx, res.message.info.get(0), Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onLoggedInListener(0);
                        }
                    } else if (res.status == 105) {
                        // The view switch needs both layouts. The confirmation-code checks pass
                        // null for both, so they get the message toast instead.
                        if (llConfirm != null && llLogin != null) {
                            registrationFragment.viewHider(0, llLogin.getContext(), llLogin, llConfirm);
                        } else {
                            Toast.makeText(ctx, res.message.info.get(0), Toast.LENGTH_LONG).show();
                        }

                    }
                } else {
                    try {
                        Toast.makeText(ctx, R.string.couldNotReachServer, Toast.LENGTH_LONG).show();

                        Log.e("echo response Error 10: " + response.errorBody().string());
                        Log.e("echo response Error 10: " + String.valueOf(response.body()));

                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                }
            }

            @Override
            public void onFailure(Call<LoginStructResponse> call, Throwable t) {
                // A failed request shows no toast and never calls the listener; it is only logged.
                Log.e("retro failed  10c:" + call);
                t.printStackTrace();
            }
        });
    }

    /**
     * Posts the basket with the user, cafe, delivery time, comment and total price. Status 1 opens
     * the returned data as a path under the base address, and each of the other handled statuses
     * shows its own string. The saved cookie jar goes with the request.
     */
    public static void setOrder(final int userId, final int cafeId, final int deliveryTime, final String comment, ArrayList<BasketItemStruct> itemsList, final int totalPrice, final ProgressBar prb, final Context ctx) {

        // Built the same way as in login, so cookies stored from a login response are sent with
        // this request.
        final CookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(ctx));

        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.cafe-service.example/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        RestApiInterface service = retrofit.create(RestApiInterface.class);


        RequestBody rb;
        LinkedHashMap<String, RequestBody> mp = new LinkedHashMap<>();

        // Each basket item becomes two indexed entries. Example: ids 5 and 9 with counts 2 and 1
        // give items[0][menu_id]=5, items[0][count]=2, items[1][menu_id]=9 and items[1][count]=1.
        // An empty basket sends no items entries at all.
        for (int i = 0 ; i < itemsList.size() ; i++){

            rb = RequestBody.create(MediaType.parse("text/plain"),""+itemsList.get(i).id);
            mp.put("items["+i+"][menu_id]",rb);

            rb = RequestBody.create(MediaType.parse("text/plain"),""+itemsList.get(i).count);
            mp.put("items["+i+"][count]",rb);
        }

        // The scalar fields are added after the items, and LinkedHashMap keeps that order in the
        // request.
        rb = RequestBody.create(MediaType.parse("text/plain"),""+userId);
        mp.put("user_id",rb);

        rb = RequestBody.create(MediaType.parse("text/plain"),""+cafeId);
        mp.put("coffeeShop_id",rb);

        rb = RequestBody.create(MediaType.parse("text/plain"),""+deliveryTime);
        mp.put("delivery_time",rb);

        // comment is passed to RequestBody.create directly, unlike the numeric fields, which are
        // turned into strings by concatenating them with "".
        rb = RequestBody.create(MediaType.parse("text/plain"),comment);
        mp.put("comment",rb);

        rb = RequestBody.create(MediaType.parse("text/plain"),""+totalPrice);
        mp.put("total_price",rb);

        prb.setVisibility(View.VISIBLE);

        Call<OrderResponseStruct> call = service.setOrder(mp);
        call.enqueue(new Callback<OrderResponseStruct>() {
            @Override
            public void onResponse(Call<OrderResponseStruct> call, Response<OrderResponseStruct> response) {

                if (response.isSuccessful()) {

                    Log.e("setOrder message:" + response.body().message.toString());
                    final OrderResponseStruct res = response.body();
                    // Status 1 starts an ACTION_VIEW intent, and 101, 102 and 103 each toast their
                    // own resource. Any other status falls through the switch and shows nothing.
                    switch (res.status){

                        case 1:
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            // The returned data is appended to the API base address to form the
                            // URI that is opened.
                            i.setData(Uri.parse("http://api.cafe-service.example/api/v1/"+response.body().data));
                            ctx.startActivity(i);
                            break;

                        case 101:
                            Toast.makeText(ctx,R.string.noCoffeeShopFound,Toast.LENGTH_LONG).show();
                            break;

                        case 102:
                            Toast.makeText(ctx,R.string.noItem, Toast.LENGTH_LONG).show();
                            break;

                        case 103:
                            Toast.makeText(ctx,R.string.incorrectTotalPrice, Toast.LENGTH_LONG).show();
                            break;
                    }

                } else {

                    try {
                        Toast.makeText(ctx, R.string.couldNotReachServer, Toast.LENGTH_LONG).show();

                        Log.e("echo response Error 11: " + response.errorBody().string());
                        Log.e("echo response Error 11: " + String.valueOf(response.body()));

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

                // Hidden after every HTTP response, including statuses the switch does not handle.
                prb.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<OrderResponseStruct> call, Throwable t) {
                prb.setVisibility(View.GONE);
                Log.e("retro failed 11 c:" + call);
                t.printStackTrace();
            }

        });
    }

    /**
     * Loads the user's past orders into the adapter with the persisted cookie jar. On status 1 it
     * also toggles the empty-list layout, and any other status toasts the first server info entry.
     * HTTP errors and failures are only logged.
     */
    public static void orderHistory(int userId, final List<BasketItemStruct> items, final OrdersHistoryAdapter adapter, final Activity activity, final ProgressBar prb, final LinearLayout llEmptyList) {

        final CookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(activity));

        // No level is set, and HttpLoggingInterceptor's default level is NONE, so this interceptor
        // logs nothing.
        HttpLoggingInterceptor LogInterceptor = new HttpLoggingInterceptor();
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .addInterceptor(LogInterceptor)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.cafe-service.example/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();

        RestApiInterface service = retrofit.create(RestApiInterface.class);


        prb.setVisibility(View.VISIBLE);
        Call<OrderStructResponse> call = service.orderHistory(userId);
        call.enqueue(new Callback<OrderStructResponse>() {
            @Override
            public void onResponse(Call<OrderStructResponse> call, Response<OrderStructResponse> response) {

                if (response.isSuccessful()) {

                    if (response.body().status == 1) {

                        adapter.clear();
                        adapter.addAll(response.body().data);
                        adapter.notifyDataSetChanged();

                        // The empty layout is shown exactly when the returned list has no orders,
                        // and it is hidden again otherwise.
                        if (response.body().data.size() == 0) {
                            llEmptyList.setVisibility(View.VISIBLE);
                        } else {
                            llEmptyList.setVisibility(View.GONE);
                        }
                    } else {

                        Log.e("status:" + response.body().status + response.body().message.info.get(0));
                        // The toast uses the empty-list layout's context, because no activity
                        // context is used in this callback.
                        Toast.makeText(llEmptyList.getContext(), response.body().message.info.get(0), Toast.LENGTH_LONG).show();

                    }
                } else {

                    try {
                        Log.e("echo response Error 12 : " + response.code() + "|" + String.valueOf(response.body()));
                        Log.e("echo response Error 12 : " + response.errorBody().string());

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                prb.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<OrderStructResponse> call, Throwable t) {
                prb.setVisibility(View.GONE);
                Log.e("retro failed 12 c:" + call);
                t.printStackTrace();
            }
        });

    }

    /**
     * Requests a password reset for the phone number. The server message is toasted for every
     * status, and the activity is finished only on status 1. Logging goes through the platform Log
     * under its own tag rather than through the project's Log wrapper.
     */
    public static void resetPasswordNew(String PhoneNumber, final ProgressBar prb, final Activity activity) {

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://api.cafe-service.example/api/v1/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        RestApiInterface service = retrofit.create(RestApiInterface.class);

        prb.setVisibility(View.VISIBLE);
        Call<CheckNumberStruct2> call = service.resetPass(PhoneNumber);
        call.enqueue(new Callback<CheckNumberStruct2>() {
            @Override
            public void onResponse(Call<CheckNumberStruct2> call, Response<CheckNumberStruct2> response) {

                if (response.isSuccessful()) {

                    final CheckNumberStruct2 res = response.body();
                    // Toasts the message for each status, including failures, before checking the
                    // status.
                    Toast.makeText(activity, res.message.toString(), Toast.LENGTH_SHORT).show();
                    if (res.status == 1) {
                        activity.finish();
                    }

                } else {

                    try {
                        Toast.makeText(prb.getContext(), R.string.couldNotReachServer, Toast.LENGTH_LONG).show();
                        android.util.Log.e("b8", "echo response Error 22 : " + response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                prb.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<CheckNumberStruct2> call, Throwable t) {
                prb.setVisibility(View.GONE);
                android.util.Log.e("b8", "retro failed  c:" + call);
                t.printStackTrace();
            }

        });
    }


    /**
     * Anchors an indefinite Snackbar on parentOverMaps whose retry action calls getCafes again
     * with the captured arguments. A retry that fails again shows a new Snackbar, so the user can
     * keep retrying.
     */
    private static void showSnackGetCafes(final LatLng latLong, final CafesListAdapter adapter, final HashMap<Integer, Marker> markers, final int travelMode, final GoogleMap mMap, final Activity activity, final ProgressBar prb) {

        final View view = activity.findViewById(R.id.parentOverMaps);
        Snackbar.make(view, R.string.noConnection, Snackbar.LENGTH_INDEFINITE).setAction(R.string.tryAgain, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCafes(latLong, adapter, markers, travelMode, mMap, activity,prb);
            }
        }).setActionTextColor(Color.RED).show();
    }

    /**
     * Same retry prompt as showSnackGetCafes, but the action repeats searchCafes with the same
     * name.
     */
    private static void showSnackSearchCafes(final LatLng latLong, final CafesListAdapter adapter, final HashMap<Integer, Marker> markers, final String name, final int travelMode, final GoogleMap mMap, final Activity activity, final ProgressBar prb) {

        final View view = activity.findViewById(R.id.parentOverMaps);
        Snackbar.make(view, R.string.noConnection, Snackbar.LENGTH_INDEFINITE).setAction(R.string.tryAgain, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchCafes(latLong, adapter, markers, name, travelMode, mMap, activity,prb);
            }
        }).setActionTextColor(Color.RED).show();
    }

    /**
     * The retry calls getCafesInBounds with the same bounds and the same markers map, so cafes
     * already drawn are not added again.
     */
    private static void showSnackCafesInBounds(final LatLngBounds latLongBounds, final HashMap<Integer, Marker> markers, final ArrayList<CafeStruct> cafeList, final int travelMode, final GoogleMap mMap, final Activity ctx) {

        final View view = ctx.findViewById(R.id.parentOverMaps);
        Snackbar.make(view, R.string.noConnection, Snackbar.LENGTH_INDEFINITE).setAction(R.string.tryAgain, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCafesInBounds(latLongBounds, markers, cafeList, travelMode, mMap, ctx);
            }
        }).setActionTextColor(Color.RED).show();
    }

    /**
     * Anchored on parentDrawer, the menu's container, instead of the map view. The retry reloads
     * the same cafe's menu into the same list.
     */
    private static void showSnackGetMenu(final int cafeId, final ArrayList<SubMenuStruct> arrayList, final Activity activity, final LinearLayout prb) {

        View view = activity.findViewById(R.id.parentDrawer);
        Snackbar.make(view, R.string.noConnection, Snackbar.LENGTH_INDEFINITE).setAction(R.string.tryAgain, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMenu(cafeId, arrayList, activity,prb);
        }
        }).setActionTextColor(Color.RED).show();

    }
}
