package com.obvalin.model;

/**
 * One entry of a task's history: a status change, or a note, barcode, image or signature added
 * to the task. For images and signatures the description is the picture's URL or local path.
 */
public class TaskHistory {

    private String id;
    private String type;
    private String description;
    /**
     * The caption of an image.
     */
    private String extra_fields;
    private String creation_datetime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type == null ? "" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExtra_fields() {
        return extra_fields;
    }

    public void setExtra_fields(String extra_fields) {
        this.extra_fields = extra_fields;
    }

    public void setCreation_datetime(String creation_datetime) {
        this.creation_datetime = creation_datetime;
    }
}
