/*
 * Drives the premium screens with the billing layer the tests control:
 * BillingHelper.setPurchaseApproved decides whether a purchase succeeds or is cancelled. The
 * billing screen opens on a requested page and starts the plans screen for a result. The plans
 * screen buys through SubscriptionManager and returns RESULT_OK. Billing then starts the
 * congratulation screen and closes. The approval flag is static, so the @After method resets it,
 * and each test that buys sets it first.
 */
package com.alreren.spender.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alreren.spender.R;
import com.alreren.spender.activity.billing.BillingActivity;
import com.alreren.spender.activity.billing.SubscriptionActivity;
import com.alreren.spender.activity.congratulation.CongratulationActivity;
import com.alreren.spender.application.Spender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.billing.subscription.SubscriptionManager;
import app.common.core.billing.util.BillingHelper;

/** The premium screens on the store stand-in: the feature slider, the plans and the purchase flow. */
@RunWith(RobolectricTestRunner.class)
public class BillingScreensTest {

    /**
     * Without this reset, a test that approved a purchase would leave later tests buying
     * successfully, and their unpaid checks would fail.
     */
    @After
    public void storeBackToUnpaid() {
        BillingHelper.setPurchaseApproved(false);
    }

    /**
     * The cast requires the application object to be Spender; the same SubscriptionManager answers
     * for every screen in the test, so state set through one screen is seen by the others.
     */
    static SubscriptionManager subscription() {
        return ((Spender) RuntimeEnvironment.getApplication()).getSubscriptionManager();
    }

