/*
 * Shows the last day's expense or income records, chosen by the int extra "a", in a list with edit
 * and delete actions and an optional banner that opens billing. onStart loads the records from the
 * database into items and hands them to TodayAdapter. Plain clicks open an item or transfer editor
 * fragment, while long clicks record selectedPosition for the context menu handled here. Banner
 * visibility and index come from the subscription state, are kept across recreation under the
 * saved-state keys "a", "b" and "c", and are recomputed when that state flips. Sync and
 * subscription callbacks are registered between onStart and onStop.
 */
package com.alreren.spender.activity.today;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.common.core.activity.HostActivity;
import app.model.report.TransactionRecord;
import app.model.report.TransferFilter;
import app.billing.subscription.SubscriptionManager;
import app.database.DatabaseException;
import app.log.FileLogger;
import app.network.SyncManager;
import app.util.Preconditions;

import com.google.android.gms.appindexing.Action;
import com.alreren.spender.R;
import com.alreren.spender.activity.billing.BillingActivity;
import com.alreren.spender.activity.statistic.StatisticPage;
import com.alreren.spender.activity.statistic.StatisticPageListener;
import com.alreren.spender.activity.statistic.editor.ItemEditorFragment;
import com.alreren.spender.activity.statistic.editor.TransferEditorFragment;
import com.alreren.spender.utils.AmountFormatter;

import java.util.ArrayList;
import java.util.Date;

public class TodayActivity extends HostActivity implements SyncManager.SyncListener, SubscriptionManager.SubscriptionListener {

    /**
     * 1 selects incomes and any other value expenses, both for the titles and for the database
     * filter in reloadItems.
     */
    int itemType;
    /**
     * Replaced wholesale by reloadItems rather than mutated; context menu positions index into
     * whichever list is current.
     */
    ArrayList<TransactionRecord> items = new ArrayList<>();

    TextView titleView;
    TextView emptyView;
    RecyclerView recyclerView;
    TodayAdapter adapter;

    LinearLayout bannerContainer;
    ImageView bannerImage;
    TextView bannerTitle;

    /**
     * Position within the current banner set; updateBanner wraps it with a modulo, while
     * openBilling uses it unwrapped.
     */
    int bannerIndex;
    boolean bannerVisible;
    /**
     * True when subscriptionManager.isActive() is false; saved under "a" and compared on restore
     * to decide whether the saved banner choice still applies.
     */
    boolean premiumState;

    /**
     * Set by the adapter's long-click callback before the context menu opens; -1 means nothing
     * selected.
     */
    int selectedPosition = -1;
    /**
     * Shown-index history for the five- and three-banner cycles, reset once every slot in a cycle
     * has been used.
     */
    final static ArrayList<Integer> recentFiveBanners = new ArrayList<Integer>();
    final static ArrayList<Integer> recentThreeBanners = new ArrayList<Integer>();


    /**
     * Picks a banner index without repeats until a cycle is used up: five slots (0..4) when
     * fiveBanners is true, else three (0..2). History lives in static lists, so it is shared
     * by all instances for the life of the process.
     */
    static int pickRandomIndex(boolean fiveBanners) {
        // -1 matches no candidate, so a first cycle excludes nothing beyond its own picks.
        int lastShown = -1;
        int candidate = 0;

        if (fiveBanners) {
            // A full cycle is reset, but its last entry is kept in lastShown so the next cycle
            // cannot start with the banner just shown. E.g. after 2,0,4,1,3 the next pick comes
            // from {0,1,2,4}.
            if (recentFiveBanners.size() == 5) {
                lastShown = recentFiveBanners.get(recentFiveBanners.size() - 1);
                recentFiveBanners.clear();
            }

            // we will pick randomly 5 banners once
            for (int count = 0; count < 100; count++) {
                candidate = (int) Math.floor(Math.random() * 5);
                if (candidate >= 5) {
                    candidate = candidate % 5;
                }

                // The accepted value is recorded, so later calls in the same cycle skip it.
                if (!recentFiveBanners.contains(candidate) && candidate != lastShown) {
                    recentFiveBanners.add(candidate);
                    return candidate;
                }
            }
        } else {

            // Same scheme as the five-slot branch, e.g. after 1,2,0 the next pick comes from
            // {1,2}.
            if (recentThreeBanners.size() == 3) {
                lastShown = recentThreeBanners.get(recentThreeBanners.size() - 1);
                recentThreeBanners.clear();
            }

            // we will pick randomly 3 banners once
            for (int count = 0; count < 100; count++) {
                candidate = (int) Math.floor(Math.random() * 3);
                if (candidate >= 3) {
                    candidate = candidate % 3;
                }

                if (!recentThreeBanners.contains(candidate) && candidate != lastShown) {
                    recentThreeBanners.add(candidate);
                    return candidate;
                }
            }
        }


        // Reached only if all 100 draws were rejected; 0 is returned without being recorded in
        // either history.
        return 0;

    }

