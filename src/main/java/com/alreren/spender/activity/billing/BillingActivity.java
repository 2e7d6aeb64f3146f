/*
 * Shows the premium features as a pager of pages and sends the user on to subscribe. onCreate
 * reads the start page from the intent and builds three parallel arrays of layouts, titles and
 * descriptions: five entries when subscriptionManager reports a subscription, eight otherwise. It
 * moves the start page to the front and gives the layouts to PagerAdapter, which reads the titles
 * and descriptions at the same index. Prices come from saved state or subscriptionManager and are
 * refreshed in onInventoryLoaded. onStartTrialButtonClick opens SubscriptionActivity, and a
 * RESULT_OK from it leads to CongratulationActivity and closes this screen.
 */
package com.alreren.spender.activity.billing;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alreren.spender.R;
import com.alreren.spender.activity.congratulation.CongratulationActivity;

import app.common.core.activity.HostActivity;
import app.billing.subscription.BillingResult;
import app.billing.subscription.Inventory;
import app.billing.subscription.PriceInfo;
import app.util.Preconditions;

/**
 * The premium features screen.
 */
public class BillingActivity extends HostActivity {

    /**
     * Intent extra holding the index of the page to show first, read by readStartPage; when absent
     * it reads as -1.
     */
    private static final String EXTRA_START_PAGE = "a";
    /**
     * Shares the key "a" with EXTRA_START_PAGE without clashing, because prices go to and come from the
     * saved-state bundle, not the intent.
     */
    private static final String EXTRA_MONTH = "a";
    private static final String EXTRA_YEAR = "b";

    ViewPager viewPager;
    LinearLayout pageIndicatorContainer;

    Inventory inventory;


    /**
     * Index in the eight-page order taken from the intent; readStartPage remaps it for the
     * five-page order before rotatePages uses it.
     */
    int startPage;
    /**
     * Parallel arrays: entry i of each describes the same page, so any reordering must be applied
     * to all three alike.
     */
    int[] layoutIds;
    int[] titleIds;
    int[] descriptionIds;

    /**
     * Index of the dot shown as active; it starts at -1 so the first updateIndicator call always
     * takes effect.
     */
    int currentPage = -1;

    String monthPrice, yearPrice;



    @Override
    protected int getStatusBarColor() {
        return R.color.status_bar_color_billing;
    }

    void openCongratulation() {
        Intent intent = new Intent(this, CongratulationActivity.class);
        openActivityForResult(intent, 1);
    }

    void checkSubscriptionState() {
        if (inventory != null
                && !inventory.hasPurchase("com.alreren.spender.premium_features_month")
                && !inventory.hasPurchase("com.alreren.spender.premium_features_year")
                && monthPrice != null) {
            String price = yearPrice;
        }
    }

    @Override
    protected void onInventoryLoaded(BillingResult result, Inventory inventory) {
        super.onInventoryLoaded(result, inventory);
        // The prices are also stored in subscriptionManager, which onCreate falls back to when
        // there is no saved state.
        this.inventory = inventory;

        if (inventory != null) {
            PriceInfo skuDetails = inventory.getSkuDetails("com.alreren.spender.premium_features_month");
            if (skuDetails != null) {
                monthPrice = skuDetails.getPrice();
                subscriptionManager.setMonthlyPrice(monthPrice);
            }
            skuDetails = inventory.getSkuDetails("com.alreren.spender.premium_features_year");
            if (skuDetails != null) {
                yearPrice = skuDetails.getPrice();
                subscriptionManager.setYearlyPrice(yearPrice);
            }
        }

        checkSubscriptionState();
    }

    /**
     * Swaps index 0 with 1, 2, … startPage in turn, which moves the entry at startPage to the
     * front and shifts the entries before it back by one. With [A,B,C,D,E] and startPage 2,
     * swapping 0 and 1 gives [B,A,C,D,E], then swapping 0 and 2 gives [C,A,B,D,E]. A startPage of
     * -1 or 0 changes nothing, and the length bound stops at the last entry.
     */
    void rotatePages(int[] pages) {
        for (int i = 1; i <= startPage && i < pages.length; i++) {
            int tmp = pages[0];
            pages[0] = pages[i];
            pages[i] = tmp;
        }
    }