    /**
     * Returns null both when no dialog has been created and when the latest one is dismissed or
     * hidden, so assertNull(dialogMessage()) means nothing is showing.
     */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : Shadows.shadowOf(dialog).getMessage().toString();
    }

    /** Opens the billing screen as a locked control does and taps "start trial"; returns the plans screen's intent. */
    static Intent openPlans(BillingActivity billing) {
        billing.findViewById(R.id.ab_start_trial_button).performClick();
        // Reading the intent consumes it from Robolectric's queue; the plans screen must be
        // started for a result with request code 3, which is the code the billing screen expects
        // when the result comes back.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(billing).getNextStartedActivityForResult();
        assertEquals(SubscriptionActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(3, started.requestCode);
        return started.intent;
    }

    /** Buys the yearly plan through the screens after the test's own approval of the store. */
    public static void subscribeThroughStore() {
        // The approval must be set before the button tap, because the purchase is completed during
        // that tap and the looper run that follows.
        BillingHelper.setPurchaseApproved(true);
        // Any page extra works here; 7 only opens the screen, and the test checks the purchase,
        // not the page.
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BillingActivity.class).putExtra("a", 7)).setup().get();
        SubscriptionActivity plans = Robolectric.buildActivity(SubscriptionActivity.class, openPlans(billing)).setup().get();
        plans.findViewById(R.id.asb_start_trial_button).performClick();
        // Lets the posted purchase callback run; isActive() is only true after it.
        ShadowLooper.idleMainLooper();
        assertTrue(subscription().isActive());
    }

    @Test
    public void sliderOpensOnAskedPageWithStorePricesAndStartTrialOpensPlans() {
        Application app = RuntimeEnvironment.getApplication();
        // 5 is the passcode page, as the settings' locked PIN row asks for it.
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class,
                new Intent(app, BillingActivity.class).putExtra("a", 5)).setup().visible().get();
        ShadowLooper.idleMainLooper();

        ViewPager pager = billing.findViewById(R.id.ab_view_pager);
        // The asked page does not move the pager to it: the pager stays on item 0, and the next
        // lines check that item 0's page shows the asked feature's title, so the requested page is
        // placed first.
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // getView() is non-null only once the fragment has been created, which setup(), visible()
        // and the looper run above ensure.
        View firstPage = ((BillingActivity.PagerAdapter) pager.getAdapter()).getItem(0).getView();
        assertEquals(app.getString(R.string.billing_password),
                ((TextView) firstPage.findViewById(R.id.ab_page_title_text_view)).getText().toString());
        // The store's prices are kept for the plans screen, which shows them.
        assertEquals("$1.99", subscription().getMonthlyPrice());
        assertEquals("$9.99", subscription().getYearlyPrice());

        // The plans screen formats the stored prices, for example $9.99 with " per year", and
        // opens with the yearly plan selected, so the trial button can be used at once.
        SubscriptionActivity plans = Robolectric.buildActivity(SubscriptionActivity.class, openPlans(billing)).setup().get();
        assertEquals("$9.99 per year", ((TextView) plans.findViewById(R.id.asb_year_price_text_view)).getText().toString());
        assertEquals("$1.99 per month", ((TextView) plans.findViewById(R.id.asb_month_price_text_view)).getText().toString());
        assertTrue(plans.findViewById(R.id.asb_year_container).isSelected());
        assertTrue(plans.findViewById(R.id.asb_start_trial_button).isEnabled());
    }

    @Test
    public void unpaidStoreGrantsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Tapped before the store has answered: no inventory yet.
        SubscriptionActivity early = Robolectric.buildActivity(SubscriptionActivity.class).create().postCreate(null).get();
        early.findViewById(R.id.asb_start_trial_button).performClick();
        assertEquals(app.getString(R.string.billing_is_not_available_now), dialogMessage());
        // Dismissing the dialog is what lets the later assertNull(dialogMessage()) check for a new
        // dialog instead of seeing this one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The store answers, the monthly plan is chosen and the stand-in's flow is cancelled: nothing shows.
        SubscriptionActivity plans = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // Choosing the monthly plan also rewrites the price hint, here to one free week followed
        // by the $1.99 monthly price.
        plans.findViewById(R.id.asb_month_container).performClick();
        assertTrue(plans.findViewById(R.id.asb_month_container).isSelected());
        assertEquals("One week free, then $1.99 per month.",
                ((TextView) plans.findViewById(R.id.asb_price_hont_text_view)).getText().toString());
        plans.findViewById(R.id.asb_start_trial_button).performClick();
        ShadowLooper.idleMainLooper();
        // With approval off the purchase ends as cancelled: no error dialog, the screen stays
        // open, and the subscription stays inactive.
        assertNull(dialogMessage());
        assertFalse(plans.isFinishing());
        assertFalse(subscription().isActive());
    }

    @Test
    public void approvedPurchaseActivatesThenConfirmationAndBillingCloses() {
        BillingHelper.setPurchaseApproved(true);
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BillingActivity.class).putExtra("a", 0)).setup().get();
        Intent plansIntent = openPlans(billing);
        SubscriptionActivity plans = Robolectric.buildActivity(SubscriptionActivity.class, plansIntent).setup().get();
        plans.findViewById(R.id.asb_start_trial_button).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(subscription().isActive());
        assertTrue(plans.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(plans).getResultCode());

        // Feeds the plans screen's RESULT_OK back to the billing screen as Android would on
        // return. In response, billing starts the congratulation screen with request code 1 and
        // finishes itself.
        Shadows.shadowOf(billing).receiveResult(plansIntent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult next = Shadows.shadowOf(billing).getNextStartedActivityForResult();
        assertEquals(CongratulationActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1, next.requestCode);
        assertTrue(billing.isFinishing());

        CongratulationActivity congratulation = Robolectric.buildActivity(CongratulationActivity.class, next.intent).setup().get();
        // Takes the layout's root from the content frame and clicks its second child by index, so
        // this step depends on the order of views in the congratulation layout.
        ViewGroup content = (ViewGroup) ((ViewGroup) congratulation.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(1).performClick();
        // The congratulation screen finishes with result code 1 rather than RESULT_OK (-1).
        assertEquals(1, Shadows.shadowOf(congratulation).getResultCode());
        assertTrue(congratulation.isFinishing());
    }

    @Test
    public void ownedPlanIsRefusedAsAlreadySubscribed() {
        // Leaves the subscription active, so this plans screen already owns the selected yearly
        // plan.
        subscribeThroughStore();
        SubscriptionActivity plans = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        plans.findViewById(R.id.asb_start_trial_button).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.billing_you_are_already_subscribed),
                dialogMessage());
        // The refusal shows a dialog and keeps the plans screen open.
        assertFalse(plans.isFinishing());
    }
}
