package com.alreren.spender.custom;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior
{

    // Vertical scrolls are taken, so that onNestedScroll below is called for them
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes)
    {
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }
	
    // Hides the button while scrolling down and shows it again while scrolling up
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target,	int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed)
	{
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // The visibility checks mean hide or show runs only when the state actually changes, not
        // on every scroll step.
        // hide() leaves the button GONE, and the layout gives no nested scroll to a GONE child,
        // so it is left INVISIBLE to be shown again.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE)
            child.hide(new FloatingActionButton.OnVisibilityChangedListener()
            {
                @Override
                public void onHidden(FloatingActionButton fab)
                {
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE)
            child.show();
    }
    
}
