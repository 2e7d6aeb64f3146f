/*
 * Starts with the arrow shown; setMainText and setPreviewMode are the only ways a screen changes
 * the field.
 */
package com.alreren.spender.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A field that looks like a spinner: one text and a drop-down arrow, which preview mode hides.
 * Clicks are handled by the screen's own listener.
 */
public class CustomSpinner extends AppCompatTextView {

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPreviewMode(false);
    }

    public void setMainText(String text) {
        setText(text);
    }

    public void setPreviewMode(boolean previewMode) {
        // Sets only the right-hand drawable, and passes 0 for the others, so any left, top or
        // bottom drawable from the layout is cleared.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, previewMode ? 0 : android.R.drawable.arrow_down_float, 0);
    }
}
