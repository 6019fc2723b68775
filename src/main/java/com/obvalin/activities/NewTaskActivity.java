/*
 * Shows pending new tasks, grouped by parent job, in two lists: tasks flagged just-now and the
 * remaining earlier tasks, with a counter of groups. Data comes from the shared AppManager cache
 * when it holds some; otherwise a network fetch loads it and then fills the cache. populateData
 * splits the groups into the two lists, and render binds them to adapters. refreshTaskList drops
 * one parent job from the cache and from one list. Task notifications, registered in onResume,
 * either repopulate from the cache or refetch. Every exit broadcasts refresh_data locally before
 * finishing with a slide-down animation.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.adapter.NewTasksAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.model.NewTask;
import com.obvalin.model.NewTaskData;
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class NewTaskActivity extends BaseActivity implements View.OnClickListener, TaskNotificationDialog.Listener {

    /**
     * Counts groups, not single tasks. It is set from the number of groups, drops by one for each
     * removed job, and is shown in tvNewTasks.
     */
    private int newTasksCount;
    private RecyclerView rvNewTasks, rvLatestTask;
    private TextView tvNewTasks, tvJustNow, tvEarlier;
    private LinearLayout llNewTasks;
    private NewTasksAdapter latestTasksAdapter;
    /**
     * Tasks with just_now equal to 1, shown in rvLatestTask; populateData rebuilds this list and
     * refreshTaskList filters it in place.
     */
    private ArrayList<NewTask> latestTaskList;
    /**
     * All other tasks, shown in rvNewTasks, in the order their groups and tasks appear in the
     * response.
     */
    private ArrayList<NewTask> timeSortedTasksList;
    /**
     * Set while a fetch or re-render is pending so refreshData does not start a second fetch;
     * render clears it at its end.
     */
    private boolean isRefreshing;
    private AppManager appManager;
    /**
     * One inner list per parent job, and a group is identified by its first task's job_id; shared
     * with AppManager as the global cache.
     */
    private NewTaskData newTaskData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_task);
        initializeData();

    }

    private void initializeData() {
        appManager = AppManager.getInstance();
        rvNewTasks = findViewById(R.id.rvNewTasks);
        rvNewTasks.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(this));
        rvLatestTask = findViewById(R.id.rvLatestTask);
        rvLatestTask.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(this));
        tvNewTasks = findViewById(R.id.tvNewTasks);
        tvJustNow = findViewById(R.id.tvJustNow);
        tvEarlier = findViewById(R.id.tvEarlier);
        llNewTasks = findViewById(R.id.llNewTasks);
        findViewById(R.id.rlClose).setOnClickListener(this);
        // Cached data is shown at once without a network call; only an empty cache triggers a
        // fetch.
        if (appManager.getGlobalNewTaskData() != null) {
            newTaskData = appManager.getGlobalNewTaskData();
            newTasksCount = newTaskData.getNewTasks().size();
            populateData();
        } else {
            loadTasksFor(true);
        }
    }


    private void loadTasksFor(boolean showRefresh) {
        // Only the text before the first space is sent, so any time part of today's date string is
        // dropped.
        final String date = DateUtils.getInstance().getTodaysDate().split(" ")[0];
        final CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("date", date).build();

        RestClient.getApiInterface(this)
                .getNewTasks(commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, showRefresh, false) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        try {

                            // A parse failure here, or anything thrown while storing the data,
                            // lands in the catch below, which renders nothing and shows a
                            // snackbar.
                            newTaskData = (NewTaskData) commonResponse.toResponseModel(NewTaskData.class);
                            newTasksCount = newTaskData.getNewTasks().size();
                            populateData();
                            // The fetched data also replaces the global cache, so later openings
                            // and status changes can reuse it without a request.
                            if (appManager != null) {
                                appManager.setGlobalNewTaskData(newTaskData);
                            } else {
                                appManager = AppManager.getInstance();
                                appManager.setGlobalNewTaskData(newTaskData);
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            render(null, null, 100, false);
                            Utils.snackBar(NewTaskActivity.this, "Failed to parse response", NewTaskActivity.this.getWindow().getDecorView().findViewById(android.R.id.content), 0);
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                        // A failed request renders with null lists; render then ends in its catch
                        // branch, which hides the list and leaves after 100 ms.
                        render(null, null, 100, false);
                    }
                });
    }

    private void populateData() {

        try {
            timeSortedTasksList = new ArrayList<>();
            latestTaskList = new ArrayList<>();

            // With a single group, the headers and the earlier list are hidden here, but render
            // sets these visibilities again from the list contents, so its result is what stays.
            if (newTaskData.getNewTasks().size() == 1) {
                List<NewTask> singleTasks = newTaskData.getNewTasks().get(0);
                // Linking status marks each task's place in its group. For 3 tasks, index 0 gets
                // FIRST_TASK, index 2 gets LAST_TASK and index 1 keeps whatever status it had. A
                // lone task gets ONLY_TASK.
                for (int i = 0; i < singleTasks.size(); i++) {
                    NewTask task = singleTasks.get(i);
                    if (singleTasks.size() == 1) {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                    } else if (i == 0) {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                    } else if (i == singleTasks.size() - 1) {
                        task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                    }
                    // Each task stores its group's first job_id as its parent ID, and
                    // refreshTaskList later matches on this ID; its own remaining seconds become
                    // the parent timer.
                    task.setParentJobID(Utils.toInt(singleTasks.get(0).getJob_id()));
                    task.setParentJobTimer(task.getTime_left_in_seconds());
                    if (task.getJust_now() == 1) {
                        latestTaskList.add(singleTasks.get(i));
                    } else {
                        timeSortedTasksList.add(singleTasks.get(i));
                    }
                }
                tvEarlier.setVisibility(View.GONE);
                tvJustNow.setVisibility(View.GONE);
                rvNewTasks.setVisibility(View.GONE);

            } else {
                // Same per-task handling as the single-group branch, applied to each group in
                // turn, so tasks of all groups mix into the two flat lists.
                for (int j = 0; j < newTaskData.getNewTasks().size(); j++) {
                    List<NewTask> singleTasks = newTaskData.getNewTasks().get(j);
                    for (int i = 0; i < singleTasks.size(); i++) {
                        NewTask task = singleTasks.get(i);
                        if (singleTasks.size() == 1) {
                            task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.ONLY_TASK.status);
                        } else if (i == 0) {
                            task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.FIRST_TASK.status);
                        } else if (i == singleTasks.size() - 1) {
                            task.setLinkedLineStatus(Constants.TASK_LINKING_STATUS.LAST_TASK.status);
                        }
                        task.setParentJobID(Utils.toInt(singleTasks.get(0).getJob_id()));
                        task.setParentJobTimer(task.getTime_left_in_seconds());
                        if (task.getJust_now() == 1) {
                            latestTaskList.add(singleTasks.get(i));
                        } else {
                            timeSortedTasksList.add(singleTasks.get(i));
                        }
                    }
                }
                tvEarlier.setVisibility(View.VISIBLE);
                tvJustNow.setVisibility(View.VISIBLE);
                rvNewTasks.setVisibility(View.VISIBLE);
            }
            // The fixed 100 ms delay only matters when both lists are empty and the screen closes.
            render(timeSortedTasksList, latestTaskList, 100, true);
        } catch (Exception e) {
            e.printStackTrace();
            render(null, null, 100, false);
            Utils.snackBar(NewTaskActivity.this, "Failed to parse response", NewTaskActivity.this.getWindow().getDecorView().findViewById(android.R.id.content), 0);
        }

    }

    private void render(ArrayList<NewTask> timeSortedTasksList, ArrayList<NewTask> latestTasksList, final int delay, final boolean showClock){
        try {
            // Empty lists do not return early: the code below still hides the headers, and the
            // screen closes after the delay.
            if ((timeSortedTasksList.isEmpty() && latestTasksList.isEmpty())) {
                llNewTasks.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performBackAction();
                    }
                }, delay);

            }
            tvNewTasks.setText(String.valueOf(newTasksCount));
            if (timeSortedTasksList != null && !timeSortedTasksList.isEmpty()) {
                tvEarlier.setVisibility(View.VISIBLE);
                rvNewTasks.setVisibility(View.VISIBLE);
                // A new adapter is attached on each render, and refreshTaskList later notifies
                // whichever adapter is currently attached to rvNewTasks.
                NewTasksAdapter newTasksAdapter = new NewTasksAdapter(NewTaskActivity.this, timeSortedTasksList);
                rvNewTasks.setAdapter(newTasksAdapter);
                newTasksAdapter.notifyDataSetChanged();
            } else {
                tvEarlier.setVisibility(View.GONE);
                rvNewTasks.setVisibility(View.GONE);
            }
            if (latestTasksList != null && !latestTasksList.isEmpty()) {
                tvJustNow.setVisibility(View.VISIBLE);
                rvLatestTask.setVisibility(View.VISIBLE);
                // Kept in a field because refreshTaskList notifies this adapter directly after
                // filtering latestTaskList.
                latestTasksAdapter = new NewTasksAdapter(NewTaskActivity.this, latestTasksList);
                rvLatestTask.setAdapter(latestTasksAdapter);
                latestTasksAdapter.notifyDataSetChanged();
            } else {
                tvJustNow.setVisibility(View.GONE);
                rvLatestTask.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            llNewTasks.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    performBackAction();
                }
            }, delay);
        }
        // Cleared on every path, including the catch branch, so refreshData can fetch again.
        isRefreshing = false;
    }


    @Override
    public void onBackPressed() {
        performBackAction();
    }


    private void performBackAction() {
        // Every exit path, including the delayed one after an empty render, sends this local
        // broadcast before finishing.
        Intent intent = new Intent("refresh_data");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlClose:
                performBackAction();
                break;
        }
    }

    /**
     * Skips the fetch while one is pending. Success and failure both reach render, which clears
     * the flag.
     */
    public void refreshData() {
        if (!isRefreshing) {
            isRefreshing = true;
            loadTasksFor(true);
        }
    }

    /**
     * Removes the parent job parentJobID from the cache and from one list: refreshType 1 filters
     * the just-now list, and any other value filters the earlier list. With refreshUI, the adapter
     * is notified, the count is updated in place, and the screen closes at zero. Without it, the
     * lists are rendered again after delay ms.
     */
    public void refreshTaskList(int parentJobID, int refreshType, int delay, boolean refreshUI) {

        try {

            // Groups are kept unless their first task's job_id equals parentJobID; the kept groups
            // replace the cache below.
            List<List<NewTask>> groupList = new ArrayList<>();
            for (List<NewTask> group : newTaskData.getNewTasks()) {
                if (Utils.toInt(group.get(0).getJob_id()) != parentJobID) {
                    groupList.add(group);
                }
            }
            if (refreshType == 1) {
                List<NewTask> taskList = new ArrayList<>();
                for (NewTask task : latestTaskList) {
                    if (task.getParentJobID() != parentJobID) {
                        taskList.add(task);
                    }
                }
                latestTaskList.clear();
                if (taskList.size() > 0) {
                    latestTaskList.addAll(taskList);
                }
                // Drops by one per call because it counts groups: with 3 groups, removing one job
                // leaves 2.
                newTasksCount--;
                if (refreshUI) {
                    latestTasksAdapter.notifyDataSetChanged();
                }

            } else {
                List<NewTask> taskList = new ArrayList<>();
                for (NewTask task : timeSortedTasksList) {
                    if (task.getParentJobID() != parentJobID) {
                        taskList.add(task);
                    }
                }

                timeSortedTasksList.clear();
                timeSortedTasksList.addAll(taskList);
                newTasksCount--;
                if (refreshUI) {
                    rvNewTasks.getAdapter().notifyDataSetChanged();
                }
            }

            // The cache is updated whichever list was filtered, so a later repopulate from it no
            // longer contains this job.
            if (appManager != null && newTaskData != null) {
                newTaskData.setNewTasks(groupList);
                appManager.setGlobalNewTaskData(newTaskData);
            }
            if (refreshUI) {
                tvNewTasks.setText(String.valueOf(newTasksCount));
                // Reaching zero closes the screen at once, without the delay that render uses.
                if (newTasksCount == 0) {
                    performBackAction();
                }

                if (latestTaskList == null || latestTaskList.isEmpty()) {
                    tvJustNow.setVisibility(View.GONE);
                }

                if (timeSortedTasksList == null || timeSortedTasksList.isEmpty()) {
                    tvEarlier.setVisibility(View.GONE);
                }

            } else {
                // The flag blocks refreshData until render has run and cleared it.
                isRefreshing = true;
                render(timeSortedTasksList, latestTaskList, delay, true);

            }

        } catch (Exception e) {
            e.printStackTrace();
            isRefreshing = true;
            render(timeSortedTasksList, latestTaskList, delay, true);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on each resume lets AppManager deliver onTaskStatusChanged to this screen.
        appManager.resume(this);
        appManager.registerTaskNotificationListener(this);
    }

    @Override
    protected void onPause() {
        appManager.pause(this);
        super.onPause();
    }

    @Override
    public void onTaskStatusChanged(int taskStatus, Bundle bundle) {
        // Statuses 1 and 2 rebuild from the cache when it holds data, which avoids a request. Any
        // other status, or an empty cache, goes to refreshData and its pending-fetch guard.
        if (taskStatus == 1 || taskStatus == 2) {
            if (appManager.getGlobalNewTaskData() != null) {
                newTaskData = appManager.getGlobalNewTaskData();
                // Recomputed from the cache, since the number of groups there may have changed.
                newTasksCount = newTaskData.getNewTasks().size();
                populateData();
            } else {
                refreshData();
            }
        } else {
            refreshData();
        }
    }
}
