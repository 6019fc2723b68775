/*
 * Shows a driver's signup verification state and lets them fill in and submit a signup template of
 * custom fields; in profile mode the same fields are shown from the profile screen with a back
 * button. onCreate reads FleetInfo and the mode, then render() hides every state layout and shows
 * the one matching the numeric registration status. Start or restart builds the field views, first
 * fetching teams when teams are enabled. Upload checks for incomplete fields before
 * submitTemplate, whose success calls render() again. Field widgets record their template index
 * through setCustomFieldPosition before a camera, gallery or barcode flow, and onActivityResult
 * uses that index to find the widget that gets the result.
 */
package com.obvalin.activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.adapter.VerificationDocumentsAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.LoginDataParser;
import com.obvalin.customview.SignupTemplateCheckbox;
import com.obvalin.customview.SignupTemplateChecklist;
import com.obvalin.customview.SignupTemplateDropDown;
import com.obvalin.customview.SignupTemplateImageView;
import com.obvalin.customview.SignupTemplateTextView;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskMandatoryFieldsDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AppNotification;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as click listener for its own buttons and as item-selected listener for the team spinner.
 */
public class VerificationActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Singleton that also caches FleetInfo; onCreate falls back to it when the saved state cannot
     * be read.
     */
    private AppManager appManager;
    private RecyclerView rvVerificationList;
    private LinearLayout llCustomFields;
    private View layoutEnterDetails, layoutStartVerification, layoutVerificationPending
            , layoutEmailVerification, layoutReVerification, layoutVerificationSuccessful, layoutVerificationFailed;
    private ProgressBar progressbar;
    private TextView tvPendingMessage, tvReVerificationReason, tvFailReason, tvSignInText;
    private Handler handler;
    private Button btnRefresh;
    /**
     * Template the screen renders and submits; in profile mode it comes from the intent, otherwise
     * it is the same list object that fleetInfo holds.
     */
    private ArrayList<CustomField> template_data;
    /**
     * Source of registration status, messages and the signup template; replaced whenever an
     * access-token login or acknowledgement succeeds.
     */
    private FleetInfo fleetInfo;
    /**
     * Index into getSignupTemplate() of the field that started the current camera, gallery or
     * barcode flow; becomes -1 when setCustomFieldPosition(CustomField) cannot find the field.
     */
    private int signupTemplatePosition;

    // Used for camera and gallery operations
    private ImageUtils imageUtils;

    /**
     * True when launched from the profile screen; then the status switch is skipped and back
     * navigation is allowed.
     */
    private boolean isProfile;

    /**
     * A final int field initialised from an R.id constant is itself a compile-time constant, which
     * is what lets onClick use these as case labels.
     */
    private final int iStartVerification = R.id.btnStartVerification;
    private final int iUploadDocuments = R.id.btnUploadDocuments;
    private final int iRestartVerification = R.id.btnRestartVerification;
    private final int iAcknowledgeVerification = R.id.btnContinue;
    private final int iRefresh = R.id.btnRefresh;

    private RelativeLayout rlBack;

    private View layoutTeams, layoutTags, rlEnterVerification;

    /**
     * Set through setBarcodeRequestCode before a scan; onActivityResult only acts on a scan result
     * when this is 525.
     */
    private int barcodeRequestCode;

    private ImageView ivTeams;
    private Spinner spnCustomFieldValues;
    private TextView tvLabel, tvDropDownValue;
    private RelativeLayout rlDropDownParent;
    /**
     * Stays null until getTeamandTagsDetails succeeds; showCustomFields fills the team dropdown
     * only after that.
     */
    private UniversalPojo teamAndTagPojo;
    /**
     * Backing list of the team spinner; onItemSelected indexes into it by position.
     */
    private ArrayList<String> dropdownList;
    /**
     * Spinner position of the saved team; keeps its previous value, 0 at first, when no team
     * matches.
     */
    private int lastPosition;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        // getExtras() must not be null, so the launching intent always has to carry extras; the
        // flag is keyed by the ProfileActivity class name and reads as false when absent.
        isProfile = getIntent().getExtras().getBoolean(ProfileActivity.class.getName());
        // Must run before anything below, because the rest of onCreate uses the views and
        // appManager that it assigns.
        initId();
        // When the saved state holds no FleetInfo (nothing saves it there, so a recreated screen
        // has none), FleetInfo is read from the launching intent under the same key.
        if (savedInstanceState == null || !savedInstanceState.containsKey(FleetInfo.class.getName()))
            savedInstanceState = getIntent().getExtras();
        // A FleetInfo that is read successfully is also cached in AppManager; if the read throws,
        // the cached copy is used instead.
        try {
            fleetInfo = savedInstanceState.getParcelable(FleetInfo.class.getName());
            appManager.setFleetInfo(fleetInfo);
        } catch (Exception e) {
            fleetInfo = appManager.getFleetInfo();
        }

        // The details layout gets a 67dp top margin in profile mode and 30dp otherwise; the params
        // are applied after render().
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);

        if (isProfile) {

            // Pushing the intent's list into fleetInfo makes getSignupTemplate() return the same
            // objects the field widgets are built from, which the position lookups depend on.
            template_data = getIntent().getExtras().getParcelableArrayList(UniversalPojo.class.getName());
            fleetInfo.setSignup_template_data(template_data);

            tvSignInText.setVisibility(View.GONE);

            rlEnterVerification.setVisibility(View.VISIBLE);

            // With the upload button hidden, profile mode never reaches checkTaskForCompletion or
            // submitTemplate.
            findViewById(R.id.btnUploadDocuments).setVisibility(View.GONE);

            layoutParams.setMargins(0, Utils.convertDpToPixels(this, 67), 0, 0);

            // In profile mode this only builds the field views; the slide-in of the details layout
            // comes from render() further down.
            showEnterDocumentsUI();


        } else {
            rlEnterVerification.setVisibility(View.GONE);

            template_data = getSignupTemplate();

            layoutParams.setMargins(0, Utils.convertDpToPixels(this, 30), 0, 0);
        }

        rvVerificationList.setLayoutManager(new LinearLayoutManager(VerificationActivity.this, RecyclerView.VERTICAL, false));
        rvVerificationList.setNestedScrollingEnabled(false);


        // The recycler lists only fields that are shown and not read-only; hidden and read-only
        // fields are left out.
        ArrayList<CustomField> list = new ArrayList<>();

        for (CustomField typeData : getSignupTemplate()) {
            if (typeData.isShow() && !typeData.isReadOnly()) {
                list.add(typeData);
            }
        }

        VerificationDocumentsAdapter verificationDocumentsAdapter = new VerificationDocumentsAdapter(this, list);
        rvVerificationList.setAdapter(verificationDocumentsAdapter);


        // Repeats the registrations from initId and adds rlBack and the second refresh button;
        // registering the same listener again simply replaces it.
        Utils.setOnClickListener(this, findViewById(iStartVerification), findViewById(iUploadDocuments)
                , findViewById(iRestartVerification), findViewById(iAcknowledgeVerification)
                , btnRefresh, rlBack, findViewById(R.id.btnRefresh1));

        // May leave the screen at once through goToHome when the status is 1.
        render();

        layoutEnterDetails.setLayoutParams(layoutParams);


        // Profile mode shows the saved team locked: the parent row is disabled and the arrow
        // becomes a lock icon, so the spinner cannot be opened.
        if (isProfile) {
            layoutTeams.setVisibility(fleetInfo.isTeamEnabled() ? View.VISIBLE : View.GONE);

            tvDropDownValue.setText(fleetInfo.getSelectedTeam(this));
            rlDropDownParent.setEnabled(false);
            ivTeams.setImageResource(R.drawable.ic_icon_lock_field);
        }

    }

    @Override
    protected void onDestroy() {
        // The delayed refresh resets must not reach the views of a finished screen.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Looks up every view and must run after setContentView.
     */
    private void initId() {
        appManager = AppManager.getInstance();
        rvVerificationList = findViewById(R.id.rvVerificationList);
        llCustomFields = findViewById(R.id.llCustomFields);
        layoutEnterDetails = findViewById(R.id.layoutEnterVerificationDetails);
        layoutStartVerification = findViewById(R.id.layoutStartVerification);
        layoutVerificationPending = findViewById(R.id.layoutVerificationPending);
        layoutEmailVerification = findViewById(R.id.layoutEmailVerification);
        layoutReVerification = findViewById(R.id.layoutReVerification);
        layoutVerificationSuccessful = findViewById(R.id.layoutVerificationSuccessful);
        layoutVerificationFailed = findViewById(R.id.layoutVerificationFailed);
        btnRefresh = findViewById(R.id.btnRefresh);
        progressbar = findViewById(R.id.progressBar);
        tvPendingMessage = findViewById(R.id.tvMessage);
        tvReVerificationReason = findViewById(R.id.tvReVerificationReason);
        tvFailReason = findViewById(R.id.tvFailReason);
        rlBack = findViewById(R.id.rlBack);
        tvSignInText = findViewById(R.id.tvSignInText);

        rlEnterVerification = findViewById(R.id.rlEnterVerification);
        layoutTeams = findViewById(R.id.layoutTeams);
        tvLabel = findViewById(R.id.tvLabel);
        tvDropDownValue = findViewById(R.id.tvDropDownValue);
        spnCustomFieldValues = findViewById(R.id.spnCustomFieldValues);
        rlDropDownParent = findViewById(R.id.rlDropDownParent);
        ivTeams = findViewById(R.id.vDownArrow);


        // rlDropDownParent is registered so a tap on the row opens the spinner through onClick.
        Utils.setOnClickListener(this, findViewById(iStartVerification), findViewById(iUploadDocuments)
                , findViewById(iRestartVerification), findViewById(iAcknowledgeVerification)
                , btnRefresh,rlDropDownParent);
    }

    /**
     * All seven state layouts are hidden first, so that at most one is visible afterwards; a
     * status not listed in the switch leaves them all hidden.
     */
    private void render() {
        Utils.setVisibility(View.GONE, layoutEnterDetails, layoutStartVerification, layoutVerificationPending
                , layoutEmailVerification, layoutReVerification, layoutVerificationSuccessful, layoutVerificationFailed);

        if (!isProfile) {

            int registrationStatus = fleetInfo.getRegistration_status();

            switch (registrationStatus) {

                // Verification not started
                case 3:
                    layoutStartVerification.setVisibility(View.VISIBLE);
                    break;

                // Verification pending
                case 4:
                    showPendingVerificationUI();
                    break;

                // Email verification pending
                case 9:
                    showEmailPendingVerificationUI();
                    break;

                // Re-verification requested
                case 6:
                    layoutReVerification.setVisibility(View.VISIBLE);
                    break;

                // Verification successful
                case 7:
                    layoutVerificationSuccessful.setVisibility(View.VISIBLE);
                    break;

                // Verification failed
                case 5:
                    layoutVerificationFailed.setVisibility(View.VISIBLE);
                    break;

                // Already verified
                case 1:
                    goToHome();
                    break;


            }

            // These texts are set whatever the status; the re-verification and failure layouts
            // both show the same admin message.
            tvPendingMessage.setText(fleetInfo.getFleet_signup_info());
            tvReVerificationReason.setText(fleetInfo.getAdmin_action_message());
            tvFailReason.setText(fleetInfo.getAdmin_action_message());

        } else {
            showTemplateDetails();
        }
    }

    /**
     * term must occur in text, because substring(-1) throws when indexOf finds nothing; e.g. text
     * "Visit site.com" with term "site" links "site.com", from the term to the end, with that
     * substring as the URL.
     */
    private SpannableString makeHyperlink(String text, String term) {
        SpannableString ss = new SpannableString(text);

        URLSpan span = new URLSpan(text.substring(text.indexOf(term)));

        ss.setSpan(span, text.indexOf(term), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * The fleet counts as available only when is_available parses to 1; that flag is stored in
     * AppManager and the FleetInfo goes to HomeActivity in the bundle, which stays empty when
     * fleetInfo is null.
     */
    private void goToHome() {
        Bundle bundle = new Bundle();
        if (fleetInfo != null) {
            boolean isStatus = Utils.toInt(fleetInfo.getIs_available()) == 1;
            AppManager.getInstance().setFleetStatus(this, isStatus);
            bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        }
        Transition.transit(VerificationActivity.this, HomeActivity.class, bundle);
    }

    /**
     * Clears the container first, so repeated calls rebuild the views rather than duplicating
     * them.
     */
    private void showCustomFields() {
        llCustomFields.removeAllViews();
        for (int i = 0; i < template_data.size(); i++) {
            if (isProfile) {
                // In profile mode every field has app_side set to 0 before it is rendered.
                template_data.get(i).setApp_side(0);
            }
            Log.e(TAG, template_data.get(i).toString());
            if (template_data.get(i).isShow()) {

                View view = null;
                int fieldType = -1;
                String field = template_data.get(i).getData_type();

                // The type string must not be null, since a Java switch on a null String throws
                // NullPointerException; e.g. "Datetime-Past" maps to 11 and gets a text view.
                switch (field) {
                    case "Image":
                        fieldType = 1;
                        break;
                    case "Barcode":
                        fieldType = 17;
                        break;
                    case "Dropdown":
                        fieldType = 0;
                        break;
                    case "Text":
                        fieldType = 13;
                        break;
                    case "Email":
                        fieldType = 15;
                        break;
                    case "URL":
                        fieldType = 16;
                        break;
                    case "Number":
                        fieldType = 14;
                        break;
                    case "Telephone":
                        fieldType = 12;
                        break;
                    case "Date-Time":
                        fieldType = 9;
                        break;
                    case "Datetime-Future":
                        fieldType = 10;
                        break;
                    case "Datetime-Past":
                        fieldType = 11;
                        break;

                    case "Date":
                        fieldType = 5;
                        break;
                    case "Date-Today":
                        fieldType = 6;
                        break;
                    case "Date-Future":
                        fieldType = 7;
                        break;
                    case "Date-Past":
                        fieldType = 8;
                        break;
                    case "Checklist":
                        fieldType = 3;
                        break;
                    case "Checkbox":
                        fieldType = 2;
                        break;
                    case "Table":
                        fieldType = 4;
                        break;
                    // An unlisted type is marked not required and keeps fieldType -1, so no view
                    // is built for it and the completeness check should not block on it.
                    default:
                        template_data.get(i).setRequired("0");
                        break;
                }


                switch (fieldType) {
                    case 0:
                        view = new SignupTemplateDropDown(this).render(template_data.get(i));
                        break;
                    case 1:
                        view = new SignupTemplateImageView(this).render(template_data.get(i));
                        break;
                    case 2:
                        view = new SignupTemplateCheckbox(this).render(template_data.get(i));
                        break;
                    case 3:
                        view = new SignupTemplateChecklist(this).render(template_data.get(i));
                        break;
                    // "Table" fields get no view.
                    case 4:
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                        view = new SignupTemplateTextView(this).render(template_data.get(i));
                        break;
                }
                if (view != null)
                    llCustomFields.addView(view);
            }

        }


        // The team dropdown is filled only when teams are enabled and a non-empty team list has
        // been fetched.
        if (fleetInfo.isTeamEnabled() && teamAndTagPojo != null && teamAndTagPojo.getTeams() != null
                && !teamAndTagPojo.getTeams().isEmpty()) {
            setTeams(teamAndTagPojo);
        }

    }


    // LOGOUT //
    public void logout(View v) {
        askUserToLogout();
    }

    private void askUserToLogout() {
        // Cancels the pending 5-second resets and restores the refresh button now, so the screen
        // state does not change underneath the dialog; the second progress bar and refresh button
        // are not touched.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            progressbar.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.VISIBLE);
        }
        new OptionsDialog.Builder(this).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int requestCode, Bundle bundle) {
                performLogoutAction(VerificationActivity.this);
            }

            @Override
            public void performNegativeAction(int requestCode, Bundle bundle) {
                AppManager.getInstance().logFirebaseEvent("task_list_action_icon_logout_no");
            }
        }).build().show();
    }

    /**
     * The session is invalidated only when the logout call succeeds; on failure nothing further
     * happens here.
     */
    public void performLogoutAction(final Activity activity) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .build();
        RestClient.getApiInterface(activity)
                .fleetLogout(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(final CommonResponse commonResponse) {
                        AppManager.getInstance().invalidateSession(activity, false);
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // When teams are enabled, the field views appear only after the team fetch succeeds.
            // The check reads FleetInfo from AppManager, not the local field.
            case iStartVerification:
            case iRestartVerification:

                if (AppManager.getInstance().getFleetInfo().isTeamEnabled()) {

                    getTeamandTagsDetails();
                } else {
                    Utils.setVisibility(View.GONE, layoutStartVerification, layoutReVerification);
                    showEnterDocumentsUI();
                }
                break;

            // Submission happens only when no field is incomplete; otherwise
            // checkTaskForCompletion shows the list of missing fields.
            case iUploadDocuments:
                if (checkTaskForCompletion())
                    submitTemplate();
                break;

            case iAcknowledgeVerification:
                acknowledgeVerification();
                break;

            // Each refresh button is paired with its own progress bar: btnRefresh with
            // progressBar, btnRefresh1 with progressBar1.
            case iRefresh:
            case R.id.btnRefresh1:
                loginViaAccessToken(v.getId() == iRefresh ? progressbar : findViewById(R.id.progressBar1), v);
                break;

            case R.id.rlBack:
                if (isProfile)
                    goToProfile();
                break;

            case R.id.rlDropDownParent:

                spnCustomFieldValues.performClick();

                break;


        }
    }

    private void goToProfile() {
        Transition.exit(this);
    }

    /**
     * Outside profile mode the back press is swallowed, so a driver cannot leave the verification
     * flow with the back key.
     */
    @Override
    public void onBackPressed() {
        if (isProfile) {
            goToProfile();
            super.onBackPressed();
        }
    }

    /**
     * The server answers with login data, which is saved and parsed; fleetInfo is then read again
     * from Dependencies, so HomeActivity receives the updated copy.
     */
    private void acknowledgeVerification() {
        CommonParams.Builder builder = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this));
        RestClient.getApiInterface(this).acknowledgeSignupVerification(builder.build().getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        LoginData loginData = commonResponse.toResponseModel(LoginData.class);
                        Dependencies.saveLoginData(VerificationActivity.this, loginData);
                        new LoginDataParser(VerificationActivity.this).parseLoginData(loginData);
                        fleetInfo = Dependencies.getFleetInfo(VerificationActivity.this);
                        goToHome();
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }


    /**
     * Sends every field in template_data as a label and data pair, including fields that have no
     * view.
     */
    private void submitTemplate() {

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;

        for (CustomField customFieldData : template_data) {

            jsonObject = new JSONObject();
            try {
                jsonObject.put("label", customFieldData.getLabel());
                jsonObject.put("data", Utils.assign(customFieldData.getFleet_data(), customFieldData.getData()));
                jsonArray.put(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // If the dropdown still shows the "select" placeholder, an empty team is sent instead of
        // the placeholder text.
        CommonParams.Builder builder = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("fields", jsonArray.toString())
                .add("team", tvDropDownValue.getText().toString().equals(getString(R.string.select_text)) ? getString(R.string.empty) :tvDropDownValue.getText())
                .add("template_name", Utils.assign(fleetInfo.getSignup_template_name()));
        RestClient.getApiInterface(this).submitSignUpTemplate(builder.build().getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // On success the new status, the chosen team and the re-read template are
                        // stored, the teams row is hidden, and render() switches to the layout for
                        // the new status.
                        UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);

                        fleetInfo.setRegistration_status(universalPojo.getRegistration_status());
                        fleetInfo.setSelectedTeam(tvDropDownValue.getText().toString());
                        template_data = getSignupTemplate();
                        fleetInfo.setSignup_template_data(template_data);
                        layoutTeams.setVisibility(View.GONE);
                        render();
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }


    // Animations
    private void showPendingVerificationUI() {
        // The layout becomes visible at animation start so the slide can be seen; the spinner runs
        // for 5000 ms before the refresh button replaces it.
        YoYo.with(Techniques.SlideInUp)
                .duration(400)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        layoutVerificationPending.setVisibility(View.VISIBLE);
                        layoutEnterDetails.setVisibility(View.GONE);

                        progressbar.setVisibility(View.VISIBLE);
                        btnRefresh.setVisibility(View.GONE);

                        // A new Handler replaces the field each time, and onDestroy and
                        // askUserToLogout clear whichever one the field holds.
                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                progressbar.setVisibility(View.GONE);
                                btnRefresh.setVisibility(View.VISIBLE);
                            }
                        }, 5000);

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(layoutVerificationPending);
    }

    private void showEmailPendingVerificationUI() {
        // Same pattern as the pending screen, using the second progress bar and refresh button;
        // the logout frame also appears when the 5 seconds are up.
        YoYo.with(Techniques.SlideInUp)
                .duration(400)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        layoutEmailVerification.setVisibility(View.VISIBLE);
                        layoutEnterDetails.setVisibility(View.GONE);

                        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnRefresh1).setVisibility(View.GONE);

                        handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.frameLogout).setVisibility(View.VISIBLE);
                                findViewById(R.id.progressBar1).setVisibility(View.GONE);
                                findViewById(R.id.btnRefresh1).setVisibility(View.VISIBLE);
                            }
                        }, 5000);

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(layoutEmailVerification);
    }

    /**
     * The slide-in runs only in signup mode, because in profile mode render() calls
     * showTemplateDetails itself.
     */
    private void showEnterDocumentsUI() {
        showCustomFields();
        if (!isProfile)
            showTemplateDetails();
    }

    private void showTemplateDetails() {
        YoYo.with(Techniques.SlideInUp)
                .duration(400)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        layoutEnterDetails.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .playOn(layoutEnterDetails);
    }

    /**
     * Called by field widgets before they start a flow whose result comes back to this activity.
     */
    public void setCustomFieldPosition(int signupTemplatePosition) {
        this.signupTemplatePosition = signupTemplatePosition;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are dropped entirely, and in that case super is not
        // called either.
        Log.e(TAG, "onActivityResult==" + requestCode);

        // Only successful results are handled
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                // Image captured with the camera
                case 512:
                    // Request code 512 is the camera code that onRequestPermissionsResult assigns;
                    // the widget then saves the captured image.
                    SignupTemplateImageView ivCustomField = getCustomFieldImageView();

                    if (ivCustomField != null) {
                        ivCustomField.compressAndSaveImageBitmap();
                    }
                    break;

                // Image picked from the gallery
                case 513:
                    SignupTemplateImageView ivCustomField1 = getCustomFieldImageView();
                    if (ivCustomField1 != null) {
                        try {
                            // The picked URI is copied into the widget's own image file before it
                            // is compressed; if reading fails, a snackbar asks the user to retry.
                            ivCustomField1.imageUtils.copyFileFromUri(data.getData());
                            ivCustomField1.compressAndSaveImageBitmap();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Utils.snackBar(this, "Could not read from source, please try again later", 0);
                        }

                    }
                    break;

                default:
                    // A null result means the request did not come from the ZXing scanner, so it
                    // is passed to super; a result without contents is a cancelled scan.
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (result != null) {
                        if (result.getContents() == null) {
                            Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                        } else {
                            switch (barcodeRequestCode) {
                                // Barcode scanned for a template field
                                case 525:
                                    SignupTemplateTextView barcodeView = getCustomFieldBarcode();

                                    if (barcodeView != null) {
                                        barcodeView.addBarcode(result.getContents());
                                    }
                                    break;

                            }
                        }

                    } else {
                        super.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
            }
        }
    }

    /*
     * Returns the image view of the custom field
     * at the current template position, if any
     * */
    private SignupTemplateImageView getCustomFieldImageView() {
        // Unlike getCustomFieldBarcode, this does not check signupTemplatePosition, so it must be
        // a valid index; -1 would throw IndexOutOfBoundsException.
        ArrayList<CustomField> fieldDataList = getSignupTemplate();
        // Null checks
        if (fieldDataList == null || fieldDataList.isEmpty())
            return null;
        // Get the concerned CustomField view
        SignupTemplateImageView fieldView = null;

        // Reads the widget object that the field stores, and returns null when that widget is not
        // an image widget.
        Object object = fieldDataList.get(signupTemplatePosition).getView();
        if (object instanceof SignupTemplateImageView) {
            fieldView = (SignupTemplateImageView) object;
        }
        return fieldView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult" + requestCode);
        // Created lazily, because this class never assigns imageUtils anywhere else.
        if (imageUtils == null)
            imageUtils = new ImageUtils(this);

        // If request is granted and is successful, choose the desired file
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {

                // Camera permission for image capture
                case 2:
                    // 512 and 513 are the request codes that onActivityResult checks for camera
                    // and gallery results.
                    imageUtils.setCameraRequestCode(512);
                    imageUtils.startCamera();
                    break;

                // Gallery permission
                case 4:
                    imageUtils.setGalleryRequestCode(513);
                    imageUtils.openGallery();
                    break;

                case 3:
                case 5:
                    // Assumes the current field is an image widget; a null result here would
                    // throw.
                    getCustomFieldImageView().compressAndSaveImageBitmap();
                    break;

            }
        } else {
            // An empty grant array, as well as a denial, ends up at this snackbar.
            Utils.snackBar(this, getString(R.string.permission_was_not_granted_text), getWindow().getDecorView().findViewById(android.R.id.content), 2);
        }
    }

    /*
     * This method is used to delete specific
     * image from the imageFile and bitmap
     * */
    public void deleteCustomFieldImage(int position) {
        // Does nothing when the current field is not an image widget.
        SignupTemplateImageView fieldView = getCustomFieldImageView();
        if (fieldView != null)
            fieldView.deleteImage(position);
    }


    /**
     * Runs on the UI thread because it may be called from elsewhere and render() touches views;
     * the status and admin message from the notification replace those in fleetInfo.
     */
    public void updateRegistrationStatus(final AppNotification appNotification) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                fleetInfo.setRegistration_status(appNotification.getRegistration_status());
                fleetInfo.setAdmin_action_message(appNotification.getAdmin_action_message());
                render();
            }
        });


    }


    /**
     * Swaps the given button for its progress bar before the call; the resolver swaps them back on
     * both success and failure.
     */
    private void loginViaAccessToken(final View progressbar, final View btnRefresh) {

        progressbar.setVisibility(View.VISIBLE);
        btnRefresh.setVisibility(View.GONE);


        CommonParams.Builder commonParams = new CommonParams.Builder()
                .add("device_type", Integer.toString(Dependencies.ANDROID))
                .add("access_token", Dependencies.getAccessToken(this))
                .add("device_token", Dependencies.getDeviceToken(this))
                .add("latitude", LocationUtils.LATITUDE)
                .add("longitude", LocationUtils.LONGITUDE)
                .add("app_version", Dependencies.getAppVersionCode(this))
                .add("device_os", Dependencies.getDeviceOSVersion())
                .add("device_desc", Dependencies.getDeviceName())
                .add("imei_number", Dependencies.getDeviceId(this))
                .add("store_version", Dependencies.getAppVersionName(this))
                .add("bat_lvl", Utils.getBatteryLevel(this))
                .add("version", "v2")
                ;

        RestClient.getApiInterface(this).fleetAccessTokenLogin(commonParams.build().getMap())
                .enqueue(getResponseResolver(progressbar, btnRefresh));

    }

    private ResponseResolver<CommonResponse> getResponseResolver(final View progressbar, final View btnRefresh) {
        Log.e(TAG, "getResponseResolver");
        return new ResponseResolver<CommonResponse>(this, false, true) {


            @Override
            public void success(CommonResponse commonResponse) {


                LoginData loginData = commonResponse.toResponseModel(LoginData.class);

                Dependencies.saveLoginData(VerificationActivity.this, loginData);
                // Takes the first FleetInfo from the login data, so that list must not be empty;
                // template_data then follows the new fleet's template.
                fleetInfo = loginData.getFleetInfo().get(0);
                template_data = fleetInfo.getSignup_template_data();


                tvPendingMessage.setText(fleetInfo.getFleet_signup_info());

                progressbar.setVisibility(View.GONE);
                btnRefresh.setVisibility(View.VISIBLE);

                render();
            }

            @Override
            public void failure(APIError error) {

                progressbar.setVisibility(View.GONE);
                btnRefresh.setVisibility(View.VISIBLE);
            }
        };
    }

    public void setCustomFieldPosition(CustomField customField) {
        // indexOf relies on CustomField equality and gives -1 when the field is not in the current
        // template list.
        signupTemplatePosition = getSignupTemplate().indexOf(customField);
        Log.i("signupTemplatePosition", "==" + signupTemplatePosition);
        Log.i("getSignup_template_data", "==" + getSignupTemplate().size());
    }

    public void setBarcodeRequestCode(int requestCode) {
        this.barcodeRequestCode = requestCode;
    }

    /**
     * Scan launches the ZXing scanner, whose result returns through the default branch of
     * onActivityResult and is used only if barcodeRequestCode is 525; Manually lets the user type
     * into the current barcode field and opens the keyboard.
     */
    public void scanBarcodePopup(String message) {
        Utils.hideSoftKeyboard(this);
        new OptionsDialog.Builder(this).message(message)
                .positiveButton(R.string.scan).negativeButton(R.string.manually)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int requestCode, Bundle bundle) {


                        IntentIntegrator integrator = new IntentIntegrator(VerificationActivity.this);
                        integrator.setOrientationLocked(false);
                        integrator.initiateScan();

                    }

                    @Override
                    public void performNegativeAction(int requestCode, Bundle bundle) {

                        SignupTemplateTextView cfBarcode = getCustomFieldBarcode();
                        Log.i("cfBarcode", "==" + cfBarcode);

                        if (cfBarcode != null) {
                            cfBarcode.addBarcodeManually();
                            Utils.showSoftKeyboard(VerificationActivity.this);
                        }
                    }
                })
                .build().show();
    }

    private SignupTemplateTextView getCustomFieldBarcode() {
        ArrayList<CustomField> dataList = getSignupTemplate();
        if (dataList == null || dataList.isEmpty())
            return null;
        // Out-of-range positions, including -1, give null instead of throwing.
        if (signupTemplatePosition < 0 || signupTemplatePosition >= dataList.size())
            return null;
        SignupTemplateTextView fieldView = null;
        Object viewObject = dataList.get(signupTemplatePosition).getView();
        if (viewObject instanceof SignupTemplateTextView) {
            fieldView = (SignupTemplateTextView) viewObject;
        }
        return fieldView;
    }


    // Shows all of the mandatory fields which are not filled
    private boolean checkTaskForCompletion() {

        boolean isCompleted = true;



        ArrayList<String> errorList = new ArrayList<>();


        // Checks every template field, not only the shown ones; each incomplete field adds its
        // display name, or the generic custom-field text, to the list.
        for (CustomField field : getSignupTemplate()) {
            if (field.isInComplete()) {
                isCompleted = false;
                Constants.ActionEvent actionEvent = field.getStatus();
                // A status suffix is added only for a status other than null, NONE or SUCCESSFUL;
                // e.g. a field named X whose status message is M is listed as "X (M)".
                String status = actionEvent != null && actionEvent != Constants.ActionEvent.NONE && actionEvent != Constants.ActionEvent.SUCCESSFUL
                        ?
                        " (" + actionEvent.getMessage() + ")" : "";
                errorList.add(Utils.assign(field.getDisplayName(), getString(R.string.custom_field_text))
                        + status);
            }
        }


        if (!isCompleted) {
            TaskMandatoryFieldsDialog.Builder builder = new TaskMandatoryFieldsDialog.Builder(this)
                    .message(getString(R.string.fields_mandatory_text));


            if (!isCompleted)
                builder.add(getString(R.string.custom_fields_text), errorList.toArray(new String[errorList.size()]), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });


            builder.itemBullet('*')
                    .subItemBullet('-')
                    .listener(new TaskMandatoryFieldsDialog.Listener() {
                        @Override
                        public void performPostAlertAction(Bundle bundle) {
                        }
                    }).build().show();


        }




        return isCompleted;
    }


    public void callSupport(View view) {
        Utils.openCallDialer(this, getString(R.string.support_phone));
    }

    /**
     * Reads the list live from fleetInfo, so after fleetInfo is replaced, the stored positions
     * refer to the new list; a null fleetInfo throws here.
     */
    public ArrayList<CustomField> getSignupTemplate() {
        return fleetInfo.getSignup_template_data();
    }

    /**
     * On failure the start or re-verification layout stays visible, so the user can tap again.
     */
    public void getTeamandTagsDetails() {

        CommonParams.Builder builder = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this));

        RestClient.getApiInterface(this).getTeamTagsOnSignup(builder.build().getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {

                        // Must be stored before showEnterDocumentsUI, because showCustomFields
                        // reads it to decide whether to fill the team dropdown.
                        teamAndTagPojo = commonResponse.toResponseModel(UniversalPojo.class);


                        Utils.setVisibility(View.GONE, layoutStartVerification, layoutReVerification);
                        showEnterDocumentsUI();
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });

    }


    private void setTeams(UniversalPojo teamAndTagPojo) {


        layoutTeams.setVisibility(View.VISIBLE);
        tvLabel.setText(R.string.select_your_team);
        dropdownList = teamAndTagPojo.getTeams();

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.layout_custom_field_drop_down_list_item, dropdownList);
        spnCustomFieldValues.setAdapter(dataAdapter);
        spnCustomFieldValues.setOnItemSelectedListener(this);


        // Compares trimmed names ignoring case; if several teams match, the last one wins.
        for (int position = 0; position < dropdownList.size(); position++) {
            if (fleetInfo.getSelectedTeam(this).trim().equalsIgnoreCase(dropdownList.get(position).trim())) {
                lastPosition = position;
            }
        }
        // The spinner reports this selection through onItemSelected, which writes the name into
        // tvDropDownValue, the text submitTemplate sends.
        spnCustomFieldValues.setSelection(lastPosition);


        // The teams row is enabled only outside profile mode.
        layoutTeams.setEnabled(!isProfile);

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        tvDropDownValue.setText(dropdownList.get(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * When an EditText has focus, an up or move touch is converted into the EditText's parent
     * coordinates to see whether it fell outside the field; the event is always passed on to
     * super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();

        if (view != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
                && view instanceof EditText ) {
            int scrCords[] = new int[2];
            view.getLocationOnScreen(scrCords);
            // Example: a view at screen x 100 with getLeft() 20, touched at raw x 50, gives x = 50
            // + 20 - 100 = -30, which is left of 20, so the touch is outside and the keyboard is
            // hidden.
            float x = ev.getRawX() + view.getLeft() - scrCords[0];
            float y = ev.getRawY() + view.getTop() - scrCords[1];

            // Focus is cleared on the content root for every such event, whether or not the touch
            // was outside the field.
            findViewById(android.R.id.content).setFocusableInTouchMode(true);
            findViewById(android.R.id.content).clearFocus();

            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {
                Utils.hideSoftKeyboard(this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

}
