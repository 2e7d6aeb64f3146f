package com.alreren.spender.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.alreren.spender.R;
import com.alreren.spender.activity.billing.BillingActivity;
import com.alreren.spender.activity.launch.LaunchActivity;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.activity.statistic.StatisticActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.common.core.billing.util.BillingHelper;

/** Locked controls open the billing screen on their feature's page while unpaid, and the feature once paid. */
@RunWith(RobolectricTestRunner.class)
public class PremiumGatesTest {

    @After
    public void storeBackToUnpaid() {
        BillingHelper.setPurchaseApproved(false);
    }

    static MainActivity openMain() {
        Application app = RuntimeEnvironment.getApplication();
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        launcher.findViewById(R.id.al_done_button).performClick();
        ShadowLooper.idleMainLooper();
        return Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(launcher).getNextStartedActivity()).setup().get();
    }

    /** Taps the view and returns the billing page asked for, or -2 when no billing screen was started. */
    static int billingPageAfterTap(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(screen).getNextStartedActivity();
        if (started == null || !BillingActivity.class.getName().equals(started.getComponent().getClassName())) {
            return -2;
        }
        return started.getIntExtra("a", -1);
    }

    @Test
    public void mainScreenAccountsSyncAndCurrencyOpenBillingOnTheirPages() {
        MainActivity main = openMain();
        assertEquals(4, billingPageAfterTap(main, R.id.am_account_text_view));
        assertEquals(0, billingPageAfterTap(main, R.id.am_banner_sync_button));
        assertEquals(2, billingPageAfterTap(main, R.id.am_currency_button_4));
    }

    @Test
    public void dashboardBudgetAndAccountAddOpenBillingWhileUnpaidAndEditorsWhilePaid() {
        MainActivity main = openMain();
        ((ViewGroup) main.findViewById(R.id.am_dashboard_container)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        StatisticActivity dashboard = Robolectric.buildActivity(StatisticActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();

        dashboard.findViewById(R.id.bn_budget).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, billingPageAfterTap(dashboard, R.id.fsb_add_budget_image_view));
        dashboard.findViewById(R.id.bn_account).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, billingPageAfterTap(dashboard, R.id.fsa_add_account_image_view));
        assertNull(fragment(dashboard, "account_editor"));

        BillingScreensTest.subscribeThroughStore();

        assertEquals(-2, billingPageAfterTap(dashboard, R.id.fsa_add_account_image_view));
        assertNotNull(fragment(dashboard, "account_editor"));
        dashboard.findViewById(R.id.bn_budget).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(-2, billingPageAfterTap(dashboard, R.id.fsb_add_budget_image_view));
        assertNotNull(fragment(dashboard, "budget_creator"));
    }

    static Object fragment(FragmentActivity screen, String tag) {
        screen.getSupportFragmentManager().executePendingTransactions();
        return screen.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
