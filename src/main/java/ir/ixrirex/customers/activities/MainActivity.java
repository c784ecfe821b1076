/*
 * Runs the customer's main screen: a map of cafes, a list that slides up from the bottom, a
 * navigation drawer that overlays one fragment at a time, and push-message registration. Map
 * readiness, location fixes and camera moves drive the loading. The first fix and debounced camera
 * moves ask RetrofitWebServiceNew for cafes near a point, handing it the list adapter, and for
 * cafes within bounds, handing it the markers map and arrayCafesMap. Marker taps look back through
 * markers, arrayCafes and arrayCafesMap to find the cafe id, logo and record before MenuActivity
 * opens. Stored phone, password, name and image in Ap.prefs decide auto-login, the drawer header
 * and the title of the login/logout item.
 */
package ir.ixrirex.customers.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.adapters.CafesListAdapter;
import ir.ixrirex.customers.application.Ap;
import ir.ixrirex.customers.customLog.Log;
import ir.ixrirex.customers.fragments.LoginFragment;
import ir.ixrirex.customers.fragments.OrdersHistoryFragment;
import ir.ixrirex.customers.fragments.SupportFragment;
import ir.ixrirex.customers.fragments.registrationFragment;
import ir.ixrirex.customers.gcm.ServerUtilities;
import ir.ixrirex.customers.gcm.WakeLocker;
import ir.ixrirex.customers.structs.CafeStruct;
import ir.ixrirex.customers.structs.OrderStruct;
import ir.ixrirex.customers.utilities.Animate;
import ir.ixrirex.customers.utilities.CustomTypefaceSpan;
import ir.ixrirex.customers.utilities.ScreenInfo;
import ir.ixrirex.customers.webServices.RetrofitWebServiceNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is its own listener for drawer, map and fragment events, so the login, registration
 * and order fragments report back straight to it.
 */
