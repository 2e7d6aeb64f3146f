package com.alreren.spender.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.R;
import com.alreren.spender.activity.launch.LaunchActivity;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.activity.statistic.StatisticActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;


/** The way a user reaches the dashboard's settings tab: first run, main screen, dashboard button, settings tab. */
class Dashboard {

    static MainActivity openMain() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        launcher.findViewById(R.id.al_done_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Taps the main screen's dashboard button and returns the intent it starts. */
    static Intent tapDashboardButton(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.am_dashboard_container)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    static ActivityController<StatisticActivity> openSettingsTab(MainActivity main) {
        ActivityController<StatisticActivity> dashboard =
                Robolectric.buildActivity(StatisticActivity.class, tapDashboardButton(main)).setup();
        dashboard.get().findViewById(R.id.bn_settings).performClick();
        ShadowLooper.idleMainLooper();
        return dashboard;
    }

    /** Builds the screen the host started and pauses the host behind it, as Android does. */
    static <T extends Activity> T open(ActivityController<? extends Activity> host, Class<T> screen, Intent started) {
        host.pause().stop();
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** The finished screen's result reaches the host, which comes back to the front. */
    static void comeBack(ActivityController<? extends Activity> host, Intent started, Activity screen) {
        host.restart();
        shadowOf(host.get()).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        host.resume();
        ShadowLooper.idleMainLooper();
    }

    static RecyclerView rows(Activity dashboard) {
        RecyclerView list = dashboard.findViewById(R.id.fss_list_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    static void tapRow(Activity dashboard, int position) {
        rows(dashboard).findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the keypad's digit buttons of a PIN screen and lets its 25 ms step run. */
    static void typePin(Activity screen, String pin) {
        for (char digit : pin.toCharArray()) {
            findButton(screen.getWindow().getDecorView(), String.valueOf(digit)).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
