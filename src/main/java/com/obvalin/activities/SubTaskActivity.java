/*
 * Shows a task's table custom field as rows of cells, lets the user edit and save it, and hands
 * the updated field back to the caller on leaving. The field and task arrive as parcelables from
 * the intent extras or the saved state, and the table JSON is parsed from fleet_data when it is
 * set and non-empty, otherwise from data. Edit and Cancel flip every cell's editable flag and the
 * toolbar rows; Save validates mandatory cells, writes the table into fleet_data and sends the
 * body either to the server or to the local Realm store. The event field tracks a pending update
 * so Back is refused until it ends.
 */
package com.obvalin.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.adapter.SubTaskAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.Head;
import com.obvalin.model.subtask.TableData;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class SubTaskActivity extends BaseActivity implements View.OnClickListener {

    private static final int iCancel = R.id.rlCancel, iEdit = R.id.rlEdit, iSave = R.id.rlSave;
    private final int iBack = R.id.rlBack;
    private SubTaskAdapter subTaskAdapter;
    private RelativeLayout rlBack, rlParent, rlEdit, rlSave, rlCancel;
    private RecyclerView rvCheckList;
    private ImageView imgNoData;
    /**
     * Null at start, UPDATING once a save begins, SUCCESSFUL once the server answers or the change
     * is cached; performBackAction refuses to exit while it is UPDATING.
     */
    private Constants.ActionEvent event;
    /**
     * Parsed table whose rows and cells are edited in place, so this same object is serialized
     * back into fleet_data on save.
     */
    private TableData subTasks;
    private Task currentTask;
    private CustomField customField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_list);
        // init must follow setContentView because it looks up views and binds the adapter.
        init(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == iBack) {
            performBackAction();
        } else if (id == iCancel) {
            toggleEditMode(false);
            toggleView(false);
        } else if (id == iEdit) {
            AppManager.getInstance().logFirebaseEvent("custom_field_table_edit");
            toggleEditMode(true);
            toggleView(true);
        } else if (id == iSave) {
            // Edit mode ends only when every mandatory cell passes; otherwise Save and Cancel stay
            // visible.
            sendData();
        }
    }

    private void init(Bundle savedInstanceState) {
        Log.e(TAG, "init");
        // Saved state takes priority over the launching intent, so a recreated screen restores the
        // field and task stored by onSaveInstanceState; both must be present under their class
        // names.
        Bundle bundle = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;
        customField = bundle.getParcelable(CustomField.class.getName());
        currentTask = bundle.getParcelable(Task.class.getName());
        rlParent = findViewById(R.id.rlParent);
        TextView tvCheckList = findViewById(R.id.tvTitle);
        rlBack = findViewById(R.id.rlBack);
        rlCancel = findViewById(R.id.rlCancel);
        rlEdit = findViewById(R.id.rlEdit);
        // Edit is offered only when the task is editable and the field's app_side equals 3;
        // setAdapter may hide it again.
        rlEdit.setVisibility((getCurrentTask().isEditable() && getCurrentTaskCustomField().getApp_side() == 3) ? View.VISIBLE : View.GONE);
        rlSave = findViewById(R.id.rlSave);
        rvCheckList = findViewById(R.id.rvCheckList);
        rvCheckList.setLayoutManager(new LinearLayoutManager(this));
        imgNoData = findViewById(R.id.imgNoData);
        setAdapter();
        tvCheckList.setText(customField.getDisplayName());
        Utils.setOnClickListener(this, rlBack, rlEdit, rlSave, rlCancel);

    }


    public void performBackAction() {
        AppManager.getInstance().logFirebaseEvent("custom_field_table_back");
        // Exit is blocked while the adapter reports a pending status or a save is UPDATING;
        // otherwise the field, including any fleet_data written by sendData, is returned with
        // RESULT_OK.
        if ((subTaskAdapter != null && subTaskAdapter.getStatus() || event == Constants.ActionEvent.UPDATING)) {
            Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), rlParent, 2);
        } else {
            Intent returnIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable(CustomField.class.getName(), customField);
            Log.e(TAG, "CustomField Sent: " + customField.toString());
            returnIntent.putExtras(bundle);
            setResult(Activity.RESULT_OK, returnIntent);
            Transition.exit(SubTaskActivity.this);
        }
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    private void setAdapter() {
        // Any exception from parsing or building the list, including a null table or body, lands
        // in the catch below.
        try {
            subTasks = getSubTasks();
            if (subTasks.getBody().size() > 0) {
                rlParent.setBackgroundResource(R.color.list_background);
                // The adapter receives the live body and head lists, so in-place edits and added
                // rows appear after notifyDataSetChanged.
                subTaskAdapter = new SubTaskAdapter(SubTaskActivity.this, subTasks.getBody(), subTasks.getHead());
                rvCheckList.setAdapter(subTaskAdapter);
                rvCheckList.setVisibility(View.VISIBLE);
                imgNoData.setVisibility(View.GONE);
            } else {
                rlParent.setBackgroundResource(R.color.white);
                rvCheckList.setVisibility(View.GONE);
                imgNoData.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A table that can't be read can't be edited either.
            rlEdit.setVisibility(View.GONE);
            Utils.snackBar(this, "Parse problem", rlParent, 0);
        }
    }


    /**
     * Prefers fleet_data, the table as written by sendData and updateDatabase, and falls back to
     * the original data when fleet_data is null or empty; either is parsed as TableData JSON.
     */
    public TableData getSubTasks() throws Exception {
        Log.e(TAG, "CustomField: " + customField.toString());
        Log.e(TAG, "CustomField Data: " + customField.getData());
        if(customField.getFleet_data()== null) {
            return new Gson().fromJson(customField.getData(), TableData.class);
        }
        else if(customField.getFleet_data().equalsIgnoreCase("")) {
            return new Gson().fromJson(customField.getData(), TableData.class);
        }
        else {
            Log.e(TAG, "CustomField fleet Data: " + customField.getFleet_data());
            return new Gson().fromJson(customField.getFleet_data(), TableData.class);
        }
    }

    public CustomField getCurrentTaskCustomField() {
        return customField;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match the ones init reads, so fleet_data written by sendData survives recreation;
        // edits not yet saved are not kept.
        outState.putParcelable(Task.class.getName(), currentTask);
        outState.putParcelable(CustomField.class.getName(), customField);
        super.onSaveInstanceState(outState);
    }

    /**
     * Appends one empty row shaped like the first row: each new cell copies the header of the cell
     * in the same column and starts with an empty value. With no rows, get(0) throws and the catch
     * shows the parse snackbar instead.
     */
    public void addRow() {

        try {
            List<Body> row = new ArrayList<>();
            Head head = new Head();
            List<Body> templateRow = subTasks.getBody().get(0);
            for (int i = 0; i < templateRow.size(); i++) {
                Body cell = new Body();
                cell.setVal("");
                cell.setHead(templateRow.get(i).getHead());
                head.setType(subTasks.getHead().get(i).getType());
                row.add(cell);
            }

            subTasks.addBody(row);
            if (subTaskAdapter != null) {
                subTaskAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(this, "Parse problem", rlParent, 0);
        }
    }

    /**
     * Edit mode shows Save and Cancel and hides Edit and the back row; the system Back still calls
     * performBackAction.
     */
    private void toggleEditMode(boolean isEditEnabled) {
        Utils.hideSoftKeyboard(this);
        rlSave.setVisibility(isEditEnabled ? View.VISIBLE : View.GONE);
        rlCancel.setVisibility(isEditEnabled ? View.VISIBLE : View.GONE);
        rlEdit.setVisibility(isEditEnabled ? View.GONE : View.VISIBLE);
        rlBack.setVisibility(!isEditEnabled ? View.VISIBLE : View.GONE);
    }


    /**
     * Validates and commits edits row by row. On the first invalid cell it stops, leaving that
     * cell open. Cells checked before it already have their edits committed and are locked.
     */
    private void sendData() {
        Utils.hideSoftKeyboard(this);
        for (List<Body> row : subTasks.getBody()) {
            int i = 0;
            for (Body cell : row) {
                // value is the pending edit passed through Utils.assign; it is written only when a
                // pending edit exists.
                String value = Utils.assign(cell.getUpdatedValue());
                // Column i's header sets the rule, so cells are matched to headers by position,
                // and i restarts at 0 for each row.
                boolean required = (subTasks.getHead().get(i).isMandatory() && subTasks.getHead().get(i).isEditable());
                // a mandatory editable cell must have a non-empty value
                boolean valid = !required || (cell.getUpdatedValue() == null ? !cell.getVal("").isEmpty() : !cell.getUpdatedValue().isEmpty());
                if (valid) {
                    cell.setEditable(false);
                    // Committing moves the edit into val and clears updatedValue, so a later
                    // validation reads val.
                    if (cell.getUpdatedValue() != null) {
                        cell.setVal(value);
                        cell.setUpdatedValue(null);
                    }
                    i++;
                } else {
                    Utils.snackBar(SubTaskActivity.this, "Please fill all mandatory fields", rlParent, 0);
                    return;
                }
            }
        }

        // The whole table, head and body, goes into fleet_data, while only the body is sent as
        // data; getSubTasks reads fleet_data next time.
        getCurrentTaskCustomField().setFleet_data(new Gson().toJson(subTasks));
        Log.i("body", "==" + new Gson().toJson(subTasks.getBody()));
        toggleEditMode(false);
        performSaveAction(new Gson().toJson(subTasks.getBody()));
        if (subTaskAdapter != null) {
            subTaskAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the same editable flag on every cell; Cancel passes false, which locks cells but leaves
     * pending updated values as they are.
     */
    private void toggleView(boolean status) {
        for (List<Body> row : subTasks.getBody()) {
            for (Body cell : row) {
                cell.setEditable(status);
            }
        }
        if(subTaskAdapter!=null)
        subTaskAdapter.notifyDataSetChanged();
    }

    private void performSaveAction(final String value) {
        // When caching is required up front, the change goes straight to Realm and no request is
        // made; otherwise it is posted with flag 1 and the current location.
        event = Constants.ActionEvent.UPDATING;
        if (AppManager.getInstance().isCachingRequired(this)) {
            updateDatabase();
            RealmOperations.updateSubTask(SubTaskActivity.this, getCurrentTaskCustomField().getLabel(), getCurrentTask().getJob_id(), value, "", "");
            return;
        }
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(SubTaskActivity.this))
                .add("custom_field_label", getCurrentTaskCustomField().getLabel())
                .add("data", value)
                .add("job_id", getCurrentTask().getJob_id())
                .add("flag", 1)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();

        RestClient.getApiInterface(SubTaskActivity.this).updateTableFields(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(SubTaskActivity.this, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // Success only ends the UPDATING state; fleet_data was already set in
                        // sendData.
                        event = Constants.ActionEvent.SUCCESSFUL;

                    }

                    @Override
                    public void failure(APIError error) {

                        // A failure whose status code calls for caching is stored locally like an
                        // offline save; any other failure still ends the UPDATING state, so Back
                        // is no longer blocked.
                        if (AppManager.getInstance().isCachingRequired(SubTaskActivity.this, error.getStatusCode())) {
                            updateDatabase();
                            RealmOperations.updateSubTask(SubTaskActivity.this, getCurrentTaskCustomField().getLabel(), getCurrentTask().getJob_id(), value, "", "");
                        } else {
                            event = Constants.ActionEvent.SUCCESSFUL;

                        }


                    }
                });
    }

    /**
     * Marks the save finished, writes the table into fleet_data, swaps it into the task's custom
     * field list and persists the whole task through Realm. If no label matches, the list is left
     * unchanged but the task is still saved.
     */
    public void updateDatabase() {
        event = Constants.ActionEvent.SUCCESSFUL;
        CustomField currentCustomField = getCurrentTaskCustomField();
        try {
            currentCustomField.setFleet_data(new Gson().toJson(subTasks));
            Log.e(TAG, "performSaveAction: " + subTasks);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<CustomField> customFields = getCurrentTask().getFields().getCustom_field();
        for (int i = 0; i < customFields.size(); i++) {
            // Matching is by label, and only the first match is replaced.
            if (customFields.get(i).getLabel().equals(currentCustomField.getLabel())) {
                customFields.set(i, currentCustomField);
                Log.e(TAG, "CustomField Changed");
                break;
            }
        }
        RealmOperations.updateRealmDatabase(SubTaskActivity.this, getCurrentTask());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 527 on API 23 or higher reaches the overlay permission query; any
        // other result does nothing here.
        if (requestCode == 527 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(this);
        }
    }


}
