/*
 * Mutable latitude and longitude pair with plain getters and setters; nothing checks the range of
 * the values set.
 */
package com.alletec.frotasoft.models;

/**
 * A latitude and longitude pair, both 0 until set.
 */
public class GeoPoint {

    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
