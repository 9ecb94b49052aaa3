// Stand-in for android-maps-utils' Cluster: a group of items shown together (the stand-in puts one item in each).
package com.google.maps.android.clustering;

import java.util.Collection;

/**
 * The library's Cluster also declares getPosition() and getSize(); this stub declares only
 * getItems().
 */
public interface Cluster<T extends ClusterItem> {
    Collection<T> getItems();
}
