package com.alreren.spender.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.alreren.spender.R;
import com.alreren.spender.activity.launch.LaunchActivity;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.application.Spender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.database.FinanceDatabase;

/** The app as Robolectric starts it from the manifest: first run, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void freshInstallOpensLaunchAndDoneCreatesFirstAccountAndOpensMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Spender);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());

        Activity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        FinanceDatabase database = ((Spender) app).getCloudSyncManager();
        assertEquals(0, database.getAccountCount());

        launcher.findViewById(R.id.al_done_button).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, database.getAccountCount());
        assertEquals(app.getString(R.string.my_account), database.getAccounts2().get(0).title);
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }
}
