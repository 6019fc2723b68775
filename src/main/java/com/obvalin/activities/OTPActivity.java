/*
 * Phone-code step of a new agent's registration. init shows the number from the FleetInfo extra
 * and wires the two buttons. verifyOtp and resendOtp each send the stored access token, so a
 * session must already be stored. A verified code makes the returned agent details current in
 * AppManager before the next screen opens.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.FleetInfo;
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
 * Takes the code sent to the new agent's phone and checks it with the server, which can also send
 * a new one. A right code opens VerificationActivity with the agent's FleetInfo.
 */
public class OTPActivity extends BaseActivity implements View.OnClickListener {

    private EditText etOtp;

    @Override
    protected void init(int layoutResId) {
        super.init(R.layout.activity_otp);
        etOtp = findViewById(R.id.etOtp);
        // Put there by the launcher's routing; without it the message shows an empty number.
        FleetInfo fleetInfo = getIntent().getParcelableExtra(FleetInfo.class.getName());
        ((TextView) findViewById(R.id.tvOtpInfo)).setText(getString(R.string.otp_sent_to,
                fleetInfo == null ? "" : Utils.assign(fleetInfo.getPhone())));
        Utils.setOnClickListener(this, findViewById(R.id.btnVerifyOtp), findViewById(R.id.tvResendOtp));
    }

    @Override
    public void onClick(View v) {
        // Only the verify and resend views get this listener, so any other click means resend.
        if (v.getId() == R.id.btnVerifyOtp) {
            verifyOtp();
        } else {
            resendOtp();
        }
    }

    private void verifyOtp() {
        // Nothing is sent for an empty code.
        if (Utils.areEmpty(etOtp)) {
            return;
        }
        Utils.hideSoftKeyboard(this);
        // The code is trimmed, and the agent is identified only by the access token.
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("otp", Utils.get(etOtp).trim())
                .build();
        RestClient.getApiInterface(this).verifyOtp(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // The answer is read as a UniversalPojo. Its fleet info is set in
                        // AppManager and is also what VerificationActivity receives.
                        FleetInfo fleetInfo = commonResponse.toResponseModel(UniversalPojo.class).getFleet_info();
                        AppManager.getInstance().setFleetInfo(fleetInfo);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                        Transition.transit(OTPActivity.this, VerificationActivity.class, true, bundle);
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }

    private void resendOtp() {
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .build();
        // Asks for a new code; only the access token is sent.
        RestClient.getApiInterface(this).resendOtp(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // The server's message is shown as it comes.
                        Utils.snackBar(OTPActivity.this, commonResponse.getMessage(), 0);
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }
}
