/*
 * Drives the sign-up flow through Robolectric against the backend server the base test case holds,
 * checking both what the server records and which screen opens next. Every form is filled by
 * fillAndSignUp, which always submits NEW_EMAIL and phone 5550199, so a test changes only the two
 * confirm fields to make validation pass or fail. A device token is saved before each test. The
 * OTP test continues from the intent the sign-up screen started, reads the code the server made
 * for the new agent, and follows the verified agent into VerificationActivity.
 */
package com.obvalin;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obvalin.activities.OTPActivity;
import com.obvalin.activities.SignUpActivity;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Dependencies;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-up, country dial code and OTP jobs.
 */
@Config(shadows = ShadowGoogleApiAvailability.class)
public class SignUpTest extends AppTestCase {

    /**
     * The email each sign-up here submits; server.agent(NEW_EMAIL) stays null until a sign-up
     * actually reaches the server, which the mismatch test relies on.
     */
    private static final String NEW_EMAIL = "kim@example.com";

    @Before
    public void storeDeviceToken() {
        // Runs before every test, so each sign-up starts with a device token already saved in the
        // app's storage.
        Dependencies.saveDeviceToken(context, "device-token");
    }

    @Test
    public void signUpCreatesAgentAndOpensOtp() {
        // The launcher's sign-up link is checked only by the class of the activity it starts; the
        // form itself is then driven on a freshly built SignUpActivity.
        LauncherActivity launcher = start(LauncherActivity.class);
        launcher.findViewById(R.id.tvSignUp).performClick();
        assertEquals(SignUpActivity.class, nextStarted(launcher));
        // Both confirm fields match the main ones, so the form passes validation and the request
        // goes out.
        SignUpActivity activity = fillAndSignUp(NEW_EMAIL, "5550199");
        // The server's answer comes back asynchronously and the screen finishes after it, so
        // waiting here orders the checks below after the agent has been stored.
        waitFor(activity::isFinishing);
        assertEquals(OTPActivity.class, nextStarted(activity));
        assertEquals("Kim Lane", server.agent(NEW_EMAIL).get("name").getAsString());
        // The stored phone is the dial code, a space and the number: the form's code "+1" with
        // "5550199" gives "+1 5550199".
        assertEquals("+1 5550199", server.agent(NEW_EMAIL).get("phone").getAsString());
        // The access token the server issued to the agent must be the one saved on the device.
        assertEquals(server.agent(NEW_EMAIL).get("access_token").getAsString(), Dependencies.getAccessToken(context));
    }

    @Test
    public void mismatchedEmailOrPhoneSendsNothing() {
        // Emails differ while phones match, so the error lands on the confirm-email field.
        SignUpActivity activity = fillAndSignUp("other@example.com", "5550199");
        assertEquals(activity.getString(R.string.error_email_mismatch),
                ((EditText) activity.findViewById(R.id.metConfirmEmail)).getError());
        // A second, fresh screen: now the emails match and only the phone's last digits differ.
        activity = fillAndSignUp(NEW_EMAIL, "5550100");
        assertEquals(activity.getString(R.string.error_phone_mismatch),
                ((EditText) activity.findViewById(R.id.metConfirmPhone)).getError());
        // Lets any queued main-thread work run first, so the null check below can't pass just
        // because a request had not been sent yet.
        ShadowLooper.idleMainLooper();
        assertNull(server.agent(NEW_EMAIL));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void choosingCountryPutsDialCodeInBothFields() {
        // Built directly rather than through fillAndSignUp, so nothing is submitted.
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        activity.findViewById(R.id.rlCountryCode).performClick();
        // The picker is shown as a dialog fragment; idling commits it so findFragmentByTag can
        // find it.
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView list = picker.getDialog().findViewById(android.R.id.list);
        // Finds the row by its label rather than a fixed index, so the test does not depend on the
        // list's order.
        int position = 0;
        while (!list.getItemAtPosition(position).toString().startsWith("United Kingdom")) {
            position++;
        }
        shadowOf(list).performItemClick(position);
        ShadowLooper.idleMainLooper();
        // The chosen country's code is written to both the phone and the confirm-phone prefix.
        assertEquals("+44", ((TextView) activity.findViewById(R.id.tvCountryCode)).getText().toString());
        assertEquals("+44", ((TextView) activity.findViewById(R.id.tvConfirmCountryCode)).getText().toString());
        // After a pick the dialog may be gone entirely or only hidden; both count as closed.
        assertFalse(picker.getDialog() != null && picker.getDialog().isShowing());
    }

    @Test
    public void rightOtpOpensVerificationAndWrongOneShowsServerMessage() {
        // A real sign-up first, so the server holds an agent with an OTP it generated.
        SignUpActivity signUp = fillAndSignUp(NEW_EMAIL, "5550199");
        waitFor(signUp::isFinishing);
        // The started intent is passed on unchanged, so the OTP screen gets the extras sign-up
        // gave it.
        Intent next = shadowOf(signUp).getNextStartedActivity();
        OTPActivity otp = Robolectric.buildActivity(OTPActivity.class, next).setup().get();
        EditText etOtp = otp.findViewById(R.id.etOtp);
        String code = server.agent(NEW_EMAIL).get("otp").getAsString();
        // Picks a code sure to be wrong: "1111" when the server's code is "0000", otherwise
        // "0000".
        etOtp.setText(code.equals("0000") ? "1111" : "0000");
        otp.findViewById(R.id.btnVerifyOtp).performClick();
        // A refused code shows the server's own message in a dialog, and the screen stays open.
        assertEquals("The code is not right", dialogMessage());
        assertFalse(otp.isFinishing());

        // The error dialog is closed before retrying with the server's code.
        ShadowDialog.getLatestDialog().dismiss();
        etOtp.setText(code);
        otp.findViewById(R.id.btnVerifyOtp).performClick();
        waitFor(otp::isFinishing);
        next = shadowOf(otp).getNextStartedActivity();
        assertEquals(VerificationActivity.class, shadowOf(next).getIntentClass());
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, next).setup().get();
        assertTrue(verification.findViewById(R.id.layoutStartVerification).isShown());
        // The server records the verified registration as status 3.
        assertEquals(3, server.agent(NEW_EMAIL).get("registration_status").getAsInt());
    }

    /**
     * Fills every field of a new sign-up screen and taps Sign Up; only the confirm email and
     * confirm phone vary.
     */
    private static SignUpActivity fillAndSignUp(String confirmEmail, String confirmPhone) {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.metName)).setText("Kim Lane");
        ((EditText) activity.findViewById(R.id.metEmail)).setText(NEW_EMAIL);
        ((EditText) activity.findViewById(R.id.metConfirmEmail)).setText(confirmEmail);
        ((EditText) activity.findViewById(R.id.metPhone)).setText("5550199");
        ((EditText) activity.findViewById(R.id.metConfirmPhone)).setText(confirmPhone);
        ((EditText) activity.findViewById(R.id.metPassword)).setText("secret123");
        ((EditText) activity.findViewById(R.id.metConfirmPassword)).setText("secret123");
        // Returns right after the tap without waiting, so each caller decides whether to wait for
        // the server.
        activity.findViewById(R.id.btnSignUp).performClick();
        return activity;
    }
}
