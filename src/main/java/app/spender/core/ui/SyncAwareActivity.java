/*
 * Implemented by BaseActivity, which opens the activation notice in response.
 */
package app.spender.core.ui;

/**
 * A screen that Spender tells when the sync session becomes active (state 2).
 */
public interface SyncAwareActivity {
    void onSyncStateChanged();
}
