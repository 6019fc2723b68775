/*
 * Shows a parent task's related tasks both as markers on a Google map and as rows in a list inside
 * a bottom sheet, and keeps the two selected together by index. Tasks come either from the
 * launching intent or from the server through loadTasksFor. render then clears the map, draws one
 * marker per task in list order and selects the first one. Selection moves through onMarkerClick
 * and scrollTaskToPosition, which share taskPosition, currentTask and currentMarker, and rely on
 * markerList entry i belonging to list row i. Changes returned from the task-details screen are
 * merged by updateTaskOffline, which reorders the list and redraws it. Picking a task from the
 * list hands it back to the caller as this activity's result.
 */
package com.obvalin.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Task;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller;
import com.obvalin.plugin.PolylineOperations;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelatedTaskActivity extends FragmentActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener {
    /**
     * View ids are held in final fields so that onClick can use them as switch case labels.
     */
    private final int iNextTask = R.id.imgNextTask;
    private final int iPreviousTask = R.id.imgPreviousTask;
    private final int iSlide = R.id.rlSlide;
    private final int iBack = R.id.rlBack;
    public AppManager appManager;
    TasksAsListAdapter tasksAdapter;
    /**
     * Tasks in display order; row i of the adapter and entry i of markerList both refer to element
     * i.
     */
    private ArrayList<Task> timeSortedTasksList;
    private ImageView imgPreviousTask, imgNextTask;
    private FrameLayout frameBottomSheet;
    private BottomSheetBehavior mBottomSheetBehavior;
    private GoogleMap googleMap;
    private Task parentTask, currentTask;
    private TextView tvParentTaskId;
    /**
     * Markers in the same order as timeSortedTasksList; null until populateMarkers has run with
     * both the map and the list available.
     */
    private ArrayList<Marker> markerList;
    /**
     * The highlighted marker; currentTask supplies the icon to restore on it when another marker
     * is selected.
     */
    private Marker currentMarker;
    private ArrayList<String> polylines;
    /**
     * Index of the selected task; scrollTaskToPosition clamps it to the list bounds before using
     * it.
     */
    private int taskPosition;
    private RecyclerView recyclerView;
    private boolean reloadRelatedTask;
    private FloatingActionButton fabNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_related_task);
        // Any failure while reading the extras, such as a missing bundle, closes the activity
        // before any view is set up.
        try {
            if (parentTask == null) {
                parentTask = getIntent().getExtras().getParcelable(Task.class.getName());
            }
            timeSortedTasksList = getIntent().getExtras().getParcelableArrayList(
                    "parent_tasks_list");
            reloadRelatedTask = getIntent().getExtras().getBoolean("reload_related_task");
        } catch (Exception e) {
            finish();
            return;
        }
        imgNextTask = findViewById(R.id.imgNextTask);
        imgPreviousTask = findViewById(R.id.imgPreviousTask);
        frameBottomSheet = findViewById(R.id.frameBottomSheet);
        final ImageView imgSlide = findViewById(R.id.imgSlide);
        recyclerView = findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(this));
        View slideView = findViewById(R.id.rlSlide);
        // The bottom sheet behaviour belongs to the grandparent of the slide handle, not to the
        // handle itself.
        mBottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) slideView.getParent().getParent());
        int bottomSheetHeight = getResources().getDisplayMetrics().heightPixels;
        // The sheet is the full screen height less 92 dp, which leaves a strip of map visible
        // above it.
        frameBottomSheet.getLayoutParams().height = (bottomSheetHeight - Utils
                .convertDpToPixels(this, 92f));
        frameBottomSheet.requestLayout();
        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    changeRecyclerViewHeight(newState);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    // The arrow turns with the drag: an offset of 0.5 gives 90 degrees and a fully
                    // expanded sheet (offset 1) gives 180.
                    imgSlide.setRotationX(180 * slideOffset);
                    Log.i("Offset", "" + slideOffset);
                }
            });
        }
        // Opens with the list fully expanded.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        fabNavigation = findViewById(R.id.fabNavigation);


        Utils.setOnClickListener(this, imgNextTask, imgPreviousTask, fabNavigation,
                                 findViewById(iSlide), findViewById(iBack));


        // initialize google map.
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(this);


        tvParentTaskId = findViewById(R.id.tvTaskId);
        tvParentTaskId.setText(parentTask.getJob_id());

        appManager = AppManager.getInstance();


        // Populate list of tasks.
        if (reloadRelatedTask ||
                (timeSortedTasksList.size() <= 0 ||
                        timeSortedTasksList.size() != parentTask.getRelated_job_count())) {

            loadTasksFor(false);

        } else {

            // Otherwise the passed list is shown directly without a network call.
            tasksAdapter = new TasksAsListAdapter(RelatedTaskActivity.this, timeSortedTasksList);
            recyclerView.setAdapter(tasksAdapter);
            render(timeSortedTasksList);

        }

    }

    /**
     * Resizes the list and shows or hides the map controls to match the sheet state; states not
     * handled here leave everything unchanged.
     */
    private void changeRecyclerViewHeight(int newState) {
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        switch (newState) {
            // While expanded or being dragged, the list is 554 dp tall, and the navigation and
            // arrow buttons are hidden because the map is covered.
            case BottomSheetBehavior.STATE_EXPANDED:
            case BottomSheetBehavior.STATE_DRAGGING: {
                layoutParams.height = Utils.convertDpToPixels(RelatedTaskActivity.this, 554);
                recyclerView.setLayoutParams(layoutParams);
                fabNavigation.setVisibility(View.GONE);
                imgNextTask.setVisibility(View.GONE);
                imgPreviousTask.setVisibility(View.GONE);
                break;
            }
            // While settling, only the navigation button is hidden and the list height is left
            // alone.
            case BottomSheetBehavior.STATE_SETTLING: {
                fabNavigation.setVisibility(View.GONE);
                break;
            }
            // Collapsed, the list shrinks to 70 dp, the selection goes back to the first task, and
            // the map controls come back.
            case BottomSheetBehavior.STATE_COLLAPSED: {
                layoutParams.height = Utils.convertDpToPixels(RelatedTaskActivity.this, 70);
                recyclerView.setLayoutParams(layoutParams);
                taskPosition = 0;
                scrollTaskToPosition();
                fabNavigation.show();
                imgNextTask.setVisibility(View.VISIBLE);
                imgPreviousTask.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        Transition.exit(this);

    }

    /**
     * The map may become ready before or after the tasks arrive; both this method and render call
     * populateMarkers, which does nothing until both the map and the list exist.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        RelatedTaskActivity.this.googleMap = googleMap;
        if (RelatedTaskActivity.this.googleMap != null) {
            // Enables the my-location layer only when the permission helper returns true; a
            // SecurityException is caught and logged rather than crashing.
            if (checkLocationPermissions()) {
                try {
                    RelatedTaskActivity.this.googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            RelatedTaskActivity.this.googleMap.getUiSettings().setCompassEnabled(false);

            // hide the button which zooms on user location.
            RelatedTaskActivity.this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);

            RelatedTaskActivity.this.googleMap.setOnMarkerClickListener(this);
            RelatedTaskActivity.this.googleMap.setTrafficEnabled(
                    AppManager.getInstance().getSetting(RelatedTaskActivity.this,
                                                        Keys.Setting.TRAFFIC_ON_MAP));
            RelatedTaskActivity.this.googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(RelatedTaskActivity.this,
                                                         R.raw.map_style_black));

            // Starts the camera at the coordinates held in LocationUtils, at zoom 13 with a 41.25
            // degree tilt.
            LatLng latLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);

            // show current location on map
            RelatedTaskActivity.this.googleMap.moveCamera(CameraUpdateFactory
                                                                  .newCameraPosition(
                                                                          new CameraPosition.Builder()
                                                                                  .target(latLng)
                                                                                  .zoom(13)
                                                                                  .tilt(41.25f)
                                                                                  .build()));
            populateMarkers();
            populatePolylines();
        }
    }

    /**
     * Un-highlights the previous marker, finds the task whose job id equals the marker's title,
     * highlights the new marker, syncs the list and centres the camera; returning true tells the
     * map that the click has been handled.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (currentMarker != null) {
            currentMarker.setIcon(
                    BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));
        }
        boolean success = true;
        // Stays 0 when no task matches the title.
        int position = 0;
        String jobId = marker.getTitle();
        for (int i = 0; i < timeSortedTasksList.size(); i++) {
            Task thisTask = timeSortedTasksList.get(i);
            if (thisTask.getJob_id().equals(jobId)) {
                currentTask = thisTask;
                position = i;
                break;
            }
        }
        currentMarker = marker;
        currentMarker.setIcon(
                BitmapDescriptorFactory.fromResource(currentTask.getSelectedMarkerIcon()));

        // Scrolling happens only when the index changes; scrollTaskToPosition in turn calls back
        // here only when the target marker differs from currentMarker, so together these two
        // checks stop the mutual calls from looping.
        if (position != taskPosition) {
            taskPosition = position;
            scrollTaskToPosition();
        }

        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory
                                            .newLatLng(currentMarker.getPosition()));
        }
        return success;
    }

    /**
     * call this function to check whether user has granted location permission or not.
     */
    private boolean checkLocationPermissions() {
        String coarseLocation = Manifest.permission.ACCESS_COARSE_LOCATION;
        String fineLocation = Manifest.permission.ACCESS_FINE_LOCATION;
        String[] permissions = {coarseLocation, fineLocation};
        String locationPermissionText = getString(R.string.please_grant_permission_location_text);
        return AppManager.getInstance()
                .askUserToGrantPermission(this, permissions, locationPermissionText,
                                          1);
    }

    /**
     * Requests the parent's related tasks from the server; on success the list and adapter are
     * replaced and redrawn, and on a failed request or a parse error render(null) closes the
     * activity.
     */
    public void loadTasksFor(final boolean hidePreLoader) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(RelatedTaskActivity.this))
                .add("pickup_delivery_relationship", parentTask.getPickupDeliveryRelationship())
                .add("job_id", parentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getRelatedTask(commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                try {
                    // The response is expected to be a JSON array of tasks; any other shape throws
                    // and ends up in the catch below.
                    Task[] arr = (Task[]) commonResponse.toResponseModel(Task[].class);
                    timeSortedTasksList = new ArrayList<>(Arrays.asList(arr));
                    tasksAdapter = new TasksAsListAdapter(RelatedTaskActivity.this, timeSortedTasksList);
                    recyclerView.setAdapter(tasksAdapter);
                    render(timeSortedTasksList);
                } catch (Exception e) {
                    e.printStackTrace();
                    render(null);
                    Utils.snackBar(RelatedTaskActivity.this, "Failed to parse response", getWindow().getDecorView().findViewById(android.R.id.content), 0);
                }
            }

            @Override
            public void  failure(APIError error) {
                render(null);
            }
        });


    }


    /**
     * Rebuilds timeSortedTasksList from tasks stored in Realm for the given date, where each
     * record holds one task as a JSON string; it does not redraw the map or refresh the adapter.
     */
    public void showSavedTask(String date) {
        RealmResults<RealmTask> realmTasks = RealmOperations.getRealmInstance(this).where(RealmTask.class)
                .equalTo("date", date).findAll();
        if ((realmTasks != null) && (realmTasks.size() != 0)) {
            try {
                JSONObject resultData = new JSONObject();
                JSONArray jsonArray = new JSONArray();

                for (RealmTask realmTask : realmTasks) {
                    jsonArray.put(new JSONObject(realmTask.getTask()));
                    android.util.Log.i("realm task",
                          "==" + realmTask.getTask());
                }
                resultData.put("data", jsonArray);
                Gson gson = new Gson();

                // The records are gathered into a JSON array and parsed by Gson into a task list;
                // a parse error leaves the previous list in place.
                timeSortedTasksList = gson
                        .fromJson(resultData.getJSONArray("data").toString(),
                                  new TypeToken<ArrayList<Task>>() {
                                  }.getType());

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // No stored tasks for that date leaves the list null.
            timeSortedTasksList = null;

        }
    }

    /**
     * A null list means loading failed, so the activity closes; otherwise the map is redrawn from
     * scratch and the first marker is selected.
     */
    private void render(ArrayList<Task> tasks) {
        if (tasks == null) {
            finish();
            return;
        }
        frameBottomSheet.setVisibility(View.VISIBLE);

        clearView();
        populateMarkers();
        populatePolylines();
        // markerList stays null while the map is not ready, so there is nothing to select yet.
        if (markerList != null) {
            onMarkerClick(markerList.get(0));
        }
    }

    /**
     * Draws each encoded polyline string in polylines as an 8 px geodesic line in the accent
     * colour; it does nothing without a map or without entries, and skips null strings and strings
     * that decode to no points.
     */
    private void populatePolylines() {
        if (googleMap == null) {
            return;
        }

        //displaying recent route
        if (polylines == null || polylines.isEmpty()) {
            return;
        }
        for (String polyline : polylines) {
            // decoding polyline's points
            if (polyline == null) {
                continue;
            }
            List<LatLng> points = PolylineOperations.decode(polyline);
            if (points != null && points.size() > 0) {
                PolylineOptions polylineOptions = new PolylineOptions().width(8).color(
                        ContextCompat.getColor(RelatedTaskActivity.this, R.color.accent))
                        .geodesic(true);

                for (int i = 0; i < points.size(); i++) {
                    polylineOptions.add(points.get(i));
                }

                googleMap.addPolyline(polylineOptions);

            }
        }


    }

    /**
     * Removing every marker from the map invalidates the old references, so the selection is reset
     * to keep onMarkerClick from restoring an icon on a removed marker.
     */
    private void clearView() {
        if (googleMap != null) {
            googleMap.clear();
        }
        currentTask = null;
        currentMarker = null;
    }

    /**
     * Rebuilds markerList in list order, titling each marker with its job id so that onMarkerClick
     * can map a tapped marker back to its task.
     */
    private void populateMarkers() {
        if (googleMap == null || timeSortedTasksList == null) {
            return;
        }
        markerList = new ArrayList<>();
        for (int i = 0; i < timeSortedTasksList.size(); i++) {

            Task task = timeSortedTasksList.get(i);
            MarkerOptions markerOptions = new MarkerOptions().position(
                    task.getLatLng()).title(task.getJob_id()).snippet(task.getJobAddress())
                    .icon(BitmapDescriptorFactory.fromResource(task.getMarkerIcon()));
            markerList.add(googleMap.addMarker(markerOptions));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iBack:
                Transition.exit(RelatedTaskActivity.this);
                break;
            case iSlide: {
                // Collapses only from the expanded state; from any other state the sheet expands.
                mBottomSheetBehavior.setState(mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
            }
            break;

            case iNextTask: {
                // The index may briefly go past the last task; scrollTaskToPosition clamps it
                // back.
                taskPosition++;
                scrollTaskToPosition();
            }
            break;

            case iPreviousTask: {
                // At the first task this gives -1, which scrollTaskToPosition raises back to 0.
                taskPosition--;
                scrollTaskToPosition();
            }
            break;

            case R.id.fabNavigation: {
                // Navigation starts only once a task is selected.
                if (currentTask != null) {
                    Utils.openNavigationApp(RelatedTaskActivity.this, currentTask.getLatLng());
                }
            }
            break;

            default:
                break;
        }

    }

    /**
     * Keeps the task position within the list, scrolls the list to it
     * and selects the matching marker
     */
    private void scrollTaskToPosition() {
        Log.i("Position", "" + taskPosition);
        if (timeSortedTasksList == null) {
            return;
        }
        // Clamps the index; for example, with 5 tasks a position of 7 becomes 4.
        if (taskPosition < 0) {
            taskPosition = 0;
        }
        if (taskPosition >= timeSortedTasksList.size()) {
            taskPosition = timeSortedTasksList.size() - 1;
        }
        recyclerView.smoothScrollToPosition(taskPosition);

        if (markerList == null) {
            return;
        }
        // scroll to marker
        Marker markerToRender = markerList.get(taskPosition);
        // Calls onMarkerClick only when the target marker is not already selected, which avoids
        // repeating the icon change and the camera move.
        if (currentMarker == null || !currentMarker.getTitle().equals(markerToRender.getTitle())) {
            onMarkerClick(markerToRender);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The task-notification listener is registered on every resume, so status changes pushed
        // while this screen is showing call onTaskStatusChanged.
        appManager.resume(this);
        appManager.registerTaskNotificationListener(this);
    }

    @Override
    protected void onPause() {
        appManager.pause(this);
        Utils.hideSoftKeyboard(this);
        super.onPause();
    }

    /**
     * Ignores the notification details and reloads the whole related-task list from the server
     * behind a progress dialog.
     */
    @Override
    public void onTaskStatusChanged(int notificationType, Bundle extras) {
        ProgressDialog.show(this);
        loadTasksFor(false);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 507 is the task-details screen; a reload flag triggers a server reload, and the
        // returned task list is then merged into the current list.
        if (resultCode == RESULT_OK && requestCode == 507) { // 507 to show task details
            Bundle extra = data.getExtras();
            boolean reloadList = extra.getBoolean("reload_tasks_list", false);
            if (reloadList) {
                onTaskStatusChanged(0, null);
            }
            updateTaskOffline(extra.<Task>getParcelableArrayList(Task.class.getName()));
        }

    }

    /**  to update current entry of task in task list while task status change either by swipe or by entering into task details... in case of OFFLINE MODE
     *
     * @param additionsList task list which contains the changes made in task details or while changing the status with swipe
    */
    public void updateTaskOffline(ArrayList<Task> additionsList) {
        if (additionsList == null) {
            return;
        }
        if (this.timeSortedTasksList == null) {
            return;
        }

        Task additionTask, storedTask;  // additionTasks is an entry from the changes received after updating task status.

        for (int i = 0; i < additionsList.size(); i++) {
            additionTask = additionsList.get(i);
            for (int j = 0; j < timeSortedTasksList.size(); j++) {
                storedTask = timeSortedTasksList.get(j);
                // Both ids pass through Utils.assign before comparison, and only the first stored
                // task that matches absorbs the change.
                if (Utils.assign(additionTask.getJob_id()).equals(Utils.assign(storedTask.getJob_id()))) {
                    storedTask.absorb(additionTask);
                    break;  // breaking from the loop as task has been updated successfully.
                }
            }
        }
        stackDownCompletedTasksIn(this.timeSortedTasksList); // send completed tasks down to stack if routing is disabled
        // The markers are drawn again in the list's new order, so marker i stays list row i.
        render(this.timeSortedTasksList);
        updateTaskLists();
    }

    /**
     * Refreshes the task list shown by the adapter
     */
    private void updateTaskLists() {
        Log.i("updateTaskList",
              "==" + timeSortedTasksList);
        if (tasksAdapter != null) {
            tasksAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Ordering tasks list that after registering changes in a task completed tasks will stacked down.
     *
     * @param tasksList list of tasks to reorder
     */
    private void stackDownCompletedTasksIn(ArrayList<Task> tasksList) {
        // When routing is enabled, the order is left as it is. Otherwise completed tasks move to
        // the end in their existing order; for example, [A done, B, C done, D] becomes [B, D, A,
        // C].
        if (appManager.isRoutingEnabled(RelatedTaskActivity.this)) {
            return;
        }
        ArrayList<Task> completedTasks = new ArrayList<>();
        Task thisTask;
        for (int i = 0; i < tasksList.size(); i++) {
            thisTask = tasksList.get(i);
            if (thisTask.isCompleted()) {
                completedTasks.add(thisTask);
            }
        }
        tasksList.removeAll(completedTasks);
        tasksList.addAll(completedTasks);
    }

    /**
     * <p>calling this function from tasks adapter on click of any task to show task details</p>
     *
     * @param task task model to show task details
     */
    public void showTaskDetails(Task task) {

        Bundle extras = new Bundle();
        extras.putParcelable(Task.class.getName(), task);
        Intent intent = new Intent();
        intent.putExtras(extras);
        setResult(RESULT_OK, intent);
        Transition.exit(RelatedTaskActivity.this);
    }


}
