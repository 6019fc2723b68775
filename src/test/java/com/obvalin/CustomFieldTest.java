/*
 * Exercises each kind of custom field on task 5003 through TaskDetailsActivity and checks the
 * result in the server's JSON for that task. On screen, fields are reached by their position among
 * the children of llCustomFields, using the index constants. On the server, field(label) and
 * value(label) search the task's custom_field array by label. Several tests edit that server JSON
 * between calls to open, so each reopened screen reads the changed field type or value. Helpers
 * drive the pickers, gallery and caption screens by replaying intents and dialogs, and idle or
 * waitFor run the main looper so that replies are applied before asserting.
 */
package com.obvalin;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvalin.activities.EditImageActivity;
import com.obvalin.activities.SubTaskActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.UIManager;
import com.obvalin.model.subtask.TableData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom fields of task 5003, one of each type, saved on the server and shown again.
 */
public class CustomFieldTest extends AppTestCase {

    /**
     * Child positions inside llCustomFields, in the order the task's fields are shown. Position 8
     * has no constant here.
     */
    private static final int TEXT = 0, MAIL = 1, DROPDOWN = 2, CHECKBOX = 3, DATE = 4, CHECKLIST = 5,
            TABLE = 6, IMAGE = 7, NUMBER = 9;

    @Test
    public void textFieldsAreSentWithTheCompletion() {
        // An invalid e-mail holds the completion back (TaskTest); a number field takes no letters.
        server.task("5003").remove("app_optional_fields");
        TaskDetailsActivity task = open("5003");
        EditText number = field(task, NUMBER).findViewById(R.id.etCustomFieldValue);
        // type dispatches key events one by one, so the field's input handling sees the letter.
        // "12a5" must come out as "125".
        type(number, "12a5");
        assertEquals("125", number.getText().toString());
        ((EditText) field(task, TEXT).findViewById(R.id.etCustomFieldValue)).setText("4321");
        ((EditText) field(task, MAIL).findViewById(R.id.etCustomFieldValue)).setText("casey@example.com");
        // The positive action carries the field values. waitFor holds until the server's
        // job_status reads 2.
        task.findViewById(R.id.rlPositiveAction).performClick();
        waitFor(() -> server.task("5003").get("job_status").getAsInt() == 2);
        assertEquals("4321", value("gate_code"));
        assertEquals("casey@example.com", value("contact_email"));
        assertEquals("125", value("boxes"));
    }

