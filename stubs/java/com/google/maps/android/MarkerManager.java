// Stand-in for android-maps-utils' MarkerManager: groups the stand-in map's markers into collections and passes a tap on
// a marker to the listener of the collection that holds it.
package com.google.maps.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MarkerManager implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    private final GoogleMap map;
    private final Map<Marker, Collection> owners = new HashMap<>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Collection owner = owners.get(marker);
        return owner != null && owner.markerClickListener != null && owner.markerClickListener.onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Collection owner = owners.get(marker);
        if (owner != null && owner.infoWindowClickListener != null) {
            owner.infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Markers added to the map through this collection. */
    public class Collection {
        private final Set<Marker> markers = new LinkedHashSet<>();
        private GoogleMap.OnMarkerClickListener markerClickListener;
        private GoogleMap.OnInfoWindowClickListener infoWindowClickListener;
        private GoogleMap.InfoWindowAdapter infoWindowAdapter;

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            markers.add(marker);
            owners.put(marker, this);
            return marker;
        }

        /**
         * The only way markers leave a collection in this stub; the library's Collection also has
         * remove(Marker) to take off a single marker.
         */
        public void clear() {
            for (Marker marker : markers) {
                owners.remove(marker);
                marker.remove();
            }
            markers.clear();
        }

        /** A read-only view of this collection's markers, in the order they were added. */
        public java.util.Collection<Marker> getMarkers() {
            return Collections.unmodifiableCollection(markers);
        }

        public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
            markerClickListener = listener;
        }

        public void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
            infoWindowClickListener = listener;
        }

        /** Kept only: the map uses the adapter given to GoogleMap.setInfoWindowAdapter. */
        public void setOnInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
            infoWindowAdapter = adapter;
        }
    }
}
