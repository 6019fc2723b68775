package com.obvalin.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.obvalin.utility.Prefs;

/**
 * The agent's last location fix, kept in Prefs, and the state of the device's location sources.
 */
public class LocationUtils {

    private static final String KEY_LATITUDE = "last_latitude";
    private static final String KEY_LONGITUDE = "last_longitude";

    /**
     * The last fix, mirrored from Prefs; 0 until a fix is saved or read back.
     */
    public static double LATITUDE;
    public static double LONGITUDE;

    private LocationUtils() {
    }

    /**
     * Keeps a raw fix as the last location.
     */
    public static void saveLocation(Context context, Location location) {
        LATITUDE = location.getLatitude();
        LONGITUDE = location.getLongitude();
        Prefs.with(context).save(KEY_LATITUDE, String.valueOf(LATITUDE));
        Prefs.with(context).save(KEY_LONGITUDE, String.valueOf(LONGITUDE));
    }

    /**
     * Keeps a fix the meter accepted as the last location.
     */
    public static void saveGoodLocation(Context context, Location location) {
        saveLocation(context, location);
    }

    public static double getLATITUDE(Context context) {
        LATITUDE = Double.parseDouble(Prefs.with(context).getString(KEY_LATITUDE, String.valueOf(LATITUDE)));
        return LATITUDE;
    }

    public static double getLONGITUDE(Context context) {
        LONGITUDE = Double.parseDouble(Prefs.with(context).getString(KEY_LONGITUDE, String.valueOf(LONGITUDE)));
        return LONGITUDE;
    }

    public static boolean isMockLocation(Context context, Location location) {
        return location != null && location.isFromMockProvider();
    }

    public static boolean isGPSEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.GPS_PROVIDER);
    }

    public static boolean isNetworkEnabled(Context context) {
        return isProviderEnabled(context, LocationManager.NETWORK_PROVIDER);
    }

    private static boolean isProviderEnabled(Context context, String provider) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(provider);
    }
}
