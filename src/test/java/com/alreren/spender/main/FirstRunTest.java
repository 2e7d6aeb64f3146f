/*
 * Drives first launch through the UI under a German locale. The launcher shows the locale's
 * currency, opens the currency chooser for a result, and receives the picked currency back. Done
 * creates the first account in that currency along with the categories and user currencies, then
 * opens the main screen. A second launch must finish at once and go straight to main.
 */
package com.alreren.spender.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alreren.spender.JobsApp;
import com.alreren.spender.R;
import com.alreren.spender.activity.currency_chooser.AppCurrencyChooserActivity;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.application.Spender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import app.database.FinanceDatabase;
import app.model.Expense;

/** First run from the launcher: the locale's currency, picking another one, Done, and a second start. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    /**
     * Saved when the test instance is built, before the test changes the JVM-wide default.
     */
    final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Locale.setDefault affects the whole JVM, so it is restored to keep other tests from
        // running under GERMANY.
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void pickedCurrencyBecomesFirstAccountAndSecondStartGoesToMain() throws Exception {
        // GERMANY's currency is EUR, and the launcher is expected to show it before anything is
        // picked.
        Locale.setDefault(Locale.GERMANY);
        Application app = RuntimeEnvironment.getApplication();
        Activity launcher = JobsApp.launcher();
        TextView code = launcher.findViewById(R.id.al_currency_code_text_view);
        assertEquals("EUR", code.getText().toString());

        ((android.view.View) code.getParent()).performClick();
        ShadowActivity.IntentForResult chooserIntent = Shadows.shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(AppCurrencyChooserActivity.class.getName(), chooserIntent.intent.getComponent().getClassName());
        // The chooser is started with extra "a" set to true, and this intent is passed on to build
        // it below.
        assertTrue(chooserIntent.intent.getBooleanExtra("a", false));

        Activity chooser = Robolectric.buildActivity(AppCurrencyChooserActivity.class, chooserIntent.intent).setup().get();
        ((TextView) chooser.findViewById(R.id.aacc_search_edit_text)).setText("GBP");
        ListView list = chooser.findViewById(R.id.aacc_list_view);
        // Without populateItems the ListView has no laid-out children, so getChildAt(0) would find
        // nothing to click.
        Shadows.shadowOf(list).populateItems();
        // After filtering by "GBP", the first row is clicked. That sets the result and finishes
        // the chooser.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(chooser.isFinishing());
        Intent result = Shadows.shadowOf(chooser).getResultIntent();
        // Robolectric does not return results between activities on its own, so the chooser's
        // result is handed to the launcher by hand.
        Shadows.shadowOf(launcher).receiveResult(chooserIntent.intent, Shadows.shadowOf(chooser).getResultCode(), result);
        assertEquals("GBP", code.getText().toString());

        launcher.findViewById(R.id.al_done_button).performClick();
        // Runs work posted after Done, so the account exists before the database is read.
        ShadowLooper.idleMainLooper();

        FinanceDatabase database = ((Spender) app).getDatabase();
        Expense account = database.getAccountSummaries().get(0);
        assertEquals(app.getString(R.string.my_account), account.title);
        // Extra "d" in the chooser's result holds the picked currency id. It must match both the
        // account and the app default.
        assertEquals(result.getIntExtra("d", 0), account.currencyId);
        assertEquals(result.getIntExtra("d", 0), database.getDefaultCurrency().index);
        assertTrue(database.getCategories(0).size() > 0);
        assertTrue(database.getCategories(1).size() > 0);
        assertEquals(3, database.getUserCurrencies().size());
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        Activity second = JobsApp.launcher();
        // Now that an account exists, the launcher finishes right away and forwards to
        // MainActivity.
        assertTrue(second.isFinishing());
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
