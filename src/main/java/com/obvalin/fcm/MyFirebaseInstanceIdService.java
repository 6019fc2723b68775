package com.obvalin.fcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obvalin.utility.Log;

/**
 * Source of the device's push token, as Firebase Messaging issues it.
 */
public class MyFirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseInstanceIdService";
    /**
     * A failure is told after this delay, so a caller that asks again on failure does not ask in
     * a tight loop.
     */
    private static final long RETRY_DELAY_MS = 5000;

    private MyFirebaseInstanceIdService() {
    }

    /**
     * Sets Firebase up from the app's resources when not yet done and asks it for the token; the callback gets it, or onFailure when none can be had.
     */
    public static void setCallback(Context context, final FCMTokenInterface callback) {
        try {
            FirebaseApp.initializeApp(context);
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        callback.onTokenReceived(task.getResult());
                    } else {
                        failLater(callback);
                    }
                }
            });
        } catch (IllegalStateException e) {
            Log.e(TAG, "Firebase is not set up: " + e.getMessage());
            failLater(callback);
        }
    }

    private static void failLater(final FCMTokenInterface callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onFailure();
            }
        }, RETRY_DELAY_MS);
    }
}
