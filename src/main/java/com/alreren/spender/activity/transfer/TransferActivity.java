/*
 * Runs a screen that moves an amount between two accounts. On start it loads account summaries,
 * takes the source account from the "ak" extra and a neighbouring account as target, and looks up
 * conversion rates in both directions for the chosen date. Two text watchers parse the amount
 * fields. While linked mode is on, editing the focused field writes the converted value into the
 * other field. Saving checks both amounts and that the accounts differ, scales each amount by its
 * account's app currency rate, and hands a pair of schedule items to the database in one call.
 */
package com.alreren.spender.activity.transfer;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.alreren.spender.R;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.view.CustomSpinner;

import app.common.core.activity.BaseActivity;
import app.database.DatabaseException;
import app.database.FinanceDatabase;
import app.log.FileLogger;
import app.model.DatedCount;
import app.model.Expense;
import app.model.Schedule;
import app.popup.AccountPickerPopup;
import app.util.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TransferActivity extends BaseActivity {

    /**
     * Row id of the account to preselect as source. It is 0 when neither the intent nor saved
     * state carries "ak". If no account has this id, loadAccounts falls back to the first two
     * accounts.
     */
    long fromAccountId;

    Date date;
    String note;
    /**
     * Parsed from the two amount fields by the watchers. 0 stands for an empty or unparsable
     * field, and save treats 0 as a missing amount.
     */
    float expenseAmount, incomesAmount;

    /**
     * Linked mode: when true, typing in one amount field fills the other through the matching
     * rate. It starts true and is toggled by onAdjustAmountClick.
     */
    boolean amountsAdjusted;

    /**
     * Both stay null with no accounts. With exactly one account the target stays null, because the
     * neighbour lookup and the fallback both need a second entry.
     */
    Expense expenseAccount, incomesAccount;
    /**
     * expenseRate converts source currency into target currency and incomesRate does the reverse,
     * both computed for this.date when loadAccounts runs.
     */
    FinanceDatabase.Conversion expenseRate, incomesRate;

    /**
     * A single list instance that is cleared and refilled, so account picker popups index into the
     * same list that loadAccounts fills.
     */
    final ArrayList<Expense> accounts = new ArrayList<>();

    AppCompatEditText expenseAmountEdit, incomesAmountEdit, noteEdit;
    TextInputLayout expenseInputLayout, incomesInputLayout;
    CustomSpinner expenseAccountSpinner, incomesAccountSpinner, dateSpinner;
    TextView expenseSymbolView, incomesSymbolView, adjustResetView, adjustInfoView;
    LinearLayout adjustInfoContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);

        //read arguments
        this.fromAccountId = savedInstanceState == null ? getIntent().
                getLongExtra("ak", 0L) : savedInstanceState.getLong("ak", 0L);

        //default values
        this.amountsAdjusted = true;
        this.date = currentDate();

        //reference layout views
        this.expenseAmountEdit = findViewById(R.id.at_amount_expense_edit_text);
        this.incomesAmountEdit = findViewById(R.id.at_amount_incomes_edit_text);
        this.noteEdit = findViewById(R.id.at_note_edit_text);

        this.expenseInputLayout = findViewById(R.id.at_amount_expense_input_layout);
        this.incomesInputLayout = findViewById(R.id.at_amount_incomes_input_layout);

        this.expenseAccountSpinner = findViewById(R.id.at_expense_account_spinner);
        this.incomesAccountSpinner = findViewById(R.id.at_incomes_account_spinner);

        this.dateSpinner = findViewById(R.id.at_date_spinner);

        this.expenseSymbolView = findViewById(R.id.at_symbol_expense_text_view);
        this.incomesSymbolView = findViewById(R.id.at_symbol_incomes_text_view);

        this.adjustResetView = findViewById(R.id.at_adjust_reset_text_view);
        this.adjustInfoView = findViewById(R.id.at_adjust_info_text_view);
        this.adjustInfoContainer = findViewById(R.id.at_adjust_info_container);

        // Each watcher writes into the other field, so both fields must be referenced before
        // either watcher is attached.
        this.expenseAmountEdit.addTextChangedListener(new ExpenseWatcher());
        this.incomesAmountEdit.addTextChangedListener(new IncomesWatcher());
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the source id is saved. The target account and date are rebuilt from it and from
        // the current time in onCreate and loadAccounts.
        savedInstanceState.putLong("ak", this.fromAccountId);
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloading on every start refreshes rates and views. The account list itself is only
        // queried again while an account is still unset.
        reload();
    }

    public Date currentDate() {
        return DateUtils.getAppCalendar().getTime();
    }

    void reload() {
        //load account list
        loadAccounts();
        refreshViews();
    }

    void loadAccounts() {
        // The query is skipped once both accounts are chosen, so picks made through the popups
        // survive later reloads.
        if (this.expenseAccount == null || this.incomesAccount == null) {
            try {
                final ArrayList<Expense> loadedAccounts = database.getAccountSummaries();
                //update state
                this.accounts.clear();
                if (loadedAccounts != null) {
                    this.accounts.addAll(loadedAccounts);
                }
                //determine account pair
                for (int i = 0; i < this.accounts.size(); i++) {
                    Expense account = this.accounts.get(i);
                    if (account.rowId == this.fromAccountId) {
                        this.expenseAccount = account;

                        if (i + 1 < this.accounts.size()){
                            this.incomesAccount = this.accounts.get(i+1);

                        } else if (i > 0){
                            this.incomesAccount = this.accounts.get(i-1);
                        }
                        break;
                    }
                }
                // Covers an unmatched source id and a lone matching account: if at least two
                // accounts exist, the first two are used instead.
                if ((this.expenseAccount == null || this.incomesAccount == null)
                        && this.accounts.size() > 1) {
                    this.expenseAccount = this.accounts.get(0);
                    this.incomesAccount = this.accounts.get(1);
                }
                database.getChangeCount();
            } catch (DatabaseException e) {
                FileLogger.logException(e);
            }
        }
        //determine conversion rates
        if (this.expenseAccount != null && this.incomesAccount != null) {
            try {
                this.expenseRate = database.calculateRate(
                        this.expenseAccount.currencyId, this.incomesAccount.currencyId, this.date);
                this.incomesRate = database.calculateRate(
                        this.incomesAccount.currencyId, this.expenseAccount.currencyId, this.date);
            } catch (DatabaseException e) {
                e.printStackTrace();
                FileLogger.logException(e);
            }
        }
    }

    void refreshViews() {
        updateFromAccountViews();
        updateToAccountViews();
        updateDateSpinner();

        updateAdjustButton();
        updateAdjustInfo();
    }

    void updateFromAccountViews() {
        this.expenseAccountSpinner.setMainText(this.expenseAccount != null ? this.expenseAccount.title : null);
        this.expenseSymbolView.setText(this.expenseAccount != null ? this.expenseAccount.currencySymbol : null);
    }

    void updateToAccountViews() {
        this.incomesAccountSpinner.setMainText(this.incomesAccount != null ? this.incomesAccount.title : null);
        this.incomesSymbolView.setText(this.incomesAccount != null ? this.incomesAccount.currencySymbol : null);
    }

    void updateDateSpinner() {
        this.dateSpinner.setMainText(this.date != null ? DateUtils.formatDateInAppZone(this.date.getTime(),
                true) : null);
    }

    private void updateAdjustButton() {
        // The label reads adjust_amounts while linked and adjust_reset while unlinked, and the
        // info text shows only when unlinked.
        this.adjustResetView.setText(getString(this.amountsAdjusted ?
                R.string.adjust_amounts : R.string.adjust_reset));
        this.adjustInfoView.setVisibility(this.amountsAdjusted ?
                View.GONE : View.VISIBLE);
    }

    private void updateAdjustInfo() {
        // The info row appears only when both amount fields hold text.
        boolean visible = this.expenseAmountEdit.length() > 0
                && this.incomesAmountEdit.length() > 0;
        this.adjustInfoContainer.setVisibility(visible ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Text is black while linked and blue while amounts are independent.
     */
    private void updateAmountFields() {
        this.expenseAmountEdit.setTextColor(ContextCompat.getColor(this,
                this.amountsAdjusted ? R.color.common_black : R.color.background_blue));
        this.incomesAmountEdit.setTextColor(ContextCompat.getColor(this,
                this.amountsAdjusted ? R.color.common_black : R.color.background_blue));
        // Switching back to linked mode with a nonzero source amount recomputes the target from
        // the source, which replaces any amount typed by hand.
        if (this.amountsAdjusted && this.expenseAmount != 0f && this.expenseRate != null) {
            this.incomesAmount = this.expenseAmount * this.expenseRate.rate;
            //update field texts
            this.expenseAmountEdit.clearFocus();
            this.incomesAmountEdit.clearFocus();
            this.expenseAmountEdit.setText(String.valueOf(this.expenseAmount));
            this.incomesAmountEdit.setText(String.valueOf(this.incomesAmount));
        }
    }

    private void setExpenseError(boolean error) {
        // The enabled flag is toggled only when it changes, and passing null to setError removes
        // the message.
        if (this.expenseInputLayout.isErrorEnabled() != error) {
            this.expenseInputLayout.setErrorEnabled(error);
        }
        this.expenseInputLayout.setError(error ?
                getString(R.string.required_field) : null);
    }

    private void setIncomesError(boolean error) {
        if (this.incomesInputLayout.isErrorEnabled() != error) {
            this.incomesInputLayout.setErrorEnabled(error);
        }
        this.incomesInputLayout.setError(error ?
                getString(R.string.required_field) : null);
    }

    /**
     * Only stores the date. Callers refresh the label, and the rates stay as computed for the
     * previous date until the next loadAccounts.
     */
    void setDate(Date date) {
        Preconditions.checkNotNull(date);

        this.date = date;
    }

    void showFromAccountPicker(View anchor) {
        // Reads expenseAccount.rowId directly. onAccountFromButtonClick returns early while it is
        // null.
        final AccountPickerPopup popup = new AccountPickerPopup(this,
                this.accounts, this.expenseAccount.rowId, false);
        popup.showPopup(anchor, true, new AccountPickerPopup.AccountSelectListener() {
            @Override
            public void onAccountSelected(long rowId, String title, int position) {
                // position indexes the shared accounts list. Because both accounts are set, reload
                // only recomputes rates and refreshes the views. The same account can be picked on
                // both sides.
                expenseAccount = accounts.get(position);

                reload();
            }
        });
    }

    void showToAccountPicker(View anchor) {
        final AccountPickerPopup popup = new AccountPickerPopup(this,
                this.accounts, this.incomesAccount.rowId, false);
        popup.showPopup(anchor, true, new AccountPickerPopup.AccountSelectListener() {
            @Override
            public void onAccountSelected(long rowId, String title, int position) {
                incomesAccount = accounts.get(position);

                reload();
            }
        });
    }

    void save() {
        //validate
        if (this.expenseAmount == 0 || this.incomesAmount == 0
                || this.expenseAccount == null || this.incomesAccount == null) {
            setExpenseError(this.expenseAmount == 0f);
            setIncomesError(this.incomesAmount == 0f);
            return;
        }
        // Identical source and target end the save without any message, which also keeps
        // transfer's checkArgument from failing.
        if (this.expenseAccount.rowId == this.incomesAccount.rowId) {
            return;
        }
        //determine optional note text
        this.note = noteEdit.length() != 0 ? noteEdit.getText().toString() : null;
        //make transfer
        transfer(this.expenseAccount, this.incomesAccount);
        //close activity
        closeScreen();
    }

    void transfer(Expense fromAccount, Expense toAccount) {
        Preconditions.checkNotNull(fromAccount);
        Preconditions.checkNotNull(toAccount);
        Preconditions.checkArgument(fromAccount.rowId != toAccount.rowId);

        // Repeats the zero check because transfer can be called apart from save.
        if (this.expenseAmount == 0f || this.incomesAmount == 0f) {
            return;
        }
        try {
            //budget rates at the transfer date
            int currencyId = database.getSelectedCurrencyId();
            DatedCount budget = database.getAppCurrencyRate(currencyId, this.date);
            DatedCount fromBudget = database.getAppCurrencyRate(fromAccount.currencyId, this.date);
            DatedCount toBudget = database.getAppCurrencyRate(toAccount.currencyId, this.date);
            FinanceDatabase.Conversion fromRate = database.calculateRate(currencyId, fromAccount.currencyId, this.date);
            FinanceDatabase.Conversion toRate = database.calculateRate(currencyId, toAccount.currencyId, this.date);
            //adjust amounts by the account budget rates
            this.expenseAmount *= fromBudget.rate;
            this.incomesAmount *= toBudget.rate;
            //get max item sequence
            int seq = database.getMaxItemSequence();
            //create pair of schedule items
            Schedule expenseItem = new Schedule(0L, 0, 0L, fromAccount.rowId, 0L,
                    this.expenseAmount, this.date, currencyId, budget.rate, budget.precision, fromRate.rate, fromRate.precision,
                    this.note, seq+1);
            Schedule incomesItem = new Schedule(0L, 1, 0L, toAccount.rowId, 0L,
                    this.incomesAmount, this.date, currencyId, budget.rate, budget.precision, toRate.rate, toRate.precision,
                    this.note, seq+2);

            // Both items go to the database in a single transferBetween call.
            database.transferBetween(expenseItem, incomesItem);
        } catch (DatabaseException e) {
            FileLogger.logException(e);
        }
    }

    //widget event listeners
    public void onBackButtonClick(View view) {
        closeScreen();
    }

    public void onDateCellClick(View anchor) {
        // The calendar starts at the current app time. The picked year, month and day replace
        // those fields and keep today's time of day. The month is zero-based, as DatePicker
        // supplies it.
        final Calendar calendar = DateUtils.getAppCalendar();
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                setDate(calendar.getTime());
                // Only the label is refreshed here. The rates are not recalculated for the new
                // date.
                updateDateSpinner();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setCancelable(true);
        dialog.show();
    }

    public void onAccountFromButtonClick(View anchor) {
        if (expenseAccount == null) {
            return;
        }
        showFromAccountPicker(anchor);
    }

    public void onAccountToButtonClick(View anchor) {
        if (incomesAccount == null) {
            return;
        }
        showToAccountPicker(anchor);
    }

    public void onAdjustAmountClick(View view) {
        // Each click flips the mode, then recolours the amount fields and relabels the button.
        this.amountsAdjusted = !this.amountsAdjusted;

        updateAmountFields();
        updateAdjustButton();
    }

    public void onSaveButtonClick(View view) {
        save();
    }

    class ExpenseWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // An empty field gives 0. Text such as "12.5" gives 12.5f.
                expenseAmount = s.length() > 0 ? Float.parseFloat(s.toString()) : 0f;
            } catch (NumberFormatException e) {
                // A lone "." as typing ".5" begins is no amount yet.
                expenseAmount = 0f;
            }

            if (expenseRate != null && amountsAdjusted) {
                // The focus check limits propagation to the user's edits. The setText below
                // triggers IncomesWatcher, but its field is not focused, so the two watchers do
                // not loop.
                if (expenseAmountEdit.isFocused()) {
                    // A zero or unparsable amount clears the other field instead of writing 0.0.
                    incomesAmountEdit.setText(expenseAmount == 0f ? "" :
                            String.valueOf(expenseRate.rate * expenseAmount));
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateAdjustInfo();
            // Any edit clears the required-field error that save may have set.
            setExpenseError(false);
        }
    }

    class IncomesWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                incomesAmount = s.length() > 0 ? Float.parseFloat(s.toString()) : 0f;
            } catch (NumberFormatException e) {
                // A lone "." as typing ".5" begins is no amount yet.
                incomesAmount = 0f;
            }

            if (incomesRate != null && amountsAdjusted) {
                // Mirrors ExpenseWatcher: only a focused target field writes its converted value
                // back into the source field.
                if (incomesAmountEdit.isFocused()) {
                    expenseAmountEdit.setText(incomesAmount == 0f ? "" :
                            String.valueOf(incomesRate.rate * incomesAmount));
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateAdjustInfo();
            // As in ExpenseWatcher, any edit clears the error that save may have set on this
            // field.
            setIncomesError(false);
        }
    }
}
