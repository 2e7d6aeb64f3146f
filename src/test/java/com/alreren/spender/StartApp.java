/*
 * Launches the app's launcher activity under Robolectric, saves a PNG screenshot of each screen
 * under target/ and prints the texts on it. The outer start() runs the nested Host class through
 * JUnitCore, so Host gets the Robolectric runner and its fixed screen configuration. Host launches
 * the activity; if a Done button is on screen it taps it, lets the main looper run the click, and
 * follows any activity the click started. Both screens go through show(), which draws the window's
 * decor view into a bitmap.
 */
package com.alreren.spender;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (mvn -B -q test -Pstart): starts the app as Android does, under
 * Robolectric as its host. It creates the application from the manifest, launches the launcher
 * activity, saves a screenshot of its window under target/ and prints the texts it shows; on a
 * fresh install it then taps Done and does the same for the screen that opens (MainActivity).
 */
public class StartApp {

    @Test
    public void start() {
        // Host runs under its own RobolectricTestRunner, so its failures arrive here as a Result
        // rather than failing this test directly.
        Result result = JUnitCore.runClasses(Host.class);
        // Rethrowing inside the loop ends it at the first failure, so only that one is reported,
        // and with its original exception as the cause; a run with no failures passes.
        for (Failure failure : result.getFailures()) {
            throw new AssertionError(failure.getMessage(), failure.getException());
        }
    }

    /**
     * NATIVE graphics makes draw() render real pixels. The qualifiers fix a 360x640 dp screen at
     * xhdpi, so the screenshot's size does not depend on the machine running the test.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Host {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // The launcher is taken from the package manager, which reads the manifest, so the
            // test follows whichever activity the manifest marks as the launcher rather than
            // naming one.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, postCreate, resume and visible, so
            // its views are laid out and have a size before show() draws them.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            show(activity, "launch");
            // A fresh install shows the first-run screen: tap Done, as a user would, and follow on.
            View done = activity.findViewById(R.id.al_done_button);
            if (done != null) {
                done.performClick();
            }
            // Runs everything posted to the main looper, including work the click queued, so any
            // startActivity it causes is recorded before the next line asks for it.
            ShadowLooper.idleMainLooper();
            // Robolectric does not start the new activity itself; it only records the intent,
            // which is read once here and then built by hand on the next lines.
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> nextClass =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                Activity nextActivity = Robolectric.buildActivity(nextClass, next).setup().visible().get();
                ShadowLooper.idleMainLooper();
                show(nextActivity, "main");
            }
        }
    }

    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Width and height come from the last layout pass. Bitmap.createBitmap throws if either is
        // zero, so the activity must be visible and laid out before this call.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target/ directory must already exist, because FileOutputStream does not create
        // parent directories.
        File file = new File("target/screenshot-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " on screen, screenshot " + file.getAbsolutePath());
        // Prints each string that JobsApp.texts returns for the view tree, one per line, under the
        // activity's name.
        for (String text : JobsApp.texts(root)) {
            System.out.println("  text: " + text);
        }
    }
}
