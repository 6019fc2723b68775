package com.obvalin.customview;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obvalin.model.CustomField;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A list of items to tick. The template's data is a JSON array of {"value", "check"} items; the
 * agent's value is the same array with the ticks set.
 */
public class SignupTemplateChecklist extends SignupTemplateField {

    private JSONArray items;

    public SignupTemplateChecklist(Context context) {
        super(context);
    }

    public View render(CustomField customField) {
        bind(customField);
        try {
            items = new JSONArray(value());
        } catch (JSONException e) {
            items = new JSONArray();
        }
        for (int i = 0; i < items.length(); i++) {
            final int index = i;
            CheckBox checkBox = new CheckBox(activity);
            checkBox.setText(items.optJSONObject(i).optString("value"));
            checkBox.setChecked(items.optJSONObject(i).optBoolean("check"));
            checkBox.setEnabled(!customField.isReadOnly());
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    tick(index, checked);
                }
            });
            llFieldValue.addView(checkBox);
        }
        return view;
    }

    private void tick(int index, boolean checked) {
        try {
            items.getJSONObject(index).put("check", checked);
            customField.setFleet_data(items.toString());
        } catch (JSONException ignored) {
            // A boolean under a non-null name is always accepted.
        }
    }
}
