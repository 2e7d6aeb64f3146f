/*
 * Walks through the paid PIN lock on the settings tab, in a paid state set up by setUp. Turning
 * the switch on starts the creator screen, which takes the PIN twice. Its result goes back to the
 * dashboard, which then shows an extra edit row. Reopening the dashboard starts the
 * fingerprint/PIN screen first. A wrong PIN leaves that screen open, the right PIN closes it, and
 * backing out closes the dashboard too. The editor checks the old PIN and then takes a new one
 * twice. Turning the switch off asks for the PIN and removes the row again. A recreated creator or
 * editor keeps its page and digits. The Dashboard helpers open the started screens and hand their
 * results back.
 */
package com.alreren.spender.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.alreren.spender.billing.BillingScreensTest;
import com.alreren.spender.JobsApp;
import com.alreren.spender.dashboard.Dashboard;
import com.alreren.spender.R;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.activity.password.PasswordFingerprintActivity;
import com.alreren.spender.activity.password_creator.PasswordCreatorActivity;
import com.alreren.spender.activity.password_editor.PasswordEditorActivity;
import com.alreren.spender.activity.statistic.StatisticActivity;
import com.alreren.spender.application.Spender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import app.common.core.billing.util.BillingHelper;
import app.settings.Settings;

/** The PIN lock from the settings tab (a paid row): turn on, the dashboard's lock, edit, turn off. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    /**
     * The main screen is kept so reopenDashboard can press its dashboard button again.
     */
    MainActivity main;
    ActivityController<StatisticActivity> dashboard;
    Settings settings;

    @Before
    public void setUp() {
        main = JobsApp.startMain();
        // The payment comes before the settings tab opens, because the PIN row is a paid feature.
        BillingScreensTest.subscribeThroughStore();
        dashboard = Dashboard.openSettingsTab(main);
        settings = ((Spender) RuntimeEnvironment.getApplication()).getSettings();
    }

    @After
    public void tearDown() {
        // Undoes setUp's purchase, so the next test starts unpaid.
        BillingHelper.setPurchaseApproved(false);
    }

    CompoundButton pinSwitch() {
        // The PIN switch is in settings row 1.
        return Dashboard.rows(dashboard.get()).findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.slip_password_switch);
    }

    /** Taps the PIN switch and returns the PIN screen it starts for a result. */
    Intent tapPinSwitch() {
        pinSwitch().performClick();
        ShadowLooper.idleMainLooper();
        // The PIN screens are started for a result, and the dashboard reacts only once that result
        // is handed back.
        return shadowOf(dashboard.get()).getNextStartedActivityForResult().intent;
    }

    /**
     * The PIN is typed twice because the creator needs a matching confirmation. comeBack then
     * passes the result to the dashboard, so the switch and rows update.
     */
    void createPin(String pin) {
        Intent creator = tapPinSwitch();
        Activity screen = Dashboard.open(dashboard, PasswordCreatorActivity.class, creator);
        Dashboard.typePin(screen, pin);
        Dashboard.typePin(screen, pin);
        Dashboard.comeBack(dashboard, creator, screen);
    }

    /** Opens the dashboard again from the main screen; with a PIN it starts the PIN screen first. */
    ActivityController<StatisticActivity> reopenDashboard() {
        // The old dashboard is destroyed first. The new one is built from the intent the main
        // screen's button starts, and setup runs the start-up path that asks for the PIN.
        dashboard.pause().stop().destroy();
        return Robolectric.buildActivity(StatisticActivity.class, Dashboard.tapDashboardButton(main)).setup();
    }

    @Test
    public void turningPinOnAsksItTwiceKeepsItHashedAndLocksTheDashboard() {
        Intent creator = tapPinSwitch();
        assertEquals(PasswordCreatorActivity.class.getName(), creator.getComponent().getClassName());
        Activity screen = Dashboard.open(dashboard, PasswordCreatorActivity.class, creator);
        Dashboard.typePin(screen, "1234");
        Dashboard.typePin(screen, "1234");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Dashboard.comeBack(dashboard, creator, screen);

        assertTrue(settings.isPasswordEnabled());
        assertTrue(settings.checkPassword("1234"));
        String stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.alreren.spender", 0).getString("passwordHash", null);
        assertNotEquals("1234", stored);
        // the switch is on and the edit row is offered
        assertTrue(pinSwitch().isChecked());
        // Seven rows with the PIN on, against six once it is off, because of the extra edit row.
        assertEquals(7, Dashboard.rows(dashboard.get()).getAdapter().getItemCount());

        // Opening the dashboard again asks for the PIN; a wrong PIN keeps the lock, the right one opens it.
        ActivityController<StatisticActivity> locked = reopenDashboard();
        Intent ask = shadowOf(locked.get()).getNextStartedActivityForResult().intent;
        assertEquals(PasswordFingerprintActivity.class.getName(), ask.getComponent().getClassName());
        // On the dashboard lock the extra "a" is true. When the switch is turned off, the extra is
        // absent.
        assertTrue(ask.getBooleanExtra("a", false));
        Activity lock = Dashboard.open(locked, PasswordFingerprintActivity.class, ask);
        Dashboard.typePin(lock, "4321");
        assertFalse(lock.isFinishing());
        // A wrong PIN shows the warning and keeps the lock screen open.
        assertEquals(View.VISIBLE, lock.findViewById(R.id.ap_wrond_password_container_layout).getVisibility());
        Dashboard.typePin(lock, "1234");
        assertTrue(lock.isFinishing());
        Dashboard.comeBack(locked, ask, lock);
        // The right PIN's result lets the dashboard stay open.
        assertFalse(locked.get().isFinishing());
    }

    @Test
    public void mismatchedConfirmationIsRefused() {
        Intent creator = tapPinSwitch();
        Activity screen = Dashboard.open(dashboard, PasswordCreatorActivity.class, creator);
        Dashboard.typePin(screen, "1234");
        Dashboard.typePin(screen, "5678");

        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.apc_warning_text_view).getVisibility());
        assertFalse(settings.isPasswordEnabled());
    }

    @Test
    public void dashboardStaysClosedWhenThePinScreenIsLeft() {
        createPin("1234");
        // on a device with a screen lock and no fingerprint sensor (the permission is granted at install)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowServiceManager.setServiceAvailability(Context.FINGERPRINT_SERVICE, false);

        ActivityController<StatisticActivity> locked = reopenDashboard();
        Intent ask = shadowOf(locked.get()).getNextStartedActivityForResult().intent;
        Activity lock = Dashboard.open(locked, PasswordFingerprintActivity.class, ask);
        // Backing out finishes the lock screen without a PIN. After comeBack, the dashboard
        // finishes as well.
        lock.onBackPressed();
        assertTrue(lock.isFinishing());
        Dashboard.comeBack(locked, ask, lock);

        assertTrue(locked.get().isFinishing());
    }

    @Test
    public void editPinChecksTheOldOneThenTakesTheNewOneTwice() {
        createPin("1234");
        // With the PIN on, row 2 is the edit-PIN row.
        Dashboard.tapRow(dashboard.get(), 2);
        Intent editor = shadowOf(dashboard.get()).getNextStartedActivity();
        assertEquals(PasswordEditorActivity.class.getName(), editor.getComponent().getClassName());
        Activity screen = Dashboard.open(dashboard, PasswordEditorActivity.class, editor);

        // The editor checks the old PIN first. A wrong one ("0000") shows the warning. The right
        // one leads to the new PIN, which is typed twice.
        Dashboard.typePin(screen, "0000");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ape_warning_text_view).getVisibility());
        Dashboard.typePin(screen, "1234");
        Dashboard.typePin(screen, "2468");
        Dashboard.typePin(screen, "2468");

        assertTrue(screen.isFinishing());
        assertTrue(settings.checkPassword("2468"));
        assertFalse(settings.checkPassword("1234"));
    }

    /** The pager shows the page's title, and that many stars (a recreated page draws them again). */
    static void assertShows(Activity screen, int pager, int title, int stars) {
        ShadowLooper.idleMainLooper();
        View shown = screen.findViewById(pager);
        assertTrue(JobsApp.texts(shown).contains(screen.getString(title)));
        assertEquals(stars, JobsApp.find(shown, ImageView.class, null).stream().filter(star -> star.getDrawable() != null).count());
    }

    @Test
    public void pinScreensKeepTheirPageTitleStarsAndDigitsWhenRecreated() {
        Intent creator = tapPinSwitch();
        // The creator is built here and not through Dashboard.open, so the dashboard is paused and
        // stopped by hand, as it would be behind a started screen.
        dashboard.pause().stop();
        ActivityController<PasswordCreatorActivity> create = Robolectric.buildActivity(PasswordCreatorActivity.class, creator).setup();
        // The six digits fill the first entry with "1234" and put "12" into the confirmation page.
        // After recreation, that page and its two stars must still show. Typing "34" then
        // completes the matching "1234".
        Dashboard.typePin(create.get(), "123412");
        create.recreate();
        assertShows(create.get(), R.id.apc_password_pager, R.string.enter_new_password_again, 2);
        Dashboard.typePin(create.get(), "34");
        assertTrue(settings.checkPassword("1234"));
        Dashboard.comeBack(dashboard, creator, create.get());

        Dashboard.tapRow(dashboard.get(), 2);
        Intent editor = shadowOf(dashboard.get()).getNextStartedActivity();
        dashboard.pause().stop();
        ActivityController<PasswordEditorActivity> edit = Robolectric.buildActivity(PasswordEditorActivity.class, editor).setup();
        // The editor gets the old "1234" and then "24" of the new PIN. After recreation, "68"
        // completes "2468" and the second "2468" confirms it.
        Dashboard.typePin(edit.get(), "123424");
        edit.recreate();
        assertShows(edit.get(), R.id.ape_password_pager, R.string.enter_new_password, 2);
        Dashboard.typePin(edit.get(), "682468");
        assertTrue(settings.checkPassword("2468"));
    }

    @Test
    public void turningPinOffAsksForItThenRemovesIt() {
        createPin("1234");

        // With a PIN set, the switch starts the PIN screen instead of the creator.
        Intent ask = tapPinSwitch();
        assertEquals(PasswordFingerprintActivity.class.getName(), ask.getComponent().getClassName());
        assertFalse(ask.hasExtra("a"));
        Activity screen = Dashboard.open(dashboard, PasswordFingerprintActivity.class, ask);
        Dashboard.typePin(screen, "1234");
        assertTrue(screen.isFinishing());
        Dashboard.comeBack(dashboard, ask, screen);

        assertFalse(settings.isPasswordEnabled());
        assertFalse(pinSwitch().isChecked());
        // Back to six rows, because the edit row is removed along with the PIN.
        assertEquals(6, Dashboard.rows(dashboard.get()).getAdapter().getItemCount());
    }
}
