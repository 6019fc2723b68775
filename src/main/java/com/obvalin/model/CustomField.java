package com.obvalin.model;

import com.obvalin.appdata.Constants;
import com.obvalin.utility.Utils;

/**
 * A field of a task's or a sign-up template, with the agent's value. The view that edits it
 * registers itself as the listener, through which the field reports its save state and its view.
 */
public class CustomField extends GsonParcelable {

    public static final Creator<CustomField> CREATOR = creator(CustomField.class);

    /**
     * app_side: how the agent's app may treat the field.
     */
    private static final int READ_ONLY = 0;
    private static final int HIDDEN = 2;

    private String label;
    private String display_name;
    private String data_type;
    private String data;
    private String fleet_data;
    private String required;
    private int app_side = 1;
    private String updatedValue;
    private String updatedTimestamp;
    private boolean needsUpdate;
    private boolean needsSync;
    private transient Listener listener;

    public String getLabel() {
        return label;
    }

    public String getDisplayName() {
        return display_name;
    }

    public String getData_type() {
        return data_type;
    }

    /**
     * The template's value: the default, or the options and items of lists and tables.
     */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The agent's value.
     */
    public String getFleet_data() {
        return fleet_data;
    }

    public void setFleet_data(String fleet_data) {
        this.fleet_data = fleet_data;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }

    public void setUpdatedTimestamp(String updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }

    public boolean needsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    public boolean isMandatory() {
        return "1".equals(required);
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public int getApp_side() {
        return app_side;
    }

    public void setApp_side(int app_side) {
        this.app_side = app_side;
    }

    public boolean isShow() {
        return app_side != HIDDEN;
    }

    public boolean isReadOnly() {
        return app_side == READ_ONLY;
    }

    /**
     * A mandatory field without a value, or one whose save has not gone through.
     */
    public boolean isInComplete() {
        Constants.ActionEvent status = getStatus();
        if (status == Constants.ActionEvent.UPDATING || status == Constants.ActionEvent.UPLOADING
                || status == Constants.ActionEvent.FAILED) {
            return true;
        }
        String value = Utils.assign(updatedValue, "", Utils.assign(fleet_data, data));
        return isMandatory() && value.trim().isEmpty();
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The save state that the field's view reports; null without a view.
     */
    public Constants.ActionEvent getStatus() {
        return listener == null ? null : listener.getStatus();
    }

    public Object getView() {
        return listener == null ? null : listener.getView();
    }

    public interface Listener {

        Constants.ActionEvent getStatus();

        void reflect(CustomField customField);

        Object getView();
    }
}
