/*
 * Forwards GPS fixes from the platform LocationManager to whatever listener
 * GpsDistanceCalculator.gpsLocationUpdate holds at that moment. connect registers this object for
 * updates, each fix arrives in onLocationChanged, and destroy removes the registration.
 */
package com.obvalin.metering;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.obvalin.utility.Log;

/**
 * Takes GPS fixes from the platform's LocationManager every interval and hands them to the
 * meter's listener (GpsDistanceCalculator.gpsLocationUpdate).
 */
public class FusedLocationFetcherBackgroundHigh implements LocationListener {

    private static final String TAG = "FusedLocationFetcher";
    private final LocationManager locationManager;
    private final long interval;

    public FusedLocationFetcherBackgroundHigh(Context context, long interval) {
        // Keeping the application context means the fetcher holds no reference to the caller's own
        // context.
        this.locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        this.interval = interval;
    }

    /**
     * Without the location permission no fixes come; the meter's watchdog then reports it.
     */
    public void connect() {
        try {
            // A minimum distance of 0 delivers fixes even when the device has not moved, and the
            // main looper makes the callbacks run on the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "no location permission: " + e.getMessage());
        }
    }

    public void destroy() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive while no listener is set are dropped.
        if (GpsDistanceCalculator.gpsLocationUpdate != null) {
            GpsDistanceCalculator.gpsLocationUpdate.onGPSLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
