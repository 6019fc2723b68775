/*
 * Drives the verification screen under Robolectric against the server's record for one agent,
 * whose registration status each test sets before launch. The helper verification writes that
 * status and one access token to the server record and also saves the token in the app, so the
 * screen and the server start out in agreement. Each test clicks views, waits on conditions that
 * the app's background work makes true, and then checks both the layout shown and the server
 * record, which agent() reads live.
 */
package com.obvalin;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.FleetInfo;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-up verification jobs: filling in the template, refreshing the status, acknowledging
 * and logging out.
 */
public class VerificationTest extends AppTestCase {

    private static final String NIA = "nia@example.com";

    @Test
    public void submittingFilledTemplateMakesStatusPending() {
        // Status 3 is the state before verification starts, so the screen offers
        // btnStartVerification.
        VerificationActivity activity = startVerification(3);
        activity.findViewById(R.id.btnStartVerification).performClick();
        ViewGroup llCustomFields = activity.findViewById(R.id.llCustomFields);
        // The template fields are added only after the click, so the test waits for the count
        // instead of reading it at once.
        waitFor(() -> llCustomFields.getChildCount() > 0);
        // Text, dropdown, date, checkbox, checklist and image fields.
        assertEquals(6, llCustomFields.getChildCount());
        assertTrue(activity.findViewById(R.id.layoutEnterVerificationDetails).isShown());

        activity.findViewById(R.id.btnUploadDocuments).performClick();
        // With the required first field still empty, the app refuses the upload itself: it shows
        // the mandatory-fields message, and the server status stays 3.
        assertEquals(activity.getString(R.string.fields_mandatory_text), dialogMessage());
        // Runs any queued main-thread work first, so a late submit would show up in the status
        // check below.
        ShadowLooper.idleMainLooper();
        assertEquals(3, agent().get("registration_status").getAsInt());

        ShadowDialog.getLatestDialog().dismiss();
        // The first field is the text field, and child 0 of its value container is its EditText.
        ViewGroup licence = llCustomFields.getChildAt(0).findViewById(R.id.llFieldValue);
        ((EditText) licence.getChildAt(0)).setText("L-123");
        activity.findViewById(R.id.btnUploadDocuments).performClick();
        waitFor(() -> agent().get("registration_status").getAsInt() == 4);
        waitFor(() -> activity.findViewById(R.id.layoutVerificationPending).isShown());
        JsonObject licenceField = agent().getAsJsonArray("signup_template_data").get(0).getAsJsonObject();
        assertEquals("L-123", licenceField.get("fleet_data").getAsString());
        // The second field's stored value is checked even though this test never set it.
        assertEquals("Bike", agent().getAsJsonArray("signup_template_data").get(1).getAsJsonObject()
                .get("fleet_data").getAsString());
    }

    @Test
    public void recreatedScreenStillShowsTheStatus() {
        // Recreating after setup rebuilds the activity, which checks that the pending layout
        // survives a configuration change.
        VerificationActivity activity = verification(4).setup().recreate().get();
        assertTrue(activity.findViewById(R.id.layoutVerificationPending).isShown());
    }

    @Test
    public void refreshWhenVerifiedShowsSuccessAndContinueOpensHome() {
        VerificationActivity activity = startVerification(4);
        assertTrue(activity.findViewById(R.id.layoutVerificationPending).isShown());
        // Editing the live server record plays a finished review, and the screen learns of it only
        // through btnRefresh.
        agent().addProperty("registration_status", 7);
        activity.findViewById(R.id.btnRefresh).performClick();
        waitFor(() -> activity.findViewById(R.id.layoutVerificationSuccessful).isShown());

        activity.findViewById(R.id.btnContinue).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class, nextStarted(activity));
        // Continue acknowledges the verification, so status 1 must reach both the server and the
        // app's stored FleetInfo.
        assertEquals(1, agent().get("registration_status").getAsInt());
        assertEquals(1, Dependencies.getFleetInfo(context).getRegistration_status());
    }

    @Test
    public void refreshFromEmailPendingTogglesItsOwnProgressAndButton() {
        VerificationActivity activity = startVerification(9);
        assertTrue(activity.findViewById(R.id.layoutEmailVerification).isShown());
        View btnRefresh1 = activity.findViewById(R.id.btnRefresh1);
        View progressBar1 = activity.findViewById(R.id.progressBar1);
        // The email layout's refresh button is expected only after five seconds of looper time, so
        // the clock is moved on first.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, btnRefresh1.getVisibility());
        btnRefresh1.performClick();
        assertEquals(View.VISIBLE, progressBar1.getVisibility());
        assertEquals(View.GONE, btnRefresh1.getVisibility());
        // Only the email layout's own controls toggle, and the main btnRefresh keeps its
        // visibility.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnRefresh).getVisibility());
        // Still e-mail pending: the layout shows again, with its button back after 5 s.
        waitFor(() -> Dependencies.getLoginData(context) != null);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, btnRefresh1.getVisibility());
        assertEquals(View.GONE, progressBar1.getVisibility());
        assertTrue(activity.findViewById(R.id.frameLogout).isShown());
    }

    @Test
    public void logoutEndsSessionAndReturnsToSignIn() {
        VerificationActivity activity = startVerification(3);
        activity.findViewById(R.id.tvSignInText).performClick();
        // The sign-in text opens a confirmation dialog, and logging out happens only on its
        // positive button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals(LauncherActivity.class, nextStarted(activity));
        // The session ends on both sides: the stored token becomes empty and the server record
        // loses its access_token.
        assertEquals("", Dependencies.getAccessToken(context));
        assertFalse(agent().has("access_token"));
    }

    private JsonObject agent() {
        return server.agent(NIA);
    }

    /**
     * Opens the screen for the signed-up agent, with the status held by the server too.
     */
    private VerificationActivity startVerification(int status) {
        return verification(status).setup().get();
    }

    /**
     * Returns the controller before setup, so a test can choose the lifecycle steps, as the
     * recreate test does.
     */
    private ActivityController<VerificationActivity> verification(int status) {
        agent().addProperty("registration_status", status);
        agent().addProperty("access_token", "token-of-nia");
        Dependencies.saveAccessToken(context, "token-of-nia");
        // The extra is parsed from the same server record, so it carries the status and the token
        // set just above.
        FleetInfo fleetInfo = new Gson().fromJson(agent(), FleetInfo.class);
        Intent intent = new Intent(context, VerificationActivity.class).putExtra(FleetInfo.class.getName(), fleetInfo);
        return Robolectric.buildActivity(VerificationActivity.class, intent);
    }
}
