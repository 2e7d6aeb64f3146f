package com.alreren.spender.activity.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alreren.spender.R;
import com.alreren.spender.activity.currency_chooser.AccountCurrencyChooserActivity;
import com.alreren.spender.activity.currency_chooser.CurrencyChooserActivity;
import com.alreren.spender.utils.AmountFormatter;

import app.common.core.activity.BaseActivity;
import app.database.DatabaseException;
import app.database.FinanceDatabase;
import app.log.FileLogger;
import app.model.Label;
import app.model.Transaction;
import app.util.Preconditions;

import java.util.Date;

/**
 * Screen for creating a new account or editing an existing one. A non-zero accountId means
 * editing. Edits to an existing account are written to the database as they happen. Input for a
 * new account is kept in fields until it is built.
 */
public class AccountEditorActivity extends BaseActivity {

	/**
	 * Request code for adding an account
	 * after selecting currency
	 */
	private static final int REQUEST_CURRENCY_ADD = 1;
	/**
	 * Request code for editing an account
	 * after selecting currency
	 */
	private static final int REQUEST_CURRENCY_EDIT = 2;


	// Bundle keys
	private static final String ACCOUNT_NAME = "a";
	private static final String CURRENCY_ID = "b";
	private static final String BALANCE_TEXT = "c";

	// Intent keys
	private static final String ACCOUNT_ID = "a";
	private static final String DEFAULT_CURRENCY_ID = "b";


	// Data members
	long accountId;
	int defaultCurrencyId;

	int cachedVersion;
	Transaction account;
	Label currency;

	String accountName;
	int currencyId;
	String balanceText;


	// UI members
	TextView titleTextView;
	ImageButton deleteButton;
	EditText nameEditText;
	EditText currencyEditText;
	EditText balanceEditText;
	Button doneButton;

	boolean ignoreNameChange;
	boolean ignoreBalanceChange;


	/*==========================*
	 *     Activity Methods     *
	 *==========================*/

	/**
	 * Reloads the account and its currency when the data has changed
	 * @return whether anything was loaded
	 */
	boolean loadAccountData() {

		boolean result = false;

		try {
			// figure out the change count
			int version = database.getChangeCount();

			// load account
			Transaction account = null;
			// The account is reloaded only when the database change count has grown or nothing is
			// cached yet. A new account (id 0) never loads one.
			if ((accountId != 0)
					&& ((version > cachedVersion) || (this.account == null))) {
				account =
						database.getAccount(accountId);
			}

			// load currency
			Label currency = null;
			// The currency id comes from the freshly loaded account first, then the cached
			// account, then the default. A new account uses the id the user picked.
			if ((version > cachedVersion)
					|| (this.currency == null)) {
				int currencyId;
				if (accountId != 0) {
					if (account != null)
						currencyId = account.getCurrencyId();

					else if (this.account != null)
						currencyId = this.account.getCurrencyId();

					else
						currencyId = defaultCurrencyId;
				}
				else
					currencyId = this.currencyId;

				currency = database.getCurrencyCode(currencyId);
			}

			if (currency != null) {
				this.currency = currency;
				result = true;
			}

			if (account != null) {

				// carry the unsaved edits over to the freshly loaded account
				if (this.account != null) {
					if (this.account.getDirtyFlags() != 0) {

						if ((this.account.getDirtyFlags() & 4) != 0)
							account.setName(this.account.getName());

						if ((this.account.getDirtyFlags() & 0x80) != 0)
							account.setBalance(this.account.getBalance());

						if ((this.account.getDirtyFlags() & 0x40) != 0)
							account.setOffset(this.account.getOffset());
					}
				}

				this.account = account;
				result = true;
			}

			// cachedVersion advances only when something was loaded. After a database error it
			// stays put, so the next refresh tries again.
			if (result)
				cachedVersion = version;
		}
		catch (DatabaseException e) {
			FileLogger.logException(e);
		}

		return result;
	}

	/**
	 * Fills the input fields from the loaded data
	 */
	void updateFields() {

		// Suppress the text watchers so that filling the fields here is not treated as user input.
		// The currency field has no watcher, so it is set after the flags are cleared.
		ignoreNameChange = true;
		ignoreBalanceChange = true;

		// name
		nameEditText.setText(
				(accountId != 0)
						? ((account != null) ? account.getName() : null)
						: accountName);

		// balance
		balanceEditText.setText(
				(accountId != 0)
						? AmountFormatter.format((account != null) ? account.getBalance() : 0f)
						: balanceText);

		ignoreNameChange = false;
		ignoreBalanceChange = false;

		// currency
		currencyEditText.setText((currency != null) ? currency.label : null);
	}

