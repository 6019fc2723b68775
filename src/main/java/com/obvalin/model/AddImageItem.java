/*
 * An image attached to a task: its path or URL, caption, server id and upload state. It is built
 * from a TaskHistory entry and turned back into an "image_added" entry, with the image kept in
 * description and the caption in extra_fields.
 */
package com.obvalin.model;

import com.obvalin.appdata.Constants;

/**
 * An image of the task: its path or URL, caption, the server's id and its upload state.
 */
public class AddImageItem {

    private String image;
    private String captions;
    private String id;
    /**
     * The upload state starts as NONE and is not carried into or out of TaskHistory.
     */
    private Constants.ActionEvent event = Constants.ActionEvent.NONE;

    public AddImageItem() {
    }

    public AddImageItem(TaskHistory taskHistory) {
        image = taskHistory.getDescription();
        captions = taskHistory.getExtra_fields();
        id = taskHistory.getId();
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCaptions() {
        // A missing caption reads as "", yet toTaskHistory copies the raw field, so null passes
        // through there.
        return captions == null ? "" : captions;
    }

    public void setCaptions(String captions) {
        this.captions = captions;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Constants.ActionEvent getEvent() {
        return event;
    }

    public void setEvent(Constants.ActionEvent event) {
        this.event = event;
    }

    /**
     * The "image_added" history entry of this image.
     */
    public TaskHistory toTaskHistory() {
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setId(id);
        taskHistory.setType("image_added");
        taskHistory.setDescription(image);
        taskHistory.setExtra_fields(captions);
        return taskHistory;
    }
}
