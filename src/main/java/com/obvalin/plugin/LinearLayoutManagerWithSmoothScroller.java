/*
 * Overrides smooth scrolling with a LinearSmoothScroller that brings the target row to the list's
 * top edge instead of the nearest edge, whichever way the list scrolls.
 */
package com.obvalin.plugin;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical list whose smoothScrollToPosition brings the row to the top of the list.
 */
public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

    public LinearLayoutManagerWithSmoothScroller(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        // Each call builds a new scroller for the requested row.
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
