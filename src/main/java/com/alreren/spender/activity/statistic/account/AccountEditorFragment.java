/*
 * Form that creates a new account when no account is set, or edits an existing one, with fields
 * for name, starting balance and currency, plus a delete button. The host feeds it through
 * setAccountData, setDefaultCurrency and setCurrencyData and receives results through Listener. In
 * edit mode, typing writes the name, balance and offset directly into the given Transaction, and
 * save only reports that object. viewCreated lets setters called before onCreateView just store
 * their values until the first fill. Successful save, back, and either delete choice end in
 * removeSelf, which hides the keyboard first.
 */
package com.alreren.spender.activity.statistic.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.SlideTransitionFragment;
import com.alreren.spender.utils.ActivityUtils;
import com.alreren.spender.utils.AmountFormatter;

import app.database.FinanceDatabase;
import app.model.Label;
import app.model.Transaction;

public class AccountEditorFragment extends SlideTransitionFragment implements View.OnClickListener
{
    private TextView titleText;
    private ImageView backButton;
    private ImageView saveButton;
    private AppCompatEditText nameEdit;
    private AppCompatEditText balanceEdit;
    private Button deleteButton;
    private LinearLayout currencyContainer;
    private TextView currencyText;

    /**
     * Null means create mode: the delete button is hidden and save reports a new account.
     */
    private Transaction account;
    private Label currency;
    private Label defaultCurrency;
    /**
     * When true, delete shows an information dialog instead of removing the account.
     */
    private boolean lastAccount = false;
    private boolean viewCreated = false;

    private Listener editorListener;

    private FinanceDatabase.Conversion exchangeRate;

    public static AccountEditorFragment create()
    {
        return new AccountEditorFragment();
    }

    private void onDeleteClicked()
    {
        if(lastAccount)
        {
            showLastAccountDialog();
        }
        else
        {
            showDeleteDialog();
        }
    }

    /**
     * Returns false only when a new account has an empty name, which keeps the form open. In every
     * other case it returns true and the form closes, even when no listener is set. An empty
     * balance is sent as "0", and the text is passed on unparsed.
     */
    private boolean save()
    {
        if(editorListener != null)
        {
            if(account == null) // new account
            {
                final String nameValue = nameEdit.getText().toString();
                if(nameValue == null || nameValue.length() == 0) return false;
                final String balanceValue = balanceEdit.getText().toString().isEmpty() ? "0" : balanceEdit.getText().toString();
                // Requires currency to be set beforehand, through setDefaultCurrency or
                // setCurrencyData.
                final int value = currency.index;

                editorListener.onAccountCreated(nameValue, balanceValue, value);
            }
            else
            {
                // Needs defaultCurrency in edit mode. For example, with default index 1 and
                // selected index 3, the flag is true and the account gets 3; with the selection at
                // index 1 or null, it gets the default index.
                final boolean differentCurrency = (currency != null && currency.index != defaultCurrency.index);
                account.setCurrencyId((differentCurrency ? currency : defaultCurrency).index);
                editorListener.onAccountEdited(account, differentCurrency);
            }
        }

        return true;
    }