public class MainActivity extends AppCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
        GoogleMap.OnInfoWindowClickListener,
        OnMapReadyCallback,
        LoginFragment.LoginFrgCallback,
        OrdersHistoryFragment.OnOrderHistoryFragmentListener,
        registrationFragment.RegistrationFrgCallback {

    /**
     * Built once in onCreate around arrayCafes and userLastLocation. The same instance goes to
     * every getCafes and searchCafes call, so results from all of them end up in one list.
     */
    CafesListAdapter adapter;
    private GoogleMap mMap;
    /**
     * Static list shared with the adapter. findCafeIcon reads logos only from here, and findCafe
     * falls back to it.
     */
    public static ArrayList<CafeStruct> arrayCafes = new ArrayList<>();
    /**
     * Static list passed to every getCafesInBounds call. findCafe searches it before arrayCafes.
     */
    public static ArrayList<CafeStruct> arrayCafesMap = new ArrayList<>();
    /**
     * Threshold in degrees. A camera move smaller than this on both latitude and longitude does
     * not schedule a reload.
     */
    Double MIN_DISTANCE_CHANGE = 0.001;
    LatLngBounds cameraLastBounds = new LatLngBounds(new LatLng(0, 0), new LatLng(0, 0));
    /**
     * Last centre used for loading. Location fixes and qualifying camera moves overwrite it, and a
     * zero coordinate is treated as unknown by cameraMovementRunnable.
     */
    LatLng cameraLastLatLong = new LatLng(0, 0);
    /**
     * Two slots, latitude then longitude. The same array object goes to the adapter, and the
     * location listener fills its elements in place rather than replacing the array.
     */
    Double[] userLastLocation = new Double[2];
    static boolean isUpdating = false;
    Handler mHandler = new Handler();
    /**
     * Counts the location fixes handled since the activity started. Only while it is 0 does a fix
     * recentre the camera and trigger the first load, and onStart resets it.
     */
    int isFirstMove = 0;

    /**
     * Markers keyed by cafe id. The web service calls receive this map, and findCafeId searches
     * it.
     */
    HashMap<Integer, Marker> markers = new HashMap<>();
    /**
     * Only startPoint has an initializer here. travelMode starts at Java's default of 0 and is
     * passed unchanged to every cafe request.
     */
    int travelMode, startPoint = 0;

    Toolbar toolbar;
    Typeface tf;

    ImageView imgUserProfile;
    ImageView imgSearch, imgClearSearch;
    EditText edtSearch;
    boolean isLocationChanged;
    TextView txtUserNameNav;
    DisplayMetrics displayMetrics;
    /**
     * Drawer item whose title switches between two strings, depending on whether a phone number is
     * stored.
     */
    MenuItem txtLoginLogout;
    /**
     * Server registration task. onPostExecute clears it, so onDestroy only cancels a task that is
     * still running.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;

    //------------------ <-- Cafes list animation && view--> -------------------------
    LinearLayout llParentShowHide, llCafesList, llShowHideCafesList;
    RecyclerView recyclerView;
    ImageView imgShowHideCafesList, imgSplash;
    ProgressBar prbLoading;
    Activity activity;

    LoginFragment frgLogin;
    registrationFragment frgRegistration;
    SupportFragment frgSupport;
    OrdersHistoryFragment frgOrders;
    /**
     * The single fragment currently overlaid on R.id.content, or null when the bare map is
     * showing. Every overlay change removes this one before adding another.
     */
    Fragment lastFragment;
    /**
     * Set each time an info window is built, so an image that loads later can redraw that same
     * window.
     */
    Marker lastSelectedMarker;
    /**
     * Stays null until onMapReady assigns it.
     */
    Runnable cameraMovementRunnable;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen metrics are needed for the density in every hide-offset calculation.
        displayMetrics = ScreenInfo.screen(this);
        setContentView(R.layout.activity_main);

        activity = this;
        tf = Typeface.createFromAsset(getAssets(), "fonts/medium.ttf");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        /////////////////////////////Login/////////////////////////////////
        String phoneNum = Ap.prefs.getString("ir.ixrirex.customers.userPhone", "");
        String pass = Ap.prefs.getString("ir.ixrirex.customers.userPass", "");
        // Auto-login runs only when both a phone number and a password are stored. An empty value
        // for either skips it, and the title of the login/logout item is still set further down.
        if (!phoneNum.equals("") && !pass.equals(""))
            RetrofitWebServiceNew.login(phoneNum, pass, null, null, null, this);
        /////////////////////////////Login/////////////////////////////////
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        //--------------------- <--~  Cafes list animation && view  -- > ----------------------
        llCafesList = (LinearLayout) findViewById(R.id.llCafesList);
        recyclerView = (RecyclerView) findViewById(R.id.listCafes);
        llShowHideCafesList = (LinearLayout) findViewById(R.id.llShowHideCafesList);
        llParentShowHide = (LinearLayout) findViewById(R.id.llParentShowHide);
        prbLoading = (ProgressBar) findViewById(R.id.prbLoading);
        llCafesList = (LinearLayout) findViewById(R.id.llCafesList);
        imgSearch = (ImageView) findViewById(R.id.imgSearch);
        imgClearSearch = (ImageView) findViewById(R.id.imgClearSearch);
        imgShowHideCafesList = (ImageView) findViewById(R.id.imgShowHideCafesList);
        imgSplash = (ImageView) findViewById(R.id.imgSplash);
        edtSearch = (EditText) findViewById(R.id.edtCafeSearch);

        edtSearch.setTypeface(tf);

        //aline list items and header view!
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        // One vertical column with gap handling off, so items are laid out in plain adapter order.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        recyclerView.setLayoutManager(layoutManager);
        float userSpeed = 0.555f;
        // userLastLocation still holds nulls here. The location listener fills its two elements
        // later.
        adapter = new CafesListAdapter(arrayCafes, userLastLocation, userSpeed, this);
        recyclerView.setAdapter(adapter);

        llShowHideCafesList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handle toggles the list open or closed on each tap.
                cafeListAnimator();
            }
        });

        // The three nested posts wait until the toolbar, the list and its handle have been laid
        // out. Before layout, getHeight returns 0 and the hide offset would come out negative.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                llCafesList.post(new Runnable() {
                    @Override
                    public void run() {
                        llShowHideCafesList.post(new Runnable() {
                            @Override
                            public void run() {
                                // Example: a list 600 px high, a handle 80 px high and density 2
                                // give 600 - 80 - 20 = 500 px. The list slides down by that much,
                                // leaving the handle plus 10 dp visible.
                                float deltaYHidePos = llCafesList.getHeight() - llShowHideCafesList.getHeight() - 10 * displayMetrics.density;
                                llCafesList.animate().translationY(deltaYHidePos);
                            }
                        });
                    }
                });
            }
        });

        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchCafes(edtSearch.getText().toString());
            }
        });
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                searchCafes(edtSearch.getText().toString());
                // Returning false leaves the editor action unconsumed, so the keyboard's default
                // handling still runs after the search starts.
                return false;
            }
        });
        imgClearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing a search reloads the unfiltered list around the last camera centre, not
                // around the user's own position, and then empties the field.
                RetrofitWebServiceNew.getCafes(cameraLastLatLong, adapter, markers, travelMode, mMap, activity, prbLoading);
                edtSearch.setText("");
            }
        });

        //--------------------- < - - Cafes list animation && view - - > ----------------------

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Header views live in the navigation header, not in the activity layout, so they are
        // looked up through getHeaderView(0).
        View hView = navigationView.getHeaderView(0);
        // call findViewById on your navigation header here
        txtUserNameNav = (TextView) hView.findViewById(R.id.txtUserName);
        imgUserProfile = (ImageView) hView.findViewById(R.id.imgUserProfile);
        txtUserNameNav.setTypeface(tf);
        txtUserNameNav.setText(Ap.prefs.getString("ir.ixrirex.customers.userName", "???"));
        String imgUser = Ap.prefs.getString("ir.ixrirex.customers.userImg", "");

        Menu menuNav = navigationView.getMenu();
        txtLoginLogout = menuNav.findItem(R.id.nav_logout);
        // The title depends on the stored phone alone, while auto-login above needs both phone and
        // password.
        if (Ap.prefs.getString("ir.ixrirex.customers.userPhone", "").equals("")) {
            txtLoginLogout.setTitle("ورود");
        } else {
            txtLoginLogout.setTitle("خروج");
        }

        applyFontToMenuItem(txtLoginLogout, tf);

        // An empty stored image URL falls back to the bundled person icon.
        if (imgUser.equals(""))
            Picasso.with(this).load(R.drawable.ic_person).into(imgUserProfile);
        else
            Picasso.with(this).load("" + imgUser).into(imgUserProfile);
        imgUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("imgUserProfile");
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.frag);

        // Applies the custom font to every top-level item and to each item of any non-empty
        // submenu.
        Menu m = navigationView.getMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            //for applying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem, tf);
                }
            }

            applyFontToMenuItem(mi, tf);
        }
        // The map loads asynchronously, and every map listener is wired in onMapReady, so mMap
        // stays null until that callback.
        mapFragment.getMapAsync(this);

        // Both checks run before the receiver is registered and before any registration request.
        GCMRegistrar.checkDevice(this);
        // Make sure the manifest was properly set
        GCMRegistrar.checkManifest(this);
        // Registered here and unregistered in onDestroy, so it lives exactly as long as the
        // activity.
        registerReceiver(mHandleMessageReceiver,
                new IntentFilter("ir.ixrirex.customers.gcm.DISPLAY_MESSAGE"));
        final String regId = GCMRegistrar.getRegistrationId(this);
        // An empty registration id means the device has not registered yet. Otherwise only the
        // server side is checked, and registration there happens off the main thread.
        if (regId.equals("")) {
            // Automatically registers application on startup.
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {// Device is already registered on GCM, check server.
            if (!GCMRegistrar.isRegisteredOnServer(this)) {
                mRegisterTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Register on our server
                        ServerUtilities.register(MainActivity.this, "", "user@mail.example", regId);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        mRegisterTask = null;
                    }

                };
                // execute AsyncTask
                mRegisterTask.execute(null, null, null);
            }
        }

        // Requests permission at startup. onMapReady checks again, and onRequestPermissionsResult
        // turns on the location layer if the map already exists.
        hasLocationPermission(true);
        // Once, not at each start: a return from another screen keeps the list as it was left.
        cafeListAnimator();
    }

    /**
     * Searches around cameraLastLatLong and refreshes the same adapter and markers. The text is
     * passed as typed, including an empty string.
     */
    private void searchCafes(String str) {
        RetrofitWebServiceNew.searchCafes(cameraLastLatLong, adapter, markers, str, travelMode, mMap, this, prbLoading);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Called once the map from getMapAsync is ready; wires the camera, location, marker and
        // info-window handling that drives all cafe loading.
        Log.e("ON MAP ready called");
        mMap = googleMap;

        // Either fine or coarse permission is enough to show the location layer. With neither
        // granted, a request is launched instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            mMap.setMyLocationEnabled(true);
        else
            hasLocationPermission(true);

        // A fixed opening view at zoom 11.5, kept until the first location fix moves the camera.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.7, 51.4), 11.5f));

        mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(final Location location) {
                final LatLng latLong = new LatLng(location.getLatitude(), location.getLongitude());

                // Both the camera centre used for loading and the adapter's location array follow
                // every fix.
                cameraLastLatLong = latLong;
                userLastLocation[0] = latLong.latitude;
                userLastLocation[1] = latLong.longitude;

                // Only the first fix after creation or onStart moves the camera and triggers
                // loading. Later fixes just update the stored position.
                if (isFirstMove < 1) {
                    isFirstMove++;

                    mMap.animateCamera(CameraUpdateFactory.zoomTo(13), 3000, null);
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                            .target(latLong)
                            .zoom(15)
                            .tilt(10)
                            .build()));
                    Log.e("lat: " + location.getLatitude() + " : " + location.getLongitude());
                    // wait briefly before loading cafes around the user's location
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            RetrofitWebServiceNew.getCafes(latLong, adapter, markers, travelMode, mMap, activity, prbLoading);
                            LatLngBounds temp = new LatLngBounds(
                                    new LatLng(location.getLatitude() - .05, location.getLongitude() - .05),
                                    new LatLng(location.getLatitude() + .05, location.getLongitude() + .05));
                            RetrofitWebServiceNew.getCafesInBounds(temp, markers, arrayCafesMap, travelMode, mMap, activity);
                        }
                    }, 100);
                }
            }
        });
        // Runs before the info window is built. It loads the cafe image into a throwaway view so
        // that the later load in getInfoContents can be served from Picasso's cache.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                LayoutInflater inflater = getLayoutInflater();
                View v = inflater.inflate(R.layout.cafe_info, null);
                final ImageView img = (ImageView) v.findViewById(R.id.cafeInfoImage);

                int cafeId = findCafeId(marker);
                String url = findCafeIcon(cafeId);

                // preload the cafe image and refresh the shown info window once it arrives
                Picasso.with(img.getContext()).load("http://dashboard.shop.example/" + url + "/Medium.jpeg")
                        .placeholder(R.drawable.ic_cafe_icon)
                        .into(img, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                // An info window is drawn once as a still image. It must be shown
                                // again, here after 200 ms, to include the picture that has just
                                // arrived, and only if that window is still open.
                                if (lastSelectedMarker != null && lastSelectedMarker.isInfoWindowShown()) {
                                    img.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            lastSelectedMarker.showInfoWindow();
                                        }
                                    }, 200);
                                }
                            }

                            @Override
                            public void onError() {

                            }
                        });

                // Returning false keeps the map's default marker behaviour: the camera centres on
                // the marker and its info window opens.
                return false;
            }
        });
        mMap.setOnInfoWindowClickListener(this);
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // The camera listener fires for user pans and for the programmatic moves above
                // alike.
                isLocationChanged = true;
                //CAMERA LOCATION
                if (Math.abs(cameraPosition.target.latitude - cameraLastLatLong.latitude) > MIN_DISTANCE_CHANGE ||
                        Math.abs(cameraPosition.target.longitude - cameraLastLatLong.longitude) > MIN_DISTANCE_CHANGE) {
                    cameraLastLatLong = cameraPosition.target;
                    mHandler.removeCallbacks(cameraMovementRunnable);
                    mHandler.postDelayed(cameraMovementRunnable, 700);
                }
                // Before the first location fix, an extra load is posted 5000 ms ahead without
                // cancelling anything, so the visible area gets markers even when no fix arrives.
                if (isFirstMove < 1) {
                    mHandler.postDelayed(cameraMovementRunnable, 5000);
                }
            }
        });
        cameraMovementRunnable = new Runnable() {
            @Override
            public void run() {
                // The visible bounds are read when the runnable runs, not when the move began, so
                // they match where the camera came to rest.
                cameraLastBounds = mMap.getProjection().getVisibleRegion().latLngBounds;

                RetrofitWebServiceNew.getCafesInBounds(cameraLastBounds, markers, arrayCafesMap, travelMode, mMap, activity);

                // A centre with a zero latitude or longitude counts as unknown and skips the list
                // load, while the bounds load above still runs.
                if (arrayCafes.size() == 0 && cameraLastLatLong.latitude != 0 && cameraLastLatLong.longitude != 0) {
                    // cafes list is still empty, load it around the last known position
                    RetrofitWebServiceNew.getCafes(cameraLastLatLong, adapter, markers, travelMode, mMap, activity, prbLoading);
                }
                Log.e("cameraMovementRunnable");
            }
        };
        final GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        };

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame and uses getInfoContents for its
                // body.
                return null;
            }

            @Override
            public View getInfoContents(final Marker marker) {


                // Stored for the image callback in the marker click listener, which redraws this
                // window once the picture has loaded.
                lastSelectedMarker = marker;

                LayoutInflater inflater = getLayoutInflater();
                View v = inflater.inflate(R.layout.cafe_info, null);

                LatLng latLngInfo = marker.getPosition();

                TextView txtName = (TextView) v.findViewById(R.id.txtCafeInfoName);
                TextView txtAddr = (TextView) v.findViewById(R.id.cafeInfoAddr);
                final ImageView img = (ImageView) v.findViewById(R.id.cafeInfoImage);
                final ImageView imgClose = (ImageView) v.findViewById(R.id.imgClose);

                txtAddr.setTypeface(tf);
                txtName.setTypeface(tf);

                txtName.setText(marker.getTitle());
                txtAddr.setText(marker.getSnippet());

                // Looks up the id by title and position, then the logo in arrayCafes. A null or
                // empty logo shows the bundled cafe icon.
                int cafeId = findCafeId(marker);
                final String url = findCafeIcon(cafeId);
                if (url != null && !url.equals("")) {
                    Picasso.with(img.getContext()).load("http://dashboard.shop.example/" + url + "/Medium.jpeg")
                            .placeholder(R.drawable.ic_cafe_icon)
                            .into(img);
                } else
                    Picasso.with(img.getContext()).load(R.drawable.ic_cafe_icon).into(img);

                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("imgClose.setOnClickListener");
                        marker.hideInfoWindow();
                    }
                });

                return v;
            }
        });

    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        // A result of -2 means no stored marker matched. Otherwise MenuActivity receives the id,
        // the title and whatever record findCafe returns, which is null if the cafe is in neither
        // list.
        int cafeId = findCafeId(marker);
        if (cafeId == -2)
            Toast.makeText(activity, R.string.no_cafe_id_hit, Toast.LENGTH_SHORT).show();
        else {
            Intent intent = new Intent(activity, MenuActivity.class);
            intent.putExtra("cafeId", cafeId);
            intent.putExtra("cafe_name", marker.getTitle());
            intent.putExtra("cafe", findCafe(cafeId));
            startActivity(intent);
        }

        Log.e("MARKER title:" + marker.getTitle() + " order_code:" + marker.getId() + "|" + cafeId
                + " pos:" + marker.getPosition().latitude + "|" + marker.getPosition().longitude
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resetting the counter lets the next location fix recentre the camera and reload after
        // the user returns to this screen.
        isFirstMove = 0;
        // A data URI on the launching intent, for example from a link, opens the orders history
        // overlay. Its scheme, host, query and path segments are only logged.
        if (getIntent().getDataString() != null) {
            Uri data = getIntent().getData();
            Log.e("data: " + data.toString());

            final String scheme = data.getScheme();
            Log.e("scheme: " + scheme);

            final String host = data.getHost();
            Log.e("host: " + host);

            final String query = data.getQuery();
            Log.e("Query: " + query);

            List<String> params = data.getPathSegments();
            for (int cnt = 0; cnt < params.size(); cnt++)
                Log.e("data(" + cnt + "): " + params.get(cnt));


            frgOrders = new OrdersHistoryFragment();

            if (lastFragment != null)
                getSupportFragmentManager().beginTransaction().remove(lastFragment).commit();

            lastFragment = frgOrders;
            getSupportFragmentManager().beginTransaction().add(R.id.content, lastFragment).commit();
        }
    }

    void cafeListAnimator() {
        // A translation under 100 px counts as open and hides the list; any other value opens it.
        // Hiding turns the arrow back to 0 degrees, fades the backdrop to transparent and makes it
        // non-clickable. Showing reverses all three.
        if (llCafesList.getTranslationY() < 100) {

            imgShowHideCafesList.animate().rotation(0);
            Animate.colorChanger(llParentShowHide, Color.parseColor("#EE808080"), Color.TRANSPARENT, 500, 0);
            llParentShowHide.setClickable(false);
            // Same hide offset as in onCreate, recomputed because the heights are only valid after
            // layout.
            float deltaYHidePos = llCafesList.getHeight() - llShowHideCafesList.getHeight() - 10 * displayMetrics.density;
            llCafesList.animate().translationY(deltaYHidePos);

        } else {
            llCafesList.animate().translationY(0);
            imgShowHideCafesList.animate().rotation(180);
            Animate.colorChanger(llParentShowHide, Color.TRANSPARENT, Color.parseColor("#EE808080"), 200, 300);
            llParentShowHide.setClickable(true);
        }
    }

    @Override
    public void onBackPressed() {
        if (lastFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(lastFragment).commit();
            lastFragment = null;
        } else {

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                // Exactly 0 means fully open. A list that is hidden or still moving falls through
                // to the default back action.
                if (llCafesList.getTranslationY() == 0) {
                    float deltaYHidePos = llCafesList.getHeight() - llShowHideCafesList.getHeight() - 10 * displayMetrics.density;
                    llCafesList.animate().translationY(deltaYHidePos);
                    Animate.colorChanger(llParentShowHide, Color.parseColor("#EE808080"), Color.TRANSPARENT, 500, 0);
                    llParentShowHide.setClickable(false);

                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (lastFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(lastFragment).commit();
            lastFragment = null;
        }

        if (id == R.id.nav_orders) {
            // A new fragment is created on every selection, so the overlay never keeps state from
            // an earlier visit.
            frgOrders = new OrdersHistoryFragment();

            if (lastFragment != null)
                getSupportFragmentManager().beginTransaction().remove(lastFragment).commit();

            lastFragment = frgOrders;
            getSupportFragmentManager().beginTransaction().add(R.id.content, lastFragment).commit();

        } else if (id == R.id.nav_cafes_near) {
            // Nearby cafes just means the bare map, which the removal above has already restored.
            if (lastFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(lastFragment).commit();
                lastFragment = null;
            }
        } else if (id == R.id.nav_support) {
            frgSupport = new SupportFragment();
            if (lastFragment != null)
                getSupportFragmentManager().beginTransaction().remove(lastFragment).commit();
            lastFragment = frgSupport;
            getSupportFragmentManager().beginTransaction().add(R.id.content, lastFragment).commit();
        } else if (id == R.id.nav_share) {

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String addr = "https://play.google.com/store/apps/details?id=ir.ixrirex.customers";
            // The shared text is the site name plus the store listing link, offered through the
            // system chooser.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "www.shop.example" + "\n\nدانلود آخرین ورژن اپلیکیشن اندروید \n" + addr);
            startActivity(Intent.createChooser(shareIntent, "ارسال برای یه دوست "));

        } else if (id == R.id.nav_logout) {
            // The same item means logout when both phone and password are stored, and opens the
            // login overlay otherwise.
            String phoneNum = Ap.prefs.getString("ir.ixrirex.customers.userPhone", "");
            String pass = Ap.prefs.getString("ir.ixrirex.customers.userPass", "");
            if (!phoneNum.equals("") && !pass.equals("")) {
                txtLoginLogout.setTitle("ورود");
                applyFontToMenuItem(txtLoginLogout, tf);
                Toast.makeText(this, R.string.log_out, Toast.LENGTH_SHORT).show();
                // Logout blanks the stored profile strings and the token and sets the user id to
                // -2. The header is then reset from the now empty name.
                Ap.prefs.edit().putString("ir.ixrirex.customers.userPhone", "").commit();
                Ap.prefs.edit().putString("ir.ixrirex.customers.userPass", "").commit();
                Ap.prefs.edit().putString("ir.ixrirex.customers.userImg", "").commit();
                Ap.prefs.edit().putString("ir.ixrirex.customers.userName", "").commit();
                Ap.prefs.edit().putInt("ir.ixrirex.customers.userId", -2).commit();
                Ap.prefs.edit().putString("ir.ixrirex.customers.userToken", "").commit();
                txtUserNameNav.setText(Ap.prefs.getString("ir.ixrirex.customers.userName", ""));
                Picasso.with(this).load(R.drawable.ic_person).into(imgUserProfile);
            } else {
                frgLogin = new LoginFragment();
                if (lastFragment != null)
                    getSupportFragmentManager().beginTransaction().remove(lastFragment).commit();

                lastFragment = frgLogin;
                getSupportFragmentManager().beginTransaction().add(R.id.content, lastFragment).commit();
            }
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes after every choice, including share.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void applyFontToMenuItem(MenuItem mi, Typeface font) {
        // Wraps the current title in a span covering its whole length, so the item draws in the
        // given font. It must run again after each setTitle, because a plain title replaces the
        // span.
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), SpannableString.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }

    // matches a marker by title and position, -2 when none matches
    int findCafeId(Marker marker) {
        // Positions are compared with exact double equality, so the marker must carry the very
        // coordinates stored in markers. With several matches, the first one found in HashMap
        // iteration order wins.
        int res = -2;

        for (Integer id : markers.keySet())
            if (markers.get(id).getTitle().equals(marker.getTitle()) &&
                    markers.get(id).getPosition().latitude == marker.getPosition().latitude &&
                    markers.get(id).getPosition().longitude == marker.getPosition().longitude) {
                res = id;
                return res;
            }

        return res;
    }

    private String findCafeIcon(int id) {
        // Only arrayCafes is searched, so a cafe known only from the bounds list yields null. The
        // first id match wins.
        String res = null;
        for (int cnt = 0; cnt < arrayCafes.size(); cnt++)
            if (arrayCafes.get(cnt).id == id) {
                res = arrayCafes.get(cnt).logo;
                return res;
            }
        return res;
    }

    private CafeStruct findCafe(int id) {
        // Prefers the bounds list, then the nearby list. Returns null when the id is in neither,
        // which includes -2.
        for (int cnt = 0; cnt < arrayCafesMap.size(); cnt++)
            if (arrayCafesMap.get(cnt).id == id)
                return arrayCafesMap.get(cnt);
        for (int cnt = 0; cnt < arrayCafes.size(); cnt++)
            if (arrayCafes.get(cnt).id == id)
                return arrayCafes.get(cnt);
        return null;
    }

    // Create a broadcast receiver to get message and show on screen
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The message extra is expected to be a JSON string. Parse failures are swallowed, so
            // the wake lock release below still runs.
            String newMessage = intent.getExtras().getString("message");

            // Waking up mobile if it is sleeping
            WakeLocker.acquire(getApplicationContext());
            Log.e("broadcast !!! ");

            // Showing received message
            Toast.makeText(getApplicationContext(), "New Message: " + newMessage, Toast.LENGTH_LONG).show();

            try {
                JSONObject json = new JSONObject(newMessage);

                String mac = json.getString("mac");
                String status = json.getString("status");
            } catch (Exception e) {
            }

            // Releasing wake lock
            WakeLocker.release();
        }
    };

    @Override
    protected void onDestroy() {
        // Cancel AsyncTask
        if (mRegisterTask != null) {
            // Cancelling with interruption stops a registration still in progress once the
            // activity is going away.
            mRegisterTask.cancel(true);
        }
        // Failures while unregistering are only printed, so super.onDestroy always runs.
        try {
            // Unregister Broadcast Receiver
            unregisterReceiver(mHandleMessageReceiver);

            // Clear internal resources.
            GCMRegistrar.onDestroy(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onListFragmentInteraction(OrderStruct item) {

    }

    /////////////////////////////// LOGIN FRAGMENT CALLBACK //////////////////////////////////

    @Override
    public void onLoggedInListener(int result) {
        // A result of 1 counts as success: the item gets the logout title and, if an overlay is
        // showing, the header is refreshed from prefs and the overlay removed. Any other result
        // restores the login title.
        if (result == 1) {
            txtLoginLogout.setTitle("خروج");
            if ((LoginFragment) lastFragment != null) {
                String imgUser = Ap.prefs.getString("ir.ixrirex.customers.userImg", "");
                if (imgUser.equals(""))
                    Picasso.with(this).load(R.drawable.ic_person).into(imgUserProfile);
                else
                    Picasso.with(this).load("" + imgUser).into(imgUserProfile);
                txtUserNameNav.setText(Ap.prefs.getString("ir.ixrirex.customers.userName", "---"));
                getSupportFragmentManager().beginTransaction().remove(lastFragment).commit();
                lastFragment = null;
            }
        } else
            txtLoginLogout.setTitle("ورود");

        // The font is reapplied because setTitle replaced the styled title.
        applyFontToMenuItem(txtLoginLogout, tf);
    }

    @Override
    public void onRegisterBtnClickListener() {
        // Replaces the login overlay with the registration form.
        frgRegistration = new registrationFragment();

        if (lastFragment != null)
            getSupportFragmentManager().beginTransaction().remove(lastFragment).commit();

        lastFragment = frgRegistration;
        getSupportFragmentManager().beginTransaction().add(R.id.content, lastFragment).commit();
    }

    /////////////////////////////// REGISTRATION FRAGMENT CALLBACK //////////////////////////////////

    @Override
    public void onRegisterListener(int result) {
        // Mirrors the login callback: on 1 the header is refreshed from prefs and the form
        // removed, and any other result restores the login title.
        if (result == 1) {
            txtLoginLogout.setTitle("خروج");
            if ((registrationFragment) lastFragment != null) {
                String imgUser = Ap.prefs.getString("ir.ixrirex.customers.userImg", "");
                if (imgUser.equals(""))
                    Picasso.with(this).load(R.drawable.ic_person).into(imgUserProfile);
                else
                    Picasso.with(this).load("" + imgUser).into(imgUserProfile);
                txtUserNameNav.setText(Ap.prefs.getString("ir.ixrirex.customers.userName", "---"));
                getSupportFragmentManager().beginTransaction().remove(lastFragment).commit();
                lastFragment = null;
            }
        } else
            txtLoginLogout.setTitle("ورود");

        applyFontToMenuItem(txtLoginLogout, tf);
    }

    @Override
    public void onLoginBtnClicked() {
        // Replaces the registration overlay with the login form.
        frgLogin = new LoginFragment();

        if (lastFragment != null)
            getSupportFragmentManager().beginTransaction().remove(lastFragment).commit();

        lastFragment = frgLogin;
        getSupportFragmentManager().beginTransaction().add(R.id.content, lastFragment).commit();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasLocationPermission(boolean launchRequest) {
        try {
            if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) || (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                return true;
            else if (launchRequest)
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        456);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only results for code 456 are handled. The check is repeated with false, so a denial
        // does not launch another request.
        if (456 == requestCode) {
            if (hasLocationPermission(false)) {
                // With neither fine nor coarse location granted, it leaves without turning on the
                // location layer.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Before the map is ready, onMapReady turns the layer on itself.
                if (mMap != null)
                    mMap.setMyLocationEnabled(true);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
