/*
 * Tests the dashboard's history page and the item and transfer editors it opens, starting from
 * DashboardCase's Wallet account. Items and transfers are written straight into the database, and
 * the dashboard is opened through the main screen. The history list, editor fields, popups and
 * dialogs are then driven through the Dashboard helpers. Each test checks both what the screen
 * shows and what the database holds: amounts, notes, categories, dates and balances. Paid-only
 * controls are checked once without a purchase and again after subscribeThroughStore.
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
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.StatisticActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import app.model.Schedule;
import app.model.Transaction;
import app.model.report.TransactionRecord;
import app.model.report.TransferFilter;

/** The history page and the item and transfer editors it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryEditingTest extends DashboardCase {

    @Test
    public void historyListsItemsUnderDayHeadersAndTheEditorRewritesAnItem() throws Exception {
        Calendar yesterday = new GregorianCalendar();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Today's food expense of 30 and yesterday's income of 100 give the history two day
        // groups.
        addItem(database, 0, food.getId(), wallet, 30f, new Date());
        // Type 1 with a category from getCategories(1) is shown below as +100.00, and type 0 as
        // -30.00.
        addItem(database, 1, database.getCategories(1).get(0).getId(), wallet, 100f, yesterday.getTime());

        StatisticActivity dashboard = openDashboard();
        tap(dashboard, R.id.bn_history);
        View list = dashboard.findViewById(R.id.fsh_recycler_view);
        List<String> shown = texts(list);
        // Only the today header is checked. The text of yesterday's header is not.
        assertTrue(shown.toString(), shown.contains(dashboard.getString(R.string.today)));
        // Amounts are shown with a sign and two decimals.
        assertTrue(shown.toString(), shown.contains("-30.00") && shown.contains("+100.00"));

        // Tapping the category name on the row opens the fragment tagged item_edit.
        tapText(list, food.getName());
        assertNotNull(fragment(dashboard, "item_edit"));
        // the editor opens read-only; the pencil turns on editing
        tap(dashboard, R.id.fie_edit_image_view);
        ((EditText) dashboard.findViewById(R.id.fie_amount_edit_text)).setText("45");
        ((EditText) dashboard.findViewById(R.id.fie_description_edit_view)).setText("lunch");
        // The spinner opens a popup, and tapPopupRow picks transport from it.
        tap(dashboard, R.id.fie_category_spinner);
        tapPopupRow(transport.getName());
        tap(dashboard, R.id.fie_date_spinner);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate moves the picker to yesterday, and only the positive button applies the date
        // to the editor.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // changing the account is paid-only: closed on the unpaid stand-in
        assertFalse(dashboard.findViewById(R.id.fie_account_spinner).isEnabled());
        // This second tap on the pencil saves the edits. The database reads below depend on it.
        tap(dashboard, R.id.fie_edit_image_view);

        // The first record loaded is taken as the edited food item, so the test expects the item
        // rewritten in place rather than a new one added.
        TransactionRecord record = database.loadTransactions(wallet, TransferFilter.ALL).get(0);
        Schedule item = database.getItem(record.id);
        assertEquals(45f, item.getAmount(), 0.001f);
        assertEquals("lunch", item.getNote());
        assertEquals(transport.getId(), item.getCategoryId());
        Calendar saved = new GregorianCalendar();
        saved.setTime(item.getDate());
        // Comparing DAY_OF_YEAR checks that the picked day was stored, whatever time of day the
        // item keeps.
        assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
        // balance: +100 income - 45 expense
        assertEquals(55f, database.getAccount(wallet).getSavedBalance(), 0.001f);

        // back closes the editor and the history shows the new values
        tap(dashboard, R.id.fie_back_image_view);
        // Back removes the item_edit fragment.
        assertNull(fragment(dashboard, "item_edit"));
        shown = texts(list);
        // The history shows the row again with the new amount and its note.
        assertTrue(shown.toString(), shown.contains("-45.00") && shown.contains("lunch"));
    }

    @Test
    public void editorDeletesAnItemAndTheContextMenuToo() throws Exception {
        // Two expenses, 30 and 8, leave Wallet at -38.
        addItem(database, 0, food.getId(), wallet, 30f, new Date());
        addItem(database, 0, transport.getId(), wallet, 8f, new Date());

        StatisticActivity dashboard = openDashboard();
        tap(dashboard, R.id.bn_history);
        View list = dashboard.findViewById(R.id.fsh_recycler_view);
        tapText(list, food.getName());
        tap(dashboard, R.id.fie_edit_image_view);
        tap(dashboard, R.id.fie_delete_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(fragment(dashboard, "item_edit"));
        // -38 before the delete and -8 after removing the 30.
        assertEquals(-8f, database.getAccount(wallet).getSavedBalance(), 0.001f);
        assertEquals(1, database.loadTransactions(wallet, TransferFilter.ALL).size());

        // long press, then Delete in the context menu
        View row = findByText(list, transport.getName());
        while (row.getId() != R.id.sit_main_container) row = (View) row.getParent();
        // The loop above climbs to the row container with id sit_main_container, and the long
        // press goes to that row.
        row.performLongClick();
        idle();
        // A RoboMenuItem carrying menu_delete is handed straight to the history fragment's
        // onContextItemSelected, as a menu choice would be. The row it acts on is the one
        // long-pressed above.
        android.view.MenuItem delete = new org.robolectric.fakes.RoboMenuItem(R.id.menu_delete);
        fragment(dashboard, "history").onContextItemSelected(delete);
        idle();
        // With the last item gone, the balance returns to 0, no records remain, and -8.00
        // disappears from the list.
        assertEquals(0f, database.getAccount(wallet).getSavedBalance(), 0.001f);
        assertTrue(database.loadTransactions(wallet, TransferFilter.ALL).isEmpty());
        assertFalse(texts(list).contains("-8.00"));
    }

    /** The dashboard with the history's food item open in its editor, in edit mode. */
    private StatisticActivity editFoodItem() {
        // Opens the dashboard and the history page, then the food item's editor, and turns on
        // editing with the pencil. A food item must exist first, or tapText fails.
        StatisticActivity dashboard = openDashboard();
        tap(dashboard, R.id.bn_history);
        tapText(dashboard.findViewById(R.id.fsh_recycler_view), food.getName());
        tap(dashboard, R.id.fie_edit_image_view);
        return dashboard;
    }

    @Test
    public void editorOfAnItemDeletedMeanwhileStaysUsable() throws Exception {
        addItem(database, 0, food.getId(), wallet, 30f, new Date());
        subscribeThroughStore();
        StatisticActivity dashboard = editFoodItem();
        // elsewhere (another screen, a sync) the item goes; picking a category reloads the editor
        database.deleteItem(database.loadTransactions(wallet, TransferFilter.ALL).get(0).id);
        tap(dashboard, R.id.fie_category_spinner);
        tapPopupRow(transport.getName());
        // no account to move it from
        assertFalse(dashboard.findViewById(R.id.fie_account_spinner).isClickable());
        tap(dashboard, R.id.fie_delete_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Deleting an item that is already gone still closes the editor.
        assertNull(fragment(dashboard, "item_edit"));
    }

    @Test
    public void accountChangeInTheEditorOpensWithAPurchaseAndMovesTheItem() throws Exception {
        // getMaxAccountSequence() + 1 places Card after every existing account.
        Transaction card = new Transaction("Card", USD, 0f, null, database.getMaxAccountSequence() + 1);
        database.saveAccount(card);
        addItem(database, 0, food.getId(), wallet, 30f, new Date());
        subscribeThroughStore();

        StatisticActivity dashboard = editFoodItem();
        // After the purchase the account spinner is enabled, unlike in the first history test.
        assertTrue(dashboard.findViewById(R.id.fie_account_spinner).isEnabled());
        tap(dashboard, R.id.fie_account_spinner);
        tapPopupRow("Card");
        // Picking Card moves the 30 expense with no further save tap: Wallet goes back to 0 and
        // Card carries -30.
        assertEquals(0f, database.getAccount(wallet).getSavedBalance(), 0.001f);
        assertEquals(-30f, database.getAccount(card.getId()).getSavedBalance(), 0.001f);
    }

    @Test
    public void transferEditorSavesBothSidesAndDeleteSettlesThem() throws Exception {
        Transaction bank = new Transaction("Bank", USD, 0f, null, database.getMaxAccountSequence() + 1);
        database.saveAccount(bank);
        Date now = new Date();
        // The out side is on Wallet and the in side on Bank, both 40 USD at the same moment. Their
        // sequences are max+1 and max+2, so the two sides do not share one.
        Schedule out = new Schedule(0, 0, 0, wallet, 0, 40f, now, USD, 1f, 0, 1f, 0, null, database.getMaxItemSequence() + 1);
        Schedule in = new Schedule(0, 1, 0, bank.getId(), 0, 40f, now, USD, 1f, 0, 1f, 0, null, database.getMaxItemSequence() + 2);
        database.transferBetween(out, in);

        StatisticActivity dashboard = openDashboard();
        tap(dashboard, R.id.bn_history);
        View list = dashboard.findViewById(R.id.fsh_recycler_view);
        // The transfer row shows the transfer label, and tapping it opens the transfer editor
        // under the same item_edit tag.
        tapText(list, dashboard.getString(R.string.transfer));
        assertNotNull(fragment(dashboard, "item_edit"));
        List<String> shown = texts(dashboard.findViewById(R.id.fet_preview_container));
        assertTrue(shown.toString(), shown.contains("Wallet") && shown.contains("Bank"));

        tap(dashboard, R.id.fet_edit_image_view);
        // a lone decimal point is no amount yet; saving without amounts keeps the editor open and marks them
        EditText outgoing = dashboard.findViewById(R.id.fet_amount_expense_edit_text);
        outgoing.setText(".");
        ((EditText) dashboard.findViewById(R.id.fet_amount_incomes_edit_text)).setText(".");
        // This pencil tap is the save attempt. With both amounts at "." the edit container stays
        // visible and the outgoing field shows an error.
        tap(dashboard, R.id.fet_edit_image_view);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.fet_edit_container).getVisibility());
        assertNotNull(((TextInputLayout) dashboard.findViewById(R.id.fet_amount_expense_input_layout)).getError());
        // typing in the outgoing amount fills the incoming one at the accounts' rate
        outgoing.requestFocus();
        outgoing.setText("25");
        assertEquals("25.0", ((EditText) dashboard.findViewById(R.id.fet_amount_incomes_edit_text)).getText().toString());
        ((EditText) dashboard.findViewById(R.id.fet_note_edit_text)).setText("rent");
        tap(dashboard, R.id.fet_edit_image_view);
        // Saving at 25 rewrites both sides: Wallet -25 and Bank +25.
        assertEquals(-25f, database.getAccount(wallet).getSavedBalance(), 0.001f);
        assertEquals(25f, database.getAccount(bank.getId()).getSavedBalance(), 0.001f);
        // Every record loaded for account 0 must carry the new note, so the note is saved on each
        // side.
        for (TransactionRecord record : database.loadTransactions(0, TransferFilter.ALL)) {
            assertEquals("rent", database.getItem(record.id).getNote());
        }

        // Editing is turned on again before deleting, as in the item tests.
        tap(dashboard, R.id.fet_edit_image_view);
        tap(dashboard, R.id.fet_delete_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(fragment(dashboard, "item_edit"));
        // Deleting removes both sides, so each account returns to 0.
        assertEquals(0f, database.getAccount(wallet).getSavedBalance(), 0.001f);
        assertEquals(0f, database.getAccount(bank.getId()).getSavedBalance(), 0.001f);
    }

    @Test
    public void transferEditorOfADeletedAccountTurnsAdjustOffAndOn() throws Exception {
        Transaction bank = new Transaction("Bank", USD, 0f, null, database.getMaxAccountSequence() + 1);
        database.saveAccount(bank);
        Date now = new Date();
        database.transferBetween(new Schedule(0, 0, 0, wallet, 0, 40f, now, USD, 1f, 0, 1f, 0, null, database.getMaxItemSequence() + 1),
                new Schedule(0, 1, 0, bank.getId(), 0, 40f, now, USD, 1f, 0, 1f, 0, null, database.getMaxItemSequence() + 2));
        // Bank is deleted and its items are kept
        database.markAccountDeleted(bank, false);

        StatisticActivity dashboard = openDashboard();
        tap(dashboard, R.id.bn_history);
        tapText(dashboard.findViewById(R.id.fsh_recycler_view), dashboard.getString(R.string.transfer));
        tap(dashboard, R.id.fet_edit_image_view);
        // Adjust is turned off and then back on. Afterwards the outgoing amount must show the
        // original 40 without decimals.
        tap(dashboard, R.id.fet_adjust_reset_text_view);
        tap(dashboard, R.id.fet_adjust_reset_text_view);
        assertEquals("40", ((EditText) dashboard.findViewById(R.id.fet_amount_expense_edit_text)).getText().toString());
    }
}
