/*
 * Entry screen that either resumes a stored session or signs the agent in. With a stored access
 * token and login data it skips the form and goes through openHome. Otherwise signIn posts the
 * credentials and device details, stores the returned LoginData and then calls openHome. openHome
 * reads the stored agent details and picks the next screen from the signup and registration
 * fields. It hands the details over as an extra and finishes this activity.
 */
package com.obvalin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obvalin.activities.ForgotPasswordActivity;
import com.obvalin.activities.OTPActivity;
import com.obvalin.activities.SignUpActivity;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.LoginDataParser;
import com.obvalin.fcm.FCMTokenInterface;
import com.obvalin.fcm.MyFirebaseInstanceIdService;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

/**
 * The app's start: with a stored session it goes straight to the home screen, otherwise it
 * shows the sign-in form.
 */
public class LauncherActivity extends BaseActivity implements View.OnClickListener {

    private EditText etEmail;
    private EditText etPassword;

    @Override
    protected void init(int layoutResId) {
        // Both a non-empty access token and stored login data are required. Returning before
        // super.init leaves no layout set, because openHome finishes the activity.
        if (!Dependencies.getAccessToken(this).isEmpty() && Dependencies.getLoginData(this) != null) {
            AppManager.getInstance().setFleetInfo(Dependencies.getFleetInfo(this));
            openHome();
            return;
        }
        // The layoutResId argument is not used; the launcher layout is always set.
        super.init(R.layout.activity_launcher);
        etEmail = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        Utils.setOnClickListener(this, findViewById(R.id.btnSignIn), findViewById(R.id.tvForgotPassword),
                findViewById(R.id.tvSignUp));
        findViewById(R.id.tvSignUp).setVisibility(Config.isSignUpAvailable ? View.VISIBLE : View.GONE);
        // The sign-in carries the device's push token; it is asked for when none is stored yet.
        if (Dependencies.getDeviceToken(this).isEmpty()) {
            // The callback only stores the token. A sign-in sent before the token arrives reads
            // the stored device token at that moment, which is still empty.
            MyFirebaseInstanceIdService.setCallback(this, new FCMTokenInterface() {
                @Override
                public void onTokenReceived(String token) {
                    Dependencies.saveDeviceToken(LauncherActivity.this, token);
                }

                @Override
                public void onFailure() {
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSignIn:
                signIn();
                break;
            case R.id.tvForgotPassword:
                startActivity(new Intent(this, ForgotPasswordActivity.class));
                break;
            case R.id.tvSignUp:
                startActivity(new Intent(this, SignUpActivity.class));
                break;
        }
    }

    private void signIn() {
        // An empty field is marked and nothing is sent.
        if (Utils.areEmpty(etEmail, etPassword)) {
            return;
        }
        Utils.hideSoftKeyboard(this);
        CommonParams commonParams = new CommonParams.Builder()
                .add("email", Utils.get(etEmail).trim())
                .add("password", Utils.get(etPassword))
                .add("device_type", Dependencies.ANDROID)
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("device_os", Dependencies.getDeviceOSVersion())
                .add("device_desc", Dependencies.getDeviceName())
                .build();
        RestClient.getApiInterface(this).fleetLogin(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // Saving must come before openHome, because openHome reads the agent
                        // details back from storage rather than from this response.
                        LoginData loginData = commonResponse.toResponseModel(LoginData.class);
                        Dependencies.saveLoginData(LauncherActivity.this, loginData);
                        new LoginDataParser(LauncherActivity.this).parseLoginData(loginData);
                        openHome();
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }

    /**
     * An agent who signed up in the app works once verified: until then the sign-in goes on to
     * the code check (status 2) or to the verification screen, which shows where the
     * registration stands.
     */
    private void openHome() {
        FleetInfo fleetInfo = Dependencies.getFleetInfo(this);
        Class<?> next = HomeActivity.class;
        // An agent with signup 1 and registration status 2 goes to OTPActivity. Any other status
        // except 1 (for example 0 or 3) leads to VerificationActivity. Status 1, another signup
        // value or missing details lead to HomeActivity.
        if (fleetInfo != null && fleetInfo.getFleet_Signup() == 1 && fleetInfo.getRegistration_status() != 1) {
            next = fleetInfo.getRegistration_status() == 2 ? OTPActivity.class : VerificationActivity.class;
        } else if (fleetInfo != null) {
            // As on the verification screen's way home, the agent is on duty when available.
            AppManager.getInstance().setFleetStatus(this, Utils.toInt(fleetInfo.getIs_available()) == 1);
        }
        Bundle bundle = new Bundle();
        // The details, possibly null, travel as an extra that HomeActivity and OTPActivity read
        // under the FleetInfo class name.
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        startActivity(new Intent(this, next).putExtras(bundle));
        // Finished so that back from the next screen leaves the app instead of returning here.
        finish();
    }
}
