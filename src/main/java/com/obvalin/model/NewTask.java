package com.obvalin.model;

/**
 * A task offered to the agent, to accept or reject with the rest of its linked group.
 */
public class NewTask {

    private String job_id;
    private String job_address;
    private String job_pickup_datetime;
    private int job_type;
    private int just_now;
    private long time_left_in_seconds;
    private int linkedLineStatus;
    private int parentJobID;
    private long parentJobTimer;

    public String getJob_id() {
        return job_id;
    }

    public String getJob_address() {
        return job_address;
    }

    public String getJob_pickup_datetime() {
        return job_pickup_datetime;
    }

    public int getJob_type() {
        return job_type;
    }

    /**
     * 1 when the offer has just come in.
     */
    public int getJust_now() {
        return just_now;
    }

    public long getTime_left_in_seconds() {
        return time_left_in_seconds;
    }

    public int getLinkedLineStatus() {
        return linkedLineStatus;
    }

    public void setLinkedLineStatus(int linkedLineStatus) {
        this.linkedLineStatus = linkedLineStatus;
    }

    /**
     * The job id of the group's first task, which stands for the group.
     */
    public int getParentJobID() {
        return parentJobID;
    }

    public void setParentJobID(int parentJobID) {
        this.parentJobID = parentJobID;
    }

    public long getParentJobTimer() {
        return parentJobTimer;
    }

    public void setParentJobTimer(long parentJobTimer) {
        this.parentJobTimer = parentJobTimer;
    }
}
