// Stand-in for the Google Maps Android API: BitmapDescriptor, a marker icon that remembers what it
// was made from (a drawable resource id or a Bitmap) so tests can tell which icon a marker got.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable resource id given to fromResource, or 0. (Test accessor, not in the real API.) */
    public int getResourceId() {
        return resourceId;
    }

    /** The Bitmap given to fromBitmap, or null. (Test accessor, not in the real API.) */
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public String toString() {
        return bitmap != null ? "BitmapDescriptor{bitmap=" + bitmap + "}"
                : "BitmapDescriptor{resourceId=0x" + Integer.toHexString(resourceId) + "}";
    }
}
