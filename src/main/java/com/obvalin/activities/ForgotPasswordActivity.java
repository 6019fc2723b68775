/*
 * Lets a user request a password reset by email. The submit button, or the keyboard's Done action,
 * validates the typed address, locks the button and posts the address to the forgot-password
 * endpoint. A success response is shown in a dialog whose action leaves the screen. A failure
 * unlocks the button for another try. The back row and the system back key both leave through the
 * same exit transition.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    private EditText etEmail;
    private Button btnSubmit;

    private final int iSubmit = R.id.btnSubmit;

    @Override
    protected void init(final int layout) {
        // Passes its own layout up rather than the given argument; the view lookups below only
        // work once that layout is set.
        super.init(R.layout.activity_forgot_password);
        etEmail = findViewById(R.id.etEmail);
        etEmail.setOnEditorActionListener(this);
        btnSubmit = findViewById(R.id.btnSubmit);
        findViewById(R.id.rlBack).setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iSubmit:
                sendRequestToResetPassword();
                break;
            case R.id.rlBack:
                performBackAction();
                break;
        }
    }

    private void sendRequestToResetPassword() {
        // Only an address that passes the email check goes to the server; otherwise the error text
        // is put on the field and nothing is sent.
        if (Utils.isEmailValid(Utils.get(etEmail))) performResetPasswordAction(); else Utils.setErrorOn(etEmail, getString(R.string.please_enter_valid_email_text));
    }

    private void performResetPasswordAction() {
        // Locking before the request stops repeated taps from sending duplicate requests while
        // this one is in flight.
        lockVisibilityAccess(true);
        final CommonParams commonParams = new CommonParams.Builder().add("email", Utils.get(etEmail)).build();
        RestClient.getApiInterface(this).usersForgotPasswordFromEmail(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                new AlertDialog.Builder(ForgotPasswordActivity.this).message(commonResponse.getMessage()).listener(new AlertDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int requestCode, Bundle bundle) {
                        performBackAction();
                    }
                }).build().show();
                // The button is not unlocked after success, so it stays unclickable with the done
                // label until the dialog's action closes the screen.
                btnSubmit.setText(R.string.done_capital_text);
            }

            @Override
            public void failure(APIError error) {
                // Only the failure path restores the submit label and clickability, so the user
                // can correct the address and retry.
                lockVisibilityAccess(false);
            }
        });
    }

    private void lockVisibilityAccess(final boolean shouldLock) {
        // Text and clickability change together, and the Done key checks clickability, so the
        // keyboard follows this lock as well.
        btnSubmit.setText(shouldLock ? R.string.please_wait_text : R.string.submit);
        btnSubmit.setClickable(!shouldLock);
    }

    private void performBackAction() {
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the keyboard goes through the button's click handler, so the same validation
        // and lock apply: a locked button takes no Done. Returning false leaves the default
        // editor handling in place.
        if (actionId == EditorInfo.IME_ACTION_DONE && btnSubmit.isClickable()) btnSubmit.performClick();
        return false;
    }
}
