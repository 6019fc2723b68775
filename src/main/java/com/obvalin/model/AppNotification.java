package com.obvalin.model;

import android.app.NotificationManager;
import android.content.Context;

import com.obvalin.database.NotificationOperations;
import com.obvalin.utility.Prefs;

/**
 * A push message from the server (the JSON of its "message" data key). The flag tells its kind.
 */
public class AppNotification extends GsonParcelable {

    public static final Creator<AppNotification> CREATOR = creator(AppNotification.class);

    private int flag;
    private String message;
    private int job_id;
    private String arrived_at;
    private int battery_usage;
    private int is_available;
    private int accept_button;
    private int timer;
    private int registration_status;
    private String admin_action_message;

    public int getFlag() {
        return flag;
    }

    public String getMessage() {
        return message;
    }

    public int getJob_id() {
        return job_id;
    }

    public void setArrived_at(String arrived_at) {
        this.arrived_at = arrived_at;
    }

    /**
     * The location mode the server sets (Constants.LocationMode).
     */
    public int getBattery_usage() {
        return battery_usage;
    }

    public int getIs_available() {
        return is_available;
    }

    /**
     * Which buttons the task notification offers: 0, 1 or 2.
     */
    public int getAccept_button() {
        return accept_button;
    }

    /**
     * Seconds the notification stays up.
     */
    public int getTimer() {
        return timer;
    }

    public int getRegistration_status() {
        return registration_status;
    }

    public String getAdmin_action_message() {
        return admin_action_message;
    }

    public String getArrived_at() {
        return arrived_at;
    }

    /**
     * Keeps the notification in the device's list of notifications.
     */
    public void saveToDatabase(Context context) {
        new NotificationOperations(context).insertNotification(this);
    }

    private static final String LAST_NOTIFICATION = "last_notification";

    /**
     * Keeps this as the last notification posted to the system.
     */
    public void saveToSharedPreferences(Context context) {
        Prefs.with(context).save(LAST_NOTIFICATION, this);
    }

    /**
     * Forgets the last notification and takes the posted ones off the system tray.
     */
    public static void resetNotification(Context context) {
        Prefs.with(context).save(LAST_NOTIFICATION, (String) null);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
