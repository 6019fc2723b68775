package com.obvalin.appdata;

/**
 * Status codes that the server answers with, and the one the app gives a call that never reached
 * it.
 */
public class Codes {

    public enum StatusCode {
        ACTION_COMPLETE(200, false),
        SHOW_ERROR_MESSAGE(201, true),
        PARAMETER_MISSING(100, true),
        INVALID_ACCESS_TOKEN(101, true),
        PICK_UP_INCOMPLETE(409, false),
        TASK_DELETED(410, false),
        ERROR_IN_EXECUTION(500, true),
        NETWORK_ERROR(0, true),
        UNKNOWN(-1, true);

        public final int code;
        private final boolean error;

        StatusCode(int code, boolean error) {
            this.code = code;
            this.error = error;
        }

        public boolean isError() {
            return error;
        }

        /**
         * Never null: a code the app does not know is UNKNOWN.
         */
        public static StatusCode get(int code) {
            for (StatusCode statusCode : values()) {
                if (statusCode.code == code) {
                    return statusCode;
                }
            }
            return UNKNOWN;
        }
    }
}
