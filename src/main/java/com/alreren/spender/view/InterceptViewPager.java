/*
 * A ViewPager whose touch-intercept decision can be handed to a listener. When shouldIntercept is
 * true and a listener is set, the listener's result is returned; otherwise ViewPager's own logic
 * decides. shouldIntercept starts false, so a listener has no effect until
 * setShouldInterceptTouchEvent(true) is called.
 */
package com.alreren.spender.view;

import android.content.Context;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class InterceptViewPager extends ViewPager {

    InterceptTouchListener interceptListener;
    boolean shouldIntercept;

    public InterceptViewPager(Context context) {
        super(context);
    }

    public InterceptTouchListener getOnInterceptTouchEventListener() {
        return interceptListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return shouldIntercept && interceptListener != null
                ? interceptListener.intercept(ev) : super.onInterceptTouchEvent(ev);
    }

    public void setOnInterceptTouchEventListener(InterceptTouchListener interceptListener) {
        this.interceptListener = interceptListener;
    }

    public void setShouldInterceptTouchEvent(boolean should) {
        shouldIntercept = should;
    }

    public interface InterceptTouchListener {
        public boolean intercept(MotionEvent ev);
    }
}
