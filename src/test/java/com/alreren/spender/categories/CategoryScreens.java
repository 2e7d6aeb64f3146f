package com.alreren.spender.categories;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alreren.spender.R;
import com.alreren.spender.activity.launch.LaunchActivity;
import com.alreren.spender.activity.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Touches as a finger gives them (screen coordinates, through the window's root view), and the way to the main screen. */
class CategoryScreens {

    static ActivityController<MainActivity> startMain() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        launcher.findViewById(R.id.al_done_button).performClick();
        ShadowLooper.idleMainLooper();
        return Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(launcher).getNextStartedActivity()).setup();
    }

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
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        touch(view, MotionEvent.ACTION_UP, downTime, view.getHeight() / 2f);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    static void tap(View view) {
        press(view, 0);
    }

    /** Drags the row at position from to the place of the row at position to, in small steps. */
    static void drag(ListView list, int from, int to) {
        View fromRow = list.getChildAt(from);
        View toRow = list.getChildAt(to);
        float y = fromRow.getTop() + fromRow.getHeight() / 2f;
        float target = toRow.getTop() + toRow.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, downTime, y);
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

    /** The button of the activity that shows the text of textId. */
    static Button button(Activity activity, int textId) {
        for (Button button : findAll(activity.getWindow().getDecorView(), Button.class))
            if (activity.getString(textId).contentEquals(button.getText()))
                return button;
        return null;
    }

    /** Every view under root that is an instance of type, in layout order. */
    static <T extends View> ArrayList<T> findAll(View root, Class<T> type) {
        ArrayList<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
        return found;
    }
}
