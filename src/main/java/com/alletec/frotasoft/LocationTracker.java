/*
 * Reads a position once, in the constructor, from the providers' last known fixes and keeps it for
 * the getters. It never listens for updates, so a newer position needs a new tracker.
 * showSettingsAlert stands apart, for callers that find canGetLocation false.
 */
package com.alletec.frotasoft;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The device's own position, read once when the tracker is made: the last known fix of the GPS
 * provider, or else of the network provider. canGetLocation is false when neither provider is
 * enabled with a known fix, or the location permission is missing.
 */
public class LocationTracker {

    private boolean canGetLocation = false;
    /**
     * Latitude and longitude stay 0 while canGetLocation is false.
     */
    private double latitude;
    private double longitude;

    public LocationTracker(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without the location service the tracker stays empty rather than failing.
        if (locationManager == null) {
            return;
        }
        // GPS is tried first; the network provider is read only when GPS is off or has no fix.
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                        canGetLocation = true;
                        return;
                    }
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // A missing permission or an unknown provider only prints the trace, and the loop
                // goes on to the next provider.
                e.printStackTrace();
            }
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Asks whether to open the system location settings, so the user can turn a provider on.
     */
    public void showSettingsAlert(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.location);
        builder.setMessage(R.string.location_off);
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings without waiting for a result, so only a
                // tracker made afterwards sees the change.
                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
