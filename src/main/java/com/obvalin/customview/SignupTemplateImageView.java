/*
 * Shows a field's uploaded images as a horizontally scrolling row of thumbnails under the label,
 * and keeps the field's fleet data in step with that row. render draws the stored addresses, plus
 * an add button when the field is editable. After an image has been taken or picked,
 * compressAndSaveImageBitmap adds a faded placeholder, uploads the image and fills in its address
 * on success. Deletions go through deleteImage. Every change rewrites the fleet data through save,
 * and the images list and the thumbnail row always stay index-aligned.
 */
package com.obvalin.customview;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.CustomField;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Utils;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Images of the sign-up template, taken with the camera (result 512) or picked from the gallery
 * (result 513). Each is compressed and uploaded; the agent's value is the JSON array of the
 * uploaded images' addresses. Tapping an image offers to delete it.
 */
public class SignupTemplateImageView extends SignupTemplateField {

    /**
     * Its camera and gallery request codes are set in the constructor and passed again to
     * pickImage, so the two places must change together.
     */
    public ImageUtils imageUtils;
    /**
     * One entry per shown image: its address, or "" while it uploads.
     */
    private final List<String> images = new ArrayList<>();
    /**
     * Holds only the thumbnails, so a child's index here is the same index into images.
     */
    private LinearLayout llImages;

    public SignupTemplateImageView(Context context) {
        super(context);
        imageUtils = new ImageUtils(activity);
        imageUtils.setCameraRequestCode(512);
        imageUtils.setGalleryRequestCode(513);
    }

    /**
     * Builds the row inside a horizontal scroll view so any number of thumbnails fits. Call it
     * once per field, since each call adds another scroll view and button to llFieldValue.
     */
    public View render(CustomField customField) {
        bind(customField);
        llImages = new LinearLayout(activity);
        HorizontalScrollView scrollView = new HorizontalScrollView(activity);
        scrollView.addView(llImages);
        llFieldValue.addView(scrollView);
        try {
            // An absent agent value is read as an empty array, which gives no thumbnails.
            JSONArray urls = new JSONArray(Utils.assign(customField.getFleet_data(), "[]"));
            for (int i = 0; i < urls.length(); i++) {
                // Each stored address gets its thumbnail and its entry in images before Picasso
                // loads it, so the row and the list stay aligned while images are still loading.
                Picasso.with(activity).load(urls.getString(i)).into(addThumbnail(urls.getString(i)));
            }
        } catch (JSONException ignored) {
            // A value that is not a list of addresses shows no images.
        }
        if (!customField.isReadOnly()) {
            Button btnAdd = new Button(activity);
            btnAdd.setText(R.string.add_image_text);
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records on the activity which field the coming image belongs to.
                    activity.setCustomFieldPosition(SignupTemplateImageView.this.customField);
                    imageUtils.pickImage(512, 513, 0);
                }
            });
            llFieldValue.addView(btnAdd);
        }
        return view;
    }

    /**
     * Appends a square, 72 dp, center-cropped thumbnail to the end of the row and its address to
     * the end of images; pass "" for an image that is still uploading.
     */
    private ImageView addThumbnail(String url) {
        int size = Utils.convertDpToPixels(activity, 72);
        ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new OptionsDialog.Builder(activity).listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int requestCode, Bundle bundle) {
                        activity.setCustomFieldPosition(customField);
                        // The position is looked up when the delete is confirmed, not when the
                        // thumbnail was made, because earlier deletions shift later thumbnails
                        // down.
                        activity.deleteCustomFieldImage(llImages.indexOfChild(v));
                    }

                    @Override
                    public void performNegativeAction(int requestCode, Bundle bundle) {
                    }
                }).build().show();
            }
        });
        llImages.addView(imageView);
        images.add(url);
        return imageView;
    }

    /**
     * Compresses the taken or picked image, shows it and uploads it.
     */
    public void compressAndSaveImageBitmap() {
        String path = imageUtils.compressImage();
        // A null path means the image could not be read, and nothing is added to the row.
        if (path == null) {
            Utils.snackBar(activity, activity.getString(R.string.could_not_read_from_source_text), 0);
            return;
        }
        final File file = new File(path);
        // The placeholder's entry stays "" until the upload returns, so save leaves it out of the
        // fleet data meanwhile.
        final ImageView thumbnail = addThumbnail("");
        Picasso.with(activity).load(file).into(thumbnail);
        thumbnail.setAlpha(0.5f);
        event = Constants.ActionEvent.UPLOADING;
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("label", customField.getLabel())
                .addFile("image", file)
                .build();
        RestClient.getApiInterface(activity).uploadSignupImage(params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        // Looked up again on response, because the thumbnail may have moved or
                        // been deleted during the upload; a deleted one gives -1 and its address
                        // is dropped.
                        int position = llImages.indexOfChild(thumbnail);
                        if (position >= 0) {
                            images.set(position, commonResponse.toResponseModel(UniversalPojo.class).getImage_url());
                            thumbnail.setAlpha(1f);
                        }
                        event = Constants.ActionEvent.SUCCESSFUL;
                        save();
                    }

                    @Override
                    public void failure(APIError error) {
                        // Removes the placeholder; if it is already gone, the index is -1 and
                        // deleteImage does nothing.
                        deleteImage(llImages.indexOfChild(thumbnail));
                        event = Constants.ActionEvent.FAILED;
                    }
                });
    }

    /**
     * Takes the image at the position out of the field.
     */
    public void deleteImage(int position) {
        // Out-of-range positions, such as -1 for a thumbnail no longer in the row, are ignored.
        if (position < 0 || position >= images.size()) {
            return;
        }
        // Removing from both at the same index keeps images and the row aligned.
        images.remove(position);
        llImages.removeViewAt(position);
        save();
    }

    private void save() {
        // Only finished uploads are written: images ["a", "", "b"] becomes ["a","b"]. A list with
        // no finished upload sets the fleet data to "" rather than "[]".
        JSONArray urls = new JSONArray();
        for (String url : images) {
            if (!url.isEmpty()) {
                urls.put(url);
            }
        }
        customField.setFleet_data(urls.length() == 0 ? "" : urls.toString());
    }
}
