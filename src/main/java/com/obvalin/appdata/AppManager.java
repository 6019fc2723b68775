package com.obvalin.appdata;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.metering.Meter;
import com.obvalin.model.AppNotification;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.NewTaskData;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;

/**
 * App-wide state: the signed-in agent, the screen in front, settings and permissions.
 */
public class AppManager {

    private static final String TAG = "AppManager";
    private static AppManager instance;

    private FleetInfo fleetInfo;
    private Activity activity;
    private Context appContext;
    private Constants.AppStatus appStatus;
    private NewTaskData globalNewTaskData;

    public static AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public FleetInfo getFleetInfo() {
        return fleetInfo;
    }

    public void setFleetInfo(FleetInfo fleetInfo) {
        this.fleetInfo = fleetInfo;
    }

    /**
     * Analytics is not part of this build, so events go to the log.
     */
    public void logFirebaseEvent(String event) {
        logFirebaseEvent(event, null);
    }

    public void logFirebaseEvent(String event, Bundle params) {
        Log.i(TAG, "event " + event + (params == null ? "" : " " + params));
    }

    /**
     * Ends the agent's session on this device and goes back to the sign-in screen.
     *
     * @param showMessage tells the agent that the server ended the session
     */
    public void invalidateSession(Activity activity, boolean showMessage) {
        // The agent is off duty once signed out, so a running meter stops.
        setFleetStatus(activity, false);
        Dependencies.saveAccessToken(activity, "");
        Dependencies.saveLoginData(activity, null);
        fleetInfo = null;
        if (showMessage) {
            Toast.makeText(activity, R.string.session_expired_text, Toast.LENGTH_LONG).show();
        }
        Intent intent = new Intent(activity, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public boolean isPermissionGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return true when every permission is already granted; otherwise asks for them, with the
     * rationale shown first where the platform advises it, and returns false
     */
    public boolean askUserToGrantPermission(Activity activity, String[] permissions, String rationale, int requestCode) {
        boolean granted = true;
        boolean explain = false;
        for (String permission : permissions) {
            granted &= isPermissionGranted(activity, permission);
            explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }
        if (granted) {
            return true;
        }
        if (explain) {
            Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return false;
    }

    /**
     * The app's context, once a screen has been shown or the meter driven; null before.
     */
    public Context getContext() {
        return appContext;
    }

    /**
     * The screen last brought to the front.
     */
    public Activity getActivity() {
        return activity;
    }

    public void resume(Activity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
        appStatus = Constants.AppStatus.IN_FOREGROUND;
    }

    public void pause(Activity activity) {
        if (this.activity == activity) {
            appStatus = Constants.AppStatus.IN_BACKGROUND;
        }
    }

    /**
     * Null until a screen has been shown.
     */
    public Constants.AppStatus getAppStatus() {
        return appStatus;
    }

    public boolean getSetting(Context context, Keys.Setting key) {
        return Prefs.with(context).getBoolean(key.name(), key.defaultValue);
    }

    /**
     * The task offers last fetched, kept while the offers screen comes and goes.
     */
    public NewTaskData getGlobalNewTaskData() {
        return globalNewTaskData;
    }

    public void setGlobalNewTaskData(NewTaskData globalNewTaskData) {
        this.globalNewTaskData = globalNewTaskData;
    }

    /**
     * Keeps whether the agent is on duty (available for tasks).
     */
    public void setFleetStatus(Context context, boolean available) {
        appContext = context.getApplicationContext();
        // The meter is started or stopped only when the status changes, so a repeated "on" keeps
        // the path not yet uploaded.
        if (getFleetStatus(context) == available) {
            return;
        }
        Prefs.with(context).save("fleet_status", available);
        if (available) {
            new Meter(context).start();
        } else {
            new Meter(context).stop();
        }
    }

    /**
     * The screen in front that follows task changes.
     */
    private TaskNotificationDialog.Listener taskNotificationListener;

    public void registerTaskNotificationListener(TaskNotificationDialog.Listener listener) {
        taskNotificationListener = listener;
    }

    public void dismissNotificationDialog() {
        TaskNotificationDialog.dismissShown();
    }

    /**
     * The agent's map style: 0 the default map, any other value the dark one.
     */
    public int getMapStyleApp(Context context) {
        return Prefs.with(context).getInt("map_style", 0);
    }

    /**
     * With routing on, a list of tasks keeps its route order and completed tasks stay in place.
     */
    public boolean isRoutingEnabled(Context context) {
        return Prefs.with(context).getBoolean("routing_enabled", false);
    }

    /**
     * The app keeps working offline (caching changes to sync later) when the agent's account has
     * offline work enabled.
     */
    public boolean isCachingEnable(Context context) {
        FleetInfo fleet = Dependencies.getFleetInfo(context);
        return fleet != null && fleet.isOfflineEnabled();
    }

    /**
     * Changes are cached instead of sent while the device is offline.
     */
    public boolean isCachingRequired(Context context) {
        return isCachingEnable(context) && !NetworkUtils.isDeviceOnline(context);
    }

    /**
     * A failed request's change is cached when the request did not reach the server.
     */
    public boolean isCachingRequired(Context context, int statusCode) {
        return isCachingEnable(context) && Codes.StatusCode.get(statusCode) == Codes.StatusCode.NETWORK_ERROR;
    }

    /**
     * Whether the agent is on duty, as setFleetStatus last kept it.
     */
    public boolean getFleetStatus(Context context) {
        return Prefs.with(context).getBoolean("fleet_status", false);
    }

    /**
     * The server's location mode (battery_usage); balanced until the server sets one.
     */
    public Constants.LocationMode getLocationMode(Context context) {
        return Constants.LocationMode.getLocationMode(Prefs.with(context).getInt("battery_usage", 1));
    }

    public void setLocationMode(Context context, int batteryUsage) {
        Prefs.with(context).save("battery_usage", batteryUsage);
    }

    /**
     * Starts the meter over (with the current location mode) when it runs, else keeps it stopped.
     */
    public void restartLocationUpdateService(Context context) {
        appContext = context.getApplicationContext();
        new Meter(context).resume();
    }

    /**
     * Fixes are trusted only while the device takes its time from the network.
     */
    public boolean isTimeAutomatic(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1;
    }

    /**
     * Location fixes are also relayed over UDP when the agent's account asks for it.
     */
    public boolean isUdpEnable(Context context) {
        return Prefs.with(context).getBoolean("udp_enabled", false);
    }

    /**
     * 0: the app's own long vibration for a notification; any other value the system default.
     */
    public int getNotificationVibration(Context context) {
        return Prefs.with(context).getInt("notification_vibration", 0);
    }

    /**
     * The chosen notification sound's URI, or null for the app's own.
     */
    public String getNotificationTone(Context context) {
        return Prefs.with(context).getString("notification_tone", null);
    }

    private android.app.AlertDialog mockLocationDialog;

    /**
     * Asks the agent, over the screen in front, to turn off mock locations; stays until a real
     * fix comes.
     */
    public void showMockLocationDialog() {
        if (activity == null || activity.isFinishing() || (mockLocationDialog != null && mockLocationDialog.isShowing())) {
            return;
        }
        mockLocationDialog = new android.app.AlertDialog.Builder(activity).setMessage(R.string.mock_location_message)
                .setCancelable(false).show();
    }

    public void dismissMockLocationDialog() {
        if (mockLocationDialog != null && mockLocationDialog.isShowing()) {
            mockLocationDialog.dismiss();
        }
        mockLocationDialog = null;
    }

    /**
     * Shows a push over the screen in front, and hands it to that screen when it follows task
     * changes. Called on the push service's thread.
     */
    public void showNotification(final AppNotification appNotification) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                new TaskNotificationDialog(activity, appNotification).show();
                if (taskNotificationListener == activity) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(AppNotification.class.getName(), appNotification);
                    taskNotificationListener.onTaskStatusChanged(appNotification.getFlag(), bundle);
                }
            }
        });
    }
}
