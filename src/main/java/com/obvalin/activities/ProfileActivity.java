/*
 * Shows and edits a fleet account's profile. render fills the fields from a FleetInfo taken from
 * saved state, the launching intent or AppManager, and the screen then switches between a locked
 * view mode (performCancelAction) and an edit mode (performEditAction). The Done button, or the
 * keyboard's done action on the retype field, runs updateProfile, which checks the input, posts it
 * through RestClient and on success writes the values back into fleetInfo. Tapping the avatar
 * picks an image; onActivityResult compresses it, shows it and uploads it. fleetInfo is the state
 * shared by the upload and edit callbacks, onSaveInstanceState and performBackAction, and
 * isProfileUpdating blocks leaving while an upload or edit is in flight.
 */
package com.obvalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.SignupTemplateData;
import com.obvalin.model.UniversalPojo;
import com.obvalin.plugin.CircleTransform;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;

/**
 * Acts as its own click listener and editor-action listener, so onClick dispatches on view id and
 * onEditorAction turns the keyboard's done action into a Done click.
 */
public class ProfileActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Layout ids held as constants; init resolves iBack from these to attach the back handler.
     */
    private final int iBack = R.id.rlBack, iLogout = R.id.tvLogout, imetName = R.id.metName,
            imetEmail = R.id.metEmail, imetPassword = R.id.metPassword, imetPhone = R.id.metPhone,
            imetNewPassword = R.id.metNewPassword, imetRetypePassword = R.id.metRetypePassword, iDoneEditing = R.id.btnDoneEditing, illEdit = R.id.llEdit, iTeam = R.id.llTeams;
    private ImageView imgUserImage, imgRightLockName, imgRightLockPassword, imgRightLockPhone, imgRightLockTeam, imgLeftPassword, imgLeftPhone, imgLeftUser, imgLeftTeam;
    /**
     * metTeam only displays the team: tapping it opens spnTeams, and a spinner selection writes
     * the chosen entry back into it.
     */
    private MaterialEditText metName, metEmail, metPassword, metPhone, metNewPassword, metRetypePassword, metTeam;
    private Button btnDoneEditing;
    private TextView tvCancel;
    private RelativeLayout profileRl,rlSignupdetails;
    /**
     * Profile being shown and edited. It is read in render, updated by the upload and edit success
     * callbacks, written to saved state and returned to the caller on back.
     */
    private FleetInfo fleetInfo;
    /**
     * Holds the picked or captured image between pickImage and the result handling in
     * onActivityResult.
     */
    private ImageUtils imageUtils;
    private TextView tvLogout, tvAccountDetails;
    private LinearLayout llPassword, llNewPassword, llRetypePassword, llEdit,llTeams;
    private ProgressBar loadingSpinner;
    private ScrollView scrollProfile;
    /**
     * True from the start of an upload or edit request until its callback runs; while set,
     * performBackAction refuses to close the screen.
     */
    private boolean isProfileUpdating;
    private Spinner spnTeams;

    @Override
    protected void init(int content) {
        // The content argument is not used; the layout is always activity_profile.
        super.init(R.layout.activity_profile);

        AppManager.getInstance().logFirebaseEvent("hamburger_profile");
        imageUtils = new ImageUtils(this);
        tvCancel = findViewById(R.id.tvCancel);
        imgUserImage = findViewById(R.id.profileImg);
        loadingSpinner = findViewById(R.id.loading_spinner);
        profileRl = findViewById(R.id.profileRl);
        tvLogout = findViewById(R.id.tvLogout);
        tvAccountDetails = findViewById(R.id.tvAccountDetails);
        llPassword = findViewById(R.id.llPassword);
        llNewPassword = findViewById(R.id.llNewPassword);
        llRetypePassword = findViewById(R.id.llRetypePassword);
        metName = findViewById(R.id.metName);
        metEmail = findViewById(R.id.metEmail);
        metPassword = findViewById(R.id.metPassword);
        metPhone = findViewById(R.id.metPhone);
        metNewPassword = findViewById(R.id.metNewPassword);
        metRetypePassword = findViewById(R.id.metRetypePassword);
        btnDoneEditing = findViewById(R.id.btnDoneEditing);
        llEdit = findViewById(R.id.llEdit);
        imgRightLockName = findViewById(R.id.imgRightLockUser);
        imgRightLockPassword = findViewById(R.id.imgRightLockPassword);
        imgRightLockPhone = findViewById(R.id.imgRightLockPhone);
        imgLeftPassword = findViewById(R.id.imgLeftPassword);
        imgLeftPhone = findViewById(R.id.imgLeftPhone);
        imgLeftUser = findViewById(R.id.imgLeftUser);
        scrollProfile = findViewById(R.id.scrollProfile);
        rlSignupdetails = findViewById(R.id.rlSignupdetails);


        llTeams=findViewById(R.id.llTeams);
        metTeam=findViewById(R.id.metTeam);
        spnTeams=findViewById(R.id.spnTeams);
        imgRightLockTeam=findViewById(R.id.imgRightLockTeam);
        imgLeftTeam=findViewById(R.id.imgLeftTeam);

        scrollProfile.setSmoothScrollingEnabled(true);
        // Only the retype field gets the editor listener, so the done key submits the form from
        // the last field.
        metRetypePassword.setOnEditorActionListener(this);

        // metTeam is registered here so a tap on the read-only team field can open the spinner.
        Utils.setOnClickListener(this, findViewById(iBack), tvLogout, profileRl,
                llEdit, btnDoneEditing, tvCancel,rlSignupdetails,metTeam);
    }

    @Override
    protected void render(Bundle bundle) {
        // Saved instance state wins over the intent, so a recreated screen keeps the profile it
        // was showing rather than the one it was launched with.
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }
        // AppManager is only the fallback when there is no bundle at all; a bundle without the
        // FleetInfo key leaves fleetInfo null.
        if (bundle != null) {
            fleetInfo = bundle.getParcelable(FleetInfo.class.getName());
        } else {
            fleetInfo = AppManager.getInstance().getFleetInfo();
        }
        // With no profile the fields keep their layout defaults and no team request is made.
        if (fleetInfo == null) {
            return;
        }
        String name = Utils.assign(fleetInfo.getName());
        metName.setText(name);

        String phone = Utils.assign(fleetInfo.getPhone());
        metPhone.setText(phone);

        String email = Utils.assign(fleetInfo.getEmail());
        // An empty email shows the email label string in the field instead of a blank value.
        metEmail.setText(email.isEmpty() ? getString(R.string.email) : email);

        String image = Utils.assign(fleetInfo.getFleet_image());
        // The signup-details row is made visible only when the account's signup value is 1 and the
        // build-wide Config flag is on; otherwise it keeps the visibility set in the layout.
        if(fleetInfo.getFleet_Signup()==1 && Config.isSignUpAvailable){
            rlSignupdetails.setVisibility(View.VISIBLE);
        }

        // A remote image is loaded only when a URL is present; until then, or without one, the
        // avatar keeps its layout image, and Picasso shows the placeholder while loading.
        if (image != null && !image.isEmpty()) {
            Picasso.with(this)
                    .load(image)
                    .transform(new CircleTransform())
                    .placeholder(R.mipmap.profile_placeholder)
                    .into(imgUserImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {

                        }
                    });
        }
        // The team row exists only for accounts where showTeam is true; in view mode the field is
        // disabled and shows the stored team.
        llTeams.setVisibility(fleetInfo.showTeam()?View.VISIBLE:View.GONE);
        metTeam.setEnabled(false);
        metTeam.setText(fleetInfo.getSelectedTeam(this));


        // The team list is fetched only when the row is shown, and setTeams fills the spinner when
        // it arrives.
        if(fleetInfo!=null && fleetInfo.showTeam()){
            getTeamandTagsDetails();
        }

    }

    @Override
    public void onClick(View v) {
        // Each case hands off to one helper; ids not listed here do nothing.
        switch (v.getId()) {

            case R.id.rlSignupdetails: {
                signupData();
                break;
            }
            case R.id.rlBack: {
                performBackAction();
                break;
            }

            case R.id.tvCancel: {
                performCancelAction();
                break;
            }

            // The keyboard is hidden before the picker opens; the chosen image comes back through
            // onActivityResult.
            case R.id.profileRl: {
                AppManager.getInstance().logFirebaseEvent("open_profile_image_choser_dialog");
                Utils.hideSoftKeyboard(this);
                imageUtils.pickImage();
                break;
            }

            case R.id.tvLogout: {
                askUserToLogout();
                break;
            }

            case R.id.llEdit: {
                AppManager.getInstance().logFirebaseEvent("hamburger_profile_edit");
                performEditAction();
                break;
            }

            // Done is visible only in edit mode, so updateProfile runs only after
            // performEditAction.
            case R.id.btnDoneEditing: {
                updateProfile();
                break;
            }
            // Forwards the tap on the disabled-looking text field to the hidden spinner so its
            // dropdown opens.
            case R.id.metTeam:{
                spnTeams.performClick();
                break;
            }

        }
    }




    @Override
    protected void onPause() {
        // Hides the keyboard whenever the screen is paused so it does not stay open over the next
        // screen.
        Utils.hideSoftKeyboard(this);
        super.onPause();
    }

    /**
     * to edit profile
     */
    private void performEditAction() {
        // Switches to edit mode: lock icons go away, name, phone and password become focusable,
        // and the new-password rows and Done button appear; email is never made editable.
        tvCancel.setVisibility(View.VISIBLE);
        llEdit.setVisibility(View.GONE);
        imgRightLockPhone.setVisibility(View.GONE);
        imgRightLockPassword.setVisibility(View.GONE);
        imgRightLockName.setVisibility(View.GONE);
        imgRightLockTeam.setVisibility(View.GONE);

        metName.setFocusableInTouchMode(true);
        metPhone.setFocusableInTouchMode(true);
        metPassword.setFocusableInTouchMode(true);

        metName.requestFocus();

        metPassword.setHint(getString(R.string.current_password));
        // The view-mode sample password text is cleared here so that leaving all three password
        // fields empty means no password change in updateProfile.
        metPassword.setText("");
        metNewPassword.setText("");
        metRetypePassword.setText("");

        // Enabling the team field lets its tap open the spinner as an editable choice.
        metTeam.setEnabled(true);
        metTeam.setFloatingLabelText(getString(R.string.select_your_team));
        llNewPassword.setVisibility(View.VISIBLE);
        tvAccountDetails.setText(R.string.edit);
        llRetypePassword.setVisibility(View.VISIBLE);
        btnDoneEditing.setVisibility(View.VISIBLE);
        tvAccountDetails.setText(R.string.edit_account_details);
        metName.requestFocus();

        // The keyboard is opened on the name field, which got focus just above.
        Utils.showSoftKeyboard(this, metName);
        setEditIcons();
    }

    /**
     * to cancel editing
     */
    private void performCancelAction() {

        // Returns to view mode and undoes everything performEditAction changed, and it is also the
        // step each successful edit ends with.
        tvAccountDetails.setText(R.string.account_details);
        Utils.hideSoftKeyboard(this);
        setNormalIcons();
        llEdit.setVisibility(View.VISIBLE);
        tvCancel.setVisibility(View.GONE);

        imgRightLockPhone.setVisibility(View.VISIBLE);
        imgRightLockPassword.setVisibility(View.VISIBLE);
        imgRightLockName.setVisibility(View.VISIBLE);
        imgRightLockTeam.setVisibility(View.VISIBLE);

        metName.setFocusableInTouchMode(false);
        metPhone.setFocusableInTouchMode(false);
        metPassword.setFocusableInTouchMode(false);

        // In view mode the password field shows a fixed sample string rather than any real
        // password.
        metPassword.setHint(getString(R.string.password_hint));
        metPassword.setText(getString(R.string.sample_password));

        metName.clearFocus();
        metPhone.clearFocus();
        metPassword.clearFocus();
        llNewPassword.setVisibility(View.GONE);
        llRetypePassword.setVisibility(View.GONE);
        btnDoneEditing.setVisibility(View.GONE);
        metTeam.setEnabled(false);
        metTeam.setFloatingLabelText(getString(R.string.team));
        // Name and phone are reset from fleetInfo, so unsaved edits are dropped, and after a
        // successful save the saved values are shown.
        if (fleetInfo != null) {
            metName.setText(fleetInfo.getName());
            metPhone.setText(fleetInfo.getPhone());
        }
        // Scrolls back to the top so the header is visible after leaving edit mode.
        scrollProfile.smoothScrollTo(0, 0);
    }

    private void askUserToLogout() {
        AppManager.getInstance().logFirebaseEvent("task_list_action_icon_logout");
        // When AppManager reports that caching is required, the not-connected snackbar is shown
        // and no logout dialog appears.
        if (AppManager.getInstance().isCachingRequired(this)) {
            Utils.snackBar(this, getString(R.string.not_connected_to_internet_text), findViewById(R.id.rlParent), 0);
            return;
        }

        new OptionsDialog.Builder(this).listener(new OptionsDialog.Listener() {
            @Override
            public void performPositiveAction(int dialogId, Bundle extras) {
                // If the device is online and Realm still holds pending tasks, confirming starts a
                // sync tagged "logout" and returns without calling performLogoutAction here.
                if (NetworkUtils.isDeviceOnline(ProfileActivity.this) && RealmOperations.isPending(ProfileActivity.this)) {
                    RealmOperations.syncPendingTask(ProfileActivity.this, false, "logout");
                    return;
                }
                AppManager.getInstance().logFirebaseEvent("task_list_action_icon_logout_yes");
                performLogoutAction(ProfileActivity.this);
            }

            @Override
            public void performNegativeAction(int dialogId, Bundle extras) {
                AppManager.getInstance().logFirebaseEvent("task_list_action_icon_logout_no");
            }
        }).build().show();
    }

    /**
     * perform logout
     */
    public void performLogoutAction(final Activity activity) {
        // Sends the current access token to the logout endpoint; the session is only ended locally
        // once the server answers with success, and a failure leaves the user signed in.
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(activity));

        CommonParams params = builder.build();
        Call<CommonResponse> call = RestClient.getApiInterface(activity).fleetLogout(params.getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                AppManager.getInstance().invalidateSession(activity, false);
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key render reads first, so a recreated screen restores this
        // profile, including edits saved before recreation.
        outState.putParcelable(FleetInfo.class.getName(), fleetInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    private void performBackAction() {
        // While an upload or edit is running, back only shows a wait message, so the result is not
        // lost by closing early.
        if (isProfileUpdating) {
            Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), imgUserImage, 2);
        } else {
            Utils.hideSoftKeyboard(this);
            Bundle bundle = new Bundle();
            bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
            // The possibly updated fleetInfo goes back to the caller with RESULT_OK, under the
            // same key used for the launch extras.
            setResult(RESULT_OK, new Intent().putExtras(bundle));
            Transition.exit(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled pick or return leaves everything
        // unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 301:
                    // The image imageUtils already holds for the camera request is compressed,
                    // shown and uploaded straight away.
                    compressAndSaveImageBitmap();
                    AppManager.getInstance().logFirebaseEvent("profile_image_camera");
                    break;

                case 302:
                    try {
                        // The gallery URI is copied to a local file before compressing. On
                        // IOException the user is told the source could not be read, and nothing
                        // is uploaded.
                        imageUtils.copyFileFromUri(data.getData());
                        compressAndSaveImageBitmap();
                        AppManager.getInstance().logFirebaseEvent("profile_image_gallery");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Utils.snackBar(this, getString(R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), 0);
                    }
                    break;
                // Replaces fleetInfo with the profile parcel returned in data; the fields on
                // screen are not refilled here.
                case 508:
                    fleetInfo = data.getParcelableExtra(FleetInfo.class.getName());

                    break;
            }
        }
    }

    private void compressAndSaveImageBitmap() {
        // compressImage returns the path of the compressed file, or null when it could not produce
        // one.
        final String userImage = imageUtils.compressImage();
        if (userImage == null) {
            Utils.snackBar(this, getString(R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), 0);
            return;
        }

        // The local file is shown in the avatar at once, before the upload finishes, so the user
        // sees the new picture immediately.
        Picasso.with(this)
                .load(new File(userImage))
                .transform(new CircleTransform())
                .placeholder(R.mipmap.profile_placeholder)
                .into(imgUserImage, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }
                });
        // The same compressed path is uploaded, and it is kept for the retry in the failure
        // dialog.
        uploadProfilePic(userImage);
    }

    /**
     * upload profile pic
     */
    private void uploadProfilePic(final String userImage) {
        // The flag and spinner are set before the request and cleared in both callbacks, so back
        // is blocked exactly while the upload runs.
        isProfileUpdating = true;
        loadingSpinner.setVisibility(View.VISIBLE);
        MultipartParams.Builder builder = new MultipartParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("timezone", Dependencies.getTimeZoneInMinutes());
        builder.add("device_type", Dependencies.ANDROID);
        builder.add("device_token", Dependencies.getDeviceToken(this));

        // The image goes as a multipart file part named fleet_image, alongside the token, timezone
        // and device fields.
        builder.addFile("fleet_image", new File(userImage));

        MultipartParams params = builder.build();
        Call<CommonResponse> call = RestClient.getApiInterface(this).uploadProfilePic(params.getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                isProfileUpdating = false;
                loadingSpinner.setVisibility(View.GONE);
                UniversalPojo universalPojo = (UniversalPojo) commonResponse.toResponseModel(UniversalPojo.class);
                // The image URL returned by the server is stored on fleetInfo, so the caller gets
                // it through performBackAction and saved state keeps it.
                fleetInfo.setFleet_image(universalPojo.getFleetImage());
            }

            @Override
            public void failure(final APIError error) {
                isProfileUpdating = false;
                loadingSpinner.setVisibility(View.GONE);
                // The failure dialog appends the server's message; Retry re-uploads the same
                // compressed file and Cancel keeps the new picture shown locally without saving
                // it.
                new OptionsDialog.Builder(ProfileActivity.this).message(getString(R.string.failed_to_save_profile_text) + error.getMessage())
                        .positiveButton(R.string.retry_text)
                        .negativeButton(R.string.cancel_text)
                        .listener(new OptionsDialog.Listener() {
                            @Override
                            public void performPositiveAction(int dialogId, Bundle extras) {
                                uploadProfilePic(userImage);
                            }

                            @Override
                            public void performNegativeAction(int dialogId, Bundle extras) {
                            }
                        })
                        .build()
                        .show();
            }
        });
    }

    private void sendEmail() {
        try {
            // Builds a support email whose subject and body carry the account's fleet id, the app
            // version name and the last coordinates held by LocationUtils. For fleet id 42 the
            // subject is "Support Request [42]".
            AppManager.getInstance().logFirebaseEvent("task_list_action_icon_support");
            String email = getString(R.string.support_email);
            String agentId = fleetInfo.getFleet_id();

            String subject = "Support Request [" + agentId + "]";
            String text = "Agent ID: " + agentId + "\n" +
                    "Android: " + Dependencies.getAppVersionName(this) + "\n" +
                    "Current Location: " + LocationUtils.LATITUDE + ", " + LocationUtils.LONGITUDE +
                    "\n-------------------------------\n" +
                    "\nISSUE: ";
            Utils.openEmailApp(this, subject, new String[]{email}, text);
        } catch (Exception e) {
            Utils.snackBar(this, getString(R.string.no_app_found_to_open_the_link), findViewById(R.id.rlParent), 2);
        }
    }

    /**
     * to update profile
     */
    private void updateProfile() {

        // Checks the form in a fixed order (phone, name, then passwords) and stops at the first
        // failure with an error on the offending field; only then does it send one editProfile
        // request.
        Utils.hideSoftKeyboard(this);
        // Removes every character except digits and dots before validating, for example "+1 (555)
        // 123-4567" becomes "15551234567", and this cleaned number is what gets sent and stored.
        final String contactno = Utils.get(metPhone).replaceAll("[^\\d.]", "");
        if (!Utils.isValidPhoneNumber(contactno)) {
            Utils.setErrorOn(metPhone, getString(R.string.invalid_phone_number));
            return;
        }

        final String name = Utils.get(metName);
        if (Utils.isEmpty(metName, getString(R.string.required))) {
            return;
        }

        // The first part of the split is sent as first_name and the second, if any, as last_name;
        // a result with a single part sends an empty last_name.
        String[] nameParts = Utils.splitViaFirstCharacter(name, ' ');
        String firstName = nameParts[0];
        String lastName = (nameParts.length > 1) ? nameParts[1] : "";

            // Changes are detected against the stored profile; the team counts only when the
            // account shows teams, comparing the stored team with the field's text.
            boolean isNameChanged = !name.equals(Utils.assign(fleetInfo.getName()));
            boolean isContactChanged = !contactno.equals(Utils.assign(fleetInfo.getPhone()));
            boolean isTeamChanged = fleetInfo.showTeam() &&
            		!fleetInfo.getSelectedTeam(ProfileActivity.this).equals(metTeam.getText().toString());
             boolean isPasswordChanged = false;
            String newPassword = null;
            String oldPassword = null;

            // All three password fields empty means no password change, and if name, phone and
            // team are also unchanged the form just closes without a request.
            if (metPassword.getText().toString().equals("")
                    && metNewPassword.getText().toString().equals("")
                    && metRetypePassword.getText().toString().equals("")) {
                if (!isContactChanged && !isNameChanged && !isTeamChanged) {
                    performCancelAction();
                    return;
                }
            } else {
                // Typing into any one password field makes this a password change, so all three
                // must then be filled.
                isPasswordChanged = true;
                if (Utils.areEmpty(metPassword, metNewPassword, metRetypePassword)) {
                    return;
                }
                oldPassword = Utils.get(metPassword);
                newPassword = Utils.get(metNewPassword);

                String retypePwd = Utils.get(metRetypePassword);
                // The new password, trimmed, must differ from the current one; for example old
                // "secret1" and new " secret1 " is rejected.
                if (newPassword.trim().equals(oldPassword)) {
                    Utils.setErrorOn(metRetypePassword, getString(R.string.use_another_password));
                    return;
                }
                // Length is counted before trimming, so "abc12" (5 characters) is too short while
                // "abc123" passes.
                if (newPassword.length() < 6) {
                    Utils.setErrorOn(metRetypePassword, getString(R.string.password_too_short));
                    return;
                }

                // Both entries are compared trimmed, so "abc123" and "abc123 " count as matching.
                if (!retypePwd.trim().equals(newPassword.trim())) {
                    Utils.setErrorOn(metRetypePassword, getString(R.string.password_not_match));
                    return;
                }
                AppManager.getInstance().logFirebaseEvent("hamburger_password");
                AppManager.getInstance().logFirebaseEvent("hamburger_retype_password");
            }

            // Set only after every check passes, so a rejected form never blocks the back button.
            isProfileUpdating = true;

            if (isNameChanged) {
                AppManager.getInstance().logFirebaseEvent("hamburger_profile_edit_name");
            }
            if (isContactChanged) {
                AppManager.getInstance().logFirebaseEvent("hamburger_profile_edit_phone");
            }

            CommonParams params = null;

            // The two requests differ only in old_password and new_password. When the team field
            // still shows the select placeholder, the string resource named empty is sent as team
            // instead.
            if(isPasswordChanged) {
                params = new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(this))
                        .add("timezone", Dependencies.getTimeZoneInMinutes())
                        .add("device_type", Dependencies.ANDROID)
                        .add("device_token", Dependencies.getDeviceToken(this))
                        .add("username", name)
                        .add("first_name", firstName)
                        .add("last_name", lastName)
                        .add("phone", contactno)
                        .add("old_password", oldPassword)
                        .add("new_password", newPassword)
                        .add("team",metTeam.getText().toString().equals(getString(R.string.select_text))?getString(R.string.empty):metTeam.getText())
                        .build();
            } else {
                params = new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(this))
                        .add("timezone", Dependencies.getTimeZoneInMinutes())
                        .add("device_type", Dependencies.ANDROID)
                        .add("device_token", Dependencies.getDeviceToken(this))
                        .add("username", name)
                        .add("first_name", firstName)
                        .add("last_name", lastName)
                        .add("phone", contactno)
                        .add("team",metTeam.getText().toString().equals(getString(R.string.select_text))?getString(R.string.empty):metTeam.getText())
                        .build();
            }

            Call<CommonResponse> call = RestClient.getApiInterface(this).editProfile(params.getMap());
            call.enqueue(new ResponseResolver<CommonResponse>(this, true, false) {
                @Override
                public void success(CommonResponse commonResponse) {
                    UniversalPojo universalPojo = (UniversalPojo) commonResponse.toResponseModel(UniversalPojo.class);
                    // The edit response carries an access token that replaces the stored one, so
                    // later requests use the token the server just issued.
                    Dependencies.saveAccessToken(ProfileActivity.this, universalPojo.getAccessToken());

                    isProfileUpdating = false;
                    // fleetInfo takes the sent name and phone, so the reset in performCancelAction
                    // shows them instead of the old values.
                    fleetInfo.setName(name);
                    fleetInfo.setPhone(contactno);
                    metName.setText(fleetInfo.getName());
                    metPhone.setText(fleetInfo.getPhone());

                    fleetInfo.setSelectedTeam(metTeam.getText().toString());
                    performCancelAction();

                }

                @Override
                public void failure(final APIError error) {
                    Log.e("performSave: ","hit fail");
                    // The failure path never showed the spinner, so only the flag is cleared here.
                    isProfileUpdating = false;
                    new OptionsDialog.Builder(ProfileActivity.this).message(getString(R.string.failed_to_save_profile_text) + error.getMessage())
                            .positiveButton(R.string.retry_text)
                            .negativeButton(R.string.cancel_text)
                            .listener(new OptionsDialog.Listener() {
                                @Override
                                public void performPositiveAction(int dialogId, Bundle extras) {
                                    // Retry re-runs the whole method, re-reading and re-checking
                                    // the fields as they are now.
                                    updateProfile();
                                }

                                @Override
                                public void performNegativeAction(int dialogId, Bundle extras) {
                                    // Cancel leaves edit mode and restores name and phone from the
                                    // unchanged fleetInfo.
                                    performCancelAction();
                                }
                            })
                            .build()
                            .show();

                }
            });

    }

    private void setEditIcons() {
        // Edit mode uses the full-colour field icons; setNormalIcons swaps in the light ones for
        // view mode.
        imgLeftPhone.setImageResource(R.drawable.ic_phone);
        imgLeftUser.setImageResource(R.drawable.ic_user);
        imgLeftPassword.setImageResource(R.drawable.ic_icon_lock_field);
        imgLeftTeam.setImageResource(R.drawable.team_icon);
    }

    private void setNormalIcons() {
        imgLeftPhone.setImageResource(R.drawable.ic_phone_light);
        imgLeftUser.setImageResource(R.drawable.ic_user_light);
        imgLeftPassword.setImageResource(R.drawable.ic_icon_lock_field_light);
        imgLeftTeam.setImageResource(R.drawable.team_icon_light);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // The done key on the retype field acts exactly like tapping Done, so the same checks
            // run.
            btnDoneEditing.performClick();
        }
        // Returning false lets the system also handle the action as usual, for example closing the
        // keyboard.
        return false;
    }

    private void signupData() {
        // Requests the signup template for this account, sending the fleet id converted to an int
        // and the fixed mobile_device value 1.
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("fleet_access_token", Dependencies.getAccessToken(this));
        builder.add("fleet_id", Utils.toInt(fleetInfo.getFleet_id()));
        builder.add("mobile_device", 1);

        CommonParams params = builder.build();
        Call<CommonResponse> responseCall = RestClient.getApiInterface(this).viewSignupFleet(params.getMap());
        responseCall.enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                SignupTemplateData data = (SignupTemplateData) commonResponse.toResponseModel(SignupTemplateData.class);
                // The verification screen opens only when the template has items; an empty or
                // missing list shows a no-data snackbar on the signup row.
                if (data.getSignup_template_items() != null && !data.getSignup_template_items().isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
                    bundle.putParcelableArrayList(UniversalPojo.class.getName(), data.getSignup_template_items());
                    // The boolean keyed by this class's name is passed along with the profile and
                    // the template items to VerificationActivity.
                    bundle.putBoolean(ProfileActivity.class.getName(), true);
                    Transition.transitForResult(ProfileActivity.this, VerificationActivity.class, 530, bundle);
                } else {
                    Utils.snackBar(ProfileActivity.this, getString(R.string.no_data_found), rlSignupdetails, 0);
                }
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    public void getTeamandTagsDetails() {
        // Fetches the available teams using the access token; only a success fills the spinner,
        // and a failure leaves it empty.
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        CommonParams params = builder.build();

        Call<CommonResponse> call = RestClient.getApiInterface(this).getTeamTagsOnSignup(params.getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                UniversalPojo universalPojo = (UniversalPojo) commonResponse.toResponseModel(UniversalPojo.class);
                setTeams(universalPojo);

            }

            @Override
            public void failure(APIError error) {

            }
        });
    }
    private void setTeams(final UniversalPojo universalPojo) {
        // dropdownList backs both the adapter and the selection listener, so a chosen position
        // maps straight to its team name.
        final ArrayList<String> dropdownList = universalPojo.getTeams();
        ArrayAdapter<String> teamsAdapter = new ArrayAdapter<String>(this,
                R.layout.layout_custom_field_drop_down_list_item,
                dropdownList);
        spnTeams.setAdapter(teamsAdapter);
        // Every spinner selection, including one made by setSelection below, writes the chosen
        // name into metTeam.
        spnTeams.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                metTeam.setText(dropdownList.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The stored team is matched against the list to choose the start position. For example,
        // stored "Alpha" and the list ["alpha ", "Beta"] match at 0. Stored "Gamma" matches
        // nothing, so it is inserted at the front, giving ["Gamma", "Alpha", "Beta"] with 0
        // selected.
        String dropDownValue = fleetInfo.getSelectedTeam(ProfileActivity.this);
        int selectedPosition = -1;

        // preselect the last entry matching the fleet's current team
        for (int i = 0; i < dropdownList.size(); i++) {
            // Matching ignores case and surrounding spaces.
            if (dropDownValue.trim().equalsIgnoreCase(dropdownList.get(i).trim())) {
                selectedPosition = i;
            }
        }
        // With no match, the stored team (or the placeholder) goes first and is selected, so no
        // team is written into metTeam that the user did not choose.
        if (selectedPosition < 0) {
            teamsAdapter.insert(dropDownValue, 0);
            selectedPosition = 0;
        }
        // Selecting the position here keeps the spinner, and through the listener metTeam, in step
        // with the stored team.
        spnTeams.setSelection(selectedPosition);
    }

}
