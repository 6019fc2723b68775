/*
 * Feeds a ViewPager with one zoomable image page per entry in imagesList, each optionally carrying
 * a caption from the parallel captions list at the same index. Each page is inflated in
 * instantiateItem, filled, added to the container and returned as its own key, which
 * isViewFromObject and destroyItem rely on. Images load through Picasso, either from the web or
 * from a local file, and a failed load writes a connectivity message into the page's information
 * text.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.obvalin.R;
import com.obvalin.plugin.TouchImageView;

import java.io.File;
import java.util.ArrayList;

public class ViewAddedImagesAdapter extends PagerAdapter {

    private final ArrayList<String> captions;
    private final LayoutInflater layoutInflater;
    private Activity activity;
    private ArrayList<String> imagesList;

    public ViewAddedImagesAdapter(final Activity activity, final ArrayList<String> imagesList, final ArrayList<String> captions) {
        this.activity = activity;
        this.imagesList = imagesList;
        this.captions = captions;
        layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View view = layoutInflater.inflate(R.layout.list_item_custom_field_image, container, false);
        final String imagePath = imagesList.get(position);
        TouchImageView imgSnapshot = view.findViewById(R.id.imgSnapshot);
        final TextView tvInformation = view.findViewById(R.id.tvInformation);
        final TextView tvCaptions = view.findViewById(R.id.tvCaptions);

        // captions may be null. When it is present, it needs an entry for every image index or
        // get() throws. An empty caption leaves the caption view at its layout default, with no
        // tap toggle.
        if (captions != null && !captions.get(position).isEmpty()) {
            tvCaptions.setVisibility(View.VISIBLE);
            tvCaptions.setText(captions.get(position));
            imgSnapshot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvCaptions.setVisibility(tvCaptions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        }

        // A null path skips Picasso entirely and shows a fixed message in place of an image.
        if (imagePath == null) {
            tvInformation.setText("Could not load image.");
        } else {
            final Callback callback = new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    tvInformation.setText(activity.getString(R.string.internet_connectivity_issue_text));
                }
            };
            if (!imagePath.startsWith("http://") && !imagePath.startsWith("https://")) {
                Picasso.with(activity).load(new File(imagePath)).into(imgSnapshot, callback);
            } else {
                Picasso.with(activity).load(imagePath).into(imgSnapshot, callback);
            }
        }
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return imagesList.size();
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager destroy and re-create every page on
        // notifyDataSetChanged, so edits to imagesList or captions show up once the adapter is
        // notified.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return object == view;
    }
}
