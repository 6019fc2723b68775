package com.obvalin.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.model.CustomField;
import com.obvalin.utility.Utils;

/**
 * Common part of the sign-up template's field views: the labelled row, the field it edits and
 * the save state it reports to the field. The agent's value goes into the field's fleet data,
 * which VerificationActivity submits with the template.
 */
abstract class SignupTemplateField implements CustomField.Listener {

    protected final VerificationActivity activity;
    protected final View view;
    protected final LinearLayout llFieldValue;
    protected CustomField customField;
    protected Constants.ActionEvent event = Constants.ActionEvent.NONE;

    SignupTemplateField(Context context) {
        activity = (VerificationActivity) context;
        view = LayoutInflater.from(context).inflate(R.layout.layout_signup_template_field, null);
        llFieldValue = view.findViewById(R.id.llFieldValue);
    }

    /**
     * Registers on the field and shows its label, with a red asterisk when it is mandatory.
     */
    protected void bind(CustomField customField) {
        this.customField = customField;
        customField.setListener(this);
        String label = Utils.assign(customField.getDisplayName(), activity.getString(R.string.custom_field_text));
        if (customField.isMandatory()) {
            label += " <font color=\"red\">*</font>";
        }
        ((TextView) view.findViewById(R.id.tvCustomFieldLabel)).setText(Utils.fromHtml(label));
    }

    /**
     * The agent's value, else the template's.
     */
    protected String value() {
        return Utils.assign(customField.getFleet_data(), customField.getData());
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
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
