/*
 * Describes one column of a "Table" custom field as parsed from JSON; its mandatory and editable
 * flags are ints where only 1 reads as true.
 */
package com.obvalin.model.subtask;

/**
 * A column of a "Table" custom field.
 */
public class Head {

    private String label;
    private String type;
    private int mandatory;
    private int editable;

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMandatory() {
        return mandatory == 1;
    }

    public boolean isEditable() {
        return editable == 1;
    }
}
