/*
 * Drives the main entry screen: an expense or income amount is typed on a keypad, a category is
 * picked from a pager, and an account and currency are chosen before the entry is saved. The typed
 * amount, item type, selected ids and the cached currencies, accounts and categories live in
 * fields. refreshDataIfChanged reads them from the database only when its change counter has moved
 * or the day has rolled over, and updateViews then redraws every widget from those fields. Keypad
 * handlers edit amountInput and call the matching update methods, and saving runs a collapse
 * animation whose end writes the entry and resets the input.
 */
package com.alreren.spender.activity.main;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.R;
import com.alreren.spender.activity.account.AccountEditorActivity;
import com.alreren.spender.activity.billing.BillingActivity;
import com.alreren.spender.activity.categories.CategoriesActivity;
import com.alreren.spender.activity.currency_chooser.CurrencyChooserActivity;
import com.alreren.spender.activity.statistic.StatisticActivity;
import com.alreren.spender.activity.today.TodayActivity;
import com.alreren.spender.activity.transfer.TransferActivity;
import com.alreren.spender.application.Spender;
import com.alreren.spender.utils.AmountFormatter;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.DialogAnimations;
import com.alreren.spender.utils.FontManager;
import com.alreren.spender.utils.NotificationScheduler;
import com.alreren.spender.utils.SoundPlayer;
import com.alreren.spender.view.AutoResizeTextView;
import com.alreren.spender.view.InterceptViewPager;

