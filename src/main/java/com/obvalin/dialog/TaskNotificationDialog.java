package com.obvalin.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obvalin.R;
import com.obvalin.model.AppNotification;

/**
 * Shows a task notification over the screen in front; its button dismisses it. At most one is
 * shown at a time.
 */
public class TaskNotificationDialog {

    private static TaskNotificationDialog shown;

    private final androidx.appcompat.app.AlertDialog dialog;

    public TaskNotificationDialog(Activity activity, AppNotification appNotification) {
        dialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setMessage(appNotification.getMessage())
                .setCancelable(false)
                .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        shown = null;
                    }
                })
                .create();
    }

    public void show() {
        dismissShown();
        shown = this;
        dialog.show();
    }

    /**
     * Dismisses the notification shown, if any.
     */
    public static void dismissShown() {
        if (shown != null && shown.dialog.isShowing()) {
            shown.dialog.dismiss();
        }
        shown = null;
    }

    /**
     * A screen that follows its tasks' changes.
     */
    public interface Listener {
        void onTaskStatusChanged(int type, Bundle bundle);
    }
}
