// Stand-in for the Google Maps API's PolygonOptions: keeps the fill colour and stroke width set (the app never adds a polygon).
package com.google.android.gms.maps.model;

public final class PolygonOptions {

    private int fillColor;
    private float strokeWidth = 10.0f;

    public PolygonOptions() {
    }

    public PolygonOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }
}
