/*
 * Builds a spinner for a sign-up template choice field and keeps the shown option in the field's
 * fleet data. render fills the options, restores the saved choice and writes it back at once;
 * onItemSelected writes each later pick.
 */
package com.obvalin.customview;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.obvalin.R;
import com.obvalin.model.CustomField;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A choice among the options that the template's data lists, separated by commas. The shown
 * choice is the agent's value, so the first option is taken until another is picked.
 */
public class SignupTemplateDropDown extends SignupTemplateField implements AdapterView.OnItemSelectedListener {

    private final List<String> options = new ArrayList<>();

    public SignupTemplateDropDown(Context context) {
        super(context);
    }

    public View render(CustomField customField) {
        bind(customField);
        // Options are trimmed and blanks skipped, so "a, ,b," gives [a, b].
        for (String option : Utils.assign(customField.getData()).split(",")) {
            if (!option.trim().isEmpty()) {
                options.add(option.trim());
            }
        }
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, R.layout.layout_custom_field_drop_down_list_item, options));
        // A saved value not among the options falls back to the first option.
        int selected = Math.max(0, options.indexOf(Utils.assign(customField.getFleet_data()).trim()));
        // With no options nothing is selected and the fleet data is left as it was.
        if (!options.isEmpty()) {
            spinner.setSelection(selected);
            customField.setFleet_data(options.get(selected));
        }
        spinner.setEnabled(!customField.isReadOnly());
        spinner.setOnItemSelectedListener(this);
        llFieldValue.addView(spinner);
        return view;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // position indexes options, which the adapter shows in the same order.
        customField.setFleet_data(options.get(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
