/*
 * Drives the currency screens under Robolectric against the database and Wallet account that
 * DashboardCase prepares. The plain chooser is opened with extra "a", filtered through its search
 * box, and checked to return the picked currency under extra "b". The main screen is checked
 * twice: its currency buttons must not work without a purchase, and an amount typed in the stored
 * input currency must be converted when it is saved. The app chooser is opened with extra "c" and
 * must change the default currency only after its confirm dialog, with the report totals
 * following. Every step drains the main looper before asserting, so posted work has finished.
 */
package com.alreren.spender.dashboard;

import static com.alreren.spender.JobsApp.*;
import static com.alreren.spender.dashboard.Dashboard.*;
import static com.alreren.spender.database.AccountItemsTest.addItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alreren.spender.R;
import com.alreren.spender.activity.currency_chooser.AppCurrencyChooserActivity;
import com.alreren.spender.activity.currency_chooser.CurrencyChooserActivity;
import com.alreren.spender.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Date;

import app.model.report.PeriodGroup;
import app.model.report.StatisticPeriod;

/** Currencies: the plain chooser, the main screen's input currency and the app's main currency. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CurrenciesTest extends DashboardCase {

    @Test
    public void chooserFiltersBySearchAndReturnsThePickedCurrencyAsExtraB() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CurrencyChooserActivity.class).putExtra("a", USD);
        CurrencyChooserActivity chooser = Robolectric.buildActivity(CurrencyChooserActivity.class, open).setup().visible().get();
        ((EditText) chooser.findViewById(R.id.acc_search_edit_text)).setText("eur");
        ListView list = chooser.findViewById(R.id.acc_list_view);
        // The looper is drained before the list is read, so any filtering that the text change
        // posted has run. After that, USD must be gone and EUR must still be there for the tap
        // below.
        idle();
        assertTrue(texts(list).toString(), !texts(list).contains("USD"));
        tapListRow(list, "EUR");
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultCode());
        // The picked id comes back under extra "b", not under the "a" that opened the chooser.
        assertEquals(EUR, Shadows.shadowOf(chooser).getResultIntent().getIntExtra("b", 0));
    }

    @Test
    public void mainScreenConvertsAnAmountInTheInputCurrencyAtSaveAndItsButtonsArePaidOnly() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        // the currency buttons are paid-only: on the unpaid stand-in they open billing
        main.onCurrencyButtonClick(main.findViewById(R.id.am_currency_button_1));
        assertBilling(main, 2);

        // an amount typed in euros (the input currency the buttons store) is saved at the stored rate
        database.selectCurrency(EUR, true);
        // A fresh MainActivity is built here because the first one was created before the input
        // currency was stored and would not show it.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        idle();
        // key() searches the whole window for the keypad button, so pressing 5 and then 0 types
        // 50.
        main.onDigitalButtonClick(key(main.getWindow().getDecorView(), "5"));
        main.onDigitalButtonClick(key(main.getWindow().getDecorView(), "0"));
        main.findViewById(R.id.am_save_button).performClick();
        // The save may complete only after later looper ticks. The loop idles one second at a
        // time, at most 20 times, until the balance leaves 0. If the balance never changes, the
        // assertion below fails with 0.
        for (int i = 0; i < 20 && database.getAccount(wallet).getSavedBalance() == 0f; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        float rate = database.calculateRate(EUR, USD, new Date()).rate;
        // The 50 is an expense on a USD wallet, so it is stored negative and converted. For
        // example, at a rate of 1.1 the balance must be -55, within 0.01.
        assertEquals(-50f * rate, database.getAccount(wallet).getSavedBalance(), 0.01f);
    }

    /** The keypad's key with the given digit. */
    static android.widget.Button key(View root, String digit) {
        // Depth-first search: a Button whose text equals digit is returned itself, and
        // contentEquals compares the CharSequence text directly.
        if (root instanceof android.widget.Button && digit.contentEquals(((android.widget.Button) root).getText())) {
            return (android.widget.Button) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                // The first match in child order wins, so if two buttons show the same digit, the
                // earlier one in the tree is returned.
                android.widget.Button found = key(((android.view.ViewGroup) root).getChildAt(i), digit);
                if (found != null) return found;
            }
        }
        // No Button under this subtree shows the digit.
        return null;
    }

    @Test
    public void mainCurrencyChangesAfterConfirmingAndTheTotalsFollow() throws Exception {
        // A 30 USD expense in the first expense category is added before the switch, so the report
        // has an amount to convert.
        addItem(database, 0, database.getCategories(0).get(0).getId(), wallet, 30f, new Date());
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AppCurrencyChooserActivity.class).putExtra("c", true);
        AppCurrencyChooserActivity chooser = Robolectric.buildActivity(AppCurrencyChooserActivity.class, open).setup().visible().get();
        ((EditText) chooser.findViewById(R.id.aacc_search_edit_text)).setText("euro");
        tapListRow((ListView) chooser.findViewById(R.id.aacc_list_view), "EUR");
        // Tapping EUR only opens the confirm dialog. The next assertion proves the default is
        // still USD until the positive button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(USD, database.getDefaultCurrencyId());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing can take several looper rounds, so idle is repeated up to 100 times until the
        // chooser finishes.
        for (int i = 0; i < 100 && !chooser.isFinishing(); i++) idle();
        assertTrue(chooser.isFinishing());
        assertEquals(EUR, database.getDefaultCurrencyId());
        // the report's totals are now in euros
        ArrayList<PeriodGroup> months = database.loadPeriodGroups(0, StatisticPeriod.Month, null, null);
        float rate = database.calculateRate(USD, EUR, new Date()).rate;
        // The last group returned is read as the one holding today's item. Its expense must be 30
        // times the USD-to-EUR rate, for example 27 at 0.9, within 0.05.
        assertEquals(30f * rate, months.get(months.size() - 1).getSummary().getExpenseAmount(), 0.05f);
    }
}
