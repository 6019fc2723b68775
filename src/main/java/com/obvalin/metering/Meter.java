/*
 * Starts and stops GPS metering by first resetting the current path and then switching a persisted
 * "on"/"off" metering state, kept both in DatabaseMM and in Prefs, which in turn starts or stops
 * MeteringService. start() and stop() both go through initializeStartRideVariables, which clears
 * the cache and stored path and stops the shared GPS calculator before applying status 1 or 0.
 * resume() skips that reset and re-applies the status last saved under "meter_start".
 */
package com.obvalin.metering;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.obvalin.metering.datastructure.GpsState;
import com.obvalin.metering.utils.Utils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;

public class Meter {

    private static final String TAG = "Meter";

    private Context context;


    public Meter(Context context) {
        this.context = context;
    }

    public void start() {
        // Status 1 selects the start branch; the reset runs first, so any earlier path is gone
        // before metering begins.
        initializeStartRideVariables(1);
    }

    public void resume() {
        // Defaults to 0 when nothing was saved, so resuming without a prior start runs the stop
        // branch.
        int tripStatus = Prefs.with(context).getInt("meter_start", 0);
        startMeteringService(tripStatus);
    }

    /**
     * method used to stop meter
     */
    public void stop() {
        // Goes through the same reset as start, so the stored current path is deleted when the
        // meter stops.
        displayFinalTotalDistance();
    }


    /**
     * Clears the current path and restarts the metering service with the given status.
     */
    private void initializeStartRideVariables(int tripStatus) {
        Utils.deleteCache(context);
        DatabaseMM.getInstance(context).deleteAllCurrentPathItems();

        // The shared calculator is stopped here and started again by MeteringService.onStart when
        // the service comes up.
        MeteringService.gpsInstance(context).stop();

        startMeteringService(tripStatus);

    }

    /**
     * This method is used to start or stop the meter service.
     *
     * @param tripStatus 1 starts the meter, any other value stops it
     */
    private void startMeteringService(int tripStatus) {
        Log.e(TAG, "startMeteringService: " + tripStatus);
        if (tripStatus == 1) {
            String meterState = DatabaseMM.getInstance(context).getMeteringState();
            String meteringStatePref = Prefs.with(context).getString("meteringstate", "off");
            // The saved tracking value is reset to 0 only when neither store already says "on", so
            // starting while metering is already on keeps it.
            if (!"on".equalsIgnoreCase(meterState) && !"on".equalsIgnoreCase(meteringStatePref)) {
                GpsDistanceCalculator.saveTrackingToSP(context, 0);
            }
            int status = DatabaseMM.getInstance(context).updateMeteringState("on");
            Prefs.with(context).save("meteringstate", "on");
            // status is the count returned by updateMeteringState; zero or less leaves the service
            // and "meter_start" untouched and shows a toast, although the "meteringstate" pref has
            // already been written.
            if (status > 0) {
                Intent mIntent = new Intent(context, MeteringService.class);
                // From Android O on a background start needs startForegroundService, and
                // MeteringService answers it by calling startForeground in onStartCommand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(mIntent);
                } else {
                    context.startService(mIntent);
                }
                Prefs.with(context).save("meter_start", 1);
            } else {
                Toast.makeText(context, "Some error occurred", Toast.LENGTH_SHORT).show();
            }
        } else {
            int status = DatabaseMM.getInstance(context).updateMeteringState("off");
            Prefs.with(context).save("meteringstate", "off");
            if (status > 0) {
                Intent mIntent = new Intent(context, MeteringService.class);
                context.stopService(mIntent);
                Prefs.with(context).save("meter_start", 0);
            } else {
                Toast.makeText(context, "Some error occurred", Toast.LENGTH_SHORT).show();
            }
            // Runs whether or not the update succeeded, resetting the stored GPS health grade to
            // ZERO_TWO.
            Prefs.with(context).save("gps_state", GpsState.ZERO_TWO.getOrdinal());
        }
    }

    /**
     * This method is used to stop the meter service.
     */
    private void displayFinalTotalDistance() {
        initializeStartRideVariables(0);
    }

}
