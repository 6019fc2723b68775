/*
 * Builds a dialog that shows a message above a scrollable, bulleted list of items, each optionally
 * followed by its sub-items. The constructor turns the Builder's items into TextViews in one
 * vertical LinearLayout, using line() for each row, so the items keep the order in which add() was
 * called. Each item's title carries that item's own click listener. The single OK button dismisses
 * the dialog and then calls the optional dialog listener.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells which mandatory parts are still missing: a message over a bulleted list of items, each
 * with its own bulleted sub-items. Tapping an item calls its click listener. The OK button
 * dismisses the dialog and then tells the listener.
 */
public class TaskMandatoryFieldsDialog {

    private final androidx.appcompat.app.AlertDialog dialog;

    private TaskMandatoryFieldsDialog(final Builder builder) {
        Activity activity = builder.activity;
        // All spacing derives from this one value. If Utils gives 40 px, the list's top padding is
        // 20, item titles are indented 10 and sub-items 40, so sub-items sit deeper than their
        // titles.
        int padding = Utils.convertDpToPixels(activity, 20);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(padding, padding / 2, padding, 0);
        for (Item item : builder.items) {
            // The bullet is a char placed before the String literal " ", so it is joined as text
            // rather than added as a number. For example, '*' gives "* Photo".
            TextView title = line(list, builder.itemBullet + " " + item.title, padding / 4);
            // Only title rows get a listener; sub-item rows are passed over and react to no taps.
            title.setOnClickListener(item.listener);
            // A null sub-item array adds only the title row; an empty array has the same effect.
            if (item.subItems != null) {
                for (String subItem : item.subItems) {
                    line(list, builder.subItemBullet + " " + subItem, padding);
                }
            }
        }
        // The list goes inside a ScrollView so that a long list scrolls beneath the message
        // instead of overflowing the dialog.
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(list);
        dialog = new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setMessage(builder.message)
                .setView(scrollView)
                .setCancelable(false)
                .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The dismiss runs before the listener, so the listener acts with the
                        // dialog already closed.
                        dialogInterface.dismiss();
                        if (builder.listener != null) {
                            // The bundle is always null.
                            builder.listener.performPostAlertAction(null);
                        }
                    }
                })
                .create();
    }

    private static TextView line(LinearLayout list, String text, int indent) {
        TextView textView = new TextView(list.getContext());
        textView.setText(text);
        // The left padding is the indent passed in; the top and bottom 4 are raw pixels and are
        // not converted from dp.
        textView.setPadding(indent, 4, 0, 4);
        list.addView(textView);
        return textView;
    }

    public void show() {
        dialog.show();
    }

    /**
     * Told after OK was pressed and the dialog dismissed.
     */
    public interface Listener {
        void performPostAlertAction(Bundle bundle);
    }

    private static class Item {
        final String title;
        final String[] subItems;
        final View.OnClickListener listener;

        Item(String title, String[] subItems, View.OnClickListener listener) {
            this.title = title;
            this.subItems = subItems;
            this.listener = listener;
        }
    }

    public static class Builder {

        private final Activity activity;
        /**
         * Filled only by add(), in call order; with no items, the dialog shows only the message
         * and the OK button.
         */
        private final List<Item> items = new ArrayList<>();
        private String message;
        /**
         * The default bullets are '*' for items and '-' for sub-items; the two setters change them
         * independently.
         */
        private char itemBullet = '*';
        private char subItemBullet = '-';
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Adds an item; subItems may be null.
         */
        public Builder add(String title, String[] subItems, View.OnClickListener listener) {
            items.add(new Item(title, subItems, listener));
            return this;
        }

        public Builder itemBullet(char itemBullet) {
            this.itemBullet = itemBullet;
            return this;
        }

        public Builder subItemBullet(char subItemBullet) {
            this.subItemBullet = subItemBullet;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public TaskMandatoryFieldsDialog build() {
            return new TaskMandatoryFieldsDialog(this);
        }
    }
}
