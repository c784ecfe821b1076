// Stand-in for the Google Maps Android API: GoogleMap, a plain in-memory map with no renderer. It keeps
// its markers, camera and listeners; camera moves are applied at once and reported to the
// camera-change listener on the main thread; the my-location layer listens to Android's
// LocationManager (GPS and network providers). Taps are simulated with performMarkerClick and
// performInfoWindowClick; getMarkers lists the markers (both stand-in-only).
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private int nextMarkerId;
    private Marker infoWindowMarker;

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0);
    private boolean cameraChangePending;

    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    private boolean myLocationEnabled;
    private Location myLocation;

    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public View buildInfoWindow(Marker marker) {
            if (infoWindowMarker != null && infoWindowMarker != marker) infoWindowMarker.hideInfoWindow();
            infoWindowMarker = null;
            View view = null;
            if (infoWindowAdapter != null) {
                view = infoWindowAdapter.getInfoWindow(marker);
                if (view == null) view = infoWindowAdapter.getInfoContents(marker);
            }
            if (view == null && marker.getTitle() != null) {
                TextView text = new TextView(context);
                text.setText(marker.getSnippet() == null ? marker.getTitle()
                        : marker.getTitle() + "\n" + marker.getSnippet());
                view = text;
            }
            if (view != null) infoWindowMarker = marker;
            return view;
        }

        @Override
        public void onRemove(Marker marker) {
            markers.remove(marker);
            if (infoWindowMarker == marker) infoWindowMarker = null;
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (myLocationChangeListener != null) myLocationChangeListener.onMyLocationChange(location);
        }
    };

    private final Runnable cameraChangeDelivery = new Runnable() {
        @Override
        public void run() {
            cameraChangePending = false;
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
        }
    };

    /** The context is used for the LocationManager and the default info window. */
    public GoogleMap(Context context) {
        this.context = context;
    }

    // ---- markers ----

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markerOwner, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    /** The markers on the map, in the order they were added. (Stand-in only, not in the real API.) */
    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    // ---- camera ----

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        if (!cameraChangePending) {
            cameraChangePending = true;
            mainHandler.post(cameraChangeDelivery);
        }
    }

    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Jumps at once (no animation); the callback's onFinish follows the camera-change report. */
    public final void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    /** The visible region is the camera target +/- 180 / 2^zoom degrees in latitude and longitude. */
    public final Projection getProjection() {
        double half = 180.0 / Math.pow(2, camera.zoom);
        LatLng t = camera.target;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(t.latitude - half, t.longitude - half),
                new LatLng(t.latitude + half, t.longitude + half))));
    }

    // ---- listeners ----

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        this.myLocationChangeListener = listener;
    }

    // ---- my location ----

    /** Starts (or stops) location updates from the GPS and network providers, on the main thread. */
    public final void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled) {
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
        } else {
            lm.removeUpdates(locationListener);
        }
    }

    public final Location getMyLocation() {
        return myLocation;
    }

    // ---- simulated taps (stand-in only, not in the real API) ----

    /**
     * A tap on the marker: the marker-click listener runs; unless it returns true, the camera
     * centres on the marker and its info window shows (as the real map's default).
     */
    public final void performMarkerClick(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            marker.showInfoWindow();
        }
    }

    /** A tap on the info window shown now; returns false (and does nothing) when none is shown. */
    public final boolean performInfoWindowClick() {
        Marker marker = infoWindowMarker;
        if (marker == null || !marker.isInfoWindowShown()) return false;
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
        return true;
    }
}
