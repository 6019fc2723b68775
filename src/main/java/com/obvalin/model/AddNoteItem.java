package com.obvalin.model;

/**
 * A note on the task screen: new (no id yet) or taken from the task's history.
 */
public class AddNoteItem {

    private final String note;
    private String id;

    public AddNoteItem(String note) {
        this.note = note;
    }

    public AddNoteItem(TaskHistory taskHistory) {
        this(taskHistory.getDescription() == null ? "" : taskHistory.getDescription());
        id = taskHistory.getId();
    }

    public String getNote() {
        return note;
    }

    /**
     * The server's id of the saved note; null while unsaved.
     */
    public String getId() {
        return id;
    }
}