    @Test
    public void dateAndDateTimeFieldsSaveWithinTheirBounds() {
        TaskDetailsActivity task = open("5003");
        DatePickerDialog picker = openDatePicker(task);
        // A plain date field needs only the date dialog. The saved value is month/day/year without
        // padding, so January 15 2025 becomes "1/15/2025".
        picker.updateDate(2025, Calendar.JANUARY, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1/15/2025".equals(value("delivery_date")));

        // Reopened, the stored January date is preselected.
        picker = openDatePicker(open("5003"));
        // Reopening the task reads the stored value back into the picker's month and day.
        assertEquals(Calendar.JANUARY, picker.getDatePicker().getMonth());
        assertEquals(15, picker.getDatePicker().getDayOfMonth());

        // A future date-time offers no earlier day and refuses an earlier hour of today.
        field("delivery_date").addProperty("data_type", "Datetime-Future");
        // With the field now a future date-time and its value cleared on the server, the next open
        // reads it fresh.
        field("delivery_date").addProperty("fleet_data", "");
        task = open("5003");
        picker = openDatePicker(task);
        // The minimum date must be close to now, allowing a minute of slack between setting it and
        // this check.
        assertTrue(picker.getDatePicker().getMinDate() > System.currentTimeMillis() - 60000);
        Calendar now = Calendar.getInstance();
        picker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // Today at 00:00 lies before now, so the field refuses it with a message and saves
        // nothing.
        pickTime(picker, 0, 0);
        idle();
        assertTrue(texts(task.getWindow().getDecorView()).contains("Please select future date time"));
        assertEquals("", value("delivery_date"));
        picker = openDatePicker(task);
        now.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow at 14:30 is accepted. The stored text adds a 12-hour time after the unpadded
        // date, so it ends in "02:30 PM".
        picker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        pickTime(picker, 14, 30);
        String date = (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH) + "/" + now.get(Calendar.YEAR);
        waitFor(() -> (date + " 02:30 PM").equals(value("delivery_date")));

        // Refused by the server, the field shows the value saved before again.
        field("delivery_date").addProperty("label", "unknown_to_the_server");
        // With the server's label renamed, the save is refused, and the screen must fall back to
        // the earlier 02:30 PM text instead of showing 16:00. The label is restored afterwards so
        // that value("delivery_date") works again.
        picker = openDatePicker(task);
        picker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        pickTime(picker, 16, 0);
        TextView shown = field(task, DATE).findViewById(R.id.tvCustomFieldValue);
        waitFor(() -> (date + " 02:30 PM").equals(shown.getText().toString()));
        field("unknown_to_the_server").addProperty("label", "delivery_date");

        // A past date-time refuses a later year, whatever its month.
        field("delivery_date").addProperty("data_type", "Datetime-Past");
        task = open("5003");
        picker = openDatePicker(task);
        // January 1 of next year is later than now in any month, so a past date-time refuses it
        // and the value stays as saved before.
        picker.updateDate(now.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
        pickTime(picker, 0, 0);
        idle();
        assertTrue(texts(task.getWindow().getDecorView()).contains("Please select past date time"));
        assertEquals(date + " 02:30 PM", value("delivery_date"));
    }

    @Test
    public void datesOnLollipopAreCheckedWholeAgainstTheTaskDate() {
        // Its pickers keep no bounds, so the field checks the picked date itself.
        UIManager.DEVICE_API_LEVEL = Build.VERSION_CODES.LOLLIPOP;
        // DEVICE_API_LEVEL is a static value shared by every test, so the finally block puts back
        // the real SDK level even when an assertion fails.
        try {
            field("delivery_date").addProperty("data_type", "Date-Past");
            TaskDetailsActivity task = open("5003");
            Calendar later = Calendar.getInstance();
            later.add(Calendar.MONTH, 1);
            DatePickerDialog picker = openDatePicker(task);
            // The first day of next month is after today, so a past-only date is refused.
            picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), 1);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(texts(task.getWindow().getDecorView()).contains("Please select past date"));

            field("delivery_date").addProperty("data_type", "Date-Future");
            task = open("5003");
            Calendar earlier = Calendar.getInstance();
            earlier.add(Calendar.MONTH, -1);
            picker = openDatePicker(task);
            // The last day of last month is before today, so a future-only date is refused and
            // nothing is saved.
            picker.updateDate(earlier.get(Calendar.YEAR), earlier.get(Calendar.MONTH), earlier.getActualMaximum(Calendar.DAY_OF_MONTH));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(texts(task.getWindow().getDecorView()).contains("Please select future date"));
            assertEquals("", value("delivery_date"));
        } finally {
            UIManager.DEVICE_API_LEVEL = Build.VERSION.SDK_INT;
        }
    }

    @Test
    public void dropdownAndCheckboxSaveTheChosenValue() {
        server.task("5003").remove("app_optional_fields");
        TaskDetailsActivity task = open("5003");
        Spinner spinner = field(task, DROPDOWN).findViewById(R.id.spnCustomFieldValues);
        // Index 2 of the spinner is expected to be "Medium". Its value reaches the server only
        // with the positive action, while the checkbox below saves "true" on its own.
        spinner.setSelection(2);
        idle();
        field(task, CHECKBOX).findViewById(R.id.rlCheckbox).performClick();
        // The tick becomes visible once the checkbox change is applied, and only then is the
        // server value checked.
        waitFor(() -> field(task, CHECKBOX).findViewById(R.id.vCheckbox).getVisibility() == View.VISIBLE);
        assertEquals("true", value("fragile"));
        task.findViewById(R.id.rlPositiveAction).performClick();
        waitFor(() -> "Medium".equals(value("package_size")));
    }

    @Test
    public void pickedImageWithCaptionIsUploadedAndShown() {
        TaskDetailsActivity task = open("5003");
        // pickImage supplies a 40 by 30 PNG through the content resolver. The upload is done once
        // the server's value holds an /uploads/ path.
        pickImage(task, 1);
        waitFor(() -> value("proof").contains("/uploads/"));
        // The caption is kept with the picture.
        assertTrue(server.task("5003").toString().contains("Sealed box"));
        LinearLayout images = field(task, IMAGE).findViewById(R.id.llImages);
        // The field shows one thumbnail once the upload reply is applied.
        waitFor(() -> images.getChildCount() == 1);
    }

