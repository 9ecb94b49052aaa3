// Stand-in for the Google Maps API's OnMapReadyCallback: how MapView and SupportMapFragment hand their GoogleMap to the app.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
