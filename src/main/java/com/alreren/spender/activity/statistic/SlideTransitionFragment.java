/*
 * Base fragment for statistic pages. It launches activities with a right-to-left slide and removes
 * itself from its activity on back, and it holds a StatisticPageListener for subclasses to notify.
 */
package com.alreren.spender.activity.statistic;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alreren.spender.R;

public class SlideTransitionFragment extends Fragment {
    protected StatisticPageListener listener;

    public void setListener(StatisticPageListener listener) {
        this.listener = listener;
    }

    protected void startActivityWithSlide(Intent intent) {
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    protected void startActivityForResultWithSlide(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onBackPressed() {
        removeSelf();
    }

    protected void removeSelf() {
        try {
            // commit throws IllegalStateException once the activity has saved its state; in that
            // case the removal is dropped.
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(this);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
        }
    }
}
