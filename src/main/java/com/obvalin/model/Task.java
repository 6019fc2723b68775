/*
 * Holds one task as parsed from the server's JSON and carried between screens as a Parcelable. It
 * works out the task's workflow from the raw job_status string: getTaskStatus parses it on each
 * call, getNextPositiveStatus and getNextNegativeStatus pick the next step, actionText turns that
 * step into a button label, and the is...Option checks test the backward step. Optional parts are
 * looked up by label in app_optional_fields, and the "arrived" part changes both the forward chain
 * and when the task is editable. The lazy getters create empty fields and history so callers never
 * get null, and absorb copies another instance's state into this one by reflection.
 */
package com.obvalin.model;

import android.content.Context;
import android.text.format.DateFormat;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.structure.ResponsiveList;
import com.obvalin.utility.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One task assigned to the agent, as the server gives it.
 */
public class Task extends GsonParcelable {

    /**
     * Android's Parcelable contract needs a public static CREATOR field to rebuild Task objects
     * from a Parcel.
     */
    public static final Creator<Task> CREATOR = creator(Task.class);

    private String job_id;
    /**
     * Kept as the server's string and parsed on every getTaskStatus call, so setJob_status takes
     * effect at once in every status check below.
     */
    private String job_status;
    /**
     * Only DELIVERY's value is checked, so any other value, including 0 when the JSON lacks it,
     * reads as PICK_UP.
     */
    private int job_type;
    private String job_address;
    private String customer_username;
    private String job_pickup_datetime;
    private String job_description;
    private String customer_phone;
    /**
     * When the JSON lacks the coordinates, these stay 0.0 and getLatLng returns (0, 0).
     */
    private double job_latitude;
    private double job_longitude;
    private String fare;
    private float customer_rating;
    private String tags;
    private int related_job_type;
    private int related_job_count;
    private String pickup_delivery_relationship;
    private String pickup_job_id;
    private String delivery_job_id;
    private String driver_job_total;
    private String customer_job_total;
    /**
     * This flag, has_slider and has_masking are ints where only 1 means true; 0 or any other value
     * reads as false.
     */
    private int is_rating_comment_enabled;
    private int has_slider;
    private int has_masking;
    private int created_by;
    private String order_id;
    private ArrayList<AppOptionalField> app_optional_fields;
    private TaskFields fields;
    private ResponsiveList<TaskHistory> task_history;

    public String getJob_id() {
        return job_id;
    }

    public String getJobAddress() {
        return job_address;
    }

    public String getCustomerName() {
        return customer_username;
    }

    public Constants.TaskStatus getTaskStatus() {
        return Constants.TaskStatus.get(Utils.toInt(job_status));
    }

    public void setJob_status(String job_status) {
        this.job_status = job_status;
    }

    public Constants.TaskType getTaskType() {
        return job_type == Constants.TaskType.DELIVERY.value ? Constants.TaskType.DELIVERY : Constants.TaskType.PICK_UP;
    }

    /**
     * The date part of job_pickup_datetime ("yyyy-MM-dd").
     */
    public String getDateAsString() {
        // Takes the text before the first space; a value without a space comes back whole, and
        // null gives "".
        return job_pickup_datetime == null ? "" : job_pickup_datetime.split(" ")[0];
    }

    /**
     * The time of day of the task, as the device shows times.
     */
    public String getTimeOfTask(Context context) {
        try {
            // Locale.US keeps the digits parsing the same under any device locale; a null or
            // malformed string throws and is caught below.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .parse(job_pickup_datetime);
            // getTimeFormat follows the device's 12- or 24-hour setting.
            return DateFormat.getTimeFormat(context).format(date);
        } catch (Exception e) {
            return "";
        }
    }

    public String getJob_description() {
        return job_description;
    }

    public String getFare() {
        return fare;
    }

    public float getCustomer_rating() {
        return customer_rating;
    }

    public String getTags() {
        return tags;
    }

    /**
     * The status's name, e.g. "Started".
     */
    public int getTaskStatusDescription() {
        // Returns a string resource id, not text.
        return getTaskStatus().passiveResourceId;
    }

