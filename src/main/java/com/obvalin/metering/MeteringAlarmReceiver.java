/*
 * Handles a periodic CHECK_LOCATION broadcast that grades how stale the GPS fix is and stores the
 * grade as a GpsState ordinal under "gps_state" in Prefs. The age comes from
 * GpsDistanceCalculator.lastGoodLocationTime and is compared against thresholds of 2, 3.5 and 6
 * minutes; in the 2 to 6 minute range it can also ask the calculator to refresh its location
 * fetchers. Separately, lastLocationTime, written only by cancelNotification, drives an ongoing
 * warning notification once it is five or more minutes old. That field is static process state, so
 * it reads 0 after a process restart and the notification check is skipped until
 * cancelNotification runs again.
 */
package com.obvalin.metering;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.metering.datastructure.GpsState;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;

/**
 * This is the alarm to check is location is being updated or not. If location is not being updated,
 * it will notify user accordingly.
 */
public class MeteringAlarmReceiver extends BroadcastReceiver {
    /**
     * One fixed ID lets cancelNotification remove what sendNotification posts, and a repeated post
     * replaces the earlier one instead of adding another.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final long MINUTE = 60 * 1000;
    private static final String CHECK_LOCATION = "com.mapmeter.CHECK_LOCATION";
    private static final long MAX_TIME_BEFORE_LOCATION_UPDATE = 2 * MINUTE;
    private static final long HALF_MINUTE = 30 * 1000;

    /**
     * Zero means cancelNotification has not run in this process, which makes onReceive skip the
     * notification check.
     */
    private static long lastLocationTime = 0L;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (CHECK_LOCATION.equals(intent.getAction())) {
                // If lastGoodLocationTime is still 0 this difference is the whole current epoch
                // time, which falls into the six-minute branch.
                long timeSinceLastGoodLocation = System.currentTimeMillis() - GpsDistanceCalculator.lastGoodLocationTime;
                if (lastLocationTime > 0) {
                    long timeSinceLastLocation = (System.currentTimeMillis() - lastLocationTime);
                    Log.i("Time difference", "==" + timeSinceLastLocation);
                    if (timeSinceLastLocation >= 5 * MINUTE) {
                        sendNotification(context);
                    }
                }
                // Bands are tested from the largest gap down, with strict comparisons below six
                // minutes: 150 000 ms is over 120 000 but not over 210 000, giving TWO_LESS_FOUR;
                // 240 000 ms is over 120 000 + 90 000 = 210 000, giving GREATER_FOUR; exactly 120
                // 000 gives ZERO_TWO.
                if (timeSinceLastGoodLocation >= 6 * MINUTE) {
                    Prefs.with(context).save("gps_state", GpsState.GREATER_SIX.getOrdinal());
                    // Moving the time to now and persisting it restarts the clock, so the
                    // following ticks grade from zero instead of staying in GREATER_SIX.
                    GpsDistanceCalculator.lastGoodLocationTime = System.currentTimeMillis();
                    GpsDistanceCalculator.saveLastLocationTimeToSP(context, GpsDistanceCalculator.lastGoodLocationTime);
                } else if (timeSinceLastGoodLocation > MAX_TIME_BEFORE_LOCATION_UPDATE + 3 * HALF_MINUTE) {
                    // The refresh is skipped only when the previous tick stored TWO_LESS_FOUR,
                    // since that band has just refreshed; on later ticks in this band the stored
                    // value is GREATER_FOUR, so it refreshes every tick.
                    if (Prefs.with(context).getInt("gps_state", GpsState.ZERO_TWO.getOrdinal()) != GpsState.TWO_LESS_FOUR.getOrdinal()) {
                        GpsDistanceCalculator.gpsLocationUpdate.refreshLocationFetchers(context);
                    }
                    Prefs.with(context).save("gps_state", GpsState.GREATER_FOUR.getOrdinal());
                } else if (timeSinceLastGoodLocation > MAX_TIME_BEFORE_LOCATION_UPDATE) {
                    // Refreshes on every tick while the gap stays between 2 and 3.5 minutes.
                    GpsDistanceCalculator.gpsLocationUpdate.refreshLocationFetchers(context);
                    Prefs.with(context).save("gps_state", GpsState.TWO_LESS_FOUR.getOrdinal());
                } else {
                    Prefs.with(context).save("gps_state", GpsState.ZERO_TWO.getOrdinal());
                }
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed so the broadcast finishes normally.
            e.printStackTrace();
        }
    }

    /**
     * Posts only when the fleet status is true and the location mode is anything but
     * FOREGROUND_MODE; otherwise nothing happens.
     */
    public static void sendNotification(Context context) {

        AppManager appManager = AppManager.getInstance();
        if (appManager.getFleetStatus(context)) {
            if (appManager.getLocationMode(context) != Constants.LocationMode.FOREGROUND_MODE) {
                String notMessage = context.getString(R.string.error_in_fetching_locations_message);
                Intent intent = new Intent(context.getApplicationContext(), LauncherActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Tapping the notification opens LauncherActivity in a new task, as a launcher
                // start would.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.mipmap.ic_notif)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notMessage))
                        .setColor(ContextCompat.getColor(context, R.color.caution_red))
                        .setContentText(notMessage);
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // notificationID allows you to update the notification later on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String NOTIFICATION_CHANNEL_ID = "some_id";
                    String channelDescription = "notification";
                    int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
                    NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelDescription, importance);
                    if (mNotificationManager != null) {
                        mNotificationManager.createNotificationChannel(notificationChannel);
                    }
                    mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
                } else {
                    mBuilder.setContentTitle(context.getString(R.string.app_name));
                }
                mBuilder.setContentIntent(pendingIntent);
                Notification notification = mBuilder.build();
                // Assigning flags replaces whatever the builder set with FLAG_ONGOING_EVENT alone,
                // so the user cannot swipe it away and it stays until cancelNotification.
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }
    }

    public static void cancelNotification(Context context) {
        // Recording now restarts the five-minute countdown that onReceive checks before posting
        // again.
        lastLocationTime = System.currentTimeMillis();
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

}
