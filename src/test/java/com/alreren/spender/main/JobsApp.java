package com.alreren.spender.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alreren.spender.R;
import com.alreren.spender.activity.launch.LaunchActivity;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.application.Spender;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.database.FinanceDatabase;

/** Starts the app as a user does (launcher, Done) and finds views the way a tap would reach them. */
final class JobsApp {

    static FinanceDatabase database() {
        return ((Spender) RuntimeEnvironment.getApplication()).getCloudSyncManager();
    }

    static MainActivity startMain() {
        return launchToMain().get();
    }

    /** The launcher on a fresh install, Done, and the main screen it opens. */
    static ActivityController<MainActivity> launchToMain() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        launcher.findViewById(R.id.al_done_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup().visible();
        idle(1000);
        return main;
    }

    /** Lets animations and delayed posts run for the given time. */
    static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the keypad keys of the main screen by their labels. */
    static void type(MainActivity main, String keys) {
        for (char key : keys.toCharArray()) {
            find(main.findViewById(R.id.am_keyboard_linear_layout), TextView.class, String.valueOf(key)).get(0).performClick();
        }
    }

    static String amount(MainActivity main) {
        return ((TextView) main.findViewById(R.id.am_amount_text_view)).getText().toString();
    }

    /** Views of a class under root, with the given text when text is not null. */
    static <T extends View> List<T> find(View root, Class<T> type, String text) {
        List<T> result = new ArrayList<>();
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            result.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                result.addAll(find(((ViewGroup) root).getChildAt(i), type, text));
            }
        }
        return result;
    }

    private JobsApp() {}
}
