/*
 * Shows the images of an image custom field as thumbnails and adds images to it or deletes them.
 * render draws the thumbnails from the field's JSON list and wires the add button to the picker.
 * The host then calls compressAndSaveImageBitmap, uploadCustomFieldImage after captions, or
 * deleteImage for a thumbnail's delete. Each add or delete either posts to the server through
 * save, whose reply replaces the field's value, or, when caching is required, goes to keepOffline,
 * which stores the list with local paths on the task's Realm copy. The event field tracks the
 * latest step for getStatus.
 */
package com.obvalin.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.adapter.AddedImagesAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 * Editor row of an "Image" custom field, whose value is the JSON list of its images. A picked
 * image (camera 512, gallery 513, captions 541 through the host) is uploaded into the field and
 * the server answers with the field's new value; deleting an image saves the shorter list.
 * Offline, the list is kept on the task's stored copy to be synced.
 */
public class CustomFieldImageView implements CustomField.Listener {

    /**
     * Set up with the camera and gallery request codes below; compressAndSaveImageBitmap also uses
     * it to produce the picked file.
     */
    public ImageUtils imageUtils;
    private final TaskDetailsActivity activity;
    private final View view;
    private final LinearLayout llImages;
    private CustomField customField;
    /**
     * Last upload state reported by getStatus; null until the first add or delete.
     */
    private Constants.ActionEvent event;

    public CustomFieldImageView(Context context) {
        activity = (TaskDetailsActivity) context;
        view = LayoutInflater.from(context).inflate(R.layout.layout_custom_field_image, null);
        llImages = view.findViewById(R.id.llImages);
        imageUtils = new ImageUtils(activity);
        imageUtils.setCameraRequestCode(512);
        imageUtils.setGalleryRequestCode(513);
    }