    /**
     * Does nothing in create mode. Cancel does nothing, and the other two buttons tell the
     * listener whether to delete the transactions too (true) or keep them (false), then close the
     * form.
     */
    private void showDeleteDialog()
    {
        if(account == null) return;

        // A null name is formatted as an empty string.
        final String message = String.format(getString(R.string.delete_account_question),
                account.getName() != null ? account.getName() : "");
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.app_name)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(message)
                .setNeutralButton(R.string.cancel, null)
                .setNegativeButton(R.string.delete_completely, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(editorListener != null) editorListener.onAccountRemoved(account, true);
                        removeSelf();
                    }
                })
                .setPositiveButton(R.string.keep_transactions_in_statistics, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(editorListener != null) editorListener.onAccountRemoved(account, false);
                        removeSelf();
                    }
                });

        builder.create().show();
    }

    /**
     * Only informs; none of its buttons removes anything.
     */
    private void showLastAccountDialog()
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.app_name)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.delete_last_account_info)
                .setNeutralButton(R.string.ok, null);

        builder.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_statistic_account_editor, container, false);

        // consume clicks so they don't reach the views below
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        titleText = view.findViewById(R.id.fsae_accounts_text_view);
        backButton = view.findViewById(R.id.fsae_back_image_view);
        saveButton = view.findViewById(R.id.fsae_save_image_view);
        nameEdit = view.findViewById(R.id.fsae_account_name_edit_text);
        balanceEdit = view.findViewById(R.id.fsae_balance_edit_text);
        currencyContainer = view.findViewById(R.id.fsae_currency_container);
        currencyText = view.findViewById(R.id.fsae_currency_text_view);
        deleteButton = view.findViewById(R.id.fsae_delete_button);

        // Set before updateViews so this first fill uses the values stored by setters called
        // earlier.
        viewCreated = true;
        updateViews();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // set listeners
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        currencyContainer.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        // add change listeners
        nameEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(account != null)
                    account.setName(s.toString());

                // Save is disabled while the name field is empty.
                saveButton.setEnabled(s.length() > 0);
            }
        });

        balanceEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if(account != null)
                {
                    // shift the balance by the change of the entered starting value
                    try
                    {
                        final String value = s.toString();
                        account.setBalance(value != null && value.length() > 0 ? Float.parseFloat(s.toString()) : 0);
                        // For example, with saved offset 10, saved balance 100 and typed balance
                        // 150, the offset becomes 10 + 50 = 60.
                        account.setOffset(account.getSavedOffset() + (account.getBalance() - account.getSavedBalance()));
                    }
                    catch(NumberFormatException e)
                    {
                        // Unparsable text such as "-" counts as a balance of 0, so the offset
                        // becomes the saved offset minus the saved balance.
                        account.setBalance(0);
                        account.setOffset(account.getSavedOffset() + (account.getBalance() - account.getSavedBalance()));
                    }
                }
            }
        });
    }

    public void setListener(Listener listener)
    {
        this.editorListener = listener;
    }

    /**
     * Also resets the selected currency to the default.
     */
    public void setDefaultCurrency(Label defaultCurrency)
    {
        this.defaultCurrency = defaultCurrency;
        this.currency = defaultCurrency;
        updateViews();
    }

    /**
     * Needs the views to exist and, in edit mode, a rate. The shown balance becomes balance ×
     * rate, for example 100 × 0.5 gives 50, and the balance watcher then writes that converted
     * value back into the account.
     */
    public void setCurrencyData(Label currency, FinanceDatabase.Conversion rate)
    {
        this.currency = currency;
        this.exchangeRate = rate;
        updateCurrencyViews();
    }

    /**
     * updateViews shows the default currency's label, not a previously selected one.
     */
    public void setAccountData(boolean lastAccount, Transaction account, Label defaultCurrency)
    {
        this.lastAccount = lastAccount;
        this.account = account;
        this.defaultCurrency = defaultCurrency;
        updateViews();
    }

    @Override
    protected void removeSelf()
    {
        ActivityUtils.hideKeyboard(getActivity());
        super.removeSelf();
    }

    /**
     * Falls back to the default when nothing was selected.
     */
    public Label getCurrency()
    {
        return currency != null ? currency : defaultCurrency;
    }

    @Override
    public void onClick(View view)
    {
        // Only a successful save and back close here; the delete dialog closes the form itself.
        boolean finish = false;

        switch(view.getId())
        {
            case R.id.fsae_save_image_view:
            {
                finish = save();
                break;
            }

            case R.id.fsae_back_image_view:
            {
                finish = true;
                break;
            }

            case R.id.fsae_currency_container:
            {
                // Sends -1 when neither a selected nor a default currency is set.
                if (editorListener != null)
                {
                    Label selected = currency;
                    int value = -1;
                    if (selected != null || (selected = defaultCurrency) != null)
                        value = selected.index;

                    editorListener.onCurrencyClick(value);
                }
                break;
            }

            case R.id.fsae_delete_button:
            {
                onDeleteClicked();
                break;
            }
        }

        if(finish)
        {
            removeSelf();
        }
    }

    /**
     * Create mode shows an empty name, a 0 balance and the create-account title.
     */
    protected void updateViews()
    {
        if(viewCreated)
        {
            deleteButton.setVisibility(account == null ? View.GONE : View.VISIBLE);
            nameEdit.setText(account != null ? account.getName() : null);
            titleText.setText(account != null ? account.getName() : getString(R.string.create_account));
            balanceEdit.setText(AmountFormatter.formatPlain(account != null ?
                    account.getBalance() : 0.0F));
            currencyText.setText(defaultCurrency != null ? defaultCurrency.label : null);
        }
    }

    protected void updateCurrencyViews()
    {
        currencyText.setText(currency != null ? currency.label : null);
        balanceEdit.setText(AmountFormatter.formatPlain(account != null ?
                account.getBalance() * exchangeRate.rate : 0.0F));
    }

    /**
     * Implemented by the host. onAccountCreated receives the balance as raw text, and
     * currencyChanged tells whether the chosen currency differs from the default.
     */
    public interface Listener
    {
        void onCurrencyClick(int index);
        void onAccountRemoved(Transaction account, boolean allTransactionDeleted);
        void onAccountCreated(String name, String targetBalance, int currencyId);
        void onAccountEdited(Transaction account, boolean currencyChanged);
    }
}