    /**
     * Rotates each array by the same startPage, so readStartPage must run first; a page keeps one
     * index across all three arrays, which PagerAdapter.getItem relies on.
     */
    void setupPages(boolean subscribed) {
        if (subscribed) {
            layoutIds = new int[]{
                    R.layout.billing_slider_sync,
                    R.layout.billing_slider_currencies,
                    R.layout.billing_slider_statistic,
                    R.layout.billing_slider_accounts,
                    R.layout.billing_4_products
            };
            rotatePages(layoutIds);
            titleIds = new int[]{
                    R.string.synchronization,
                    R.string.currency_converter,
                    R.string.billing_web_statistics,
                    R.string.billing_accounts,
                    R.string.billing_activate_subscription
            };
            rotatePages(titleIds);
            descriptionIds = new int[]{
                    R.string.billing_all_data_is_stored,
                    R.string.billing_keep_transactions,
                    R.string.billing_full_statistics,
                    R.string.billing_accounts_description,
                    R.string.billing_have_access_to_all_function
            };
            rotatePages(descriptionIds);
        } else {
            layoutIds = new int[]{
                    R.layout.billing_slider_sync,
                    R.layout.billing_slider_budget,
                    R.layout.billing_slider_currencies,
                    R.layout.billing_slider_statistic,
                    R.layout.billing_slider_accounts,
                    R.layout.billing_slider_passcode,
                    R.layout.billing_slider_icons,
                    R.layout.billing_8_products
            };
            rotatePages(layoutIds);
            titleIds = new int[]{
                    R.string.synchronization,
                    R.string.billing_budget,
                    R.string.currency_converter,
                    R.string.billing_web_statistics,
                    R.string.billing_accounts,
                    R.string.billing_password,
                    R.string.billing_icons,
                    R.string.billing_activate_subscription
            };
            rotatePages(titleIds);
            descriptionIds = new int[]{
                    R.string.billing_all_data_is_stored,
                    R.string.billing_plan_your_budget,
                    R.string.billing_keep_transactions,
                    R.string.billing_full_statistics,
                    R.string.billing_accounts_description,
                    R.string.billing_protect_your_stats,
                    R.string.billing_34_icons,
                    R.string.billing_have_access_to_all_function
            };
            rotatePages(descriptionIds);
        }

        // Each array must hold exactly five entries when subscribed and eight otherwise.
        Preconditions.checkArgument(layoutIds.length == (subscribed ? 5 : 8));
        Preconditions.checkArgument(titleIds.length == (subscribed ? 5 : 8));
        Preconditions.checkArgument(descriptionIds.length == (subscribed ? 5 : 8));
    }

    void readStartPage(boolean subscribed) {
        startPage = getIntent().getIntExtra(EXTRA_START_PAGE, -1);
        // The index refers to the eight-page order, so -1 (no extra, no rotation) to 7 is accepted
        // in both states.
        Preconditions.checkArgument(-1 <= startPage && startPage <= 7);
        if (subscribed) {
            // map the index onto the shorter page list
            if (startPage >= 6) {
                // The steps close the gaps left by the budget, passcode and icons pages. Index 7
                // (products) becomes 6, then 5, then 4, which is products again. Index 6 or 5 ends
                // at 3 (accounts), index 1 (budget) becomes 0 (sync), and 0 and -1 are unchanged.
                startPage--;
            }
            if (startPage >= 5) {
                startPage--;
            }
            if (startPage >= 1) {
                startPage--;
            }
        }
    }

    void onPageSelected(int position) {
        updateIndicator(position);
    }

