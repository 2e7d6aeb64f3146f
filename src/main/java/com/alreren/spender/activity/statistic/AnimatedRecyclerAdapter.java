/*
 * Base RecyclerView adapter that fades each bound item in and scales it up from 95% size, as long
 * as binds arrive in quick succession. Once more than 300 ms pass between animated binds,
 * animations switch off until setAnimationsEnabled is called again.
 */
package com.alreren.spender.activity.statistic;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AnimatedRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected long lastAnimationTime;
    protected boolean animationsEnabled;

    protected void animateItemIn(View view, int position) {
        // Stop animating once items are no longer bound in a quick burst.
        if (lastAnimationTime > 0 && System.currentTimeMillis() - lastAnimationTime > 300) {
            animationsEnabled = false;
            return;
        }

        // Later positions animate longer: position 0 takes 100 ms and position 5 takes 200 ms.
        long animationDuration = position > 0 ? 100 + position * 20 : 100;
        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", 0.95f, 1f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", 0.95f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet
                .play(fadeInAnimator)
                .with(scaleXAnimator)
                .with(scaleYAnimator);
        animatorSet.setDuration(animationDuration);
        animatorSet.start();

        // The timestamp is taken after starting, so the 300 ms gap is measured between animated
        // binds.
        lastAnimationTime = System.currentTimeMillis();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (animationsEnabled) {
            animateItemIn(holder.itemView, position);
        }
    }

    protected void setAnimationsEnabled(boolean animationsEnabled) {
        this.animationsEnabled = animationsEnabled;
        // Resetting the timestamp to 0 lets the next bind animate no matter how long ago the last
        // one ran.
        this.lastAnimationTime = 0;
    }
}
