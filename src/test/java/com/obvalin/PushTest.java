/*
 * Feeds pushes to the app's Firebase messaging service the way Firebase delivers them. For each
 * message a new service is built and onMessageReceived is called with a data bundle, then the main
 * looper is idled so posted work runs. Most pushes carry a JSON object under "message" whose
 * "flag" picks the behaviour, while the chat push uses its own keys. The tests check what each
 * push leaves behind: stored notifications, dialogs, system notifications, updated screens and the
 * metering service being started or stopped.
 */
package com.obvalin;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.database.NotificationOperations;
import com.obvalin.fcm.MyFirebaseMessagingService;
import com.obvalin.metering.MeteringService;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pushes as Firebase delivers them to the app's messaging service.
 */
public class PushTest extends AppTestCase {

    @Test
    public void taskPushIsStoredCountedAndShownInAppOrAsSystemNotification() {
        storeSession();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // While home is resumed, a task push appears as an in-app dialog and raises the badge
        // count to 1.
        push("{\"flag\":2,\"job_id\":5001,\"accept_button\":1,\"message\":\"Task 5001 assigned\"}");
        assertEquals("Task 5001 assigned", dialogMessage());
        assertEquals("1", text(home.get(), R.id.tvNotificationCount));

        // Once home is paused, the next task push becomes system notification 0. Both pushes are
        // stored and the badge reads 2.
        home.pause();
        push("{\"flag\":6,\"job_id\":5002,\"accept_button\":1,\"message\":\"Task 5002 assigned\"}");
        assertEquals(2, new NotificationOperations(context).getAllNotifications().size());
        assertEquals("2", text(home.get(), R.id.tvNotificationCount));
        Notification notification = shadowOf(notifications()).getNotification(0);
        assertEquals("Task 5002 assigned", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), open.getComponent().getClassName());

        // Its first button accepts the task.
        assertEquals(context.getString(R.string.action_accept), notification.actions[0].title.toString());
        // Firing the first action's PendingIntent should move task 5002 to job_status 7 on the
        // server and cancel the notification.
        send(notification.actions[0]);
        waitFor(() -> server.task("5002").get("job_status").getAsInt() == 7);
        assertNull(shadowOf(notifications()).getNotification(0));
    }

    @Test
    public void pushForTheOpenTaskRefetchesItAndDeletionClosesTheScreen() {
        storeSession();
        Task task = new Gson().fromJson(server.task("5001"), Task.class);
        ArrayList<Task> group = new ArrayList<>();
        group.add(task);
        // The task's group is passed as a list holding only this task.
        Intent intent = new Intent(context, TaskDetailsActivity.class).putExtra(Task.class.getName(), task)
                .putParcelableArrayListExtra("parent_tasks_list", group);
        TaskDetailsActivity screen = Robolectric.buildActivity(TaskDetailsActivity.class, intent).setup().get();

        // The server already holds the new status when the push arrives, so the refetch it
        // triggers sees 7, which maps to ACCEPTED.
        server.task("5001").addProperty("job_status", 7);
        push("{\"flag\":6,\"job_id\":5001,\"message\":\"Task 5001 accepted\"}");
        waitFor(() -> screen.getCurrentTask().getTaskStatus() == Constants.TaskStatus.ACCEPTED);

        push("{\"flag\":4,\"job_id\":5001,\"message\":\"Task 5001 deleted\"}");
        // Advances the clock 3 seconds so that a delayed close can run before the screen is
        // checked.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void verificationPushUpdatesTheStatusShown() {
        // Status 4 shows the pending layout. The flag 15 push with status 7 should switch the open
        // screen to the successful layout.
        server.agent("nia@example.com").addProperty("registration_status", 4);
        FleetInfo fleetInfo = new Gson().fromJson(server.agent("nia@example.com"), FleetInfo.class);
        Intent intent = new Intent(context, VerificationActivity.class).putExtra(FleetInfo.class.getName(), fleetInfo);
        VerificationActivity screen = Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
        assertTrue(screen.findViewById(R.id.layoutVerificationPending).isShown());

        push("{\"flag\":15,\"registration_status\":7,\"message\":\"You are verified\"}");
        assertTrue(screen.findViewById(R.id.layoutVerificationSuccessful).isShown());
    }

    @Test
    public void availabilityPushStartsAndStopsMeteringWithoutAScreen() throws Exception {
        // A fresh process, started by the push: no screen has been shown yet.
        Field instance = AppManager.class.getDeclaredField("instance");
        // Clearing the singleton makes the push meet an uninitialised AppManager, as it would in a
        // process with no screen shown yet.
        instance.setAccessible(true);
        instance.set(null, null);
        push("{\"flag\":7,\"is_available\":1,\"message\":\"You are on duty\"}");
        assertTrue(AppManager.getInstance().getFleetStatus(context));
        // Each call to startedService takes one entry off the started-service queue, so later
        // checks see only newer starts.
        assertEquals(MeteringService.class.getName(), startedService().getComponent().getClassName());

        push("{\"flag\":7,\"is_available\":0,\"message\":\"You are off duty\"}");
        assertFalse(AppManager.getInstance().getFleetStatus(context));
        assertEquals(MeteringService.class.getName(), shadowOf((Application) context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void locationModePushRestartsTheMeterUnlessItIsForegroundMode() {
        AppManager.getInstance().setFleetStatus(context, true);
        assertEquals(MeteringService.class.getName(), startedService().getComponent().getClassName());
        // battery_usage 2 selects POWER_SAVING_MODE and starts the meter again. Value 0 selects
        // FOREGROUND_MODE and starts nothing, so the queue is empty.
        push("{\"flag\":14,\"battery_usage\":2}");
        assertEquals(Constants.LocationMode.POWER_SAVING_MODE, AppManager.getInstance().getLocationMode(context));
        assertEquals(MeteringService.class.getName(), startedService().getComponent().getClassName());

        push("{\"flag\":14,\"battery_usage\":0}");
        assertEquals(Constants.LocationMode.FOREGROUND_MODE, AppManager.getInstance().getLocationMode(context));
        assertNull(startedService());
    }

    @Test
    public void chatPushGoesToTheChatSdk() {
        Bundle data = new Bundle();
        // The "fugu" key routes the bundle to the chat path, which posts a notification built from
        // "title" and "message".
        data.putString("fugu", "1");
        data.putString("title", "Dispatch");
        data.putString("message", "Please call the office");
        receive(data);
        Notification chat = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Please call the office", shadowOf(chat).getContentText().toString());
    }

    private void push(String message) {
        Bundle data = new Bundle();
        data.putString("message", message);
        receive(data);
    }

    private void receive(Bundle data) {
        // A new service instance handles each message, so no state carries over between pushes
        // within the service.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        ShadowLooper.idleMainLooper();
    }

    private static void send(Notification.Action action) {
        try {
            action.actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The action's intent is handled on the main looper, so the looper is idled before the
        // caller polls the server.
        ShadowLooper.idleMainLooper();
    }

    private Intent startedService() {
        // Returns null when no start is queued, which is what the foreground-mode check relies on.
        return shadowOf((Application) context).getNextStartedService();
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
