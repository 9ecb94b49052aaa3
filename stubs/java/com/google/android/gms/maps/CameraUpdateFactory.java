// Stand-in for the Google Maps API's CameraUpdateFactory: camera moves for the stand-in map (Web Mercator zoom levels, 256 dp tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    /**
     * Fixed here, unlike the Maps SDK, whose zoom limits vary with map type, place and
     * setMinZoomPreference or setMaxZoomPreference.
     */
    static final float MIN_ZOOM = 2.0f;
    static final float MAX_ZOOM = 21.0f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                return new CameraPosition(latLng, clampZoom(zoom), current.tilt, current.bearing);
            }
        });
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit inside the map less the
     * padding on every side. Tilt and bearing go back to 0.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                int width = widthPx - 2 * padding;
                int height = heightPx - 2 * padding;
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("View size is too small after padding is applied.");
                }
                double worldAtZoom0 = 256.0 * density;
                double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
                double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
                double zoom = MAX_ZOOM;
                // Bounds crossing the 180th meridian give a negative span and are skipped here,
                // unlike the Maps SDK, which fits them across it.
                if (lngFraction > 0) {
                    zoom = Math.min(zoom, log2(width / (worldAtZoom0 * lngFraction)));
                }
                if (latFraction > 0) {
                    zoom = Math.min(zoom, log2(height / (worldAtZoom0 * latFraction)));
                }
                return new CameraPosition(bounds.getCenter(), clampZoom((float) zoom), 0.0f, 0.0f);
            }
        });
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double mercatorY(double latitude) {
        double clamped = Math.max(-85.0511, Math.min(85.0511, latitude));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
