package com.obvalin.retrofit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obvalin.appdata.Config;

import java.util.concurrent.Executor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client on the server that Config resolves for the current app mode.
 */
public class RestClient {

    private static Retrofit retrofit;

    /**
     * Responses are delivered on the main thread, as the screens update their views in them.
     */
    private static final Executor MAIN_THREAD = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static ApiInterface getApiInterface(Context context) {
        String serverUrl = Config.getServerUrl(context);
        // The client is rebuilt when the configured server changes.
        if (retrofit == null || !retrofit.baseUrl().toString().equals(serverUrl)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(serverUrl)
                    .callbackExecutor(MAIN_THREAD)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit.create(ApiInterface.class);
    }
}
