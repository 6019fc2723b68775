/*
 * Draws a smaller label in the view's top padding once the field has text. The constructor sizes
 * the label paint at three quarters of the text size, in the hint colour, and adds that height to
 * the top padding so the text sits below the label.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText whose label floats above the text once there is text: the floating label text
 * when one is set, else the hint.
 */
public class MaterialEditText extends AppCompatEditText {

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence floatingLabelText;

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        labelPaint.setTextSize(getTextSize() * 0.75f);
        labelPaint.setColor(getCurrentHintTextColor());
        // Example: with 16px text the label is 12px, so the top padding grows by 12.
        setPadding(getPaddingLeft(), getPaddingTop() + Math.round(labelPaint.getTextSize()),
                getPaddingRight(), getPaddingBottom());
    }

    public void setFloatingLabelText(CharSequence text) {
        floatingLabelText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence label = floatingLabelText != null ? floatingLabelText : getHint();
        // An empty field draws no label, since the normal hint shows then.
        if (!TextUtils.isEmpty(label) && length() > 0) {
            // Adding getScrollX keeps the label in place when the text scrolls sideways; the
            // label's text size serves as its baseline.
            canvas.drawText(label.toString(), getScrollX() + getPaddingLeft(), labelPaint.getTextSize(), labelPaint);
        }
    }
}
