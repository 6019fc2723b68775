/*
 * Collects a new fleet account's name, email, phone with its country dial code and password,
 * checks them locally in a fixed order, and only then posts them to the sign-up endpoint. Before
 * sending, registerUserOnServer asks evaluateLoginStatus whether the device is online, has Play
 * services and holds a push token. A missing token registers this activity for a token callback,
 * and onTokenReceived re-runs the registration only while the stored status is still
 * NO_DEVICE_TOKEN. On success the access token and login flag are saved and the flow moves to
 * OTPActivity with the fleet info; on failure the button is restored.
 */
package com.obvalin.activities;

import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.fcm.FCMTokenInterface;
import com.obvalin.fcm.MyFirebaseInstanceIdService;
import com.obvalin.mapfiles.LocationDialogs;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

/**
 * Acts as its own click, country-picker, keyboard-action and push-token listener, so every
 * callback below reads and writes the same view fields and registrationStatus.
 */
public class SignUpActivity extends BaseActivity implements View.OnClickListener, CountryPickerListener, TextView.OnEditorActionListener, FCMTokenInterface {

    /**
     * View ids compared against v.getId() in onClick; the terms link is matched directly against
     * R.id.tvTAndC instead.
     */
    private final int iSignIn = R.id.tvSignIn, iSignUP = R.id.btnSignUp, iCountryCode = R.id.rlCountryCode;
    private EditText metName, metEmail, metConfirmEmail, metPassword, metPhone, metConfirmPhone, metConfirmPassword;
    private TextView tvCountryCode, tvConfirmCountryCode, tvSignIn;
    private Button btnSignUp;
    private CountryPicker countryPicker;
    /**
     * Result of the latest evaluateLoginStatus call; onTokenReceived reads it to decide whether a
     * late push token should restart the registration.
     */
    private Constants.LoginStatus registrationStatus;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        metName = findViewById(R.id.metName);
        metEmail = findViewById(R.id.metEmail);
        metConfirmEmail = findViewById(R.id.metConfirmEmail);
        tvCountryCode = findViewById(R.id.tvCountryCode);
        tvConfirmCountryCode = findViewById(R.id.tvConfirmCountryCode);
        // Created here so onSelectCountry can dismiss it; onClick recreates it if it is ever null.
        countryPicker = CountryPicker.newInstance("Select Country");  // dialog title
        countryPicker.setListener(this);
        // Both dial-code labels start from the country returned by Country.getCountryFromSIM,
        // falling back to "+1" when it is null, and onSelectCountry later sets both together so
        // they stay equal.
        Country thisCountry = Country.getCountryFromSIM(SignUpActivity.this);
        tvCountryCode.setText(thisCountry != null ? thisCountry.getDialCode() : "+1");
        tvConfirmCountryCode.setText(thisCountry != null ? thisCountry.getDialCode() : "+1");
        metPhone = findViewById(R.id.metPhone);
        metConfirmPhone = findViewById(R.id.metConfirmPhone);
        metPassword = findViewById(R.id.metPassword);
        metConfirmPassword = findViewById(R.id.metConfirmPassword);
        // Only the last field reacts to the keyboard action, so pressing Done there submits the
        // form through onEditorAction.
        metConfirmPassword.setOnEditorActionListener(this);
        TextView tvTAndC = findViewById(R.id.tvTAndC);
        // The terms text is built from two coloured spans, a grey prompt and accent-coloured link
        // text, appended after whatever text the layout already holds.
        tvTAndC.append(getColoredString(getString(R.string.read_and_accept), ContextCompat.getColor(this, R.color.black_30)));
        tvTAndC.append(" ");
        tvTAndC.append(getColoredString(getString(R.string.t_and_c), ContextCompat.getColor(this, R.color.accent)));
        tvSignIn = findViewById(R.id.tvSignIn);
        tvSignIn.append(getColoredString(getString(R.string.have_an_account), ContextCompat.getColor(this, R.color.black_30)));
        tvSignIn.append(getColoredString(" " + getString(R.string.sign_in), ContextCompat.getColor(this, R.color.accent)));
        btnSignUp = findViewById(R.id.btnSignUp);
        // Only on API 21 and 22, the country-code row gets an 8 px top padding. Its declared type
        // must match the layout's actual view type.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            LinearLayout rlCountryCode = findViewById(R.id.rlCountryCode);
            rlCountryCode.setPadding(0, 8, 0, 0);
        }
        // The country-code row is looked up again by id here so it gets the click listener on
        // every API level, not only inside the Lollipop branch.
        Utils.setOnClickListener(this, tvSignIn, btnSignUp, tvTAndC, findViewById(R.id.rlCountryCode));
    }

    /**
     * Wraps the whole string in one foreground colour span; SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * inserted at either edge from taking the colour. An empty string gives a span over zero
     * characters.
     */
    public static Spannable getColoredString(String str, int color) {
        Spannable spannable = new SpannableString(str);
        spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }


    @Override
    public void onClick(View v) {
        // Dispatches by view id; a view whose id matches none of the four branches does nothing.
        int id = v.getId();
        if (id == iSignUP) {
            attemptSignUp();
        } else if (id == iCountryCode) {
            Utils.hideSoftKeyboard(SignUpActivity.this, tvCountryCode);
            if (countryPicker == null) {
                countryPicker = CountryPicker.newInstance("Select Country");  // dialog title
                countryPicker.setListener(this);
            }
            // The chosen country comes back through onSelectCountry, which also dismisses the
            // dialog.
            countryPicker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
        } else if (id == iSignIn) {
            performBackAction();
        } else if (id == R.id.tvTAndC) {
            Utils.redirectUserToUrl(this, getString(R.string.t_and_c_url));
        }
    }


    private void attemptSignUp() {
        // Five fields go through Utils.areEmpty; the confirmation phone is checked just below with
        // its own message, and the confirmation email is not in this list and is only checked by
        // isEmailValid.
        if (Utils.areEmpty(metName, metEmail, metPhone, metPassword, metConfirmPassword))
            return;
        if (metConfirmPhone.getText().toString().trim().isEmpty()) {
            Utils.setErrorOn(metConfirmPhone, getString(R.string.error_confirm_phone));
            return;
        }
        if (!Utils.isEmailValid(Utils.get(metEmail))) {
            Utils.setErrorOn(metEmail, getString(R.string.please_enter_valid_email_text));
            return;
        }
        if (!Utils.isEmailValid(Utils.get(metConfirmEmail))) {
            Utils.setErrorOn(metConfirmEmail, getString(R.string.error_confirm_email));
            return;
        }
        if (!metConfirmEmail.getText().toString().trim().equalsIgnoreCase(metEmail.getText().toString().trim())) {
            Utils.setErrorOn(metConfirmEmail, getString(R.string.error_email_mismatch));
            return;
        }
        // Phone numbers are compared as trimmed text before the format check, so the dial codes
        // play no part; both labels share the code set in onSelectCountry.
        if (!metConfirmPhone.getText().toString().trim().equalsIgnoreCase(metPhone.getText().toString().trim())) {
            Utils.setErrorOn(metConfirmPhone, getString(R.string.error_phone_mismatch));
            return;
        }
        if (!Utils.isValidPhoneNumber(metPhone.getText().toString())) {
            Utils.setErrorOn(metPhone, getString(R.string.invalid_phone_number));
            return;
        }
        // The minimum counts characters of Utils.get's result. The password comparison below is
        // case-sensitive, unlike the email comparison above.
        if (Utils.get(metPassword).length() < 6) {
            Utils.setErrorOn(metPassword, getString(R.string.password_too_short));
            return;
        }
        if (!Utils.get(metPassword).equals(Utils.get(metConfirmPassword))) {
            Utils.setErrorOn(metConfirmPassword, getString(R.string.password_not_match));
            return;
        }
        registerUserOnServer();
    }

    /**
     * Back and the sign-in link both leave through Transition.exit instead of the default back
     * handling.
     */
    private void performBackAction() {
        Transition.exit(SignUpActivity.this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    /**
     * Called from attemptSignUp, from the offline dialog's retry button and from onTokenReceived,
     * so every call re-evaluates all preconditions and sends nothing unless they all pass.
     */
    private void registerUserOnServer() {
        Utils.hideSoftKeyboard(this);
        registrationStatus = evaluateLoginStatus();
        if (registrationStatus == Constants.LoginStatus.SUCCESS) {
            // Button text, clickability and the sign-in link are changed to block further taps
            // while the request runs; failure undoes all three.
            btnSignUp.setText(R.string.signing_up);
            btnSignUp.setClickable(false);
            tvSignIn.setEnabled(false);
            CommonParams commonParams = new CommonParams.Builder()
                    .add("name", Utils.get(metName))
                    .add("phone", Utils.get(metPhone))
                    .add("email", Utils.get(metEmail))
                    .add("device_type", Dependencies.ANDROID)
                    .add("country_code", Utils.get(tvCountryCode))
                    .add("password", Utils.get(metPassword))
                    .add("device_token", Dependencies.getDeviceToken(this))
                    .build();
            RestClient.getApiInterface(this).fleetSignUp(commonParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            // The response is converted to UniversalPojo; both the access token
                            // saved here and the fleet info passed on come from it.
                            UniversalPojo universalPojo = (UniversalPojo) commonResponse.toResponseModel(UniversalPojo.class);
                            Dependencies.saveAccessToken(SignUpActivity.this, universalPojo.getAccessToken());
                            // Stored as a boolean under login_status before moving on to the OTP
                            // step.
                            Prefs.with(SignUpActivity.this).save("login_status", true);
                            AppManager.getInstance().logFirebaseEvent("signup_completed");
                            Bundle bundle = new Bundle();
                            bundle.putParcelable(FleetInfo.class.getName(), universalPojo.getFleet_info());
                            Transition.transit(SignUpActivity.this, OTPActivity.class, bundle);
                            // finishAffinity after starting OTPActivity finishes this screen and
                            // those below it in the task, so Back from the OTP screen does not
                            // return here.
                            finishAffinity();
                        }

                        @Override
                        public void failure(APIError error) {
                            btnSignUp.setText(R.string.sign_up);
                            btnSignUp.setClickable(true);
                            tvSignIn.setEnabled(true);
                        }
                    });
        }
    }

    @Override
    public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
        tvCountryCode.setText(dialCode);
        tvConfirmCountryCode.setText(dialCode);
        Utils.hideSoftKeyboard(SignUpActivity.this, tvCountryCode);
        countryPicker.dismiss();
    }

    /**
     * Returns the first failing precondition in order: connectivity, Play services, then push
     * token, and SUCCESS only when all hold. Each failure also starts its own recovery: a retry
     * dialog, a Play services dialog or snackbar, or a token callback registration.
     */
    private Constants.LoginStatus evaluateLoginStatus() {
        Log.e(TAG, "evaluateLoginStatus");
        if (!NetworkUtils.isDeviceOnline(this)) {
            new OptionsDialog.Builder(this)
                    .message(Constants.StatusDescription.NO_INTERNET.getMessage(this))
                    .positiveButton(R.string.retry_text)
                    .negativeButton(R.string.cancel_text)
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int dialogId, Bundle bundle) {
                            // Retry runs the whole registration again, including a fresh
                            // connectivity check, so a still-offline device just sees this dialog
                            // again.
                            registerUserOnServer();
                        }

                        @Override
                        public void performNegativeAction(int dialogId, Bundle bundle) {
                        }
                    }).build().show();
            return Constants.LoginStatus.NO_INTERNET;
        }
        if (!checkPlayServices()) {
            return Constants.LoginStatus.PLAY_SERVICES_UNAVAILABLE;
        }
        if (Dependencies.getDeviceToken(this).trim().isEmpty()) {
            // The token arrives later in onTokenReceived or onFailure; registrationStatus stays
            // NO_DEVICE_TOKEN so the token can restart the sign-up.
            MyFirebaseInstanceIdService.setCallback(this, this);
            return Constants.LoginStatus.NO_DEVICE_TOKEN;
        }
        return Constants.LoginStatus.SUCCESS;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done is routed through performClick so it follows the same onClick path as tapping Sign
        // Up; returning false leaves the action unconsumed.
        if (actionId == EditorInfo.IME_ACTION_DONE)
            btnSignUp.performClick();
        return false;
    }

    @Override
    public void onTokenReceived(String token) {
        Log.e(TAG, "onDeviceTokenReceived");
        // The token is saved first so getDeviceToken finds it when registerUserOnServer runs
        // again; a token arriving when no sign-up is waiting is saved but starts nothing.
        Dependencies.saveDeviceToken(SignUpActivity.this, token);
        if (registrationStatus == Constants.LoginStatus.NO_DEVICE_TOKEN) {
            registerUserOnServer();
        }
    }

    @Override
    public void onFailure() {
        // If token retrieval fails while the screen is still open, the callback is registered
        // again on the UI thread, so waiting for a token continues.
        if (isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyFirebaseInstanceIdService.setCallback(SignUpActivity.this, SignUpActivity.this);
            }
        });
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. A user-resolvable problem shows the Play
     * services dialog with the request code from LocationDialogs, any other shows a
     * device-not-supported snackbar, and both return false so evaluateLoginStatus stops there.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, LocationDialogs.PLAY_SERVICES_REQUEST_CODE).show();
            } else {
                Utils.snackBar(this, getString(R.string.error_device_not_supported), 0);
            }
            return false;
        }
        return true;
    }
}
