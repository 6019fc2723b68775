/*
 * Builds one note row for the task screen and keeps it in step with the server and the task's
 * history list. render fills the row from an item and chooses editing or read-only mode by whether
 * the item has an id. The Save, Edit and Delete buttons all land in onClick. save and the delete
 * branch both go through send, which posts to the add endpoint while the row has no id and to the
 * update endpoint after that, then patches the matching history entry on success. Subclasses
 * change only kind, remove and setEditing, as AddBarcodeView does.
 */
package com.obvalin.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.Dependencies;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AddNoteItem;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Utils;

/**
 * A note row of the task screen. A new row is typed in and saved; a saved row is read-only
 * until edited, and can be deleted. Each save or delete goes to the server and then to the
 * task's history, whose entries count for the task's completion.
 */
public class AddNotesView implements View.OnClickListener {

    final TaskDetailsActivity activity;
    final View view;
    final EditText etValue;
    private final View tvSave, tvEdit, tvDelete, vProgress;
    /**
     * Server id of the saved note, null until the first add succeeds; this null decides add versus
     * update and whether Delete calls the server at all.
     */
    private String id;

    public AddNotesView(Context context) {
        activity = (TaskDetailsActivity) context;
        view = LayoutInflater.from(context).inflate(R.layout.item_add_note, null);
        etValue = view.findViewById(R.id.etCustomFieldValue);
        tvSave = view.findViewById(R.id.tvSave);
        tvEdit = view.findViewById(R.id.tvEdit);
        tvDelete = view.findViewById(R.id.tvDelete);
        vProgress = view.findViewById(R.id.vProgress);
        Utils.setOnClickListener(this, tvSave, tvEdit, tvDelete);
    }

    /**
     * The history types of this row are this prefix with "_added", "_updated" and "_deleted".
     */
    String kind() {
        return "text";
    }

    void remove() {
        activity.removeNotes(view);
    }

    public View render(AddNoteItem item) {
        id = item.getId();
        etValue.setText(item.getNote());
        // A new item (no id) opens ready for typing; a saved one opens read-only.
        setEditing(id == null);
        return view;
    }

    void setEditing(boolean editing) {
        boolean editable = activity.getCurrentTask().isEditable();
        etValue.setEnabled(editing);
        tvSave.setVisibility(editing ? View.VISIBLE : View.GONE);
        // Edit appears only in read-only mode and only while the task can still be changed; Delete
        // appears whenever the task can be changed, even while typing.
        tvEdit.setVisibility(!editing && editable ? View.VISIBLE : View.GONE);
        tvDelete.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == tvEdit) {
            setEditing(true);
            Utils.showSoftKeyboard(activity, etValue);
        } else if (v == tvDelete) {
            if (id == null) {
                // An unsaved row has nothing on the server, so Delete just drops the view.
                remove();
            } else {
                send(kind() + "_deleted", "");
            }
        } else {
            // Only the three registered buttons reach onClick, so this branch is Save.
            save();
        }
    }

    /**
     * Saves the typed value: adds it, or updates the saved one.
     */
    void save() {
        String value = Utils.get(etValue).trim();
        // A blank or all-space value shows the required error and sends nothing.
        if (value.isEmpty()) {
            Utils.setErrorOn(etValue, activity.getString(R.string.required));
            return;
        }
        Utils.hideSoftKeyboard(activity, etValue);
        // For example, kind "text" with no id gives "text_added"; a barcode row with an id gives
        // "barcode_updated".
        send(kind() + (id == null ? "_added" : "_updated"), value);
    }

    private void send(final String type, final String value) {
        // The task is read once here, so the callback patches the same task whose job id was sent.
        final Task task = activity.getCurrentTask();
        vProgress.setVisibility(View.VISIBLE);
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", type)
                .add("job_id", task.getJob_id())
                .add("id", id)
                .add("text", value)
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();
        ResponseResolver<CommonResponse> resolver = new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                vProgress.setVisibility(View.GONE);
                TaskHistory entry = find(task);
                if (type.endsWith("_deleted")) {
                    task.getTask_history().remove(entry);
                    remove();
                } else {
                    // A first add finds no entry, because find matches nothing while id is null;
                    // the new entry takes the id the server returns, and later saves and deletes
                    // use that id.
                    if (entry == null) {
                        entry = new TaskHistory();
                        id = commonResponse.toResponseModel(UniversalPojo.class).getInsertedID();
                        entry.setId(id);
                        task.getTask_history().add(entry);
                    }
                    entry.setType(type);
                    entry.setDescription(value);
                    setEditing(false);
                }
                // Called for every successful type, deletes included.
                activity.itemAdded(type);
            }

            @Override
            public void failure(APIError error) {
                vProgress.setVisibility(View.GONE);
            }
        };
        if (id == null) {
            RestClient.getApiInterface(activity).addTaskDetails(params.getMap()).enqueue(resolver);
        } else {
            RestClient.getApiInterface(activity).updateTaskDetail(params.getMap()).enqueue(resolver);
        }
    }

    private TaskHistory find(Task task) {
        for (TaskHistory entry : task.getTask_history()) {
            // The null check keeps an unsaved row from ever matching an entry; the first entry
            // with an equal id wins.
            if (id != null && id.equals(entry.getId())) {
                return entry;
            }
        }
        return null;
    }
}
