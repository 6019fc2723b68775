package com.obvalin.dialog;

import android.app.Activity;
import android.widget.ProgressBar;

import com.obvalin.utility.Utils;

/**
 * App-wide blocking progress spinner: at most one is shown at a time.
 */
public class ProgressDialog {

    private static androidx.appcompat.app.AlertDialog dialog;

    private static Activity owner;

    private ProgressDialog() {
    }

    /**
     * Shows a spinner that the user cannot dismiss, replacing any one already shown.
     */
    public static void show(Activity activity) {
        dismiss();
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        int padding = Utils.convertDpToPixels(activity, 24);
        progressBar.setPadding(padding, padding, padding, padding);
        dialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setView(progressBar)
                .setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        owner = activity;
        dialog.show();
    }

    /**
     * Hides the spinner if one is shown.
     */
    public static void dismiss() {
        if (dialog != null && dialog.isShowing() && !owner.isDestroyed()) {
            dialog.dismiss();
        }
        dialog = null;
        owner = null;
    }
}
