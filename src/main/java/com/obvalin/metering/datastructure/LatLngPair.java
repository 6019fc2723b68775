/*
 * Holds one segment of the travelled path: two endpoints plus the distance between them.
 */
package com.obvalin.metering.datastructure;

import com.google.android.gms.maps.model.LatLng;

/**
 * A segment of the travelled path; two pairs are equal when their endpoints are.
 */
public class LatLngPair {

    private final LatLng source;
    private final LatLng destination;
    private final double distance;

    public LatLngPair(LatLng source, LatLng destination, double distance) {
        this.source = source;
        this.destination = destination;
        this.distance = distance;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLngPair && source.equals(((LatLngPair) o).source)
                && destination.equals(((LatLngPair) o).destination);
    }

    @Override
    public int hashCode() {
        // Like equals, the hash uses only the endpoints, so pairs that differ only in distance
        // count as duplicates in hashed sets.
        return 31 * source.hashCode() + destination.hashCode();
    }
}
