/*
 * Shows locally stored notifications in a swipe-to-refresh list, in reverse of the order the
 * database returns them. getAdapter reads every stored notification through a lazily created
 * NotificationOperations, reverses them into appNotificationsList and builds a new adapter.
 * Refresh, clear-all and task-status callbacks all rebuild through it, and setMessage then updates
 * the empty-state text and the clear link. Leaving by back or by the close control deletes all
 * stored notifications if any were listed, sets RESULT_OK and slides the screen down.
 */
package com.obvalin;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvalin.adapter.NotificationsAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.database.NotificationOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.model.AppNotification;

import java.util.ArrayList;

/**
 * This activity manages notifications
 */
public class NotificationsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, TaskNotificationDialog.Listener {

    /**
     * A key to store list
     */
    private final String APP_NOTIFICATIONS_LIST = "app_notifications_list";
    /**
     * Badge id for clear notifications
     */
    private final int iClearNotifications = R.id.tvClearNotifications;
    /**
     * Badge id for close menu
     */
    private final int iClose = R.id.rlCloseMenu;
    /**
     * A tag
     */
    private final String TAG = "NotificationsFragment";
    // Widgets
    private SwipeRefreshLayout srlRefreshNotification;
    private RecyclerView rvNotificationsList;
    private AppManager appManager;
    private TextView tvMessage;
    private TextView tvClearNotifications;
    private TextView tvNotificationText;
    // List
    private ArrayList<AppNotification> appNotificationsList;
    private NotificationsAdapter notificationsListAdapter;
    private NotificationOperations operations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        if (savedInstanceState != null) {
            appNotificationsList = savedInstanceState.getParcelableArrayList(APP_NOTIFICATIONS_LIST);
        }

        // initData must follow setContentView because it looks up views. It also assigns
        // appManager, which onResume relies on.
        initData();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the displayed list under APP_NOTIFICATIONS_LIST, the key onCreate reads back.
        outState.putParcelableArrayList(APP_NOTIFICATIONS_LIST, appNotificationsList);
        super.onSaveInstanceState(outState);
    }

    /**
     * Initialize views and data in Activity
     */
    private void initData() {
        // Initialize modules and variables
        appManager = AppManager.getInstance();

        // Initialize views
        tvNotificationText = findViewById(R.id.tvNotificationText);

        srlRefreshNotification = findViewById(R.id.srlRefreshNotification);
        // The same id both finds this view and is matched as a case in onClick.
        tvClearNotifications = findViewById(iClearNotifications);

        tvClearNotifications.setOnClickListener(this);
        tvMessage = findViewById(R.id.tvMessage);

        rvNotificationsList = findViewById(R.id.rvNotificationsList);
        rvNotificationsList.setLayoutManager(new LinearLayoutManager(NotificationsActivity.this));
        // getAdapter also fills appNotificationsList, which setMessage on the next lines needs to
        // be non-null, so the adapter must be built first.
        rvNotificationsList.setAdapter(getAdapter());

        // Set listeners and data
        srlRefreshNotification.setOnRefreshListener(this);
        findViewById(iClose).setOnClickListener(this);
        setMessage();
    }

    private RecyclerView.Adapter getAdapter() {
        ArrayList<AppNotification> list = getNotificationsDatabase().getAllNotifications();
        appNotificationsList = new ArrayList<>();
        // The loop copies the list backwards, so a database result [a, b, c] is displayed as [c,
        // b, a].
        for (int i = list.size() - 1; i >= 0; i--) {
            appNotificationsList.add(list.get(i));
        }
        notificationsListAdapter = new NotificationsAdapter(this, appNotificationsList);
        return notificationsListAdapter;
    }

    private NotificationOperations getNotificationsDatabase() {
        // The database helper is created on first use and reused by every later call.
        if (operations == null) {

            operations = new NotificationOperations(NotificationsActivity.this);
        }

        return operations;
    }

    /**
     * Ask user before clearing all notifications
     */
    private void askUserToClearAllNotifications() {

        new OptionsDialog.Builder(this).message(R.string.clear_all_notifications_text).positiveButton(R.string.clear_text).negativeButton(R.string.cancel_text).listener(new OptionsDialog.Listener() {

            @Override
            public void performPositiveAction(int requestCode, Bundle bundle) {
                // After deletion, onRefresh re-reads the now-empty database, so the list clears
                // and the no-notifications message appears.
                getNotificationsDatabase().deleteAllNotifications();
                onRefresh();
            }

            @Override
            public void performNegativeAction(int requestCode, Bundle bundle) {
                // Do nothing
            }
        }).build().show();

    }

    /**
     * Set message related to empty list
     */
    public void setMessage() {
        // An empty list shows the no-notifications text and blanks the clear link's text, but the
        // link's click listener stays attached. A non-empty list does the reverse.
        tvMessage.setText(appNotificationsList.isEmpty() ? R.string.no_notifications_for_now : R.string.empty);
        tvClearNotifications.setText(!appNotificationsList.isEmpty() ? R.string.clear_all_text : R.string.empty);


    }

    /**
     * On refresh
     */
    @Override
    public void onRefresh() {
        refreshNotificationsData();
    }

    /**
     * Refreshes list for notifications
     */
    private void refreshNotificationsData() {

        // Each refresh builds a fresh list and a new adapter rather than updating the old one.
        appNotificationsList = null;
        rvNotificationsList.setAdapter(getAdapter());

        // The spinner is stopped here because a swipe starts it; for the clear and task-status
        // callers this call has nothing to stop.
        srlRefreshNotification.setRefreshing(false);
        setMessage();
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    private void performBackAction() {
        // Listed notifications are treated as seen: if three were shown, all stored notifications
        // are deleted on leaving. An empty list skips the delete.
        if (appNotificationsList != null && !appNotificationsList.isEmpty()) {
            getNotificationsDatabase().deleteAllNotifications();
        }
        setResult(RESULT_OK);
        finish();
        // Called right after finish so the exit uses the stay and slide-down animations instead of
        // the default.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appManager.resume(this);
        // Registration is what routes task status changes to onTaskStatusChanged below.
        appManager.registerTaskNotificationListener( this);
    }

    @Override
    protected void onPause() {
        // AppManager is told about the pause before the superclass handles it, the reverse of the
        // order in onResume.
        appManager.pause(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case iClearNotifications:
                askUserToClearAllNotifications();
                break;

            case iClose:
                performBackAction();
                break;


        }
    }

    @Override
    public void onTaskStatusChanged(int status, Bundle bundle) {
        // Any status change rebuilds the list from the database; the status and bundle values are
        // not used.
        refreshNotificationsData();
    }
}
