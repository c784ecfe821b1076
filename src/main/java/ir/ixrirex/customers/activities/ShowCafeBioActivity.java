/*
 * Shows a cafe's profile from the "cafe" extra: its name, bio, logo and wall image, an open-status
 * indicator and a map panel. onCreate binds the views and asks for the map asynchronously. onStart
 * reads the cafe and fills the views, and onMapReady centres the map on the cafe's coordinates
 * with a marker. The map sits in llMap; the location icon opens it, and the back icon closes it
 * before a second tap finishes the screen.
 */
package ir.ixrirex.customers.activities;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import ir.ixrirex.customers.R;
import ir.ixrirex.customers.customLog.Log;
import ir.ixrirex.customers.structs.CafeStruct;

public class ShowCafeBioActivity extends AppCompatActivity implements GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {
    LinearLayout llMap;
    ImageView imgMain, imgLogo, imgStatus, imgLocation, imgBack;
    /**
     * Starts as an empty CafeStruct and is replaced from the intent in onStart. onMapReady reads
     * its lat and lng.
     */
    CafeStruct cafe = new CafeStruct();

    TextView txtBio, txtCafeName;
    boolean cafeStatus = true;
    Button btnBackToMenu;
    GoogleMap mMap;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cafe_bio);
        imgMain = (ImageView) findViewById(R.id.imgMain);
        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        imgStatus = (ImageView) findViewById(R.id.imgStatus);
        imgLocation = (ImageView) findViewById(R.id.imgLocation);
        imgBack = (ImageView) findViewById(R.id.imgBack);
        txtBio = (TextView) findViewById(R.id.txtBio);
        txtCafeName = (TextView) findViewById(R.id.txtCafeName);
        btnBackToMenu = (Button) findViewById(R.id.btnBackToMenu);
        llMap = (LinearLayout) findViewById(R.id.llMap);


        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/medium.ttf");
        txtBio.setTypeface(tf);
        txtCafeName.setTypeface(tf);
        btnBackToMenu.setTypeface(tf);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The callback lands in onMapReady on this activity.
        mapFragment.getMapAsync(this);

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon works in two steps: with the map panel open it only closes the
                // panel, and otherwise it finishes the screen.
                if (llMap.getVisibility() == View.VISIBLE) {
                    llMap.setVisibility(View.GONE);
                } else {
                    finish();
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();

        cafe = (CafeStruct) getIntent().getExtras().getSerializable("cafe");
        // A null or empty logo path falls back to the bundled banner. Otherwise Picasso fetches
        // the image from an address built from the path, showing the banner until it loads.
        if (cafe.logo != null && !cafe.logo.equals(""))
            Picasso.with(this).load("http://dashboard.example/" + cafe.logo + "/Medium.jpeg").placeholder(R.drawable.banner).into(imgLogo);
        else
            Picasso.with(this).load(R.drawable.banner).into(imgLogo);

        // The wall image follows the same rule with its own fallback, but it has no placeholder
        // while loading.
        if (cafe.wall != null && !cafe.wall.equals(""))
            Picasso.with(this).load("http://dashboard.example/" + cafe.wall + "/Medium.jpeg").into(imgMain);
        else
            Picasso.with(this).load(R.drawable.deskview).into(imgMain);


        txtBio.setText(cafe.bio);
        txtCafeName.setText(cafe.name);

        // A service_time above 0 counts as open here, so the blinking status image and the
        // back-to-menu button show. Otherwise both become INVISIBLE, which keeps their layout
        // space, and the blink is cleared.
        if (cafe.service_time > 0) {
            btnBackToMenu.setVisibility(View.VISIBLE);
            imgStatus.setVisibility(View.VISIBLE);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.blinkimg);
            imgStatus.startAnimation(fadeInAnimation); //Set animation to your ImageView
        } else {
            btnBackToMenu.setVisibility(View.INVISIBLE);
            imgStatus.setVisibility(View.INVISIBLE);
            imgStatus.clearAnimation();
        }

        imgLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llMap.setVisibility(View.VISIBLE);
            }
        });

        // Only finishes, returning to whichever activity opened this one, such as MenuActivity.
        btnBackToMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    public void onInfoWindowClick(Marker marker) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        Log.e("show cafe onMapReady");
        mMap = googleMap;

        // The my-location layer is set only when either location permission is already granted.
        // The camera and marker show the cafe either way.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == (PackageManager.PERMISSION_GRANTED)
                || ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == (PackageManager.PERMISSION_GRANTED))
            mMap.setMyLocationEnabled(true);
        // lat and lng are stored as strings and are parsed to doubles here.
        LatLng latLng = new LatLng(Double.parseDouble(cafe.lat), Double.parseDouble(cafe.lng));

        // Zoom level 15 centres the camera close in on the cafe, where the marker is placed.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        mMap.addMarker(new MarkerOptions().position(latLng));
    }
}
