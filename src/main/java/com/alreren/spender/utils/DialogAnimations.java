/*
 * Plays the dialog enter or exit animation resource on a view. The caller's duration replaces the
 * one in the resource, and an optional listener receives start, end and repeat events.
 */
package com.alreren.spender.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.alreren.spender.R;

public class DialogAnimations {

    public static void animateDialogEnter(View targetView, long duration, Animation.AnimationListener animationListener) {
        Animation animEnter = AnimationUtils.loadAnimation(targetView.getContext(), R.anim.dialog_enter);
        animEnter.setDuration(duration);

        // A null listener is allowed and is simply not attached.
        if (animationListener != null) {
            animEnter.setAnimationListener(animationListener);
        }

        targetView.startAnimation(animEnter);
    }

    public static void animateDialogExit(View targetView, long duration, Animation.AnimationListener animationListener) {
        Animation animExit = AnimationUtils.loadAnimation(targetView.getContext(), R.anim.dialog_exit);
        animExit.setDuration(duration);

        if (animationListener != null) {
            animExit.setAnimationListener(animationListener);
        }

        targetView.startAnimation(animExit);
    }
}
