/*
 * Long-running service that keeps GPS distance tracking alive: each start takes a partial wake
 * lock, cancels any pending self-restart, starts the shared GpsDistanceCalculator and schedules a
 * repeating broadcast to PathUploadReceiver. On Android O and later onStartCommand makes it a
 * foreground service with notification 1450. When destroyed or when its task is removed, it saves
 * calculator state and, if either DatabaseMM or Prefs still records metering as "on", schedules a
 * one-shot alarm that restarts it a second later; otherwise it stops tracking, deletes the current
 * path and cancels the upload alarm. The restart alarm uses request code 1 and the upload alarm
 * 112, and the cancel methods rebuild matching intents to find them.
 */
package com.obvalin.metering;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;

public class MeteringService extends Service {

    public static final long ALARM_REPEAT_INTERVAL = 30000L;
    private static final String TAG = "MeteringService";
    public static final String UPLOAD_PATH = "com.mapmeter.UPLOAD_PATH";
    /**
     * Request code, target class and UPLOAD_PATH action together identify the upload
     * PendingIntent, so scheduling, lookup and cancel must all use the same three.
     */
    public static final int UPLOAD_PATH_PI_REQUEST_CODE = 112;


    /**
     * Static, so the channel object is built once per process and reused by later service
     * instances.
     */
    private static NotificationChannel notificationChannel = null;
    private PowerManager.WakeLock pWakeLock;


    public MeteringService() {
        Log.e(TAG, " instance created");
    }

    /**
     * Passes the total distance, last location time and total haversine distance saved in
     * preferences to getInstance, so Meter and this service reach the calculator the same way.
     */
    public static GpsDistanceCalculator gpsInstance(Context context) {
        return GpsDistanceCalculator.getInstance(context,
                GpsDistanceCalculator.getTotalDistanceFromSP(context),
                GpsDistanceCalculator.getLastLocationTimeFromSP(context),
                GpsDistanceCalculator.getTotalHaversineDistanceFromSP(context));
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart(Intent intent, int startid) {
        Log.e(TAG, "onStart");
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Releasing any lock from an earlier start before creating a new one keeps repeated starts
        // from stacking held locks in this instance.
        if (pWakeLock != null && pWakeLock.isHeld())
            pWakeLock.release();
        pWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OBVALIN");
        pWakeLock.acquire();
        // Clears a restart alarm that an earlier onDestroy may have set, so the running service is
        // not started again a second later.
        cancelAlarm();
        gpsInstance(this).start();
        // Rescheduled on every start; any existing upload alarm is cancelled first inside this
        // call.
        startUploadPathAlarm();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.e(TAG, "onStartCommand");
        // Answers the startForegroundService call that Meter makes on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService();
        }
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    // Schedules a restart of the service when its task is removed
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        Log.e(TAG, "onTaskRemoved");
        restartServiceViaAlarm();
    }


    public void startUploadPathAlarm() {
        Log.e(TAG, "startUploadPathAlarm");
        // With FLAG_NO_CREATE the lookup returns null when no matching PendingIntent exists, so
        // this tests for a live alarm without creating one.
        boolean isAlarmRunning = (PendingIntent.getBroadcast(this, UPLOAD_PATH_PI_REQUEST_CODE,
                new Intent(this, PathUploadReceiver.class).setAction(UPLOAD_PATH), PendingIntent.FLAG_NO_CREATE) != null);
        if (isAlarmRunning) {
            cancelUploadPathAlarm();
        }
        Intent intent = new Intent(this, PathUploadReceiver.class);
        intent.setAction(UPLOAD_PATH);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, UPLOAD_PATH_PI_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The first broadcast fires immediately because the trigger time is now; the interval
        // treats the mode's update frequency as seconds, so 30 becomes 30 000 ms.
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(), AppManager.getInstance().getLocationMode(this).getLocationUpdateFrequency() * 1000,
                pendingIntent);
    }


    public void cancelUploadPathAlarm() {
        Log.e(TAG, "cancelUploadPathAlarm");
        Intent intent = new Intent(this, PathUploadReceiver.class);
        intent.setAction(UPLOAD_PATH);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, UPLOAD_PATH_PI_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
        manager.cancel(pendingIntent);
        // Cancelling the PendingIntent as well removes it, so a later FLAG_NO_CREATE lookup finds
        // nothing.
        pendingIntent.cancel();
    }

    // Saves the state and, while metering is on, schedules a one-shot alarm to restart the service after a second;
    // otherwise stops tracking and clears the current path
    public void restartServiceViaAlarm() {
        Log.e(TAG, "restartServiceViaAlarm");
        try {
            // Kept in its own try so a failure while saving does not stop the restart decision
            // below.
            gpsInstance(this).saveState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String meterState = DatabaseMM.getInstance(this).getMeteringState();
            String meteringStatePref = Prefs.with(this).getString("meteringstate", "off");
            // Either store saying "on" is enough to keep metering alive.
            if ("on".equalsIgnoreCase(meterState) || "on".equalsIgnoreCase(meteringStatePref)) {
                Intent restartServiceIntent = new Intent(getApplicationContext(), getClass());
                restartServiceIntent.setPackage(getPackageName());
                // Request code 1 with FLAG_ONE_SHOT; cancelAlarm builds the same intent and code
                // to find and cancel this alarm.
                PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                // ELAPSED_REALTIME does not wake the device, so if it is asleep the restart waits
                // until it next wakes.
                alarmService.set(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 1000,
                        restartServicePendingIntent);
            } else {
                // Metering is off, so tracking is torn down instead of restarted.
                gpsInstance(this).stop();
                DatabaseMM.getInstance(this).deleteAllCurrentPathItems();
                cancelUploadPathAlarm();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    // Cancels the pending service restart alarm
    public void cancelAlarm() {
        Log.e(TAG, "cancelAlarm");
        try {
            Intent restartServiceIntent = new Intent(getApplicationContext(), getClass());
            restartServiceIntent.setPackage(getPackageName());
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
            if (alarmService != null) {
                alarmService.cancel(restartServicePendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        if (pWakeLock != null)
            pWakeLock.release();
        // Drops foreground status and removes its notification before the restart decision runs.
        stopForeground(true);
        restartServiceViaAlarm();
    }


    public void startForegroundService() {
        Intent notificationIntent = new Intent(this, LauncherActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationChannel == null) {
            notificationChannel = new NotificationChannel("metering_notification", "notification", NotificationManager.IMPORTANCE_HIGH);
        }
        String messageBody = getString(R.string.obvalin_agent_is_fetching_your_location);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            // Returns early when notification 1450 is already showing, so startForeground is not
            // called again for the same notification.
            for (StatusBarNotification notification : notifications) {
                if (notification.getId() == 1450) {
                    return;
                }
            }
        }
        // ID 1450 is the same one the loop above looks for, and the channel ID matches the channel
        // created above.
        startForeground(1450, new Notification.Builder(this)
                .setSmallIcon(R.mipmap.ic_notif)
                .setStyle(new Notification.BigTextStyle().bigText(messageBody))
                .setContentText(messageBody)
                .setContentIntent(pendingIntent)
                .setChannelId("metering_notification")
                .build());
    }
}