	/**
	 * Logic when the balance has changed
	 * (via user input)
	 */
	void onBalanceChanged(String text) {

		// existing
		if (accountId != 0) {
			if (account != null) {

				float balance = 0;
				if ((text != null) && (text.length() > 0)) {
					try {
						// Text that cannot be parsed counts as a balance of 0.
						balance = Float.parseFloat(text);
					}
					catch (NumberFormatException e) {}
				}

				account.setBalance(balance);
				// The balance moves by the same amount as the limit. For example, balance 100,
				// limit 50 and input 80 give 100 + (80 - 50) = 130.
				account.setOffset(
						account.getSavedOffset()
								+ (account.getBalance() - account.getSavedBalance()));
			}
		}

		// new
		else
			balanceText = text;
	}

	/**
	 * Logic when the name has changed
	 * (via user input)
	 */
	void onNameChanged(String text) {

		// existing
		if (accountId != 0) {
			if (account != null)
				account.setName(text);
		}

		// new
		else
			accountName = text;
	}

	/**
	 * Launch the currency chooser
	 * @param currencyId The default selection
	 */
	void startCurrencyChooser(int currencyId) {
		Intent intent = new Intent(this, CurrencyChooserActivity.class);
		// The chooser receives the current selection under "a". Its result is read back under "b"
		// in onActivityResult.
		intent.putExtra("a", currencyId);
		openActivityForResult(intent, REQUEST_CURRENCY_ADD);
	}

	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case REQUEST_CURRENCY_ADD:
			if (resultCode == RESULT_OK) {

				// If the extra is missing, the current id is kept and the change branch below is
				// skipped.
				int currencyId =
						intent.getIntExtra(
								"b",
								this.currencyId);
				Preconditions.checkNonNegative(currencyId);

				if (currencyId != this.currencyId) {

					// The old id is kept so the typed balance can be converted. For example,
					// balance 10 at rate 1.5 becomes 15, formatted by AmountFormatter. If the rate
					// lookup fails, the new currency is kept but balanceText stays unconverted.
					int fromCurrencyId = this.currencyId;
					this.currencyId = currencyId;
					Preconditions.checkNonNegative(this.currencyId);
					// Clearing the cached currency makes the next loadAccountData fetch the new
					// one.
					currency = null;

					// convert the balance amount
					float balance = 0;
					if ((balanceText != null) && (balanceText.length() > 0)) {
						try {
							balance = Float.parseFloat(balanceText);
						}
						catch (NumberFormatException e) {}
					}

					try {
						float rate =
								database.calculateRate(
										fromCurrencyId,
										this.currencyId,
										new Date())
										.rate;


						balanceText = AmountFormatter.format(balance * rate);
					}
					catch (DatabaseException e) {
						FileLogger.logException(e);
					}

					// refresh only in these update modes
					switch (getLifecycle().getCurrentState().ordinal()) {
					// Only update modes 2, 3 and 4 (lifecycle CREATED, STARTED, RESUMED) refresh here. In
					// other modes the new currency appears on the next onStart or onResume.
					case 2:
					case 3:
					case 4:
						refresh();
					}
				}
			}
			break;
		case REQUEST_CURRENCY_EDIT:
			if (resultCode == RESULT_OK) {

				// determine the old currency id
				int currencyId = (account != null)
						? account.getCurrencyId()
						: defaultCurrencyId;

				// determine the new currency id
				int newCurrencyId =
						intent.getIntExtra(
								"b",
								currencyId);

				// work to do if there is a currency id change
				if (newCurrencyId != currencyId) {
					currency = null;

					// refresh only in these update modes
					switch (getLifecycle().getCurrentState().ordinal()) {
					case 2:
					case 3:
					case 4:
						refresh();
					}
				}
			}
			break;
		}
	}


	/*==========================*
	 *        UI Events         *
	 *==========================*/

	public void onBackButtonClick(View view) {

		// new account
		if (accountId == 0) {

			// check whether there are any changes
			if (((accountName != null) && (accountName.length() > 0))
					|| ((balanceText != null) && (balanceText.length() > 0) && !balanceText.equals("0"))) {

				// A non-empty name, or a balance other than empty or "0", counts as unsaved input.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.app_name)
						.setIcon(R.mipmap.ic_launcher)
						.setMessage(R.string.save_changes_question)

						.setNeutralButton(
								R.string.cancel,
								null)

						.setNegativeButton(
								R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										setResult(RESULT_CANCELED, null);
										closeScreen();
									}
								})

						.setPositiveButton(
								R.string.save,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {

										// A null result leaves the screen open, because the
										// account could not be built.
										Transaction account = buildAccount();
										if (account != null) {
											Intent intent = new Intent();
											intent.putExtra(ACCOUNT_ID, account.getId());
											setResult(RESULT_OK, intent);
											closeScreen();
										}
									}
								});

				builder.create().show();
			}

			// no changes, simply close screen
			else {
				setResult(RESULT_CANCELED, null);
				closeScreen();
			}
		}
		// existing account
		else {
			// An existing account closes only after saveChanges succeeds. On failure the user
			// stays on the screen.
			if (!saveChanges())
				return;

			closeScreen();
		}
	}

	@Override
	public void onBackPressed() {
		// The system back key takes the same save-or-ask path as the on-screen back button.
		onBackButtonClick(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_editor);


		// load arguments
		accountId = getIntent().getLongExtra(ACCOUNT_ID, 0);
		defaultCurrencyId = getIntent().getIntExtra(DEFAULT_CURRENCY_ID, 0);
		// The caller must pass either an account id or a default currency id.
		Preconditions.checkArgument(
				(accountId != 0) || (defaultCurrencyId != 0));


		// initialise account data
		if (accountId == 0) {

			// restore state
			if (savedInstanceState != null) {
				// Only a new account restores its input from the bundle. An existing account is
				// reloaded from the database.
				accountName = savedInstanceState.getString(ACCOUNT_NAME);
				currencyId = savedInstanceState.getInt(CURRENCY_ID);
				balanceText = savedInstanceState.getString(BALANCE_TEXT);
			}

			// default state
			else
				currencyId = defaultCurrencyId;

			Preconditions.checkNonNegative(currencyId);
		}


		// initialise ui
		titleTextView = findViewById(R.id.aae_title_text_view);
		titleTextView.setText(
				(accountId != 0)
						? R.string.edit_currency_account
						: R.string.create_currency_account);

		deleteButton = findViewById(R.id.aae_delete_button);
		deleteButton.setVisibility((accountId != 0) ? View.VISIBLE : View.GONE);

		nameEditText = findViewById(R.id.aae_name_edit_text);
		nameEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(
					CharSequence s,
					int start,
					int count,
					int after) {}

			@Override
			public void onTextChanged(
					CharSequence s,
					int start,
					int before,
					int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (!ignoreNameChange)
					onNameChanged(s.toString());
			}
		});

		currencyEditText = findViewById(R.id.aae_currency_edit_text);
		currencyEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCurrencyButtonClick(v);
			}
		});

		balanceEditText = findViewById(R.id.aae_balance_edit_text);
		balanceEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(
					CharSequence s,
					int start,
					int count,
					int after) {}

			@Override
			public void onTextChanged(
					CharSequence s,
					int start,
					int before,
					int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (!ignoreBalanceChange)
					onBalanceChanged(s.toString());
			}
		});

		doneButton = findViewById(R.id.aae_done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDoneButtonClick(doneButton);
			}
		});
		// The Done button appears only when creating. An existing account is saved on back
		// instead.
		doneButton.setVisibility((accountId != 0) ? View.GONE : View.VISIBLE);
	}

	/**
	 * An existing account's pending edits are saved first, because its chooser is given only the
	 * account id.
	 */
	public void onCurrencyButtonClick(View view) {

		// existing account
		if (accountId != 0) {

			// save of changes is required before launching
			saveChanges();

			// launch the account currency chooser
			startAccountCurrencyChooser();
		}

		// new account
		else
			startCurrencyChooser(currencyId);
	}

	public void onDeleteButtonClick(View view) {
		if (account != null) {

			// figure out the number of accounts
			int accountCount = 0;
			// If the count query fails, the count stays 0 and the last-account message is shown,
			// so no delete is offered.
			try {
				accountCount = database.getAccountCount();
			}
			catch (DatabaseException e) {
				FileLogger.logException(e);
			}

			// handle rules for a single account
			if (accountCount > 1)
				showDeleteDialog();

			else
				showLastAccountDialog();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onDoneButtonClick(View view) {

		Transaction account = buildAccount();
		if (account != null) {
			Intent intent = new Intent();
			intent.putExtra(ACCOUNT_ID, account.getId());
			setResult(RESULT_OK, intent);
			closeScreen();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing in both onStart and onResume costs little. With an unchanged change count and
		// cached data, nothing loads and the fields are not rewritten.
		refresh();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// An existing account is persisted to the database rather than to the bundle.
		if (accountId != 0)
			saveChanges();

		else {
			outState.putString(ACCOUNT_NAME, accountName);
			outState.putInt(CURRENCY_ID, currencyId);
			outState.putString(BALANCE_TEXT, balanceText);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		refresh();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	/**
	 * Implement the save logic for this activity
	 */
	boolean saveChanges() {

		// Returns true when nothing is dirty or the write succeeded. Returns false when no account
		// is loaded or the database call fails.
		if (account != null) {
			if (account.getDirtyFlags() != 0) {
				try {
					if (database.saveAccountChanges(account)) {
						account.commitChanges();
						return true;
					}

				}
				catch (DatabaseException e) {
					FileLogger.logException(e);
				}
			}
			else
				return true;
		}

		return false;
	}

	/**
	 * Store all the details entered as an account
	 */
	Transaction buildAccount() {

		Preconditions.checkId(accountId);

		Transaction account = null;

		try {
			// determine default values
			int sequence = database.getMaxAccountSequence() + 1;
			int defaultCurrencyId = database.getDefaultCurrencyId();

			// find exchange rate
			FinanceDatabase.Conversion conversion =
					database.calculateRate(
							currencyId,
							defaultCurrencyId,
							new Date());

			// determine the amount
			float balance = 0;
			if ((balanceText != null) && (balanceText.length() > 0)) {
				try {
					balance = Float.parseFloat(balanceText);
				}
				catch (NumberFormatException e) {}
			}

			// create and save the account
			account =
					new Transaction(
							accountName,
							currencyId,
							conversion.rate,
							conversion.date,
							sequence);
			// The typed amount becomes both the opening balance and the limit. Unparsable text
			// counts as 0.
			account.setOffset(balance);
			account.setBalance(balance);
			database.saveAccount(account);
		}
		catch (DatabaseException e) {
			// If the save throws after construction, the unsaved object is still returned to the
			// caller.
			FileLogger.logException(e);
		}

		return account;
	}

	/**
	 * The last account cannot be deleted, so
	 * show an informative message
	 */
	void showLastAccountDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name)
				.setIcon(R.mipmap.ic_launcher)
				.setMessage(R.string.delete_last_account_info)
				.setNeutralButton(R.string.ok, null);

		builder.create().show();
	}

	/**
	 * Display a simple dialog where the user can choose
	 * to delete old record or keep them in the statistics
	 */
	void showDeleteDialog() {

		// retrieve name
		String name = (account.getName() != null)
				? account.getName()
				: "";

		// retrieve format string from resources
		String text = String.format(getString(R.string.delete_account_question), name);

		// build and show dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name)
				.setIcon(R.mipmap.ic_launcher)
				.setMessage(text)

				.setNeutralButton(
						R.string.cancel,
						null)

				.setNegativeButton(
						R.string.delete_completely,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The screen closes only if the database call succeeds.
								try {
									// delete the account, including all the related transactions
									database.markAccountDeleted(account, true);
									closeScreen();
								}
								catch (DatabaseException e) {
									FileLogger.logException(e);
								}
							}
						})

				.setPositiveButton(
						R.string.keep_transactions_in_statistics,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// delete the account, but keep all the related transactions
									database.markAccountDeleted(account, false);
									closeScreen();
								}
								catch (DatabaseException e) {
									FileLogger.logException(e);
								}
							}
						});

		builder.create().show();
	}

	/**
	 * Launch the account currency chooser
	 */
	void startAccountCurrencyChooser() {
		Intent intent = new Intent(this, AccountCurrencyChooserActivity.class);
		intent.putExtra("a", accountId);
		openActivityForResult(intent, REQUEST_CURRENCY_EDIT);
	}


	/*==========================*
	 *     Other Methods        *
	 *==========================*/

	/**
	 * Reloads the data and updates the fields when something was loaded
	 */
	void refresh() {
		// Fields are rewritten only when new data arrived, so in-progress typing is not
		// overwritten on every resume.
		if (loadAccountData())
			updateFields();
	}
}
