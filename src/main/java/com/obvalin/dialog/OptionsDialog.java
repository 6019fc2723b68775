/*
 * Builds a two-button question dialog from a Builder that holds a message, two button-label
 * resource ids and an optional listener. The constructor resolves the message, wires each button
 * so that it dismisses the dialog and then calls the matching listener method, and turns off
 * back-press and outside-tap cancelling. A typical chain is message, then the optional button
 * labels and listener, then build() and show().
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obvalin.R;

/**
 * Two-button question dialog. Without a message it asks "are you sure"; the buttons default to
 * OK and Cancel. A button press dismisses it and then tells the listener.
 */
public class OptionsDialog {

    private final androidx.appcompat.app.AlertDialog dialog;

    private OptionsDialog(final Builder builder) {
        // A null message, which is the state when neither message() overload was called, falls
        // back to the "are you sure" string. Passing message((String) null) after a string was set
        // also brings back this fallback.
        String message = builder.message != null
                ? builder.message : builder.activity.getString(R.string.are_you_sure_text);
        dialog = new androidx.appcompat.app.AlertDialog.Builder(builder.activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(builder.positiveResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The dismiss runs first, so the listener acts with the dialog already
                        // closed.
                        dialogInterface.dismiss();
                        if (builder.listener != null) {
                            // Both callbacks always receive requestCode 0 and a null bundle.
                            builder.listener.performPositiveAction(0, null);
                        }
                    }
                })
                .setNegativeButton(builder.negativeResId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        if (builder.listener != null) {
                            builder.listener.performNegativeAction(0, null);
                        }
                    }
                })
                .create();
        // Combined with setCancelable(false), only the two buttons can close the dialog.
        dialog.setCanceledOnTouchOutside(false);
    }

    public void show() {
        dialog.show();
    }

    /**
     * Told after a button was pressed and the dialog dismissed.
     */
    public interface Listener {
        void performPositiveAction(int requestCode, Bundle bundle);

        void performNegativeAction(int requestCode, Bundle bundle);
    }

    public static class Builder {

        private final Activity activity;
        private String message;
        /**
         * Label defaults: OK and Cancel. Each is replaced only by its own setter, so a caller may
         * change just one of them.
         */
        private int positiveResId = R.string.ok_text;
        private int negativeResId = R.string.cancel_text;
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder message(int resId) {
            // The resource is resolved to text at once, so this and message(String) overwrite the
            // same field, and whichever is called last wins.
            this.message = activity.getString(resId);
            return this;
        }

        public Builder positiveButton(int resId) {
            this.positiveResId = resId;
            return this;
        }

        public Builder negativeButton(int resId) {
            this.negativeResId = resId;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public OptionsDialog build() {
            return new OptionsDialog(this);
        }
    }
}
