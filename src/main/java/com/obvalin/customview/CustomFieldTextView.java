/*
 * Shows one text-like custom field in an editable box and writes each change back to the field.
 * render sets the label, the starting text, the keyboard type and whether typing is allowed, then
 * listens for changes. afterTextChanged stores every edit as the field's updated value and flags
 * it. Barcode fields start locked and get their text from addBarcode after a scan, or become
 * typable through addBarcodeManually.
 */
package com.obvalin.customview;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.model.CustomField;
import com.obvalin.utility.Utils;

/**
 * Editor row of a text-like custom field (Text, Telephone, Number, Email, URL, Barcode). What
 * the agent types becomes the field's updated value, sent with the task's completion. A barcode
 * field is scanned, or typed in after choosing to enter it by hand.
 */
public class CustomFieldTextView implements CustomField.Listener, TextWatcher {

    private final TaskDetailsActivity activity;
    private final View view;
    private final EditText etValue;
    private CustomField customField;

    public CustomFieldTextView(Context context) {
        activity = (TaskDetailsActivity) context;
        view = LayoutInflater.from(context).inflate(R.layout.layout_custom_field_text, null);
        etValue = view.findViewById(R.id.etCustomFieldValue);
    }

    public View render(CustomField customField) {
        this.customField = customField;
        customField.setListener(this);
        String label = Utils.assign(customField.getDisplayName(), activity.getString(R.string.custom_fields_text));
        ((TextView) view.findViewById(R.id.tvCustomFieldLabel)).setText(Utils.fromHtml(
                customField.isMandatory() ? label + " <font color=\"red\">*</font>" : label));
        // Utils.assign receives the updated value first, then "", then the fleet data or template
        // data.
        etValue.setText(Utils.assign(customField.getUpdatedValue(), "", Utils.assign(customField.getFleet_data(), customField.getData())));
        // Text, Barcode and any other type keep the layout's input type.
        switch (customField.getData_type()) {
            case "Telephone":
                etValue.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case "Number":
                etValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case "Email":
                etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case "URL":
                etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;
            default:
                break;
        }
        // Locked when either the field is read-only or the task can no longer be changed.
        boolean readOnly = customField.isReadOnly() || !activity.getCurrentTask().isEditable();
        boolean barcode = "Barcode".equals(customField.getData_type());
        // A barcode box stays disabled even when writable, so its value comes from a scan unless
        // addBarcodeManually unlocks it.
        etValue.setEnabled(!readOnly && !barcode);
        view.findViewById(R.id.imgLock).setVisibility(readOnly ? View.VISIBLE : View.GONE);
        View tvScan = view.findViewById(R.id.tvScan);
        tvScan.setVisibility(barcode && !readOnly ? View.VISIBLE : View.GONE);
        tvScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores this field's index and request code 525 on the activity before the popup
                // opens.
                activity.setCustomFieldPosition(activity.getCurrentTask().getFields().getCustom_field().indexOf(CustomFieldTextView.this.customField));
                activity.setBarcodeRequestCode(525);
                activity.scanBarcodePopup(activity.getString(R.string.scan_or_type_barcode_text));
            }
        });
        // Added after setText, so filling in the starting value does not flag an update.
        etValue.addTextChangedListener(this);
        return view;
    }

    public void addBarcode(String value) {
        // Setting the text runs afterTextChanged, which records the scanned value on the field.
        etValue.setText(value);
    }

    public void addBarcodeManually() {
        // Enables typing even for a barcode field locked by render.
        etValue.setEnabled(true);
        Utils.showSoftKeyboard(activity, etValue);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit is flagged, even one that ends on the original text.
        customField.setUpdatedValue(s.toString());
        customField.setNeedsUpdate(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public Constants.ActionEvent getStatus() {
        // The value travels with the field, so this row has no upload status of its own.
        return Constants.ActionEvent.NONE;
    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    @Override
    public Object getView() {
        // Returns this listener object, not the Android view.
        return this;
    }
}
