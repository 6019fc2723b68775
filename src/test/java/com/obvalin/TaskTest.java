/*
 * Exercises TaskDetailsActivity and the screens it opens against the backend server, reaching a
 * task either from Home's list or with open(...) for tasks the server holds. Status changes are
 * checked on both sides: the screen's status text and the server task's job_status. Offline tests
 * turn connectivity off with setOnline(false), sometimes also stopping the server, and check what
 * waits on the device in Realm's pending actions until the connection is back. Small helpers drive
 * the UI: saveRow fills a note or barcode row, sign draws on the signature pad, entry finds a
 * history item of task 5003 on the server, and openRow and goToStoredPickup move from Home to a
 * task screen.
 */
package com.obvalin;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvalin.activities.EditImageActivity;
import com.obvalin.activities.InvoiceWebView;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.activities.TaskEarningDetailsActivity;
import com.obvalin.database.RealmOperations;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.offlinedatabase.RealmPendingAction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import io.realm.RealmResults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task screen's jobs, opened from the home list or with a task the server holds.
 */
public class TaskTest extends AppTestCase {

    @Test
    public void openTaskFromHomeShowsItsDetailsAndHomeKeepsWhatItChangedOffline() {
        // Home with offline work on and its tasks loaded; row 1 is task 5001.
        HomeActivity home = homeWithOfflineWork();
        RecyclerView rvTasks = home.findViewById(R.id.rvTasks);
        Intent intent = openRow(home, 1);
        TaskDetailsActivity task = Robolectric.buildActivity(TaskDetailsActivity.class, intent).setup().get();
        assertEquals("5001", text(task, R.id.tvTaskId));
        assertEquals("12 Market Street, Springfield", text(task, R.id.tvAddress));
        assertEquals("Jordan Lee", text(task, R.id.tvName));
        assertEquals("Assigned", text(task, R.id.tvTaskStatus));

        // Offline, accepting and starting a pickup that has a delivery are kept on the device, and
        // the list is asked to load again on the way back; that load can't go, so the list shows
        // the task the screen hands back.
        setOnline(false);
        // Stopping the server as well as going offline means the reload asked for on the way back
        // cannot reach it.
        server.stop();
        // Two taps: the first accepts the task, the second starts it, so the status reads
        // "Started".
        task.findViewById(R.id.rlPositiveAction).performClick();
        task.findViewById(R.id.rlPositiveAction).performClick();
        assertEquals("Started", text(task, R.id.tvTaskStatus));
        task.findViewById(R.id.rlBack).performClick();
        // Going back flags the result so Home reloads its list.
        assertTrue(shadowOf(task).getResultIntent().getBooleanExtra("reload_tasks_list", false));
        // The result goes to Home as the system would deliver it when the task screen finishes.
        shadowOf(home).receiveResult(intent, Activity.RESULT_OK, shadowOf(task).getResultIntent());
        // The reload fails, and Home shows its no-internet message.
        assertEquals(home.getString(R.string.not_connected_to_internet_text), dialogMessage());
        // Reopening row 1 gives a fresh task screen built from what Home now holds.
        TaskDetailsActivity again = Robolectric.buildActivity(TaskDetailsActivity.class, openRow(home, 1)).setup().get();
        assertEquals("Started", ((TextView) rvTasks.getChildAt(1).findViewById(R.id.tvStatus)).getText().toString());
        // After Started, the next action offered is Arrive.
        assertEquals(again.getString(R.string.action_arrive), text(again, R.id.tvPositiveAction));
    }

