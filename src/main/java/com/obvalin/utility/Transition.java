package com.obvalin.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Screen navigation: starting activities and leaving the current one.
 */
public class Transition {

    private Transition() {
    }

    /**
     * Starts the activity with the extras; the current activity stays.
     */
    public static void transit(Activity activity, Class<?> target, Bundle extras) {
        transit(activity, target, false, extras);
    }

    /**
     * Starts the activity; finishes the current one when finishCurrent is true.
     */
    public static void transit(Activity activity, Class<?> target, boolean finishCurrent) {
        transit(activity, target, finishCurrent, null);
    }

    /**
     * Starts the activity with the extras; finishes the current one when finishCurrent is true.
     */
    public static void transit(Activity activity, Class<?> target, boolean finishCurrent, Bundle extras) {
        activity.startActivity(intentFor(activity, target, extras));
        if (finishCurrent) {
            activity.finish();
        }
    }

    public static void transitForResult(Activity activity, Class<?> target, int requestCode, Bundle extras) {
        activity.startActivityForResult(intentFor(activity, target, extras), requestCode);
    }

    /**
     * Finishes the activity; any result set before is delivered.
     */
    public static void exit(Activity activity) {
        activity.finish();
    }

    private static Intent intentFor(Activity activity, Class<?> target, Bundle extras) {
        Intent intent = new Intent(activity, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }
}
