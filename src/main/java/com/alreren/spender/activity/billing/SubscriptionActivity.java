/*
 * Lets the user pick a yearly or monthly plan and starts the matching purchase. onCreate takes
 * prices from saved state or subscriptionManager, and updatePrices shows them in onStart and again
 * after onInventoryLoaded stores fresh ones. The start trial button is enabled only while both
 * prices are known. onStartTrialClick buys the selected plan through billingHelper with request
 * code 1, whose result onActivityResult hands back to billingHelper. A successful purchase sets
 * RESULT_OK and finishes, which BillingActivity takes as the cue to open its congratulation
 * screen.
 */
package com.alreren.spender.activity.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.alreren.spender.R;
import com.alreren.spender.utils.InputValidator;

import app.common.core.activity.HostActivity;
import app.common.core.billing.util.BillingHelper;
import app.billing.subscription.BillingResult;
import app.billing.subscription.Inventory;
import app.billing.subscription.Purchase;
import app.billing.subscription.PriceInfo;

public class SubscriptionActivity extends HostActivity {

    FrameLayout yearContainer;
    View yearCheckBox;
    TextView yearPriceText;
    FrameLayout monthContainer;
    View monthCheckBox;
    TextView monthPriceText;
    TextView priceHintText;
    Button startTrialButton;
    Toolbar toolbar;

    /**
     * Both hold price text from PriceInfo.getPrice, or null until a price is known.
     */
    String monthSku, yearSku;
    Inventory inventory;

    private void updateHint() {
        // Shows the year price when the year plan is selected and priced, else the month price
        // when that plan is selected and priced; otherwise the hint is cleared with null.
        boolean yearChecked = yearContainer.isSelected();
        boolean monthChecked = monthContainer.isSelected();
        String hint = yearChecked && yearSku != null
                ? String.format(getString(R.string.subscription_one_month_hint), InputValidator.sanitize(yearSku))
                : monthChecked && monthSku != null
                ? String.format(getString(R.string.subscription_one_week_hint), InputValidator.sanitize(monthSku))
                : null;
        priceHintText.setText(hint);
    }

    private void selectPlan(boolean yearChecked, boolean monthChecked) {
        // Container and check box share one selected state per plan; the containers' state, which
        // is only changed here, is what onStartTrialClick and updateHint read.
        yearContainer.setSelected(yearChecked);
        yearCheckBox.setSelected(yearChecked);
        monthContainer.setSelected(monthChecked);
        monthCheckBox.setSelected(monthChecked);
        updateHint();
    }

    public void buyYear() {
        // Without an inventory no purchase is attempted.
        if (inventory == null) {
            showMessageRes(R.string.billing_is_not_available_now);
            return;
        }
        // Either product counts as a subscription, so a yearly purchase is refused while a monthly
        // one is owned.
        if (inventory.hasPurchase("com.alreren.spender.premium_features_month")
                || inventory.hasPurchase("com.alreren.spender.premium_features_year")) {
            showMessageRes(R.string.billing_you_are_already_subscribed);
            return;
        }

        // Request code 1 matches the check in onActivityResult that forwards results to
        // billingHelper.
        billingHelper.launchPurchaseFlow(this, "com.alreren.spender.premium_features_year", 1, new BillingHelper.PurchaseListener() {
            @Override
            public void onResult(BillingResult billingResult, Purchase purchase) {
                // The result reaches subscriptionManager before any check, so it is handed on even
                // when billingHelper is null or the screen is destroyed.
                subscriptionManager.handlePurchase(billingResult, purchase);
                if (billingHelper == null) return;
                // A success finishes with RESULT_OK only while the screen's lifecycle state is 1 to
                // 4 (INITIALIZED to RESUMED); once destroyed (0) it does nothing. A failure with
                // response code -1005 shows no dialog.
                int purchaseSource = getLifecycle().getCurrentState().ordinal();
                if (billingResult.isSuccess() && (purchaseSource == 1
                        || purchaseSource == 2
                        || purchaseSource == 3
                        || purchaseSource == 4)) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (!billingResult.isSuccess() && billingResult.getResponseCode() != -1005) {
                    showMessage(billingResult.getMessage());
                }
            }
        });
    }

    void initSelection() {
        resetBilling();
        connectBilling(true);
    }

