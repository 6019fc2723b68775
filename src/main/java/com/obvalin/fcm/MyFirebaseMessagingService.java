/*
 * Handles each Firebase push. onMessageReceived passes the payload to resolvePushNotification,
 * then echoes the same "message" JSON to a server in one UDP datagram when the app allows it, but
 * only if resolving did not throw. Pushes recognised by FuguNotificationConfig are shown by that
 * library. The rest are parsed with Gson into an AppNotification whose flag decides whether to
 * change location tracking, update a screen, store the item or alert the user. Alerts follow
 * AppManager's app status: an in-app notification in the foreground, a system notification with
 * broadcast action buttons otherwise.
 */
package com.obvalin.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fugu.FuguNotificationConfig;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.obvalin.HomeActivity;
import com.obvalin.LauncherActivity;
import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.model.AppNotification;
import com.obvalin.receiver.NotificationReceiver;
import com.obvalin.utility.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getName();
    /**
     * Cached by sendNotification on its first post so clearNotification can reuse it; it stays
     * null until then, hence clearNotification's fallback to the system service.
     */
    private static NotificationManager notificationManager;
    /**
     * Overwritten with AppManager's status by each push that gets past the flag switch; being
     * public and static, it holds the last value seen by any instance.
     */
    public static Constants.AppStatus appStatus;
    /**
     * Built once per process on Android O and later and registered again on every post;
     * registering an existing channel id again does not change its importance.
     */
    private static NotificationChannel notificationChannel;
    /**
     * One config per service instance; resolvePushNotification sets its icons, sound and priority
     * again before each library notification.
     */
    FuguNotificationConfig fuguNotificationConfig = new FuguNotificationConfig();

    /**
     * Clear Notification
     *
     * @param context context
     */
    public static void clearNotification(Context context) {
        if (notificationManager != null)
            notificationManager.cancelAll();
        else
            ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both steps share one try, so an exception from parsing or routing also skips the UDP
        // report; the payload is still logged below.
        try {
            resolvePushNotification(remoteMessage);
            informServerViaUDP(remoteMessage.getData().get("message"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }
        Log.e(TAG, "Received a GCM: " + (remoteMessage.getData().get("message")));
    }


    /**
     * Sends the received push payload to the server over UDP
     *
     * @param message message
     */
    private void informServerViaUDP(final String message) {
        // The setting is read on every push, so turning UDP off takes effect from the next
        // message.
        if (!AppManager.getInstance().isUdpEnable(this)) return;
        DatagramSocket ds = null;
        try {
            JSONObject sendingObject = new JSONObject();
            sendingObject.put("device_type", Dependencies.ANDROID);
            sendingObject.put("fleet_id", Dependencies.getFleetId(getApplicationContext()));
            sendingObject.put("flag", 1);
            // The push text must be a JSON object; a null or non-object string throws here, the
            // catch below takes it and nothing is sent.
            sendingObject.put("data", new JSONObject(message));
            String startSend = sendingObject.toString();
            // Firebase calls onMessageReceived off the main thread, so this blocking send does not
            // run on the UI thread.
            ds = new DatagramSocket();
            InetAddress serverAddr = InetAddress.getByName("udp.relay-service.example");
            // Length and bytes both use the platform default charset, so they match; the whole
            // JSON goes out as a single datagram.
            int messageLength = startSend.getBytes().length;
            byte[] messageBytes = startSend.getBytes();
            DatagramPacket p = new DatagramPacket(messageBytes, messageLength, serverAddr, 8015);
            ds.send(p);
            Log.i("Message", "==" + startSend);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so a failed put, lookup or send does not leave the socket open.
            if (ds != null) {
                ds.close();
            }
        }
    }


    /**
     * Resolves Notification
     *
     * @param remoteMessage push message
     */
    private void resolvePushNotification(RemoteMessage remoteMessage) throws Exception {
        String message = remoteMessage.getData().get("message");
        Log.e(TAG, "Message: " + message);
        // Library messages are shown by FuguNotificationConfig and return early, so they never
        // reach flag handling, saving or the app status check.
        if (fuguNotificationConfig.isFuguNotification(remoteMessage.getData())) {
            fuguNotificationConfig.setSmallIcon(R.mipmap.ic_notif);
            fuguNotificationConfig.setLargeIcon(R.mipmap.ic_launcher);
            fuguNotificationConfig.setNotificationSoundEnabled(true);
            fuguNotificationConfig.setPriority(NotificationCompat.PRIORITY_HIGH);
            fuguNotificationConfig.showNotification(getApplicationContext(), remoteMessage.getData());
            return;
        }
        // Gson returns null for a null message, so the next line throws and the caller's catch
        // ends processing of this push.
        AppNotification appNotification = (new Gson()).fromJson(message, AppNotification.class);
        // Receipt time as epoch milliseconds in a string, set before any save so stored copies
        // carry it.
        appNotification.setArrived_at(Long.toString(System.currentTimeMillis()));
        int flag = appNotification.getFlag();
        Log.e(TAG, "flag: " + flag);
        // Flags 9, 10 and 14 stop here after their side effect; 15 updates the verification screen
        // and then continues; every other flag goes straight on.
        switch (flag) {
            case 9:
                return;
            case 10:
                AppManager.getInstance().restartLocationUpdateService(getApplicationContext());
                return;
            case 14:
                AppManager appManager = AppManager.getInstance();
                appManager.setLocationMode(getApplicationContext(), appNotification.getBattery_usage());
                Constants.LocationMode locationMode = Constants.LocationMode.getLocationMode(appNotification.getBattery_usage());
                // Example: a battery_usage mapping to FOREGROUND_MODE stores the mode but does not
                // restart the location service; any other mode restarts it so the new mode
                // applies.
                if (locationMode != Constants.LocationMode.FOREGROUND_MODE)
                    appManager.restartLocationUpdateService(getApplicationContext());
                return;
            case 15:
                Activity activity = AppManager.getInstance().getActivity();
                if (activity instanceof VerificationActivity)
                    ((VerificationActivity) activity).updateRegistrationStatus(appNotification);
                break;
        }
        Log.e(TAG, "not return: " + flag);
        // A new task (flag 2) leaves the cached offers behind, so the offers screen fetches them.
        if (flag == 2)
            AppManager.getInstance().setGlobalNewTaskData(null);
        // Only these three flags are written to the database, and the home badge is refreshed
        // right after so it can count the new row.
        if (flag == 2 || flag == 6 || flag == 4) {
            appNotification.saveToDatabase(getApplicationContext());
            final Activity activity = AppManager.getInstance().getActivity();
            if (activity instanceof HomeActivity)
                ((HomeActivity) activity).manageNotificationBadge();
        }
        appStatus = AppManager.getInstance().getAppStatus();
        // A null status takes the no-UI path, which may change fleet availability or post a system
        // notification; a status other than the two cases below shows nothing.
        if (appStatus == null) {
            resolveNotificationAction(appNotification);
        } else {
            switch (appStatus) {
                case IN_FOREGROUND:
                    analyseNotification(appNotification);
                    break;
                case IN_BACKGROUND:
                    sendNotification(appNotification);
                    break;
            }
        }
    }


    /**
     * Analyzes Notification
     *
     * @param appNotification Notification Object
     */
    private void analyseNotification(AppNotification appNotification) {
        AppManager appManager = AppManager.getInstance();
        Activity activity = appManager.getActivity();
        // While the launcher screen is up, a system notification is used instead of the in-app
        // one.
        if (activity instanceof LauncherActivity)
            sendNotification(appNotification);
        else {
            // Flag 8 is shown in-app without sound; every other flag also vibrates and plays the
            // tone.
            if (appNotification.getFlag() != 8)
                ringtone();
            appManager.showNotification(appNotification);
        }
    }


    /**
     * Resolves Notification Action
     *
     * @param appNotification appNotification
     */
    private void resolveNotificationAction(AppNotification appNotification) {
        switch (appNotification.getFlag()) {
            case 7:
                AppManager appManager = AppManager.getInstance();
                // Availability is true only when is_available is exactly 1; any other value marks
                // the fleet unavailable.
                appManager.setFleetStatus(getApplicationContext(), appNotification.getIs_available() == 1);
                break;
            case 8:
                break;
            default:
                sendNotification(appNotification);
        }
    }


    /**
     * Sends Notification
     *
     * @param appNotification app Notification
     */
    public void sendNotification(AppNotification appNotification) {
        // All three intents carry the same parcel under NotificationReceiver's class name as the
        // key.
        Bundle bundle = new Bundle();
        bundle.putParcelable(NotificationReceiver.class.getName(),appNotification);
        Intent intentOnNotification = getNotificationIntent();
        intentOnNotification.putExtras(bundle);
        Intent intentOnDecline = getNotificationIntent();
        intentOnDecline.setAction("decline");
        intentOnDecline.putExtras(bundle);
        Intent intentOpenApp = getNotificationIntent();
        intentOpenApp.setAction("open");
        intentOpenApp.addCategory(Intent.CATEGORY_LAUNCHER);
        intentOpenApp.putExtras(bundle);
        // accept_button picks the main button: 0 acknowledge, 1 accept, 2 ok; any other value
        // leaves the action null, so addAction skips that button.
        if (appNotification.getAccept_button() == 0) {
            intentOnNotification.setAction("acknowledge");
        } else if (appNotification.getAccept_button() == 1) {
            intentOnNotification.setAction("accept");
        } else if (appNotification.getAccept_button() == 2) {
            intentOnNotification.setAction("ok");
        }
        // Flag 8 never yields a system notification or a saved copy; the intents built above are
        // dropped.
        if (appNotification.getFlag() == 8)
            return;
        Context context = getApplicationContext();

        // Flag 1 is shown but not stored; flag 16 is stored and then
        // AppNotification.resetNotification is called.
        if (appNotification.getFlag() != 1)
            appNotification.saveToSharedPreferences(context);
        if (appNotification.getFlag() == 16)
            AppNotification.resetNotification(context);
        // The user's setting is checked after saving, so with notifications off the stored copy is
        // still kept.
        boolean showNotification = AppManager.getInstance().getSetting(context, Keys.Setting.NOTIFICATIONS);
        if (!showNotification)
            return;
        String notificationText = appNotification.getMessage();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed id of 0 means each post replaces the previous notification rather than stacking.
        int notificationId = 0;
        Intent mNotifyingIntent = new Intent(this, LauncherActivity.class);
        mNotifyingIntent.setAction(Intent.ACTION_MAIN);
        // Sent on every post that passes the setting check, before any tap, so listeners reload
        // their data straight away.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("refresh_data"));
        mNotifyingIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping the body opens LauncherActivity through a MAIN/LAUNCHER intent; the notification
        // data reaches the receiver only through the action buttons.
        PendingIntent pending_intent_click = PendingIntent.getActivity(this, notificationId, mNotifyingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_notif)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                .setContentText(notificationText);
        notificationBuilder.setContentIntent(pending_intent_click);
        // The receiver's intents are the notification's buttons; decline only beside accept.
        addAction(notificationBuilder, intentOnNotification, 1);
        if (appNotification.getAccept_button() == 1)
            addAction(notificationBuilder, intentOnDecline, 2);
        addAction(notificationBuilder, intentOpenApp, 3);

        // Setting 0 gives the pattern {0, 3000}: start at once and vibrate for 3000 ms; any other
        // value uses the system default vibration.
        if (AppManager.getInstance().getNotificationVibration(getApplicationContext()) == 0) {
            long pattern[] = {0, 3000};
            notificationBuilder.setVibrate(pattern);
        } else
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        String tone_path = AppManager.getInstance().getNotificationTone(getApplicationContext());
        // With no chosen tone, falls back to the bundled raw sound through an android.resource URI
        // built from the package name and resource id.
        if (tone_path == null) {
            tone_path = "android.resource://" + getPackageName() + "/" + R.raw.sound_notfication;
        }
        notificationBuilder.setSound(Uri.parse(tone_path));
        // Android O and later require a channel for the notification to be shown; on those
        // versions the channel's importance governs how it alerts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "notification_channel";
            if (notificationChannel == null)
                notificationChannel = new NotificationChannel(CHANNEL_ID,
                        "notification",
                        NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder.setChannelId(CHANNEL_ID);
        }
        Notification notification = notificationBuilder.build();
        // Auto-cancel removes the notification when tapped; with the repeat setting on, the
        // insistent flag repeats the sound until it is cancelled or the shade is opened.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (AppManager.getInstance().getSetting(context, Keys.Setting.REPEAT_NOTIFICATIONS))
            notification.flags |= Notification.FLAG_INSISTENT;
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notificationManager.notify(notificationId, notification);
    }


    /**
     * Plays sound when notification comes in forground
     */
    public void ringtone() {
        try {
            // Posted to the main looper so MediaPlayer and the nested Handler below run on a
            // thread that has a Looper.
            Handler handler = new Handler(getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

                        // Vibrates for 1000 ms; the delayed task cancels any vibration still
                        // running.
                        if (vibrator != null)
                            vibrator.vibrate(1000);
                        Log.v("Start play", "Play");
                        String tone_path = AppManager.getInstance().getNotificationTone(getApplicationContext());
                        if (tone_path == null) {
                            tone_path = "android.resource://" + getPackageName() + "/" + R.raw.sound_notfication;
                        }
                        // create returns null when the tone cannot be loaded, so start throws and
                        // the catch below skips the sound for this push.
                        final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), Uri.parse(tone_path));
                        mp.start();
                        // The no-argument Handler binds to the main looper this runs on; after
                        // 2000 ms the player is stopped and released, so a longer tone is cut off.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mp.stop();
                                mp.release();
                                if(vibrator!=null)
                                    vibrator.cancel();
                            }
                        }, 2000);
                        Log.v("Play", "Play");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Get modified notification intent.
     *
     * @return modified notification intent.
     */
    private Intent getNotificationIntent() {
        // Each call returns a new intent, so setting one intent's action leaves the others
        // unchanged.
        Intent notificationIntent = new Intent(this, NotificationReceiver.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return notificationIntent;
    }


    /**
     * Attaches the NotificationReceiver intent as a button titled after its action.
     */
    private void addAction(NotificationCompat.Builder builder, Intent intent, int requestCode) {
        String action = intent.getAction();
        if (action == null)
            return;
        // Example: action "decline" gives R.string.action_decline; "open" or any unlisted action
        // falls through to R.string.action_open.
        int title = action.equals("accept") ? R.string.action_accept : action.equals("decline") ? R.string.action_decline
                : action.equals("acknowledge") ? R.string.action_acknowledge : action.equals("ok") ? R.string.ok_text : R.string.action_open;
        builder.addAction(0, getString(title), PendingIntent.getBroadcast(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }


    /**
     * Schedules removal of the notification whose id equals the job id after timer seconds; a
     * timer of 0 schedules nothing.
     */
    private void setTimer(final AppNotification appNotification) {
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (appNotification.getTimer() != 0) {
                        // Seconds become milliseconds through a long multiply, so 30 gives 30000
                        // ms without int overflow; ticks are ignored and only onFinish acts.
                        new CountDownTimer(appNotification.getTimer() * 1000L, 1000) {
                            @Override
                            public void onTick(long l) {

                            }

                            @Override
                            public void onFinish() {
                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                notificationManager.cancel(appNotification.getJob_id());
                            }
                        }.start();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
