/*
 * Handles a notification action: dismisses notification 0, then either opens LauncherActivity or
 * turns the action into a task status and sends it through changeJobStatus. goAsync keeps the
 * broadcast alive until the call ends, and any response triggers a local "refresh_data" broadcast.
 */
package com.obvalin.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obvalin.LauncherActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.AppNotification;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.RestClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Does what a push notification's action names: "accept", "decline" and "acknowledge" send that
 * status of the notification's task to the server, "open" opens the app, "ok" only closes the
 * notification. Each closes the notification.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
        AppNotification notification = intent.getParcelableExtra(NotificationReceiver.class.getName());
        // A null action becomes "null", which matches nothing and ends at the status check below.
        String action = String.valueOf(intent.getAction());
        if (action.equals("open")) {
            // FLAG_ACTIVITY_NEW_TASK is required when a receiver's context starts an activity.
            context.startActivity(new Intent(context, LauncherActivity.class).setAction(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        Constants.TaskStatus status = action.equals("accept") ? Constants.TaskStatus.ACCEPTED
                : action.equals("decline") ? Constants.TaskStatus.DECLINED
                : action.equals("acknowledge") ? Constants.TaskStatus.ACKNOWLEDGED : null;
        // "ok", unknown actions, a missing notification extra or job id 0 stop here with only the
        // dismissal done.
        if (status == null || notification == null || notification.getJob_id() == 0) {
            return;
        }
        // The application context is kept because the callback runs after onReceive has returned.
        final Context appContext = context.getApplicationContext();
        // finish must run on both callback paths, or the broadcast stays pending.
        final PendingResult result = goAsync();
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(appContext))
                .add("job_id", notification.getJob_id())
                .add("job_status", status.value)
                .build();
        RestClient.getApiInterface(appContext).changeJobStatus(params.getMap()).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                // Sent on any HTTP response, including error codes; a network failure sends no
                // refresh.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("refresh_data"));
                result.finish();
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                result.finish();
            }
        });
    }
}
