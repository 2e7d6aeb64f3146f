/*
 * Hosts the statistics screen, a bottom-navigation activity whose five tabs show a report,
 * history, budgets, accounts and settings, and which stacks detail and editor fragments over them.
 * Each tab has a loader or presenter that is created on first use and reports back through an
 * inner handler class; the handler fills the tab fragment and wires its click listeners. Overlays
 * such as the period selector, category details, item editors, account editor, currency picker and
 * budget screens are added under fixed string tags. The same tags drive the back button, which
 * removes the first overlay it finds, and the refresh methods, which reload only the fragments
 * that are attached and visible. Editing and budget or account actions are gated on an active
 * subscription and otherwise open the billing screen.
 */
package com.alreren.spender.activity.statistic;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.R;
import com.alreren.spender.activity.billing.BillingActivity;
import com.alreren.spender.activity.password.PasswordActivity;
import com.alreren.spender.activity.password.PasswordFingerprintActivity;
import com.alreren.spender.activity.statistic.account.AccountDetailFragment;
import com.alreren.spender.activity.statistic.account.AccountEditorFragment;
import com.alreren.spender.activity.statistic.account.AccountsFragment;
import com.alreren.spender.activity.statistic.account.AccountsPresenterImpl;
import com.alreren.spender.activity.statistic.account.AccountsView;
import com.alreren.spender.activity.statistic.accountchooser.AccountChooserFragment;
import com.alreren.spender.activity.statistic.accountchooser.AccountSearcher;
import com.alreren.spender.activity.statistic.budget.BudgetCreatorFragment;
import com.alreren.spender.activity.statistic.budget.BudgetDetailsFragment;
import com.alreren.spender.activity.statistic.budget.BudgetFragment;
import com.alreren.spender.activity.statistic.budget.BudgetPresenter;
import com.alreren.spender.activity.statistic.budget.BudgetView;
import com.alreren.spender.activity.statistic.budget.CategoryFragment;
import com.alreren.spender.activity.statistic.category.CategoryDetailFragment;
import com.alreren.spender.activity.statistic.category.CategoryListFragment;
import com.alreren.spender.activity.statistic.category.PeriodSelectorFragment;
import com.alreren.spender.activity.statistic.category.PeriodTypeAdapter;
import com.alreren.spender.activity.statistic.category.ReportCallback;
import com.alreren.spender.activity.statistic.category.ReportPeriodLoader;
import com.alreren.spender.activity.statistic.category.StatisticReportFragment;
import com.alreren.spender.activity.statistic.editor.ItemEditorFragment;
import com.alreren.spender.activity.statistic.editor.ItemEditorListener;
import com.alreren.spender.activity.statistic.editor.TransferEditorFragment;
import com.alreren.spender.activity.statistic.history.AccountHistoryFragment;
import com.alreren.spender.activity.statistic.history.AccountHistoryLoader;
import com.alreren.spender.activity.statistic.history.HistoryCloseListener;
import com.alreren.spender.activity.statistic.settings.FeedbackFragment;
import com.alreren.spender.activity.statistic.settings.ReviewListener;
import com.alreren.spender.utils.ActivityUtils;

import app.database.DatabaseException;
import app.database.FinanceDatabase;
import app.log.FileLogger;
import app.settings.Settings;
import app.model.Expense;
import app.model.Label;
import app.model.Progress;
import app.model.Tag;
import app.model.TagGroup;
import app.model.TrackedEntry;
import app.model.Transaction;
import app.model.report.CategorySummary;
import app.model.report.PeriodGroup;
import app.model.report.PeriodTotals;
import app.model.report.StatisticPeriod;
import app.model.report.TransactionRecord;
import app.popup.AccountPickerPopup;
import app.popup.PopupHelper;

import java.util.ArrayList;

/**
 * Settings, database, bottomNavigation, subscriptionManager and the tab fragments (reportFragment,
 * historyFragment, budgetFragment, accountsFragment, settingsFragment) are inherited from
 * StatisticTabsActivity, as are the helpers that show tabs and add or remove fragments.
 */
public class StatisticActivity extends StatisticTabsActivity implements StatisticPageListener {

    /**
     * Created in onCreate with restored state, so it is normally non-null for the whole lifetime;
     * the other three presenters stay null until their tab is first selected, which is why every
     * refresh path checks them for null.
     */
    public ReportPeriodLoader reportPresenter;
    public AccountsPresenterImpl accountPresenter;
    public BudgetPresenter budgetPresenter;
    public AccountHistoryLoader historyPresenter;


    //Default tag is report
    private void selectDefaultTab(Menu menu) {

        // Settings is inherited and may not be set up yet when this runs, so it is created on
        // demand before reading the stored tab.
        if (settings == null) settings = new Settings(this);

        // The index is the value onNavigationItemSelected stores with setStatisticPosition: 0
        // report, 1 history, 2 budget, 3 accounts, 4 settings.
        int index = settings.getStatisticPosition();

        // Starts on the report button so that an index outside 0 to 4 still opens the report tab;
        // for example a stored 7 falls to the default branch and keeps bn_report.
        int navBtnId = R.id.bn_report;

        //Maps the stored position to its navigation button
        switch (index) {
            case 0:
                navBtnId = R.id.bn_report;
                break;
            case 1:
                navBtnId = R.id.bn_history;
                break;
            case 2:
                navBtnId = R.id.bn_budget;
                break;
            case 3:
                navBtnId = R.id.bn_account;
                break;
            case 4:
                navBtnId = R.id.bn_settings;
                break;
            default:
                break;
        }

        // Clicking the button, instead of calling the show methods directly, sends the choice
        // through the navigation listener set in onPostCreate, so the tab's presenter is created
        // and loaded the same way as on a user tap. A stored 2 clicks bn_budget and ends up in the
        // budget branch of onNavigationItemSelected.
        View view = bottomNavigation.findViewById(navBtnId);
        // If the layout has no view for the id, no tab is selected here.
        if (view != null) view.performClick();
    }