    /**
     * Decides whether the banner shows. With a bundle whose saved flag "a" equals isPremiumUser,
     * the saved answer "b" is reused; otherwise, and also with no bundle, a true isPremiumUser
     * gets a coin flip and a false one gets false. Callers pass premiumState, the inverse of
     * subscriptionManager.isActive().
     */
    boolean computeBannerVisible(Bundle savedInstanceBundle, boolean isPremiumUser) {
        if (savedInstanceBundle != null) {
            boolean savedPremium = savedInstanceBundle.getBoolean("a");
            boolean savedBannerVisible = savedInstanceBundle.getBoolean("b");

            if (savedPremium == isPremiumUser) {
                // the visibility is determined at earlier session. Reuse it.
                return savedBannerVisible;
            }

            // show the banner with a 1/2 chance
            if (isPremiumUser) {
                // Draws 0..9 and keeps its parity: 0, 2, 4, 6 and 8 show the banner, while e.g. 7
                // gives 1 and hides it.
                int rand = (int) Math.floor(Math.random() * 10);
                rand = rand % 2;

                return rand == 0;
            }
        } else if (isPremiumUser) {
            // show the banner with a 1/2 chance
            int rand = (int) Math.floor(Math.random() * 10);
            rand = rand % 2;

            return rand == 0;
        }

        return false;
    }

    /**
     * Restores the saved index "c" only when the saved flag "a" is true; otherwise draws a fresh
     * one from the five-slot cycle when the subscription manager is not enabled and from the
     * three-slot cycle when it is, matching the array sizes in updateBanner. A hidden banner gets
     * 0.
     */
    int computeBannerIndex(Bundle savedInstanceBundle, boolean bannerVisible) {
        if (bannerVisible) {
            if (savedInstanceBundle != null && savedInstanceBundle.getBoolean("a")) {
                // same with last view
                return savedInstanceBundle.getInt("c");
            } else {
                return pickRandomIndex(!subscriptionManager.getEnabled());
            }
        }

        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today);

        // The launching intent is required to carry extra "a" before itemType is read from it.
        Preconditions.checkArgument(getIntent().hasExtra("a"));
        itemType = getIntent().getIntExtra("a", 0); // expense or income

        // Must be set before the two compute calls below, which take it as input.
        premiumState = !subscriptionManager.isActive();

        // Visibility is decided before the index, since computeBannerIndex returns 0 for a hidden
        // banner.
        bannerVisible = computeBannerVisible(savedInstanceState, premiumState);
        bannerIndex = computeBannerIndex(savedInstanceState, bannerVisible);

        // items is still empty here and is loaded in onStart.
        adapter = new TodayAdapter(this, items);

        titleView = findViewById(R.id.at_title_text_view);
        titleView.setText(itemType == 1 ? R.string.incomes : R.string.expenses);

        emptyView = findViewById(R.id.at_no_items_yet_text_view);
        emptyView.setText(itemType == 1 ? R.string.no_incomes_yet : R.string.no_expenses_yet);

