/*
 * Binds a list of image items to thumbnails and opens a full-screen pager on tap. load chooses
 * between a URL and a local file for each image. showFullScreen builds a ViewPager inside a
 * full-screen dialog. Both are static, so other screens can call them with plain path lists. The
 * images and captions for the pager are gathered from the items at tap time, so they match the
 * list as it is then.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.model.AddImageItem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Strip of the task's images; one still uploading shows a spinner. Tapping an image shows all of
 * them full screen with their captions. It keeps the list it was given, so the caller changes
 * that list and notifies.
 */
public class AddedImagesAdapter extends RecyclerView.Adapter<AddedImagesAdapter.ViewHolder> {

    private final Activity activity;
    private final ArrayList<AddImageItem> items;

    public AddedImagesAdapter(Activity activity, ArrayList<AddImageItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_added_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AddImageItem item = items.get(position);
        load(activity, item.getImage(), holder.imgImage);
        // The spinner shows only for items in the UPLOADING event.
        holder.vProgress.setVisibility(item.getEvent() == Constants.ActionEvent.UPLOADING ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built at tap time from the shared list and paired by index, so the pager sees
                // later additions; a null caption is passed through.
                ArrayList<String> images = new ArrayList<>();
                ArrayList<String> captions = new ArrayList<>();
                for (AddImageItem image : items) {
                    images.add(image.getImage());
                    captions.add(image.getCaptions());
                }
                // getAdapterPosition gives the row's current place, which can differ from the
                // bound position after the list changed.
                showFullScreen(activity, images, captions, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Loads a URL or a local file path into the view.
     */
    public static void load(Context context, String path, ImageView view) {
        // A null path loads nothing and leaves the view as it is.
        if (path == null) {
            return;
        }
        Picasso picasso = Picasso.with(context);
        (path.startsWith("http://") || path.startsWith("https://") ? picasso.load(path) : picasso.load(new File(path)))
                .placeholder(R.mipmap.image_placeholder).fit().centerCrop().into(view);
    }

    /**
     * Shows the images full screen, one a page, from the given one; captions may be null.
     */
    public static void showFullScreen(Activity activity, ArrayList<String> images, ArrayList<String> captions, int position) {
        ViewPager pager = new ViewPager(activity);
        pager.setAdapter(new ViewAddedImagesAdapter(activity, images, captions));
        // Set after the adapter, because a ViewPager without an adapter ignores the current item.
        pager.setCurrentItem(position);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(pager);
        dialog.show();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView imgImage;
        final View vProgress;

        ViewHolder(View itemView) {
            super(itemView);
            imgImage = itemView.findViewById(R.id.imgImage);
            vProgress = itemView.findViewById(R.id.vProgress);
            // The delete control in the item layout is hidden, so this strip offers no way to
            // remove images.
            itemView.findViewById(R.id.tvDelete).setVisibility(View.GONE);
        }
    }
}
