package com.obvalin.metering.interfaces;

import android.content.Context;
import android.location.Location;

/**
 * Receives the meter's location fixes.
 */
public interface GPSLocationUpdate {

    void onGPSLocationChanged(Location location);

    /**
     * Reconnects the location sources after fixes stopped coming.
     */
    void refreshLocationFetchers(Context context);
}
