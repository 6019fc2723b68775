/*
 * Shows a strip of image references using AddedImagesAdapter's row layout, holder and loading,
 * with the progress indicator hidden. Tapping any row opens the whole list full screen, starting
 * at that row.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;

import java.util.ArrayList;

/**
 * Strip of the reference images the task came with; tapping one shows them full screen.
 */
public class RefrenceImagesAdapter extends RecyclerView.Adapter<AddedImagesAdapter.ViewHolder> {

    private final Activity activity;
    private final ArrayList<String> images;

    public RefrenceImagesAdapter(Activity activity, ArrayList<String> images) {
        this.activity = activity;
        this.images = images;
    }

    @NonNull
    @Override
    public AddedImagesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AddedImagesAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_added_image, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AddedImagesAdapter.ViewHolder holder, int position) {
        AddedImagesAdapter.load(activity, images.get(position), holder.imgImage);
        // Hidden on every bind, whatever the inflated layout's default visibility is.
        holder.vProgress.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the row is tapped, so it matches the row's place after
                // items shift. If the row was removed in the meantime, it is
                // RecyclerView.NO_POSITION (-1).
                AddedImagesAdapter.showFullScreen(activity, images, null, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }
}
