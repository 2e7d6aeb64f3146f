/*
 * Simulates finger input in Robolectric. touch sends one MotionEvent at a view's horizontal middle
 * and at a given y from its top, in screen coordinates, through the window's root view, then runs
 * the main looper for 20 ms. press, tap and drag build down, move and up sequences from it that
 * share one downTime, so the framework reads each sequence as one gesture. rowTexts reads one text
 * out of every laid-out row.
 */
package com.alreren.spender.categories;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Touches as a finger gives them (screen coordinates, through the window's root view). */
class CategoryScreens {

    /**
     * Dispatching from the root lets parents such as a list intercept the event, as they would for
     * a real finger.
     */
    static void touch(View view, int action, long downTime, float y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                location[0] + view.getWidth() / 2f, location[1] + y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** Down, held for holdMillis, then up, at the middle of the view. */
    static void press(View view, long holdMillis) {
        long downTime = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, downTime, view.getHeight() / 2f);
        // A long enough hold lets a long-press timeout fire while the finger is still down; tap
        // holds for 0 and gets a plain click.
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        touch(view, MotionEvent.ACTION_UP, downTime, view.getHeight() / 2f);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    static void tap(View view) {
        press(view, 0);
    }

    /** Drags the row at position from to the place of the row at position to, in small steps. */
    static void drag(ListView list, int from, int to) {
        // from and to index the list's laid-out children, not adapter positions, so both rows must
        // be on screen.
        View fromRow = list.getChildAt(from);
        View toRow = list.getChildAt(to);
        float y = fromRow.getTop() + fromRow.getHeight() / 2f;
        float target = toRow.getTop() + toRow.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, downTime, y);
        // Going from 100 to 135, it moves at 100, 110 and 120, stops at 130 with 5 left, and the
        // next move lands on 135; the same row gives a step of 0 and the loop never runs.
        for (float step = Math.signum(target - y) * 10; Math.abs(target - y) > 10; y += step)
            touch(list, MotionEvent.ACTION_MOVE, downTime, y);
        touch(list, MotionEvent.ACTION_MOVE, downTime, target);
        touch(list, MotionEvent.ACTION_UP, downTime, target);
    }

    /** The texts of the given text view in every row shown by the list, top to bottom. */
    static ArrayList<String> rowTexts(ListView list, int textViewId) {
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(textViewId)).getText().toString());
        return texts;
    }


}
