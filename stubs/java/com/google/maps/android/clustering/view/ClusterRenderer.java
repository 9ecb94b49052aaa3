// Stand-in for android-maps-utils' ClusterRenderer: what ClusterManager asks of the renderer that puts its markers on the map.
package com.google.maps.android.clustering.view;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Set;

/**
 * The library's interface also has setOnClusterInfoWindowClickListener; this stub declares no such
 * method.
 */
public interface ClusterRenderer<T extends ClusterItem> {

    /** Replaces the markers shown with markers for these clusters. */
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener);

    void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener);

    void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener<T> listener);

    /** Called when the renderer is given to a ClusterManager. */
    void onAdd();

    /** Called when the ClusterManager drops the renderer. */
    void onRemove();
}