    @Test
    public void offlineRulesFindTheTasksHomeLoaded() {
        HomeActivity home = homeWithOfflineWork();
        RecyclerView rvTasks = home.findViewById(R.id.rvTasks);
        // Offline, the delivery waits for the pickup that Home stored; accepting that pickup
        // accepts the stored delivery too, and both changes wait to be sent.
        setOnline(false);
        // Offline, the delivery 5002 leads to its stored pickup 5001.
        TaskDetailsActivity task = goToStoredPickup(home);
        assertEquals("Assigned", text(task, R.id.tvTaskStatus));
        // Accepting the pickup offline stores pending changes for it and for its delivery.
        task.findViewById(R.id.rlPositiveAction).performClick();
        // The delivery's pending action carries status 7, the value the server gets for 5002 when
        // its pickup is accepted online.
        RealmResults<RealmPendingAction> delivery = RealmOperations.getRealmInstance(context)
                .where(RealmPendingAction.class).equalTo("jobId", "5002").findAll();
        assertEquals(7, delivery.get(0).status);

        // Online again with those changes waiting, a reload keeps the stored copies.
        setOnline(true);
        // A server-side change the list can show as "Started" once the reload has come back.
        server.task("5004").addProperty("job_status", 1);
        // The same broadcast the app uses to refresh Home's list.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_data"));
        waitFor(() -> texts(rvTasks).contains("Started"));
        // Offline again, the stored pickup still reads "Accepted": the reload did not overwrite
        // copies with changes waiting.
        setOnline(false);
        assertEquals("Accepted", text(goToStoredPickup(home), R.id.tvTaskStatus));
    }

    /**
     * Signs in the agent with offline work on and waits for Home's tasks.
     */
    private HomeActivity homeWithOfflineWork() {
        // Offline work is set on the server's agent before the session is stored and Home starts.
        server.agent(EMAIL).addProperty("is_offline_enabled", 1);
        storeSession();
        HomeActivity home = start(HomeActivity.class);
        // Any row at all means Home has loaded and stored its tasks.
        waitFor(() -> ((RecyclerView) home.findViewById(R.id.rvTasks)).getAdapter().getItemCount() > 0);
        return home;
    }

    /**
     * Opens the delivery 5002 from Home, taps Accept and goes to the pickup it is offered.
     */
    private TaskDetailsActivity goToStoredPickup(HomeActivity home) {
        // Row 4 of Home's list is the delivery 5002.
        TaskDetailsActivity task = Robolectric.buildActivity(TaskDetailsActivity.class, openRow(home, 4)).setup().get();
        assertEquals("5002", text(task, R.id.tvTaskId));
        // Accepting the delivery before its pickup brings up the pickup-not-completed dialog.
        task.findViewById(R.id.rlPositiveAction).performClick();
        assertEquals(task.getString(R.string.pickup_not_completed), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button switches the same screen to pickup 5001.
        waitFor(() -> "5001".equals(text(task, R.id.tvTaskId)));
        return task;
    }

    @Test
    public void moveTaskForwardToCompletion() {
        // open is given the task id and builds the task screen for the server's 5001.
        TaskDetailsActivity task = open("5001");
        // Each tap moves one step; each step waits for the server's answer before the next tap.
        for (String status : new String[]{"Accepted", "Started", "Arrived"}) {
            task.findViewById(R.id.rlPositiveAction).performClick();
            waitFor(() -> status.equals(text(task, R.id.tvTaskStatus)));
        }
        // Completing opens the earnings with the server's report of the task, where the agent
        // rates the customer.
        task.findViewById(R.id.rlPositiveAction).performClick();
        // peek leaves the intent in place, so the next line can still take it.
        waitFor(() -> shadowOf(task).peekNextStartedActivity() != null);
        Intent intent = shadowOf(task).getNextStartedActivity();
        assertEquals(TaskEarningDetailsActivity.class.getName(), intent.getComponent().getClassName());
        JobEarningsReport report = intent.getParcelableExtra(JobEarningsReport.class.getName());
        // The duration reads like "12 min", and the report has its formula fields.
        assertTrue(report.getTotal_duration().matches("\\d+ min") && report.hasFormulaFields());
        // The server records the completed task as status 2.
        assertEquals(2, server.task("5001").get("job_status").getAsInt());
        TaskEarningDetailsActivity earnings = Robolectric.buildActivity(TaskEarningDetailsActivity.class, intent).setup().get();
        ((RatingBar) earnings.findViewById(R.id.rbUserRating)).setRating(3);
        earnings.findViewById(R.id.btnContinue).performClick();
        waitFor(earnings::isFinishing);
        assertEquals(3, server.task("5001").get("agent_rating").getAsInt());
    }

    @Test
    public void failNeedsATypedReason() {
        // Status set on the server before the screen opens, so it opens in the state the fail
        // button is used from.
        server.task("5001").addProperty("job_status", 4);
        TaskDetailsActivity task = open("5001");
        task.findViewById(R.id.btnNegativeAction).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.input);
        // An empty reason is refused with an error on the input, and the server's status stays at
        // 4.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(task.getString(R.string.please_add_text_to_proceed_text), input.getError());
        assertEquals(4, server.task("5001").get("job_status").getAsInt());
        input.setText("Nobody at home");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With a reason typed, the task fails: status 3 on the server, and the reason stored as
        // typed.
        waitFor(() -> "Failed".equals(text(task, R.id.tvTaskStatus)));
        assertEquals(3, server.task("5001").get("job_status").getAsInt());
        assertEquals("Nobody at home", server.task("5001").get("reason").getAsString());
    }

