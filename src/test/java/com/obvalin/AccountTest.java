/*
 * Drives the launcher, home, forgot-password and change-password screens under Robolectric against
 * the local BackendServer that AppTestCase starts before each test, then checks both the screens
 * and the server's JSON for the agent. Sign-in goes through the signIn helper, which builds a
 * fresh LauncherActivity, fills both fields and taps the button. Server replies arrive on the main
 * looper, so steps that depend on them wait through waitFor or dialogMessage. Tests that need an
 * existing session call storeSession first, which puts the same token on the server and on the
 * device.
 */
package com.obvalin;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.activities.ForgotPasswordActivity;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.metering.MeteringService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, sign-in, forgot password and change password jobs.
 */
public class AccountTest extends AppTestCase {

    @Test
    public void startWithoutSessionShowsSignIn() {
        // Without a stored token, the launcher stays open on the sign-in form and starts no other
        // activity.
        LauncherActivity launcher = start(LauncherActivity.class);
        assertFalse(launcher.isFinishing());
        assertTrue(launcher.findViewById(R.id.etEmail).isShown());
        assertNull(nextStarted(launcher));
    }

    @Test
    public void startWithSessionListsTodaysTasks() {
        // storeSession saves a token that the server also holds, so the launcher treats the agent
        // as signed in.
        storeSession();
        LauncherActivity launcher = start(LauncherActivity.class);
        // With a session, the launcher forwards to HomeActivity and finishes itself, so the home
        // screen is built separately to inspect it.
        assertEquals(HomeActivity.class, nextStarted(launcher));
        assertTrue(launcher.isFinishing());

        HomeActivity home = start(HomeActivity.class);
        RecyclerView rvTasks = home.findViewById(R.id.rvTasks);
        // The task list loads from the server asynchronously. waitFor idles the main looper until
        // the adapter has rows, and fails after ten seconds.
        waitFor(() -> rvTasks.getAdapter().getItemCount() > 0);
        // Agent 101 has five tasks today.
        assertEquals(5, rvTasks.getAdapter().getItemCount());
        // layout gives the RecyclerView a 1000 by 4000 frame so that it creates child views. The
        // first row must show task 5004, so a change in list order fails here.
        assertEquals("Task #5004", ((TextView) layout(rvTasks).getChildAt(0).findViewById(R.id.tvTaskId)).getText().toString());
    }

