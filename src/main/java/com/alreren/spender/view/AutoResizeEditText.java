/*
 * Keeps the layout's text size as the ceiling and reruns AutoResizeTextView's static fitting
 * whenever the width or the text changes. Typing long text shrinks it, and deleting text grows it
 * back up to the ceiling.
 */
package com.alreren.spender.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText that shrinks its text the way AutoResizeTextView does, as the text is typed.
 */
public class AutoResizeEditText extends AppCompatEditText {
    private float maxTextSize;

    public AutoResizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read in the constructor, before any resize, so it holds the size set in the layout.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        AutoResizeTextView.resizeText(this, maxTextSize);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        AutoResizeTextView.resizeText(this, maxTextSize);
    }
}
