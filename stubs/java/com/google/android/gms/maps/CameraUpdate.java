// Stand-in for the Google Maps Android API: CameraUpdate, a camera change made by CameraUpdateFactory
// and applied by the stand-in GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition position; // whole new position, or null
    private final LatLng target;           // new target, or null to keep
    private final float zoom;              // new zoom, or NaN to keep

    CameraUpdate(CameraPosition position, LatLng target, float zoom) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition current) {
        if (position != null) return position;
        return new CameraPosition(target != null ? target : current.target,
                Float.isNaN(zoom) ? current.zoom : zoom, current.tilt);
    }
}
