/*
 * Gives every screen the shared database, settings, sync and subscription managers, taken from the
 * application object at creation, so subclasses may use them once super.onCreate returns. The open
 * and close helpers pair each start or finish with the matching slide. When the sync session turns
 * active, onSyncStateChanged opens the activation notice as a new screen. After a local edit,
 * notifyDataChanged requests a sync, but only while the subscription is active.
 */
package app.common.core.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alreren.spender.R;
import com.alreren.spender.activity.sync.SyncCloudActivatedActivity;
import com.alreren.spender.application.Spender;

import app.billing.subscription.SubscriptionManager;
import app.database.FinanceDatabase;
import app.network.SyncManager;
import app.settings.Settings;
import app.spender.core.ui.SyncAwareActivity;
import spender.core.app.base.Refreshable;

/**
 * The base of every screen: holds the application's four managers, opens and closes screens
 * with the slide transition, and shows the activation notice when the sync session becomes active.
 */
public abstract class BaseActivity extends AppCompatActivity implements Refreshable, SyncAwareActivity {

    protected FinanceDatabase database;
    protected Settings settings;
    protected SyncManager syncManager;
    protected SubscriptionManager subscriptionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Filled before super.onCreate, so fragments restored there already find them.
        Spender application = (Spender) getApplication();
        database = application.getDatabase();
        settings = application.getSettings();
        syncManager = application.getSyncManager();
        subscriptionManager = application.getSubscriptionManager();
        super.onCreate(savedInstanceState);
    }

    public void closeScreen() {
        finish();
        // Must come right after finish so the slide replaces the default exit animation; the
        // closing screen slides out to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    public void openActivity(Intent intent) {
        startActivity(intent);
        // Follows startActivity for the same reason; opening slides in from the right, the reverse
        // of closeScreen.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onSyncStateChanged() {
        openActivity(new Intent(this, SyncCloudActivatedActivity.class));
    }

    /**
     * Called after this screen changed the data: the change is synced while the subscription is
     * active.
     */
    public void notifyDataChanged() {
        // The state is read from Settings on each call, so a subscription change applies to the
        // next edit.
        if (subscriptionManager.isActive())
            syncManager.checkSync();
    }

    public FinanceDatabase getDatabase() {
        return database;
    }

    public Settings getSettings() {
        return settings;
    }

    public SyncManager getSyncManager() {
        return syncManager;
    }

    public SubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }
}
