package com.obvalin.model;

import java.util.List;

/**
 * The tasks offered to the agent, one inner list per linked group.
 */
public class NewTaskData {

    private List<List<NewTask>> new_tasks;

    public List<List<NewTask>> getNewTasks() {
        return new_tasks;
    }

    public void setNewTasks(List<List<NewTask>> new_tasks) {
        this.new_tasks = new_tasks;
    }
}
