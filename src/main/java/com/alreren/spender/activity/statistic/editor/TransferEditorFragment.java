/*
 * Shows one transfer, stored as an expense schedule and an income schedule that point at each
 * other, and lets it be previewed, edited, re-dated or deleted. refresh() loads both schedules and
 * their accounts from the FinanceDatabase, fills the views, then applies preview or edit mode.
 * onResume and setTransferId both call refresh(), so the views must exist first. While adjust mode
 * is on, the two amount fields drive each other through text watchers that use the loaded
 * conversion rates. Each edit writes its amount, scaled by the app currency rate, straight into
 * its schedule, and saving hands both schedules to updateTransfer.
 */
package com.alreren.spender.activity.statistic.editor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.SlideTransitionFragment;
import com.alreren.spender.activity.statistic.StatisticPage;
import com.alreren.spender.utils.ActivityUtils;
import com.alreren.spender.utils.AmountFormatter;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.view.CustomSpinner;

import app.common.core.activity.HostActivity;
import app.database.DatabaseException;
import app.database.FinanceDatabase;
import app.log.FileLogger;
import app.model.DatedCount;
import app.model.Expense;
import app.model.Schedule;
import app.dialog.DatePickerHelper;
import app.util.Preconditions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TransferEditorFragment extends SlideTransitionFragment implements View.OnClickListener {

    /**
     * Keys shared by newInstance arguments and onSaveInstanceState, both read back in
     * onCreateView.
     */
    private static final String KEY_TRANSFER_ID = "k";
    private static final String KEY_EDIT_MODE = "m";

    /**
     * Row id of either side of the transfer; loadTransfer finds the partner from whichever record
     * this names.
     */
    long transferId;
    /**
     * True shows the edit container, delete button and checkmark; false shows the read-only
     * preview.
     */
    boolean editMode;
    /**
     * When true, typing in a focused amount field rewrites the other one through the conversion
     * rate. It is reset to true on each view creation, successful save and back-out of edit mode.
     */
    boolean adjustMode;
    Date today;
    /**
     * Last parsed field values in account currency, or 0 for empty or unparseable text;
     * saveChanges refuses to save while either is 0.
     */
    float expenseAmount;
    float incomeAmount;
    TextView previewExpenseAmountTextView;
    TextView previewIncomeAmountTextView;
    TextView previewExpenseAccountTextView;
    TextView previewIncomeAccountTextView;
    LinearLayout editContainer;
    LinearLayout previewContainer;
    EditText expenseAmountEditText;
    EditText incomeAmountEditText;
    EditText noteEditText;
    TextInputLayout expenseAmountLayout;
    TextInputLayout incomeAmountLayout;
    TextView expenseAccountTextView;
    TextView incomeAccountTextView;
    CustomSpinner dateSpinner;
    TextView adjustResetTextView;
    TextView adjustInfoTextView;
    LinearLayout adjustInfoContainer;
    /**
     * Original note background, kept so edit mode can restore it after preview mode cleared it.
     */
    Drawable noteBackground;
    TextView incomeSymbolTextView;
    TextView expenseSymbolTextView;
    ImageView backImageView;
    Button deleteButton;
    ImageView editImageView;
    FinanceDatabase database;
    /**
     * Replaced only by a load that finds both records; a failed load leaves the previous pair in
     * place.
     */
    Schedule expenseSchedule;
    Schedule incomeSchedule;
    /**
     * Rates between the two account currencies as of today: expenseConversion.rate turns an
     * expense amount into an income amount, incomeConversion the reverse.
     */
    FinanceDatabase.Conversion expenseConversion;
    FinanceDatabase.Conversion incomeConversion;
    /**
     * App currency rate of each account's currency as of today, used by the watchers to scale a
     * typed amount before storing it.
     */
    DatedCount expenseCount;
    DatedCount incomeCount;
    Expense expenseAccount;
    Expense incomeAccount;

    /**
     * Tells the host listener to go back to the ALL statistic page before the fragment leaves.
     */
    @Override
    public void onDetach() {
        if (listener != null)
            listener.onPageSelected(StatisticPage.ALL);
        super.onDetach();
    }

    @Override
    public void onResume() {
        // Reloads from the database on every resume, so field text is rewritten with stored values
        // and any unsaved typing is lost.
        super.onResume();
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_editor_transfer, container, false);
        // Saved state takes precedence over the bundle from getArguments(). Missing keys give id 0 and
        // preview mode.
        transferId = (savedInstanceState != null ? savedInstanceState : getArguments()).getLong(KEY_TRANSFER_ID, 0);
        editMode = (savedInstanceState != null ? savedInstanceState : getArguments()).getBoolean(KEY_EDIT_MODE, false);
        // Each new view starts in adjust mode, whatever it was before a recreation, since only id
        // and edit mode are saved.
        adjustMode = true;
        today = currentDate();
        editImageView = root.findViewById(R.id.fet_edit_image_view);
        backImageView = root.findViewById(R.id.fet_back_image_view);
        previewContainer = root.findViewById(R.id.fet_preview_container);
        previewExpenseAmountTextView = root.findViewById(R.id.fet_preview_amount_expense_text_view);
        previewIncomeAmountTextView = root.findViewById(R.id.fet_preview_amount_income_text_view);
        previewExpenseAccountTextView = root.findViewById(R.id.fet_preview_account_expense_text_view);
        previewIncomeAccountTextView = root.findViewById(R.id.fet_preview_account_incomes_text_view);
        editContainer = root.findViewById(R.id.fet_edit_container);
        expenseAmountEditText = root.findViewById(R.id.fet_amount_expense_edit_text);
        incomeAmountEditText = root.findViewById(R.id.fet_amount_incomes_edit_text);
        noteEditText = root.findViewById(R.id.fet_note_edit_text);
        expenseAmountLayout = root.findViewById(R.id.fet_amount_expense_input_layout);
        incomeAmountLayout = root.findViewById(R.id.fet_amount_incomes_input_layout);
        expenseAccountTextView = root.findViewById(R.id.fet_expense_account_text_view);
        incomeAccountTextView = root.findViewById(R.id.fet_incomes_account_text_view);
        dateSpinner = root.findViewById(R.id.fet_date_spinner);
        expenseSymbolTextView = root.findViewById(R.id.fet_symbol_expense_text_view);
        incomeSymbolTextView = root.findViewById(R.id.fet_symbol_incomes_text_view);
        adjustResetTextView = root.findViewById(R.id.fet_adjust_reset_text_view);
        adjustInfoTextView = root.findViewById(R.id.fet_adjust_info_text_view);
        adjustInfoContainer = root.findViewById(R.id.fet_adjust_info_container);
        deleteButton = root.findViewById(R.id.fet_delete_button);
        // Consumes clicks so they do not reach the views underneath
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Captured here, before updateEditMode can set a null background in preview mode.
        noteBackground = noteEditText.getBackground();
        return root;
    }

    /**
     * Runs refresh() at once, so this must only be called after onCreateView has bound the views.
     */
    public void setTransferId(long transferId) {
        this.transferId = transferId;
        refresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attached after all views are bound, so the setText calls in populateViews during
        // onResume already fire these watchers.
        expenseAmountEditText.addTextChangedListener(new ExpenseAmountWatcher());
        incomeAmountEditText.addTextChangedListener(new IncomeAmountWatcher());
        noteEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Every change, including the setText from populateViews, is written to both
                // schedules at once.
                setNote(s.toString());
            }
        });
        adjustResetTextView.setOnClickListener(this);
        editImageView.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        backImageView.setOnClickListener(this);
        // The spinner is made unclickable by updateDateText while no expense schedule is loaded.
        dateSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    /**
     * Called for each side by recalculateTransfer after a date change, so the baseline lookup uses
     * the new date already set on e.
     */
    void convertAmounts(Schedule e){
        Preconditions.checkNotNull(e);
        // Only a schedule with bit 0x80 or 0x100 set in its dirty flags is touched. A baseline
        // found for its currency and date replaces the app currency rate and its precision, and
        // the sequence always moves one past the current maximum. If the lookup throws, the
        // sequence is left unchanged.
        if ((e.getDirtyFlags() & 0x80) != 0 ||
                (e.getDirtyFlags() & 0x100) != 0){
            try{
                DatedCount baseline = database.getAppCurrencyRate(e.getCurrencyId(), e.getDate() );
                if (baseline != null){
                    e.setAppCurrencyRate(baseline.rate);
                    e.setAppCurrencyRatePrecision(baseline.precision);
                }
                e.setSequence(database.getMaxItemSequence() + 1);
            }catch (DatabaseException ex){
                FileLogger.logException(ex);
            }
        }
    }

    /**
     * Both sides always get the same date; with either schedule missing the call does nothing.
     */
    void setDate(Date date){
        Preconditions.checkNotNull(date);
        if (expenseSchedule != null && incomeSchedule != null) {
            expenseSchedule.setDate(date);
            incomeSchedule.setDate(date);
            recalculateTransfer();
        }
    }

    /**
     * Each side is updated independently, so a note can land on one schedule while the other is
     * not loaded.
     */
    void setNote(String note) {
        if (expenseSchedule != null)
            expenseSchedule.setNote(note);
        if (incomeSchedule != null)
            incomeSchedule.setNote(note);
    }

    /**
     * Resolves each schedule's account by a linear search on rowId. An id missing from the list
     * keeps the account found by an earlier load. Rates are fetched only once both accounts are
     * known.
     */
    void loadAccounts(ArrayList<Expense> accounts) {
        if (expenseSchedule != null) {
            long accountId = expenseSchedule.getAccountId();
            for (Expense expense : accounts) {
                if (expense.rowId == accountId) {
                    expenseAccount = expense;
                    break;
                }
            }
        }
        if (expenseSchedule != null) {
            long accountId = incomeSchedule.getAccountId();
            for (Expense expense : accounts) {
                if (expense.rowId == accountId) {
                    incomeAccount = expense;
                    break;
                }
            }
        }
        if (expenseAccount != null && incomeAccount != null){
            try {
                // Two directions are fetched because the watchers mirror in either direction; a
                // failure partway leaves later fields at their earlier values.
                expenseConversion = database.calculateRate(expenseAccount.currencyId, incomeAccount.currencyId, today);
                incomeConversion = database.calculateRate(incomeAccount.currencyId, expenseAccount.currencyId, today);
                expenseCount = database.getAppCurrencyRate(expenseAccount.currencyId, today);
                incomeCount = database.getAppCurrencyRate(incomeAccount.currencyId, today);
            }catch (DatabaseException ex){
                ex.printStackTrace();
                FileLogger.logException(ex);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must be a HostActivity; everything that touches the database depends
        // on this assignment.
        database = ((HostActivity)getActivity()).getDatabase();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_TRANSFER_ID, transferId);
        outState.putBoolean(KEY_EDIT_MODE, editMode);
    }

    /**
     * Returns false both when settleTransfer reports failure and when it throws, so callers only
     * need the boolean.
     */
    boolean deleteTransfer() {
        boolean success = false;
        try {
            success = database.settleTransfer(transferId);
        } catch (DatabaseException e) {
            FileLogger.logException(e);
        }
        return success;
    }

    @Override
    public void onClick(View v) {
        // Dispatch for the four views registered with this listener in onViewCreated; the date
        // spinner has its own listener.
        switch (v.getId()) {
            case R.id.fet_edit_image_view:
                onEditClick();
                break;
            case R.id.fet_delete_button:
                showDeleteDialog();
                break;
            case R.id.fet_adjust_reset_text_view:
                toggleAdjust();
                break;
            case R.id.fet_back_image_view:
                onBackClick();
                break;
        }
    }

	/**
	 * Builds a calendar for the current instant in the database time zone and returns that instant
	 * as a Date.
	 */
	public Date currentDate() {
        Calendar cal = new GregorianCalendar(Locale.getDefault());
        // database must already be set (it is assigned in onCreate) before this runs, including the call
        // made from onCreateView.
        cal.setTimeZone(database.getTimeZone());
        return cal.getTime();
    }

    /**
     * Returns false when validation fails or updateTransfer throws. Passing validation with a
     * schedule missing returns true without writing anything.
     */
    boolean saveChanges() {
        boolean success = true;
        if (expenseAmount != 0 && incomeAmount != 0 && expenseAccount != null && incomeAccount != null) {
            if (expenseSchedule != null && incomeSchedule != null) {
                try {
                    // Baselines are reset only when updateTransfer reports a change; a false
                    // result still counts as success.
                    if (database.updateTransfer(expenseSchedule, incomeSchedule)){
                        expenseSchedule.resetBaseline();
                        incomeSchedule.resetBaseline();
                    }
                } catch (DatabaseException ex) {
                    success = false;
                    FileLogger.logException(ex);
                }
            }
        } else {
            // Marks each empty amount field separately, e.g. expense 12 and income 0 flags only
            // the income field.
            setExpenseError((expenseAmount == 0));
            setIncomeError(incomeAmount == 0);
            success = false;
        }
        return success;
    }

    /**
     * Order matters: views are filled from freshly loaded data before the mode switch clears focus
     * and sets visibility.
     */
    void refresh() {
        loadTransfer();
        populateViews();
        updateEditMode();
    }

    /**
     * Accounts are resolved even when the transfer is not found, so account lookups still run
     * against the current schedules.
     */
    boolean loadTransfer() {
        boolean success = false;
        try {
            ArrayList<Expense> accounts = database.getAccountSummaries();
            Schedule schedule = database.getItem(transferId);
            if (schedule != null) {
                // getTransferId() of one side is used as the row id of its partner schedule. Both
                // records must exist for the load to count as a success.
                Schedule partner = database.getItem(schedule.getTransferId());
                if (partner != null){
                    // The record of item type 0 is the expense side of the transfer
                    expenseSchedule = (schedule.getItemType() == 0 ? schedule : partner);
                    // The partner's item type is never checked, so the pairing rests on schedule
                    // alone.
                    incomeSchedule = (schedule.getItemType() == 0 ? partner : schedule);
                    success = true;
                }
            }
            // Runs after the pairing so the account ids come from the schedules just loaded.
            loadAccounts(accounts);
            if (success)
                database.getChangeCount();
        } catch (DatabaseException e) {
            FileLogger.logException(e);
        }
        return success;
    }

    /**
     * Shows the expense side's date only, which setDate keeps equal to the income side's.
     */
    void updateDateText() {
        dateSpinner.setMainText(expenseSchedule != null ? DateUtils.formatDateInAppZone(expenseSchedule.getDate().getTime(), true) : null);
        dateSpinner.setClickable(expenseSchedule != null);
    }

    /**
     * Clearing focus first stops the watchers from mirroring one amount into the other while the
     * views change.
     */
    void updateEditMode() {
        noteEditText.clearFocus();
        incomeAmountEditText.clearFocus();
        expenseAmountEditText.clearFocus();
        backImageView.setImageResource(editMode ? R.drawable.ic_close_statistic : R.drawable.ic_arrow_back_gray);
        editImageView.setImageResource(editMode ? R.drawable.ic_checkmark_blue : R.drawable.ic_edit_grey);
        editContainer.setVisibility(editMode ? View.VISIBLE : View.GONE);
        previewContainer.setVisibility(editMode ? View.GONE : View.VISIBLE);
        dateSpinner.setPreviewMode(!editMode);
        dateSpinner.setEnabled(editMode);
        noteEditText.setEnabled(editMode);
        deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // The original background captured in onCreateView is restored in edit mode. A null background
        // makes the note read as plain text in preview.
        noteEditText.setBackground(editMode ? noteBackground : null);
    }

    /**
     * Clears all three views to null when no expense account was resolved.
     */
    void updateExpenseAccountViews() {
        previewExpenseAccountTextView.setText(expenseAccount != null ? expenseAccount.title : null);
        expenseAccountTextView.setText(expenseAccount != null ? expenseAccount.title : null);
        expenseSymbolTextView.setText(expenseAccount != null ? expenseAccount.currencySymbol : null);
    }

    /**
     * Both schedules must be loaded; setDate is the only caller shown and checks this before
     * calling.
     */
    void recalculateTransfer() {
        Preconditions.checkNotNull(expenseSchedule);
        Preconditions.checkNotNull(incomeSchedule);
        convertAmounts(expenseSchedule);
        convertAmounts(incomeSchedule);
    }

    void updateIncomeAccountViews() {
        previewIncomeAccountTextView.setText(incomeAccount != null ? incomeAccount.title : null);
        incomeAccountTextView.setText(incomeAccount != null ? incomeAccount.title : null);
        incomeSymbolTextView.setText(incomeAccount != null ? incomeAccount.currencySymbol : null);
    }

    /**
     * Fills both preview lines and both edit fields from the same values, then refreshes the
     * account, date, adjust and info views.
     */
    void populateViews() {
        String expenseAccountName = (expenseAccount != null ? expenseAccount.currencyCode : "");
        // The shown amount is amount × account currency rate. The setText calls below fire the
        // amount watchers, which re-derive expenseAmount and incomeAmount and, where a rate is
        // loaded, the schedule rates. No mirroring happens because neither field is focused.
        String expenseAmountText = expenseSchedule != null ? AmountFormatter.format(expenseSchedule.getAmount() * expenseSchedule.getAccountCurrencyRate()) : "";
        // The preview line is the amount, two spaces, then the account currency code. With no
        // account, the amount stands alone.
        previewExpenseAmountTextView.setText(new StringBuilder().append(expenseAmountText).append("  ").append(expenseAccountName));
        expenseAmountEditText.setText(expenseAmountText);
        String incomeAccountName = (incomeAccount != null ? incomeAccount.currencyCode : "");
        String incomeAmountText = (incomeSchedule != null ? AmountFormatter.format(incomeSchedule.getAmount() * incomeSchedule.getAccountCurrencyRate()) : "");
        previewIncomeAmountTextView.setText(new StringBuilder().append(incomeAmountText).append("  ").append(incomeAccountName));
        incomeAmountEditText.setText(incomeAmountText);
        // The note is read from the income side; both sides normally carry the same note because
        // setNote writes to both.
        noteEditText.setText(incomeSchedule != null ? incomeSchedule.getNote() : "");
        updateExpenseAccountViews();
        updateIncomeAccountViews();
        updateDateText();
        updateAdjustButton();
        updateAmountsVisibility();
    }

    private void onEditClick() {
        editMode = !editMode;
        // Leaving edit mode saves, then reloads, so the views show what is stored. A failed save
        // stays in edit mode with the edits and their error marks. Entering it only switches the
        // views.
        if (!editMode) {
            ActivityUtils.hideKeyboard(getActivity());
            if (saveChanges()) {
                adjustMode = true;
                refresh();
            } else
                editMode = true;
        }else
            updateEditMode();
    }

    /**
     * In edit mode, back discards edits by reloading stored values into preview mode; in preview
     * mode it closes the fragment.
     */
    private void onBackClick() {
        if (editMode) {
            editMode = false;
            adjustMode = true;
            refresh();
        } else {
            removeSelf();
        }
    }

    /**
     * The calendar is in the app time zone and starts at the expense date, so the picker opens on
     * the current transfer day.
     */
    private void showDatePicker() {
        final Calendar calendar = DateUtils.getAppCalendar();
        calendar.setTime(expenseSchedule != null ? expenseSchedule.getDate() : null);
        DatePickerHelper.show(getActivity(), calendar, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The schedules take the new date first, so updateDateText then reads the changed
                // value.
                setDate(calendar.getTime());
                updateDateText();
            }
        });
    }

    /**
     * The title shows the stored expense amount as is, without the account currency rate used by
     * populateViews.
     */
    private void showDeleteDialog() {
        String dialogTitle = String.format("%s %s", getString(R.string.delete),
                expenseSchedule != null ? AmountFormatter.format(expenseSchedule.getAmount()) : "");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(dialogTitle)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.delete_this_transfer_question)
                .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (deleteTransfer())
                            removeSelf();
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }

    /**
     * Toggles error-enabled only when it differs from the current state; a null error clears the
     * message.
     */
    private void setExpenseError(boolean error) {
        if (expenseAmountLayout.isErrorEnabled() != error)
            expenseAmountLayout.setErrorEnabled(error);
        expenseAmountLayout.setError(error ? getString(R.string.required_field) : null);
    }

    private void setIncomeError(boolean error) {
        if (incomeAmountLayout.isErrorEnabled() != error)
            incomeAmountLayout.setErrorEnabled(error);
        incomeAmountLayout.setError(error ? getString(R.string.required_field) : null);
    }

    /**
     * The adjust info row appears only while both amount fields hold text.
     */
    private void updateAmountsVisibility() {
        boolean valid = (expenseAmountEditText.length() > 0 && incomeAmountEditText.length() > 0);
        adjustInfoContainer.setVisibility(valid ? View.VISIBLE : View.GONE);
    }

    /**
     * The label offers the opposite action, and the info text shows only while adjust mode is off.
     */
    private void updateAdjustButton() {
        adjustResetTextView.setText(getString(adjustMode ? R.string.adjust_amounts : R.string.adjust_reset));
        adjustInfoTextView.setVisibility(adjustMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Entering adjust mode recomputes income from expense: expense 10 with rate 0.5 gives income
     * 5.0, and the fields become "10.0" and "5.0". Focus is cleared first, so the watchers store
     * both amounts without mirroring.
     */
    private void updateAmountColors(){
        expenseAmountEditText.setTextColor(ContextCompat.getColor(getActivity(), adjustMode ? R.color.common_black : R.color.background_blue));
        incomeAmountEditText.setTextColor(ContextCompat.getColor(getActivity(), !adjustMode ? R.color.background_blue : R.color.common_black));
        if (adjustMode){
            if (expenseAmount != 0 && expenseConversion != null){
                incomeAmount = expenseAmount * expenseConversion.rate;
                expenseAmountEditText.clearFocus();
                incomeAmountEditText.clearFocus();
                expenseAmountEditText.setText(String.valueOf(expenseAmount));
                incomeAmountEditText.setText(String.valueOf(incomeAmount));
            }
        }
    }

    /**
     * The colors and recalculation run before the label update so the button matches the new mode.
     */
    private void toggleAdjust() {
        adjustMode = !adjustMode;
        updateAmountColors();
        updateAdjustButton();
    }

    /**
     * Creating the fragment only through this factory ensures onCreateView finds arguments when
     * there is no saved state.
     */
    public static TransferEditorFragment newInstance(long transferId, boolean editMode) {
        Bundle arguments = new Bundle();
        arguments.putLong(KEY_TRANSFER_ID, transferId);
        arguments.putBoolean(KEY_EDIT_MODE, editMode);
        TransferEditorFragment fragment = new TransferEditorFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Parses the expense field on each change, mirrors it into the income field while adjust mode
     * is on and the field has focus, and stores the scaled amount in the expense schedule.
     */
    class ExpenseAmountWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {
            updateAmountsVisibility();
            // Any edit clears the required-field mark left by a failed save.
            setExpenseError(false);
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            try {
                expenseAmount = (s.length() > 0 ? Float.parseFloat(s.toString()) : 0);
            } catch (NumberFormatException e) {
                // A lone "." is not a number yet and counts as 0, like empty text.
                expenseAmount = 0;
            }
            // The focus check stops a loop: the income watcher this triggers does not mirror back
            // because its field is not focused. With rate 1.5, typing 20 sets income to "30.0".
            if (expenseConversion != null && adjustMode && expenseAmountEditText.isFocused())
                incomeAmountEditText.setText(expenseAmount == 0 ? "" : String.valueOf(expenseConversion.rate * expenseAmount));
            // Stored amount is typed amount times the app currency rate, e.g. 20 with rate 2
            // stores 40.
            if (expenseCount != null)
                expenseSchedule.setAmount(expenseAmount * expenseCount.rate);
        }
    }

    /**
     * Mirror of ExpenseAmountWatcher for the income field, using incomeConversion and incomeCount.
     */
    class IncomeAmountWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {
            updateAmountsVisibility();
            setIncomeError(false);
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            try {
                incomeAmount = (s.length() > 0 ? Float.parseFloat(s.toString()) : 0);
            } catch (NumberFormatException e) {
                incomeAmount = 0;
            }
            // Typing 30 with incomeConversion.rate 0.5 sets the expense field to "15.0"; empty
            // text or 0 clears it.
            if (incomeConversion != null && adjustMode && incomeAmountEditText.isFocused())
                expenseAmountEditText.setText(incomeAmount == 0 ? "" : String.valueOf(incomeConversion.rate * incomeAmount));
            if (incomeCount != null)
                incomeSchedule.setAmount(incomeAmount * incomeCount.rate);
        }
    }
}
