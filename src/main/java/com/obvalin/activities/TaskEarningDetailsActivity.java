/*
 * Shows the summary after a task is finished: the task id, total distance and duration from an
 * earnings report, links to earning and pricing breakdowns, and an optional customer rating bar.
 * The task, report, fleet info and flags arrive as extras in the launching intent. When no report
 * is passed and the fleet has earnings enabled, fetchJobReport requests one and fills the view in
 * its success callback; either way checkMoneyDetails runs once the report is known. Every exit
 * here goes through performBackAction, which sets RESULT_OK and then goes to HomeActivity for taxi
 * tasks or simply closes.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.model.earnings.WeekTask;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import retrofit2.Call;

public class TaskEarningDetailsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Final copies of view ids, so onClick's switch can use them as case labels.
     */
    private final int iBack = R.id.rlBack;
    private final int iContinue = R.id.btnContinue;
    private final int iShowEarningDetails = R.id.tvShowEarningDetails;
    private final int iShowPricingDetails = R.id.tvShowPricingDetails;
    private Button btnContinue;
    private RatingBar rbUserRating;
    private TextView tvTotalDistance, tvTotalDuration, tvShowEarningDetails, tvShowPricingDetails, tvRateCustomer, tvTaskId;
    private Task task;
    private JobEarningsReport jobEarningsReport;
    private WeekTask weekTask;
    /**
     * True while a rating upload is in flight, so a second Continue tap shows a wait message
     * instead of sending again; both upload callbacks clear it.
     */
    private Boolean isRefreshing = false;
    /**
     * Read from the extras; it decides whether leaving returns to HomeActivity or only closes this
     * screen.
     */
    private boolean isTaxiTask = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts as the app-wide fleet info, but when extras exist it is replaced by the
        // parcelable passed in, which is null if none was put there.
        FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            task = bundle.getParcelable(Task.class.getName());
            jobEarningsReport = bundle.getParcelable(JobEarningsReport.class.getName());
            fleetInfo = bundle.getParcelable(FleetInfo.class.getName());
            isTaxiTask = bundle.getBoolean("is_taxi_task");
        }
        setContentView(R.layout.activity_task_earnigs_details);

        final FloatingActionButton fab = findViewById(R.id.fabTick);
        fab.show();
        // Scrolls to the bottom right after the layout is inflated; any exception is printed and
        // setup carries on.
        try {
            final ScrollView scrollView = findViewById(R.id.scrollView);
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        } catch (Exception e) {
            e.printStackTrace();
        }
        btnContinue = findViewById(R.id.btnContinue);
        rbUserRating = findViewById(R.id.rbUserRating);
        tvTotalDistance = findViewById(R.id.tvTotalDistance);
        tvTotalDuration = findViewById(R.id.tvTotalDuration);
        tvShowEarningDetails = findViewById(R.id.tvShowEarningDetails);
        tvShowPricingDetails = findViewById(R.id.tvShowPricingDetails);
        tvRateCustomer = findViewById(R.id.tvRateCustomer);
        tvTaskId = findViewById(R.id.tvTaskId);

        // Three cases: a report passed in fills the totals at once; with no report but earnings
        // enabled for the fleet, fetchJobReport fills them later; otherwise checkMoneyDetails sees
        // a null report and changes nothing.
        if (jobEarningsReport != null) {
            tvTotalDistance.setText(jobEarningsReport.getTotal_distance());
            tvTotalDuration.setText(jobEarningsReport.getTotal_duration());
            checkMoneyDetails();
        } else if (fleetInfo != null && fleetInfo.isEarningsEnable()) {
            fetchJobReport();
        } else {
            checkMoneyDetails();
        }

        Utils.setOnClickListener(this, findViewById(R.id.rlBack),
                btnContinue,
                tvShowEarningDetails,
                tvShowPricingDetails);

        if (task != null) {
            tvTaskId.setText(getString(R.string.you_have_completed_task) + " " + task.getJob_id());
        }
        // The bar and its prompt are shown only when the task allows rating, prefilled with the
        // rating already stored on the task.
        if (task != null && task.isRatingAndCommentEnable()) {
            rbUserRating.setVisibility(View.VISIBLE);
            rbUserRating.setRating(task.getCustomer_rating());
            tvRateCustomer.setVisibility(View.VISIBLE);
        }

        // The change_rating extra decides whether the bar is editable; without it the bar is
        // read-only and the prompt is hidden again even if it was just shown above.
        boolean changeRating = getIntent().getExtras().getBoolean("change_rating");
        if (!changeRating) {
            rbUserRating.setIsIndicator(true);
            tvRateCustomer.setVisibility(View.GONE);
        } else {
            rbUserRating.setIsIndicator(false);
        }
    }

    /**
     * Reveals each detail link only when the report carries fields for it; nothing is hidden here,
     * so a link already visible stays visible.
     */
    private void checkMoneyDetails() {
        if (jobEarningsReport != null) {
            if (jobEarningsReport.hasFormulaFields()) {
                tvShowEarningDetails.setVisibility(View.VISIBLE);
            }

            if (jobEarningsReport.hasCustomerFormulaFields()) {
                tvShowPricingDetails.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    private void performBackAction() {
        setResult(RESULT_OK);
        if (isTaxiTask) {
            Transition.transit(this, HomeActivity.class, true);
        } else {
            Transition.exit(this);
        }
    }

    /**
     * Locks the bar so the value sent matches what is shown, and sends it with an empty comment.
     * On success it broadcasts refresh_data and leaves; on failure it shows the error and unlocks
     * the bar for another try. Expects task to be non-null, which onClick checks before calling.
     */
    public void uploadUserRating() {

        rbUserRating.setIsIndicator(true);
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("rating", rbUserRating.getRating())
                .add("comment", "")
                .add("job_id", task.getJob_id())
                .build();
        Call<CommonResponse> call = RestClient.getApiInterface(this).uploadUserRating(commonParams.getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                Log.e("user rating", "success: ");
                Intent intent = new Intent("refresh_data");
                LocalBroadcastManager.getInstance(TaskEarningDetailsActivity.this).sendBroadcast(intent);
                performBackAction();
                isRefreshing = false;
            }

            @Override
            public void failure(APIError error) {
                Utils.snackBar(TaskEarningDetailsActivity.this, error.getMessage(), Snackbar.LENGTH_LONG);
                isRefreshing = false;
                rbUserRating.setIsIndicator(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case iBack:
                performBackAction();
                break;
            case iContinue:
                // Continue uploads the rating only when the task allows rating and change_rating
                // is set; the inner break then skips the plain exit below. In every other case it
                // broadcasts refresh_data and leaves at once.
                if (task != null && task.isRatingAndCommentEnable()) {
                    boolean changeRating = getIntent().getExtras().getBoolean("change_rating");
                    if (changeRating) {
                        if (!isRefreshing) {
                            isRefreshing = true;
                            uploadUserRating();
                        } else {
                            Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), btnContinue, Snackbar.LENGTH_LONG);
                        }
                        break;
                    }
                }

                Intent intent = new Intent("refresh_data");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                performBackAction();
                break;
            case iShowEarningDetails:
                openEarningDetails();
                break;
            case iShowPricingDetails:
                openPricingDetails();
                break;
        }
    }

    /**
     * Passes the report and task id to EarningDetailsActivity under request code 536 with the
     * pricing title as show_details; openEarningDetails does the same with 535 and the earning
     * title.
     */
    private void openPricingDetails() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
        bundle.putString("task_id", task.getJob_id());
        bundle.putString("show_details", getString(R.string.pricing_details));
        Log.i("Size", "==" + getIntent().getExtras().getParcelable(JobEarningsReport.class.getName()));
        Transition.transitForResult(this, EarningDetailsActivity.class, 536, bundle);
    }

    private void openEarningDetails() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
        bundle.putString("task_id", task.getJob_id());
        bundle.putString("show_details", getString(R.string.earning_details));
        Log.i("Size", "==" + getIntent().getExtras().getParcelable(JobEarningsReport.class.getName()));
        Transition.transitForResult(this, EarningDetailsActivity.class, 535, bundle);
    }

    /**
     * Wraps the whole string in one foreground colour span; for "abc" the span runs from 0 to 3.
     */
    public Spannable getColoredString(String stringValue, int color) {
        Spannable spanString = new SpannableString(stringValue);
        spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

    /**
     * Requests the report for the current task, so task must be set. On success the response is
     * converted into a JobEarningsReport kept in the field, the totals are filled and the links
     * updated; on failure only checkMoneyDetails runs, which with no report changes nothing.
     */
    private void fetchJobReport() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", task.getJob_id())
                .build();
        Call<CommonResponse> call = RestClient.getApiInterface(this).fetchJobReport(commonParams.getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                jobEarningsReport = (JobEarningsReport) commonResponse.toResponseModel(JobEarningsReport.class);
                tvTotalDistance.setText(jobEarningsReport.getTotal_distance());
                tvTotalDuration.setText(jobEarningsReport.getTotal_duration());
                checkMoneyDetails();
            }

            @Override
            public void failure(APIError error) {
                checkMoneyDetails();
            }
        });
    }
}
