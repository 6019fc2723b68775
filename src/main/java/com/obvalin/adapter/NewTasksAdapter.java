/*
 * Shows the tasks offered to the agent and lets the agent accept or decline them. Tasks that share
 * a parent job form a group. Each row shows its type, address, time and the parent's remaining
 * timer. The buttons appear only on the row whose own job id equals the parent job id. A button
 * sends the parent job id with the new status, and after success the host activity refreshes its
 * list for that parent.
 */
package com.obvalin.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.NewTaskActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.NewTask;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Lists offered tasks; the first row of each linked group accepts or rejects the whole group.
 */
public class NewTasksAdapter extends RecyclerView.Adapter<NewTasksAdapter.ViewHolder> {

    private final NewTaskActivity activity;
    private final ArrayList<NewTask> tasks;

    public NewTasksAdapter(NewTaskActivity activity, ArrayList<NewTask> tasks) {
        this.activity = activity;
        this.tasks = tasks;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_task, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final NewTask task = tasks.get(position);
        // Any job type other than the delivery value is shown as a pickup.
        holder.tvTaskType.setText(task.getJob_type() == Constants.TaskType.DELIVERY.value ? R.string.delivery_text : R.string.pickup_text);
        holder.tvAddress.setText(task.getJob_address());
        holder.tvTime.setText(task.getJob_pickup_datetime());
        // The linking line is hidden only for a task that stands alone.
        holder.vLinkLine.setVisibility(task.getLinkedLineStatus() == Constants.TASK_LINKING_STATUS.ONLY_TASK.status ? View.INVISIBLE : View.VISIBLE);
        // The group's first task stands for the group.
        holder.llActions.setVisibility(task.getParentJobID() == Utils.toInt(task.getJob_id()) ? View.VISIBLE : View.GONE);
        // The timer is divided by 60 in integer arithmetic, so 150 shows 2 and 59 shows 0.
        holder.tvTimeLeft.setText(activity.getString(R.string.time_left_text, task.getParentJobTimer() / 60));
        // Listeners are set on every bind, so a recycled row acts on the task it now shows.
        holder.btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStatus(task, Constants.TaskStatus.ACCEPTED);
            }
        });
        holder.btnReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStatus(task, Constants.TaskStatus.DECLINED);
            }
        });
    }

    /**
     * Accepts or rejects the task's group, then takes the group off the list it stands in.
     */
    private void changeStatus(final NewTask task, Constants.TaskStatus status) {
        // The parent job id is sent; on the row that shows the buttons it equals the row's own job
        // id.
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("job_id", task.getParentJobID())
                .add("job_status", status.value)
                .build();
        RestClient.getApiInterface(activity).changeJobStatus(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // The second argument is 1 when the task's just_now value is 1, and 2 for
                        // any other value.
                        activity.refreshTaskList(task.getParentJobID(), task.getJust_now() == 1 ? 1 : 2, 0, true);
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvTaskType;
        private final TextView tvAddress;
        private final TextView tvTime;
        private final TextView tvTimeLeft;
        private final View vLinkLine;
        private final View llActions;
        private final View btnAccept;
        private final View btnReject;

        ViewHolder(View itemView) {
            super(itemView);
            tvTaskType = itemView.findViewById(R.id.tvTaskType);
            tvAddress = itemView.findViewById(R.id.tvAddress);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvTimeLeft = itemView.findViewById(R.id.tvTimeLeft);
            vLinkLine = itemView.findViewById(R.id.vLinkLine);
            llActions = itemView.findViewById(R.id.llActions);
            btnAccept = itemView.findViewById(R.id.btnAccept);
            btnReject = itemView.findViewById(R.id.btnReject);
        }
    }
}
