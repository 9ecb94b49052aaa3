// Stand-in for android-maps-utils' ClusterManager: keeps the items and, on cluster(), shows each item as its own marker on
// the stand-in map through the renderer (no grouping); passes taps on those markers to the cluster listeners.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    /**
     * No setter here takes this listener, unlike the library's
     * setOnClusterInfoWindowClickListener, so it is never called.
     */
    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    private final MarkerManager markerManager;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final Set<T> items = new LinkedHashSet<>();
    private ClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;
    private OnClusterItemInfoWindowClickListener<T> clusterItemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        markerManager = new MarkerManager(map);
        markers = markerManager.newCollection();
        clusterMarkers = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<>(context, map, this);
        renderer.onAdd();
    }

    /** The markers of single items. */
    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    /** The markers of groups (always empty here: every item is shown alone). */
    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    /**
     * Unlike the library, which also clears both marker collections and calls cluster() after the
     * swap, this stub re-renders nothing; shown markers stay until the next cluster().
     */
    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer.onRemove();
        this.renderer = renderer;
        renderer.setOnClusterClickListener(clusterClickListener);
        renderer.setOnClusterItemClickListener(clusterItemClickListener);
        renderer.setOnClusterItemInfoWindowClickListener(clusterItemInfoWindowClickListener);
        renderer.onAdd();
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /** Shows the items now held, each as its own marker, in place of the markers shown before. */
    public void cluster() {
        // The library groups items by the camera's zoom on a background task; here the renderer is
        // called at once, on the caller's thread.
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        for (final T item : items) {
            clusters.add(new Cluster<T>() {
                @Override
                public Collection<T> getItems() {
                    return Collections.singleton(item);
                }
            });
        }
        renderer.onClustersChanged(clusters);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
        renderer.setOnClusterClickListener(listener);
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
        renderer.setOnClusterItemClickListener(listener);
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        clusterItemInfoWindowClickListener = listener;
        renderer.setOnClusterItemInfoWindowClickListener(listener);
    }

    /** Nothing to redo: with every item shown alone, a new zoom gives the same markers. */
    @Override
    public void onCameraIdle() {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return markerManager.onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        markerManager.onInfoWindowClick(marker);
    }
}