    @Override public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_statistic);

        //Findviews
        bottomNavigation = findViewById(R.id.ast_bottom_navigation);

        // The report loader exists before any tab is chosen so that its state can be restored
        // straight away and so that later refreshes and getStatisticState can rely on it.
        reportPresenter = new ReportPeriodLoader(database, settings, new ReportHandler());

        // Pairs with saveState in onSaveInstanceState; on a fresh start the bundle is null and
        // restoreState receives that null.
        reportPresenter.restoreState(savedInstanceState);

        // The password screen is launched over this activity; onActivityResult finishes the
        // activity unless it reports a successful login.
        if (settings.isPasswordEnabled()) {
            startPasswordCheck();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the report loader's state in the same bundle that onCreate later passes to
        // restoreState.
        reportPresenter.saveState(outState);
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        // The listener must be registered before selectDefaultTab, because the default tab is
        // chosen by clicking its button and the click has to reach onNavigationItemSelected.
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        // This runs in onPostCreate so the content view and bottomNavigation from onCreate
        // already exist.
        selectDefaultTab(bottomNavigation.getMenu());
    }

    /**
     * Uses request code 1, which onActivityResult matches to handle the login result.
     */
    void startPasswordCheck() {
        Intent intent = new Intent(this, PasswordActivity.class);

        // On API level 23 (Marshmallow) and above the fingerprint-capable password screen is used;
        // below that the plain password screen stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = new Intent(this, PasswordFingerprintActivity.class);
        }

        // The boolean extra under key "a" is sent to either password screen unchanged.
        intent.putExtra("a", true);
        startActivityForResult(intent, 1);
        // The new screen slides up while this one holds still underneath it.
        overridePendingTransition(R.anim.slide_in_up, R.anim.hold_long);
    }

    @Override public void onBackPressed() {
        // The default back behaviour is replaced completely: navigateBack decides whether to pop
        // one overlay or close the screen.
        navigateBack();
    }


    ////If user hits back button, check if there's any fragment to be closed
    private void navigateBack() {

        // Order matters: the tags are tried from first to last and only the first attached
        // fragment is removed, so one back press closes exactly one overlay. The tab fragments
        // ("report", "history", "budget", "accounts") are not listed, so back never removes a tab;
        // with no overlay open the whole screen closes.
        String[] tags = {"period", "item_edit", "category", "account_currency"
                , "account_editor", "account_details", "budget_category"
                , "budget_creator", "budget_details", "settings_feedback"};

        for (String tag : tags) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

            if (fragment != null) {
                // The budget creator is shown in the main container with a slide animation, so it
                // leaves by sliding down; every other overlay uses the plain removal.
                if (fragment instanceof BudgetCreatorFragment) {
                    removeFragmentSlideDown(fragment);
                } else {
                    removeFragment(fragment);
                }
                return;
            }
        }

        closeScreen();
    }

    @Override
    public void onPageSelected(StatisticPage statisticPage) {
        // Any page change reloads every visible fragment, not only the one for the selected page.
        refreshAllFragments();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // The parent switches the visible tab fragment first; the branches below then create the
        // tab's presenter if needed and start loading its data.
        super.onNavigationItemSelected(item);

        // Stays 0 for the report tab and for unknown ids, so both are stored as the report
        // position.
        int pos = 0;

        switch (item.getItemId()) {
            case R.id.bn_history:
                showHistory();

                // Each presenter is created once with its handler and reused on later selections;
                // only the load call repeats.
                if (historyPresenter == null) {
                    historyPresenter = new AccountHistoryLoader(database, new HistoryHandler());
                }

                historyPresenter.load();

                pos = 1;
                break;
            case R.id.bn_budget:
                showBudget();

                if (budgetPresenter == null) {
                    budgetPresenter = new BudgetPresenter(this, database, new BudgetHandler());
                }

                budgetPresenter.loadBudgets();

                pos = 2;
                break;

            case R.id.bn_account:
                showAccounts();

                if (accountPresenter == null) {
                    accountPresenter = new AccountsPresenterImpl(database, new AccountHandler());
                }

                accountPresenter.loadAccounts();

                pos = 3;
                break;

            case R.id.bn_settings:
                showSettings();
                // A fresh SettingsHandler is attached on every selection so review requests always
                // open the feedback overlay.
                settingsFragment.setReviewListener(new SettingsHandler());
                pos = 4;
                break;

            case R.id.bn_report:
                showReport();

                // Normally already set in onCreate; the check only matters if the loader was never
                // created.
                if (reportPresenter == null) {
                    reportPresenter = new ReportPeriodLoader(database, settings, new ReportHandler());
                }

                reportPresenter.reload(true);
                break;

            default:
                break;
        }

        // Persisted so that the next launch reopens this tab through selectDefaultTab.
        settings.setStatisticPosition(pos);

        return true;
    }

    /* Result for login password*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than request code 1 is left to the parent class.
        super.onActivityResult(requestCode, resultCode, data);

        //Result from login
        if (requestCode == 1) {
            // Leaving the password screen without an OK result, for example by pressing back on
            // it, closes this activity.
            if (resultCode != RESULT_OK) {
                finish();
                return;
            }

            int loginResult;

            // A missing result intent counts as 0, the same as a failed login.
            if (data != null) {
                loginResult = data.getIntExtra("b", 0);
            } else {
                loginResult = 0;
            }

            //Unless the login succeeded, finish app
            if (loginResult != 1) finish();
        }
    }

    /* ===== Handlers begin ===== */
    //Category period selector
    ////Events raised
    //onTypeSelected
    //onPeriodApplied
    //onSelectorClick
    class ReportHandler implements ReportCallback {

        private PeriodSelectorFragment periodFragment;
        private CategoryDetailFragment categoryFragment;

        @Override
        public void onPeriodsLoaded(ArrayList<PeriodTotals> periods, StatisticPeriod type, PeriodTotals totals) {
            showPeriodSelector(periods, type, totals);
        }

        @Override
        public void onDetailsLoaded(TrackedEntry category, ArrayList<TransactionRecord> transactions) {
            showCategory(category, transactions);
        }

        @Override
        public void onSummaryLoaded(PeriodTotals selectedPeriod
                , ArrayList<PeriodGroup> reports, boolean isEmpty) {
            showReport(selectedPeriod, reports, isEmpty);
        }

        @Override
        public void onAccountChanged(long accountId, String accountName) {
            // Reloads with true so the report is rebuilt for the new account; the name is then
            // shown on the report header if the report fragment exists.
            reportPresenter.reload(true);

            if (reportFragment != null) {
                reportFragment.setAccountName(accountName);
            }
        }

        /* === Report methods === */
        private void showReport(PeriodTotals totals, ArrayList<PeriodGroup> periods, boolean isEmpty) {

            // Makes sure the inherited report fragment exists before data is pushed into it.
            if (reportFragment == null) StatisticActivity.this.showReport();

            reportFragment.setReports(periods);
            reportFragment.setSelectedFilter(totals);

            // The listeners are replaced on every summary load, so the closures always hold the
            // latest isEmpty value and the current presenter.
            reportFragment.setActionListener(new StatisticReportFragment.ReportActionListener() {
                @Override
                public void onCloseClicked(View v) {
                    closeScreen();
                }

                @Override
                public void onPageChanged(int position) {
                    reportPresenter.selectPeriod(position);
                }

                @Override
                public void onCalendarClicked(View v) {
                    // When the report is empty, the calendar button does nothing.
                    if (isEmpty) return;
                    // Asks the loader for the list of periods; the answer comes back through
                    // onPeriodsLoaded and opens the period selector.
                    reportPresenter.reloadPeriods();
                }

                @Override
                public void onAccountSelectorClicked(View v) {
                    // The picker lists the loader's accounts with the loader's current account
                    // preselected; choosing one calls setAccount, and the loader reports the
                    // change back through onAccountChanged.
                    showAccountPicker(v, StatisticActivity.this.reportPresenter.loadAccounts(), reportPresenter.getAccountId(), new AccountPickerPopup.AccountSelectListener() {
                        @Override
                        public void onAccountSelected(long accountId, String accountName, int index) {
                            reportPresenter.setAccount(accountId, accountName);
                        }
                    });
                }
            });

            reportFragment.setCallback(new CategoryListFragment.OnItemClickListener() {
                @Override
                public void onItemClick(PeriodTotals selectedPeriod, CategorySummary categoryReport) {
                    // The details arrive later through onDetailsLoaded, which opens or refreshes
                    // the category overlay.
                    reportPresenter.loadDetails(selectedPeriod, categoryReport.categoryId);
                }
            });
        }

        /* === Period methods === */
        private void showPeriodSelector(ArrayList<PeriodTotals> periods, StatisticPeriod type, PeriodTotals selectedPeriod) {

            // An existing selector under the "period" tag is reused, so repeated loads update it
            // in place instead of stacking selectors.
            periodFragment = (PeriodSelectorFragment) getSupportFragmentManager().findFragmentByTag("period");

            if (periodFragment == null) {

                periodFragment = new PeriodSelectorFragment();

                //Transition
                applyFadeTransitions(periodFragment);

                //Add to stack
                addToFragmentContainer(periodFragment, "period");
            }

            // Data and both listeners are set on every call, including when the fragment is
            // reused.
            periodFragment.setData(periods, selectedPeriod, type);

            periodFragment.setPeriodChangeListener(new PeriodSelectorFragment.OnPeriodChangeListener() {
                @Override
                public void onBack() {

                }

                @Override
                public void onPeriodApplied(PeriodTotals selectedPeriod, StatisticPeriod type) {

                    // The type is set before the period, and both before reload, so the reload
                    // uses the new pair.
                    reportPresenter.setPeriodType(type);
                    reportPresenter.setPeriod(selectedPeriod);

                    // Custom and all-time periods reload with true, every other type with false.
                    // For example a custom range reloads with true and a month reloads with false.
                    boolean isAll = type.isSamePeriod(StatisticPeriod.CustomPeriod)
                            || type.isSamePeriod(StatisticPeriod.AllPeriod);

                    reportPresenter.reload(isAll);

                    // The selector closes once the chosen period has been handed to the loader.
                    removeFragment(periodFragment);
                }
            });

            periodFragment.setPeriodSelectorListener(new PeriodSelectorFragment.OnPeriodSelectorClickListener() {
                @Override
                public void onSelectorClick(View v) {
                    showPeriodMenu(v);
                }
            });
        }

        /* === Category Details methods === */
        private void showCategory(TrackedEntry category, ArrayList<TransactionRecord> transactions) {

            // Without a category or its transactions nothing is shown and an open overlay is left
            // as it is.
            if (category == null || transactions == null) return;

            //Tag
            categoryFragment = (CategoryDetailFragment) getSupportFragmentManager().findFragmentByTag("category");

            if (categoryFragment == null) {
                categoryFragment = CategoryDetailFragment.newInstance();

                //Transition
                applyFadeTransitions(categoryFragment);

                //Add to stack
                addToFragmentContainer(categoryFragment,   "category");
            }

            categoryFragment.setTransactions(transactions);
            categoryFragment.setTitle(category.getName());
            categoryFragment.setBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through navigateBack, which finds this overlay by its "category" tag
                    // and removes it.
                    navigateBack();
                }
            });
            // A new edit handler is made for each refresh, so editing or deleting a transaction
            // opens the matching editor and refreshes all fragments.
            categoryFragment.setItemActionListener(new ItemEditHandler());
        }

        private void showAccountPicker(
                View anchor
                , ArrayList<Expense> accounts
                , long defaultAccountId
                , AccountPickerPopup.AccountSelectListener listener) {

            // The list, preselected id and the flag true are handed to the popup, which does the
            // drawing and selection.
            AccountPickerPopup floatingMenu = new AccountPickerPopup(
                    StatisticActivity.this, accounts, defaultAccountId, true);

            floatingMenu.showPopup(anchor, false, new AccountPickerPopup.AccountSelectListener() {
                @Override
                public void onAccountSelected(long accountId, String accountName, int index) {
                    // Forwards the choice only when the caller supplied a listener, so a null
                    // listener just closes the popup with no effect.
                    if (listener != null) {
                        listener.onAccountSelected(accountId, accountName, index);
                    }
                }
            });
        }

        private void showPeriodMenu(View anchor) {

            // The popup content is inflated with no parent because PopupHelper places it in its
            // own window above the anchor.
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            View rootView = inflater.inflate(R.layout.statistic_account_popup, null);
            final PopupWindow popupWindow = PopupHelper.showAtTop(
                    StatisticActivity.this, anchor, rootView);

            // Every period type is listed; the one marked as selected comes from the open period
            // selector, or none if the selector is gone.
            ArrayList<StatisticPeriod> periods = StatisticPeriod.listAll();

            //Selected period
            StatisticPeriod selectedPeriod = null;

            if (periodFragment != null) {
                selectedPeriod = periodFragment.getPeriodType();
            }

            PeriodTypeAdapter adapter = new PeriodTypeAdapter(
                    StatisticActivity.this, periods, selectedPeriod);

            adapter.setOnTypeSelectedListener(new PeriodTypeAdapter.OnTypeSelectedListener() {
                @Override
                public void onTypeSelected(StatisticPeriod type) {
                    // All-time has no sub-periods to choose from, so it is applied at once, the
                    // report reloads and the selector closes. Other types stay in the selector and
                    // the loader is asked for the periods of that type.
                    if (type.isSamePeriod(StatisticPeriod.AllPeriod)) {
                        reportPresenter.setPeriodType(type);
                        reportPresenter.reload(true);
                        removeFragment(periodFragment);
                    } else {
                        reportPresenter.loadByPeriodType(type);
                    }

                    // The popup is dismissed after every choice, in both branches.
                    popupWindow.dismiss();
                }
            });


            // The adapter is attached after the popup is shown; the list fills as soon as the
            // recycler view has its adapter.
            RecyclerView recyclerView = rootView.findViewById(R.id.sap_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(StatisticActivity.this));
            recyclerView.setAdapter(adapter);
        }
    }

    //Item editor
    ////Events raised
    //onItemDeleted
    //onItemEdited
    class ItemEditHandler implements ItemEditorListener {

        private ItemEditorFragment itemEditor;
        private TransferEditorFragment transferEditor;

        /**
         * When the editor this handler opened is still visible it is loaded with the new item;
         * otherwise a new editor is built and stacked under "item_edit", which navigateBack
         * removes on back.
         */
        private void showItemEditor(TransactionRecord item, boolean editMode) {

            //If editor is shown, just refresh its data
            if (itemEditor != null && itemEditor.isVisible()) {

                itemEditor.loadItem(item);

            } else {
                ItemEditorFragment.Builder builder = ItemEditorFragment.builder();
                builder.setItem(item);
                builder.setEditMode(editMode);
                // The activity is passed as the editor's listener, so the editor's own events go
                // to the StatisticPageListener implementation.
                builder.setListener(StatisticActivity.this);
                itemEditor = builder.build();

                //Transition
                applyFadeTransitions(itemEditor);

                //Add to back stack
                addToFragmentContainer(itemEditor, "item_edit");
            }
        }

        /**
         * Transfers use their own editor keyed by the transaction id but share the "item_edit"
         * tag, so back closes whichever editor is open.
         */
        private void showTransferEditor(TransactionRecord item, boolean editMode) {

            //If editor is shown, just refresh its data
            if (transferEditor != null && transferEditor.isVisible()) {

                transferEditor.setTransferId(item.id);

            } else {

                transferEditor = TransferEditorFragment.newInstance(item.id, editMode);
                transferEditor.setListener(StatisticActivity.this);

                //Transition
                applyFadeTransitions(transferEditor);

                //Add to back stack
                addToFragmentContainer(transferEditor, "item_edit");
            }
        }

        @Override
        public void onItemDeleted(TransactionRecord item) {

            // A transfer is removed through settleTransfer, which touches both sides of the
            // transfer; plain items are deleted by id.
            if (item.hasTransfer()) {
                deleteTransfer(item.id);
            } else {
                deleteItem(item.id);
            }

            // Runs after either delete, whether it succeeded or not, so every visible list reloads
            // from the database.
            refreshAllFragments();
        }

        @Override
        public void onItemEdited(TransactionRecord item, boolean editMode) {

            editItem(item, editMode);
        }

        boolean deleteItem(long id) {

            boolean success = true;

            // notifyDataChanged runs only when the delete did not throw; on DatabaseException the
            // error is logged and false is returned.
            try {
                database.deleteItem(id);
                notifyDataChanged();
            } catch (DatabaseException e) {
                FileLogger.logException(e);
                success = false;
            }

            return success;
        }

        void editItem(TransactionRecord item, boolean editMode) {

            if (item.hasTransfer()) {
                showTransferEditor(item, editMode);
            } else {
                showItemEditor(item, editMode);
            }
        }

        boolean deleteTransfer(long id) {

            // Starts false so a thrown exception returns false; otherwise the result is whatever
            // settleTransfer returned.
            boolean success = false;

            try {
                success = database.settleTransfer(id);
                notifyDataChanged();
            } catch (DatabaseException e) {
                FileLogger.logException(e);
            }

            return success;
        }
    }

    //Account Editor
    ////Events raised
    //onCurrencyClick
    //onAccountRemoved
    //onAccountCreated
    //onAccountEdited
    class AccountHandler implements AccountsView {

        private AccountEditorFragment accountEditor;
        private AccountDetailFragment accountDetails;
        private AccountChooserFragment currencyPicker;

        /**
         * Created each time the currency picker opens and bound to that picker, so queries typed
         * into it are filtered against the database.
         */
        private AccountSearcher currencyPresenter;

        /**
         * Shows the list of accounts
         *
         * @param accounts accounts to display
         * @param currency currency shown with the list
         */
        @Override
        public void onAccountsLoaded(ArrayList<Expense> accounts, Tag currency) {

            showAccountList(accounts, currency);
        }


        @Override
        public void onAccountSelected(Expense account, ArrayList<TransactionRecord> transactions) {

            showAccountDetails(account, transactions);
        }

        /**
         * Shows the account editor
         *
         * @param isLastAccount whether at most one account exists
         * @param account  account data
         * @param currency account currency
         */
        @Override
        public void onAccountDetailsLoaded(boolean isLastAccount, Transaction account, Label currency) {

            showAccountEditor(isLastAccount, account, currency);
        }

        @Override
        public void onChanged() {

            // A change to accounts can affect reports, budgets and history, so every visible
            // fragment is reloaded.
            refreshAllFragments();
        }

        /**
         * After a delete, the details screen closes and the account list is reloaded so it no longer
         * shows the account.
         */
        @Override
        public void onDeleted() {

            //Close details fragment
            removeFragment(accountDetails);

            //Reload data
            accountPresenter.loadAccounts();
        }

        private void showAccountList(ArrayList<Expense> accounts, Tag currency) {

            // The inherited accounts fragment is created through the tab method if it does not
            // exist yet.
            if (accountsFragment == null) showAccounts();

            accountsFragment.setListener(new AccountsFragment.AccountActionListener() {
                @Override
                public void onClose() {
                    navigateBack();
                }

                @Override
                public void onEdit(Expense account) {
                    // Edit and add need an active subscription; without one, billing opens with id
                    // 4.
                    if (subscriptionManager.isActive()) {
                        accountPresenter.loadAccount(account.rowId);
                    } else {
                        startBillingActivity(4);
                    }
                }

                @Override
                public void onAddAccount() {
                    if (subscriptionManager.isActive()) {
                        showNewAccountEditor();
                    } else {
                        startBillingActivity(4);
                    }
                }

                @Override
                public void onAccountClick(Expense budget) {
                    // Only a click on a real account is gated; a null selection passes straight to
                    // the presenter.
                    if (!subscriptionManager.isActive() && budget != null) {
                        startBillingActivity(4);
                        return;
                    }

                    accountPresenter.selectAccount(budget);
                }
            });

            accountsFragment.setAccounts(accounts, currency);
        }

        private void showAccountDetails(Expense account, ArrayList<TransactionRecord> transactions) {

            //Reuse the details fragment already attached to the activity
            if (hasFragment("account_details") && accountDetails != null) {

                accountDetails.setAccountData(account, transactions);

            } else {

                AccountDetailFragment.Builder builder = AccountDetailFragment.createBuilder();

                builder.setData(account, transactions);

                // The activity is the page listener, and a new edit handler lets transactions in
                // the account be edited or deleted.
                builder.setListener(StatisticActivity.this);
                builder.setEditorListener(new ItemEditHandler());

                builder.setCallback(new AccountDetailFragment.Callback() {
                    @Override
                    public void onEditAccount(long id, View source) {
                        accountPresenter.loadAccount(id);
                    }

                    @Override
                    public void onCloseClick(View source) {

                        navigateBack();

                        // Runs after the overlay is closed, so the account list and other tabs
                        // show changes made while the details were open.
                        refreshAllFragments();
                    }
                });

                accountDetails = builder.build();

                //Transition
                applyFadeTransitions(accountDetails);

                //Add to back stack
                addToFragmentContainer(accountDetails, "account_details");
            }
        }

        private void showAccountEditor(boolean isLastAccount, Transaction account, Label currency) {

            // An existing editor that is visible is refilled in place instead of pushing a second
            // one.
            if (accountEditor != null && accountEditor.isVisible()) {

                accountEditor.setAccountData(isLastAccount, account, currency);

            } else {

                //Create fragment
                accountEditor = AccountEditorFragment.create();

                accountEditor.setAccountData(isLastAccount, account, currency);

                accountEditor.setListener(new AccountEditorFragment.Listener() {
                    @Override
                    public void onCurrencyClick(int currencyId) {
                        showCurrencyPicker(currencyId);
                    }

                    @Override
                    public void onAccountRemoved(Transaction result, boolean archive) {
                        accountPresenter.deleteAccount(result, archive);
                    }

                    @Override
                    public void onAccountCreated(String name, String description, int currIdx) {
                        accountPresenter.addAccount(name, description, currIdx);
                    }

                    @Override
                    public void onAccountEdited(Transaction info, boolean archive) {
                        accountPresenter.updateAccount(info, archive);
                    }
                });

                //Create transition
                applyFadeTransitions(accountEditor);

                //Add to stack
                addToFragmentContainer(accountEditor, "account_editor");
            }
        }

        /**
         * Always builds a new editor for a new account, preset to the database's default currency.
         */
        private void showNewAccountEditor() {
            Label currency = null;

            try {
                // If either lookup throws, the stack trace is printed and the editor is given a
                // null default currency.
                currency = database.getCurrencyCode(database.getDefaultCurrencyId());
            } catch (DatabaseException e) {
                e.printStackTrace();
            }

            //Create fragment
            accountEditor = AccountEditorFragment.create();

            accountEditor.setDefaultCurrency(currency);
            // The listener matches the one in showAccountEditor, so created, edited and removed
            // accounts go to the same presenter calls.
            accountEditor.setListener(new AccountEditorFragment.Listener() {
                @Override
                public void onCurrencyClick(int currencyId) {
                    showCurrencyPicker(currencyId);
                }

                @Override
                public void onAccountRemoved(Transaction result, boolean archive) {
                    accountPresenter.deleteAccount(result, archive);
                }

                @Override
                public void onAccountCreated(String name, String description, int currIdx) {
                    accountPresenter.addAccount(name, description, currIdx);
                }

                @Override
                public void onAccountEdited(Transaction info, boolean archive) {
                    accountPresenter.updateAccount(info, archive);
                }
            });

            //Create transition
            applyFadeTransitions(accountEditor);

            //Add to stack
            addToFragmentContainer(accountEditor, "account_editor");
        }

        /**
         * Builds a new picker each time with the given currency preselected and stacks it under
         * "account_currency", which back removes first among the account overlays.
         */
        private void showCurrencyPicker(int currencyId) {

            AccountChooserFragment.AccountChooserBuilder chooserBuilder =
                    AccountChooserFragment.newBuilder();

            chooserBuilder.setSelectedId(currencyId);
            chooserBuilder.setListener(new AccountChooserFragment.SelectionListener() {
                @Override
                public void onCurrencySelected(TagGroup category) {
                    // A selection with no account editor open does nothing.
                    if (accountEditor != null) {

                        Label currency = category.toLabel();
                        // The editor's current currency index and the chosen one are used to fetch
                        // a conversion, and both are handed to the editor together; for example
                        // switching from index 3 to index 5 asks for the 3-to-5 conversion.
                        int currIdx = accountEditor.getCurrency().index;
                        int index = currency.index;

                        FinanceDatabase.Conversion conv = accountPresenter.getConversion(currIdx, index);
                        accountEditor.setCurrencyData(currency, conv);
                    }
                }

                @Override
                public void onQueryChanged(String filter) {
                    // Relies on currencyPresenter, which is set right after the picker is built
                    // and before the picker is added.
                    currencyPresenter.filter(filter);
                }
            });

            currencyPicker = chooserBuilder.build();

            currencyPresenter = new AccountSearcher(database, currencyPicker);
            // A null filter starts the picker with an unfiltered search before it is shown.
            currencyPresenter.filter(null);

            //Transition
            applyFadeTransitions(currencyPicker);

            //Add to stack
            addToFragmentContainer(currencyPicker, "account_currency");
        }
    }

    //History
    class HistoryHandler implements HistoryCloseListener {

        @Override
        public void onEntriesLoaded(ArrayList<TransactionRecord> entries) {

            // If the history fragment does not exist the entries are dropped.
            if (historyFragment == null) return;

            historyFragment.setEntries(entries);

            historyFragment.setListener(new AccountHistoryFragment.CloseListener() {
                @Override
                public void onClose(View v) {
                    navigateBack();
                }
            });

            // A new edit handler lets entries in the history be edited or deleted from here.
            historyFragment.setActionListener(new ItemEditHandler());
        }
    }

    //Budget
    class BudgetHandler implements BudgetView {

        BudgetCreatorFragment budgetCreator;
        CategoryFragment budgetCategory;
        BudgetDetailsFragment budgetDetails;

        @Override
        public void onDataChanged() {
            // Goes through onPageSelected, which reloads every visible fragment after a budget
            // change.
            StatisticActivity.this.onPageSelected(StatisticPage.BUDGET);
        }

        @Override
        public void showBudgets(ArrayList<Progress> budgets, Tag currency) {
            showBudgetList(budgets, currency);
        }

        @Override
        public void showBudgetDetails(Progress budget, ArrayList<TransactionRecord> transactions, String currency) {
            openBudgetDetails(budget, transactions, currency);
        }

        /**
         * The creator is always new; canDelete becomes its edit mode, true when editing an
         * existing budget and false for a new one.
         */
        private void showBudgetCreator(TrackedEntry budget, String defaultCurrency, boolean canDelete) {

            BudgetCreatorFragment.Builder builder = BudgetCreatorFragment.newBuilder();
            builder.setBudget(budget, defaultCurrency);
            builder.setEditMode(canDelete);
            builder.setListener(new BudgetCreatorFragment.BudgetCreatorListener() {
                @Override
                public void onCloseClicked(View source) {

                    // Each creator action hides the keyboard first, since the creator takes text
                    // input.
                    ActivityUtils.hideKeyboard(StatisticActivity.this);

                    navigateBack();
                }

                @Override
                public void onCategoryClicked(View source, TrackedEntry budget) {

                    ActivityUtils.hideKeyboard(StatisticActivity.this);

                    //Get all budgets
                    ArrayList<TrackedEntry> budgets = budgetPresenter.getAllBudgets();

                    showBudgetCategory(budgets, budget);
                }

                @Override
                public void onDoneClicked(View source, TrackedEntry budget) {

                    ActivityUtils.hideKeyboard(StatisticActivity.this);

                    // The order matters: the budget is saved, the visible budget list and details
                    // reload, then the creator closes.
                    budgetPresenter.updateBudget(budget);

                    refreshBudgetFragments();

                    navigateBack();

                }

                @Override
                public void onDeleteConfirmed(View source, TrackedEntry budget) {

                    ActivityUtils.hideKeyboard(StatisticActivity.this);

                    // Deletion is saved through updateBudget; then the creator slides down and the
                    // details overlay, if present, is removed.
                    budgetPresenter.updateBudget(budget);

                    closeFragment("budget_creator", true);
                    closeFragment("budget_details", false);
                }
            });

            budgetCreator = builder.build();
            // The activity is also set as the creator's page listener, through a second
            // setListener overload.
            budgetCreator.setListener((StatisticPageListener) StatisticActivity.this);

            // Added to the main container with true, unlike the other overlays; navigateBack
            // removes it with a slide-down.
            addToMainContainer(budgetCreator, "budget_creator", true);
        }

        private void showBudgetCategory(final ArrayList<TrackedEntry> budgets, final TrackedEntry selectedBudget) {

            budgetCategory = CategoryFragment.newInstance();
            budgetCategory.setCategories(budgets);
            budgetCategory.setSelectedCategory(selectedBudget);
            budgetCategory.setListener(new CategoryFragment.CategoryListener() {
                @Override
                public void onBackClick(View v) {

                }

                @Override
                public void onCategoryClick(TrackedEntry category) {
                    if (budgetCreator != null) {
                        // Picking a category swaps the budget in the open creator; nothing happens
                        // if no creator was built.
                        budgetCreator.setBudget(category);
                    }
                }
            });

            //Transition
            applyFadeTransitions(budgetCategory);

            // Stacked in the main container with false, under the "budget_category" tag that back
            // checks.
            addToMainContainer(budgetCategory, "budget_category", false);
        }

        private void openBudgetDetails(final Progress budget, ArrayList<TransactionRecord> items, final String currency) {

            //Reuse existing fragment if present
            if (hasFragment("budget_details")) {
                // Reuses the attached details fragment so reloads update it in place; its data and
                // listeners are set again below.
                budgetDetails = (BudgetDetailsFragment) getSupportFragmentManager().findFragmentByTag("budget_details");
            } else {
                budgetDetails = BudgetDetailsFragment.newInstance();

                //Transition
                applyFadeTransitions(budgetDetails);
                addToFragmentContainer(budgetDetails, "budget_details");
            }

            budgetDetails.setData(budget, items, currency);
            budgetDetails.setListener(new BudgetDetailsFragment.BudgetDetailsListener() {
                @Override
                public void onBackClicked(View trigger) {
                    navigateBack();
                }

                @Override
                public void onEditClicked(View source, Progress budget) {
                    // A null budget does nothing; otherwise the full entry is fetched by id and
                    // opened in the creator as deletable, with the details' currency.
                    if (budget == null) return;

                    TrackedEntry item = budgetPresenter.getBudget(budget.id);

                    showBudgetCreator(item, currency, true);
                }
            });


            budgetDetails.setEditorListener(new ItemEditHandler());
        }

        private void showBudgetList(ArrayList<Progress> budgets, final Tag currency) {
            // budgetFragment is inherited and used without a null check, so this expects the
            // budget tab to be created already, as it is when the tab is selected.
            budgetFragment.setBudgets(budgets);
            budgetFragment.setListener(new BudgetFragment.BudgetListener() {
                @Override
                public void onCloseClick(View source) {
                    closeScreen();
                }

                @Override
                public void onBudgetClick(View source, Progress budget) {
                    // Opening details, adding and editing need an active subscription; without
                    // one, billing opens with id 1. Resetting a budget has no such check.
                    if (subscriptionManager.isActive()) {
                        budgetPresenter.loadBudgetDetails(budget.id);
                    } else {
                        startBillingActivity(1);
                    }
                }

                @Override
                public void onDeleteBudget(Progress budget) {
                    budgetPresenter.resetBudget(budget.id);
                }

                @Override
                public void onAddClick(View source) {

                    if (subscriptionManager.isActive()) {
                        // The list's currency is the default currency for a new budget.
                        showBudgetCreator(null, currency.code, false);
                    } else {
                        startBillingActivity(1);
                    }
                }

                @Override
                public void onEditBudget(Progress budget) {

                    // The entry is fetched before the subscription check, so the lookup runs even
                    // when billing opens instead.
                    TrackedEntry item = budgetPresenter.getBudget(budget.id);

                    if (subscriptionManager.isActive()) {
                        showBudgetCreator(item, currency.code, true);
                    } else {
                        startBillingActivity(1);
                    }
                }
            });
        }

    }

    //Feedback
    ////Events raised
    class SettingsHandler implements ReviewListener {

        FeedbackFragment feedbackFragment;

        @Override
        public void onReviewRequested() {
            ensureFeedbackFragment();
        }

        private void ensureFeedbackFragment() {
            // Reuses an attached feedback fragment under "settings_feedback" so repeated requests
            // do not stack copies.
            feedbackFragment = (FeedbackFragment)
                    getSupportFragmentManager().findFragmentByTag("settings_feedback");

            if (feedbackFragment == null) {
                feedbackFragment = FeedbackFragment.newInstance();

                //Transition
                applyFadeTransitions(feedbackFragment);

                //Add to stack
                addToFragmentContainer(feedbackFragment, "settings_feedback");
            }
        }
    }
    /* ===== Handlers end ===== */


    public ReportPeriodLoader getStatisticState() {
        // Gives callers the report loader created in onCreate, which may hold restored state.
        return reportPresenter;
    }

    public void closeSettings() {
        navigateBack();
    }

    public void finishAfterMessage() {
        closeScreen();
    }

    public void onAllDataDeleted() {
        // The change is announced first, then every visible fragment reloads.
        notifyDataChanged();
        refreshAllFragments();
    }

    /**
     * Each part reloads only what is attached and visible, so calling this with no open overlays
     * costs only the fragment lookups.
     */
    private void refreshAllFragments() {
        refreshReportFragments();
        refreshAccountFragments();
        refreshBudgetFragments();
        refreshHistoryFragment();

    }

    private void refreshReportFragments() {
        Fragment categoryFragment = getSupportFragmentManager().findFragmentByTag("category");

        // Each refresh runs only when its fragment is attached, has the expected type, is visible,
        // and has a presenter.
        if (categoryFragment != null
                && categoryFragment instanceof CategoryDetailFragment
                && reportPresenter != null
                && categoryFragment.isVisible()) {
            reportPresenter.reloadDetails();
        }

        Fragment reportFragment = getSupportFragmentManager().findFragmentByTag("report");
        if (reportFragment != null
                && reportFragment instanceof StatisticReportFragment
                && reportPresenter != null
                && reportFragment.isVisible()) {
            // The report reloads with false here, while tab selection and account changes use
            // true.
            reportPresenter.reload(false);
        }
    }

    private void refreshAccountFragments() {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("account_details");

        if (fragment != null
                && fragment instanceof AccountDetailFragment
                && accountPresenter != null) {

            // Visible account details reload through the presenter's reload; the account list
            // reloads through loadAccounts.
            if (fragment.isVisible()) accountPresenter.reload();
        }

        fragment = getSupportFragmentManager().findFragmentByTag("accounts");

        if (fragment != null
                && fragment instanceof AccountsFragment
                && accountPresenter != null) {

            if (fragment.isVisible()) accountPresenter.loadAccounts();
        }
    }

    private void refreshBudgetFragments() {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("budget");

        if (fragment != null
                && fragment instanceof BudgetFragment
                && budgetPresenter != null) {

            if (fragment.isVisible()) budgetPresenter.loadBudgets();
        }

        fragment = getSupportFragmentManager().findFragmentByTag("budget_details");

        if (fragment != null
                && fragment instanceof BudgetDetailsFragment
                && budgetPresenter != null) {

            // Visible budget details reload through reload, the budget list through loadBudgets.
            if (fragment.isVisible()) budgetPresenter.reload();
        }
    }

    private void refreshHistoryFragment() {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag("history");

        // This checks the inherited historyFragment field, not historyPresenter, before calling
        // load.
        if (fragment != null
                && fragment instanceof AccountHistoryFragment
                && historyFragment != null) {

            if (fragment.isVisible()) historyPresenter.load();
        }
    }
    /**
     * When slideDown is true the fragment slides down; when false it is removed plainly. A missing tag
     * closes the statistic screen.
     */
    private void closeFragment(String tag, boolean slideDown) {

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);

        if (fragment != null) {
            if (slideDown) {
                removeFragmentSlideDown(fragment);
            } else {
                removeFragment(fragment);
            }
        } else {
            closeScreen();
        }
    }

    /**
     * The id goes to the billing screen under key "a"; the callers pass 1 for budgets and 4 for
     * accounts.
     */
    private void startBillingActivity(int id) {

        Intent intent = new Intent(this, BillingActivity.class);
        intent.putExtra("a", id);
        // Launched through the inherited openActivity helper, not with startActivity directly.
        openActivity(intent);
    }
}
