package com.obvalin.database;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Dependencies;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.offlinedatabase.RealmPendingAction;
import com.obvalin.model.offlinedatabase.RealmTask;
import com.obvalin.retrofit2.ApiInterface;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The offline store on Realm: the copy of each task worked on offline, and the changes made
 * offline (pending actions), sent to the server in the order they were made once back online.
 */
public class RealmOperations {

    private static final String TAG = "RealmOperations";
    private static final String JOB_STATUS = "job_status";
    private static final String CUSTOM_FIELD = "custom_field";
    private static final String TABLE_FIELD = "table_field";

    /**
     * The store whose pending actions are being sent, so that a second sync does not send them
     * again meanwhile.
     */
    private static Realm syncing;

    public static Realm getRealmInstance(Context context) {
        Realm.init(context);
        return Realm.getDefaultInstance();
    }

    /**
     * Stores the task's JSON under its job id and date, in place of an earlier copy. The values of
     * its custom fields flagged for sync (needsSync) are queued, as they travel with the task.
     */
    public static void updateRealmDatabase(Context context, Task task) {
        save(context, task, true);
    }

    /**
     * Replaces the stored copy of the task, when there is one.
     */
    public static void updateTaskIfExist(Context context, Task task) {
        save(context, task, false);
    }

    private static void save(Context context, Task task, boolean insert) {
        String json = new Gson().toJson(task);
        getRealmInstance(context).executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<RealmTask> stored = realm.where(RealmTask.class).equalTo("taskId", task.getJob_id()).findAll();
                if (!insert && stored.isEmpty()) {
                    return;
                }
                RealmTask realmTask = stored.isEmpty() ? realm.copyToRealm(new RealmTask()) : stored.get(0);
                realmTask.setTaskId(task.getJob_id());
                realmTask.setDate(task.getDateAsString());
                realmTask.setTask(json);
                if (insert) {
                    queueFieldsToSync(context, realm, task.getJob_id(), JsonParser.parseString(json));
                }
            }
        });
    }

    /**
     * Queues the value of each custom field in the task's JSON that is flagged for sync; a value
     * of the same field still waiting takes the new one and keeps its place in the order.
     */
    private static void queueFieldsToSync(Context context, Realm realm, String jobId, JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                queueFieldsToSync(context, realm, jobId, item);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("needsSync") && object.get("needsSync").getAsBoolean() && object.has("label")) {
                String label = object.get("label").getAsString();
                RealmPendingAction action = waitingOrQueued(context, realm, realm.where(RealmPendingAction.class)
                        .equalTo("type", CUSTOM_FIELD).equalTo("jobId", jobId).equalTo("label", label), CUSTOM_FIELD, jobId);
                action.label = label;
                action.data = object.has("fleet_data") ? object.get("fleet_data").getAsString() : "";
                return;
            }
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                queueFieldsToSync(context, realm, jobId, entry.getValue());
            }
        }
    }

    /**
     * Queues a status change; customFieldsJson is the JSON array of the fields sent with it, or
     * "null".
     */
    public static void insertPendingAction(Context context, String jobId, String customFieldsJson, int status, String reason) {
        getRealmInstance(context).executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmPendingAction action = queue(context, realm, JOB_STATUS, jobId);
                action.status = status;
                action.reason = reason;
                action.data = "null".equals(customFieldsJson) ? null : customFieldsJson;
            }
        });
    }

    /**
     * Queues an image of the task (type "image_added") with its caption; id is the server's id,
     * empty for a new image.
     */
    public static void insertImage(Context context, String id, String type, String jobId, String filePath, String text, String caption) {
        getRealmInstance(context).executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmPendingAction action = queue(context, realm, type, jobId);
                action.serverId = TextUtils.isEmpty(id) ? null : id;
                action.filePath = filePath;
                action.text = text;
                action.data = caption;
            }
        });
    }

    /**
     * Queues the task's signature, or replaces the file of its signature of the same type still
     * waiting; id is the stored signature's id, empty for a new one.
     */
    public static void updateSignature(Context context, String type, String jobId, String filePath, String id) {
        getRealmInstance(context).executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmPendingAction action = waitingOrQueued(context, realm, realm.where(RealmPendingAction.class)
                        .equalTo("type", type).equalTo("jobId", jobId), type, jobId);
                action.serverId = TextUtils.isEmpty(id) ? null : id;
                action.filePath = filePath;
                action.text = "";
            }
        });
    }

    /**
     * Queues the table field's data (its rows' JSON) in place of its data still waiting;
     * lat and lng, when empty, are where the device is now.
     */
    public static void updateSubTask(Context context, String label, String jobId, String data, String lat, String lng) {
        getRealmInstance(context).executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                deleteQueued(realm, TABLE_FIELD, jobId, label);
                RealmPendingAction action = queue(context, realm, TABLE_FIELD, jobId);
                action.label = label;
                action.data = data;
                action.lat = TextUtils.isEmpty(lat) ? action.lat : lat;
                action.lng = TextUtils.isEmpty(lng) ? action.lng : lng;
            }
        });
    }

    public static boolean isPending(Context context) {
        return !getRealmInstance(context).where(RealmPendingAction.class).findAll().isEmpty();
    }

    /**
     * Sends the pending actions one at a time in the order they were made, removing each once the
     * server has answered it (one it refuses would be refused again, and is logged). When the
     * server can't be reached or the session has ended, the sync stops and that action and the
     * later ones stay queued. From the task screen, the status change asked for then goes on, or,
     * when the sync stopped, the screen offers a retry.
     */
    public static void syncPendingTask(Context context, boolean isPositive, String reason) {
        Realm realm = getRealmInstance(context);
        if (syncing == realm) {
            return;
        }
        syncing = realm;
        sendNext(context, realm, isPositive, reason);
    }

    private static void sendNext(Context context, Realm realm, boolean isPositive, String reason) {
        RealmResults<RealmPendingAction> queued = realm.where(RealmPendingAction.class).sort("order").findAll();
        if (queued.isEmpty()) {
            endSync(context, isPositive, reason, false);
            return;
        }
        RealmPendingAction action = queued.get(0);
        request(context, action).enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                CommonResponse body = response.body();
                Codes.StatusCode statusCode = body == null ? null : Codes.StatusCode.get(body.getStatus());
                if (statusCode == null || statusCode == Codes.StatusCode.INVALID_ACCESS_TOKEN) {
                    onFailure(call, null);
                    return;
                }
                if (statusCode.isError()) {
                    Log.e(TAG, "Refused " + action.type + " of task " + action.jobId + ": " + body.getMessage());
                }
                final boolean fieldSaved = CUSTOM_FIELD.equals(action.type) && !statusCode.isError();
                // An image field's next picture kept here goes with the list the server now holds.
                List<String> files = fieldSaved ? localFiles(action.data, new JsonArray()) : new ArrayList<>();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm r) {
                        if (files.size() > 1) {
                            JsonArray next = JsonParser.parseString(body.toResponseModel(CustomField.class).getFleet_data()).getAsJsonArray();
                            for (String file : files.subList(1, files.size())) {
                                next.add(file);
                            }
                            action.data = next.toString();
                        } else {
                            action.deleteFromRealm();
                        }
                    }
                });
                if (fieldSaved && files.size() <= 1) {
                    synced(context, action.jobId, action.label, body.toResponseModel(CustomField.class));
                }
                sendNext(context, realm, isPositive, reason);
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                Log.e(TAG, "Sync stopped at " + action.type + " of task " + action.jobId);
                endSync(context, isPositive, reason, true);
            }
        });
    }

    /**
     * Hands the value the server now holds to the task screen's field, which no longer waits for
     * sync.
     */
    private static void synced(Context context, String jobId, String label, CustomField served) {
        if (!(context instanceof TaskDetailsActivity)) {
            return;
        }
        Task task = ((TaskDetailsActivity) context).getCurrentTask();
        if (task == null || !jobId.equals(task.getJob_id()) || task.getFields() == null || task.getFields().getCustom_field() == null) {
            return;
        }
        for (CustomField field : task.getFields().getCustom_field()) {
            if (label.equals(field.getLabel())) {
                field.setFleet_data(served.getFleet_data());
                field.setNeedsSync(false);
                if (field.getListener() != null) {
                    field.getListener().reflect(field);
                }
            }
        }
        updateTaskIfExist(context, task);
    }

    private static void endSync(Context context, boolean isPositive, String reason, boolean stopped) {
        syncing = null;
        if (context instanceof TaskDetailsActivity && !((Activity) context).isFinishing()) {
            ((TaskDetailsActivity) context).changeTaskStatus(isPositive, reason, stopped);
        }
    }

    /**
     * The request that the screens make online for the action, with the same parameters.
     */
    private static Call<CommonResponse> request(Context context, RealmPendingAction action) {
        ApiInterface api = RestClient.getApiInterface(context);
        String accessToken = Dependencies.getAccessToken(context);
        switch (action.type) {
            case JOB_STATUS:
                return api.changeJobStatus(new CommonParams.Builder()
                        .add("access_token", accessToken)
                        .add("job_status", action.status)
                        .add("job_id", action.jobId)
                        .add("reason", action.reason)
                        .add("custom_fields", action.data)
                        .add("lat", action.lat)
                        .add("version", "v2")
                        .add("lng", action.lng)
                        .build().getMap());
            case TABLE_FIELD:
                return api.updateTableFields(new CommonParams.Builder()
                        .add("access_token", accessToken)
                        .add("custom_field_label", action.label)
                        .add("data", action.data)
                        .add("job_id", action.jobId)
                        .add("flag", 1)
                        .add("lat", action.lat)
                        .add("lng", action.lng)
                        .build().getMap());
            case CUSTOM_FIELD:
                JsonArray served = new JsonArray();
                List<String> files = localFiles(action.data, served);
                return api.updateCustomFields(new MultipartParams.Builder()
                        .add("access_token", accessToken)
                        .add("custom_field_label", action.label)
                        .add("data", files.isEmpty() ? action.data : served.toString())
                        .addFile("image", files.isEmpty() ? null : new File(files.get(0)))
                        .add("job_id", action.jobId)
                        .add("lat", action.lat)
                        .add("lng", action.lng)
                        .build().getMap());
            default:
                // images and signatures
                Map<String, okhttp3.RequestBody> params = new MultipartParams.Builder()
                        .add("access_token", accessToken)
                        .add("type", action.type)
                        .add("job_id", action.jobId)
                        .add("id", action.serverId)
                        .add("text", action.text)
                        .add("extra_fields", action.data)
                        .addFile("image", new File(action.filePath))
                        .add("lat", action.lat)
                        .add("lng", action.lng)
                        .build().getMap();
                return "signature_image_updated".equals(action.type) ? api.updateTaskDetail(params) : api.addTaskDetails(params);
        }
    }

    /**
     * Splits an image field's list into the pictures kept on this device (taken offline, sent one
     * a request) and the served ones; other values hold no pictures.
     */
    private static List<String> localFiles(String data, JsonArray served) {
        List<String> files = new ArrayList<>();
        try {
            for (JsonElement image : JsonParser.parseString(data).getAsJsonArray()) {
                if (image.isJsonPrimitive() && new File(image.getAsString()).isFile()) {
                    files.add(image.getAsString());
                } else {
                    served.add(image);
                }
            }
        } catch (RuntimeException e) {
            files.clear();
        }
        return files;
    }

    /**
     * A new pending action after the last one, made here and now.
     */
    private static RealmPendingAction queue(Context context, Realm realm, String type, String jobId) {
        RealmResults<RealmPendingAction> queued = realm.where(RealmPendingAction.class).sort("order").findAll();
        RealmPendingAction action = realm.copyToRealm(new RealmPendingAction());
        action.order = queued.isEmpty() ? 1 : queued.get(queued.size() - 1).order + 1;
        action.type = type;
        action.jobId = jobId;
        action.lat = String.valueOf(LocationUtils.getLATITUDE(context));
        action.lng = String.valueOf(LocationUtils.getLONGITUDE(context));
        return action;
    }

    /**
     * The action the query finds still waiting, which keeps its place in the order, or a new one
     * at the end.
     */
    private static RealmPendingAction waitingOrQueued(Context context, Realm realm, RealmQuery<RealmPendingAction> waiting,
                                                      String type, String jobId) {
        RealmResults<RealmPendingAction> found = waiting.findAll();
        return found.isEmpty() ? queue(context, realm, type, jobId) : found.get(0);
    }

    private static void deleteQueued(Realm realm, String type, String jobId, String label) {
        for (RealmPendingAction action : realm.where(RealmPendingAction.class)
                .equalTo("type", type).equalTo("jobId", jobId).equalTo("label", label).findAll()) {
            action.deleteFromRealm();
        }
    }
}
