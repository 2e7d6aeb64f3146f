/*
 * Walks the sync account screens a user reaches from the settings tab's first row, against a local
 * SyncServer, and checks the dialog and the SyncManager state each answer leaves. Helpers chain
 * the steps: syncRowMenu taps the row and picks an item of its dialog, follow builds the screen
 * just started, type fills its fields, and answered clicks and waits for the AlertDialog that
 * follows. The assertions show state 0 after logout or a refusal, 1 while waiting for activation
 * and 2 once active.
 */
package com.alreren.spender.sync;

import static com.alreren.spender.sync.SyncTestSupport.follow;
import static com.alreren.spender.sync.SyncTestSupport.latestDialogMessage;
import static com.alreren.spender.sync.SyncTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.billing.BillingScreensTest;
import com.alreren.spender.dashboard.Dashboard;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.StatisticActivity;
import com.alreren.spender.activity.sync.SyncChangePasswordActivity;
import com.alreren.spender.activity.sync.SyncCloudActivatedActivity;
import com.alreren.spender.activity.sync.SyncLoginUserActivity;
import com.alreren.spender.activity.sync.SyncRegisterUserActivity;
import com.alreren.spender.activity.sync.SyncRestorePasswordActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.network.SyncManager;

/** The sync account from the settings tab: register, activation, log in, restore and change password, log out. */
@RunWith(RobolectricTestRunner.class)
public class SyncAccountTest {
    final SyncTestSupport support = new SyncTestSupport();
    SyncManager syncManager;
    /**
     * The statistics screen opened on its settings tab; every sync screen in these tests is
     * started from it or from a screen it started.
     */
    StatisticActivity settings;

    @Before
    public void setUp() throws Exception {
        MainActivity main = support.start();
        syncManager = support.syncManager();
        // the sync rows of the settings tab are offered to subscribers
        BillingScreensTest.subscribeThroughStore();
        settings = Dashboard.openSettingsTab(main).get();
    }

    @After
    public void tearDown() {
        support.stop();
    }

    String text(int resId) {
        return support.app.getString(resId);
    }

