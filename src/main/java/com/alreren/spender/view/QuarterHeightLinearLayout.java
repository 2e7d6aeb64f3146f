/*
 * Lets LinearLayout measure its children, then sets its own height to a quarter of its width,
 * ignoring the height spec: a width of 400 px gives a height of 100 px.
 */
package com.alreren.spender.view;

import android.content.Context;
import android.widget.LinearLayout;

public class QuarterHeightLinearLayout extends LinearLayout {

    public QuarterHeightLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, width / 4);
    }
}