        recyclerView = findViewById(R.id.at_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // A long click only records the position for onContextItemSelected; a plain click opens
        // the editor that matches the record kind.
        adapter.setListener(new TodayAdapter.ItemListener() {
            @Override
            public void onItemLongClick(TransactionRecord item, int position) {
                selectedPosition = position;
            }

            @Override
            public void onItemClick(TransactionRecord item, int position) {
                if (item.hasTransfer()) {
                    showTransferEdit(item, false);
                } else {
                    showItemEdit(item, false);
                }
            }
        });

        // The banner views must be looked up before updateBanner, which uses them.
        bannerContainer = findViewById(R.id.at_banner_container);
        bannerImage = findViewById(R.id.at_banner_image_view);
        bannerTitle = findViewById(R.id.at_banner_title_view);

        updateBanner();

        subscriptionManager.refreshIfStale(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back by computeBannerVisible and computeBannerIndex when the activity is recreated.
        outState.putBoolean("a", premiumState);
        outState.putBoolean("b", bannerVisible);
        outState.putInt("c", bannerIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloads on every start, so changes made while the screen was stopped appear on return.
        reloadItems();

        // Paired with the removals in onStop, so callbacks arrive only while the activity is
        // started.
        syncManager.addListener(this);
        subscriptionManager.addListener(this);

        Action.newAction("http://schema.org/ViewAction", "Today Page", Uri.parse("http://host/path"),
                Uri.parse("android-app://com.alreren.spender.activity.today/http/host/path"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        syncManager.removeListener(this);
        subscriptionManager.removeListener(this);
    }

    private ItemEditorFragment itemEditor;
    private TransferEditorFragment transferEditor;

    /**
     * Replaces whatever fragment is in the editor container. commit() throws IllegalStateException
     * once state has been saved; that exception is swallowed, so the fragment is then simply not
     * shown.
     */
    protected void showFragment(Fragment fragment, String tag) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.ta_fragment_container, fragment, tag);
            transaction.commit();
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    private void showItemEdit(TransactionRecord item, boolean editMode) {
        // A new editor is built when none exists or the old one is no longer attached under its
        // tag; otherwise the attached editor is reused and only loaded with the new item.
        if (itemEditor == null || getSupportFragmentManager().findFragmentByTag("item_edit") == null) {
            ItemEditorFragment.Builder builder = ItemEditorFragment.builder();
            builder.setItem(item);
            // editMode is true when opened from the context menu and false on a plain click.
            builder.setEditMode(editMode);
            // The editor's callback triggers a list reload so saved changes show up.
            builder.setListener(new StatisticPageListener() {
                @Override
                public void onPageSelected(StatisticPage page) {
                    reloadItems();
                }
            });

            itemEditor = builder.build();

            applyFadeTransition(itemEditor);

            showFragment(itemEditor, "item_edit");
        } else {
            itemEditor.loadItem(item);
        }
    }

    private void showTransferEdit(TransactionRecord item, boolean editMode) {
        // Same reuse rule as showItemEdit, keyed by the record id instead of the record itself.
        if (transferEditor == null || getSupportFragmentManager().findFragmentByTag("transfer_edit") == null) {
            transferEditor = TransferEditorFragment.newInstance(item.id, editMode);
            transferEditor.setListener(new StatisticPageListener() {

                @Override
                public void onPageSelected(StatisticPage page) {
                    reloadItems();
                }
            });

            applyFadeTransition(transferEditor);

            showFragment(transferEditor, "transfer_edit");
        } else {
            transferEditor.setTransferId(item.id);
        }
    }

    protected void applyFadeTransition(Fragment fragment) {
        // Transitions need API 21, so older devices keep the default behaviour; one Fade instance
        // serves both enter and exit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Fade fade = new Fade();

            fragment.setEnterTransition(fade);
            fragment.setExitTransition(fade);
        }
    }

    /**
     * Returns true only when a fragment with the tag was found and its removal committed; false
     * when it is absent or when commit throws after state saving.
     */
    protected boolean removeFragment(String fragmentTag) {
        try {
            if (getSupportFragmentManager().findFragmentByTag(fragmentTag) != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(getSupportFragmentManager().findFragmentByTag(fragmentTag));
                transaction.commit();

                return true;
            }
        } catch (IllegalStateException e) {
            // do nothing
        }

        return false;
    }

    /**
     * Shows or hides the container, then picks image and title from the set matching
     * subscriptionManager.getEnabled(): three entries when enabled, five otherwise. The modulo
     * keeps a restored index in range if the set is smaller, e.g. index 4 with three entries shows
     * entry 1.
     */
    void updateBanner() {
        bannerContainer.setVisibility(this.bannerVisible ? View.VISIBLE : View.GONE);
        if (bannerVisible) {
            int[] bannerImageIds;
            int[] bannerTitles;

            if (subscriptionManager.getEnabled()) {
                bannerImageIds = new int[]{
                        R.drawable.ic_banner_today_2,
                        R.drawable.ic_banner_today_3,
                        R.drawable.ic_banner_statistics
                };

                bannerTitles = new int[]{
                        R.string.banner_activate_cloud_sync,
                        R.string.banner_activate_converter,
                        R.string.banner_online_dashboard
                };
            } else {
                bannerImageIds = new int[]{
                        R.drawable.ic_banner_budget,
                        R.drawable.ic_banner_today_2,
                        R.drawable.ic_banner_today_3,
                        R.drawable.ic_banner_today_4,
                        R.drawable.ic_banner_statistics
                };

                bannerTitles = new int[]{
                        R.string.banner_setup_budget,
                        R.string.banner_activate_cloud_sync,
                        R.string.banner_activate_converter,
                        R.string.banner_set_password,
                        R.string.banner_online_dashboard
                };
            }

            Log.d("mBannerIndex", this.bannerIndex + "   " + (this.bannerIndex % bannerImageIds.length));

            bannerImage.setImageResource(bannerImageIds[this.bannerIndex % bannerImageIds.length]);
            bannerTitle.setText(bannerTitles[this.bannerIndex % bannerTitles.length]);
        }
    }

    void updateEmptyState() {
        // INVISIBLE rather than GONE keeps both views' layout space; the banner is refreshed along
        // with the list.
        emptyView.setVisibility(items.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        recyclerView.setVisibility(items.size() > 0 ? View.VISIBLE : View.INVISIBLE);

        updateBanner();
    }

    void reloadItems() {
        try {
            // Filters to income when itemType is 1 and expense otherwise. On DatabaseException
            // items keeps its previous list, which is re-bound below.
            items = database.loadLastDayTransactions(itemType, itemType == 1 ? TransferFilter.ONLY_INCOME : TransferFilter.ONLY_EXPENSE);
        } catch (DatabaseException e) {
            e.printStackTrace();
        }

        Log.d("reportDay", items.size() + "  ");

        adapter.setItems(items);

        updateEmptyState();
    }

    void confirmDelete(TransactionRecord item) {
        // The title is the delete label plus the amount times its rate, e.g. amount 10 at rate 2
        // shows the formatted value of 20.
        String title = getResources().getString(R.string.delete) + " " + AmountFormatter.format(item.amount * item.rate);
        // Non-transfer messages are looked up by resource name: delete_selected_income_question
        // for type 1, delete_selected_expense_question otherwise.
        String message = getResources().getString(item.hasTransfer() ? R.string.delete_selected_transfer_question : getResources().getIdentifier(String.format("delete_selected_%s_question", item.type == 1 ? "income" : "expense"), "string", getPackageName()));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(message)
                .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteItem(item);
                    }
                }).setNeutralButton(R.string.cancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

    /**
     * Transfers are settled through settleTransfer and other records deleted, then the change is
     * signalled and the list reloaded. A DatabaseException is logged to file and leaves the list
     * as it was.
     */
    void deleteItem(TransactionRecord item) {
        try {
            if (item.hasTransfer()) {
                database.settleTransfer(item.id);
            } else {
                database.deleteItem(item.id);
            }

            notifyDataChanged();
            reloadItems();

        } catch (DatabaseException ex) {
            FileLogger.logException(ex);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit:
                // The bounds check covers the initial -1 and a position left stale after a reload
                // shrank items.
                if (selectedPosition < items.size() && selectedPosition > -1) {
                    TransactionRecord selectedItem = items.get(selectedPosition);
                    if (selectedItem.hasTransfer()) {
                        showTransferEdit(selectedItem, true);
                    } else {
                        showItemEdit(selectedItem, true);
                    }
                }

                break;
            case R.id.menu_delete:
                if (selectedPosition < items.size() && selectedPosition > -1) {
                    confirmDelete(items.get(selectedPosition));
                }
                break;
        }

        // Always returns the superclass result, even for the two ids handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open item editor first, then a transfer editor, and leaves the screen
        // only when neither was removed.
        if (!removeFragment("item_edit")) {
            if (!removeFragment("transfer_edit")) {
                closeScreen();
            }
        }
    }

    /**
     * Maps the banner index to the page extra "a" for BillingActivity, using the same set choice
     * as updateBanner. The raw index is used without modulo, so an index with no mapping sends -1.
     */
    void openBilling() {
        Intent intent = new Intent(this, BillingActivity.class);

        int page = -1;

        if (subscriptionManager.getEnabled()) {
            if (bannerIndex == 0) {
                page = 0;
            } else if (bannerIndex == 1) {
                page = 2;
            } else if (bannerIndex == 2) {
                page = 3;
            }

        } else {
            if (bannerIndex == 0) {
                page = 1;
            } else if (bannerIndex == 1) {
                page = 0;
            } else if (bannerIndex == 2) {
                page = 2;
            } else if (bannerIndex == 3) {
                page = 5;
            } else if (bannerIndex == 4) {
                page = 3;
            }
        }

        intent.putExtra("a", page);

        openActivity(intent);
    }

    @Override
    public void onStateChanged(SyncManager manager, int state) {

    }

    @Override
    public void onSynced(SyncManager manager, Date lastSyncedAt) {

    }

    @Override
    public void onFlagsChanged(SyncManager syncManager, int requestType) {
        // Reloads only when bit 0x10 is set in requestType; other flag changes are ignored.
        if ((requestType & 0x10) != 0) {
            reloadItems();
        }
    }

    @Override
    public void onEnabledChanged(SubscriptionManager manager, boolean enabled) {

    }

    @Override
    public void onStateChanged(SubscriptionManager manager, int oldState, int newState) {
        // Acts only when the inverted active flag actually changes. Passing null instead of a
        // bundle forces a fresh visibility draw and, if the banner is shown, a fresh index.
        boolean premium = !manager.isActive();
        if (premium != premiumState) {
            premiumState = premium;

            bannerVisible = computeBannerVisible(null, premiumState);

            bannerIndex = computeBannerIndex(null, bannerVisible);

            updateBanner();
        }
    }

    public void onBannerButtonClick(View v) {
        openBilling();
    }

    public void onFinishButtonClick(View view) {
        closeScreen();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        syncManager.removeListener(this);
        subscriptionManager.removeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
