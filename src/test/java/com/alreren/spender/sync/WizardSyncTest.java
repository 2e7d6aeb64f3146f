/*
 * Robolectric tests of the wizard's sync step that drive it as a user would: a tap on a wizard
 * button is read back as the start-for-result it caused, the opened screen is built from that same
 * intent, filled in and run, and its result code and data are handed back to the wizard. Each test
 * gets a fresh support object, started before the wizard is built and stopped after it. The checks
 * cover which wizard buttons are visible, invisible or gone, the request codes, and which screen
 * comes next.
 */
package com.alreren.spender.sync;

import static com.alreren.spender.sync.SyncTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alreren.spender.R;
import com.alreren.spender.activity.password_creator.PasswordCreatorActivity;
import com.alreren.spender.activity.sync.SyncLoginUserActivity;
import com.alreren.spender.activity.sync.SyncRegisterUserActivity;
import com.alreren.spender.activity.wizard_sync.WizardSyncActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The wizard's sync step (opened by explicit intent): register or log in, then continue or skip to the password step. */
@RunWith(RobolectricTestRunner.class)
public class WizardSyncTest {
    final SyncTestSupport support = new SyncTestSupport();
    WizardSyncActivity wizard;

    @Before
    public void setUp() throws Exception {
        support.start();
        // setup() takes the activity through create, start and resume, so its views exist before
        // the tests look them up.
        wizard = Robolectric.buildActivity(WizardSyncActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    int visibility(int id) {
        return wizard.findViewById(id).getVisibility();
    }

    /** Taps a wizard button and returns the screen it opened for a result. */
    ShadowActivity.IntentForResult tap(int id) {
        wizard.findViewById(id).performClick();
        // The shadow keeps a queue of started-for-result intents and this takes the oldest unread
        // one, or null if the click started none, so each tap is read exactly once.
        return Shadows.shadowOf(wizard).getNextStartedActivityForResult();
    }

    /** Hands the finished screen's result back to the wizard. */
    void returnResult(ShadowActivity.IntentForResult opened, Activity screen) {
        // The result code and data are whatever the finished screen last set, delivered with the
        // request intent the wizard itself sent.
        Shadows.shadowOf(wizard).receiveResult(opened.intent, Shadows.shadowOf(screen).getResultCode(),
                Shadows.shadowOf(screen).getResultIntent());
    }

    void logIn(SyncLoginUserActivity login, String password) throws Exception {
        ((EditText) login.findViewById(R.id.aslu_email_edit_text)).setText("lee@example.com");
        ((EditText) login.findViewById(R.id.aslu_password_edit_text)).setText(password);
        // Clearing the latest dialog first means the wait below ends only on a dialog shown by
        // this login attempt, not on one left by an earlier screen.
        ShadowAlertDialog.reset();
        login.onLoginButtonClick(null);
        // Ends on either outcome, the screen finishing or a dialog appearing, so the same helper
        // serves a right and a wrong password.
        waitUntil(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void registerThenContinueToThePasswordStep() throws Exception {
        // Before any account step, continue and skip are INVISIBLE, still holding their layout
        // space, rather than GONE.
        assertEquals(View.INVISIBLE, visibility(R.id.aws_continue_button));
        assertEquals(View.INVISIBLE, visibility(R.id.aws_skip_button));

        ShadowActivity.IntentForResult opened = tap(R.id.aws_registration_button);
        assertEquals(2, opened.requestCode);
        SyncRegisterUserActivity register = Robolectric.buildActivity(SyncRegisterUserActivity.class, opened.intent).setup().get();
        ((EditText) register.findViewById(R.id.asru_email_edit_text)).setText("kay@example.com");
        ((EditText) register.findViewById(R.id.asru_password_edit_text)).setText("secret");
        ShadowAlertDialog.reset();
        register.onRegisterUserButtonClick(null);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Pressing the dialog's positive button and then idling the main looper runs the work the
        // click queued before the register screen's result is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        returnResult(opened, register);

        assertEquals(View.VISIBLE, visibility(R.id.aws_continue_button));
        assertEquals(View.GONE, visibility(R.id.aws_registration_button));
        assertEquals("kay@example.com", ((Button) wizard.findViewById(R.id.aws_account_button)).getText().toString());
        opened = tap(R.id.aws_continue_button);
        assertEquals(PasswordCreatorActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The password step is opened with request code 1, unlike registration (2) and login (3).
        assertEquals(1, opened.requestCode);
    }

    @Test
    public void aFailedLoginOffersSkipAndALoginContinues() throws Exception {
        // the account was registered and activated from another phone
        SyncTestSupport.Device phone = new SyncTestSupport.Device(support.app, "phone-b");
        phone.syncManager.registerUser("lee@example.com", "secret", "en", null);
        // Another device registers the account and is awaited until its sync manager reports state
        // 1; opening the mailed link then activates it before this device logs in.
        waitUntil(() -> phone.syncManager.getState() == 1);
        support.openMailedLink("lee@example.com");

        ShadowActivity.IntentForResult opened = tap(R.id.aws_login_button);
        assertEquals(3, opened.requestCode);
        SyncLoginUserActivity login = Robolectric.buildActivity(SyncLoginUserActivity.class, opened.intent).setup().get();
        logIn(login, "wrong");
        // The test backs out of the login screen after the wrong password, and the wizard then
        // offers skip but not continue.
        login.onBackPressed();
        returnResult(opened, login);
        assertEquals(View.VISIBLE, visibility(R.id.aws_skip_button));
        assertEquals(View.INVISIBLE, visibility(R.id.aws_continue_button));
        assertEquals(PasswordCreatorActivity.class.getName(),
                tap(R.id.aws_skip_button).intent.getComponent().getClassName());

        // The skip tap's record was already consumed by tap, so this reads the fresh login
        // screen's start.
        opened = tap(R.id.aws_login_button);
        login = Robolectric.buildActivity(SyncLoginUserActivity.class, opened.intent).setup().get();
        logIn(login, "secret");
        returnResult(opened, login);
        // This device's own sync manager, not phone-b's, is the one checked after the right
        // password.
        assertEquals(2, support.syncManager().getState());
        assertEquals(View.VISIBLE, visibility(R.id.aws_continue_button));
        assertEquals(View.INVISIBLE, visibility(R.id.aws_skip_button));
        assertEquals(PasswordCreatorActivity.class.getName(),
                tap(R.id.aws_continue_button).intent.getComponent().getClassName());
    }
}
