package com.obvalin.model;

/**
 * One of the task's optional parts (notes, barcode, images, signature, images_caption, arrived,
 * confirm), as the server configures it: shown or not, and mandatory or not.
 */
public class AppOptionalField {

    private String label;
    private int value;
    private int required;

    public String getLabel() {
        return label;
    }

    public boolean isShow() {
        return value == 1;
    }

    public boolean isMandatory() {
        return required == 1;
    }
}