    /**
     * Moves the active image from the old dot to the new one; repeats do nothing, and the bounds
     * checks skip -1 and positions past the last child.
     */
    void updateIndicator(int position) {
        if (position != currentPage) {
            if (currentPage >= 0 && currentPage < pageIndicatorContainer.getChildCount()) {
                ((ImageView) pageIndicatorContainer.getChildAt(currentPage)).setImageResource(R.drawable.ic_banner_dot);
            }
            currentPage = position;
            if (currentPage >= 0 && currentPage < pageIndicatorContainer.getChildCount()) {
                ((ImageView) pageIndicatorContainer.getChildAt(currentPage)).setImageResource(R.drawable.ic_banner_dot_active);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the congratulation screen, and only result code 1 closes this screen.
        // Request 3 is SubscriptionActivity, where RESULT_OK (-1) opens the congratulation screen
        // and then finishes this one. Any other result or request leaves the screen open.
        if (requestCode == 1) {
            if (resultCode != 1) {
                return;
            }
        } else if (requestCode == 3) {
            if (resultCode == -1) {
                openCongratulation();
            } else {
                return;
            }
        } else {
            return;
        }

        finish();
    }




    public void onBackButtonClick(View view) {
        closeScreen();
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        // init pages settings
        boolean subscribed = subscriptionManager.getEnabled();
        // readStartPage must come before setupPages, which rotates by the remapped startPage.
        readStartPage(subscribed);
        setupPages(subscribed);

        // With saved state, the prices come only from the bundle, even when null there.
        monthPrice = savedInstanceState != null
                ? savedInstanceState.getString(EXTRA_MONTH) : subscriptionManager.getMonthlyPrice();
        yearPrice = savedInstanceState != null
                ? savedInstanceState.getString(EXTRA_YEAR) : subscriptionManager.getYearlyPrice();

        // init view pager
        viewPager = findViewById(R.id.ab_view_pager);
        // The adapter reads titleIds and descriptionIds from this activity, so all three arrays
        // must be filled before pages are requested.
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), layoutIds);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrollStateChanged(int i) { }
            // The dot follows onPageScrolled, not onPageSelected, using the index of the first
            // page displayed; because updateIndicator ignores repeats, the many scroll callbacks
            // change the dot only when that index changes.
            @Override public void onPageScrolled(int i, float v, int i2) {
                BillingActivity.this.onPageSelected(i);
            }
            @Override public void onPageSelected(int i) { }
        });

        pageIndicatorContainer = findViewById(R.id.ab_page_indicator_container);
        Button startTrialButton = findViewById(R.id.ab_start_trial_button);

        ImageView dotImageView5 = findViewById(R.id.ab_dot_image_view_5);
        ImageView dotImageView6 = findViewById(R.id.ab_dot_image_view_6);
        ImageView dotImageView7 = findViewById(R.id.ab_dot_image_view_7);
        // the short page list shows only five dots
        dotImageView5.setVisibility(subscribed ? View.GONE : View.VISIBLE);
        dotImageView6.setVisibility(subscribed ? View.GONE : View.VISIBLE);
        dotImageView7.setVisibility(subscribed ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_MONTH, monthPrice);
        outState.putString(EXTRA_YEAR, yearPrice);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the first dot active on every start, before billing is reconnected.
        updateIndicator(0);

        refreshBilling();
    }

    public void onStartTrialButtonClick(View view) {
        // Request code 3 pairs with the branch in onActivityResult that opens the congratulation
        // screen on RESULT_OK.
        startActivityForResult(new Intent(this, SubscriptionActivity.class), 3);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /* Billing begin */

    void refreshBilling() {
        resetBilling();
        connectBilling(true);
    }


    /* Billing end */

    /**
     * A {@link FragmentPagerAdapter} that caches its page fragments.
     */
    public class PagerAdapter extends FragmentPagerAdapter {

        /**
         * Keyed by position, so each PageFragment is built once for the adapter's lifetime.
         */
        final SparseArray<Fragment> fragmentCache = new SparseArray<>();
        int[] layouts;

        public PagerAdapter(FragmentManager fm, int[] layouts) {
            super(fm);
            this.layouts = layouts;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public Fragment getItem(int position) {
            // A cached fragment is returned unchanged. Otherwise keys a, b and c carry the layout,
            // title and description that PageFragment.onCreate reads back, and the strings are
            // resolved now from the same position in titleIds and descriptionIds.
            Fragment fragment = fragmentCache.get(position);
            if (fragment == null) {
                Bundle b = new Bundle(1);
                b.putInt("a", layouts[position]);
                b.putString("b", getString(titleIds[position]));
                b.putString("c", getString(descriptionIds[position]));
                fragment = new PageFragment();
                fragment.setArguments(b);
                fragmentCache.put(position, fragment);
            }
            return fragment;
        }

    }

}
