/*
 * Renders one boolean custom field as a tappable row whose drawable shows checked or unchecked,
 * and saves each toggle. The drawable id stored as the view's tag is the on-screen state that
 * onClick and the failure path flip. render sets the label, with a red asterisk for mandatory
 * fields, and reads the stored value, clearing the model's values when that value is not "true".
 * performSaveAction then posts the new state to the server or stores it locally for later sync,
 * and lastData keeps the last saved value. render must run before any tap, since it sets
 * customField.
 */
package com.obvalin.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

/**
 * Serves as the row's click listener and as the field model's listener; getStatus reports the
 * outcome of the last save.
 */
public class CustomFieldCheckBox implements View.OnClickListener,CustomField.Listener {

    private final String TAG = getClass().getSimpleName();

    private TaskDetailsActivity activity;
    private Task task;
    private CustomField customField;
    private View view;
    private RelativeLayout rlCheckbox;
    private TextView tvCustomFieldLabel;
    private View vCheckbox;
    private ProgressBar vProgress;
    /**
     * null until a save starts or render finds the field read-only; after that it is UPDATING,
     * SUCCESSFUL or FAILED.
     */
    private Constants.ActionEvent event;
    /**
     * Last rendered or saved value: true, false, or the stored text as read in render.
     */
    private String lastData;

    /**
     * Requires a TaskDetailsActivity; another Context type makes the cast throw
     * ClassCastException, and a null context leaves the view fields null.
     */
    public CustomFieldCheckBox(Context context) {
        this.activity = (TaskDetailsActivity) context;
        if (this.activity == null) {
            return;
        }
        this.task = this.activity.getCurrentTask();
        this.view = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_custom_field_checkbox, null);
        this.vProgress = this.view.findViewById(R.id.vProgress);
        this.rlCheckbox = this.view.findViewById(R.id.rlCheckbox);
        this.vCheckbox = this.view.findViewById(R.id.vCheckbox);
        this.tvCustomFieldLabel = this.view.findViewById(R.id.tvCustomFieldLabel);
    }

    public View render(CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        // Rendering label
        String customFieldLabel = Utils.assign(this.customField.getDisplayName(), "Custom Field");
        if (customField.isMandatory()) {
            // The label is HTML that Utils.fromHtml parses, so the asterisk shows in red.
            customFieldLabel += " <font color=\"red\">*</font>";
        }
        tvCustomFieldLabel.setText(Utils.fromHtml(customFieldLabel));


        // Rendering value
        lastData = Utils.assign(this.customField.getFleet_data(), "", this.customField.getData());
        // Only the text true, in any case, counts as checked. Any other value, empty included,
        // shows unchecked and clears fleet data, data and updated value in the model.
        if (lastData.equalsIgnoreCase("true")) {
            vCheckbox.setBackgroundResource(R.drawable.custom_field_check_icon);
            vCheckbox.setTag(R.drawable.custom_field_check_icon);
        } else {
            vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
            vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
            this.customField.setFleet_data("");
            this.customField.setData("");
            this.customField.setUpdatedValue("");
        }

        // A non-editable task or read-only field disables the row so taps do nothing, and reports
        // SUCCESSFUL without any save.
        if (!task.isEditable() || customField.isReadOnly()) {
            enableControls(false);
            event = Constants.ActionEvent.SUCCESSFUL;
        }

        rlCheckbox.setOnClickListener(this);
        return this.view;
    }

    private void enableControls(boolean enable) {
        rlCheckbox.setEnabled(enable);
    }

    /**
     * Takes the new state after the toggle. With caching required the change is stored locally.
     * Otherwise the row is disabled and the checkbox is swapped for a progress bar until the
     * response arrives.
     */
    private void performSaveAction(final boolean isChecked) {
        final String data = "" + isChecked;
        if (AppManager.getInstance().isCachingRequired(activity)) {
            updateCustomFieldAndUpdateDb( isChecked);
            return;
        }
        enableControls(false);
        this.vProgress.setVisibility(View.VISIBLE);
        this.vCheckbox.setVisibility(View.GONE);
        this.event = Constants.ActionEvent.UPDATING;
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", this.customField.getLabel())
                .add("data", isChecked)
                .add("job_id", task.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(this.activity))
                .add("lng", LocationUtils.getLONGITUDE(this.activity))
                .build();

        RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                enableControls(true);
                event = Constants.ActionEvent.SUCCESSFUL;
                // A checked box stores true; an unchecked one is stored as empty text, which
                // matches how render treats anything other than true.
                if (isChecked) {
                    customField.setFleet_data(data);
                } else {
                    customField.setFleet_data("");
                    customField.setData("");
                    customField.setUpdatedValue("");
                }
                customField.setNeedsUpdate(false);
                vProgress.setVisibility(View.INVISIBLE);
                vCheckbox.setVisibility(View.VISIBLE);
                lastData = data;
                RealmOperations.updateTaskIfExist(activity, task);
            }

            @Override
            public void failure(APIError error) {
                enableControls(true);
                // A failure with a caching status code becomes a local save. Otherwise the
                // drawable and tag flip back and the updated value is set to the prior state.
                // Example: a tap to check that then fails shows unchecked again, with updated
                // value false.
                if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                    event = Constants.ActionEvent.SUCCESSFUL;
                    updateCustomFieldAndUpdateDb(isChecked);
                } else {
                    event = Constants.ActionEvent.FAILED;
                    if (vCheckbox.getTag().equals(R.drawable.custom_field_check_icon)) {
                        vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
                        vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
                    } else {
                        vCheckbox.setTag(R.drawable.custom_field_check_icon);
                        vCheckbox.setBackgroundResource(R.drawable.custom_field_check_icon);
                    }
                    customField.setUpdatedValue(""+!isChecked);
                }
                vProgress.setVisibility(View.INVISIBLE);
                vCheckbox.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same model changes and status as a successful save, plus the needs-sync flag and a local
     * timestamp. The whole task is then persisted locally.
     */
    private void updateCustomFieldAndUpdateDb(boolean isChecked) {
        event = Constants.ActionEvent.SUCCESSFUL;
        if (isChecked) {
            customField.setFleet_data("" + isChecked);
        } else {
            customField.setFleet_data("");
            customField.setData("");
            customField.setUpdatedValue("");
        }
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        // lastData gets true or false here, even though an unchecked fleet value is stored as
        // empty text.
        lastData = "" + isChecked;
        RealmOperations.updateRealmDatabase(activity, task);

    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    @Override
    public void onClick(View v) {
        boolean isChecked;
        if (vCheckbox.getTag().equals(R.drawable.custom_field_check_icon)) {
            vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
            vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
            isChecked = false;
        } else {
            vCheckbox.setTag(R.drawable.custom_field_check_icon);
            vCheckbox.setBackgroundResource(R.drawable.custom_field_check_icon);
            isChecked = true;
        }
        customField.setNeedsUpdate(lastData.equals("" + isChecked));
        customField.setUpdatedValue(""+isChecked);

        performSaveAction(isChecked);
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    @Override
    public Object getView() {
        return this;
    }

}
