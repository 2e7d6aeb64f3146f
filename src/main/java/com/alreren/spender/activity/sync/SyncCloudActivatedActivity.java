/*
 * Shows a confirmation screen for an activated cloud account. The OK button and the back key both
 * leave through closeScreen, and the other lifecycle overrides only call super.
 */
package com.alreren.spender.activity.sync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alreren.spender.R;

import app.common.core.activity.BaseActivity;

public class SyncCloudActivatedActivity extends BaseActivity
{
    /**
     * Results from started activities are ignored, and super is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public void onBackPressed()
    {
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_cloud_activated);
    }

    public void onOkButtonClick(View view)
    {
        closeScreen();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
}
