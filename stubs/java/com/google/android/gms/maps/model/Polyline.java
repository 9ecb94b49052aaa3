// Stand-in for the Google Maps API's Polyline: a line kept on the stand-in GoogleMap (points, colour, width).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final GoogleMap map;
    /**
     * Copied from the options and then fixed: unlike the SDK's Polyline, this one has no
     * setPoints, setColor or setWidth.
     */
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final boolean geodesic;

    /** Made by GoogleMap.addPolyline only. */
    public Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        this.color = options.getColor();
        this.width = options.getWidth();
        this.geodesic = options.isGeodesic();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public void remove() {
        map.removePolyline(this);
    }

    @Override
    public String toString() {
        return "Polyline{" + points.size() + " points, color=#" + Integer.toHexString(color) + ", width=" + width + "}";
    }
}