import app.common.core.activity.HostActivity;
import app.model.DatedCount;
import app.model.Expense;
import app.model.Schedule;
import app.model.Tag;
import app.model.TrackedEntry;
import app.billing.subscription.BillingResult;
import app.billing.subscription.Inventory;
import app.billing.subscription.PriceInfo;
import app.billing.subscription.SubscriptionManager;
import app.database.DatabaseException;
import app.database.FinanceDatabase;
import app.log.FileLogger;
import app.network.SyncManager;
import app.util.Preconditions;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class MainActivity extends HostActivity implements SyncManager.SyncListener, SubscriptionManager.SubscriptionListener {

	/**
	 * Preference key that stays true until the amount currency button is first tapped; while it is
	 * true the button keeps its highlighted style and color.
	 */
	public final static String KEY_FIRST_CLICK = "firstClick";
	/**
	 * Preference key that stays true until the currency info panel has been shown once to a
	 * subscribed user.
	 */
	public final static String KEY_FIRST_CURRENCY_CONTAINER_INFO = "firstCurrencyContainerInfo";

	/**
	 * Request codes passed to openActivityForResult and matched in onActivityResult; request code
	 * 1, also handled there, has no constant here.
	 */
	public final static int TO_CHOOSE_CURRENCY = 2;
	public final static int TO_SUBSCRIPTION = 3;
	public final static int TO_ACCOUNT_EDITOR = 4;
	public final static int TO_TRANSFER = 5;

	/**
	 * 1 selects the income side and every other value the expense side; the getters below and most
	 * update methods branch on it.
	 */
	int itemType;

	/**
	 * Refilled in place by refreshDataIfChanged; the getter and setter pairs below choose one list
	 * and one id by itemType.
	 */
	final ArrayList<TrackedEntry> expenseCategories = new ArrayList<>();
	final ArrayList<TrackedEntry> incomeCategories = new ArrayList<>();
	ArrayList<TrackedEntry> getCurrentCategories(){return itemType == 1 ? incomeCategories : expenseCategories;}
	/**
	 * Kept separately for each side so that switching type keeps each side's choice; 0 means none
	 * chosen yet.
	 */
	long expenseCategoryId, incomeCategoryId;
	long getCurrentCategoryId(){return itemType == 1 ? incomeCategoryId : expenseCategoryId;}
	void setCategoryId(long categoryId){if(itemType == 1) incomeCategoryId = categoryId; else expenseCategoryId = categoryId;}

	/**
	 * Database change counter value at which the cached data was last read; refreshDataIfChanged
	 * compares the current counter against it.
	 */
	int loadedChangeCount;
	/**
	 * True only for a newly created database on the first start of this screen; it enables the
	 * swipe hint in updateCategoryPager and is cleared in onStop.
	 */
	boolean firstLaunch;

	SharedPreferences preferences;
	/**
	 * Calendar day the cached data belongs to; refreshDataIfChanged replaces it when the day
	 * changes.
	 */
	Calendar today;
	SoundPlayer soundPlayer;
	Tag mainCurrency, selectedCurrency;
	DatedCount exchangeRate;
	ArrayList<Tag> otherCurrencies;
	long accountId;
	/**
	 * Typed amount as text, e.g. "12.5"; the keypad handlers keep it below ten characters before
	 * each append and to at most two decimals.
	 */
	StringBuilder amountInput;
	String comment;
	/**
	 * Null means today; getTransactionDate resolves the types.
	 */
	DateSelection dateSelection;
	/**
	 * Set after a successful result for request code 1; it disables input until onPause clears it.
	 */
	boolean purchaseCompleted;

	/**
	 * Page item views keyed by position, filled by registerPageItem and recreated with each pager
	 * rebuild.
	 */
	SparseArray<CategoryPageItemLayout>pageItemLayouts;
	CategoryPageItemLayout checkedPageItem;
	int saveSoundId, tapSoundId;
	/**
	 * Pager page that was current when a category was last tapped; the offset methods compare it
	 * with the current page to pick the collapse target.
	 */
	int lastPageIndex;
	/**
	 * Null until loadTodayTotals runs; getTodayTotal treats null as 0.
	 */
	Float expenseTodayTotal, incomeTodayTotal;
	/**
	 * Final because this same list instance is handed to the accounts adapter in onCreate, so it
	 * is cleared and refilled rather than replaced.
	 */
	final ArrayList<Expense> accounts = new ArrayList<>();
	AnimatorSet collapseAnimator, titleAnimator;

	LinearLayout pagerContainer;
	InterceptViewPager categoryPager;
	FrameLayout amountContainer;
	AutoResizeTextView amountTextView;
	Button amountCurrencyButton;
	TextView currencyRateTextView, amountTypeTextView, hintTextView;
	Button todayButton;
	ImageButton commentButton, saveButton, bannerSyncButton;
	LinearLayout currencyContainer, currencyContainerInfo;
	TextView currencyContainerInfoTextView;
	Button currencyButton0, currencyButton1, currencyButton2, currencyButton3;
	ImageButton currencyButton4;
	RelativeLayout accountsContainer;
	RecyclerView accountsRecyclerView;
	AccountListAdapter accountsAdapter;
	TextView accountTextView;

	/**
	 * Touch times shared by both press listeners to work out how much of the press animation is
	 * left at release.
	 */
	private long touchDownTime = 0;
	private long touchUpTime = 0;
	private long pressAnimationDuration = 80;

	@Override
	public void onStateChanged(SyncManager manager, int syncType) {

	}

	@Override
	public void onSynced(SyncManager manager, Date date) {

	}

	@Override
	public void onFlagsChanged(SyncManager manager, int eventCode) {
		// Either flag bit reloads and redraws. For example, eventCode 0x14 sets both bits, so
		// after the reload the pager is rebuilt and the today button refreshed.
		if((eventCode & 4) != 0 || (eventCode & 0x10) != 0){
			refreshData(true);
			if((eventCode & 4) != 0) updateCategoryPager();
			if((eventCode & 0x10) != 0) updateTodayButton();
		}
	}

	@Override
	public void onStateChanged(final SubscriptionManager subscriptionManager, int oldValue, int newValue) {
		// Banner button visibility follows the subscription state.
		updateBannerSyncButton();
	}

	@Override
	public void onEnabledChanged(final SubscriptionManager subscriptionManager, boolean subscriptionEnabled) {

	}

	/**
	 * Returns the left margin only when the view has LinearLayout parameters; any other parameter
	 * type throws ClassCastException, which is swallowed, giving 0.
	 */
	public int getViewLeftMargin(View view) {
		int result = 0;
		try {
			result = ((LinearLayout.LayoutParams)view.getLayoutParams()).leftMargin;
		} catch (ClassCastException e) { }
		return result;
	}

	/**
	 * Horizontal target for the collapsing amount box. If the pager has moved away from the page
	 * where the category was tapped, the box flies a full width aside: a positive width when
	 * lastPageIndex is the larger page, a negative width otherwise. On the same page both branches
	 * give checked item center minus screen center. For a 1080 pixel screen (center 540) and an
	 * item at x 700 with width 200 (center 800), the result is 260. Both halvings use integer
	 * division.
	 */
	public float computeHorizontalOffset() {
		float result = 0f;
		if (lastPageIndex != categoryPager.getCurrentItem()) {
			if (lastPageIndex > categoryPager.getCurrentItem()) { // go to left page
				result = amountContainer.getWidth();
			} else { // go to right page
				result = -amountContainer.getWidth();
			}
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			float x = size.x / 2; // the screen center
			float checkedX = checkedPageItem.getX() + checkedPageItem.getWidth() / 2; // the checked button center
			if (x < checkedX) result = -(x - checkedX);
			else result = checkedX - x;
		}
		return result;
	}

	/**
	 * Vertical target. When the page has changed, the box moves half the distance between its top
	 * and the pager top. On the same page it moves that full distance, less the pager height, plus
	 * the container's top padding. Example: amount top 300, pager top 900, pager height 500 and
	 * padding 20 give 600 - 500 + 20 = 120.
	 */
	public float computeVerticalOffset() {
		float result = 0f;
		float amountTop = amountContainer.getY();
		float pagerTop = pagerContainer.getY();
		Log.d("paddingTop", pagerContainer.getPaddingTop() + "  " + pagerContainer.getHeight() + "  " + categoryPager.getHeight());
		if (lastPageIndex != categoryPager.getCurrentItem()) {
			result = (pagerTop - amountTop) / 2;
		} else {
			result = (pagerTop - amountTop) - categoryPager.getHeight() + pagerContainer.getPaddingTop();
		}
		return result;
	}

	/**
	 * Parses amountInput as a float; null or empty input gives 0, and text that fails to parse is
	 * logged and also gives 0.
	 */
	float getAmountValue() {
		float value = 0;
		if (amountInput != null && amountInput.length() > 0) {
			try {
				value = Float.parseFloat(amountInput.toString());
			} catch (NumberFormatException e) {
				FileLogger.logException(e);
			}
		}
		return value;
	}

	/**
	 * Null, or any type other than 1 and 2, resolves to the current time from the app calendar;
	 * type 1 subtracts one day from it.
	 */
	Date getTransactionDate() {
		Date result;
		// type 2 carries its own date, type 1 means the day before
		if (dateSelection == null || dateSelection.getType() != 2) {
			Calendar appCalendar = DateUtils.getAppCalendar();
			if (dateSelection != null) {
				if (dateSelection.getType() == 1) appCalendar.add(Calendar.DAY_OF_MONTH, -1);
			}
			result = appCalendar.getTime();
		} else {
			result = dateSelection.getDate();
		}
		return result;
	}

	/**
	 * Picks the total for the current side.
	 */
	float getTodayTotal() {
		Float value = itemType == 1 ? incomeTodayTotal : expenseTodayTotal;
		return value != null ? value : 0;
	}

	boolean isFirstClick(){
		return preferences.getBoolean(KEY_FIRST_CLICK, true);
	}

	boolean isFirstCurrencyInfo() {
		return preferences.getBoolean(KEY_FIRST_CURRENCY_CONTAINER_INFO, true);
	}

	/**
	 * Input works only while the screen is started or resumed and not right after a completed
	 * purchase. purchaseCompleted is cleared again in onPause.
	 */
	boolean isInputEnabled() {
		return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && !purchaseCompleted;
	}

	/**
	 * Requires a selected currency and passes its index under extra b.
	 */
	void openAccountEditor() {
		Preconditions.checkNotNull(selectedCurrency);
		Intent intent = new Intent(this, AccountEditorActivity.class);
		intent.putExtra("b", selectedCurrency.index);
		openActivityForResult(intent, TO_ACCOUNT_EDITOR);
	}

	/**
	 * Requires a selected currency, though only accountId is passed, under extra ak.
	 */
	void openTransfer() {
		Preconditions.checkNotNull(selectedCurrency);
		Intent intent = new Intent(this, TransferActivity.class);
		intent.putExtra("ak", accountId);
		openActivityForResult(intent, TO_TRANSFER);
	}

	/**
	 * The pager container's alpha is set to zero at once and then faded back in over 300 ms;
	 * updateCategoryPager is attached as the end action of the zero-length fade-out.
	 */
	void animateTypeSwitch(){
		AnimatorSet fadeOut = new AnimatorSet();
		fadeOut.playTogether(
				ObjectAnimator.ofFloat(pagerContainer, View.ALPHA, 1f, 0f)
		);
		fadeOut.setDuration(0).start();
		fadeOut.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				updateCategoryPager();
			}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});

		AnimatorSet fadeIn = new AnimatorSet();
		fadeIn.playTogether(
				ObjectAnimator.ofFloat(pagerContainer, View.ALPHA, 0f, 1f)
		);
		fadeIn.setStartDelay(0);
		fadeIn.setDuration(300).start();
	}

	/**
	 * Builds a Schedule carrying two rates read for the transaction date. budgetRate is the app
	 * currency rate for the selected currency, and accountRate is the conversion from the selected
	 * currency to the account's currency. The amount is parsed again from amountInput, with empty
	 * input giving 0. The sequence is one more than the current maximum. Any exception, including
	 * parse or database failures, is logged and not rethrown, so callers continue as if the entry
	 * was saved.
	 */
	void saveTransaction(TrackedEntry category, Expense account) {
		Preconditions.checkNotNull(category);
		Preconditions.checkNotNull(account);

		try {
			Date date = getTransactionDate();

			int currencyId = database.getSelectedCurrencyId();
			DatedCount budgetRate = database.getAppCurrencyRate(currencyId, date);
			FinanceDatabase.Conversion accountRate = database.calculateRate(currencyId, account.currencyId, date);

			Schedule schedule = new Schedule(
					0,
					itemType,
					category.getId(),
					account.rowId,
					0,
					amountInput == null || amountInput.length() == 0 ? 0f : Float.parseFloat(amountInput.toString()),
					date,
					currencyId,
					budgetRate.rate,
					budgetRate.precision,
					accountRate.rate,
					accountRate.precision,
					comment,
					database.getMaxItemSequence() + 1
					);

			// Replaces the account given to the constructor with the screen's current accountId.
			schedule.setAccountId(accountId);
			database.addTransaction(schedule);
		} catch (Exception e) {
			FileLogger.logException(e);
		}
	}

	/**
	 * Marks the current account in the list before the panel is shown and animated in over 300 ms.
	 */
	void showAccountsList() {
		selectAccountInList();
		accountsContainer.setVisibility(View.VISIBLE);
		DialogAnimations.animateDialogEnter(
				findViewById(R.id.am_accounts_list_container),
				300, null);
	}

	/**
	 * Two animations start together. The amount box shrinks to a tenth, fades and flies to the
	 * computed offsets over 400 ms, while the type label fades in after a 400 ms delay. Window
	 * touches are blocked with FLAG_NOT_TOUCHABLE until the collapse ends or is cancelled, so the
	 * input cannot change while the entry is pending. The offsets are read while the box is still
	 * at rest.
	 */
	void animateSaveTransaction(final TrackedEntry category, final Expense account, final Expense account2) {
		Preconditions.checkNotNull(category);
		Preconditions.checkNotNull(account);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		amountCurrencyButton.setVisibility(View.INVISIBLE);
		amountTypeTextView.setVisibility(View.VISIBLE);
		amountTypeTextView.setAlpha(0f);

		final float targetX = computeHorizontalOffset();
		final float startX = amountContainer.getX();
		// Translation starts from the box's x less its left margin, while startX keeps the raw x
		// that is used to put the box back afterwards.
		final float fromX = amountContainer.getX() - getViewLeftMargin(amountContainer);

		final float targetY = computeVerticalOffset();
		final float startY = amountContainer.getY();

		titleAnimator = new AnimatorSet();
		titleAnimator.playTogether(
				ObjectAnimator.ofFloat(amountTypeTextView, View.ALPHA, 0f, 1f)
		);
		titleAnimator.setStartDelay(400);
		titleAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				amountTypeTextView.setAlpha(1f);
				titleAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				amountTypeTextView.setAlpha(1f);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		titleAnimator.setDuration(300).start();

		collapseAnimator = new AnimatorSet();
		collapseAnimator.playTogether(
				ObjectAnimator.ofFloat(amountContainer, View.SCALE_X, 1f, 0.1f),
				ObjectAnimator.ofFloat(amountContainer, View.SCALE_Y, 1f, 0.1f),
				ObjectAnimator.ofFloat(saveButton, View.ALPHA, 1f, 0f),
				ObjectAnimator.ofFloat(commentButton, View.ALPHA, 1f, 0f),
				ObjectAnimator.ofFloat(amountContainer, View.ALPHA, 1f, 0f),
				ObjectAnimator.ofFloat(amountContainer, View.TRANSLATION_X, fromX, targetX),
				ObjectAnimator.ofFloat(amountContainer, View.TRANSLATION_Y, startY, targetY)
		);

		collapseAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The entry is written only now, after the animation. Accounts and today's totals
				// are then reloaded so balances and the today button include it, the input,
				// comment and date choice are cleared, and every animated property is restored for
				// the next entry.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				try {
					saveTransaction(category, account);
					loadAccounts();
					loadTodayTotals();
					amountInput.setLength(0);
					comment = null;
					dateSelection = null;
					amountContainer.setX(startX);
					amountContainer.setY(startY);
					amountContainer.setScaleX(1f);
					amountContainer.setScaleY(1f);
					amountContainer.setAlpha(1f);
					amountTextView.setAlpha(1f);
					saveButton.setAlpha(1f);
					commentButton.setAlpha(1f);
					updateAccountName();
					updateAmountText();
				} catch (DatabaseException e) {
					FileLogger.logException(e);
				}
				updateHintText();
				updateCommentButton();
				updateBannerSyncButton();
				animateTodayButton();
				updateSaveButton();
				notifyDataChanged();
			}

			// Cancelling re-enables touches and restores some alphas, but it saves nothing and
			// leaves the amount box's scale and position as they were.
			@Override
			public void onAnimationCancel(Animator animation) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				amountTextView.setAlpha(1f);
				accountsContainer.setAlpha(1f);
				saveButton.setAlpha(1f);
				commentButton.setAlpha(1f);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		collapseAnimator.setDuration(400).start();
		// Pulses the checked category tile alongside the collapse; checkedPageItem comes from a
		// tap or from registerPageItem.
		checkedPageItem.animatePulse();
	}

	/**
	 * Each button slides out 50 ms after the previous one, so button 4, starting at 200 ms,
	 * finishes last. Only its end hides the container and runs onLastHidingEnd, which may be null.
	 */
	void hideCurrencyButtons(final Runnable onLastHidingEnd) {
		final View[] currencyButtons = new View[]{
				currencyButton0,
				currencyButton1,
				currencyButton2,
				currencyButton3,
				currencyButton4};
		for (int i = 0; i < currencyButtons.length; i++) {
			final View target = currencyButtons[i];
			Animation hideAnimation = AnimationUtils.loadAnimation(this, R.anim.translate_out_currency_button);
			hideAnimation.setStartOffset(i * 50);
			hideAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					target.setVisibility(View.INVISIBLE);
					if (target == currencyButton4) {
						currencyContainer.setVisibility(View.INVISIBLE);
						if (onLastHidingEnd != null) onLastHidingEnd.run();
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			target.startAnimation(hideAnimation);
		}
	}

	/**
	 * Replaces the cached accounts in place; a null result leaves the list empty.
	 */
	void loadAccounts() throws DatabaseException {
		ArrayList<Expense> loadedAccounts = database.getAccountSummaries();
		accounts.clear();
		if (loadedAccounts != null) accounts.addAll(loadedAccounts);
	}

	/**
	 * A position inside the list selects that account and closes the panel; positions past the end
	 * are extra rows. Without a subscription, billing opens with action 4 unless the account count
	 * is 0; a failed count leaves -1, which also opens billing. Otherwise, the row right after the
	 * accounts opens a transfer when more than one account exists, and any other row opens the
	 * account editor. Example: three accounts and a subscription, position 3 opens a transfer and
	 * position 4 the editor.
	 */
	void onAccountSelected(int position) {
		if(position < accounts.size()){
			accountId = accounts.get(position).rowId;
			updateAccountName();
			selectAccountInList();
			hideAccountsList(true);
		} else {
			int accountCount = -1;
			try {
				accountCount = database.getAccountCount();
			} catch (DatabaseException e) { FileLogger.logException(e); }
			if(!subscriptionManager.getEnabled() && accountCount != 0) openBilling(4);
			else if(position == accounts.size() && accountCount > 1) openTransfer();
			else openAccountEditor();
		}
	}

	void selectAccountInList() {
		accountsAdapter.setSelectedId(accountId);
	}

	/**
	 * Looks up the title by accountId; an id missing from the list shows an empty name.
	 */
	void updateAccountName() {
		Expense selectedAccount = null;
		for (Expense account : accounts) {
			if (account.rowId == accountId) {
				selectedAccount = account;
				break;
			}
		}
		accountTextView.setText(selectedAccount != null ? selectedAccount.title : "");
	}

	void reloadData(){
		refreshData(false);
	}

	/**
	 * The button shows the selected currency code only while input is typed and both currencies
	 * are loaded. Once the first tap is done, its text is gray for the main currency and the
	 * side's color otherwise. Before that, the highlighted style from
	 * setAmountCurrencyButtonSelected is left as it is.
	 */
	void updateAmountCurrencyButton(){
		if (amountInput != null && amountInput.length() > 0
				&& mainCurrency != null
				&& selectedCurrency != null && selectedCurrency != null) {
			amountCurrencyButton.setText(selectedCurrency.code);
			if (!isFirstClick()) {
				amountCurrencyButton.setTextColor(ContextCompat.getColor(this,
						selectedCurrency.index == mainCurrency.index ?
								R.color.text_light_light_gray :
								itemType == 1 ?
										R.color.income_color :
										R.color.expense_color));
			}
			amountCurrencyButton.setVisibility(View.VISIBLE);
		} else {
			amountCurrencyButton.setVisibility(View.INVISIBLE);
		}
	}

	void setAmountCurrencyButtonNormal(){
		amountCurrencyButton.setTextColor(ContextCompat.getColor(this, R.color.text_light_light_gray));
		amountCurrencyButton.setBackgroundResource(R.drawable.button_amount_currency_background);
	}

	void setAmountCurrencyButtonSelected() {
		amountCurrencyButton.setTextColor(ContextCompat.getColor(this, R.color.white_color));
		amountCurrencyButton.setBackgroundResource(R.drawable.button_amount_currency_background_gray);
	}

	/**
	 * For subscribers the info text names the main currency. The panel is shown only the first
	 * time, and the preference is flipped so later calls hide it. Without a subscription the panel
	 * is always hidden.
	 */
	void updateCurrencyInfo() {
		if(subscriptionManager.getEnabled()) {
			String name = mainCurrency != null ? mainCurrency.code : "";
			String text = String.format(getString(R.string.all_transactions_will_be_displayed_in_main_app_currency), name);
			currencyContainerInfoTextView.setText(text);
			if (isFirstCurrencyInfo()) {
				currencyContainerInfo.setVisibility(View.VISIBLE);
				setFirstCurrencyInfo(false);
				return;
			}
		}
		currencyContainerInfo.setVisibility(View.INVISIBLE);
	}

	/**
	 * Needs at least three other currencies. Button 0 shows the main currency and buttons 1 to 3
	 * the first three others; the one matching the selected currency takes the side's color. With
	 * fewer currencies, the buttons keep their previous text.
	 */
	void updateCurrencyButtons(){
		updateCurrencyInfo();
		if(mainCurrency != null && selectedCurrency != null && otherCurrencies != null && otherCurrencies.size() >= 3){
			int colorResId = itemType == 1 ? R.color.income_color : R.color.expense_color;
			currencyButton0.setTextColor(ContextCompat.getColor(this, mainCurrency.index == selectedCurrency.index ? colorResId : R.color.text_light_light_gray));
			currencyButton0.setText(mainCurrency.code);
			currencyButton1.setTextColor(ContextCompat.getColor(this, otherCurrencies.get(0).index == selectedCurrency.index ? colorResId : R.color.text_light_light_gray));
			currencyButton1.setText(otherCurrencies.get(0).code);
			currencyButton2.setTextColor(ContextCompat.getColor(this, otherCurrencies.get(1).index == selectedCurrency.index ? colorResId : R.color.text_light_light_gray));
			currencyButton2.setText(otherCurrencies.get(1).code);
			currencyButton3.setTextColor(ContextCompat.getColor(this, otherCurrencies.get(2).index == selectedCurrency.index ? colorResId : R.color.text_light_light_gray));
			currencyButton3.setText(otherCurrencies.get(2).code);
		}
	}

	/**
	 * Mirrors hideCurrencyButtons: the container is shown first, then each button slides in 50 ms
	 * after the previous one.
	 */
	void showCurrencyButtons() {
		currencyContainer.setVisibility(View.VISIBLE);
		View[] currencyButtons = new View[]{
				currencyButton0,
				currencyButton1,
				currencyButton2,
				currencyButton3,
				currencyButton4};
		for (int i = 0; i < currencyButtons.length; i++) {
			View target = currencyButtons[i];
			target.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.translate_in_currency_button);
			animation.setStartOffset(i * 50);
			target.startAnimation(animation);
		}
	}

	/**
	 * Returns true only when it reloaded. Everything is read into locals first and copied to the
	 * fields at the end. An exception while reading therefore leaves the cached currencies,
	 * accounts and categories as they were, and the method returns false.
	 */
	boolean refreshDataIfChanged() {
		int changeCount = database.getChangeCount();
		// Compares year, month and day in the default time zone.
		Calendar now = new GregorianCalendar();
		boolean isDateChanged = !(today.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& today.get(Calendar.MONTH) == now.get(Calendar.MONTH)
				&& today.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH));
		if (isDateChanged) today = new GregorianCalendar();
		Log.d("isDateChanged", isDateChanged + " " + changeCount + "  " + loadedChangeCount + "   " + (changeCount > loadedChangeCount));
		// Reload happens when the database change counter has moved past loadedChangeCount or the calendar
		// day has rolled over. Otherwise nothing is read and false is returned.
		if (changeCount > loadedChangeCount || isDateChanged) {
			try {
				Tag mainCurrency = database.getDefaultCurrency();
				Tag selectedCurrency = database.getSelectedCurrency();
				DatedCount budgetRate = database.getAppCurrencyRate(selectedCurrency.index, getTransactionDate());
				ArrayList<Tag> currencies = database.getUserCurrencies();
				ArrayList<Expense> accounts = database.getAccountSummaries();
				// Keeps the previous account if it still exists, otherwise takes the first
				// account; the id is 0 when there are none.
				long accountId = 0;
				if (accounts != null && accounts.size() > 0) {
					accountId = accounts.get(0).rowId;
					for (Expense account : accounts) {
						if (account.rowId == this.accountId) {
							accountId = account.rowId;
							break;
						}
					}
				}
				// Expense choice: a previous id that is still present is kept. Otherwise the
				// second category is picked when there are at least two, else the first. For a
				// newly created database with no previous choice, this is overridden to the third
				// category when more than two exist, else the second. Example: five categories,
				// new database and no prior choice pick index 2.
				long expenseCategoryId = 0;
				ArrayList<TrackedEntry> expenseCategories = database.getCategories(0);
				if (expenseCategories != null && expenseCategories.size() > 0) {
					long nearestExpenseCategoryId = 0;
					if (this.expenseCategoryId != 0) {
						for (TrackedEntry expenseCategory : expenseCategories) {
							if (expenseCategory.getId() == this.expenseCategoryId) {
								nearestExpenseCategoryId = this.expenseCategoryId;
								break;
							}
						}
					}
					if (nearestExpenseCategoryId == 0) {
						nearestExpenseCategoryId = expenseCategories.size() > 1 ? expenseCategories.get(1).getId() : expenseCategories.get(0).getId();
					}
					if (this.expenseCategoryId == 0 && database.isNewlyCreated() && expenseCategories.size() > 1) {
						nearestExpenseCategoryId = expenseCategories.size() > 2 ? expenseCategories.get(2).getId() : expenseCategories.get(1).getId();
					}
					expenseCategoryId = nearestExpenseCategoryId;
				}

				// Income follows the same rule shifted by one. The fallback is the first category,
				// and a newly created database with no previous choice and at least two categories
				// picks the second.
				long incomeCategoryId = 0;
				ArrayList<TrackedEntry> incomeCategories = database.getCategories(1);
				if (incomeCategories != null && incomeCategories.size() > 0) {
					long nearestIncomeCategoryId = 0;
					if (this.incomeCategoryId != 0) {
						for (TrackedEntry incomeCategory : incomeCategories) {
							if (incomeCategory.getId() == this.incomeCategoryId) {
								nearestIncomeCategoryId = this.incomeCategoryId;
								break;
							}
						}
					}
					if (nearestIncomeCategoryId == 0) {
						nearestIncomeCategoryId = incomeCategories.get(0).getId();
					}
					if (this.incomeCategoryId == 0 && database.isNewlyCreated() && incomeCategories.size() > 1) {
						nearestIncomeCategoryId = incomeCategories.get(1).getId();
					}
					incomeCategoryId = nearestIncomeCategoryId;
				}

				// Writes today's totals to their fields directly, before the other fields are
				// copied.
				loadTodayTotals();
				this.mainCurrency = mainCurrency;
				this.selectedCurrency = selectedCurrency;
				exchangeRate = budgetRate;
				otherCurrencies = currencies;
				this.accountId = accountId;
				this.accounts.clear();
				if (accounts != null)
					this.accounts.addAll(accounts);
				this.expenseCategories.clear();
				if (expenseCategories != null)
					this.expenseCategories.addAll(expenseCategories);
				this.incomeCategories.clear();
				if (incomeCategories != null)
					this.incomeCategories.addAll(incomeCategories);
				this.expenseCategoryId = expenseCategoryId;
				this.incomeCategoryId = incomeCategoryId;
				// loadedChangeCount only moves forward. A refresh caused only by a date change leaves it
				// unchanged.
				if (changeCount > loadedChangeCount) loadedChangeCount = changeCount;
				return true;
			} catch (Exception e) {
				FileLogger.logException(e);
			}
		}
		return false;
	}

	/**
	 * Rebuilds the pager from scratch on each call. When a pager exists and the category list is
	 * null or empty, an alert is shown and the adapter is cleared instead. Otherwise the old pager
	 * is removed and a new one with id 1 fills the container. On first launch a layout listener
	 * fake-drags it by a tenth of its width as a swipe hint, and the first intercepted touch ends
	 * the drag, scrolls back to page 0 and stops intercepting. Later starts jump straight to the
	 * page holding the current category.
	 */
	void updateCategoryPager() {
		ArrayList<TrackedEntry> categories = getCurrentCategories();
		if((categoryPager != null && categories == null) || (categoryPager != null && categories.size() == 0)){
			new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setIcon(R.mipmap.ic_launcher)
					.setMessage((categoryPager != null && categories == null ? "Categories is null" : "Categories size is 0"))
					.setNegativeButton(R.string.ok, null)
					.create().show();
			categoryPager.setAdapter(null);
			return;
		}

		// Sized to the category count; registerPageItem fills it as page items register.
		pageItemLayouts = new SparseArray<>(categories != null ? categories.size() : 0);

		if (categoryPager != null && categoryPager.isFakeDragging()) categoryPager.endFakeDrag();
		pagerContainer.removeAllViews();

		categoryPager = new InterceptViewPager(this);
		categoryPager.setId(1);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		categoryPager.setLayoutParams(layoutParams);

		if (firstLaunch) {
			categoryPager.setShouldInterceptTouchEvent(true);
			categoryPager.setOnInterceptTouchEventListener(new InterceptViewPager.InterceptTouchListener() {
				@Override
				public boolean intercept(MotionEvent event) {
					// Returns true only when a fake drag was running, so that first touch is
					// consumed by ending the hint rather than scrolling the pager.
					if (firstLaunch) firstLaunch = false;
					boolean wasFakeDragging = false;
					if (categoryPager.isFakeDragging()) {
						wasFakeDragging = true;
						categoryPager.endFakeDrag();
						categoryPager.setCurrentItem(0, true);
						categoryPager.setShouldInterceptTouchEvent(false);
					}
					return wasFakeDragging;
				}
			});
			categoryPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					if (firstLaunch && !categoryPager.isFakeDragging()) {
						categoryPager.beginFakeDrag();
						// If the fake drag throws, it is ended so the pager does not stay in a
						// dragging state.
						try {
							categoryPager.fakeDragBy(-(categoryPager.getWidth() / 10));
						} catch (Exception e) {
							categoryPager.endFakeDrag();
						}
					}
				}
			});
		}

		pagerContainer.addView(categoryPager);
		categoryPager.setAdapter(new CategoryPagerAdapter(categories, getSupportFragmentManager()));
		// At five categories per page, index 7 lands on page 1 (7 / 5); the jump is not animated.
		if (!firstLaunch) {
			long currentId = getCurrentCategoryId();
			int currentIndex = -1;
			for (int i = 0; i < categories.size(); i++) {
				TrackedEntry item = categories.get(i);
				if (item.getId() == currentId) {
					currentIndex = i;
					break;
				}
			}
			if (currentIndex != -1) {
				// five categories per page
				int page = currentIndex / 5;
				categoryPager.setOffscreenPageLimit(categoryPager.getPageMargin() * page);
				categoryPager.setCurrentItem(page, false);
			}
		}
	}

	/**
	 * With animation, the container is hidden when the exit animation ends; without it, at once.
	 * In both cases only a visible container is changed.
	 */
	void hideAccountsList(boolean animate){
		if (animate)
			DialogAnimations.animateDialogExit(
					findViewById(R.id.am_accounts_list_container),
					300, new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							if (accountsContainer.getVisibility() == View.VISIBLE)
								accountsContainer.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
		else if (accountsContainer.getVisibility() == View.VISIBLE)
			accountsContainer.setVisibility(View.INVISIBLE);
	}

	/**
	 * commit writes the preference synchronously; its result is ignored.
	 */
	void setFirstClick(boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(KEY_FIRST_CLICK, value);
		editor.commit();
	}

	void setFirstCurrencyInfo(boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(KEY_FIRST_CURRENCY_CONTAINER_INFO, value);
		editor.commit();
	}

	/**
	 * The type label serves as the placeholder while nothing is typed.
	 */
	void updateAmountHint() {
		amountTypeTextView.setVisibility(amountInput == null || amountInput.length() == 0 ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Resizes and lays out the text after every change so long amounts shrink to fit; the rate
	 * line is refreshed with it.
	 */
	void updateAmountText() {
		if (amountInput == null || amountInput.length() == 0) {
			amountTextView.setText(null);
			amountTextView.setVisibility(View.INVISIBLE);
		} else {
			amountTextView.setText(amountInput);
			amountTextView.resizeText();
			amountTextView.forceLayout();
			amountTextView.requestLayout();
			amountTextView.setVisibility(View.VISIBLE);
		}
		updateCurrencyRateText();
	}

	/**
	 * Shown only to subscribers when the selected currency differs from the main one and input is
	 * typed. It shows the amount times the cached rate with at most two decimals; for example, 10
	 * at rate 0.5 shows "5" followed by the main currency code.
	 */
	void updateCurrencyRateText() {
		if(subscriptionManager.getEnabled() && exchangeRate != null && mainCurrency != null && selectedCurrency != null && mainCurrency.index != selectedCurrency.index
				&& amountInput != null && amountInput.length() > 0){
			DecimalFormat decimalFormat = new DecimalFormat("#.##");
			String transferredValue = decimalFormat.format(getAmountValue() * exchangeRate.rate);
			currencyRateTextView.setText(String.format("%s %s", transferredValue, mainCurrency.code));
			currencyRateTextView.setVisibility(View.VISIBLE);
		} else if(currencyRateTextView.getVisibility() == View.VISIBLE){
			currencyRateTextView.setText(null);
			currencyRateTextView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The banner is visible only to non-subscribers.
	 */
	void updateBannerSyncButton() {
		bannerSyncButton.setVisibility(!subscriptionManager.getEnabled() ? View.VISIBLE : View.INVISIBLE);
	}

	void updateTypeLabels(){
		amountTextView.setTextColor(ContextCompat.getColor(this,
				itemType == 1 ? R.color.income_color : R.color.expense_color));
		amountTypeTextView.setTextColor(ContextCompat.getColor(this,
				itemType != 1 ? R.color.expense_color : R.color.income_color));
		amountTypeTextView.setText(itemType == 1 ? R.string.income : R.string.expense);
	}

	/**
	 * Without animation, the default window transition is suppressed.
	 */
	void openStatistic(boolean animated) {
		if(animated) openActivity(new Intent(this, StatisticActivity.class));
		else{
			startActivity(new Intent(this, StatisticActivity.class));
			overridePendingTransition(0, 0);
		}
	}

	void openCurrencyChooser() {
		Preconditions.checkNotNull(selectedCurrency);
		Intent intent = new Intent(this, CurrencyChooserActivity.class);
		intent.putExtra("a", selectedCurrency.index);
		openActivityForResult(intent, TO_CHOOSE_CURRENCY);
	}

	/**
	 * The action value says which feature led to billing; callers here pass 0, 2 or 4.
	 */
	void openBilling(int action) {
		Intent intent = new Intent(this, BillingActivity.class);
		intent.putExtra("a", action);
		openActivityForResult(intent, TO_SUBSCRIPTION);
	}

	void openCategories() {
		Intent intent = new Intent(this, CategoriesActivity.class);
		intent.putExtra("itemType", itemType);
		openActivity(intent);
	}

	/**
	 * Save and comment buttons appear only for a positive amount; "0." parses to 0 and keeps them
	 * hidden.
	 */
	void updateSaveButton() {
		saveButton.setVisibility(amountInput != null && amountInput.length() > 0 && getAmountValue() > 0 ? View.VISIBLE : View.INVISIBLE);
		saveButton.setImageResource(itemType == 1 ? R.drawable.save_button_green : R.drawable.save_button_red);
	}

	void updateCommentButton() {
		commentButton.setVisibility(amountInput != null && amountInput.length() > 0 && getAmountValue() > 0 ? View.VISIBLE : View.INVISIBLE);

		// The comment icon takes the side's color when there is comment text or a date choice
		// other than type 0.
		boolean alreadyHasComment = (comment != null && comment.length() > 0)
				|| (dateSelection != null && dateSelection.getType() != 0);
		commentButton.setImageResource(alreadyHasComment ? itemType == 1 ? R.drawable.comment_button_green : R.drawable.comment_button_red : R.drawable.comment_button);
	}

	/**
	 * The switch hint shows while its setting is on and nothing is typed; switchItemType turns the
	 * setting off.
	 */
	void updateHintText() {
		hintTextView.setVisibility(settings.isItemTypeHintVisible()
				&& (amountInput == null || amountInput.length() == 0) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Reads today's totals for both sides, 0 for expense and 1 for income.
	 */
	void loadTodayTotals() throws DatabaseException {
		Calendar now = new GregorianCalendar(TimeZone.getDefault());
		now.setTime(new Date());
		Calendar day = new GregorianCalendar();
		day.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		Date date = day.getTime();
		expenseTodayTotal = database.getTotal(0, date);
		incomeTodayTotal = database.getTotal(1, date);
	}

	/**
	 * Same fade pattern as animateTypeSwitch, with updateTodayButton as the end action.
	 */
	void animateTodayButton() {
		AnimatorSet fadeOut = new AnimatorSet();
		fadeOut.playTogether(
				ObjectAnimator.ofFloat(todayButton, View.ALPHA, 1f, 0f)
		);
		fadeOut.setDuration(0).start();
		fadeOut.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				updateTodayButton();
			}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});

		AnimatorSet fadeIn = new AnimatorSet();
		fadeIn.playTogether(
				ObjectAnimator.ofFloat(todayButton, View.ALPHA, 0f, 1f)
		);
		fadeIn.setStartDelay(0);
		fadeIn.setDuration(300).start();
	}

	/**
	 * The button is hidden while a nonzero amount is typed. Its label is today's total for the
	 * side in bold, and the color list gives a darker shade while pressed.
	 */
	void updateTodayButton() {
		todayButton.setVisibility(amountInput != null && amountInput.length() != 0 && getAmountValue() != 0 ? View.INVISIBLE : View.VISIBLE);
		if (todayButton.getVisibility() == View.VISIBLE) {
			Spanned text = Html.fromHtml(getResources().getString(R.string.today) + ": <b>"
					+ AmountFormatter.format(getTodayTotal()) + "</b>");
			ColorStateList colors = new ColorStateList(new int[][]{{android.R.attr.state_pressed}, new int[0]},
					new int[]{ContextCompat.getColor(this,
							itemType == 1 ? R.color.income_color_pressed_dark : R.color.expense_color_pressed_dark),
							ContextCompat.getColor(this,
							itemType == 1 ? R.color.income_color : R.color.expense_color)});
			todayButton.setTextColor(colors);
			todayButton.setText(text);
		}
	}

	/**
	 * force redraws even when nothing was reloaded.
	 */
	void refreshData(boolean force) {
		if (refreshDataIfChanged() || force) updateViews();
	}

	/**
	 * Redraws every widget from the cached fields; the currency buttons are refreshed only while
	 * their container is open.
	 */
	void updateViews() {
		selectAccountInList();
		updateAccountName();
		updateCategoryPager();
		updateTypeLabels();
		updateAmountText();
		updateAmountHint();
		updateAmountCurrencyButton();
		updateHintText();
		updateCommentButton();
		updateBannerSyncButton();
		updateTodayButton();
		updateSaveButton();
		if (currencyContainer.getVisibility() == View.VISIBLE) updateCurrencyButtons();
	}

	/**
	 * Toggles between 0 and 1. Switching also turns off the hint setting, and the pager is rebuilt
	 * through animateTypeSwitch.
	 */
	void switchItemType() {
		itemType = itemType == 1 ? 0 : 1;
		if (settings.isItemTypeHintVisible()) settings.setItemTypeHintVisible(false);
		updateTypeLabels();
		updateAmountText();
		updateAmountHint();
		updateAmountCurrencyButton();
		updateHintText();
		animateTypeSwitch();
		updateCommentButton();
		updateSaveButton();
		animateTodayButton();
	}

	/**
	 * Called as page items are created; the checked one becomes checkedPageItem, which the save
	 * animation pulses.
	 */
	public void registerPageItem(CategoryPageItemLayout itemLayout) {
		Log.d("registerVisible", "registerVisible " + itemLayout.getId());
		if (itemLayout.getChecked()) checkedPageItem = itemLayout;
		pageItemLayouts.put(itemLayout.getPosition(), itemLayout);
	}

	/**
	 * Stores the monthly and yearly prices in the subscription manager when the inventory has
	 * them.
	 */
	@Override
	protected void onInventoryLoaded(BillingResult result, Inventory inventory) {
		super.onInventoryLoaded(result, inventory);
		if (inventory != null) {
			PriceInfo monthlyPrice = inventory.getSkuDetails("com.alreren.spender.premium_features_month");
			if (monthlyPrice != null)
				subscriptionManager.setMonthlyPrice(monthlyPrice.getPrice());

			PriceInfo yearlyPrice = inventory.getSkuDetails("com.alreren.spender.premium_features_year");
			if (yearlyPrice != null)
				subscriptionManager.setYearlyPrice(yearlyPrice.getPrice());
		}
	}

	/**
	 * Accounts are for subscribers; others go to billing with action 4.
	 */
	public void onAccountButtonClick(View view) {
		if (subscriptionManager.getEnabled()) showAccountsList();
		else openBilling(4);
	}

	public void onAccountsContainerClick(View view) {
		hideAccountsList(true);
	}

	/**
	 * Code 1 sets purchaseCompleted, which disables input until onPause, and an extra b of 1 opens
	 * statistics without animation. A chosen currency with a nonzero id under b is selected in the
	 * database, and the following onStart and onResume reload the data. Account editor results set
	 * accountId from extra a.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				purchaseCompleted = true;
				if ((data != null ? data.getIntExtra("b", 0) : 0) == 1) openStatistic(false);
			}
		} else if (requestCode == TO_CHOOSE_CURRENCY) {
			if (resultCode == RESULT_OK && data != null) {
				int currencyId = data.getIntExtra("b", 0);
				if (currencyId != 0) {
					try {
						database.selectCurrency(currencyId, false);
					} catch (DatabaseException e) {
						FileLogger.logException(e);
					}
				}
			}
			if (subscriptionManager.getEnabled()) currencyContainer.setVisibility(View.INVISIBLE);
		} else if (requestCode == TO_SUBSCRIPTION) {
			if (subscriptionManager.getEnabled()) currencyContainer.setVisibility(View.INVISIBLE);
		} else if (requestCode == TO_ACCOUNT_EDITOR) {
			if (resultCode == RESULT_OK && data != null) accountId = data.getLongExtra("a", 0L);
		}
	}

	/**
	 * The first tap takes the button out of its highlighted style for good.
	 */
	public void onAmountCurrencyButtonClick(View view) {
		if (isFirstClick()) {
			setAmountCurrencyButtonNormal();
			setFirstClick(false);
		}
		if (mainCurrency != null && otherCurrencies != null && otherCurrencies.size() >= 3) {
			updateCurrencyButtons();
			showCurrencyButtons();
		}
	}

	public void onAmountTextViewClick(View view) {}

	public void onAmountTypeTextViewClick(View view) {}

	@Override
	public void onBackPressed() {
		// Back closes the accounts list first, then the currency buttons, and only then leaves the
		// screen.
		if (accountsContainer.getVisibility() == View.VISIBLE) hideAccountsList(true);
		else if (currencyContainer.getVisibility() == View.VISIBLE) hideCurrencyButtons(null);
		else super.onBackPressed();
	}

	/**
	 * Removes the last typed character and refreshes the same widgets the keypad does.
	 */
	public void onBackspaceButtonClick(View view) {
		if (isInputEnabled()) {
			soundPlayer.playSound(this, tapSoundId);
			if (amountInput.length() > 0) {
				amountInput.deleteCharAt(amountInput.length() - 1);
				updateAmountText();
				updateAmountHint();
				updateAmountCurrencyButton();
				updateHintText();
				updateCommentButton();
				updateTodayButton();
				updateSaveButton();
			}
		}
	}

	public void onBannerSyncButtonClick(View view) {
		openBilling(0);
	}

	/**
	 * Tapping an unchecked tile unchecks the tile of the current category, looked up in
	 * pageItemLayouts by that category's index in the list, so registered positions need to match
	 * those indices. The new id is stored for the current side, and the current pager page is
	 * recorded for the offset methods.
	 */
	public void onCategoryPageItemLayoutClick(View view) {
		if (isInputEnabled()) {
			CategoryPageItemLayout itemLayout = (CategoryPageItemLayout) view;
			if (!itemLayout.getChecked()) {
				long currentId = getCurrentCategoryId();
				ArrayList<TrackedEntry> categories = getCurrentCategories();
				int currentIndex = -1;
				for (int i = 0; i < categories.size(); i++) {
					if (categories.get(i).getId() == currentId) {
						currentIndex = i;
						break;
					}
				}
				if (currentIndex != -1) {
					CategoryPageItemLayout checkedLayout = pageItemLayouts.get(currentIndex);
					if (checkedLayout != null) checkedLayout.setChecked(false);
				}
				setCategoryId(itemLayout.getCategory().getId());
				itemLayout.setChecked(true);
				checkedPageItem = itemLayout;
				lastPageIndex = categoryPager.getCurrentItem();
			}
		}
	}

	/**
	 * The dialog edits comment and dateSelection through its callbacks; a completed save clears
	 * both.
	 */
	public void onCommentButtonClick(View view) {
		if (isInputEnabled()) {
			Dialog dialog = new CommentDialog(this, itemType, new CommentDialog.CommentDialogListener() {
				@Override
				public void onDateSelected(int type, Date date) {
					if (dateSelection == null) dateSelection = new DateSelection(type, date);
					else dateSelection.setTypeAndDate(type, date);
					updateCommentButton();
				}

				@Override
				public void onCommentChanged(String text) {
					comment = text;
					updateCommentButton();
				}
			}, comment, dateSelection);
			dialog.setCancelable(true);
			dialog.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// These defaults are overwritten by onRestoreInstanceState when state is restored.
		today = new GregorianCalendar();
		accountId = 0;
		itemType = 0;
		firstLaunch = false;
		// Only a fresh start checks whether the database was just created; onStart further limits
		// firstLaunch to the first time this screen's preference flag is missing.
		if (savedInstanceState == null) {
			try {
				database.ensureOpen();
				firstLaunch = database.isNewlyCreated();
			} catch (DatabaseException e) {
				FileLogger.logException(e);
			}
		}
		// Holds the two first-time flags read by isFirstClick and isFirstCurrencyInfo.
		preferences = getSharedPreferences("spenderPreference", MODE_PRIVATE);
		soundPlayer = new SoundPlayer(1);
		// The returned sound ids are what the keypad and save handlers pass to playSound.
		saveSoundId = soundPlayer.load(this, R.raw.save_item, 1);
		tapSoundId = soundPlayer.load(this, R.raw.tap, 1);
		pagerContainer = findViewById(R.id.am_pager_container);
		pagerContainer.setBackgroundColor(Color.TRANSPARENT);
		amountTypeTextView = findViewById(R.id.am_amount_type_text_view);
		amountInput = new StringBuilder();
		amountContainer = findViewById(R.id.am_amount_container);
		amountTextView = findViewById(R.id.am_amount_text_view);
		currencyRateTextView = findViewById(R.id.am_amount_currency_rate_text_view);
		amountCurrencyButton = findViewById(R.id.am_amount_currency_button);
		hintTextView = findViewById(R.id.am_hint_text_view);
		commentButton = findViewById(R.id.am_comment_button);
		bannerSyncButton = findViewById(R.id.am_banner_sync_button);
		todayButton = findViewById(R.id.am_today_button);
		saveButton = findViewById(R.id.am_save_button);
		FrameLayout amountFrame = findViewById(R.id.am_amount_frame);
		FrameLayout dashboardContainer = findViewById(R.id.am_dashboard_container);
		FrameLayout saveTodayButtonContainer = findViewById(R.id.am_save_today_button_container);
		FrameLayout commentSyncButtonContainer = findViewById(R.id.am_comment_sync_button_container);
		currencyContainer = findViewById(R.id.am_currency_container);
		currencyContainerInfo = findViewById(R.id.am_currency_container_info);
		currencyContainerInfoTextView = findViewById(R.id.am_currency_container_info_text_view);
		currencyButton0 = findViewById(R.id.am_currency_button_0);
		currencyButton1 = findViewById(R.id.am_currency_button_1);
		currencyButton2 = findViewById(R.id.am_currency_button_2);
		currencyButton3 = findViewById(R.id.am_currency_button_3);
		currencyButton4 = findViewById(R.id.am_currency_button_4);
		accountTextView = findViewById(R.id.am_account_text_view);
		accountsAdapter = new AccountListAdapter(this, accounts, settings);
		accountsContainer = findViewById(R.id.am_accounts_container);
		accountsRecyclerView = findViewById(R.id.am_accounts_recycler_view);
		accountsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		accountsRecyclerView.setAdapter(accountsAdapter);
		accountsAdapter.setOnAccountClickListener(new AccountListAdapter.OnAccountClickListener() {
			@Override
			public void onAccountClick(int position) {
				onAccountSelected(position);
			}
		});

		// The press shrinks the view to 30% around its center in 80 ms, and the release grows it
		// back.
		final Animation pressAnimation = new ScaleAnimation(1f, 0.3f, 1f, 0.3f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		pressAnimation.setRepeatMode(Animation.REVERSE);
		pressAnimation.setDuration(pressAnimationDuration);
		final Animation releaseAnimation = new ScaleAnimation(0.3f, 1f, 0.3f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		releaseAnimation.setFillAfter(false);
		releaseAnimation.setRepeatCount(0);
		releaseAnimation.setRepeatMode(Animation.RESTART);
		releaseAnimation.setDuration(pressAnimationDuration);

		// Both the label and the amount act as a type switch. On a release before the press shrink
		// has finished, the press animation is set to reverse once and the switch runs after the
		// remaining time; a release 30 ms after touch waits 80 - 30 = 50 ms. Otherwise the switch
		// happens at once and the release animation grows the view back.
		amountTypeTextView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownTime = System.currentTimeMillis();
					if (!releaseAnimation.hasEnded()) releaseAnimation.cancel();
					pressAnimation.setRepeatCount(0);
					pressAnimation.setFillAfter(true);
					amountTypeTextView.startAnimation(pressAnimation);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touchUpTime = System.currentTimeMillis();
					if (!pressAnimation.hasEnded()) {
						// let the press animation play back before switching the type
						pressAnimation.setRepeatCount(1);
						pressAnimation.setFillAfter(false);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (isInputEnabled()) switchItemType();
							}
						}, pressAnimationDuration - (touchUpTime - touchDownTime));
						return true;
					}
					if (isInputEnabled()) switchItemType();
					amountTypeTextView.startAnimation(releaseAnimation);
				}
				return true;
			}
		});
		// Same press and switch handling as the type label above.
		amountTextView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownTime = System.currentTimeMillis();
					if (!releaseAnimation.hasEnded()) releaseAnimation.cancel();
					pressAnimation.setRepeatCount(0);
					pressAnimation.setFillAfter(true);
					amountTextView.startAnimation(pressAnimation);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touchUpTime = System.currentTimeMillis();
					if (!pressAnimation.hasEnded()) {
						pressAnimation.setRepeatCount(1);
						pressAnimation.setFillAfter(false);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								if (isInputEnabled()) switchItemType();
							}
						}, pressAnimationDuration - (touchUpTime - touchDownTime));
						return true;
					}
					if (isInputEnabled()) switchItemType();
					amountTextView.startAnimation(releaseAnimation);
				}
				return true;
			}
		});

		// Billing is set up and the inventory loaded only for non-subscribers that still lack a
		// monthly or yearly price.
		if (!subscriptionManager.getEnabled()
				&& (subscriptionManager.getMonthlyPrice() == null || subscriptionManager.getYearlyPrice() == null)) {
			setupBilling();
			loadInventory(true);
		} else {
			subscriptionManager.setHost(this);
		}
		if (!isFirstClick()) setAmountCurrencyButtonNormal();
	}

	/**
	 * Subscribers switch currency after the buttons finish hiding. Button 0 maps to the main
	 * currency and buttons 1 to 3 to the first three others; any other view leaves the id at 0, so
	 * nothing changes. Non-subscribers go to billing with action 2.
	 */
	public void onCurrencyButtonClick(final View view) {
		if (subscriptionManager.getEnabled()) {
			hideCurrencyButtons(new Runnable() {
				@Override
				public void run() {
					int currencyId = 0;
					if (view == currencyButton0) currencyId = mainCurrency.index;
					else if (view == currencyButton1) currencyId = otherCurrencies.get(0).index;
					else if (view == currencyButton2) currencyId = otherCurrencies.get(1).index;
					else if (view == currencyButton3) currencyId = otherCurrencies.get(2).index;
					if (currencyId != 0) {
						try {
							database.selectCurrency(currencyId, true);
							notifyDataChanged();
							reloadData();
						} catch (DatabaseException e) {
							FileLogger.logException(e);
						}
					}
				}
			});
		} else {
			openBilling(2);
		}
	}

	public void onCurrencyContainerClick(View view) {
		hideCurrencyButtons(null);
	}

	public void onDashboardButtonClick(View view) {
		if (isInputEnabled()) openStatistic(!settings.isStatisticOpenedDirectly());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		subscriptionManager.removeListener(this);
	}

	/**
	 * Input stops at ten characters. A single character typed onto a lone "0" replaces it, so 0
	 * then 5 gives "5", not "05". With a dot, a third decimal is removed, so "12.345" becomes
	 * "12.34". Two zero decimals drop the last one, so "3.00" becomes "3.0".
	 */
	public void onDigitalButtonClick(View view) {
		if (isInputEnabled()) {
			soundPlayer.playSound(this, tapSoundId);
			if (amountInput.length() < 10) {
				Button button = (Button) view;
				CharSequence text = button.getText();
				if (text.length() == 1 && amountInput.toString().equals("0")) {
					amountInput.replace(0, amountInput.length(), text.toString());
				} else {
					amountInput.append(button.getText());
				}
				int dotIndex = amountInput.indexOf(".");
				if (dotIndex >= 0) {
					// at most two digits after the dot
					if (dotIndex + 3 < amountInput.length()) amountInput.deleteCharAt(dotIndex + 3);
					if (amountInput.substring(dotIndex + 1).equalsIgnoreCase("00")) amountInput.deleteCharAt(dotIndex + 2);
				}
				updateAmountText();
				updateAmountHint();
				updateAmountCurrencyButton();
				updateHintText();
				updateCommentButton();
				updateTodayButton();
				updateSaveButton();
			}
		}
	}

	/**
	 * Empty input becomes "0."; a second dot is ignored.
	 */
	public void onDotButtonClick(View view) {
		if (isInputEnabled()) {
			soundPlayer.playSound(this, tapSoundId);
			if (amountInput.length() < 10) {
				if (amountInput.length() == 0) amountInput.append("0.");
				else if (amountInput.indexOf(".") == -1) amountInput.append(".");
				updateAmountText();
				updateAmountHint();
				updateAmountCurrencyButton();
				updateHintText();
				updateCommentButton();
				updateTodayButton();
				updateSaveButton();
			}
		}
	}

	public void onLastCurrencyButtonClick(View view) {
		if (subscriptionManager.getEnabled()) openCurrencyChooser();
		else openBilling(2);
	}

	public void onMoreCategoriesButtonClick(View view) {
		if (isInputEnabled()) openCategories();
	}

	/**
	 * Clearing purchaseCompleted here enables input again on the next resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		((Spender) getApplication()).trackActivity(this);
		purchaseCompleted = false;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		FontManager.applyLightFont(this, findViewById(R.id.am_keyboard_linear_layout));
		FontManager.applyNormalFont(this, amountTypeTextView);
		FontManager.applyLightFont(this, amountTextView);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Restores the keys written in onSaveInstanceState. The date text is parsed with the same
	 * pattern and time zone it was written with, and a parse failure leaves the date null. A
	 * forced refresh then redraws with the restored values.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		loadedChangeCount = savedInstanceState.getInt("a");
		accountId = savedInstanceState.getLong("b");
		itemType = savedInstanceState.getInt("c", 0);
		Date date = null;
		amountInput = new StringBuilder(savedInstanceState.getString("d", null));
		comment = savedInstanceState.getString("e", null);
		if (savedInstanceState.containsKey("f")) {
			int type = savedInstanceState.getInt("f", 0);
			String dateText = savedInstanceState.getString("g", null);
			if (dateText != null) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
				format.setTimeZone(database.getTimeZone());
				try {
					date = format.parse(dateText);
				} catch (ParseException e) {
					FileLogger.logException(e);
				}
			}
			dateSelection = new DateSelection(type, date);
		}
		expenseCategoryId = savedInstanceState.getLong("h", 0L);
		incomeCategoryId = savedInstanceState.getLong("i", 0L);
		refreshData(true);
	}

	/**
	 * The reload reads the database only when it has changed; the rate timer starts half a second
	 * later.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		((Spender) getApplication()).trackActivity(this);
		reloadData();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				((Spender) getApplication()).startRateTimer();
			}
		}, 500);
	}

	/**
	 * The sound and the animation run only when both lookups succeed; the animation's end performs
	 * the actual write.
	 */
	public void onSaveButtonClick(View view) {
		TrackedEntry category = null;
		for (TrackedEntry item : getCurrentCategories()) {
			if (item.getId() == getCurrentCategoryId()) {
				category = item;
				break;
			}
		}
		// Saving needs a category matching the current id, some typed input and an account
		// matching accountId (there is none while no account exists).
		if (category != null && isInputEnabled() && amountInput.length() > 0) {
			Expense account = null;
			for (Expense item : accounts) {
				if (item.rowId == accountId) {
					account = item;
					break;
				}
			}
			if (account != null) {
				soundPlayer.playSound(this, saveSoundId);
				animateSaveTransaction(category, account, null);
			}
		}
	}

	/**
	 * Keys a to i store the change count, account, side, input, comment, date type, date text and
	 * both category ids; the date is written as year-month-day in the database time zone.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("a", loadedChangeCount);
		outState.putLong("b", accountId);
		outState.putInt("c", itemType);
		outState.putString("d", amountInput.toString());
		outState.putString("e", comment);
		if (dateSelection != null) {
			outState.putInt("f", dateSelection.getType());
			if (dateSelection.getDate() != null) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
				format.setTimeZone(database.getTimeZone());
				outState.putString("g", format.format(dateSelection.getDate()));
			}
		}
		outState.putLong("h", expenseCategoryId);
		outState.putLong("i", incomeCategoryId);
	}

	/**
	 * Notifications 1 and 2 are cancelled while the screen is visible and scheduled again in
	 * onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		NotificationScheduler.cancelNotification(this, 1);
		NotificationScheduler.cancelNotification(this, 2);
		// firstLaunch stays true only if this screen's own preferences lack the flag, which is
		// then written, so the swipe hint appears once.
		if (firstLaunch) {
			SharedPreferences launchPreferences = getPreferences(MODE_PRIVATE);
			if (launchPreferences.getString("mFirsLaunchFlag", "").equalsIgnoreCase("")) {
				SharedPreferences.Editor editor = launchPreferences.edit();
				editor.putString("mFirsLaunchFlag", "mFirsLaunchFlag");
				editor.commit();
				firstLaunch = true;
			} else {
				firstLaunch = false;
			}
		}
		// Listener registration pairs with the removal in onStop, and the forced refresh redraws
		// whatever changed while the screen was stopped.
		subscriptionManager.addListener(this);
		refreshData(true);
		if (isFirstClick()) setAmountCurrencyButtonSelected();
		hideAccountsList(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		((Spender) getApplication()).untrackActivity(this);
		subscriptionManager.removeListener(this);
		firstLaunch = false;
		NotificationScheduler.scheduleNotification(this, 1);
		NotificationScheduler.scheduleNotification(this, 2);
	}

	/**
	 * Passes the current side under extra a.
	 */
	public void onTodayButtonClick(View view) {
		Intent intent = new Intent(this, TodayActivity.class);
		intent.putExtra("a", itemType);
		openActivity(intent);
	}

}
