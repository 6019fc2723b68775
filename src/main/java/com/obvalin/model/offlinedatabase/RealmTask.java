package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * The offline copy of one task: its JSON, under its job id and its date ("yyyy-MM-dd").
 */
public class RealmTask extends RealmObject {

    private String taskId;
    private String date;
    private String task;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }
}
