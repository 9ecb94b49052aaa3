// Stand-in for the Google Maps API's BitmapDescriptor: keeps the bitmap or drawable resource id of a marker icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** For the host: the bitmap given to fromBitmap, else null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** For the host: the drawable id given to fromResource, else 0. */
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public String toString() {
        if (bitmap != null) return "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight();
        return "resource 0x" + Integer.toHexString(resourceId);
    }
}