    public View render(CustomField customField) {
        this.customField = customField;
        customField.setListener(this);
        ((TextView) view.findViewById(R.id.tvCustomFieldLabel)).setText(
                Utils.assign(customField.getDisplayName(), activity.getString(R.string.custom_fields_text)));
        // Adding and deleting need both a writable field and a task that can still be changed.
        boolean editable = !customField.isReadOnly() && activity.getCurrentTask().isEditable();
        View tvAdd = view.findViewById(R.id.tvAdd);
        tvAdd.setVisibility(editable ? View.VISIBLE : View.GONE);
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectThis();
                imageUtils.pickImage(512, 513, 0);
            }
        });
        showImages(editable);
        return view;
    }

    private void selectThis() {
        // Stores this field's index in the task's custom field list on the activity before a pick
        // or delete starts; indexOf gives -1 if the field is not in that list.
        activity.setCustomFieldPosition(activity.getCurrentTask().getFields().getCustom_field().indexOf(customField));
    }

    private ArrayList<String> images() {
        ArrayList<String> images = null;
        try {
            // The fleet data is passed to Utils.assign first and the template data second.
            images = new Gson().fromJson(Utils.assign(customField.getFleet_data(), customField.getData()),
                    new TypeToken<ArrayList<String>>() {
                    }.getType());
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Bad JSON or a null result gives an empty list, so callers can always add to and remove
        // from it.
        return images == null ? new ArrayList<>() : images;
    }

    private void showImages(boolean editable) {
        // Each call redraws every thumbnail from the field's current value, so row positions match
        // the list after each change.
        llImages.removeAllViews();
        final ArrayList<String> images = images();
        for (int i = 0; i < images.size(); i++) {
            // Captured per row so each thumbnail opens and deletes its own index.
            final int position = i;
            View item = LayoutInflater.from(activity).inflate(R.layout.item_added_image, llImages, false);
            AddedImagesAdapter.load(activity, images.get(i), (ImageView) item.findViewById(R.id.imgImage));
            item.findViewById(R.id.vProgress).setVisibility(View.GONE);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddedImagesAdapter.showFullScreen(activity, images, null, position);
                }
            });
            View tvDelete = item.findViewById(R.id.tvDelete);
            tvDelete.setVisibility(editable ? View.VISIBLE : View.GONE);
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectThis();
                    // The activity receives the image's index; the field is the one just stored by
                    // selectThis.
                    activity.deleteCustomFieldImage(position);
                }
            });
            llImages.addView(item);
        }
    }

    /**
     * Compresses the picked image, then asks for its caption or uploads it.
     */
    public void compressAndSaveImageBitmap() {
        String path = imageUtils.compressImage();
        // compressImage gave no path, so the agent is told the source could not be read.
        if (path == null) {
            Utils.snackBar(activity, activity.getString(R.string.could_not_read_from_source_text), 0);
        } else if (activity.getCurrentTask().hasImagesCaption()) {
            // With captions on, the caption screen opens under result 541 instead of uploading
            // now.
            activity.openAddCaptionsActivity(path, 541);
        } else {
            uploadCustomFieldImage(path, "");
        }
    }

    /**
     * Adds the image, with its caption, to the field.
     */
    public void uploadCustomFieldImage(String imagePath, String captions) {
        // Example: a field holding [a, b] sends data "[a, b]" with the new file attached, while
        // kept becomes [a, b, path].
        ArrayList<String> images = images();
        // What the field holds when the picture is kept on the device to be sent later.
        ArrayList<String> kept = new ArrayList<>(images);
        kept.add(imagePath);
        if (AppManager.getInstance().isCachingRequired(activity)) {
            keepOffline(kept);
            return;
        }
        // The data sent is the list before the new image; the file goes in the "image" part and
        // the server's reply carries the resulting list.
        save(new MultipartParams.Builder().add("data", new Gson().toJson(images)).add("caption", captions)
                .addFile("image", new File(imagePath)), kept);
    }

    public void deleteImage(int position) {
        ArrayList<String> images = images();
        // For example, [a, b, c] with position 1 becomes [a, c], which is both sent and kept
        // offline; a position outside the list throws IndexOutOfBoundsException.
        images.remove(position);
        if (AppManager.getInstance().isCachingRequired(activity)) {
            keepOffline(images);
            return;
        }
        save(new MultipartParams.Builder().add("data", new Gson().toJson(images)), images);
    }

    private void save(MultipartParams.Builder builder, final ArrayList<String> images) {
        // Stays UPLOADING until the answer arrives.
        event = Constants.ActionEvent.UPLOADING;
        view.findViewById(R.id.vProgress).setVisibility(View.VISIBLE);
        MultipartParams params = builder.add("access_token", Dependencies.getAccessToken(activity))
                .add("custom_field_label", customField.getLabel())
                .add("job_id", activity.getCurrentTask().getJob_id())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();
        RestClient.getApiInterface(activity).updateCustomFields(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        view.findViewById(R.id.vProgress).setVisibility(View.GONE);
                        event = Constants.ActionEvent.SUCCESSFULLY_UPLOADED;
                        // The reply, parsed as a custom field, gives the field its new value.
                        customField.setFleet_data(commonResponse.toResponseModel(CustomField.class).getFleet_data());
                        showImages(true);
                        // The task's stored copy is updated only if one already exists.
                        RealmOperations.updateTaskIfExist(activity, activity.getCurrentTask());
                    }

                    @Override
                    public void failure(APIError error) {
                        view.findViewById(R.id.vProgress).setVisibility(View.GONE);
                        event = Constants.ActionEvent.FAILED;
                        // A failure whose status code calls for caching is kept offline, which
                        // turns the event to SUCCESSFUL; other failures leave FAILED and the field
                        // unchanged.
                        if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
                            keepOffline(images);
                        }
                    }
                });
    }

    private void keepOffline(ArrayList<String> images) {
        event = Constants.ActionEvent.SUCCESSFUL;
        // The list may now hold local file paths; needsSync and the timestamp mark the field for a
        // later sync.
        customField.setFleet_data(new Gson().toJson(images));
        customField.setNeedsSync(true);
        customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
        showImages(true);
        // Writes the whole current task to Realm.
        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    @Override
    public void reflect(CustomField customField) {
        // Replaces the field without redrawing; the thumbnails change on the next showImages.
        this.customField = customField;
    }

    @Override
    public Object getView() {
        // Returns this listener object, not the Android view.
        return this;
    }
}
