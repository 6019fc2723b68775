/*
 * Builds a spinner row for a dropdown custom field and records the agent's choice on the field.
 * render puts a placeholder first, then the comma-separated options from the field's data,
 * preselects the current value and listens for picks. A pick is written to the field only when it
 * differs from the value already held, and only then is the field flagged for update.
 */
package com.obvalin.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.model.CustomField;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Editor row of a "Dropdown" custom field: its data holds the comma-separated options. The
 * chosen option becomes the field's updated value, sent with the task's completion.
 */
public class CustomFieldDropDownView {

    private final TaskDetailsActivity activity;
    private final View view;

    public CustomFieldDropDownView(Context context) {
        activity = (TaskDetailsActivity) context;
        view = LayoutInflater.from(context).inflate(R.layout.layout_custom_field_drop_down, null);
    }

    public View render(final CustomField customField) {
        ((TextView) view.findViewById(R.id.tvCustomFieldLabel)).setText(
                Utils.assign(customField.getDisplayName(), activity.getString(R.string.custom_fields_text)));
        final ArrayList<String> options = new ArrayList<>();
        options.add(activity.getString(R.string.select_text));
        // The split also drops spaces around each comma, so "Red , Blue,Green" gives the
        // placeholder, Red, Blue, Green.
        options.addAll(Arrays.asList(Utils.assign(customField.getData()).split("\\s*,\\s*")));
        String value = Utils.assign(customField.getUpdatedValue(), "", Utils.assign(customField.getFleet_data()));
        Spinner spinner = view.findViewById(R.id.spnCustomFieldValues);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, options));
        // indexOf gives -1 for a value not among the options, which max turns into the
        // placeholder.
        spinner.setSelection(Math.max(0, options.indexOf(value)));
        // Picking needs both a writable field and a task that can still be changed.
        spinner.setEnabled(!customField.isReadOnly() && activity.getCurrentTask().isEditable());
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The placeholder stands for no choice and is stored as an empty string.
                String chosen = position == 0 ? "" : options.get(position);
                // Comparing with the held value keeps a re-pick of the same option, such as the
                // spinner's report of its initial selection, from flagging an update.
                if (!chosen.equals(Utils.assign(customField.getUpdatedValue(), "", Utils.assign(customField.getFleet_data())))) {
                    customField.setUpdatedValue(chosen);
                    customField.setNeedsUpdate(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }
}
