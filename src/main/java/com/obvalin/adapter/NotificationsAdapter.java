/*
 * Binds a list of AppNotification objects to rows inflated from item_notification, one row per
 * entry in list order. Each bind fills in the message text and formats the arrival stamp in the
 * device locale's medium date and short time style. The list is held by reference, so changes to
 * it show only after the host notifies the adapter.
 */
package com.obvalin.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.NotificationsActivity;
import com.obvalin.R;
import com.obvalin.model.AppNotification;
import com.obvalin.utility.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists the stored notifications: the message and when it arrived.
 */
public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    /**
     * Held by reference rather than copied; the row count and each bind read it directly.
     */
    private final ArrayList<AppNotification> notifications;

    public NotificationsAdapter(NotificationsActivity activity, ArrayList<AppNotification> notifications) {
        this.notifications = notifications;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AppNotification notification = notifications.get(position);
        holder.tvMessage.setText(Utils.assign(notification.getMessage()));
        // The push service stamps arrival in milliseconds.
        String arrivedAt = notification.getArrived_at();
        // A null stamp shows an empty time. Otherwise the stamp must parse as a decimal long for
        // Long.parseLong; for example "0" is formatted as the start of the epoch in the device's
        // time zone.
        holder.tvTime.setText(arrivedAt == null ? ""
                : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(Long.parseLong(arrivedAt))));
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvMessage;
        private final TextView tvTime;

        ViewHolder(View itemView) {
            super(itemView);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            tvTime = itemView.findViewById(R.id.tvTime);
        }
    }
}
