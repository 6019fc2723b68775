package com.obvalin.model.subtask;

/**
 * A cell of a "Table" custom field: its value under its column's label, and the agent's edit
 * (null while not edited).
 */
public class Body {

    private String val;
    private String head;
    private String updatedValue;
    private transient boolean editable;

    public String getVal(String defaultValue) {
        return val == null ? defaultValue : val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
