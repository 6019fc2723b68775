/*
 * Lets the user change their password: init wires three masked fields and the save and back
 * controls, and onClick sends save taps to validateAndChange. validateAndChange checks the inputs
 * locally and only then posts the old and new passwords with the stored access token. On success,
 * the access token in the response replaces the stored one, and an alert shows the server message.
 * Dismissing that alert leaves the screen through the same performBackAction path used by back.
 */
package com.obvalin;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;


/**
 * Provides functionality to change app password
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Badge id for 'Back'
     */
    private final int iBack = R.id.rlBack;

    // Widgets
    private EditText etCurrentPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;

    @Override
    protected void init(int layoutResId) {
        // The layoutResId argument is ignored; this screen always passes activity_change_password
        // to the superclass.
        super.init(R.layout.activity_change_password);
        etCurrentPassword = findViewById(R.id.etCurrentPassword);
        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);

        // Each field gets its own PasswordTransformationMethod so typed characters are shown
        // masked.
        etCurrentPassword.setTransformationMethod(new PasswordTransformationMethod());
        etNewPassword.setTransformationMethod(new PasswordTransformationMethod());
        etConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());

        findViewById(R.id.rlSave).setOnClickListener(this);
        findViewById(iBack).setOnClickListener(this);
        Utils.bindFocusChangeListener(etCurrentPassword, etNewPassword, etConfirmPassword);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // This case label compiles only because iBack is a final field initialised from a
            // compile-time constant resource id.
            case iBack:
                performBackAction();
                break;

            case R.id.rlSave:
                // The event is logged before validation, so it counts every save tap, including
                // ones that fail the checks below.
                AppManager.getInstance().logFirebaseEvent("change_password_submit");
                validateAndChange();
                break;
        }
    }

    /**
     * Validate input and change password
     */
    private void validateAndChange() {
        // If any field is empty, nothing further happens and no request is sent.
        if (Utils.areEmpty(etCurrentPassword, etNewPassword, etConfirmPassword)) {
            return;
        }

        String oldPassword = Utils.get(etCurrentPassword);
        String newPassword = Utils.get(etNewPassword);
        String confirmPassword = Utils.get(etConfirmPassword);

        // Validate new password
        if (newPassword.trim().equals(oldPassword)) {
            // Only the new password is trimmed for this comparison, so "abc123 " against an old
            // "abc123" is rejected, while the untrimmed value is what the later checks and the
            // request use.
            Utils.setErrorOn(etNewPassword, getString(R.string.use_another_password));
            return;
        }
        // Length counts untrimmed characters: "abc12" (5) is rejected, but "12345 " (6, with a
        // trailing space) passes.
        if (newPassword.length() < 6) {
            Utils.setErrorOn(etNewPassword, getString(R.string.password_too_short));
            return;
        }
        // The confirmation must match the new password as typed, spaces included, since the
        // untrimmed new password is what gets sent.
        if (!confirmPassword.equals(newPassword)) {
            Utils.setErrorOn(etConfirmPassword, getString(R.string.password_not_match));
            return;
        }

        // The request goes out only after every check above passes.
        CommonParams.Builder builder = new CommonParams.Builder();
        // Only the token and the old and new passwords are sent; the confirmation value stays on
        // the device.
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("old_password", oldPassword);
        builder.add("new_password", newPassword);
        CommonParams commonParams = builder.build();

        RestClient.getApiInterface(this).changePassword(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(final CommonResponse commonResponse) {

                // The response body is converted to UniversalPojo, and its access token overwrites
                // the stored one before the dialog appears.
                UniversalPojo universalPojo = (UniversalPojo) commonResponse.toResponseModel(UniversalPojo.class);
                Dependencies.saveAccessToken(ChangePasswordActivity.this, universalPojo.getAccessToken());

                // Dismissing the alert exits the screen whatever purpose code the dialog reports.
                final AlertDialog alertDialog = new AlertDialog.Builder(ChangePasswordActivity.this).message(commonResponse.getMessage()).listener(new AlertDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int purpose, Bundle bundle) {
                        performBackAction();
                    }
                }).build();

                alertDialog.show();
            }

            @Override
            public void failure(APIError error) {

            }
        });

    }

    /**
     * Perform back action
     */
    private void performBackAction() {
        // This is the single exit path shared by the back control, the system back button and the
        // success dialog.
        Transition.exit(ChangePasswordActivity.this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

}
