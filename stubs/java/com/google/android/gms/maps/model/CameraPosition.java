// Stand-in for the Google Maps API's CameraPosition: where the stand-in map's camera points.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) {
            throw new NullPointerException("camera target must not be null");
        }
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        // Tilt and bearing are kept as given, whereas the SDK's constructor rejects a tilt outside
        // 0 to 90 and wraps the bearing into [0, 360).
        this.bearing = bearing;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CameraPosition)) return false;
        CameraPosition other = (CameraPosition) o;
        return target.equals(other.target) && Float.compare(zoom, other.zoom) == 0
                && Float.compare(tilt, other.tilt) == 0 && Float.compare(bearing, other.bearing) == 0;
    }

    @Override
    public int hashCode() {
        return ((target.hashCode() * 31 + Float.hashCode(zoom)) * 31 + Float.hashCode(tilt)) * 31 + Float.hashCode(bearing);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder() {
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        /**
         * Zoom always stays 0 here, because this Builder, unlike the SDK's, has no zoom setter.
         */
        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
