/*
 * Draws the checklist items of the host's current custom field and saves each tap. toggle flips
 * the item and serialises the whole list to JSON. It then either posts the list with the task's
 * job id and the current location or, when caching is required, hands it to keepOffline.
 * keepOffline writes the value into the field, marks it for sync and stores the whole task
 * locally. getStatus tells the host whether posted saves are still waiting for an answer.
 */
package com.obvalin.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obvalin.CheckListActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldCheckListItem;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;

import java.util.ArrayList;

/**
 * The items of a checklist field. On an editable task a tap checks or unchecks the item in the
 * host's list and saves the whole list as the field's value; a save the server refuses is
 * undone. Offline, the value is kept on the task's stored copy to be synced.
 */
public class CheckListAdapter extends RecyclerView.Adapter<CheckListAdapter.ViewHolder> {

    private final CheckListActivity activity;
    private final ArrayList<CustomFieldCheckListItem> items;
    /**
     * Number of posted saves not yet answered. It is raised before each request and lowered in
     * both callbacks, so rapid taps count separately; offline saves never touch it.
     */
    private int updating;

    public CheckListAdapter(CheckListActivity activity, ArrayList<CustomFieldCheckListItem> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * True while a save is in flight.
     */
    public boolean getStatus() {
        return updating > 0;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_custom_field_checkbox, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CustomFieldCheckListItem item = items.get(position);
        holder.tvCustomFieldLabel.setText(item.getValue());
        holder.vCheckbox.setBackgroundResource(item.isCheck() ? R.drawable.custom_field_check_icon : R.drawable.custom_field_uncheck_icon);
        holder.vProgress.setVisibility(View.INVISIBLE);
        // Editable only when the task is editable and the field is not read-only. Otherwise the
        // listener is set to null, which also clears any listener left on a recycled row.
        boolean editable = activity.getCurrentTask().isEditable() && !activity.getCurrentTaskCustomField().isReadOnly();
        holder.itemView.findViewById(R.id.rlCheckbox).setOnClickListener(editable ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(item);
            }
        } : null);
    }

    private void toggle(final CustomFieldCheckListItem item) {
        // The item is flipped and redrawn before saving, so the JSON below already holds the new
        // state of every item.
        item.setCheck(!item.isCheck());
        notifyDataSetChanged();
        final CustomField field = activity.getCurrentTaskCustomField();
        final String data = new Gson().toJson(items);
        // When caching is required nothing is posted, and the change is stored locally at once.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            keepOffline(field, data);
            return;
        }
        updating++;
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", field.getLabel())
                .add("data", data)
                .add("job_id", activity.getCurrentTask().getJob_id())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();
        RestClient.getApiInterface(activity).updateCustomFields(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        updating--;
                        // The field's value is updated only once the server accepts the save.
                        field.setFleet_data(data);
                    }

                    @Override
                    public void failure(APIError error) {
                        updating--;
                        // A failure for which caching is required keeps the change offline; any
                        // other failure flips the same item back. For example, an unchecked item
                        // that is tapped shows checked, then shows unchecked again after a refused
                        // save.
                        if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                            keepOffline(field, data);
                        } else {
                            item.setCheck(!item.isCheck());
                            notifyDataSetChanged();
                        }
                    }
                });
    }

    private void keepOffline(CustomField field, String data) {
        field.setFleet_data(data);
        field.setNeedsSync(true);
        // The timestamp is the current local time as year-month-day hours:minutes:seconds.
        field.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        Task task = activity.getCurrentTask();
        ArrayList<CustomField> fields = task.getFields().getCustom_field();
        // Fields are matched by label, so every field with that label is replaced; a field not
        // found in the task is not added.
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getLabel().equals(field.getLabel())) {
                fields.set(i, field);
            }
        }
        // The whole task is written, carrying the field flagged for sync.
        RealmOperations.updateRealmDatabase(activity, task);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView tvCustomFieldLabel;
        final View vCheckbox, vProgress;

        ViewHolder(View itemView) {
            super(itemView);
            tvCustomFieldLabel = itemView.findViewById(R.id.tvCustomFieldLabel);
            vCheckbox = itemView.findViewById(R.id.vCheckbox);
            vProgress = itemView.findViewById(R.id.vProgress);
        }
    }
}
