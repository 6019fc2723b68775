package com.obvalin.model;

import android.content.Context;
import android.text.format.DateFormat;

import com.obvalin.appdata.Constants;
import com.obvalin.utility.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One task assigned to the agent, as the server gives it.
 */
public class Task extends GsonParcelable {

    public static final Creator<Task> CREATOR = creator(Task.class);

    private String job_id;
    private String job_status;
    private int job_type;
    private String job_address;
    private String customer_username;
    private String job_pickup_datetime;

    public String getJob_id() {
        return job_id;
    }

    public String getJobAddress() {
        return job_address;
    }

    public String getCustomerName() {
        return customer_username;
    }

    public Constants.TaskStatus getTaskStatus() {
        return Constants.TaskStatus.get(Utils.toInt(job_status));
    }

    public void setJob_status(String job_status) {
        this.job_status = job_status;
    }

    public Constants.TaskType getTaskType() {
        return job_type == Constants.TaskType.DELIVERY.value ? Constants.TaskType.DELIVERY : Constants.TaskType.PICK_UP;
    }

    /**
     * The date part of job_pickup_datetime ("yyyy-MM-dd").
     */
    public String getDateAsString() {
        return job_pickup_datetime == null ? "" : job_pickup_datetime.split(" ")[0];
    }

    /**
     * The time of day of the task, as the device shows times.
     */
    public String getTimeOfTask(Context context) {
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .parse(job_pickup_datetime);
            return DateFormat.getTimeFormat(context).format(date);
        } catch (Exception e) {
            return "";
        }
    }
}
