/*
 * Shows one transaction record and lets the user edit or delete it. An instance is set up through
 * builder() with a listener, a record and a starting mode. It then reads the stored item, its
 * account and its category from the FinanceDatabase supplied by the host activity and binds them
 * to the views. It reloads only when forced, when nothing is loaded yet, or when the database
 * change count has moved past the value seen at the last complete load. Amount, note, date and
 * category edits wait in nullable pending fields, are shown in place of stored values, and are
 * written by saveTransaction when the checkmark is pressed. Account changes and deletes are
 * written at once, and after each write syncData asks the sync manager to check sync, but only
 * while the subscription is active.
 */
package com.alreren.spender.activity.statistic.editor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.SlideTransitionFragment;
import com.alreren.spender.activity.statistic.StatisticPage;
import com.alreren.spender.activity.statistic.StatisticPageListener;
import com.alreren.spender.utils.ActivityUtils;
import com.alreren.spender.utils.AmountFormatter;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.view.AutoResizeEditText;
import com.alreren.spender.view.AutoResizeTextView;
import com.alreren.spender.view.CustomSpinner;

import app.common.core.activity.HostActivity;
import app.billing.subscription.SubscriptionManager;
import app.database.DatabaseException;
import app.database.FinanceDatabase;
import app.dialog.DatePickerHelper;
import app.log.FileLogger;
import app.model.DatedCount;
import app.model.Expense;
import app.model.Schedule;
import app.model.TrackedEntry;
import app.model.Transaction;
import app.model.report.TransactionRecord;
import app.network.SyncManager;
import app.popup.AccountPickerPopup;
import app.popup.CategoryPickerPopup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * This fragment displays individual transaction details and provides editing functionality.
 */
public class ItemEditorFragment extends SlideTransitionFragment implements View.OnClickListener {

    private TextView titleTextView;
    private ImageView backImageView;
    private ImageView editImageView;
    private AutoResizeEditText amountEditText;
    private View amountLineView;
    private AutoResizeTextView amountTextView;
    private EditText descriptionEditText;
    private View descriptionLineView;
    private CustomSpinner categorySpinner;
    private CustomSpinner accountSpinner;
    private CustomSpinner dateSpinner;
    private View dividerView;
    private Button deleteButton;

    /**
     * Decides which of the two layouts refreshEditMode shows. The Builder can set it before the
     * view exists, the checkmark flips it, and the back button clears it.
     */
    private boolean editMode;

    /**
     * These three are taken from the host activity in onCreateView and stay null before that,
     * which is why isReady tests database.
     */
    FinanceDatabase database;
    SyncManager syncManager;
    SubscriptionManager settings;

    /**
     * Database change count recorded at the last load that found both the transaction and its
     * category. loadTransaction reloads whenever the current count is higher.
     */
    int dataVersion;

    ///////////////////EDITOR FIELDS FOR BACKUP WHILE SAVING
    //Save parameters to commit later when value differs from database
    Float amount;
    String description;
    Date date;
    Long categoryId;

    /**
     * Stored item read by loadTransaction. Its baseline lets saveTransaction and the account
     * picker undo applied changes and compute dirty flags against the last saved state.
     */
    Schedule transaction;
    /**
     * Record supplying the id, type and currency. Nothing loads until it is set, as isDataReady
     * checks.
     */
    TransactionRecord statisticItem;
    TrackedEntry category;
    Transaction account;

///////////////////////USER INTERFACE
    private void refreshEditMode(){
        // Each view has a viewing and an editing state; which one applies depends only on
        // editMode, so this is called after every change of that flag.
        deleteButton.setVisibility(editMode ? View.VISIBLE: View.INVISIBLE);

        amountLineView.setVisibility( editMode ? View.VISIBLE : View.INVISIBLE);
        descriptionLineView.setVisibility( editMode ? View.VISIBLE : View.INVISIBLE);
        dividerView.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);

        backImageView.setImageResource( editMode ? R.drawable.ic_close_statistic : R.drawable.ic_arrow_back_gray);
        editImageView.setImageResource( editMode ? R.drawable.ic_checkmark_blue : R.drawable.ic_edit_grey);

