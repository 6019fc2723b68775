package com.obvalin.model;

/**
 * One item of a "Checklist" custom field: its text and whether it is checked.
 */
public class CustomFieldCheckListItem {

    private String value;
    private boolean check;

    public String getValue() {
        return value;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
