/*
 * Tests the accounts tab of the dashboard (StatisticActivity) under Robolectric. Each test fills
 * the database, opens the dashboard, switches to the tab with the bottom bar's account button,
 * then taps views and reads the shown texts. Screens that open over the tab are fragments found by
 * tag, such as "account_details", "account_editor" and "account_currency", so a test checks where
 * a tap led by whether that tag is present. Without subscribeThroughStore, the account controls
 * lead to billing instead.
 */
package com.alreren.spender.dashboard;

import static com.alreren.spender.billing.BillingScreensTest.subscribeThroughStore;
import static com.alreren.spender.JobsApp.*;
import static com.alreren.spender.dashboard.Dashboard.*;
import static com.alreren.spender.database.AccountItemsTest.addItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.StatisticActivity;
import com.alreren.spender.utils.AmountFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

import app.model.Expense;
import app.model.report.TransferFilter;

/** The dashboard's accounts page: balances and their total, an account's items, add, edit and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountsPageTest extends DashboardCase {

    @Test
    public void accountControlsAreClosedWithoutAPurchaseAndOpenBilling() throws Exception {
        // A 30 expense on the wallet shows as its balance, -30.00 USD.
        addItem(database, 0, food.getId(), wallet, 30f, new Date());
        StatisticActivity dashboard = openDashboard();
        tap(dashboard, R.id.bn_account);
        View list = dashboard.findViewById(R.id.fsa_recycler_view);
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.contains("-30.00 USD") && shown.contains("Wallet"));

        // Without a purchase, both adding and opening an account lead to billing, and no account
        // fragment is created.
        tap(dashboard, R.id.fsa_add_account_image_view);
        assertBilling(dashboard, 4);
        tapText(list, "Wallet");
        assertBilling(dashboard, 4);
        assertNull(fragment(dashboard, "account_details"));
        assertNull(fragment(dashboard, "account_editor"));
    }

    @Test
    public void withAPurchaseAnAccountIsAddedInAPickedCurrencyAndTheTotalConvertsIt() throws Exception {
        // Subscribing first opens the controls, so add leads straight to the editor.
        subscribeThroughStore();
        StatisticActivity dashboard = openDashboard();
        tap(dashboard, R.id.bn_account);
        tap(dashboard, R.id.fsa_add_account_image_view);
        assertNotNull(fragment(dashboard, "account_editor"));
        ((EditText) dashboard.findViewById(R.id.fsae_account_name_edit_text)).setText("Card");
        tap(dashboard, R.id.fsae_currency_container);
        assertNotNull(fragment(dashboard, "account_currency"));
        View currencies = dashboard.findViewById(R.id.fsac_recycler_view);
        ((EditText) dashboard.findViewById(R.id.fsac_search_edit_text)).setText("eur");
        // Idling lets the search filter apply before the rows are read; "eur" leaves USD out.
        idle();
        assertFalse(texts(currencies).contains("USD"));
        tapText(currencies, "EUR");
        // Picking a currency closes the chooser and returns to the editor.
        assertNull(fragment(dashboard, "account_currency"));
        ((EditText) dashboard.findViewById(R.id.fsae_balance_edit_text)).setText("20");
        tap(dashboard, R.id.fsae_save_image_view);
        assertNull(fragment(dashboard, "account_editor"));

        assertEquals(2, database.getAccountCount());
        // Index 1 is the new account, after the wallet.
        Expense card = database.getAccountSummaries().get(1);
        assertEquals("Card", card.title);
        assertEquals(EUR, database.getAccount(card.rowId).getCurrencyId());
        // The balance was typed after the currency was picked, so it is stored as 20 EUR without
        // conversion.
        assertEquals(20f, database.getAccount(card.rowId).getSavedBalance(), 0.001f);
        // the total is in the main currency, at the stored rate
        float total = 20f * database.calculateRate(EUR, USD, new Date()).rate;
        List<String> shown = texts(dashboard.findViewById(R.id.fsa_recycler_view));
        // Building the expected text with AmountFormatter keeps it in the screen's format for any
        // stored rate.
        assertTrue(shown.toString(), shown.contains(AmountFormatter.formatAmount(total) + " USD"));
        // The Card row's own currency, EUR, is shown as well.
        assertTrue(shown.toString(), shown.contains("Card") && shown.contains("EUR"));
    }

    @Test
    public void detailsListAnAccountsItemsAndTheEditorRenamesRebalancesAndDeletesIt() throws Exception {
        database.setDefaultCurrencyAndAddAccount(USD, "Card");
        long card = database.getAccountSummaries().get(1).rowId;
        // 30 goes on Card and 4 on the wallet, so the details can be seen to list only the chosen
        // account's items.
        addItem(database, 0, food.getId(), card, 30f, new Date());
        addItem(database, 0, food.getId(), wallet, 4f, new Date());
        subscribeThroughStore();
        StatisticActivity dashboard = openDashboard();
        tap(dashboard, R.id.bn_account);
        tapText(dashboard.findViewById(R.id.fsa_recycler_view), "Card");
        assertNotNull(fragment(dashboard, "account_details"));
        List<String> shown = texts(dashboard.findViewById(R.id.fst_recycler_view));
        assertTrue(shown.toString(), shown.contains("-30.00") && !shown.contains("-4.00"));

        // rename and set the balance: the typed amount becomes the balance, the opening amount moves by the difference
        tap(dashboard, R.id.fst_edit_account_image_view);
        assertNotNull(fragment(dashboard, "account_editor"));
        ((EditText) dashboard.findViewById(R.id.fsae_account_name_edit_text)).setText("Visa");
        ((EditText) dashboard.findViewById(R.id.fsae_balance_edit_text)).setText("50");
        tap(dashboard, R.id.fsae_save_image_view);
        assertEquals("Visa", database.getAccount(card).getName());
        assertEquals(50f, database.getAccount(card).getSavedBalance(), 0.001f);
        // Card stood at -30 from its item; typing 50 sets the balance to 50 and moves the opening
        // amount by 50 - (-30) = 80.
        assertEquals(80f, database.getAccount(card).getSavedOffset(), 0.001f);

        // delete completely: the account and its items go
        tapText(dashboard.findViewById(R.id.fsa_recycler_view), "Visa");
        tap(dashboard, R.id.fst_edit_account_image_view);
        tap(dashboard, R.id.fsae_delete_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // In this dialog, the negative button carries the complete delete.
        assertEquals(dashboard.getString(R.string.delete_completely), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, database.getAccountCount());
        // The one transaction left is the wallet's 4 item; Card's 30 item went with the account.
        assertEquals(1, database.loadTransactions(0, TransferFilter.ALL).size());
        assertFalse(texts(dashboard.findViewById(R.id.fsa_recycler_view)).contains("Visa"));
    }

    @Test
    public void theDetailsContextMenuEditOpensOnlyTheItemEditor() throws Exception {
        addItem(database, 0, food.getId(), wallet, 30f, new Date());
        subscribeThroughStore();
        StatisticActivity dashboard = openDashboard();
        tap(dashboard, R.id.bn_account);
        tapText(dashboard.findViewById(R.id.fsa_recycler_view), "Wallet");
        // findByText returns the amount text; the loop climbs to the row container, which is the
        // view that takes the long click.
        View row = findByText(dashboard.findViewById(R.id.fst_recycler_view), "-30.00");
        while (row.getId() != R.id.sit_main_container) row = (View) row.getParent();
        row.performLongClick();
        // The long click registers the context menu, and the edit choice is then delivered
        // directly as a context menu item.
        dashboard.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.menu_edit));
        idle();
        assertNotNull(fragment(dashboard, "item_edit"));
        // Only the item editor opens; the account editor is not shown alongside it.
        assertNull(fragment(dashboard, "account_editor"));
    }

    @Test
    public void keepInStatisticsDeletesTheAccountButKeepsItsItemsAndTheLastAccountStays() throws Exception {
        database.setDefaultCurrencyAndAddAccount(USD, "Card");
        long card = database.getAccountSummaries().get(1).rowId;
        addItem(database, 0, food.getId(), card, 30f, new Date());
        subscribeThroughStore();
        StatisticActivity dashboard = openDashboard();
        tap(dashboard, R.id.bn_account);
        View list = dashboard.findViewById(R.id.fsa_recycler_view);
        tapText(list, "Card");
        tap(dashboard, R.id.fst_edit_account_image_view);
        tap(dashboard, R.id.fsae_delete_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button keeps the items: Card goes, but its 30 item stays among the
        // transactions.
        idle();
        assertEquals(1, database.getAccountCount());
        assertEquals(1, database.loadTransactions(0, TransferFilter.ALL).size());

        // the last account: delete only explains, and nothing goes
        tapText(list, "Wallet");
        tap(dashboard, R.id.fst_edit_account_image_view);
        tap(dashboard, R.id.fsae_delete_button);
        assertEquals(dashboard.getString(R.string.delete_last_account_info),
                Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // There is still one account, because the explanation dialog deleted nothing.
        assertEquals(1, database.getAccountCount());
    }
}
