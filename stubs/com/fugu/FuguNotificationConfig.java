// Stands in for the chat SDK's push handling; the chat service can't be had here, so a chat push is shown as a plain system notification.
package com.fugu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Map;

/**
 * Tells chat pushes from the app's own, and shows them.
 */
public class FuguNotificationConfig {

    private static final String CHANNEL = "chat";

    private int smallIcon = android.R.drawable.stat_notify_chat;
    private int largeIcon;
    private boolean soundEnabled;
    private int priority = NotificationCompat.PRIORITY_DEFAULT;

    /**
     * A chat push carries the "fugu" key in its data.
     */
    public boolean isFuguNotification(Map<String, String> data) {
        return data != null && data.containsKey("fugu");
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setLargeIcon(int largeIcon) {
        this.largeIcon = largeIcon;
    }

    public void setNotificationSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Posts the push's "message", under its "title", as a system notification.
     */
    public void showNotification(Context context, Map<String, String> data) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Chat", NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(smallIcon)
                .setContentTitle(data.containsKey("title") ? data.get("title") : context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(data.get("message"))
                .setPriority(priority)
                .setAutoCancel(true);
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }
        if (soundEnabled) {
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        }
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
