package com.obvalin.customview;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obvalin.model.CustomField;

/**
 * A yes/no field of the sign-up template. Checked is kept as "true"; unchecked empties the field,
 * so a mandatory box counts as filled only when checked.
 */
public class SignupTemplateCheckbox extends SignupTemplateField {

    public SignupTemplateCheckbox(Context context) {
        super(context);
    }

    public View render(CustomField customField) {
        bind(customField);
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setChecked("true".equalsIgnoreCase(value()));
        checkBox.setEnabled(!customField.isReadOnly());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                SignupTemplateCheckbox.this.customField.setFleet_data(checked ? "true" : "");
                if (!checked) {
                    SignupTemplateCheckbox.this.customField.setData("");
                }
            }
        });
        llFieldValue.addView(checkBox);
        return view;
    }
}