        amountTextView.setVisibility( editMode ? View.INVISIBLE: View.VISIBLE);
        amountEditText.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
        amountEditText.setEnabled(editMode);
        descriptionEditText.setEnabled(editMode);
        categorySpinner.setEnabled(editMode);
        dateSpinner.setEnabled(editMode);
        // The account can only be changed while the subscription is active, so both the enabled
        // state and the preview mode of this spinner also depend on settings.
        accountSpinner.setEnabled(settings.isActive() && editMode == true);

        categorySpinner.setPreviewMode(editMode == false);
        dateSpinner.setPreviewMode(editMode == false);
        accountSpinner.setPreviewMode(!(settings.isActive() && editMode == true));
    }

    /**
     * User interface
     * cancel editor changes when edit mode is canceled by back button
     */
    private void resetEditor(){
        // Clearing every pending value before the forced reload makes bindItem show only the
        // stored values again. The caller has already set editMode to false, so refreshEditMode
        // switches back to the viewing layout.
        category = null;
        account = null;
        amount = null;
        description = null;
        date = null;
        categoryId = null;
        reload(true);
        refreshEditMode();

    }

    /**
     * The Builder is an inner class, so its setters write straight into the fields of the fragment
     * created here, and build returns that same instance.
     */
    public static Builder builder(){
        return new ItemEditorFragment().new Builder();
    }
    public class Builder{
        public Builder(){

        }
        public Builder  setListener(StatisticPageListener pageListener){
            listener = pageListener;
            return this;
        }
        public Builder setItem(TransactionRecord record){
            statisticItem = record;
            return this;
        }
        public Builder setEditMode(boolean edit){
            editMode = edit;
            return this;
        }
        public ItemEditorFragment build(){
            return ItemEditorFragment.this;
        }
    }

    /**
     * Forces a fresh read for the new record, but does not bind it to the views.
     */
    public void loadItem(TransactionRecord statisticItem){
        this.statisticItem = statisticItem;
        loadTransaction(true);
    }