    /**
     * Set up a toolbar
     */
    public void setupToolbar() {
        // set toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // toolbar back navigation
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    void validatePrices() {
        if (inventory != null
                && !inventory.hasPurchase("com.alreren.spender.premium_features_month")
                && !inventory.hasPurchase("com.alreren.spender.premium_features_year")
                && monthSku != null) {
            String price = yearSku;
        }
    }

    void updatePrices() {
        // The button needs both prices, whichever plan is selected; INVISIBLE hides a missing
        // price but keeps its space in the layout.
        startTrialButton.setEnabled(yearSku != null && monthSku != null);

        yearPriceText.setVisibility(yearSku != null ? View.VISIBLE : View.INVISIBLE);
        monthPriceText.setVisibility(monthSku != null ? View.VISIBLE : View.INVISIBLE);

        yearPriceText.setText(yearSku != null
                ? String.format(getString(R.string.billing_year_price), InputValidator.sanitize(yearSku)) : null);
        monthPriceText.setText(monthSku != null
                ? String.format(getString(R.string.billing_month_price), InputValidator.sanitize(monthSku)) : null);

        updateHint();
    }

    @Override
    protected void onInventoryLoaded(BillingResult result, Inventory inventory) {
        super.onInventoryLoaded(result, inventory);
        // Prices also go to subscriptionManager so that the next onCreate without saved state
        // starts with them; updatePrices then refreshes the texts, the button and the hint.
        this.inventory = inventory;

        if (inventory != null) {
            PriceInfo skuDetails = inventory.getSkuDetails("com.alreren.spender.premium_features_month");
            if (skuDetails != null) {
                monthSku = skuDetails.getPrice();
                subscriptionManager.setMonthlyPrice(monthSku);
            }
            skuDetails = inventory.getSkuDetails("com.alreren.spender.premium_features_year");
            if (skuDetails != null) {
                yearSku = skuDetails.getPrice();
                subscriptionManager.setYearlyPrice(yearSku);
            }
        }

        validatePrices();
        updatePrices();
    }

    void showMessage(String message) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(R.string.app_name)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(message)
                .setNegativeButton(R.string.ok, null);
        // The negative button has no listener, so OK just closes the dialog.
        adb.create().show();
    }

    void showMessageRes(int stringResourceId) {
        showMessage(getResources().getString(stringResourceId));
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the purchase flow from buyYear or buyMonth; the button that
        // onStartTrialClick disabled is enabled again whatever the outcome, and other request
        // codes are ignored.
        if (requestCode == 1) {
            startTrialButton.setEnabled(true);
            if (billingHelper != null) {
                billingHelper.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // Keys a and b pair with onSaveInstanceState; saved state wins over subscriptionManager
        // even when a price in it is null.
        monthSku = savedInstanceState != null
                ? savedInstanceState.getString("a") : subscriptionManager.getMonthlyPrice();
        yearSku = savedInstanceState != null
                ? savedInstanceState.getString("b") : subscriptionManager.getYearlyPrice();

        // init toolbar
        setupToolbar();

        yearContainer = findViewById(R.id.asb_year_container);
        yearCheckBox = findViewById(R.id.asb_year_check_box);
        yearPriceText = findViewById(R.id.asb_year_price_text_view);
        monthContainer = findViewById(R.id.asb_month_container);
        monthCheckBox = findViewById(R.id.asb_month_check_box);
        monthPriceText = findViewById(R.id.asb_month_price_text_view);
        priceHintText = findViewById(R.id.asb_price_hont_text_view);
        startTrialButton = findViewById(R.id.asb_start_trial_button);
    }

    public void onMonthContainerClick(View v) {
        if (monthContainer.isSelected()) return;
        selectPlan(false, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow set in setupToolbar, closes the screen.
        finish(); // close this activity
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate and any state restore, so the year plan is selected each time the
        // screen is created.
        selectPlan(true, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("a", monthSku);
        outState.putString("b", yearSku);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Billing is reset and reconnected on each start, while updatePrices shows the cached
        // prices at once.
        initSelection();

        updatePrices();
    }

    public void onStartTrialClick(View v) {
        Log.d("onStartTrialClick", "" + yearContainer.isSelected() + "  " + monthContainer.isSelected());
        // Only the selected plan is bought. The button is disabled even when a buy method returns
        // early, and it stays that way until onActivityResult for request 1, or the next
        // updatePrices with both prices known, enables it.
        if (yearContainer.isSelected()) {
            buyYear();
        } else if (monthContainer.isSelected()) {
            buyMonth();
        }
        startTrialButton.setEnabled(false);
    }

    public void onYearContainerClick(View v) {
        // Clicking the plan that is already selected does nothing.
        if (yearContainer.isSelected()) return;
        selectPlan(true, false);
    }

    /**
     * Same checks and flow as buyYear, but with the monthly product.
     */
    public void buyMonth() {
        if (inventory == null) {
            showMessageRes(R.string.billing_is_not_available_now);
            return;
        }
        if (inventory.hasPurchase("com.alreren.spender.premium_features_month")
                || inventory.hasPurchase("com.alreren.spender.premium_features_year")) {
            showMessageRes(R.string.billing_you_are_already_subscribed);
            return;
        }

        billingHelper.launchPurchaseFlow(this, "com.alreren.spender.premium_features_month", 1, new BillingHelper.PurchaseListener() {
            @Override
            public void onResult(BillingResult billingResult, Purchase purchase) {
                subscriptionManager.handlePurchase(billingResult, purchase);
                if (billingHelper == null) return;
                // As in buyYear, a success finishes only in lifecycle ordinals 1 to 4, which is
                // every state except DESTROYED.
                int purchaseSource = getLifecycle().getCurrentState().ordinal();
                if (billingResult.isSuccess() && (purchaseSource == 1
                        || purchaseSource == 2
                        || purchaseSource == 3
                        || purchaseSource == 4)) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (!billingResult.isSuccess() && billingResult.getResponseCode() != -1005) {
                    showMessage(billingResult.getMessage());
                }
            }
        });
    }
}
