/*
 * Shows the agent's tasks for the current day and leads to the agent's other screens. The tasks
 * list is the one list the adapter draws. loadTasks replaces its contents from the server,
 * onActivityResult patches entries that a task screen changed, and each change ends in
 * notifyDataSetChanged. A local broadcast named "refresh_data" runs loadTasks again; the receiver
 * is registered in init and unregistered in onDestroy. Request codes tell onActivityResult which
 * screen answered, so it can update the notification badge, the stored agent details or the list.
 */
package com.obvalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.activities.NewTaskActivity;
import com.obvalin.activities.ProfileActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.NotificationOperations;
import com.obvalin.database.RealmOperations;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.LoginData;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The agent's home: today's tasks from the server, and the way to the agent's other screens.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult compares against; each screen started for a result uses
     * its own code.
     */
    private static final int REQUEST_NOTIFICATIONS = 540;
    private static final int OPEN_TASK = 507;
    private static final int REQUEST_PROFILE = 550;

    /**
     * Handed to the adapter once, so it is only changed in place (clear, addAll, set) and never
     * reassigned; each change must be followed by notifyDataSetChanged.
     */
    private final ArrayList<Task> tasks = new ArrayList<>();
    private TasksAsListAdapter tasksAdapter;
    private TextView tvNoTasks;

    @Override
    protected void init(int layoutResId) {
        // The layout passed in is not used; the home layout is always set, and it must be set
        // before the findViewById calls below.
        super.init(R.layout.activity_home);
        // Agent details from the launching intent take precedence. Otherwise the details
        // AppManager already holds stay, and the stored details are read only when it holds none.
        FleetInfo fleetInfo = getIntent().getParcelableExtra(FleetInfo.class.getName());
        if (fleetInfo != null) {
            AppManager.getInstance().setFleetInfo(fleetInfo);
        } else if (AppManager.getInstance().getFleetInfo() == null) {
            AppManager.getInstance().setFleetInfo(Dependencies.getFleetInfo(this));
        }
        tvNoTasks = findViewById(R.id.tvNoTasks);
        RecyclerView rvTasks = findViewById(R.id.rvTasks);
        rvTasks.setLayoutManager(new LinearLayoutManager(this));
        // A tapped row opens the task together with its related tasks.
        tasksAdapter = new TasksAsListAdapter(this, tasks, new TasksAsListAdapter.Listener() {
            @Override
            public void showTaskDetails(Task task) {
                openTask(task);
            }
        });
        rvTasks.setAdapter(tasksAdapter);
        Utils.setOnClickListener(this, findViewById(R.id.tvChangePassword), findViewById(R.id.rlNotifications),
                findViewById(R.id.tvNewTasks), findViewById(R.id.tvProfile));
        // The name comes from the FleetInfo settled above, so these calls must come after that
        // step.
        showName();
        loadTasks();
        manageNotificationBadge();
        // The receiver field is created with the activity object, so it exists by now; this
        // registration pairs with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("refresh_data"));
    }

    /**
     * Screens that change the agent's tasks broadcast "refresh_data"; the list is then fetched
     * again.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTasks();
        }
    };

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /**
     * Shows how many notifications are stored; called from the push service's thread too.
     */
    public void manageNotificationBadge() {
        // The count is read on the calling thread, and only the view update is posted to the UI
        // thread; a count of zero hides the badge.
        final int count = new NotificationOperations(this).getAllNotifications().size();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tvNotificationCount = findViewById(R.id.tvNotificationCount);
                tvNotificationCount.setText(String.valueOf(count));
                tvNotificationCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void showName() {
        FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();
        ((TextView) findViewById(R.id.tvName)).setText(fleetInfo == null ? "" : Utils.assign(fleetInfo.getName()));
    }

    @Override
    public void onClick(View v) {
        // Password change and new tasks open plainly. Notifications and profile open for a result,
        // so their return can refresh the badge or the name.
        switch (v.getId()) {
            case R.id.tvChangePassword:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.rlNotifications:
                startActivityForResult(new Intent(this, NotificationsActivity.class), REQUEST_NOTIFICATIONS);
                break;
            case R.id.tvNewTasks:
                startActivity(new Intent(this, NewTaskActivity.class));
                break;
            case R.id.tvProfile:
                Transition.transitForResult(this, ProfileActivity.class, REQUEST_PROFILE, null);
                break;
        }
    }

    /**
     * Asks the server for the agent's tasks of today.
     */
    private void loadTasks() {
        // The date is formatted as year-month-day in the device's time zone; the US locale keeps
        // the digits ASCII whatever the device language.
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))
                .build();
        RestClient.getApiInterface(this).viewTasksForDate(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // The whole list is replaced, so tasks missing from the answer leave the
                        // screen; the empty-state text shows only when there are zero tasks.
                        tasks.clear();
                        tasks.addAll(Arrays.asList(commonResponse.toResponseModel(Task[].class)));
                        tasksAdapter.notifyDataSetChanged();
                        tvNoTasks.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
                        // Kept for offline work, unless offline changes still wait to be sent.
                        if (AppManager.getInstance().isCachingEnable(HomeActivity.this)
                                && !RealmOperations.isPending(HomeActivity.this)) {
                            // Each task is written to the local store one at a time.
                            for (Task task : tasks) {
                                RealmOperations.updateRealmDatabase(HomeActivity.this, task);
                            }
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                    }
                });
    }

    /**
     * Opens the task's screen with the tasks of its related group (itself when it has none).
     */
    private void openTask(Task task) {
        // The group holds the tapped task itself, matched by identity, plus every task with the
        // same non-null relationship value, in list order. For example, with tasks A, B and C
        // where A and C share one value, tapping A gives [A, C]; a task whose value is null gives
        // just itself.
        ArrayList<Task> group = new ArrayList<>();
        for (Task other : tasks) {
            if (other == task || (task.getPickupDeliveryRelationship() != null
                    && task.getPickupDeliveryRelationship().equals(other.getPickupDeliveryRelationship()))) {
                group.add(other);
            }
        }
        Intent intent = new Intent(this, TaskDetailsActivity.class)
                .putExtra(Task.class.getName(), task)
                .putParcelableArrayListExtra("parent_tasks_list", group);
        // Started for a result, so changes made on the task screen come back through
        // onActivityResult.
        startActivityForResult(intent, OPEN_TASK);
    }

    /**
     * The task screen returns the tasks it changed; the list takes them, and is loaded again when
     * the screen asks for it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The badge is recounted whatever result code the notifications screen returns.
        if (requestCode == REQUEST_NOTIFICATIONS) {
            manageNotificationBadge();
        }
        // The profile hands back the agent's details, possibly edited.
        FleetInfo fleetInfo = data == null ? null : data.getParcelableExtra(FleetInfo.class.getName());
        if (requestCode == REQUEST_PROFILE && resultCode == RESULT_OK && fleetInfo != null) {
            AppManager.getInstance().setFleetInfo(fleetInfo);
            // Kept with the session too, so the next start shows the edited details.
            LoginData loginData = Dependencies.getLoginData(this);
            // Needs a stored session whose fleet info list has at least one entry; the first entry
            // is replaced and the session is written back.
            loginData.getFleetInfo().set(0, fleetInfo);
            Dependencies.saveLoginData(this, loginData);
            showName();
        }
        // Only an OK return from the task screen that carries data goes on to update the list.
        if (requestCode != OPEN_TASK || resultCode != RESULT_OK || data == null) {
            return;
        }
        // The reload is asynchronous, so the patch below applies first and the server's answer
        // later replaces the whole list.
        if (data.getBooleanExtra("reload_tasks_list", false) || data.getBooleanExtra("update_all_data", false)) {
            loadTasks();
        }
        // The tasks handed back are applied too, for a reload that can't reach the server.
        ArrayList<Task> changed = data.getParcelableArrayListExtra(Task.class.getName());
        // Each returned task replaces every entry with the same job id. A returned task not in the
        // list is ignored, and a missing extra counts as no changes.
        for (Task task : changed == null ? new ArrayList<Task>() : changed) {
            for (int i = 0; i < tasks.size(); i++) {
                if (tasks.get(i).getJob_id().equals(task.getJob_id())) {
                    tasks.set(i, task);
                }
            }
        }
        // Called once after all replacements rather than once per entry.
        tasksAdapter.notifyDataSetChanged();
    }
}
