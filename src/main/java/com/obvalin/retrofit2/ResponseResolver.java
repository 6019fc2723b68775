package com.obvalin.retrofit2;

import android.app.Activity;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.ProgressDialog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Resolves a call's answer into success or failure. The server's error statuses are failures;
 * every other status reaches success, where the screen may look at it. An expired session ends
 * the session.
 */
public abstract class ResponseResolver<T> implements Callback<T> {

    private final Activity activity;
    private final boolean showLoading;
    private final boolean showError;

    public ResponseResolver(Activity activity) {
        this(activity, false, false);
    }

    /**
     * @param showLoading shows the progress dialog until the answer arrives
     * @param showError   shows a failure's message in an alert
     */
    public ResponseResolver(Activity activity, boolean showLoading, boolean showError) {
        this.activity = activity;
        this.showLoading = showLoading;
        this.showError = showError;
        if (showLoading) {
            ProgressDialog.show(activity);
        }
    }

    public abstract void success(T t);

    public abstract void failure(APIError error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        hideLoading();
        T body = response.body();
        if (body == null) {
            resolveFailure(new APIError(response.code(), response.message()));
            return;
        }
        if (body instanceof CommonResponse) {
            CommonResponse commonResponse = (CommonResponse) body;
            Codes.StatusCode statusCode = Codes.StatusCode.get(commonResponse.getStatus());
            if (statusCode == Codes.StatusCode.INVALID_ACCESS_TOKEN) {
                AppManager.getInstance().invalidateSession(activity, true);
                return;
            }
            if (statusCode.isError()) {
                resolveFailure(new APIError(commonResponse.getStatus(), commonResponse.getMessage()));
                return;
            }
        }
        success(body);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        hideLoading();
        resolveFailure(new APIError(Codes.StatusCode.NETWORK_ERROR.code,
                activity.getString(R.string.not_connected_to_internet_text)));
    }

    private void resolveFailure(APIError error) {
        if (showError && !activity.isFinishing()) {
            new AlertDialog.Builder(activity).message(error.getMessage()).build().show();
        }
        failure(error);
    }

    private void hideLoading() {
        if (showLoading) {
            ProgressDialog.dismiss();
        }
    }
}
