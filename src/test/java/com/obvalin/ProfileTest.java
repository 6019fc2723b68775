/*
 * Drives the profile screen against the test server: openProfile opens HomeActivity, taps its
 * profile entry and builds ProfileActivity from the intent that home started for a result. Tests
 * click views, wait with waitFor until server or view state settles, then compare the server's
 * agent record, the stored session and the views. The home and profileIntent fields are set by
 * openProfile so that a test can hand the profile's result back to home. The static helpers fill
 * password fields, read field errors, press buttons on the latest dialog and search a view tree
 * for a text.
 */
package com.obvalin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.obvalin.activities.ProfileActivity;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.UniversalPojo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile jobs: view, edit, picture, sign-up details and logout.
 */
public class ProfileTest extends AppTestCase {

    /**
     * Set by openProfile and used when the profile's result is delivered back to the home screen.
     */
    private HomeActivity home;
    /**
     * The intent home started for the profile. The profile is built from it, and it is reused as
     * the request when its result returns to home.
     */
    private Intent profileIntent;

    @Test
    public void viewShowsDetailsAndTeamsFromServer() {
        ProfileActivity profile = openProfile();
        assertEquals("Alex Agent", text(profile, R.id.metName));
        assertEquals("+1 555 0101", text(profile, R.id.metPhone));
        assertEquals(EMAIL, text(profile, R.id.metEmail));
        assertEquals("North", text(profile, R.id.metTeam));
        Spinner spnTeams = profile.findViewById(R.id.spnTeams);
        // The team list is filled after a server reply, so the adapter is null until then. The
        // test waits for it before counting the two teams and checking that "North" is selected.
        waitFor(() -> spnTeams.getAdapter() != null);
        assertEquals(2, spnTeams.getAdapter().getCount());
        assertEquals("South", spnTeams.getAdapter().getItem(1));
        assertEquals("North", spnTeams.getSelectedItem());
    }

    @Test
    public void editSavesNameAndPhoneAndHomeShowsName() {
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.llEdit).performClick();
        set(profile, R.id.metName, "Alex Smith");
        set(profile, R.id.metPhone, "+1 555 0199");
        profile.findViewById(R.id.btnDoneEditing).performClick();
        // The edit controls are replaced by llEdit once the save finishes, so its visibility marks
        // the end of the request.
        waitFor(() -> profile.findViewById(R.id.llEdit).isShown());
        assertEquals("Alex Smith", server.agent(EMAIL).get("name").getAsString());
        // The phone typed as "+1 555 0199" is expected to be saved and shown as "15550199", with
        // only its digits kept.
        assertEquals("15550199", server.agent(EMAIL).get("phone").getAsString());
        assertEquals("15550199", text(profile, R.id.metPhone));
        // After a save, the session's access token must equal whatever token the server now holds
        // for the agent.
        assertEquals(server.agent(EMAIL).get("access_token").getAsString(), Dependencies.getAccessToken(context));

        profile.onBackPressed();
        assertTrue(profile.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        // The shadow does not pass the result on by itself. receiveResult gives home the profile's
        // result intent for profileIntent, and home then shows the new name and stores it in the
        // session's FleetInfo.
        shadowOf(home).receiveResult(profileIntent, Activity.RESULT_OK, shadowOf(profile).getResultIntent());
        assertEquals("Alex Smith", text(home, R.id.tvName));
        assertEquals("Alex Smith", Dependencies.getFleetInfo(context).getName());
    }