    @Test
    public void tickedChecklistItemIsSavedAndShownAgain() {
        TaskDetailsActivity task = open("5003");
        // Clicking the checklist field starts CheckListActivity, and its intent is replayed to
        // build that screen.
        field(task, CHECKLIST).performClick();
        Intent request = shadowOf(task).getNextStartedActivity();
        CheckListActivity checklist = Robolectric.buildActivity(CheckListActivity.class, request).setup().get();
        RecyclerView items = checklist.findViewById(R.id.rvCheckList);
        idle();
        // layout makes the RecyclerView create its rows so that the first checkbox can be clicked.
        layout(items);
        items.getChildAt(0).findViewById(R.id.rlCheckbox).performClick();
        // The tap saves at once, and the server's JSON must show the item checked.
        waitFor(() -> value("items").contains("\"value\":\"Box A\",\"check\":true"));
        // back hands the checklist's result to the task screen. Its summary and a fresh open from
        // the server must then agree.
        shadowOf(task).receiveResult(request, Activity.RESULT_OK, back(checklist));
        assertEquals("2 of 2 done", ((TextView) field(task, CHECKLIST).findViewById(R.id.tvCustomFieldValue)).getText().toString());
        assertEquals("2 of 2 done", ((TextView) field(open("5003"), CHECKLIST).findViewById(R.id.tvCustomFieldValue)).getText().toString());
    }

    @Test
    public void tableEditsAndAddedRowAreSavedWithoutExtraHeadings() {
        TaskDetailsActivity task = open("5003");
        field(task, TABLE).performClick();
        Intent request = shadowOf(task).getNextStartedActivity();
        SubTaskActivity table = Robolectric.buildActivity(SubTaskActivity.class, request).setup().get();
        RecyclerView rows = table.findViewById(R.id.rvCheckList);
        // rlEdit switches the table to editing, and the first row's second cell gets "3".
        table.findViewById(R.id.rlEdit).performClick();
        idle();
        layout(rows);
        ((EditText) ((ViewGroup) rows.getChildAt(0)).getChildAt(1).findViewById(R.id.etCustomFieldValue)).setText("3");
        // The second row is clicked to add a row. Its empty cell blocks the save with the
        // mandatory-fields message.
        rows.getChildAt(1).performClick();
        idle();
        layout(rows);
        table.findViewById(R.id.rlSave).performClick();
        idle();
        assertTrue(texts(table.getWindow().getDecorView()).contains("Please fill all mandatory fields"));
        ((EditText) ((ViewGroup) rows.getChildAt(1)).getChildAt(1).findViewById(R.id.etCustomFieldValue)).setText("5");
        // After the new cell is filled with "5", the save goes through. The saved body must hold
        // exactly two rows with both values.
        table.findViewById(R.id.rlSave).performClick();
        waitFor(() -> value("parcels").contains("\"val\":\"5\""));
        JsonArray saved = JsonParser.parseString(value("parcels")).getAsJsonObject().getAsJsonArray("body");
        assertEquals(2, saved.size());
        assertTrue(saved.toString().contains("\"val\":\"3\""));
        shadowOf(task).receiveResult(request, Activity.RESULT_OK, back(table));
        // The table kept on the task screen must still have a head and a body of size 2 each, so
        // the headings were not added again.
        TableData kept = new Gson().fromJson(task.getCurrentTask().getFields().getCustom_field().get(TABLE).getFleet_data(), TableData.class);
        assertEquals(2, kept.getHead().size());
        assertEquals(2, kept.getBody().size());
        assertEquals("2 rows", ((TextView) field(open("5003"), TABLE).findViewById(R.id.tvCustomFieldValue)).getText().toString());

        // A table that can't be read offers no edit.
        field("parcels").addProperty("fleet_data", "not a table");
        // fleet_data that doesn't parse as a table makes the table screen hide its edit control.
        task = open("5003");
        field(task, TABLE).performClick();
        table = Robolectric.buildActivity(SubTaskActivity.class, shadowOf(task).getNextStartedActivity()).setup().get();
        assertFalse(table.findViewById(R.id.rlEdit).isShown());
    }

