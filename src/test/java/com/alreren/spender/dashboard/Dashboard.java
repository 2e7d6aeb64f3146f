/*
 * Helpers that play the user and the Android framework around the dashboard under Robolectric.
 * openDashboard and openSettingsTab build MainActivity, tap its dashboard button, and build
 * StatisticActivity from the intent that the tap recorded. open and comeBack move a host activity
 * through pause, stop, restart and resume around a second screen and hand that screen's result
 * back. The tap helpers find a view by text or id, click it, and drain the main looper, so posted
 * work has run before the caller asserts. rows forces a layout so that RecyclerView rows exist.
 */
package com.alreren.spender.dashboard;

import static com.alreren.spender.JobsApp.findByText;
import static com.alreren.spender.JobsApp.fragment;
import static com.alreren.spender.JobsApp.idle;
import static com.alreren.spender.JobsApp.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.R;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.activity.statistic.StatisticActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The dashboard as its button on the main screen opens it, and the taps its pages take. */
public final class Dashboard {

    /** MainActivity, then its dashboard button; returns the dashboard as started. */
    public static StatisticActivity openDashboard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Idling after setup finishes the main screen's posted startup work before its dashboard
        // button is looked up.
        ShadowLooper.idleMainLooper();
        // Robolectric records started activities instead of launching them, so the dashboard is
        // built from the intent that the tap recorded.
        StatisticActivity dashboard = Robolectric.buildActivity(StatisticActivity.class, tapDashboardButton(main)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return dashboard;
    }

    /** Taps the main screen's dashboard button and returns the intent it starts. */
    public static Intent tapDashboardButton(MainActivity main) {
        findByText(main.getWindow().getDecorView(), main.getString(R.string.dashboard)).performClick();
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity takes the oldest recorded intent off the queue. It returns null
        // if the tap started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Returns the controller rather than the activity, so callers can pass it to open and comeBack
     * as the host. Unlike openDashboard, the dashboard is set up without visible().
     */
    public static ActivityController<StatisticActivity> openSettingsTab(MainActivity main) {
        ActivityController<StatisticActivity> dashboard =
                Robolectric.buildActivity(StatisticActivity.class, tapDashboardButton(main)).setup();
        dashboard.get().findViewById(R.id.bn_settings).performClick();
        ShadowLooper.idleMainLooper();
        return dashboard;
    }

    /** Builds the screen the host started and pauses the host behind it, as Android does. */
    public static <T extends Activity> T open(ActivityController<? extends Activity> host, Class<T> screen, Intent started) {
        // The host is paused and stopped first, matching a real launch. comeBack expects this
        // stopped state because it begins with restart.
        host.pause().stop();
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** The finished screen's result reaches the host, which comes back to the front. */
    public static void comeBack(ActivityController<? extends Activity> host, Intent started, Activity screen) {
        // The order is restart, then the result, then resume, so the host handles the result
        // before it resumes, as Android orders it.
        host.restart();
        // The result code and intent are read from the finished screen's shadow, so the screen
        // must already have set them.
        shadowOf(host.get()).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        host.resume();
        ShadowLooper.idleMainLooper();
    }

    /** The settings tab's list, laid out so that every row has its view. */
    public static RecyclerView rows(Activity dashboard) {
        RecyclerView list = dashboard.findViewById(R.id.fss_list_view);
        // The list is measured at 480 by 4000 px and laid out here, so its rows get views that
        // findViewHolderForAdapterPosition can return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Taps row `position` of the settings list. */
    public static void tapRow(Activity dashboard, int position) {
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, so a
        // position beyond the 4000 px area throws a NullPointerException here.
        rows(dashboard).findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the keypad's digit buttons of a PIN screen and lets its 25 ms step run. */
    public static void typePin(Activity screen, String pin) {
        for (char digit : pin.toCharArray()) {
            findByText(screen.getWindow().getDecorView(), String.valueOf(digit)).performClick();
            // 50 ms of idle per digit covers the 25 ms step, so each digit is handled before the
            // next one is tapped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Taps the row of the popup shown last that holds text. */
    public static void tapPopupRow(String text) {
        // getLatestPopupWindow returns the popup shown most recently, so the tap that opens the
        // popup must come right before this call.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        idle();
        tapText(popup.getContentView(), text);
    }

    /** Taps the nearest view that takes clicks around the text shown under root. */
    public static void tapText(View root, String text) {
        View view = findByText(root, text);
        // The error lists the texts that were under root, to show what was there instead.
        if (view == null) throw new AssertionError("no text " + text + " in " + texts(root));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // The loop above climbs from the text view to the nearest view with a click listener, such
        // as the row holding the text, and the click lands there.
        view.performClick();
        idle();
    }

    /** Clicks the row of a list that shows text, as a tap on it does. */
    public static void tapListRow(ListView list, String text) {
        idle();
        View row = findByText(list, text);
        if (row == null) throw new AssertionError("no row " + text + " in " + texts(list));
        while (row.getParent() != list) row = (View) row.getParent();
        // The loop above climbs to the list's direct child, because getPositionForView and
        // performItemClick expect a row, not a view inside one.
        int position = list.getPositionForView(row);
        // performItemClick calls the list's item click listener as a tap would, passing the row's
        // adapter id.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Looks up the id in the activity's current layout. A missing id fails with its resource entry
     * name instead of a NullPointerException.
     */
    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        view.performClick();
        idle();
    }

    /** Android destroys the view of the fragment with the tag and gives the same fragment a new one. */
    public static void recreateView(FragmentActivity activity, String tag) {
        // Detaching and then attaching, each committed at once with commitNow, destroys the page's
        // view and builds a new one while the Fragment instance itself is kept.
        Fragment page = fragment(activity, tag);
        activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        idle();
    }

    /**
     * Only static helpers, so there are no instances.
     */
    private Dashboard() {}
}
