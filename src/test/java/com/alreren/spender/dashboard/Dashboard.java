package com.alreren.spender.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alreren.spender.R;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.activity.statistic.StatisticActivity;
import com.alreren.spender.application.Spender;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import android.widget.PopupWindow;



import app.database.FinanceDatabase;

/** Test set-up shared by the dashboard tests: the first account, items as the main screen saves them, the dashboard as its button opens it. */
final class Dashboard {
    static final int USD = 143;

    static FinanceDatabase database() throws Exception {
        FinanceDatabase database = ((Spender) RuntimeEnvironment.getApplication()).getCloudSyncManager();
        database.ensureOpen();
        return database;
    }

    /** MainActivity, then its dashboard button; returns the dashboard as started. */
    static StatisticActivity openDashboard() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View button = findByText(main.getWindow().getDecorView(), main.getString(R.string.dashboard));
        button.performClick();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        StatisticActivity dashboard = Robolectric.buildActivity(StatisticActivity.class, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return dashboard;
    }

    /** Taps the row of the popup shown last that holds text. */
    static void tapPopupRow(String text) {
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        idle();
        tapText(popup.getContentView(), text);
    }

    /** Taps the nearest view that takes clicks around the text shown under root. */
    static void tapText(View root, String text) {
        View view = findByText(root, text);
        if (view == null) throw new AssertionError("no text " + text + " in " + texts(root));
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    /** Clicks the row of a list that shows text, as a tap on it does. */
    static void tapListRow(android.widget.ListView list, String text) {
        idle();
        View row = findByText(list, text);
        if (row == null) throw new AssertionError("no row " + text + " in " + texts(list));
        while (row.getParent() != list) row = (View) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        view.performClick();
        idle();
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Fragment fragment(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static View findByText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts shown under root, in order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View root, List<String> out) {
        if (!root.isShown()) return;
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    private Dashboard() {
    }
}