/////////////////CONTROLLER METHODS
    private void readDescription(){
        String text = descriptionEditText.getText().toString();
        // Stored as the pending note. An empty field gives an empty note, not null, so saving
        // would set an empty note.
        description = text == null ? "" : text;
    }
    private void readAmount(){
        try{
            String text = amountEditText.getText().toString();
            // An empty field gives 0, and text that Float.parseFloat rejects falls through to the
            // catch. For example "12.5" gives 12.5f, while "abc" gives 0f.
            amount = text != null && text.length() > 0 ? Float.parseFloat(text) : 0;
        }catch (Exception ex){
            amount = 0f;
        }
    }
    @Override
    public void onDetach() {
        if(listener != null){
            // Leaving this page tells the listener to show the ALL page.
            listener.onPageSelected(StatisticPage.ALL);
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Not forced, so returning to the fragment rebinds only when the data changed or nothing
        // has been loaded yet.
        reload(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a HostActivity. These three must be assigned before refreshEditMode
        // below, which reads settings.
        database = ((HostActivity)getActivity()).getDatabase();
        syncManager = ((HostActivity)getActivity()).getSyncManager();
        settings = ((HostActivity)getActivity()).getSubscriptionManager();

        View view = inflater.inflate(R.layout.fragment_editor_item, container, false);
        dividerView = view.findViewById(R.id.fie_divider_view);
        titleTextView = view.findViewById(R.id.fie_title_text_view);
        backImageView = view.findViewById(R.id.fie_back_image_view);
        editImageView = view.findViewById(R.id.fie_edit_image_view);
        amountEditText = view.findViewById(R.id.fie_amount_edit_text);
        amountLineView = view.findViewById(R.id.fie_amount_line_view);
        amountTextView = view.findViewById(R.id.fie_amount_text_view);
        descriptionEditText = view.findViewById(R.id.fie_description_edit_view);
        descriptionLineView = view.findViewById(R.id.fie_description_line_view);
        categorySpinner = view.findViewById(R.id.fie_category_spinner);
        accountSpinner = view.findViewById(R.id.fie_account_spinner);
        dateSpinner = view.findViewById(R.id.fie_date_spinner);
        deleteButton = view.findViewById(R.id.fie_delete_button);

        //Prevent touch propagate to underlying view
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ;
            }
        });
        refreshEditMode();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Set button click listeners
        backImageView.setOnClickListener(this);
        editImageView.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        accountSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAccountPicker(view);
            }
        });

        categorySpinner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showCategoryPicker(view);
            }
        });

        dateSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    void setAccountName(String accountName){
        accountSpinner.setMainText(accountName);
        // With no account loaded the name is null and the spinner stops responding to taps.
        accountSpinner.setClickable(accountName != null);
    }

    void showCategoryPicker(View view){
        try {
            // Only categories of the record's type are offered.
            final ArrayList<TrackedEntry> categories = database.getCategories(statisticItem.type);
            CategoryPickerPopup categoryPickerPopup = new CategoryPickerPopup(getActivity(), categories, statisticItem.type);
            categoryPickerPopup.showPopup(view, category.getId(), new CategoryPickerPopup.CategorySelectListener() {
                @Override
                public void onCategorySelected(long id, int position) {
                    // The choice is only staged in the pending categoryId and is written later by
                    // saveTransaction. loadCategory runs after reload because reload may skip
                    // loading when the data is not stale, and the view still has to show the new
                    // category.
                    categoryId = categories.get(position).getId();
                    reload(false);
                    syncData();
                    loadCategory();
                    updateCategoryView();
                }
            });
        } catch (DatabaseException e) {
            FileLogger.logException(e);
        }
    }

    /**
     * Opens the account picker and moves the item to the selected account,
     * converting its rate for the new account.
     */
    void showAccountPicker(View view){

        try {
            final ArrayList<Expense> accounts = database.getAccountSummaries();
            AccountPickerPopup accountPickerPopup = new AccountPickerPopup(getActivity(), accounts, transaction.getAccountId(), false);
            accountPickerPopup.showPopup(view, true, new AccountPickerPopup.AccountSelectListener() {
                @Override
                public void onAccountSelected(long id, String name, int position) {
                    Expense item = accounts.get(position);
                    if(transaction != null){
                        //Change to another account
                        try{
                            // Picking the current account again does nothing.
                            if(item.rowId != transaction.getAccountId()){
                                ////////Perform conversion
                                FinanceDatabase.Conversion conversion = database
                                        .calculateRate(transaction.getCurrencyId()
                                                , account != null?account.getCurrencyId():statisticItem.accountCurrencyId
                                                , transaction.getDate());
                                transaction.setAccountId(item.rowId);
                                transaction.setAccountCurrencyRate(conversion.rate);
                                transaction.setAccountCurrencyRatePrecision(conversion.precision);
                                // Unlike the other fields, the account change is saved
                                // immediately. resetBaseline then makes it part of the baseline,
                                // so a later restoreBaseline in saveTransaction keeps it.
                                database.saveItem(transaction);
                                transaction.resetBaseline();
                                syncData();
                                setAccountName(item.title);
                            }
                        } catch (DatabaseException e) {
                            FileLogger.logException(e);
                            // On failure the in-memory transaction is rolled back to its last
                            // saved state, and the account name shown is left unchanged.
                            transaction.restoreBaseline();
                        }
                    }
                }
            });
        } catch (DatabaseException e) {
            FileLogger.logException(e);
        }

    }

    private boolean isReady(){
        // The database is taken from the host in onCreateView.
        return database != null;
    }
    private boolean isDataReady(){
        return statisticItem != null;
    }

    void reload(boolean force){
        if(loadTransaction(force)){
            bindItem();
        }
    }
    protected boolean loadTransaction(boolean force){
        if(isReady() && isDataReady()) {
            // For example, with dataVersion 5 and a change count of 7 the item reloads. At 5 and 5
            // it reloads only if forced or if the transaction or category is missing.
            if (dataVersion < database.getChangeCount() || transaction == null || category == null || force) {
                //Load item
                transaction = null;
                account = null;
                try{
                    transaction = database.getItem(statisticItem.id);
                    if(transaction != null){
                        account = database.getAccount(transaction.getAccountId());
                    }

                }catch (DatabaseException ex){
                    FileLogger.logException(ex);

                }

                // Runs even if the read failed. In that case it looks up the pending id or 0.
                loadCategory();
                if(transaction != null && category != null){
                    // The version advances only when both parts loaded, so an incomplete load is
                    // retried on the next reload.
                    dataVersion = database.getChangeCount();
                }

                // Returns true whenever a load was attempted, even if nothing was found, so
                // bindItem still runs and empties the fields.
                return true;
            }
        }
        return false;
    }


    boolean deleteItem(){

        try{
            // Deletes by the record's id, so it does not need a loaded transaction.
            database.deleteItem(this.statisticItem.id);
            syncData();
            return true;
        }catch(DatabaseException ex){
            FileLogger.logException(ex);
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.fie_back_image_view:
                // Back in edit mode throws away unsaved edits and stays on the page. Outside edit
                // mode it closes the page.
                if(editMode == true){
                    editMode = false;
                    resetEditor();
                }else{
                    removeSelf();
                }
                break;
            case R.id.fie_edit_image_view:
                if(editMode == true){
                    //If clicked in edit mode
                    ActivityUtils.hideKeyboard(getActivity());
                    // The text fields are only read here. Date and category are already pending
                    // through their pickers.
                    readAmount();
                    readDescription();
                    saveTransaction();
                    // The forced reload runs whatever saveTransaction returned, and edit mode is
                    // then left in every case.
                    reload(true);
                }
                // Outside edit mode the checkmark only switches into edit mode.
                editMode = !editMode;
                refreshEditMode();
                break;
            case R.id.fie_delete_button:
                confirmDelete();

                break;

        }
    }

    public void showDatePicker(){
        // The calendar uses the database time zone. It starts from the pending date if there is
        // one, otherwise from the transaction's date, and otherwise keeps the current time.
        final Calendar calendar = new GregorianCalendar(Locale.getDefault());
        calendar.setTimeZone(database.getTimeZone());
        if(date != null ?
                date != null : transaction != null){
            calendar.setTimeInMillis(date != null?
                    date.getTime(): transaction.getDate().getTime());
        }

        DatePickerHelper.show(getActivity(), calendar, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Log.d("itemMonthIndex", calendar.get(Calendar.HOUR_OF_DAY) + " " + calendar.get(Calendar.MINUTE) + " "+ calendar.get(Calendar.SECOND) + "  onDateCellClick");
                //Copy day, month and year into the calendar
                calendar.set(GregorianCalendar.YEAR, year);
                calendar.set(GregorianCalendar.MONTH, month);
                calendar.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
                // The result is only pending and is saved when the checkmark is pressed.
                date = calendar.getTime();
                updateDateView();
            }
        });

    }

    /////////////////DIALOG
    /**
     * <p>Asks the user to confirm deleting the item</p>
     */
    public void confirmDelete(){
        String message;
        String title = getResources().getString(R.string.delete) +" " + (transaction != null ? Float.toString(transaction.getAmount()) : "");

        // The message is found by resource name: type 1 looks up "delete_this_income_question" and
        // any other type looks up "delete_this_expense_question".
        String delete_question = "delete_this_" + (statisticItem.type == 1 ? "income" : "expense") +  "_question";
        int resId = getResources().getIdentifier(delete_question, "string", getActivity().getPackageName());

        message = getResources().getString(resId);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(message)
                .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The page closes only if the delete succeeded.
                        if(deleteItem()){
                            removeSelf();
                        }
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert);
        builder.create().show();
    }


    /////////MODEL
    boolean saveTransaction(){
        if(transaction != null){
            //Apply parameters to model transaction
            transaction.restoreBaseline();
            if(amount !=null){
                transaction.setAmount(amount);
            }
            if(description != null){
                transaction.setNote(description);
            }
            if(date != null){
                transaction.setDate(date);
            }
            if(categoryId != null){
                transaction.setCategoryId(categoryId);
            }

            // If the applied values match the stored ones, this counts as success and no write
            // happens.
            if(transaction.getDirtyFlags() == 0){
                //Nothing changed
                return true;
            }
            try{
                // When dirty bit 0x80 is set, the app currency rate and its precision are refreshed
                // for the item's currency and possibly new date.
                if((transaction.getDirtyFlags() & 0x80) !=0){
                    DatedCount rate = database.getAppCurrencyRate(transaction.getCurrencyId(),transaction.getDate());
                    if(rate != null){
                        transaction.setAppCurrencyRate(rate.rate);
                        transaction.setAppCurrencyRatePrecision(rate.precision);
                    }
                }

                if((transaction.getDirtyFlags() & 0x80) !=0
                        || (transaction.getDirtyFlags() & 8) !=0){
                    // When dirty bit 0x80 or bit 8 is set, the item also gets a sequence one above
                    // the current maximum.
                    transaction.setSequence(database.getMaxItemSequence() + 1);
                }

                database.saveItem(transaction);
                syncData();
                // Pending values are cleared only after a successful write. On failure they are
                // kept while the object rolls back, so the unsaved edits are not lost.
                transaction.resetBaseline();
                amount = null;
                description = null;
                date = null;
                categoryId = null;
                return true;
            }catch (DatabaseException ex){
                FileLogger.logException(ex);
                transaction.restoreBaseline();
            }

        }
        return false;
    }
    public void syncData(){
        // Sync runs only while the subscription is active.
        if(settings.isActive())
        syncManager.checkSync();
    }

    void updateCategoryView(){
        categorySpinner.setMainText(category != null ? category.getName()
                : null);
        // Category and date become tappable only when both the transaction and its category are
        // loaded.
        categorySpinner.setClickable(transaction != null && category != null);
    }
    void updateDateView(){
        // The pending date takes priority over the stored date. With neither, the spinner text is
        // null.
        String itemDate = date == null ? transaction == null ? null : DateUtils.formatDateInAppZone(transaction.getDate().getTime(), true) :
                DateUtils.formatDateInAppZone(date.getTime(), true);
        if (transaction != null) {
            Log.d("itemMonthIndex", database.getDateFormat().format(transaction.getDate()) + "  " + (date != null));
            Log.d("itemMonthIndex", DateUtils.formatDateInAppZone(transaction.getDate().getTime(), true));
        }

        dateSpinner.setMainText(itemDate);
        dateSpinner.setClickable(transaction != null && category != null);
    }
    void loadCategory(){

        category = null;
        long categoryId = 0;
        // The id is chosen in order: the pending choice, then the transaction's category, then 0
        // when no transaction is loaded.
        categoryId= this.categoryId != null ? this.categoryId
                : transaction != null ? transaction.getCategoryId() : 0;
        try{
            category = database.getCategory(categoryId);
        }catch(DatabaseException ex){
            FileLogger.logException(ex);
            category = null;
        }
    }

    void bindItem(){
        updateAmountColor();
        titleTextView.setText(getString(statisticItem.type == 1 ? R.string.income: R.string.expense));
        // Each field shows a pending value if one exists and falls back to the stored one
        // otherwise, so rebinding after a reload keeps unsaved edits.
        String value = amount != null ?
                AmountFormatter.format(amount)
                : transaction == null ? null :
                AmountFormatter.format(transaction.getAmount());

        amountEditText.setText(value);
        // The preview text is a sign ("+" for type 1, "-" otherwise), then the formatted amount, a
        // space and the record's currency.
        StringBuilder amountBuilder = new StringBuilder(statisticItem.type == 1 ? "+" : "-")
                .append(value)
                .append(" ")
                .append(statisticItem.currency);
        // For example, type 1 with value "12.50" and currency "USD" gives "+12.50 USD".
        amountTextView.setText(amountBuilder.toString());

        descriptionEditText.setText(description != null ?
        description : transaction != null ? transaction.getNote() : null);

        updateDateView();


        updateCategoryView();

        // Account is shown even outside edit mode. A null name also makes the spinner unclickable.
        setAccountName(account != null ?
                account.getName() : null);

    }
    private void updateAmountColor(){
        // Type 1 uses the income color. Every other type uses the expense color.
        amountEditText.setTextColor(statisticItem.type == 1 ?
                ContextCompat.getColor(getActivity(), R.color.income_color) :
                ContextCompat.getColor(getActivity(), R.color.expense_color));
        amountTextView.setTextColor(statisticItem.type == 1 ?
                ContextCompat.getColor(getActivity(), R.color.income_color) :
                ContextCompat.getColor(getActivity(), R.color.expense_color));
    }
}
