/*
 * Holds the enums that the app maps server numbers and internal states onto. The lookups in
 * LocationMode and TaskStatus scan values() in order and fall back to a default for an unknown
 * number instead of returning null, so callers always get a constant. AppManager picks the
 * LocationMode from the stored battery_usage setting to pace the meter.
 */
package com.obvalin.appdata;

import android.content.Context;

import com.obvalin.R;

/**
 * The app's fixed sets of values.
 */
public class Constants {

    /**
     * State of an item's save or upload; the message is shown after the item's name.
     */
    public enum ActionEvent {
        /**
         * The message is empty, so nothing follows the item's name.
         */
        NONE(""),
        UPDATING("updating"),
        SUCCESSFUL("saved"),
        FAILED("failed"),
        UPLOADING("uploading"),
        SUCCESSFULLY_UPLOADED("uploaded");

        private final String message;

        ActionEvent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Set by AppManager when the screen in front resumes or pauses.
     */
    public enum AppStatus {
        IN_FOREGROUND,
        IN_BACKGROUND
    }

    public enum FileType {
        LOG_FILE
    }

    public enum LoginStatus {
        SUCCESS,
        NO_INTERNET,
        PLAY_SERVICES_UNAVAILABLE,
        NO_DEVICE_TOKEN
    }

    public enum StatusDescription {
        NO_INTERNET(R.string.not_connected_to_internet_text);

        private final int messageResourceId;

        StatusDescription(int messageResourceId) {
            this.messageResourceId = messageResourceId;
        }

        public String getMessage(Context context) {
            return context.getString(messageResourceId);
        }
    }

    /**
     * How often the meter takes a location fix and uploads the path, both in seconds. The
     * server's battery_usage value picks the mode.
     */
    public enum LocationMode {
        /**
         * In every mode the upload interval is twice the fix interval; for example, balanced takes
         * a fix every 15 s and uploads every 30 s.
         */
        FOREGROUND_MODE(0, 5, 10),
        BALANCED_MODE(1, 15, 30),
        POWER_SAVING_MODE(2, 30, 60);

        private final int batteryUsage;
        private final int locationRefreshFrequency;
        private final int locationUpdateFrequency;

        LocationMode(int batteryUsage, int locationRefreshFrequency, int locationUpdateFrequency) {
            this.batteryUsage = batteryUsage;
            this.locationRefreshFrequency = locationRefreshFrequency;
            this.locationUpdateFrequency = locationUpdateFrequency;
        }

        public int getLocationRefreshFrequency() {
            return locationRefreshFrequency;
        }

        public int getLocationUpdateFrequency() {
            return locationUpdateFrequency;
        }

        /**
         * Unknown values fall back to FOREGROUND_MODE, the most frequent mode. For example, 5
         * gives a fix every 5 s, unlike the balanced mode AppManager uses when nothing is stored.
         */
        public static LocationMode getLocationMode(int batteryUsage) {
            for (LocationMode mode : values()) {
                if (mode.batteryUsage == batteryUsage) {
                    return mode;
                }
            }
            return FOREGROUND_MODE;
        }
    }

    public enum RelatedTaskType {
        SINGLE(0);

        public final int value;

        RelatedTaskType(int value) {
            this.value = value;
        }
    }

    /**
     * Where a task offer stands in its linked group, for the line drawn beside it; a task in the
     * middle keeps 0.
     */
    public enum TASK_LINKING_STATUS {
        /**
         * Values start at 1, so the 0 kept by a task in the middle of a group differs from every
         * constant.
         */
        ONLY_TASK(1),
        FIRST_TASK(2),
        LAST_TASK(3);

        public final int status;

        TASK_LINKING_STATUS(int status) {
            this.status = status;
        }
    }

    /**
     * A task's job_status. NONE (-1) stands for "no further status".
     */
    public enum TaskStatus {
        /**
         * NONE reuses the assigned color with an empty label, so a missing status shows as blank
         * text.
         */
        NONE(-1, R.color.status_assigned, R.string.empty),
        ASSIGNED(0, R.color.status_assigned, R.string.status_assigned),
        STARTED(1, R.color.status_started, R.string.status_started),
        SUCCESSFUL(2, R.color.status_successful, R.string.status_successful),
        FAILED(3, R.color.status_failed, R.string.status_failed),
        ARRIVED(4, R.color.status_arrived, R.string.status_arrived),
        /**
         * DECLINED, FAILED and CANCELED share one color but keep their own labels.
         */
        DECLINED(5, R.color.status_failed, R.string.status_declined),
        ACCEPTED(7, R.color.status_accepted, R.string.status_accepted),
        ACKNOWLEDGED(8, R.color.status_accepted, R.string.status_acknowledged),
        CANCELED(9, R.color.status_failed, R.string.status_canceled);

        public final int value;
        public final int colorResourceId;
        public final int passiveResourceId;

        TaskStatus(int value, int colorResourceId, int passiveResourceId) {
            this.value = value;
            this.colorResourceId = colorResourceId;
            this.passiveResourceId = passiveResourceId;
        }

        /**
         * Scans values() in order; any number without a constant, such as 6 or 10, maps to NONE.
         */
        public static TaskStatus get(int value) {
            for (TaskStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return NONE;
        }
    }

    public enum TaskType {
        PICK_UP(0),
        DELIVERY(1);

        public final int value;

        TaskType(int value) {
            this.value = value;
        }
    }
}