    /**
     * Forward: assigned, accepted, started, arrived (when the task has that step), successful.
     * NONE once completed.
     */
    public Constants.TaskStatus getNextPositiveStatus() {
        // Example: a STARTED task whose "arrived" part is shown goes to ARRIVED; without it, the
        // chain skips straight to SUCCESSFUL. ACKNOWLEDGED moves on to STARTED just like ACCEPTED,
        // and any status not listed here gives NONE.
        switch (getTaskStatus()) {
            case ASSIGNED:
                return Constants.TaskStatus.ACCEPTED;
            case ACCEPTED:
            case ACKNOWLEDGED:
                return Constants.TaskStatus.STARTED;
            case STARTED:
                return hasArriveOption() ? Constants.TaskStatus.ARRIVED : Constants.TaskStatus.SUCCESSFUL;
            case ARRIVED:
                return Constants.TaskStatus.SUCCESSFUL;
            default:
                return Constants.TaskStatus.NONE;
        }
    }

    /**
     * Back: an assigned task is declined, one not yet at its place is cancelled, one at its place
     * (editable) fails. NONE once completed.
     */
    public Constants.TaskStatus getNextNegativeStatus() {
        // Checked first so the four finished statuses never lead anywhere.
        if (isCompleted()) {
            return Constants.TaskStatus.NONE;
        }
        if (getTaskStatus() == Constants.TaskStatus.ASSIGNED) {
            return Constants.TaskStatus.DECLINED;
        }
        // Examples: ACCEPTED is not editable, so CANCELED; ARRIVED gives FAILED; STARTED gives
        // FAILED without an arrive step and CANCELED with one.
        return isEditable() ? Constants.TaskStatus.FAILED : Constants.TaskStatus.CANCELED;
    }

    public int getNextPositiveStatusText() {
        return actionText(getNextPositiveStatus());
    }

    public int getNextNegativeStatusText() {
        return actionText(getNextNegativeStatus());
    }

    /**
     * Maps a status to a button label resource; NONE and every unlisted status get R.string.empty,
     * which gives the button a blank label.
     */
    private static int actionText(Constants.TaskStatus status) {
        switch (status) {
            case ACCEPTED:
                return R.string.action_accept;
            case STARTED:
                return R.string.action_start;
            case ARRIVED:
                return R.string.action_arrive;
            case SUCCESSFUL:
                return R.string.action_complete;
            case DECLINED:
                return R.string.action_decline;
            case CANCELED:
                return R.string.action_cancel;
            case FAILED:
                return R.string.action_fail;
            default:
                return R.string.empty;
        }
    }

    public int getRelatedTaskText() {
        return R.string.related_tasks_text;
    }

    /**
     * Constants.RelatedTaskType: SINGLE (0) for a task without related tasks.
     */
    public int getRelated_job_type() {
        return related_job_type;
    }

    public int getRelated_job_count() {
        return related_job_count;
    }

    public String getDriverJobTotal() {
        return driver_job_total;
    }

    public void setDriver_job_total(String driver_job_total) {
        this.driver_job_total = driver_job_total;
    }

    public String getCustomerJobTotal() {
        return customer_job_total;
    }

    public boolean isRatingAndCommentEnable() {
        return is_rating_comment_enabled == 1;
    }

    /**
     * Never null.
     */
    public TaskFields getFields() {
        // The created object is stored, so changes made through it, such as setExtras, stay with
        // the task.
        if (fields == null) {
            fields = new TaskFields();
        }
        return fields;
    }

    public boolean hasReferenceImages() {
        // False when the list is null as well as when it is empty.
        return getFields().getRef_images() != null && !getFields().getRef_images().isEmpty();
    }

    public boolean hasCustomFields() {
        return getFields().getCustom_field() != null && !getFields().getCustom_field().isEmpty();
    }

    /**
     * Never null.
     */
    public ResponsiveList<TaskHistory> getTask_history() {
        // Stored once created, so entries added to the returned list stay with the task.
        if (task_history == null) {
            task_history = new ResponsiveList<>();
        }
        return task_history;
    }

