/*
 * Runs the screens around a task through Robolectric: related tasks, the earnings report, a ride's
 * invoice, new task offers, offers arriving by push, and the notifications list. Tests shape the
 * backend server's agents and tasks by editing their JSON, store a session, then start activities,
 * so what the screens show comes from that edited data. An activity started by another is built
 * from the intent shadowOf(...).getNextStartedActivity() hands back, and its result is returned
 * with receiveResult, as the system would on finish. The offers test reaches the server's private
 * offers list by reflection to add one that comes later.
 */
package com.obvalin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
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
import com.obvalin.fcm.MyFirebaseMessagingService;
import com.obvalin.model.AppNotification;
import com.obvalin.model.Extras;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Task;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens around the task screen: related tasks, earnings, the ride's invoice, new task
 * offers and the notifications list.
 */
public class TaskSideTest extends AppTestCase {

    /**
     * Follows a task from Home's list into its related tasks and back with the one tapped.
     */
    @Test
    public void relatedTasksOfAGroupOfThreeAreListedAndTheTappedOneShows() {
        storeSession();
        HomeActivity home = start(HomeActivity.class);
        RecyclerView rvTasks = home.findViewById(R.id.rvTasks);
        // Home loads tasks asynchronously; the test goes on once all five rows are in.
        waitFor(() -> rvTasks.getAdapter().getItemCount() == 5);
        // Task 5005, the day's third, shares its group with 5003 and 5004.
        layout(rvTasks).getChildAt(2).performClick();
        // The task screen is built from the intent Home started for the tapped row.
        TaskDetailsActivity task = Robolectric.buildActivity(TaskDetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("5005", text(task, R.id.tvTaskId));
        // Tapping the related-tasks row starts RelatedTaskActivity; its intent is kept to match
        // the result with it later.
        task.findViewById(R.id.llRelatedTasks).performClick();
        Intent intent = shadowOf(task).getNextStartedActivity();
        RelatedTaskActivity related = Robolectric.buildActivity(RelatedTaskActivity.class, intent).setup().get();
        RecyclerView list = related.findViewById(R.id.recyclerview);
        // The related list's adapter is set only once its tasks load, so both null and count are
        // waited on.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // The third related row is tapped; the screen answers with RESULT_OK and the chosen task
        // in its result intent.
        layout(list).getChildAt(2).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(related).getResultCode());
        // Handing that result back switches the same task screen to the chosen task, 5003.
        shadowOf(task).receiveResult(intent, Activity.RESULT_OK, shadowOf(related).getResultIntent());
        assertEquals("5003", text(task, R.id.tvTaskId));
    }

    @Test
    public void earningsShowWithTheRatingReadOnlyAndContinueRefreshesHome() {
        // Earnings are turned on for the agent on the server before Home loads.
        server.agent(EMAIL).addProperty("is_earnings_enable", 1);
        // With 5005 in fleet 102, Home lists four tasks instead of five, which gives the later
        // refresh something new to show.
        server.task("5005").addProperty("fleet_id", "102");
        storeSession();
        HomeActivity home = start(HomeActivity.class);
        RecyclerView rvTasks = home.findViewById(R.id.rvTasks);
        waitFor(() -> rvTasks.getAdapter().getItemCount() == 4);

        // Builds the intent as completing a task would, with change_rating false, so the rating
        // bar is shown read-only.
        Intent intent = new Intent(context, TaskEarningDetailsActivity.class)
                .putExtra(Task.class.getName(), task("5004"))
                .putExtra(FleetInfo.class.getName(), Dependencies.getFleetInfo(context))
                .putExtra("change_rating", false);
        // The screen loads the server's report for 5004 itself; the first field to match is the
        // sign it arrived.
        TaskEarningDetailsActivity earnings = Robolectric.buildActivity(TaskEarningDetailsActivity.class, intent).setup().get();
        JsonObject report = server.task("5004").getAsJsonObject("report");
        waitFor(() -> text(earnings, R.id.tvTotalDistance).equals(report.get("total_distance").getAsString()));
        assertEquals(report.get("total_duration").getAsString(), text(earnings, R.id.tvTotalDuration));
        earnings.findViewById(R.id.tvShowEarningDetails).performClick();
        assertEquals(EarningDetailsActivity.class, nextStarted(earnings));

        // A task given to the agent shows once Continue's "refresh_data" reaches the home list;
        // the rating shown is not sent.
        assertTrue(((RatingBar) earnings.findViewById(R.id.rbUserRating)).isIndicator());
        // Set back to fleet 101, task 5005 belongs in this agent's list again, as the count of
        // five below shows.
        server.task("5005").addProperty("fleet_id", "101");
        earnings.findViewById(R.id.btnContinue).performClick();
        // Continue finishes the earnings screen at once; the home list's reload happens
        // afterwards.
        assertTrue(earnings.isFinishing());
        waitFor(() -> rvTasks.getAdapter().getItemCount() == 5);
        // No agent_rating key was added to the server's task.
        assertFalse(server.task("5004").has("agent_rating"));
    }

