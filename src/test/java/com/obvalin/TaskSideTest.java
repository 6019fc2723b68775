package com.obvalin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obvalin.activities.EarningDetailsActivity;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.activities.RideCompletedWebView;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaskEarningDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.NotificationOperations;
import com.obvalin.model.AppNotification;
import com.obvalin.model.Extras;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens around the task screen: related tasks, earnings, the ride's invoice, new task
 * offers and the notifications list.
 */
public class TaskSideTest extends AppTestCase {

    @Test
    public void relatedTaskTappedReturnsToTheTaskScreen() {
        storeSession();
        Task parent = task("5001");
        Intent intent = new Intent(context, RelatedTaskActivity.class)
                .putExtra(Task.class.getName(), parent)
                .putExtra("reload_related_task", true)
                .putParcelableArrayListExtra("parent_tasks_list", new ArrayList<Task>());
        RelatedTaskActivity related = Robolectric.buildActivity(RelatedTaskActivity.class, intent).setup().get();
        RecyclerView list = related.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        layout(list).getChildAt(1).performClick();
        Intent result = shadowOf(related).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(related).getResultCode());
        Task picked = result.getParcelableExtra(Task.class.getName());
        assertEquals("5002", picked.getJob_id());
    }

    @Test
    public void earningsShowAndRatingIsStored() {
        server.agent(EMAIL).addProperty("is_earnings_enable", 1);
        storeSession();
        HomeActivity home = start(HomeActivity.class);
        RecyclerView rvTasks = home.findViewById(R.id.rvTasks);
        waitFor(() -> rvTasks.getAdapter().getItemCount() == 3);

        Intent intent = new Intent(context, TaskEarningDetailsActivity.class)
                .putExtra(Task.class.getName(), task("5004"))
                .putExtra(FleetInfo.class.getName(), Dependencies.getFleetInfo(context))
                .putExtra("change_rating", true);
        TaskEarningDetailsActivity earnings = Robolectric.buildActivity(TaskEarningDetailsActivity.class, intent).setup().get();
        JsonObject report = server.task("5004").getAsJsonObject("report");
        waitFor(() -> text(earnings, R.id.tvTotalDistance).equals(report.get("total_distance").getAsString()));
        assertEquals(report.get("total_duration").getAsString(), text(earnings, R.id.tvTotalDuration));
        earnings.findViewById(R.id.tvShowEarningDetails).performClick();
        assertEquals(EarningDetailsActivity.class, nextStarted(earnings));

        // A task added for today shows once the rating's "refresh_data" reaches the home list.
        server.task("5003").addProperty("job_pickup_datetime", server.task("5001").get("job_pickup_datetime").getAsString());
        ((RatingBar) earnings.findViewById(R.id.rbUserRating)).setRating(3);
        earnings.findViewById(R.id.btnContinue).performClick();
        waitFor(earnings::isFinishing);
        assertEquals(3, server.task("5004").get("agent_rating").getAsInt());
        waitFor(() -> rvTasks.getAdapter().getItemCount() == 4);
    }

    @Test
    public void rideCompletedInvoiceAndBackToHome() {
        storeSession();
        Extras extras = new Gson().fromJson("{\"invoice_html\":\"<h1>Ride 5004</h1>\"}", Extras.class);
        Intent intent = new Intent(context, RideCompletedWebView.class).putExtra(Extras.class.getName(), extras);
        RideCompletedWebView ride = Robolectric.buildActivity(RideCompletedWebView.class, intent).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) ride.findViewById(R.id.webViewInvoice))
                .getLastLoadDataWithBaseURL().data.contains("Ride 5004"));
        ride.onBackPressed();
        assertEquals(HomeActivity.class, nextStarted(ride));
    }

    @Test
    public void acceptingAnOfferRemovesItsGroupAndRejectingTheLastCloses() {
        storeSession();
        AppManager.getInstance().setGlobalNewTaskData(null);
        NewTaskActivity offers = start(NewTaskActivity.class);
        RecyclerView justNow = offers.findViewById(R.id.rvLatestTask);
        RecyclerView earlier = offers.findViewById(R.id.rvNewTasks);
        waitFor(() -> earlier.getAdapter() != null);
        assertEquals("2", text(offers, R.id.tvNewTasks));
        assertEquals(2, justNow.getAdapter().getItemCount());
        assertEquals(1, earlier.getAdapter().getItemCount());

        layout(earlier).getChildAt(0).findViewById(R.id.btnAccept).performClick();
        waitFor(() -> earlier.getAdapter().getItemCount() == 0);
        assertEquals(0, layout(earlier).getChildCount());
        assertEquals("1", text(offers, R.id.tvNewTasks));
        assertEquals(2, justNow.getAdapter().getItemCount());
        assertEquals("101", server.task("6003").get("fleet_id").getAsString());
        // The cached offers keep the other group whole.
        assertEquals(1, AppManager.getInstance().getGlobalNewTaskData().getNewTasks().size());
        assertEquals(2, AppManager.getInstance().getGlobalNewTaskData().getNewTasks().get(0).size());

        layout(justNow).getChildAt(0).findViewById(R.id.btnReject).performClick();
        waitFor(offers::isFinishing);
        assertEquals(null, server.task("6001"));
    }

    @Test
    public void notificationsListedNewestFirstCountedAndCleared() {
        storeSession();
        HomeActivity home = start(HomeActivity.class);
        NotificationsActivity empty = start(NotificationsActivity.class);
        assertEquals(empty.getString(R.string.no_notifications_for_now), text(empty, R.id.tvMessage));

        for (String message : new String[]{"first", "second"}) {
            new Gson().fromJson("{\"flag\":2,\"message\":\"" + message + "\"}", AppNotification.class).saveToDatabase(context);
        }
        home.manageNotificationBadge();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2", text(home, R.id.tvNotificationCount));

        NotificationsActivity list = start(NotificationsActivity.class);
        RecyclerView rv = list.findViewById(R.id.rvNotificationsList);
        assertEquals("second", ((TextView) layout(rv).getChildAt(0).findViewById(R.id.tvMessage)).getText().toString());
        list.findViewById(R.id.tvClearNotifications).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(0, new NotificationOperations(context).getAllNotifications().size());
        assertEquals(list.getString(R.string.no_notifications_for_now), text(list, R.id.tvMessage));
    }

    private Task task(String jobId) {
        return new Gson().fromJson(server.task(jobId), Task.class);
    }

    private static RecyclerView layout(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
