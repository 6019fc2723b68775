/*
 * Builds a fixed yes/no confirmation dialog whose message is always the status-change prompt, and
 * forwards the chosen answer to an optional listener. The Builder carries only the activity and
 * the listener. Callers call build() and then show(); the dialog cannot be cancelled by back
 * press, so one of the two buttons has to be pressed.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obvalin.R;

/**
 * Asks the agent to confirm a task's status change. Either button dismisses it and then tells
 * the listener.
 */
public class ConfirmationDialog {

    private final androidx.appcompat.app.AlertDialog dialog;

    private ConfirmationDialog(final Builder builder) {
        dialog = new androidx.appcompat.app.AlertDialog.Builder(builder.activity)
                .setMessage(R.string.confirm_status_change_text)
                .setCancelable(false)
                .setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // There is no explicit dismiss here; the AlertDialog closes itself when
                        // one of its standard buttons is pressed, before or while this handler
                        // runs.
                        if (builder.listener != null) {
                            // Both callbacks always receive purpose 0 and a null bundle.
                            builder.listener.performPositiveAction(0, null);
                        }
                    }
                })
                .setNegativeButton(R.string.no_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (builder.listener != null) {
                            builder.listener.performNegativeAction(0, null);
                        }
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    public interface Listener {
        void performPositiveAction(int purpose, Bundle bundle);

        void performNegativeAction(int purpose, Bundle bundle);
    }

    public static class Builder {

        private final Activity activity;
        /**
         * Optional; when it is null, both buttons only close the dialog.
         */
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public ConfirmationDialog build() {
            return new ConfirmationDialog(this);
        }
    }
}