    @Test
    public void signInOpensHomeOnDutyWhenTheAgentIsAvailable() {
        // First pass: with is_available set to "0" on the server, sign-in still finishes the
        // launcher, but the fleet status stays off and no service is started.
        server.agent(EMAIL).addProperty("is_available", "0");
        waitFor(signIn(EMAIL, PASSWORD)::isFinishing);
        assertFalse(AppManager.getInstance().getFleetStatus(context));
        assertNull(shadowOf((Application) context).getNextStartedService());

        server.agent(EMAIL).addProperty("is_available", "1");
        // Clears the token saved by the first sign-in, so the second pass starts signed out.
        Dependencies.saveAccessToken(context, "");
        LauncherActivity launcher = signIn(EMAIL, PASSWORD);
        waitFor(launcher::isFinishing);
        assertEquals(HomeActivity.class, nextStarted(launcher));
        // The token saved on the device must equal the one the server now holds for the agent. The
        // name is read from the stored fleet info.
        assertEquals(server.agent(EMAIL).get("access_token").getAsString(), Dependencies.getAccessToken(context));
        assertEquals("Alex Agent", Dependencies.getFleetInfo(context).getName());
        assertTrue(AppManager.getInstance().getFleetStatus(context));
        // An available agent starts MeteringService. The check reads the next started service
        // recorded by the application's shadow.
        assertEquals(MeteringService.class.getName(), shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void signInOfAnAgentNotYetVerifiedShowsVerification() {
        // This account is expected to be unverified on the server, so the launcher hands over to
        // VerificationActivity.
        LauncherActivity launcher = signIn("nia@example.com", "secret789");
        waitFor(launcher::isFinishing);
        android.content.Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The intent the launcher fired is replayed into a real VerificationActivity so that its
        // layout can be checked.
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, intent).setup().get();
        assertTrue(verification.findViewById(R.id.layoutStartVerification).isShown());
    }

    @Test
    public void signInWithWrongPasswordShowsServerMessage() {
        LauncherActivity launcher = signIn(EMAIL, "wrong");
        // dialogMessage waits for a showing dialog with a non-empty message. The text is the
        // server's reply, not an app resource.
        assertEquals("Invalid email or password", dialogMessage());
        assertFalse(launcher.isFinishing());
        // A failed sign-in stores no token.
        assertEquals("", Dependencies.getAccessToken(context));
    }

    @Test
    public void signInWithEmptyFieldSendsNothing() {
        LauncherActivity launcher = signIn(EMAIL, "");
        // An empty password is caught on the form. The field shows the required error, and no
        // dialog and no next screen appear.
        assertEquals(launcher.getString(R.string.required), ((EditText) launcher.findViewById(R.id.etPassword)).getError());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(nextStarted(launcher));
    }

    @Test
    public void forgotPasswordShowsServerMessageThenCloses() {
        ForgotPasswordActivity activity = start(ForgotPasswordActivity.class);
        ((EditText) activity.findViewById(R.id.etEmail)).setText(EMAIL);
        // The message names the address, and the server records reset_requested for the agent.
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Password reset instructions have been sent to " + EMAIL, dialogMessage());
        assertTrue(server.agent(EMAIL).get("reset_requested").getAsBoolean());
        // Done on the keyboard sends nothing more once the button is locked.
        ((EditText) activity.findViewById(R.id.etEmail)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // After success, the locked button shows the done text.
        assertEquals(activity.getString(R.string.done_capital_text), text(activity, R.id.btnSubmit));
        // Pressing the dialog's positive button closes the screen.
        clickDialogButton();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forgotPasswordRefusesInvalidEmail() {
        ForgotPasswordActivity activity = start(ForgotPasswordActivity.class);
        EditText etEmail = activity.findViewById(R.id.etEmail);
        // An address without a valid form is refused on the device, with a field error and no
        // dialog.
        etEmail.setText("not-an-email");
        activity.findViewById(R.id.btnSubmit).performClick();
        assertEquals(activity.getString(R.string.please_enter_valid_email_text), etEmail.getError());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void changePasswordSavesNewTokenAndOldPasswordStopsWorking() {
        storeSession();
        ChangePasswordActivity activity = start(ChangePasswordActivity.class);
        // fillPasswords enters the current, new and confirmation passwords, then taps save.
        fillPasswords(activity, PASSWORD, "newSecret1", "newSecret1");
        assertEquals("Password changed successfully", dialogMessage());
        String token = Dependencies.getAccessToken(context);
        // A successful change replaces the stored token with the new one the server issued, which
        // differs from the session token set by storeSession.
        assertNotEquals("token-of-agent", token);
        assertEquals(server.agent(EMAIL).get("access_token").getAsString(), token);
        clickDialogButton();
        assertTrue(activity.isFinishing());

        // reset drops the earlier dialog so that dialogMessage waits for the new sign-in's reply
        // instead of returning the old message. The token is cleared so that the launcher shows
        // the form.
        ShadowDialog.reset();
        Dependencies.saveAccessToken(context, "");
        signIn(EMAIL, PASSWORD);
        assertEquals("Invalid email or password", dialogMessage());
    }

    @Test
    public void changePasswordRefusesShortOrMismatchedPassword() {
        storeSession();
        ChangePasswordActivity activity = start(ChangePasswordActivity.class);
        // Five characters trigger password_too_short. Seven characters with a differing
        // confirmation then trigger password_not_match on the confirmation field.
        fillPasswords(activity, PASSWORD, "abc12", "abc12");
        assertEquals(activity.getString(R.string.password_too_short), ((EditText) activity.findViewById(R.id.etNewPassword)).getError());
        fillPasswords(activity, PASSWORD, "abcdef1", "abcdef2");
        assertEquals(activity.getString(R.string.password_not_match), ((EditText) activity.findViewById(R.id.etConfirmPassword)).getError());
        assertNull(ShadowDialog.getLatestDialog());
        // Neither attempt reaches the server: no dialog shows and the session token is unchanged.
        assertEquals("token-of-agent", Dependencies.getAccessToken(context));
    }

    private LauncherActivity signIn(String email, String password) {
        // Each call builds a new launcher. setup runs create, start and resume, so the form's
        // views exist before the fields are filled.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((EditText) launcher.findViewById(R.id.etEmail)).setText(email);
        ((EditText) launcher.findViewById(R.id.etPassword)).setText(password);
        launcher.findViewById(R.id.btnSignIn).performClick();
        return launcher;
    }

    private static void fillPasswords(ChangePasswordActivity activity, String current, String next, String confirm) {
        ((EditText) activity.findViewById(R.id.etCurrentPassword)).setText(current);
        ((EditText) activity.findViewById(R.id.etNewPassword)).setText(next);
        ((EditText) activity.findViewById(R.id.etConfirmPassword)).setText(confirm);
        activity.findViewById(R.id.rlSave).performClick();
    }

    /**
     * Casts to the appcompat AlertDialog to reach its positive button, then idles the main looper
     * so the click's dismissal and finish run before the caller asserts.
     */
    private static void clickDialogButton() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
