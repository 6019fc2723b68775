package com.obvalin.plugin;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.metering.utils.MapUtils;

import java.util.List;

/**
 * Polylines as the server and the maps service encode them.
 */
public class PolylineOperations {

    /**
     * The points of an encoded polyline.
     */
    public static List<LatLng> decode(String encodedPolyline) {
        return MapUtils.decodeDirectionsPolyline(encodedPolyline);
    }
}