    @Test
    public void offlineStatusAndFieldAreKeptThenSynced() {
        // Offline mode is turned on for the agent, and the task is set to status 0 so that the
        // positive action moves it on.
        server.agent(EMAIL).addProperty("is_offline_enabled", 1);
        server.task("5003").addProperty("job_status", 0);
        TaskDetailsActivity task = open("5003");
        // setOnline(false) remembers the current network info and clears it, so the changes that
        // follow are kept on the device.
        setOnline(false);
        field(task, CHECKBOX).findViewById(R.id.rlCheckbox).performClick();
        pickImage(task, 1);
        pickImage(task, 2);
        task.findViewById(R.id.rlPositiveAction).performClick();
        // While offline, the screen shows both pictures, the new status and the tick, but the
        // server still holds status 0 and no checkbox value.
        assertEquals(2, ((LinearLayout) field(task, IMAGE).findViewById(R.id.llImages)).getChildCount());
        assertEquals("Accepted", text(task, R.id.tvTaskStatus));
        // The checkbox's tag holds the drawable it currently shows.
        assertEquals(R.drawable.custom_field_check_icon, field(task, CHECKBOX).findViewById(R.id.vCheckbox).getTag());
        assertEquals(0, server.task("5003").get("job_status").getAsInt());
        assertEquals("", value("fragile"));

        setOnline(true);
        // The next change first sends the kept ones.
        task.findViewById(R.id.rlPositiveAction).performClick();
        // Once Started shows, the server must have the checkbox value and job_status 1.
        waitFor(() -> "Started".equals(text(task, R.id.tvTaskStatus)));
        assertEquals("true", value("fragile"));
        assertEquals(1, server.task("5003").get("job_status").getAsInt());
        // Each picture kept here is uploaded, and the field lists them as served.
        JsonArray images = JsonParser.parseString(value("proof")).getAsJsonArray();
        // proof holds a JSON array, and both kept pictures must have been uploaded, not left as
        // local paths.
        assertEquals(2, images.size());
        assertTrue(images.toString(), images.get(0).getAsString().contains("/uploads/") && images.get(1).getAsString().contains("/uploads/"));
        // The screen's field now holds what the server holds, so a picture added online keeps them.
        pickImage(task, 3);
        // A third picture added online is appended to the two served URLs, and no /data/ or /tmp/
        // path may remain in the value.
        waitFor(() -> JsonParser.parseString(value("proof")).getAsJsonArray().size() == 3);
        assertTrue(value("proof"), !value("proof").contains("/data/") && !value("proof").contains("/tmp/"));
    }

    /**
     * Picks a picture from the gallery for the image field and gives it a caption.
     */
    private void pickImage(TaskDetailsActivity task, int number) {
        // Storage permissions are granted so that choosing from the gallery goes ahead without a
        // permission request.
        shadowOf((Application) context).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG bytes are registered under a content Uri numbered by the caller, so each call
        // offers a distinct picture.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/" + number);
        shadowOf(context.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Tapping add opens a source chooser. Item 1 is expected to be the gallery, and its result
        // is fed back at once with the registered Uri.
        field(task, IMAGE).findViewById(R.id.tvAdd).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(task).receiveResult(shadowOf(task).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        // Picking leads to the caption screen. Its result intent is returned to the task as the
        // answer to that request.
        Intent captionRequest = shadowOf(task).getNextStartedActivity();
        EditImageActivity captions = Robolectric.buildActivity(EditImageActivity.class, captionRequest).setup().get();
        ((EditText) captions.findViewById(R.id.etCaption)).setText("Sealed box");
        captions.findViewById(R.id.rlSave).performClick();
        shadowOf(task).receiveResult(captionRequest, Activity.RESULT_OK, shadowOf(captions).getResultIntent());
    }

    /**
     * Goes back once the screen lets it (no save in flight) and gives its result.
     */
    private static Intent back(Activity activity) {
        // The back click is retried on each looper pass because the screen won't close while a
        // save is in flight. waitFor stops once the screen is finishing, or after ten seconds.
        waitFor(() -> {
            activity.findViewById(R.id.rlBack).performClick();
            return activity.isFinishing();
        });
        return shadowOf(activity).getResultIntent();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types the text key by key, as a keyboard would.
     */
    private static void type(EditText editText, String text) {
        // The virtual keyboard map turns each character into key down and up events, so input
        // filters and key listeners act as they would with real typing.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            editText.dispatchKeyEvent(event);
        }
    }

    private static DatePickerDialog openDatePicker(TaskDetailsActivity task) {
        // Advances the main looper by a second before the tap, so posted or delayed work on the
        // screen runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        field(task, DATE).performClick();
        idle();
        // The newest dialog must be the date picker; any other dialog here fails the cast.
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    private static void pickTime(DatePickerDialog picker, int hour, int minute) {
        // For date-time fields, confirming the date opens a time dialog. Confirming the time then
        // triggers the check and the save.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static View field(TaskDetailsActivity task, int index) {
        // Returns null when the index is past the last child.
        return ((LinearLayout) task.findViewById(R.id.llCustomFields)).getChildAt(index);
    }

    /**
     * The server's copy of the field of task 5003.
     */
    private JsonObject field(String label) {
        // Reads the live JSON held by the server, so changes made through it are what the next
        // open receives.
        for (JsonElement field : server.task("5003").getAsJsonObject("fields").getAsJsonArray("custom_field")) {
            if (label.equals(field.getAsJsonObject().get("label").getAsString())) {
                return field.getAsJsonObject();
            }
        }
        // An unknown label fails the test at once instead of returning null.
        throw new AssertionError(label);
    }

    private String value(String label) {
        JsonElement value = field(label).get("fleet_data");
        // A missing or JSON-null fleet_data reads as "", which is how these tests express that
        // nothing was saved.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

}
