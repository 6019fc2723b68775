/*
 * Shows a list of template strings, one per row, in a RecyclerView hosted by a picker activity.
 * Tapping a row hands that template back to the activity that started the picker as a result and
 * closes the picker, so the host activity must have been launched for a result to receive it.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Holds the caller's list by reference; binding and getItemCount read it directly, so changes to
 * that list appear only after the adapter is notified.
 */
public class TemplatesAdapter extends RecyclerView.Adapter<TemplatesAdapter.ViewHolder> {
    private final ArrayList<String> templatesArray;
    private final Activity activity;

    public TemplatesAdapter(final Activity activity, final ArrayList<String> templatesArray) {
        this.templatesArray = templatesArray;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.template_item_create_task, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        viewHolder.tvTemplate.setText(templatesArray.get(position));

        viewHolder.rlParent.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The chosen text travels under the key selected_template with RESULT_OK;
                // setResult comes before finish so the result is in place when the picker closes
                // and the caller receives it.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("selected_template", templatesArray.get(position));
                intent.putExtras(bundle);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                Utils.hideSoftKeyboard(activity, v);
            }
        });
    }

    @Override
    public int getItemCount() {
        return templatesArray.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTemplate;
        private final RelativeLayout rlParent;

        public ViewHolder(final View itemView) {
            super(itemView);
            tvTemplate = itemView.findViewById(R.id.tvTemplate);
            rlParent = itemView.findViewById(R.id.rlParent);
        }
    }
}
