// Stand-in for the Google Maps API's CameraUpdate: a camera move made by CameraUpdateFactory, applied by the stand-in GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    /** Works out the new camera from the current one and the map's size in pixels. */
    interface Move {
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
