/*
 * Touches go to a ScaleGestureDetector whose listener keeps a running zoom factor and its own
 * matrix. The first pinch step from 1x copies the displayed image matrix, then each step
 * post-scales it around the focus and switches the view to MATRIX scaling.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view the user zooms by pinching (1x to 4x) around the fingers' focus; a tap still
 * clicks it.
 */
public class TouchImageView extends AppCompatImageView {

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector detector;
    private float scale = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // Example: at 3.5x a factor of 1.5 would give 5.25, so it is held at 4 and the
                // matrix scales by 4/3.5.
                float target = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
                // Starting from the displayed matrix keeps the image where it already sits when
                // zooming begins from 1x.
                if (scale == 1f) {
                    matrix.set(getImageMatrix());
                }
                matrix.postScale(target / scale, target / scale, d.getFocusX(), d.getFocusY());
                scale = target;
                setScaleType(ScaleType.MATRIX);
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Takes the events while a pinch is running; otherwise ImageView handles them, so taps
        // still click.
        return detector.isInProgress() || super.onTouchEvent(event);
    }
}
