package com.obvalin.metering.utils;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.utility.Prefs;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Distances, and the maps web service (directions, reverse geocoding) at the base URL of the
 * setting "maps_api_url", by default the app's server + "maps/".
 */
public class MapUtils {

    /**
     * Metres between two fixes.
     */
    public static double distance(Location a, Location b) {
        return a.distanceTo(b);
    }

    /**
     * Metres between two points.
     */
    public static double distance(LatLng a, LatLng b) {
        float[] results = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
        return results[0];
    }

    public static String makeDirectionsURL(LatLng source, LatLng destination) {
        return baseUrl() + "directions/json?origin=" + source.latitude + "," + source.longitude
                + "&destination=" + destination.latitude + "," + destination.longitude;
    }

    /**
     * The points of an encoded polyline (the directions' overview_polyline.points).
     */
    public static List<LatLng> decodeDirectionsPolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0;
        int[] latLng = new int[2];
        while (index < encoded.length()) {
            for (int k = 0; k < 2; k++) {
                int result = 0;
                int shift = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                latLng[k] += (result & 1) != 0 ? ~(result >> 1) : result >> 1;
            }
            points.add(new LatLng(latLng[0] / 1e5, latLng[1] / 1e5));
        }
        return points;
    }

    /**
     * The address at the point, looked up on the maps service (blocking); null when there is
     * none or the service can't be reached.
     */
    public static String getGAPIAddress(LatLng latLng) {
        String json = new HttpRequester().getJSONFromUrl(baseUrl() + "geocode/json?latlng="
                + latLng.latitude + "," + latLng.longitude);
        try {
            JSONObject response = new JSONObject(json == null ? "{}" : json);
            return "OK".equals(response.optString("status"))
                    ? response.getJSONArray("results").getJSONObject(0).getString("formatted_address") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Read through the app's context that AppManager holds, as these methods are given no
     * Context; empty before the app has one, so that no request is made.
     */
    private static String baseUrl() {
        Context context = AppManager.getInstance().getContext();
        return context == null ? ""
                : Prefs.with(context).getString("maps_api_url", Config.getServerUrl(context) + "maps/");
    }
}
