// Stand-in for the Google Maps API's UiSettings: keeps the flags set on the stand-in map, which shows no controls.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean compassEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
