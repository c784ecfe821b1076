// Stand-in for the Google Maps Android API: Marker, a marker on a stand-in GoogleMap holding the
// values it was added with; its info window is built by the map's InfoWindowAdapter and kept.
package com.google.android.gms.maps.model;

import android.view.View;

public final class Marker {
    /** Stand-in plumbing: what a marker needs from the map that holds it. */
    public interface Owner {
        /** Builds the marker's info window (closing any other shown one); null when none shows. */
        View buildInfoWindow(Marker marker);

        void onRemove(Marker marker);
    }

    private final Owner owner;
    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private View infoWindow;
    private boolean removed;

    public Marker(Owner owner, String id, MarkerOptions options) {
        this.owner = owner;
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** The marker's icon, null for the default one. (Test accessor, not in the real API.) */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        if (removed) return;
        infoWindow = owner.buildInfoWindow(this);
    }

    public void hideInfoWindow() {
        infoWindow = null;
    }

    public boolean isInfoWindowShown() {
        return infoWindow != null;
    }

    /** The info window view last built by showInfoWindow, null when hidden. (Test accessor.) */
    public View getInfoWindowView() {
        return infoWindow;
    }

    public void remove() {
        if (removed) return;
        removed = true;
        infoWindow = null;
        owner.onRemove(this);
    }

    @Override
    public String toString() {
        return "Marker{" + id + ", " + position + ", title=" + title + "}";
    }
}
