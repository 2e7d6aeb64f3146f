/*
 * Drives the app through Robolectric the way a user would. launcher resolves the manifest's launch
 * intent; launchToMain taps Done and builds the main screen from the intent that tap started. The
 * find helpers walk the view tree for visible views by class and text, so taps reach only what a
 * user could see. The idle helpers advance the main looper, either by simulated time or in short
 * rounds with real sleeps. assertBilling checks that the screen started last is the billing screen
 * on the expected page.
 */
package com.alreren.spender;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alreren.spender.activity.billing.BillingActivity;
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
public final class JobsApp {
    /** Currency ids of InitCurrency.sql. */
    public static final int USD = 143, EUR = 43;

    public static FinanceDatabase database() throws Exception {
        FinanceDatabase database = ((Spender) RuntimeEnvironment.getApplication()).getDatabase();
        // Called so the database is open before a test reads it.
        database.ensureOpen();
        return database;
    }

    /** The launcher activity, as Android starts it from the manifest. */
    public static Activity launcher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views exist for clicks.
        return Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
    }

    /** The launcher on a fresh install, Done, and the main screen it opens. */
    public static ActivityController<MainActivity> launchToMain() {
        Activity launcher = launcher();
        launcher.findViewById(R.id.al_done_button).performClick();
        // Runs the posted work so the started intent is recorded before it is read.
        ShadowLooper.idleMainLooper();
        // Robolectric records starts without launching them, so the intent from the Done tap is
        // built into an activity here.
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup().visible();
        idle(1000);
        return main;
    }

    public static MainActivity startMain() {
        return launchToMain().get();
    }

    /** Lets animations and delayed posts run for the given time. */
    public static void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper a few times, with short pauses for work on other threads. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            // Five rounds with 20 ms sleeps give background threads real time to post results,
            // which the next round then runs.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the keypad keys of the main screen by their labels. */
    public static void type(MainActivity main, String keys) {
        for (char key : keys.toCharArray()) {
            // Each key is searched for only inside the keypad, so the same text elsewhere is never
            // tapped; a missing label yields null and a NullPointerException.
            findByText(main.findViewById(R.id.am_keyboard_linear_layout), String.valueOf(key)).performClick();
        }
    }

    public static String amount(MainActivity main) {
        return ((TextView) main.findViewById(R.id.am_amount_text_view)).getText().toString();
    }

    /**
     * The visible views of a class under root (views under a hidden one left out), in layout order,
     * with the given text when text is not null.
     */
    public static <T extends View> List<T> find(View root, Class<T> type, String text) {
        List<T> result = new ArrayList<>();
        // A hidden or gone root ends the search, so nothing under it is returned.
        if (root.getVisibility() != View.VISIBLE) return result;
        // The cast expects a text filter only with TextView types; a match of another type throws
        // ClassCastException.
        if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
            result.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth-first, so results follow layout order, with each parent before its
                // children.
                result.addAll(find(((ViewGroup) root).getChildAt(i), type, text));
            }
        }
        return result;
    }

    /** The first visible view under root that shows the text, or null. */
    public static View findByText(View root, String text) {
        List<TextView> found = find(root, TextView.class, text);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The texts of the visible views under root, in order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView view : find(root, TextView.class, null)) {
            // Empty texts are skipped, so blank labels do not appear in the list.
            if (view.getText().length() > 0) out.add(view.getText().toString());
        }
        return out;
    }

    public static Fragment fragment(FragmentActivity activity, String tag) {
        // Runs pending commits first, so a fragment from a commit that has not run yet is still
        // found.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The screen started last is the billing screen, open on the given page; returns its intent. */
    public static Intent assertBilling(Activity from, int page) {
        // Takes the next recorded start, so each call consumes one intent; when none was started
        // the result is null and the next line throws NullPointerException.
        Intent started = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), started.getComponent().getClassName());
        // The page is read from the int extra "a", and is -1 when that extra is absent.
        assertEquals(page, started.getIntExtra("a", -1));
        return started;
    }

    private JobsApp() {}
}
