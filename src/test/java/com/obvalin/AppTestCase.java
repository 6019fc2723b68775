package com.obvalin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.model.LoginData;
import com.obvalin.model.Task;
import com.obvalin.utility.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the backend stand-in on a free local port, reached through Config's
 * MANUAL mode.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static final String EMAIL = "agent@example.com";
    protected static final String PASSWORD = "secret123";

    protected BackendServer server;
    protected Context context;
    private NetworkInfo network;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        context = RuntimeEnvironment.getApplication();
        Prefs.with(context).save("obvalin_app_mode", "MANUAL");
        Prefs.with(context).save("obvalin_app_manual_mode", server.url());
    }

    @After
    public void stopServer() {
        ProgressDialog.dismiss();
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, as the server's answers arrive on it.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Takes the device's network away, or gives back the one it had.
     */
    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online && manager.getActiveNetworkInfo() != null) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }

    /**
     * Stores a session as a sign-in would, with a token that the server holds for the agent.
     */
    protected void storeSession() {
        server.agent(EMAIL).addProperty("access_token", "token-of-agent");
        String fleet = new Gson().toJson(server.agent(EMAIL));
        Dependencies.saveAccessToken(context, "token-of-agent");
        Dependencies.saveLoginData(context, new Gson().fromJson("{\"fleet_info\":[" + fleet + "]}", LoginData.class));
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Waits for a dialog with a message to show and gives the message.
     */
    protected static String dialogMessage() {
        waitFor(() -> !message(ShadowDialog.getLatestDialog()).isEmpty());
        return message(ShadowDialog.getLatestDialog());
    }

    private static String message(Dialog dialog) {
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    protected static Class<?> nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : shadowOf(intent).getIntentClass();
    }

    /**
     * Opens the server's copy of the first task for the signed-in agent, in a group with the
     * others.
     */
    protected TaskDetailsActivity open(String... jobIds) {
        storeSession();
        AppManager.getInstance().setFleetInfo(Dependencies.getFleetInfo(context));
        ArrayList<Task> group = new ArrayList<>();
        for (String jobId : jobIds) {
            group.add(new Gson().fromJson(server.task(jobId), Task.class));
        }
        Intent intent = new Intent(context, TaskDetailsActivity.class)
                .putExtra(Task.class.getName(), group.get(0))
                .putParcelableArrayListExtra("parent_tasks_list", group);
        return Robolectric.buildActivity(TaskDetailsActivity.class, intent).setup().get();
    }

    /**
     * The texts shown in the view and its children.
     */
    protected static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /**
     * Measures and lays out the view on a tall screen, so that a list shows its rows.
     */
    protected static <T extends View> T layout(T view) {
        view.measure(0, 0);
        view.layout(0, 0, 1000, 4000);
        return view;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
