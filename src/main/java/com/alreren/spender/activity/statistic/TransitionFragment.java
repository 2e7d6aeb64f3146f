/*
 * A SlideTransitionFragment whose animation hook only defers to Fragment's default behavior.
 */
package com.alreren.spender.activity.statistic;

import android.view.animation.Animation;

public class TransitionFragment extends SlideTransitionFragment {
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }
}