    @Test
    public void passwordChangeNeedsOldPassword() {
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.llEdit).performClick();
        fillPasswords(profile, "wrong-one", "newSecret1", "newSecret1");
        // The dialog text is the failed-save string followed directly by the server's error text,
        // with no separator.
        assertEquals(profile.getString(R.string.failed_to_save_profile_text) + "Current password is incorrect", dialogMessage());
        // The negative button closes the error dialog so that the second attempt starts from a
        // fresh edit.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        profile.findViewById(R.id.llEdit).performClick();
        fillPasswords(profile, PASSWORD, "newSecret1", "newSecret1");
        waitFor(() -> profile.findViewById(R.id.llEdit).isShown());
        assertEquals("newSecret1", server.agent(EMAIL).get("password").getAsString());
        // A successful password change is expected to replace the stored token. The new token must
        // differ from the earlier one and match the server's.
        assertNotEquals("token-of-agent", Dependencies.getAccessToken(context));
        assertEquals(server.agent(EMAIL).get("access_token").getAsString(), Dependencies.getAccessToken(context));
    }

    @Test
    public void editRefusesShortOrMismatchedPasswordAndInvalidPhone() {
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.llEdit).performClick();
        // "abc12" has five characters and is refused as too short. "abcdef1" passes the length
        // check but differs from "abcdef2", so the mismatch error appears on the retype field.
        fillPasswords(profile, PASSWORD, "abc12", "abc12");
        assertEquals(profile.getString(R.string.password_too_short), error(profile, R.id.metRetypePassword));
        fillPasswords(profile, PASSWORD, "abcdef1", "abcdef2");
        assertEquals(profile.getString(R.string.password_not_match), error(profile, R.id.metRetypePassword));
        set(profile, R.id.metPhone, "12");
        profile.findViewById(R.id.btnDoneEditing).performClick();
        assertEquals(profile.getString(R.string.invalid_phone_number), error(profile, R.id.metPhone));
        // None of the three refused saves reached the server, so the seeded password and phone
        // stay unchanged.
        assertEquals(PASSWORD, server.agent(EMAIL).get("password").getAsString());
        assertEquals("+1 555 0101", server.agent(EMAIL).get("phone").getAsString());
    }

    @Test
    public void pickedPictureIsUploadedAndServedBack() throws Exception {
        // Storage permissions are granted up front so the picture flow goes straight to the
        // chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picked = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // Writes a 40 by 30 PNG into the cache directory, to serve as the file the gallery
            // returns.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.profileRl).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the chooser is expected to open the gallery with an ACTION_GET_CONTENT intent
        // started for a result.
        shadowOf(chooser.getListView()).performItemClick(1);
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Answers that intent with the PNG's file URI, as a gallery pick would.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> server.agent(EMAIL).has("fleet_image"));
        View spinner = profile.findViewById(R.id.loading_spinner);
        // The test waits until the loading spinner is gone, so the back press returns FleetInfo
        // with the uploaded image URL.
        waitFor(() -> spinner.getVisibility() == View.GONE);

        profile.onBackPressed();
        FleetInfo result = shadowOf(profile).getResultIntent().getParcelableExtra(FleetInfo.class.getName());
        String url = server.agent(EMAIL).get("fleet_image").getAsString();
        assertEquals(url, result.getFleet_image());
        assertTrue(url.startsWith(server.url()));
        try (InputStream in = new URL(url).openStream()) {
            // 0xFF followed by 0xD8 is the JPEG start marker. The URL therefore serves a JPEG,
            // even though a PNG was picked.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void signupDetailsOpenVerificationReadOnly() {
        ProfileActivity profile = openProfile();
        profile.findViewById(R.id.rlSignupdetails).performClick();
        String noData = profile.getString(R.string.no_data_found);
        // With no signup template data stored for this agent, the screen is expected to show the
        // no-data text somewhere under its decor view and to start no activity.
        waitFor(() -> shows(profile.getWindow().getDecorView(), noData));
        assertNull(shadowOf(profile).getNextStartedActivityForResult());

        // deepCopy lets the test change the copy without touching the other agent's seeded
        // template. Only the first field gets the value "L-123".
        JsonArray template = server.agent("nia@example.com").getAsJsonArray("signup_template_data").deepCopy();
        template.get(0).getAsJsonObject().addProperty("fleet_data", "L-123");
        server.agent(EMAIL).add("signup_template_data", template);
        profile.findViewById(R.id.rlSignupdetails).performClick();
        waitFor(() -> shadowOf(profile).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(VerificationActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<CustomField> items = intent.getParcelableArrayListExtra(UniversalPojo.class.getName());
        assertEquals(template.size(), items.size());
        assertEquals("L-123", items.get(0).getFleet_data());
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
        // A verification screen opened from the profile hides the upload button, so the details
        // are read-only.
        assertFalse(verification.findViewById(R.id.btnUploadDocuments).isShown());
    }

    @Test
    public void logoutEndsSessionAndShowsSignIn() {
        ProfileActivity profile = openProfile();
        confirmLogout(profile);
        waitFor(profile::isFinishing);
        assertEquals(LauncherActivity.class, nextStarted(profile));
        // Logout leaves an empty token in the session, removes the token from the server's record
        // and starts LauncherActivity.
        assertEquals("", Dependencies.getAccessToken(context));
        assertFalse(server.agent(EMAIL).has("access_token"));
    }

    @Test
    public void logoutSyncsPendingWorkFirst() {
        ProfileActivity profile = openProfile();
        // Queues a pending accept for task 5001. The first logout confirmation must send it before
        // the app can log out.
        RealmOperations.insertPendingAction(context, "5001", null, Constants.TaskStatus.ACCEPTED.value, "");
        confirmLogout(profile);
        waitFor(() -> !RealmOperations.isPending(context));
        assertEquals(Constants.TaskStatus.ACCEPTED.value, server.task("5001").get("job_status").getAsInt());
        // The first confirmation only syncs the pending work and the screen stays open. A second
        // confirmation is needed to log out.
        assertFalse(profile.isFinishing());
        confirmLogout(profile);
        waitFor(profile::isFinishing);
        assertEquals(LauncherActivity.class, nextStarted(profile));
    }

    private ProfileActivity openProfile() {
        // Sets fleet_signup on the server's agent record before the session is stored and home is
        // opened.
        server.agent(EMAIL).addProperty("fleet_signup", 1);
        storeSession();
        AppManager.getInstance().setFleetInfo(Dependencies.getFleetInfo(context));
        home = start(HomeActivity.class);
        home.findViewById(R.id.tvProfile).performClick();
        // Takes the intent that home started for a result, so the profile can be built from it and
        // its result can later go back to home.
        profileIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ProfileActivity.class, profileIntent).setup().get();
    }

    private void confirmLogout(ProfileActivity profile) {
        profile.findViewById(R.id.tvLogout).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static void fillPasswords(ProfileActivity profile, String current, String next, String retype) {
        set(profile, R.id.metPassword, current);
        set(profile, R.id.metNewPassword, next);
        set(profile, R.id.metRetypePassword, retype);
        profile.findViewById(R.id.btnDoneEditing).performClick();
    }

    private static void set(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String error(Activity activity, int id) {
        // String.valueOf turns a missing error into "null", so the assertion fails cleanly instead
        // of throwing.
        return String.valueOf(((TextView) activity.findViewById(id)).getError());
    }

    private static void clickDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        // Idling the main looper runs the work the click posted before the test reads any state.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Whether a view under the root shows the text, as a snackbar does.
     */
    private static boolean shows(View view, String text) {
        // Depth-first search: a TextView matches when its whole text equals the target.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The loop condition also checks that the view is a ViewGroup, so leaf views end the
        // recursion.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
