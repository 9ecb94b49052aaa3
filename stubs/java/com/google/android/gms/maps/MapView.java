// Stand-in for the Google Maps API's MapView: a plain FrameLayout holding one stand-in GoogleMap, which it hands to the app
// through getMapAsync; draws nothing beyond a plain background. It holds the controls layer the app looks up to move
// the my-location button: a RelativeLayout with two empty views, id 1 and the button, id 2.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class MapView extends FrameLayout {

    static final int BACKGROUND = 0xffe8e4dc;

    private final GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            setBackgroundColor(BACKGROUND);
        }
        addView(controls(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        map = new GoogleMap(context, this);
    }

    /** The controls layer: a RelativeLayout holding two empty views, id 1 and id 2 (the my-location button). */
    static View controls(Context context) {
        RelativeLayout controls = new RelativeLayout(context);
        View first = new View(context);
        first.setId(1);
        View myLocationButton = new View(context);
        myLocationButton.setId(2);
        controls.addView(first, new RelativeLayout.LayoutParams(0, 0));
        controls.addView(myLocationButton, new RelativeLayout.LayoutParams(0, 0));
        return controls;
    }

    /** The map arrives later on the main thread, through callback.onMapReady. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        // Delivers whether or not onCreate was forwarded, while the SDK's MapView creates its map
        // only once onCreate has been called.
        map.deliver(callback);
    }

    /** For the host: the map this view holds, without waiting for getMapAsync. */
    public GoogleMap getMap() {
        return map;
    }

    // The lifecycle calls an activity or fragment forwards; the stand-in has nothing to start or stop.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
