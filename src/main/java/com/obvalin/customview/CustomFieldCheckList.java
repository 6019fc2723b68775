/*
 * Shows a checklist or table custom field as a one-line summary and opens the matching editor
 * screen when tapped. render registers the row as the field's listener and draws the first summary
 * through reflect. Whenever a new field is passed to reflect, both the summary and the field sent
 * on the next tap change. Gson parses the value as a list of checklist items or as table data,
 * chosen by the field's data type.
 */
package com.obvalin.customview;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.CheckListActivity;
import com.obvalin.R;
import com.obvalin.activities.SubTaskActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldCheckListItem;
import com.obvalin.model.Task;
import com.obvalin.model.subtask.TableData;
import com.obvalin.utility.Utils;

import java.util.List;

/**
 * Row of a "Checklist" or "Table" custom field: its label and a summary of its value. A tap opens
 * the checklist (result 517) or the table (result 521); the host hands the returned field back
 * through reflect.
 */
public class CustomFieldCheckList implements CustomField.Listener {

    private final TaskDetailsActivity activity;
    private final View view;
    private CustomField customField;

    public CustomFieldCheckList(Context context) {
        activity = (TaskDetailsActivity) context;
        // Reuses the calendar field's layout, whose label, value and root ids this row fills.
        view = LayoutInflater.from(context).inflate(R.layout.layout_custom_field_calendar, null);
    }

    public View render(CustomField customField) {
        customField.setListener(this);
        reflect(customField);
        ((TextView) view.findViewById(R.id.tvCustomFieldLabel)).setText(
                Utils.assign(customField.getDisplayName(), activity.getString(R.string.custom_fields_text)));
        view.findViewById(R.id.rootCustomFieldCalendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field held now rather than the one passed to render, since reflect may
                // have replaced it after an earlier edit.
                boolean checklist = "Checklist".equals(CustomFieldCheckList.this.customField.getData_type());
                Intent intent = new Intent(activity, checklist ? CheckListActivity.class : SubTaskActivity.class);
                intent.putExtra(CustomField.class.getName(), CustomFieldCheckList.this.customField);
                intent.putExtra(Task.class.getName(), activity.getCurrentTask());
                // Any data type other than "Checklist" opens the table screen.
                activity.startActivityForResult(intent, checklist ? 517 : 521);
            }
        });
        return view;
    }

    /**
     * Takes the field's new value and shows its summary: items checked, or rows of the table.
     */
    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
        // The fleet data is passed to Utils.assign first and the template data second.
        String value = Utils.assign(customField.getFleet_data(), customField.getData());
        // Stays empty if parsing fails, so the value line goes blank instead of the row failing.
        String summary = "";
        try {
            if ("Checklist".equals(customField.getData_type())) {
                List<CustomFieldCheckListItem> items = new Gson().fromJson(value,
                        new TypeToken<List<CustomFieldCheckListItem>>() {
                        }.getType());
                int checked = 0;
                for (CustomFieldCheckListItem item : items) {
                    checked += item.isCheck() ? 1 : 0;
                }
                // For example, three items with two ticked fill the summary string with 2 and 3.
                summary = activity.getString(R.string.checklist_summary_text, checked, items.size());
            } else {
                summary = activity.getString(R.string.table_summary_text,
                        new Gson().fromJson(value, TableData.class).getBody().size());
            }
        } catch (RuntimeException e) {
            // Malformed JSON, and a null parse result from empty input, both end here as runtime
            // exceptions.
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.tvCustomFieldValue)).setText(summary);
    }

    @Override
    public Constants.ActionEvent getStatus() {
        // This row never uploads anything itself, so it reports no action.
        return Constants.ActionEvent.NONE;
    }

    @Override
    public Object getView() {
        // Returns this listener object, not the Android view.
        return this;
    }
}