    @Test
    public void addNoteBarcodeImageAndSignature() throws Exception {
        // Task 5003 has the note, barcode, image and signature sections used here.
        TaskDetailsActivity task = open("5003");
        saveRow(task, R.id.rlAddNote, R.id.llNotes, "Left with the neighbour");
        saveRow(task, R.id.rlBarCode, R.id.llBarcode, "ABC-123");
        // Both rows are saved asynchronously, so the test waits for both history entries on the
        // server.
        waitFor(() -> entry("barcode_added") != null && entry("text_added") != null);
        assertEquals("Left with the neighbour", entry("text_added").get("description").getAsString());
        assertEquals("ABC-123", entry("barcode_added").get("description").getAsString());

        // The camera writes its picture into the picker's working file.
        shadowOf(task.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 40 by 30 JPEG at quality 90, written where the picker expects the camera's picture.
        try (FileOutputStream out = new FileOutputStream(new File(task.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picked_image.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        task.findViewById(R.id.rlAddImages).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The camera returns no data; the picture is read from the file written above.
        shadowOf(task).receiveResult(shadowOf(task).getNextStartedActivity(), Activity.RESULT_OK, null);
        // The taken picture leads to EditImageActivity, where a caption is required.
        Intent captionRequest = shadowOf(task).getNextStartedActivity();
        EditImageActivity captions = Robolectric.buildActivity(EditImageActivity.class, captionRequest).setup().get();
        EditText etCaption = captions.findViewById(R.id.etCaption);
        // Saving without a caption is refused with the required error.
        captions.findViewById(R.id.rlSave).performClick();
        assertEquals(captions.getString(R.string.required), etCaption.getError());
        etCaption.setText("Front door");
        captions.findViewById(R.id.rlSave).performClick();
        // The captioned picture is handed back to the task screen, which uploads it.
        shadowOf(task).receiveResult(captionRequest, Activity.RESULT_OK, shadowOf(captions).getResultIntent());
        waitFor(() -> entry("image_added") != null);
        // The caption is stored in the entry's extra_fields.
        assertEquals("Front door", entry("image_added").get("extra_fields").getAsString());

        task.findViewById(R.id.rlAddSignature).performClick();
        sign(task);
        waitFor(() -> entry("signature_image_added") != null);
        // Each item is listed on the task the screen holds, once the server's answer is in.
        waitFor(() -> {
            // Collects the history types of the task the screen holds, not the server's copy.
            ArrayList<String> types = new ArrayList<>();
            for (TaskHistory history : task.getCurrentTask().getTask_history()) {
                types.add(history.getType());
            }
            return types.containsAll(Arrays.asList("text_added", "barcode_added", "image_added", "signature_image_added"));
        });
    }

    @Test
    public void completionWaitsForMandatoryPartsAndValidValues() {
        TaskDetailsActivity task = open("5003");
        // The second custom field is the contact email, filled with a value that is not an email.
        View email = ((LinearLayout) task.findViewById(R.id.llCustomFields)).getChildAt(1);
        ((EditText) email.findViewById(R.id.etCustomFieldValue)).setText("not-an-email");
        task.findViewById(R.id.rlPositiveAction).performClick();
        // Completion is refused with the mandatory-fields message.
        assertEquals(task.getString(R.string.fields_mandatory_text), dialogMessage());
        // The dialog lists missing parts with "* " and invalid values with "- name(reason)"; the
        // barcode is not mandatory on this task. The listed text is the assertion's message, so a
        // failure shows it.
        String listed = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(listed, listed.contains("* Add notes") && listed.contains("* Add signature")
                && listed.contains("- Contact email(Invalid email)") && !listed.contains("Add barcode"));
        // The refused completion leaves the server's status at 4.
        assertEquals(4, server.task("5003").get("job_status").getAsInt());
    }

    @Test
    public void startingADeliveryBeforeItsPickupOffersThePickupAsAccepted() {
        // From the pickup, its delivery is the related task; accepting it accepts both.
        TaskDetailsActivity task = open("5001", "5002");
        task.findViewById(R.id.llRelatedTasks).performClick();
        assertEquals("5002", text(task, R.id.tvTaskId));
        task.findViewById(R.id.rlPositiveAction).performClick();
        waitFor(() -> "Accepted".equals(text(task, R.id.tvTaskStatus)));
        // Starting the delivery while the pickup is only accepted is refused with this message.
        task.findViewById(R.id.rlPositiveAction).performClick();
        assertEquals("Please complete the pickup first", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming moves the screen to pickup 5001, already accepted along with its delivery.
        waitFor(() -> "5001".equals(text(task, R.id.tvTaskId)));
        assertEquals("Accepted", text(task, R.id.tvTaskStatus));
        // The delivery holds status 7 on the server.
        assertEquals(7, server.task("5002").get("job_status").getAsInt());
    }

    @Test
    public void acceptOfflineIsKeptWithoutTheStoredDeliveryAndSyncedOnline() {
        // Offline work is set on the server's agent before the screen opens.
        server.agent(EMAIL).addProperty("is_offline_enabled", 1);
        TaskDetailsActivity task = open("5001");
        setOnline(false);
        // The accept is shown on screen but kept on the device; the server's task stays at 0.
        task.findViewById(R.id.rlPositiveAction).performClick();
        assertEquals("Accepted", text(task, R.id.tvTaskStatus));
        assertEquals(0, server.task("5001").get("job_status").getAsInt());

        // Back online, the next change first sends the kept one.
        setOnline(true);
        task.findViewById(R.id.rlPositiveAction).performClick();
        waitFor(() -> "Started".equals(text(task, R.id.tvTaskStatus)));
        // The server reaching 1 shows the kept accept and then the start both arrived.
        assertEquals(1, server.task("5001").get("job_status").getAsInt());
    }

    @Test
    public void refusedSignatureUpdateLeavesTheSignatureOpenable() throws Exception {
        // A 40 by 30 PNG at quality 100, the file the history entry points to.
        File file = new File(context.getFilesDir(), "earlier_signature.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        JsonObject signature = new JsonObject();
        signature.addProperty("id", "950");
        signature.addProperty("type", "signature_image_added");
        signature.addProperty("description", file.getPath());
        // Added to the server before opening, so the screen shows task 5003 with a signature.
        server.task("5003").getAsJsonArray("task_history").add(signature);
        TaskDetailsActivity task = open("5003");
        // The server no longer holds that signature, so it refuses the update.
        server.task("5003").getAsJsonArray("task_history").remove(signature);
        View rlSignatureImage = task.findViewById(R.id.rlSignatureImage);
        // Opening the signature, resetting the pad and signing again sends an update of entry 950.
        rlSignatureImage.performClick();
        task.findViewById(R.id.tvReset).performClick();
        sign(task);
        // The server's refusal is shown as its message.
        assertEquals("No such item on this task", dialogMessage());
        // After the refusal the signature row can still be tapped.
        assertTrue(rlSignatureImage.isClickable());
    }

    @Test
    public void callMessageAndNavigate() {
        // Status set on the server before opening, so the screen opens in a state with call,
        // message and navigation.
        server.task("5001").addProperty("job_status", 7);
        TaskDetailsActivity task = open("5001");
        task.findViewById(R.id.rlCall).performClick();
        // A dial intent with the customer's number.
        Intent dial = shadowOf(task).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 555 0201", dial.getDataString());
        task.findViewById(R.id.rlMessage).performClick();
        assertEquals("smsto:+1 555 0201", shadowOf(task).getNextStartedActivity().getDataString());
        task.findViewById(R.id.rlAddress).performClick();
        // Navigation opens a URI with the task's coordinates.
        assertTrue(shadowOf(task).getNextStartedActivity().getDataString().contains("40.7128,-74.006"));

        // Task 5003 hides the customer's number and was created by the customer, so with chat on
        // the call goes through the server and the message through the chat.
        server.agent(EMAIL).addProperty("is_fugu_chat_enable", 1);
        TaskDetailsActivity masked = open("5003");
        masked.findViewById(R.id.rlCall).performClick();
        // A masked call shows this message, and the server marks the task with mask_calls.
        assertEquals(masked.getString(R.string.mask_call_message), dialogMessage());
        waitFor(() -> server.task("5003").has("mask_calls"));
        masked.findViewById(R.id.rlMessage).performClick();
        // Opening the chat logs its setup under the FuguConfig tag, with the task's id as the
        // transaction id.
        String chat = ShadowLog.getLogsForTag("FuguConfig").get(0).msg;
        assertTrue(chat, chat.contains("transaction_id=5003"));
        // Neither masked action started an activity.
        assertNull(shadowOf(masked).getNextStartedActivity());
    }

    @Test
    public void viewInvoice() {
        TaskDetailsActivity task = open("5004");
        // Task 5004 shows its invoice section.
        assertEquals(View.VISIBLE, task.findViewById(R.id.layoutInvoice).getVisibility());
        task.findViewById(R.id.rlViewInvoice).performClick();
        // The invoice screen opens asynchronously, so the test waits for its intent.
        waitFor(() -> shadowOf(task).peekNextStartedActivity() != null);
        InvoiceWebView invoice = Robolectric.buildActivity(InvoiceWebView.class, shadowOf(task).getNextStartedActivity()).setup().get();
        WebView webView = invoice.findViewById(R.id.webViewInvoice);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("<h1>Invoice 5004</h1>"));
    }

    /**
     * Draws a stroke on the open signature pad and sends it.
     */
    private static void sign(Activity activity) {
        // Idling first lets the pad finish its layout before touches reach it.
        View pad = activity.findViewById(R.id.spSignaturePad);
        shadowOf(Looper.getMainLooper()).idle();
        // ACTION_DOWN, ACTION_UP and ACTION_MOVE are 0, 1 and 2, so the loop touches down at (10,
        // 20), moves to (70, 60) and lifts at (40, 40).
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, action * 10, action, 10 + action * 30, 20 + action * 20, 0));
        }
        // Upload sends what was drawn.
        activity.findViewById(R.id.rlUploadSignature).performClick();
    }

    /**
     * Adds a row to the section, types the value and saves it.
     */
    private static void saveRow(Activity activity, int addId, int listId, String value) {
        // Tapping the section's add button puts a new row at the top of its list.
        activity.findViewById(addId).performClick();
        // The new row is taken as the list's first child.
        View row = ((LinearLayout) activity.findViewById(listId)).getChildAt(0);
        ((EditText) row.findViewById(R.id.etCustomFieldValue)).setText(value);
        row.findViewById(R.id.tvSave).performClick();
    }

    /**
     * The server's history entry of this type for task 5003, or null.
     */
    private JsonObject entry(String type) {
        // Searches the server's history of task 5003 and returns the first entry whose type
        // matches.
        for (JsonElement element : server.task("5003").getAsJsonArray("task_history")) {
            if (type.equals(element.getAsJsonObject().get("type").getAsString())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Taps the home list's row and gives the task screen it asks for.
     */
    private static Intent openRow(HomeActivity home, int position) {
        // The row position counts the list's laid-out rows.
        RecyclerView rvTasks = home.findViewById(R.id.rvTasks);
        layout(rvTasks).getChildAt(position).performClick();
        // Returns the intent the tap started, ready to build the task screen from.
        return shadowOf(home).getNextStartedActivity();
    }
}
