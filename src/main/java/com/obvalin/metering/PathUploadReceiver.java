package com.obvalin.metering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Dependencies;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads the path the meter recorded (DatabaseMM) to the server: on the repeating
 * "com.mapmeter.UPLOAD_PATH" alarm, after each recorded segment, and before a status change on the
 * task screen, which then goes on with the change.
 */
public class PathUploadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MeteringService.UPLOAD_PATH.equals(intent.getAction())) {
            retrievePaths(context, false, null);
        }
    }

    /**
     * When the recorded path was last uploaded (ms); 0 before the first upload.
     */
    public static long getLastLocationUpdated(Context context) {
        return Long.parseLong(Prefs.with(context).getString("last_location_updated", "0"));
    }

    /**
     * Sends the recorded points not uploaded yet; "hit_in_progress" keeps a second upload from
     * starting while one runs. Offline, the points wait for a later upload. From the task screen,
     * the status change asked for then goes on, or the screen offers a retry when the server
     * failed.
     */
    public static void retrievePaths(Context context, boolean isPositive, String reason) {
        Prefs prefs = Prefs.with(context);
        if (prefs.getBoolean("hit_in_progress", false)) {
            return;
        }
        DatabaseMM database = DatabaseMM.getInstance(context);
        JSONArray path = database.getPathToUpload();
        if (path.length() == 0 || !NetworkUtils.isDeviceOnline(context)) {
            uploadEnded(context, path.length() == 0, false, isPositive, reason);
            return;
        }
        prefs.save("hit_in_progress", true);
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(context))
                .add("location", path)
                .build();
        RestClient.getApiInterface(context).updateFleetLocation(params.getMap()).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                boolean uploaded = response.body() != null
                        && !Codes.StatusCode.get(response.body().getStatus()).isError();
                if (uploaded) {
                    database.markPathUploaded(path);
                }
                uploadEnded(context, uploaded, !uploaded, isPositive, reason);
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                uploadEnded(context, false, true, isPositive, reason);
            }
        });
    }

    private static void uploadEnded(Context context, boolean uploaded, boolean failed, boolean isPositive, String reason) {
        Prefs.with(context).save("hit_in_progress", false);
        if (uploaded) {
            Prefs.with(context).save("last_location_updated", "" + System.currentTimeMillis());
        }
        if (context instanceof TaskDetailsActivity && !((TaskDetailsActivity) context).isFinishing()) {
            TaskDetailsActivity activity = (TaskDetailsActivity) context;
            activity.showLoading(false);
            activity.changeTaskStatus(isPositive, reason, failed);
        }
    }
}
