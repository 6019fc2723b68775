package com.obvalin.mapfiles;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.common.GoogleApiAvailability;
import com.obvalin.R;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.location.LocationUtils;

/**
 * Tells the agent what the location services of the device are missing.
 */
public class LocationDialogs {

    public static final int PLAY_SERVICES_REQUEST_CODE = 16061;

    /**
     * Google Play services' own dialog to install or update them, where it can offer one.
     */
    public void showGooglePlayErrorAlert(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(activity);
        if (availability.isUserResolvableError(status)) {
            availability.getErrorDialog(activity, status, PLAY_SERVICES_REQUEST_CODE).show();
        }
    }

    /**
     * With the GPS off, offers the location settings.
     */
    public void showLocationSettingsAlert(final Activity activity) {
        if (LocationUtils.isGPSEnabled(activity)) {
            return;
        }
        new OptionsDialog.Builder(activity)
                .message(R.string.enable_gps_text)
                .positiveButton(R.string.settings_text)
                .negativeButton(R.string.cancel_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int requestCode, Bundle bundle) {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }

                    @Override
                    public void performNegativeAction(int requestCode, Bundle bundle) {
                    }
                }).build().show();
    }
}
