/*
 * Binds Task objects to item_task rows showing id, time, address, customer and status, and passes
 * a tap to a Listener along with that row's task. The caller supplies the listener, or the
 * RelatedTaskActivity constructor builds one that calls back into that activity.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.model.Task;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Tasks as rows, in list order; tapping a row shows that task's details.
 */
public class TasksAsListAdapter extends RecyclerView.Adapter<TasksAsListAdapter.ViewHolder> {

    /**
     * Shows the tapped task's details.
     */
    public interface Listener {
        /**
         * Called from a row's click handler, on the main thread, with the task bound to that row.
         */
        void showTaskDetails(Task task);
    }

    private final Activity activity;
    private final ArrayList<Task> tasks;
    private final Listener listener;

    /**
     * The related tasks, shown back on the task screen when tapped.
     */
    public TasksAsListAdapter(final RelatedTaskActivity activity, ArrayList<Task> tasks) {
        // Wraps the activity in a Listener so that both constructors end in the three-argument
        // one.
        this(activity, tasks, new Listener() {
            @Override
            public void showTaskDetails(Task task) {
                activity.showTaskDetails(task);
            }
        });
    }

    public TasksAsListAdapter(Activity activity, ArrayList<Task> tasks, Listener listener) {
        this.activity = activity;
        this.tasks = tasks;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_task, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Task task = tasks.get(position);
        // Formats the task_id_text string resource with the task's job id as its argument.
        holder.tvTaskId.setText(activity.getString(R.string.task_id_text, task.getJob_id()));
        holder.tvTime.setText(task.getTimeOfTask(activity));
        holder.tvAddress.setText(Utils.assign(task.getJobAddress()));
        holder.tvCustomer.setText(Utils.assign(task.getCustomerName()));
        holder.tvStatus.setText(task.getTaskStatusDescription());
        // The listener is replaced on every bind, so a recycled row opens the task it now shows,
        // not the one it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showTaskDetails(task);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * Looked up once per holder, so binds do not repeat the findViewById calls.
         */
        final TextView tvTaskId, tvTime, tvAddress, tvCustomer, tvStatus;

        ViewHolder(View itemView) {
            super(itemView);
            tvTaskId = itemView.findViewById(R.id.tvTaskId);
            tvTime = itemView.findViewById(R.id.tvTime);
            tvAddress = itemView.findViewById(R.id.tvAddress);
            tvCustomer = itemView.findViewById(R.id.tvCustomer);
            tvStatus = itemView.findViewById(R.id.tvStatus);
        }
    }
}
