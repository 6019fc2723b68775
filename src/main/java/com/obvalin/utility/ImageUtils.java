package com.obvalin.utility;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a picture with the camera or picks one from the gallery into one working file of the app,
 * and compresses that file to a JPEG for upload. The results come back to the activity under the
 * request codes set here (301 camera and 302 gallery unless set). Permissions are asked with
 * codes 2 (camera), 4 (gallery), and 3 / 5 (storage, when compressing a camera / gallery image).
 */
public class ImageUtils {

    private static final int MAX_SIDE = 1280;
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Activity activity;
    private final File file;
    private int cameraRequestCode = 301;
    private int galleryRequestCode = 302;
    private boolean fromGallery;

    public ImageUtils(Activity activity) {
        this.activity = activity;
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir = dir != null ? dir : activity.getCacheDir();
        dir.mkdirs();
        file = new File(dir, "picked_image.jpg");
    }

    public void setCameraRequestCode(int cameraRequestCode) {
        this.cameraRequestCode = cameraRequestCode;
    }

    public void setGalleryRequestCode(int galleryRequestCode) {
        this.galleryRequestCode = galleryRequestCode;
    }

    /**
     * Lets the agent choose between the camera and the gallery.
     */
    public void pickImage() {
        pickImage(cameraRequestCode, galleryRequestCode, 0);
    }

    /**
     * @param source 1 opens the camera, 2 the gallery, anything else lets the agent choose
     */
    public void pickImage(int cameraRequestCode, int galleryRequestCode, int source) {
        this.cameraRequestCode = cameraRequestCode;
        this.galleryRequestCode = galleryRequestCode;
        if (source == 1) {
            startCamera();
        } else if (source == 2) {
            openGallery();
        } else {
            new androidx.appcompat.app.AlertDialog.Builder(activity)
                    .setItems(new String[]{activity.getString(R.string.camera_text),
                            activity.getString(R.string.gallery_text)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                startCamera();
                            } else {
                                openGallery();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Opens the camera to write into the working file, once the camera may be used.
     */
    public void startCamera() {
        if (!granted(new String[]{Manifest.permission.CAMERA}, 2)) {
            return;
        }
        fromGallery = false;
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, cameraRequestCode);
    }

    /**
     * Opens the gallery's image picker, once storage may be read.
     */
    public void openGallery() {
        if (!granted(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 4)) {
            return;
        }
        fromGallery = true;
        activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                galleryRequestCode);
    }

    /**
     * Copies the picked image into the working file.
     */
    public void copyFileFromUri(Uri uri) throws IOException {
        fromGallery = true;
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Scales the working file down to at most MAX_SIDE pixels a side into a new JPEG.
     *
     * @return the JPEG's path; null when the working file can't be read, or storage may not be
     * used yet (then asked for, with code 3 or 5)
     */
    public String compressImage() {
        if (!granted(STORAGE, fromGallery ? 5 : 3)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return null;
        }
        File out = new File(file.getParentFile(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            return out.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            bitmap.recycle();
        }
    }

    private boolean granted(String[] permissions, int requestCode) {
        return AppManager.getInstance().askUserToGrantPermission(activity, permissions,
                activity.getString(R.string.permission_needed_for_image_text), requestCode);
    }
}