    @Test
    public void rideCompletedInvoiceAndBackToHome() {
        storeSession();
        // Gson builds the Extras holding the invoice HTML that the ride screen loads into its web
        // view.
        Extras extras = new Gson().fromJson("{\"invoice_html\":\"<h1>Ride 5004</h1>\"}", Extras.class);
        Intent intent = new Intent(context, RideCompletedWebView.class).putExtra(Extras.class.getName(), extras);
        RideCompletedWebView ride = Robolectric.buildActivity(RideCompletedWebView.class, intent).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) ride.findViewById(R.id.webViewInvoice))
                .getLastLoadDataWithBaseURL().data.contains("Ride 5004"));
        // Back from the invoice goes to Home rather than to whatever screen was under it.
        ride.onBackPressed();
        assertEquals(HomeActivity.class, nextStarted(ride));
    }

    @Test
    public void acceptingAnOfferRemovesItsGroupRejectingTheLastClosesAndANewOneShowsAfterItsPush() throws Exception {
        storeSession();
        // A copy of the second offer with its first job renamed 6004; it is added to the server
        // only after the first screen has closed.
        JsonObject later = offers().get(1).deepCopy();
        later.getAsJsonArray("group").get(0).getAsJsonObject().addProperty("job_id", "6004");
        // Clears the cached offers so the screen loads them from the server.
        AppManager.getInstance().setGlobalNewTaskData(null);
        NewTaskActivity offers = start(NewTaskActivity.class);
        RecyclerView justNow = offers.findViewById(R.id.rvLatestTask);
        RecyclerView earlier = offers.findViewById(R.id.rvNewTasks);
        // The earlier list gets its adapter only after loading, so its presence marks the load as
        // done.
        waitFor(() -> earlier.getAdapter() != null);
        // The count is of groups: one group of two jobs under just now and one of one job under
        // earlier gives "2".
        assertEquals("2", text(offers, R.id.tvNewTasks));
        assertEquals(2, justNow.getAdapter().getItemCount());
        assertEquals(1, earlier.getAdapter().getItemCount());

        // Accepting the single earlier offer empties that list and drops the count to one group.
        layout(earlier).getChildAt(0).findViewById(R.id.btnAccept).performClick();
        waitFor(() -> earlier.getAdapter().getItemCount() == 0);
        // Checks the laid-out rows as well as the adapter, so the accepted row's view must be gone
        // too.
        assertEquals(0, layout(earlier).getChildCount());
        assertEquals("1", text(offers, R.id.tvNewTasks));
        assertEquals(2, justNow.getAdapter().getItemCount());
        // The accepted job is now in the agent's fleet on the server.
        assertEquals("101", server.task("6003").get("fleet_id").getAsString());
        // The cached offers keep the other group whole.
        assertEquals(1, AppManager.getInstance().getGlobalNewTaskData().getNewTasks().size());
        assertEquals(2, AppManager.getInstance().getGlobalNewTaskData().getNewTasks().get(0).size());

        // Rejecting a job of the last group left closes the screen, and the server drops that job.
        layout(justNow).getChildAt(0).findViewById(R.id.btnReject).performClick();
        waitFor(offers::isFinishing);
        assertNull(server.task("6001"));

        // Only now does the server offer the renamed copy, so the closed screen never saw it.
        offers().add(later);
        // A push payload with flag 2 and job 6004, delivered straight to the messaging service as
        // Firebase would.
        Bundle data = new Bundle();
        data.putString("message", "{\"flag\":2,\"job_id\":6004,\"message\":\"New task 6004\"}");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // A new offers screen lists just the later offer: one group, one row.
        NewTaskActivity again = start(NewTaskActivity.class);
        RecyclerView listed = again.findViewById(R.id.rvNewTasks);
        waitFor(() -> listed.getAdapter() != null);
        assertEquals("1", text(again, R.id.tvNewTasks));
        assertEquals(1, listed.getAdapter().getItemCount());
    }

    /**
     * The stand-in's offers, where a test puts one that comes later.
     */
    @SuppressWarnings("unchecked")
    private List<JsonObject> offers() throws Exception {
        // Reads BackendServer's private field by reflection; Field.get returns the server's own
        // list, so adding to it changes what the server offers.
        Field offers = BackendServer.class.getDeclaredField("offers");
        offers.setAccessible(true);
        return (List<JsonObject>) offers.get(server);
    }

    @Test
    public void notificationsListedNewestFirstCountedAndCleared() {
        storeSession();
        HomeActivity home = start(HomeActivity.class);
        // Before anything is saved, the list screen shows its empty message.
        NotificationsActivity empty = start(NotificationsActivity.class);
        assertEquals(empty.getString(R.string.no_notifications_for_now), text(empty, R.id.tvMessage));

        for (String message : new String[]{"first", "second"}) {
            // "second" is saved last, so in a list shown newest first it is the top row.
            new Gson().fromJson("{\"flag\":2,\"message\":\"" + message + "\"}", AppNotification.class).saveToDatabase(context);
        }
        // The badge is refreshed by calling Home directly; idling then runs the UI work it posts
        // before the count is read.
        home.manageNotificationBadge();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2", text(home, R.id.tvNotificationCount));

        NotificationsActivity list = start(NotificationsActivity.class);
        RecyclerView rv = list.findViewById(R.id.rvNotificationsList);
        assertEquals("second", ((TextView) layout(rv).getChildAt(0).findViewById(R.id.tvMessage)).getText().toString());
        // Clearing asks for confirmation; the positive button confirms it.
        list.findViewById(R.id.tvClearNotifications).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the clear's posted work before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, rv.getAdapter().getItemCount());
        // The device database is emptied as well as the list on screen.
        assertEquals(0, new NotificationOperations(context).getAllNotifications().size());
        assertEquals(list.getString(R.string.no_notifications_for_now), text(list, R.id.tvMessage));
    }

    /**
     * Turns the server's JSON for the job into the app's Task model, the form the earnings intent
     * carries.
     */
    private Task task(String jobId) {
        return new Gson().fromJson(server.task(jobId), Task.class);
    }
}
