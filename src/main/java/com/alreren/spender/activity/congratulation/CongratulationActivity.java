/*
 * Shows the congratulation layout with one OK action that reports back to the caller and closes
 * the screen.
 */
package com.alreren.spender.activity.congratulation;

import android.os.Bundle;
import android.view.View;

import com.alreren.spender.R;

import app.common.core.activity.BaseActivity;

/**
 * Shown by BillingActivity after a purchase. OK returns result code 1, on which BillingActivity
 * finishes as well.
 */
public class CongratulationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_congratulation);
    }

    public void onOkButtonClick(View view) {
        // Must come before closeScreen: finish delivers the result, and a setResult called later
        // would not reach the caller.
        setResult(1);
        closeScreen();
    }
}
