// Stand-in for android-maps-utils' DefaultClusterRenderer: puts each item on the stand-in map as its own marker (title,
// snippet and position from the item, then the app's onBeforeClusterItemRendered), no grouping and no animation.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    private final ClusterManager<T> clusterManager;
    private final Map<T, Marker> markerOfItem = new HashMap<>();
    private final Map<Marker, T> itemOfMarker = new HashMap<>();
    private ClusterManager.OnClusterItemClickListener<T> itemClickListener;
    private ClusterManager.OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    /**
     * Context and map are ignored in this stub; the library's renderer keeps the map and makes its
     * group icons from the context.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    @Override
    public void onAdd() {
        // The library's onAdd also puts listeners on getClusterMarkerCollection() for group taps;
        // this stub sets them only on the single-item collection.
        clusterManager.getMarkerCollection().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                T item = itemOfMarker.get(marker);
                return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
            }
        });
        clusterManager.getMarkerCollection().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                T item = itemOfMarker.get(marker);
                if (item != null && itemInfoWindowClickListener != null) {
                    itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
                }
            }
        });
    }

    @Override
    public void onRemove() {
        clusterManager.getMarkerCollection().setOnMarkerClickListener(null);
        clusterManager.getMarkerCollection().setOnInfoWindowClickListener(null);
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Unlike the library, which keeps markers of unchanged clusters and animates the rest,
        // this clears and re-adds every marker at once, so any Marker from before the call is off
        // the map.
        clusterManager.getMarkerCollection().clear();
        clusterManager.getClusterMarkerCollection().clear();
        markerOfItem.clear();
        itemOfMarker.clear();
        for (Cluster<T> cluster : clusters) {
            for (T item : cluster.getItems()) {
                renderItem(item);
            }
        }
    }

    private void renderItem(T item) {
        MarkerOptions markerOptions = new MarkerOptions();
        if (item.getPosition() != null) {
            markerOptions.position(item.getPosition());
        }
        if (item.getTitle() != null) {
            markerOptions.title(item.getTitle());
        }
        if (item.getSnippet() != null) {
            markerOptions.snippet(item.getSnippet());
        }
        onBeforeClusterItemRendered(item, markerOptions);
        Marker marker = clusterManager.getMarkerCollection().addMarker(markerOptions);
        markerOfItem.put(item, marker);
        itemOfMarker.put(marker, item);
        onClusterItemRendered(item, marker);
    }

    /** Lets a subclass change the marker's options before the marker is added. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** Lets a subclass see the marker once it is on the map. */
    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    /** The marker now showing the item, or null. */
    public Marker getMarker(T clusterItem) {
        return markerOfItem.get(clusterItem);
    }

    /** The item a marker shows, or null. */
    public T getClusterItem(Marker marker) {
        return itemOfMarker.get(marker);
    }

    /** Not needed: no group markers are made. */
    @Override
    public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
    }

    @Override
    public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    @Override
    public void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }
}
