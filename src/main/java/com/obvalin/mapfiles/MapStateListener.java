/*
 * Turns finger touches on a TouchableMapFragment, together with GoogleMap camera events, into four
 * abstract callbacks for subclasses. The constructor sets the fragment's touch listener and the
 * map's camera-move-started and camera-idle listeners. Each of these is a single slot, so creating
 * a second instance replaces the first instance's hooks. The activity argument is not used by this
 * code.
 */
package com.obvalin.mapfiles;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

/**
 * Follows the map's state: touched and released by a finger, moving (unsettled) and at rest
 * again (settled).
 */
public abstract class MapStateListener {

    public MapStateListener(GoogleMap map, TouchableMapFragment fragment, Activity activity) {
        fragment.setTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only finger-down and finger-up are reported. Move and cancel events pass through
                // with no callback.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onMapTouched();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    onMapReleased();
                }
                // Returning false does not consume the event; the fragment's wrapper ignores this
                // value anyway and still passes the event on to the map.
                return false;
            }
        });
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // The reason is ignored, so camera moves made in code also count as unsettling the
                // map.
                onMapUnsettled();
            }
        });
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                onMapSettled();
            }
        });
    }

    public abstract void onMapTouched();

    public abstract void onMapReleased();

    public abstract void onMapUnsettled();

    public abstract void onMapSettled();
}
