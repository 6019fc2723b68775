/*
 * Renders one date or date-time custom field of the current task as an inflated row. A tap opens a
 * date picker and, for date-time types, a time picker after it, and the chosen text is then saved.
 * render fills the label, value and required mark from the model and parses the stored M/D/Y text
 * and time into the year, month, day, hour and minute fields that preset the pickers. The picker
 * callbacks check the selection, format it and pass it to performSaveAction, which either posts it
 * to the server or stores it locally for later sync. render must run before any tap, since it sets
 * customField.
 */
package com.obvalin.customview;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.UIManager;
import com.obvalin.database.RealmOperations;
import com.obvalin.fragment.picker.DatePickerFragment;
import com.obvalin.fragment.picker.TimePickerFragment;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Acts as the field model's listener and as the callback for both picker fragments; getStatus
 * reports the outcome of the last save to the caller.
 */
public class CustomFieldCalendarView implements CustomField.Listener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener{
    private final String TAG = CustomFieldCalendarView.class.getSimpleName();
    private TaskDetailsActivity activity;
    private Task task;
    private View view;
    private ImageView imgLock;
    private ProgressBar vProgress;
    private RelativeLayout rootCustomFieldCalendar;
    private TextView tvCustomFieldLabel, tvCustomFieldValue, tvRequired;
    private CustomField customField;
    /**
     * Save status returned by getStatus: null until a save starts, UPDATING while a request is
     * out, then SUCCESSFUL or FAILED.
     */
    private Constants.ActionEvent event;
    /**
     * Last rendered or saved value text; a picked value equal to it is not saved again, and a
     * failed save restores the shown text to it.
     */
    private String currentDate = "";
    /**
     * Last parsed or picked parts, where 0 means not set; month is 0-based as in Calendar, so 0 is
     * still a valid month.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private int hour = 0;
    private int minute = 0;


    /**
     * Requires a TaskDetailsActivity: any other Context type makes the cast throw
     * ClassCastException, and a null context leaves every view field null. The layout is inflated
     * with no parent.
     */
    public CustomFieldCalendarView(Context context){
        this.activity = (TaskDetailsActivity)context;
        if(this.activity == null){
            return;
        }
        this.task = this.activity.getCurrentTask();
        this.view = ((LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_custom_field_calendar, null);
        this.imgLock = this.view.findViewById(R.id.imgLock);
        this.vProgress = this.view.findViewById(R.id.vProgress);
        this.rootCustomFieldCalendar = this.view.findViewById(R.id.rootCustomFieldCalendar);
        this.tvCustomFieldLabel = this.view.findViewById(R.id.tvCustomFieldLabel);
        this.tvCustomFieldValue = this.view.findViewById(R.id.tvCustomFieldValue);
        this.tvRequired = this.view.findViewById(R.id.tvRequired);
    }

    /**
     * Builds the tap handler that opens the date picker; a new instance is created each time the
     * listener is reattached.
     */
    private View.OnClickListener getListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Utils.hideSoftKeyboard( activity, tvCustomFieldLabel);
                // Block repeated taps for a second
                rootCustomFieldCalendar.setOnClickListener(null);
                // The no-argument Handler binds to the looper of the thread handling the click, so
                // the reattach runs on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootCustomFieldCalendar.setOnClickListener(getListener());
                    }
                }, 1000);
                DatePickerFragment datePickerFragment = new DatePickerFragment();
                datePickerFragment.setListener(CustomFieldCalendarView.this);
                // Task date in milliseconds is the reference for the Date-* bounds; the Datetime-*
                // bounds use the device clock instead.
                long currentTime = activity.getCurrentTask().getOnlyDateOfTask().getTime();
                // Types not listed here, such as Date and Date-Time, open the picker with no
                // bounds.
                switch (customField.getData_type()){
                    case "Date-Future":
                        datePickerFragment.setMinDate(currentTime);
                        break;
                    case "Date-Past":
                        // The upper bound is one day less one minute after the task date value:
                        // 86,400,000 minus 60,000 ms adds 23 h 59 min, so the whole task day stays
                        // selectable.
                        datePickerFragment.setMaxDate(currentTime + 24 * 60 * 60 * 1000 - 60000);
                        break;
                    case "Date-Today":
                        datePickerFragment.setMinDate(currentTime);
                        datePickerFragment.setMaxDate(currentTime);
                        break;
                    // Datetime types bound only the date here; onTimeSet checks the full date and
                    // time to the minute.
                    case "Datetime-Future":
                        datePickerFragment.setMinDate(System.currentTimeMillis());
                        break;
                    case "Datetime-Past":
                        datePickerFragment.setMaxDate(System.currentTimeMillis() + 1000*60);
                        break;

                }
                // Presets the picker only once a date has been parsed or picked; January passes
                // because month is checked with >= 0.
                if(year > 0 && month >= 0 && day > 0){
                    datePickerFragment.setDay(day);
                    datePickerFragment.setMonth(month);
                    datePickerFragment.setYear(year);
                }
                datePickerFragment.show(activity.getSupportFragmentManager(), TAG);
            }
        };
    }

    /**
     * Sets customField and registers this object as its listener, which the tap handler and picker
     * callbacks rely on. Returns the inflated row for the caller to add.
     */
    public View render(final CustomField customField) {
        this.customField = customField;
        this.customField.setListener(this);
        // Rendering label
        String customFieldLabel = Utils.assign(this.customField.getDisplayName(), this.activity.getString(R.string.custom_fields_text));
        this.tvCustomFieldLabel.setText(customFieldLabel);
        // Rendering value
        String fieldData = Utils.assign(this.customField.getFleet_data(), this.customField.getData());
        // The required mark shows only for an in-progress task whose mandatory field has no value
        // yet; a successful save hides it again.
        tvRequired.setVisibility(task.isInProgress() && customField.isMandatory() && fieldData.isEmpty() ? View.VISIBLE : View.GONE);
        tvCustomFieldValue.setText(fieldData);
        currentDate = fieldData;

        // Parse month, day and year out of the stored date
        if(currentDate.contains("/") && (currentDate.length() - currentDate.replaceAll("/", "").length() == 2)){
            String[] dateParts = currentDate.split("/");
            month = Utils.toInt(dateParts[0]) - 1;
            day = Utils.toInt(dateParts[1]);
            year = Utils.toInt(dateParts[2]);
        }
        // Only the Date-Time type reads the time back: the text after the first space is split at
        // ':' into hour and minute. A value without a space throws ArrayIndexOutOfBoundsException,
        // which is caught and leaves hour and minute unchanged.
        if(customField.getData_type().equals("Date-Time") && currentDate.contains(":")){
            try {
                String[] hoursAndMinute = currentDate.split(" ")[1].split(":");
                hour = Utils.toInt(hoursAndMinute[0]);
                minute = Utils.toInt(hoursAndMinute[1]);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // A read-only field or a non-editable task gets a lock icon and no click listener, so no
        // picker can open; an empty value is shown as a dash.
        boolean readOnly = this.customField.isReadOnly() || !task.isEditable();
        if(readOnly){
            if(Utils.assign(customField.getFleet_data(), customField.getData()).trim().isEmpty()){
                tvCustomFieldValue.setText("-");
            }
            this.imgLock.setVisibility(View.VISIBLE);
        }else{
            this.rootCustomFieldCalendar.setOnClickListener(getListener());
        }

        return this.view;
    }

    /**
     * Takes the formatted text to save. When caching applies, the value is stored locally at once;
     * otherwise it is posted with the task's job id and the device location, and the progress bar
     * shows until the response.
     */
    private void performSaveAction(final String date) {
        if(AppManager.getInstance().isCachingRequired(activity)) {
            updateCfAndDb(date);
            return;
        }
        this.vProgress.setVisibility(View.VISIBLE);
        this.event = Constants.ActionEvent.UPDATING;

        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", this.customField.getLabel())
                .add("data", date)
                .add("job_id", task.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(this.activity))
                .add("lng", LocationUtils.getLONGITUDE(this.activity))
                .build();

        RestClient.getApiInterface(activity).updateCustomFields(params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false,true) {
            @Override
            public void success(CommonResponse commonResponse) {
                event = Constants.ActionEvent.SUCCESSFUL;
                // Only after the server accepts does the model and currentDate take the new value;
                // RealmOperations then updates the stored task if one exists.
                customField.setFleet_data(date);
                customField.setNeedsUpdate(false);
                vProgress.setVisibility(View.INVISIBLE);

                // Reattaches the tap handler that onDateSet or onTimeSet removed before the save.
                rootCustomFieldCalendar.setOnClickListener(getListener());
                RealmOperations.updateTaskIfExist(activity, task);
                currentDate = date;

                tvRequired.setVisibility(View.GONE);
            }

            @Override
            public void failure(APIError error) {
                // Status codes for which caching applies turn the failure into a local save
                // reported as SUCCESSFUL; any other failure restores the previous text and reports
                // FAILED.
                if(AppManager.getInstance().isCachingRequired(activity,error.getStatusCode())){
                    event = Constants.ActionEvent.SUCCESSFUL;
                    updateCfAndDb(date);
                }else {
                    event = Constants.ActionEvent.FAILED;
                    tvCustomFieldValue.setText(currentDate);
                }
                rootCustomFieldCalendar.setOnClickListener(getListener());
                vProgress.setVisibility(View.INVISIBLE);
            }
        });
    }
    /**
     * Marks the field as saved and pending sync with a local timestamp, and persists the task.
     * The value travels with the task data instead of this request.
     */
    private void updateCfAndDb(String date){
        event = Constants.ActionEvent.SUCCESSFUL;
        currentDate = date;
        customField.setFleet_data(date);
        customField.setNeedsUpdate(false);
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        // This path also ends a save started from a picker callback, so it too must reattach the
        // tap handler.
        rootCustomFieldCalendar.setOnClickListener(getListener());
        RealmOperations.updateRealmDatabase(activity, task);
    }
    @Override
    public Constants.ActionEvent getStatus() {
        return this.event;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        rootCustomFieldCalendar.setEnabled(true);
        String dataType = customField.getData_type();

        if (dataType.equals("Date-Time") ||
                dataType.equals("Datetime-Past") ||
                dataType.equals("Datetime-Future")) {
            if (view.isShown()) {
                showTimePicker();
            }
        } else {
            // ++month changes only the local parameter to 1-based for display, while this.month
            // stays 0-based; month 2 and day 7 give 3/7/ followed by the year.
            String date = (++month) + "/" + day + "/" + year;
            // On API 21 and 22 the range is checked again by hand. A rejected pick comes back as
            // currentDate, which the equality check below then skips.
            if(UIManager.DEVICE_API_LEVEL == Build.VERSION_CODES.LOLLIPOP || UIManager.DEVICE_API_LEVEL == Build.VERSION_CODES.LOLLIPOP_MR1){
                date = getSelectedDateInLollipopDevices();
            }


            Log.e(TAG,date);
            tvCustomFieldValue.setText(date);
            // An unchanged value sends no request and leaves the tap handler attached.
            if (date.equals(currentDate)){
                return;
            }
            // The listener stays removed until the save ends; every save path reattaches it.
            rootCustomFieldCalendar.setOnClickListener(null);
            performSaveAction(date);
        }

    }

    // Lollipop date pickers do not enforce min/max dates, so the selection is checked here
    public String getSelectedDateInLollipopDevices(){
        Date taskDate = activity.getCurrentTask().getOnlyDateOfTask();

        Calendar taskCalendar = Calendar.getInstance();
        taskCalendar.setTime(taskDate);
        String date = (month + 1) + "/" + day + "/" + year;
        // Dates compare whole, as yyyymmdd numbers (months 0-based on both sides).
        int picked = year * 10000 + month * 100 + day;
        int taskDay = taskCalendar.get(Calendar.YEAR) * 10000 + taskCalendar.get(Calendar.MONTH) * 100 + taskCalendar.get(Calendar.DAY_OF_MONTH);

        switch (customField.getData_type()) {
            case "Date-Past":
                if (picked > taskDay) {
                    date = currentDate;
                    Utils.snackBar(activity, "Please select past date", tvCustomFieldLabel, 0);
                }
                break;
            case "Date-Future":
                if (picked < taskDay) {
                    date = currentDate;
                    Utils.snackBar(activity, "Please select future date", tvCustomFieldLabel, 0);
                }
                break;
            case "Date-Today":
                // Compares each part directly, which gives the same result as picked == taskDay.
                if(!(year == taskCalendar.get(Calendar.YEAR) && month == taskCalendar.get(Calendar.MONTH) && day == taskCalendar.get(Calendar.DAY_OF_MONTH))){
                    date = currentDate;
                    Utils.snackBar(activity, "Please select today date", tvCustomFieldLabel, 0);
                }
                break;

        }
        return date;
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        Log.i("Hour", "==" + hour);
        Log.i("Hour", "==" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        Log.i("Data type", "==" + customField.getData_type());
        // The picked date and time are checked, to the minute, against the device clock at this
        // moment. A rejection restores the shown text, shows a message and saves nothing.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        // Cloning the trimmed now gives picked zero seconds too, so a pick in the current minute
        // equals now and passes both the past check and the future check.
        Calendar picked = (Calendar) now.clone();
        picked.set(this.year, this.month, this.day, this.hour, this.minute);
        switch (customField.getData_type()) {
            case "Datetime-Past":
                if (picked.after(now)) {
                    tvCustomFieldValue.setText(currentDate);
                    Utils.snackBar(activity, "Please select past date time", tvCustomFieldLabel, 0);
                    return;
                }
                break;
            case "Datetime-Future":
                if (picked.before(now)) {
                    tvCustomFieldValue.setText(currentDate);
                    Utils.snackBar(activity, "Please select future date time", tvCustomFieldLabel, 0);
                    return;
                }
                break;

        }

        // The saved text is M/D/Y, a space, then the time from getTimeIn12Hours; render reads the
        // time back only from the part after the space.
        String timeString = DateUtils.getInstance().getTimeIn12Hours(hour, minute);
        String date = (this.month + 1) + "/" + day + "/" + year;
        tvCustomFieldValue.setText(date + " " + timeString);
        Log.e(TAG, timeString);
        // An unchanged value sends no request and the tap handler stays attached.
        if ((date + " " + timeString).equals(currentDate)){
            return;
        }
        rootCustomFieldCalendar.setOnClickListener(null);
        performSaveAction(date + " " + timeString);

    }

    @Override
    public void reflect(CustomField customField) {
        this.customField = customField;
    }

    @Override
    public Object getView() {
        return this;
    }
    /**
     * Presets the picker to the last hour and minute only when both are above zero; a stored
     * minute of 0, for example, leaves the picker on its own default.
     */
    public void showTimePicker(){

        TimePickerFragment timePickerFragment = new TimePickerFragment();
        timePickerFragment.setListener(this);
        if(hour > 0 && minute > 0) {
            timePickerFragment.setHour(hour);
            timePickerFragment.setMinute(minute);
        }
        timePickerFragment.show(activity.getSupportFragmentManager(), TAG);
    }
}
