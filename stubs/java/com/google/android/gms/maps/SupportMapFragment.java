// Stand-in for the Google Maps API's SupportMapFragment: a support Fragment whose view is a plain background (with the
// same empty controls layer as MapView), holding one stand-in GoogleMap that it hands to the app through getMapAsync.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(MapView.BACKGROUND);
        view.addView(MapView.controls(inflater.getContext()),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        map = new GoogleMap(inflater.getContext(), view);
        for (OnMapReadyCallback callback : waiting) {
            map.deliver(callback);
        }
        waiting.clear();
        return view;
    }

    /** The map arrives later on the main thread, through callback.onMapReady, once the fragment has its view. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (map == null) {
            waiting.add(callback);
        } else {
            map.deliver(callback);
        }
    }
}
