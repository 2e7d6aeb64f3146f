/*
 * Fits a single line of text to the view's width whenever the size or the text changes. The static
 * resizeText, shared with AutoResizeEditText, steps down one pixel at a time from the layout's
 * size. It applies the first size that fits, or stops at a third of the layout's size.
 */
package com.alreren.spender.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that shrinks its text size, down to a third of the size set in the layout, until
 * the text fits its width.
 */
public class AutoResizeTextView extends AppCompatTextView {
    private float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Captured once at construction, so the setTextSize calls made while resizing never change
        // the ceiling.
        maxTextSize = getTextSize();
    }

    public void resizeText() {
        resizeText(this, maxTextSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    static void resizeText(TextView view, float maxTextSize) {
        int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        // Before the first layout the width is 0, so nothing is done until onSizeChanged reports a
        // real size.
        if (width <= 0 || maxTextSize <= 0) {
            return;
        }
        String text = view.getText().toString();
        // Measures with a copy, so the view's own paint keeps its size until the final
        // setTextSize.
        TextPaint paint = new TextPaint(view.getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Example: a ceiling of 60 px, a width of 300 px and text 360 px wide at 60 px; since the
        // width scales with the size, the loop stops near 50 px, never below 20 px.
        while (size > maxTextSize / 3 && paint.measureText(text) > width) {
            size -= 1;
            paint.setTextSize(size);
        }
        // Skips setTextSize when the size is unchanged, since each call requests a new layout.
        if (size != view.getTextSize()) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
