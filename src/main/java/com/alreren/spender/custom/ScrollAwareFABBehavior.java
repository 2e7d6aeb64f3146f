package com.alreren.spender.custom;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior
{
	
    // Hides the button while scrolling down and shows it again while scrolling up
    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild,	int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed)
	{
        super.onNestedScroll(coordinatorLayout, child, directTargetChild, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // The visibility checks mean hide or show runs only when the state actually changes, not
        // on every scroll step.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE)
            child.hide();
        else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE)
            child.show();
    }
    
}
