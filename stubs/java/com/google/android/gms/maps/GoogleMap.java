// Stand-in for the Google Maps API's GoogleMap: keeps what the app puts on the map (markers, lines, camera, map type,
// flags, listeners), draws nothing, and lets a host tap markers, info windows and the map.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        /** @return true if the listener consumed the tap; false lets the map show the info window and centre the marker */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface InfoWindowAdapter {
        /** A whole window for the marker, or null to fall back to getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The contents of the default window frame, or null for the default title and snippet. */
        View getInfoContents(Marker marker);
    }

    private final Context context;
    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int markersMade;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private boolean loaded;

    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private InfoWindowAdapter infoWindowAdapter;

    /** Made by MapView and SupportMapFragment; the view gives the map its size in pixels. */
    GoogleMap(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    /** Hands this map to the callback on the main thread, then marks the map loaded, as a real map arrives later. */
    void deliver(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(GoogleMap.this);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded();
                    }
                });
            }
        });
    }

    private void onLoaded() {
        loaded = true;
        OnMapLoadedCallback callback = mapLoadedCallback;
        mapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    // ---- the app's API ----

    /** Removes every marker and line. Listeners, camera and settings stay. */
    public void clear() {
        markers.clear();
        polylines.clear();
        infoWindowMarker = null;
        infoWindowView = null;
    }

    /**
     * Adds from any thread: the SDK's GoogleMap throws IllegalStateException when called off the
     * main thread, but no method in this stub checks the thread.
     */
    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("MarkerOptions needs a position");
        }
        Marker marker = new Marker(this, "m" + markersMade++, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** Arrives at once: the stand-in has no animation. */
    public void animateCamera(CameraUpdate update) {
        changeCamera(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /** @throws SecurityException when neither location permission is granted, as on a device */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Called once, when the map has loaded; at once (posted) if it already has. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (loaded && callback != null) {
            mapLoadedCallback = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        } else {
            mapLoadedCallback = callback;
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    // ---- for the host (the start command and tests) ----

    /** The markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** The lines now on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The view the InfoWindowAdapter gave for the open info window, or null (none open, or default window). */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    /**
     * A tap on a marker: the OnMarkerClickListener first; unless it consumed the tap, the map opens
     * the marker's info window (through the InfoWindowAdapter) and centres the marker.
     *
     * @return whether the listener consumed the tap
     */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException("marker is not on the map: " + marker);
        }
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed && markers.contains(marker)) {
            showInfoWindow(marker);
            final LatLng target = marker.getPosition();
            changeCamera(new CameraUpdate(new CameraUpdate.Move() {
                @Override
                public CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                    return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
                }
            }), OnCameraMoveStartedListener.REASON_API_ANIMATION);
        }
        return consumed;
    }

    /** A tap on the open info window of the marker. */
    public void clickInfoWindow(Marker marker) {
        if (marker == null || infoWindowMarker != marker) {
            throw new IllegalStateException("the info window of this marker is not open: " + marker);
        }
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A tap on the map away from markers: closes the open info window, then the OnMapClickListener. */
    public void clickMap(LatLng point) {
        infoWindowMarker = null;
        infoWindowView = null;
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    // ---- used by Marker and Polyline ----

    /** Asks the InfoWindowAdapter for the window and opens it, closing any other; nothing for a marker no longer on the map. */
    public void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        infoWindowMarker = marker;
        infoWindowView = window;
    }

    public void hideInfoWindow(Marker marker) {
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
            infoWindowView = null;
        }
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        hideInfoWindow(marker);
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    // ---- camera ----

    /** Applies the move at once, then tells the camera listeners (posted, as a real map reports moves later). */
    private void changeCamera(CameraUpdate update, final int reason) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
        camera = update.move.apply(camera, width, height, metrics.density);
        final CameraPosition position = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraMoveStartedListener != null) {
                    cameraMoveStartedListener.onCameraMoveStarted(reason);
                }
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                }
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        });
    }
}
