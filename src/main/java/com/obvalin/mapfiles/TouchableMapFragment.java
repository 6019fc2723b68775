/*
 * A SupportMapFragment that places the map view inside a FrameLayout, so that every touch can be
 * observed before the map handles it. onCreateView returns the wrapper in place of the map's own
 * view. The wrapper passes each event to the listener set through setTouchListener, then
 * dispatches it as usual.
 */
package com.obvalin.mapfiles;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that tells when a finger goes down on the map and when it lifts.
 */
public class TouchableMapFragment extends SupportMapFragment {

    private View.OnTouchListener touchListener;

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wrapper is an inner class, so it reads the fragment's current listener on every
        // event, and a listener set after the view exists still takes effect.
        TouchableWrapper wrapper = new TouchableWrapper(getActivity());
        wrapper.addView(super.onCreateView(inflater, container, savedInstanceState));
        return wrapper;
    }

    private class TouchableWrapper extends FrameLayout {

        TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (touchListener != null) {
                // The listener's return value is ignored; it observes the event but cannot consume
                // it.
                touchListener.onTouch(this, event);
            }
            // The event is always dispatched after the listener runs, so map gestures keep
            // working.
            return super.dispatchTouchEvent(event);
        }
    }
}
