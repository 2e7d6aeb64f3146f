/*
 * Exercises the feedback page reached from settings row 4. Each test opens it in setUp and reads
 * its views through the fragment tagged "settings_feedback". A send either reaches a local
 * SyncServer, whose address replaces SyncManager.baseUrl, or fails against the build's address.
 * The answer arrives as a dialog, which is polled for while the main looper runs. The export test
 * reveals a hidden button with a long press, grants the storage permission and checks that the
 * toast names a full copy of the database file. tearDown restores the saved base URL and stops the
 * server.
 */
package com.alreren.spender.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import com.alreren.spender.JobsApp;
import com.alreren.spender.dashboard.Dashboard;
import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.StatisticActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.network.SyncManager;
import syncserver.SyncServer;

/** "Write review" on the settings tab: feedback to the sync server, and the hidden database export. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * These fields are set up again for every test by setUp.
     */
    StatisticActivity dashboard;
    /**
     * Holds the base URL from before the test, because startServer replaces the static value.
     */
    String syncUrl;
    SyncServer server;

    @Before
    public void setUp() {
        // The address is saved before anything can change it, so tearDown can always put it back.
        syncUrl = SyncManager.baseUrl;
        dashboard = Dashboard.openSettingsTab(JobsApp.startMain()).get();
        Dashboard.tapRow(dashboard, 4);
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so a test's server address never reaches the next test.
        SyncManager.baseUrl = syncUrl;
        if (server != null) {
            server.stop();
        }
    }

    /** The stand-in sync server on a free loopback port. */
    void startServer() throws Exception {
        // SyncServer.start is given port 0, and the URL it then reports is what the app's sync
        // client will call.
        server = SyncServer.start(0);
        SyncManager.baseUrl = server.getSyncUrl();
    }

    /**
     * Looks the fragment up again on every call, so a view is always taken from the current page.
     * After the page closes, the lookup gives null and this throws.
     */
    View view(int id) {
        return dashboard.getSupportFragmentManager().findFragmentByTag("settings_feedback").getView().findViewById(id);
    }

    /**
     * The send runs off the main thread. The loop polls up to 200 times with 25 ms sleeps, about
     * five seconds, and runs the main looper each time so the posted answer can show. If no dialog
     * appears in time, the method returns null.
     */
    AlertDialog sendAndWaitForAnswer(String email, String message) throws Exception {
        ((EditText) view(R.id.fssf_email_edit_text)).setText(email);
        ((EditText) view(R.id.fssf_feedback_edit_text)).setText(message);
        view(R.id.fssf_send_button).performClick();
        // The waiting overlay shows as soon as the send starts, before any answer.
        assertEquals(View.VISIBLE, view(R.id.fssf_waiting_container).getVisibility());
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void feedbackGoesToTheSyncServerAndSentIsShown() throws Exception {
        startServer();

        AlertDialog answer = sendAndWaitForAnswer("user@example.com", "Nice app");

        // The server keeps each feedback as the email, the app's feedback subject and the message,
        // in that order.
        assertEquals("[user@example.com | " + dashboard.getString(R.string.feedback_subject) + " | Nice app]",
                server.getFeedback().toString());
        assertEquals(dashboard.getString(R.string.error_type_feedback_was_sent), shadowOf(answer).getMessage());
        // The overlay becomes INVISIBLE, not GONE, once the answer arrives.
        assertEquals(View.INVISIBLE, view(R.id.fssf_waiting_container).getVisibility());
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // On success, dismissing the dialog also closes the feedback page.
        assertNull(dashboard.getSupportFragmentManager().findFragmentByTag("settings_feedback"));
    }

    @Test
    public void unreachableServerShowsTheErrorAndKeepsThePage() throws Exception {
        // the build's sync address refuses connections
        AlertDialog answer = sendAndWaitForAnswer("user@example.com", "Nice app");

        assertEquals(dashboard.getString(R.string.error_type_error_happened), shadowOf(answer).getMessage());
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // On failure, the page stays open so the text can be sent again.
        assertNotNull(dashboard.getSupportFragmentManager().findFragmentByTag("settings_feedback"));
    }

    @Test
    public void hiddenExportAsksStorageAndCopiesTheDatabase() throws Exception {
        View export = view(R.id.fssf_export_button);
        assertEquals(View.GONE, export.getVisibility());
        // A long press on the secret view is what reveals the export button.
        view(R.id.fssf_secret_view).performLongClick();
        assertEquals(View.VISIBLE, export.getVisibility());

        export.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(dashboard).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is made in the shadow first. The result is then delivered by hand, because
        // Robolectric shows no permission dialog.
        dashboard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // The copy is made in the background, so the test polls for the toast in the same way it
        // polls for the dialog.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        String shown = ShadowToast.getTextOfLatestToast();
        // The toast text contains the copy's absolute path, which starts at its first '/'. Equal
        // file lengths show that the whole database was copied.
        File copy = new File(shown.substring(shown.indexOf('/')));
        assertTrue(shown, copy.isFile());
        assertEquals(dashboard.getDatabasePath("Spender").length(), copy.length());
    }
}
