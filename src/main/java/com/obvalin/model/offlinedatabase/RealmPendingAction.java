package com.obvalin.model.offlinedatabase;

import io.realm.RealmObject;

/**
 * A change made offline, waiting to be sent to the server; order gives the order they were made
 * in. By type: "job_status" (status, reason, data = the custom fields JSON or null),
 * "custom_field" and "table_field" (label, data), "image_added" (filePath, data = caption),
 * "signature_image_added" and "signature_image_updated" (filePath, serverId = the stored
 * signature's id). lat and lng are where the change was made.
 */
public class RealmPendingAction extends RealmObject {

    public long order;
    public String type;
    public String jobId;
    public int status;
    public String reason;
    public String label;
    public String data;
    public String filePath;
    public String serverId;
    public String text;
    public String lat;
    public String lng;
}
