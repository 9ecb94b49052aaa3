// Stand-in for the Google Maps API's MapsInitializer: the stand-in map needs no setup, so it always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        // Always SUCCESS: the SDK's method checks Google Play services and can return an error
        // code.
        return ConnectionResult.SUCCESS;
    }
}
