/*
 * Edits a checklist-type custom field. The CustomField and Task arrive as parcelables keyed by
 * class name, from the launch extras or, after recreation, from the saved state. The field's JSON
 * is parsed into a list that CheckListAdapter shows. On leaving, the list is serialised back into
 * the field's data and returned with RESULT_OK. If the adapter reports it is still busy, leaving
 * is refused and a snackbar asks the user to wait.
 */
package com.obvalin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.adapter.CheckListAdapter;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldCheckListItem;
import com.obvalin.model.Task;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class CheckListActivity extends BaseActivity implements View.OnClickListener {

    // References //
    private CheckListAdapter checkListAdapter;

    private CustomField customField;

    private Task currentTask;

    /**
     * Badge id for back
     */
    private final int iBack = R.id.rlBack;

    // Widgets //
    private RecyclerView rvCheckList;
    private ArrayList<CustomFieldCheckListItem> checkListItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_list);
        // The content view is set first because init looks up views in it.
        init(savedInstanceState);

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == iBack) {
            performBackAction();
        }

    }

    private void init(Bundle bundle) {
        Log.e(TAG, "init");
        // When saved state exists, the intent extras are not read at all; both bundles use the
        // same class-name keys.
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }
        customField = bundle.getParcelable(CustomField.class.getName());
        currentTask = bundle.getParcelable(Task.class.getName());

        TextView tvTitle = findViewById(R.id.tvTitle);

        findViewById(iBack).setOnClickListener(this);

        rvCheckList = findViewById(R.id.rvCheckList);

        rvCheckList.setLayoutManager(new LinearLayoutManager(this));
        // Parse errors are caught inside setAdapter, so the title below is still set when the JSON
        // is bad.
        setAdapter();
        tvTitle.setText(customField.getDisplayName());
    }


    public void performBackAction() {
        if (checkListAdapter != null) {
            // While getStatus returns true, the user is told to wait, and nothing is written back
            // or returned.
            if (checkListAdapter.getStatus()) {
                Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), findViewById(R.id.rlParent), 2);

                return;
            }
        }

        Gson gson = new Gson();
        // This serializes the same list instance the adapter holds, so item changes made through
        // the adapter are written back. If parsing failed the list is null, and the field keeps
        // its data.
        String json = gson.toJson(checkListItems, new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
        }.getType());
        if (checkListItems != null)
            customField.setData(json);

        // The result carries the field under its class-name key, the same key init reads.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable(CustomField.class.getName(), customField);
        Log.e(TAG, "CustomField Sent: " + customField.toString());
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);

        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }


    private void setAdapter() {
        try {

            // A parse exception leaves checkListItems as it was and sets no adapter. Gson also
            // returns null for null JSON, which likewise skips the adapter, in that case without a
            // snackbar.
            checkListItems = getChecklist(customField);

            if (checkListItems != null) {
                checkListAdapter = new CheckListAdapter(this, checkListItems);
                rvCheckList.setAdapter(checkListAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(this, "Parse problem", findViewById(R.id.rlParent), 0);
        }
    }

    private ArrayList<CustomFieldCheckListItem> getChecklist(CustomField customField) throws Exception {
        Log.e(TAG, "CustomField: " + customField.toString());
        Log.e(TAG, "CustomField Data: " + customField.getData());
        // Fleet data is the source only when it is non-null and non-empty. For example, fleet data
        // "" with data "[...]" parses data. Edits are always written back to data, never to fleet
        // data.
        if (customField.getFleet_data() == null) {
            return new Gson().fromJson(customField.getData(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType());
        } else if (customField.getFleet_data().equalsIgnoreCase("")) {
            return new Gson().fromJson(customField.getData(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType());
        } else {
            return new Gson().fromJson(customField.getFleet_data(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType());
        }
    }

    // Getters //


    public CustomField getCurrentTaskCustomField() {
        // Returns the same instance that performBackAction puts in the result, not a copy.
        return customField;
    }

    public Task getCurrentTask() {
        return currentTask;
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The parsed list is not saved, so after recreation init parses it again from the field's
        // JSON.
        bundle.putParcelable(Task.class.getName(), currentTask);
        bundle.putParcelable(CustomField.class.getName(), customField);
        super.onSaveInstanceState(bundle);
    }
}