    /**
     * The optional part under this key, or null when the task has none.
     */
    public AppOptionalField getAppOptionalField(String key) {
        if (app_optional_fields != null) {
            for (AppOptionalField field : app_optional_fields) {
                // Calling equals on key means a null key throws; when labels repeat, the first
                // match wins.
                if (key.equals(field.getLabel())) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * True when the task has the optional part and shows it.
     */
    public boolean hasAppOptionalField(String key) {
        AppOptionalField field = getAppOptionalField(key);
        // A part that is present but not shown counts as absent.
        return field != null && field.isShow();
    }

    public boolean hasNotes() {
        return hasAppOptionalField("notes");
    }

    public boolean hasBarcode() {
        return hasAppOptionalField("barcode");
    }

    public boolean hasImages() {
        return hasAppOptionalField("images");
    }

    public boolean hasSignature() {
        return hasAppOptionalField("signature");
    }

    public boolean hasImagesCaption() {
        return hasAppOptionalField("images_caption");
    }

    /**
     * Whether the agent reports arriving at the place before completing.
     */
    public boolean hasArriveOption() {
        return hasAppOptionalField("arrived");
    }

    public boolean isInProgress() {
        // The "arrived" step still counts as in progress.
        return getTaskStatus() == Constants.TaskStatus.STARTED || getTaskStatus() == Constants.TaskStatus.ARRIVED;
    }

    public boolean isCompleted() {
        // These four are the finished statuses that getNextNegativeStatus treats as having no next
        // step.
        switch (getTaskStatus()) {
            case SUCCESSFUL:
            case FAILED:
            case CANCELED:
            case DECLINED:
                return true;
            default:
                return false;
        }
    }

    public boolean isSuccessful() {
        return getTaskStatus() == Constants.TaskStatus.SUCCESSFUL;
    }

    /**
     * Notes, images, barcodes, signature and field values may be added once the agent is at the
     * place: arrived, or started when the task has no arrive step.
     */
    public boolean isEditable() {
        // Example: a STARTED task with the "arrived" part is not editable until it reaches
        // ARRIVED.
        return getTaskStatus() == Constants.TaskStatus.ARRIVED
                || (getTaskStatus() == Constants.TaskStatus.STARTED && !hasArriveOption());
    }

    /**
     * Whether the task's extras hold an invoice.
     */
    public boolean hasInvoice(Context context) {
        // Extras present but with a null or empty invoice_html counts as no invoice.
        Extras extras = getFields().getExtras();
        return extras != null && extras.getInvoice_html() != null && !extras.getInvoice_html().isEmpty();
    }

    public boolean hasSliders() {
        return has_slider == 1;
    }

    public boolean isDecline() {
        return getNextNegativeStatus() == Constants.TaskStatus.DECLINED;
    }

    /**
     * True when the task can't be failed now.
     */
    public boolean isFailedOption() {
        // Example: an ARRIVED task can be failed, so false; an ACCEPTED one gives CANCELED, so
        // true.
        return getNextNegativeStatus() != Constants.TaskStatus.FAILED;
    }

    /**
     * True when the task can't be cancelled now.
     */
    public boolean isCancelOption() {
        // Example: an ACCEPTED task gives CANCELED, so false; ARRIVED gives FAILED, so true.
        return getNextNegativeStatus() != Constants.TaskStatus.CANCELED;
    }

    public boolean isNegativeButtonEnable() {
        // False both for finished tasks and for any other case where getNextNegativeStatus gives
        // NONE.
        return getNextNegativeStatus() != Constants.TaskStatus.NONE;
    }

    /**
     * Never null.
     */
    public String getPhoneNumber() {
        return Utils.assign(customer_phone);
    }

    /**
     * Calls go through the server's masked number instead of the customer's.
     */
    public boolean hasMasking() {
        return has_masking == 1;
    }

    public int getCreated_by() {
        return created_by;
    }

    public String getOrder_id() {
        return order_id;
    }

    public LatLng getLatLng() {
        // Builds a new LatLng on each call.
        return new LatLng(job_latitude, job_longitude);
    }

    public int getMarkerIcon() {
        return R.drawable.ic_task_marker;
    }

    public int getSelectedMarkerIcon() {
        return R.drawable.ic_task_marker_selected;
    }

    /**
     * The key shared by a task and its related tasks.
     */
    public String getPickupDeliveryRelationship() {
        return pickup_delivery_relationship;
    }

    public boolean hasPickup() {
        // An empty id counts as having no pickup; hasDelivery below applies the same rule.
        return !Utils.assign(pickup_job_id).isEmpty();
    }

    public boolean hasDelivery() {
        return !Utils.assign(delivery_job_id).isEmpty();
    }

    public String getPickupJobId() {
        return pickup_job_id;
    }

    public String getDelivery_job_id() {
        return delivery_job_id;
    }

    /**
     * Takes every value of the other copy of this task.
     */
    public void absorb(Task other) {
        // getDeclaredFields lists only Task's own fields, not those of GsonParcelable; static ones
        // such as CREATOR are skipped. References are copied as they are, so afterwards both tasks
        // share the same lists and field objects.
        for (Field field : Task.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                try {
                    // Needed because every instance field here is private.
                    field.setAccessible(true);
                    field.set(this, field.get(other));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Midnight (local time) of the task's day.
     */
    public Date getOnlyDateOfTask() {
        try {
            // Parses in the device's default time zone, which gives that day's local midnight.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(getDateAsString());
        } catch (Exception e) {
            // On a parse failure this returns the current moment, with its time of day, not
            // midnight.
            return new Date();
        }
    }
}
