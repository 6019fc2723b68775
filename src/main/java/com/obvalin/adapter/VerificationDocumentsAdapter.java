/*
 * Lists the display names of a set of CustomField entries as plain, non-clickable rows in a
 * RecyclerView. Each row's text comes from the field at the same position, and the row count
 * follows the list passed to the constructor.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.model.CustomField;

import java.util.ArrayList;

public class VerificationDocumentsAdapter extends RecyclerView.Adapter<VerificationDocumentsAdapter.ViewHolder> {

    private final String TAG = getClass().getSimpleName();
    ArrayList<CustomField> customFields;
    private Activity activity;

    public VerificationDocumentsAdapter(final Activity activity, final ArrayList<CustomField> customFields) {
        this.activity = activity;
        this.customFields = customFields;
    }

    @Override
    public VerificationDocumentsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent lets the layout params from verification_item apply, while
        // attachToRoot false leaves attaching the row to the RecyclerView itself.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.verification_item, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final VerificationDocumentsAdapter.ViewHolder holder, final int position) {
        // Only the text is set on each bind, so a recycled holder carries no other per-row state
        // to reset.
        holder.tvVerificationItem.setText(customFields.get(position).getDisplayName());
    }

    @Override
    public int getItemCount() {
        return customFields.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvVerificationItem;

        public ViewHolder(View itemView) {
            super(itemView);
            tvVerificationItem = itemView.findViewById(R.id.tvVerificationItem);
        }
    }
}
