package com.obvalin.model;

import java.util.ArrayList;

/**
 * The parts of a task kept under its "fields": custom fields, reference images and extras.
 */
public class TaskFields {

    private ArrayList<CustomField> custom_field;
    private ArrayList<String> ref_images;
    private Extras extras;

    /**
     * May be null or empty.
     */
    public ArrayList<CustomField> getCustom_field() {
        return custom_field;
    }

    public ArrayList<String> getRef_images() {
        return ref_images;
    }

    public Extras getExtras() {
        return extras;
    }

    public void setExtras(Extras extras) {
        this.extras = extras;
    }
}
