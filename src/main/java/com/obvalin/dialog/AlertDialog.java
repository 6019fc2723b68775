/*
 * Wraps an AppCompat alert dialog showing a message and a single button, built through the nested
 * Builder, whose build() hands itself to the private constructor. Back press and taps outside are
 * both disabled, so only the button or a call to dismiss() closes it. Callers chain the Builder
 * setters, call build(), then show().
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obvalin.R;

/**
 * One-button message dialog. Pressing the button dismisses it and then tells the listener.
 */
public class AlertDialog {

    private final androidx.appcompat.app.AlertDialog dialog;

    private AlertDialog(final Builder builder) {
        dialog = new androidx.appcompat.app.AlertDialog.Builder(builder.activity)
                .setMessage(builder.message)
                .setCancelable(false)
                .setPositiveButton(builder.buttonResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The dismiss runs before the listener, so the dialog is already closed by
                        // the time the listener acts.
                        dialogInterface.dismiss();
                        if (builder.listener != null) {
                            // The purpose is always 0 and the bundle always null, so these
                            // arguments do not tell one alert from another.
                            builder.listener.performPostAlertAction(0, null);
                        }
                    }
                })
                .create();
        // Together with setCancelable(false), this leaves the button as the only way for the user
        // to close the dialog.
        dialog.setCanceledOnTouchOutside(false);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Told after the button was pressed and the dialog dismissed.
     */
    public interface Listener {
        void performPostAlertAction(int purpose, Bundle bundle);
    }

    public static class Builder {

        private final Activity activity;
        private String message;
        /**
         * Stays the OK string unless button(int) replaces it; the value is a string resource id,
         * not text.
         */
        private int buttonResId = R.string.ok_text;
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Text of the button; "OK" when not set.
         */
        public Builder button(int resId) {
            this.buttonResId = resId;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public AlertDialog build() {
            return new AlertDialog(this);
        }
    }
}