    /** Runs the action and waits for the dialog it ends with. */
    static void answered(Runnable action) throws Exception {
        // The reset comes first, so the wait can't be met by a dialog left from an earlier step,
        // and latestDialogMessage then reads this step's message.
        ShadowAlertDialog.reset();
        action.run();
        // Requests answer on worker threads, so the dialog appears only after waitUntil has idled
        // the main looper past the reply.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    static void pressOk() {
        // Idling the main looper runs what the click posts, such as finishing the screen, before
        // the caller asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Sync row, then an item of the dialog it opens. */
    void syncRowMenu(int item) {
        // The dialog's items follow the state, as these tests use them. Item 0 opens registration
        // when logged out and password change when active. Item 1 opens login when logged out and
        // asks to log out when active.
        Dashboard.tapRow(settings, 0);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * The view is cast to EditText, so the id must name an EditText on that screen or a
     * ClassCastException follows.
     */
    static void type(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Returns the registration screen so a caller can check that it finishes once the dialog's OK
     * is pressed.
     */
    SyncRegisterUserActivity register(String email, String password) throws Exception {
        syncRowMenu(0);
        SyncRegisterUserActivity screen = follow(settings, SyncRegisterUserActivity.class);
        type(screen, R.id.asru_email_edit_text, email);
        type(screen, R.id.asru_password_edit_text, password);
        answered(() -> screen.onRegisterUserButtonClick(null));
        return screen;
    }

    /** Registers, opens the mailed link and lets the app's periodic check log in. */
    void registerAndActivate(String email, String password) throws Exception {
        register(email, password);
        // OK closes the registration dialog. activate then opens the mailed link and advances the
        // looper so the periodic check logs in. That starts the activation notice, which is built
        // and closed here.
        pressOk();
        support.activate(email);
        follow(settings, SyncCloudActivatedActivity.class).onOkButtonClick(null);
    }

    void logoutFromSettings() {
        syncRowMenu(1);
        pressOk();
    }

    @Test
    public void registerWaitsForActivationAndAnEmailAlreadyRegisteredIsRefused() throws Exception {
        // A malformed address gets the invalid-email message, and the state stays 0.
        register("not-an-email", "secret");
        assertEquals(text(R.string.error_type_email_invalid), latestDialogMessage());
        assertEquals(0, syncManager.getState());

        SyncRegisterUserActivity screen = register("ann@example.com", "secret");
        // A registration that succeeds is reported with the error_type_user_has_been_registered
        // text. Pressing OK finishes the screen and leaves state 1, the address as the user id and
        // an activation mail on the server.
        assertEquals(text(R.string.error_type_user_has_been_registered), latestDialogMessage());
        pressOk();
        assertTrue(screen.isFinishing());
        assertEquals(1, syncManager.getState());
        assertEquals("ann@example.com", syncManager.getUserId());
        assertNotNull(support.server.lastMailTo("ann@example.com"));

        // Logging out locally leaves the account on the server. Registering the same address again
        // is refused with the already-exists text, and the state returns to 0.
        syncManager.logout();
        register("ann@example.com", "other");
        assertEquals(text(R.string.error_type_user_already_exists), latestDialogMessage());
        assertEquals(0, syncManager.getState());
    }

    @Test
    public void aPasswordFieldGivesOnlyStarsEvenInParts() throws Exception {
        syncRowMenu(0);
        SyncRegisterUserActivity screen = follow(settings, SyncRegisterUserActivity.class);
        EditText password = screen.findViewById(R.id.asru_password_edit_text);
        password.setText("secret");
        CharSequence shown = password.getTransformationMethod().getTransformation(password.getText(), password);
        // "secret" has six characters. The slice at indices 1 to 3 of the transformed text must be
        // three stars, so the transformation must hold for a part of the text taken through
        // subSequence, not only for the whole of it.
        assertEquals("***", new StringBuilder().append(shown.subSequence(1, 4)).toString());
    }

    @Test
    public void resendActivationThenTheMailedLinkAndThePeriodicCheckLogIn() throws Exception {
        register("bob@example.com", "secret");
        pressOk();
        assertEquals(1, syncManager.getState());
        // One mail so far: the activation mail sent by registration.
        assertEquals(1, support.server.getOutbox().size());

        // the waiting row's "Resend" button; while the server can't be reached it fails
        RecyclerView list = settings.findViewById(R.id.fss_list_view);
        // Position 0 of the settings list is the row shown while the account waits for activation,
        // and it has the Resend button.
        Runnable resend = () -> list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.sliis_resend_button).performClick();
        // Pointing the client at the URL from the spender.sync.url system property makes the first
        // resend fail with the system-error text. Restoring the server's URL makes the second one
        // succeed and adds a second mail.
        SyncManager.baseUrl = System.getProperty("spender.sync.url");
        answered(resend);
        assertEquals(text(R.string.error_type_system_error_happened), latestDialogMessage());
        SyncManager.baseUrl = support.server.getSyncUrl();
        answered(resend);
        assertEquals(text(R.string.error_type_activation_was_resent), latestDialogMessage());
        assertEquals(2, support.server.getOutbox().size());

        support.activate("bob@example.com");
        // activate opened the link and let the periodic check run, so the client now holds the
        // registered address as its user id.
        assertEquals("bob@example.com", syncManager.getUserId());
        // the activation notice shows over the open screen; OK closes it
        SyncCloudActivatedActivity notice = follow(settings, SyncCloudActivatedActivity.class);
        notice.onOkButtonClick(null);
        assertTrue(notice.isFinishing());
    }

    @Test
    public void logInWithItsMessagesAndRestoreThePassword() throws Exception {
        registerAndActivate("cy@example.com", "secret");
        // The account is registered, activated and then logged out through the row menu, so the
        // login screen is reached from state 0.
        logoutFromSettings();
        assertEquals(0, syncManager.getState());

        syncRowMenu(1);
        SyncLoginUserActivity login = follow(settings, SyncLoginUserActivity.class);
        type(login, R.id.aslu_email_edit_text, "nobody@example.com");
        type(login, R.id.aslu_password_edit_text, "secret");
        answered(() -> login.onLoginButtonClick(null));
        // An unknown address and a wrong password get different messages, and neither moves the
        // state from 0.
        assertEquals(text(R.string.error_type_user_not_registered), latestDialogMessage());
        type(login, R.id.aslu_email_edit_text, "cy@example.com");
        type(login, R.id.aslu_password_edit_text, "wrong");
        answered(() -> login.onLoginButtonClick(null));
        assertEquals(text(R.string.error_type_cloud_user_email_or_password_incorrect), latestDialogMessage());
        assertEquals(0, syncManager.getState());

        login.onForgotPasswordButtonClick(null);
        // The restore screen is started by the login screen, not by settings, so it is followed
        // from login.
        SyncRestorePasswordActivity restore = follow(login, SyncRestorePasswordActivity.class);
        type(restore, R.id.asrp_email_edit_text, "cy@example.com");
        answered(() -> restore.onRestorePasswordButtonClick(null));
        assertEquals(text(R.string.error_type_password_was_restored), latestDialogMessage());
        // The server mails a new password. The group captures the text after "password: " up to
        // the next whitespace.
        Matcher mailed = Pattern.compile("password: (\\S+)").matcher(support.server.lastMailTo("cy@example.com"));
        assertTrue(mailed.find());

        // After the restore, the old password is refused.
        type(login, R.id.aslu_password_edit_text, "secret");
        answered(() -> login.onLoginButtonClick(null));
        assertEquals(text(R.string.error_type_cloud_user_email_or_password_incorrect), latestDialogMessage());
        // a plain login shows no activation notice
        syncRowMenu(1);
        SyncLoginUserActivity again = follow(settings, SyncLoginUserActivity.class);
        type(again, R.id.aslu_email_edit_text, "cy@example.com");
        type(again, R.id.aslu_password_edit_text, mailed.group(1));
        // Clearing first makes the null check below mean this login started no screen at all, in
        // particular no activation notice.
        Shadows.shadowOf(again).clearNextStartedActivities();
        // Not wrapped in answered: success is awaited through the state reaching 2, and the screen
        // must then be finishing.
        again.onLoginButtonClick(null);
        waitUntil(() -> syncManager.getState() == 2);
        assertTrue(again.isFinishing());
        assertNull(Shadows.shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void changePasswordChecksTheOldOneThenLogOut() throws Exception {
        registerAndActivate("dee@example.com", "secret");

        syncRowMenu(0);
        SyncChangePasswordActivity screen = follow(settings, SyncChangePasswordActivity.class);
        // With a wrong current password, the save is refused before the new password is
        // considered.
        type(screen, R.id.ascp_current_password_edit_text, "wrong");
        type(screen, R.id.ascp_new_password_edit_text, "better");
        type(screen, R.id.ascp_repeat_password_edit_text, "better");
        answered(() -> screen.onSaveButtonClick(null));
        assertEquals(text(R.string.error_type_current_password_incorrect), latestDialogMessage());

        type(screen, R.id.ascp_current_password_edit_text, "secret");
        // A new password equal to the current one is refused with the not-changed text.
        type(screen, R.id.ascp_new_password_edit_text, "secret");
        type(screen, R.id.ascp_repeat_password_edit_text, "secret");
        answered(() -> screen.onSaveButtonClick(null));
        assertEquals(text(R.string.error_type_password_not_changed), latestDialogMessage());

        // The current-password field still holds "secret" from the last attempt, so only the two
        // new fields are retyped.
        type(screen, R.id.ascp_new_password_edit_text, "better");
        type(screen, R.id.ascp_repeat_password_edit_text, "better");
        answered(() -> screen.onSaveButtonClick(null));
        assertEquals(text(R.string.error_type_password_was_changed), latestDialogMessage());
        // isCurrentPassword shows that the client now holds the new password and no longer the old
        // one.
        assertTrue(syncManager.isCurrentPassword("better"));
        assertFalse(syncManager.isCurrentPassword("secret"));

        logoutFromSettings();
        assertEquals(0, syncManager.getState());
        assertEquals(null, syncManager.getUserId());
        // The local state and user id are cleared before the server sees the logout. The test
        // waits for the server's activity log to get a line starting with "Logout".
        waitUntil(() -> support.server.getActivityLog().stream().anyMatch(line -> line.startsWith("Logout")));
    }
}
