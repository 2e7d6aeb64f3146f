/*
 * Hosts the statistic tabs: a bottom navigation bar, a tab container for the current tab's
 * fragment, and ast_main_container for fragments slid up over it. Each show method replaces the
 * tab container's content with a new fragment under a fixed tag and fades it in. It does nothing
 * when that tag is attached and the field still holds an instance. Every transaction is committed
 * at once, and a commit that throws IllegalStateException, as commits do after the state is saved,
 * is dropped without effect. onCreate inflates the layout and makes this activity the navigation
 * listener.
 */
package com.alreren.spender.activity.statistic;

import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.account.AccountsFragment;
import com.alreren.spender.activity.statistic.budget.BudgetFragment;
import com.alreren.spender.activity.statistic.category.StatisticReportFragment;
import com.alreren.spender.activity.statistic.history.AccountHistoryFragment;
import com.alreren.spender.activity.statistic.settings.StatisticSettingsFragment;

/**
 * Extends HostActivity, so this screen can reach the store and receives its inventory through
 * onInventoryLoaded.
 */
public class StatisticTabsActivity
        extends app.common.core.activity.HostActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * The last instances created by the show methods; they stay set after their fragment is
     * replaced, so only the tag check tells whether one is attached.
     */
    protected StatisticReportFragment reportFragment;
    protected BudgetFragment budgetFragment;
    protected AccountHistoryFragment historyFragment;
    protected StatisticSettingsFragment settingsFragment;
    protected AccountsFragment accountsFragment;

    protected BottomNavigationView bottomNavigation;

    /**
     * An IllegalStateException from the transaction is caught and ignored here and in the other
     * transaction helpers.
     */
    protected void addToFragmentContainer(Fragment fragment, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // add keeps any fragment already in the container and stacks the new one on top,
            // unlike replaceInFragmentContainer.
            fragmentTransaction.add(R.id.ast_fragment_container, fragment, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
        }
    }

    protected void addToMainContainer(Fragment fragment, String tag, boolean animate) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (animate) {
                // Only this transaction is animated; without animate the fragment appears at once.
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
            }
            fragmentTransaction.add(R.id.ast_main_container, fragment, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning true shows the tapped item as selected.
        return true;
    }

    /**
     * Looks up by tag in the support fragment manager.
     */
    protected boolean hasFragment(String tag) {
        // The tag lookup also finds fragments the system restored after recreation, which the
        // fields do not hold.
        return getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    /**
     * A null fragment is a no-op.
     */
    protected void removeFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
        }
    }

    protected void replaceInFragmentContainer(Fragment fragment, String tag) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // replace removes every fragment in the tab container first, so at most one tab shows;
            // the removed fragment leaves through its exit transition.
            fragmentTransaction.replace(R.id.ast_fragment_container, fragment, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
        }
    }

    protected void removeFragmentSlideDown(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The same slide-down animation is passed for both enter and exit.
            fragmentTransaction.setCustomAnimations(R.anim.slide_out_down, R.anim.slide_out_down);
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Fade comes from android.transition, which exists only from API 21, so older devices get no
     * transition.
     */
    protected void applyFadeTransitions(Fragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fragment.setEnterTransition(new Fade());
            fragment.setExitTransition(new Fade());
        }
    }

    /**
     * Nothing is added when a "report" fragment exists and the field is set. If the field is null,
     * a new instance is added even when the tag is already present. The other show methods follow
     * the same rule.
     */
    protected void showReport() {
        // Example: tapping the report tab twice adds one fragment; after recreation the field is
        // null, so a fresh fragment replaces the restored one.
        if (hasFragment("report") && reportFragment != null) {
            return;
         }

        reportFragment = StatisticReportFragment.newInstance();
        applyFadeTransitions(reportFragment);
        // commit only schedules the change, so hasFragment finds the new tag only after the
        // transaction has run.
        replaceInFragmentContainer(reportFragment, "report");
    }

    protected void showBudget() {
        if (hasFragment("budget") && budgetFragment != null) {
            return;
        }

        budgetFragment = BudgetFragment.newInstance();
        applyFadeTransitions(budgetFragment);
        replaceInFragmentContainer(budgetFragment, "budget");
    }

    protected void showHistory() {
        if (hasFragment("history") && historyFragment != null) {
            return;
        }

        historyFragment = AccountHistoryFragment.newInstance();
        applyFadeTransitions(historyFragment);
        replaceInFragmentContainer(historyFragment, "history");
    }

    protected void showAccounts() {
        if (hasFragment("accounts") && accountsFragment != null) {
            return;
        }

        accountsFragment = AccountsFragment.newInstance();
        applyFadeTransitions(accountsFragment);
        replaceInFragmentContainer(accountsFragment, "accounts");
    }

    protected void showSettings() {
        if (hasFragment("settings") && settingsFragment != null) {
            return;
        }

        StatisticSettingsFragment.newInstance();
        settingsFragment = StatisticSettingsFragment.newInstance();
        applyFadeTransitions(settingsFragment);
        replaceInFragmentContainer(settingsFragment, "settings");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById, or the navigation view would be null.
        setContentView(R.layout.activity_statistic);

        bottomNavigation = findViewById(R.id.ast_bottom_navigation);
        // This activity handles bottom navigation taps itself.
        bottomNavigation.setOnNavigationItemSelectedListener(this);
    }
}
