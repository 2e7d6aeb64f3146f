/*
 * Checks that, while unpaid, each locked control on the main screen leads to the billing screen on
 * that control's page.
 */
package com.alreren.spender.billing;

import com.alreren.spender.JobsApp;
import com.alreren.spender.R;
import com.alreren.spender.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The main screen's locked controls open the billing screen on their feature's page while unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PremiumGatesTest {

    @Test
    public void mainScreenAccountsSyncAndCurrencyOpenBillingOnTheirPages() {
        MainActivity main = JobsApp.startMain();
        // Each pair holds a view id and the billing page its click must request, for example the
        // sync banner with page 0.
        int[][] gates = {{R.id.am_account_text_view, 4}, {R.id.am_banner_sync_button, 0}, {R.id.am_currency_button_4, 2}};
        for (int[] gate : gates) {
            main.findViewById(gate[0]).performClick();
            // Lets work the click posted run before JobsApp.assertBilling checks the page.
            ShadowLooper.idleMainLooper();
            JobsApp.assertBilling(main, gate[1]);
        }
    }
}
