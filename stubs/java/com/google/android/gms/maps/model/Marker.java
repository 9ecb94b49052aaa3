// Stand-in for the Google Maps API's Marker: a marker kept on the stand-in GoogleMap (id, position, texts, icon, info window state).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final String id;
    private LatLng position;
    private String title;
    /**
     * Fixed once made: this Marker has no setSnippet or setIcon, both of which the SDK's Marker
     * offers.
     */
    private final String snippet;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;

    /** Made by GoogleMap.addMarker only. */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
    }

    /** "m" followed by the number of markers the map made before this one. */
    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** For the host: the icon given, or null for the default marker. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** For the host. */
    public float getAnchorU() {
        return anchorU;
    }

    /** For the host. */
    public float getAnchorV() {
        return anchorV;
    }

    /** Asks the map's InfoWindowAdapter for the window and shows it (hiding any other); nothing once removed. */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    public void remove() {
        map.removeMarker(this);
    }

    @Override
    public String toString() {
        return "Marker{" + id + ", title=" + title + ", snippet=" + snippet + ", " + position + "}";
    }
}
