/*
 * Lets the user switch budgeting on or off and edit a budget amount for each category, keeping the
 * edits in memory until they are saved. The activation flag and the budgetItems list are the
 * shared state. loadBudget refreshes the list from the database whenever the change count has
 * grown, and updateTitle, populateCategories, isSaved and saveChanges all read it afterwards. Each
 * row's amount field writes its parsed value straight into its entry and refreshes the total in
 * the title. Leaving through back or close runs isSaved, which asks to save when an entry reports
 * dirty flags or the activation differs from the stored value.
 */
package com.alreren.spender.activity.budget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.alreren.spender.R;
import com.alreren.spender.utils.AmountFormatter;
import com.alreren.spender.utils.FontManager;
import com.alreren.spender.utils.IconResolver;

import app.model.TrackedEntry;
import app.database.DatabaseException;
import app.log.FileLogger;
import app.network.SyncManager;
import app.common.core.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Date;

public class BudgetActivity extends BaseActivity implements SyncManager.SyncListener {
    /**
     * Categories loaded with item type 0, edited in place by the row amount fields; null when
     * nothing has been loaded or the last load failed.
     */
    ArrayList<TrackedEntry> budgetItems;
    /**
     * Working activation state, set from the switch; it can differ from the database value until
     * saveChanges writes it.
     */
    boolean activated;
    TextView hintView;
    /**
     * Database change count at the last successful load; loadBudget compares against it to decide
     * whether to refetch.
     */
    int cachedVersion;
    TextView titleView;
    SwitchCompat activateSwitch;
    LinearLayout categoryContainer;
    /**
     * Shown in place of the category rows whenever budgeting is off or no list is loaded.
     */
    LinearLayout hintContainer;

    // guards the amount field against reacting to its own programmatic text changes
    static class EditFlag {
        /**
         * Set to true around each programmatic setText so the row's TextWatcher does not parse
         * that text back into the entry's budget.
         */
        boolean suppressed;
    }

    /**
     * Gives focus to the amount field of a category row and puts the caret at the end. The
     * keyboard is shown only if focus was actually granted.
     */
    void focusAmountField(View container) {
        final EditText budgetEditText = container.findViewById(R.id.bli_budget_edit_text);
        final boolean focused = budgetEditText.requestFocus();
        budgetEditText.setSelection(budgetEditText.length());
        if (focused) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(budgetEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /***
     * PART OF THE SyncManager.SyncListener INTERFACE
     ***/

    @Override
    public void onStateChanged(SyncManager manager, int status) {
    }

    @Override
    public void onSynced(SyncManager manager, Date date) {
    }

    @Override
    public void onFlagsChanged(SyncManager manager, int changeFlags) {
        // A change with bit 1 or bit 2 set rebuilds the screen, and other bits are ignored;
        // loadBudget still refetches only if the database change count has grown.
        if ((changeFlags & (1 << 1)) != 0 ||
                (changeFlags & (1 << 2)) != 0) {
            loadBudget();
            updateSwitch();
            populateCategories();
        }
    }

    /**
     * Called from the switch listener; it changes only the in-memory flag, so leaving the screen
     * later detects the difference and offers to save.
     */
    void setActivated(boolean value) {
        activated = value;

        // The rows are about to be removed, so an open keyboard would be left with no field to
        // type into.
        if (!activated) { // hide keyboard
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getWindow().getDecorView().getRootView()
                    .getWindowToken(), 0);
        }

        // Loaded first, so the title's total counts the entries the rows show.
        loadBudget();
        updateTitle();
        populateCategories();
    }

    /**
     * Cancel leaves the screen open, No discards the edits and finishes, and Yes finishes only
     * when saveChanges reports that every write succeeded.
     */
    void showExitDialog(int messageId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.app_name)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(messageId)
                .setNeutralButton(R.string.cancel, null)
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (saveChanges()) {
                            finish();
                        }
                    }
                });

        alert.create().show();
    }

    @Override
    public void onBackPressed() {
        // isSaved shows the save dialog itself when something changed, so back finishes directly
        // only when nothing is pending.
        if (isSaved()) {
            finish();
        }
    }

    /***
     * EVENT HANDLERS
     ***/

    public void onCloseButtonClick(View view) {
        if (isSaved()) {
            finish();
        }
    }

    /***
     * PROTECTED OVERRIDES
     ***/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // load UI
        setContentView(R.layout.activity_budget);

        // Read before the switch gets its listener, so the setChecked below does not trigger
        // setActivated.
        activated = database.isBudgetActivated();

        // initialize ui references
        titleView = findViewById(R.id.ab_title_text_view);
        categoryContainer = findViewById(R.id.ab_category_container);
        hintContainer = findViewById(R.id.ab_hint_container);
        hintView = findViewById(R.id.ab_hint_text_view);
        FontManager.applyStyledFont(this, hintView);

        // bind ui elements
        activateSwitch = findViewById(R.id.ab_budget_activate_switch);
        activateSwitch.setChecked(activated);
        activateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setActivated(isChecked);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only while the screen is resumed, and removed again on pause
        // and stop.
        syncManager.addListener(this);

        // load budget and enumerate categories
        loadBudget();
        updateTitle();
        updateSwitch();
        populateCategories();
    }

    @Override
    protected void onPause() {
        super.onPause();
        syncManager.removeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        syncManager.removeListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Unsaved means that at least one loaded entry has non-zero dirty flags or the activation
     * differs from the database; when either holds, the exit dialog is shown and false is
     * returned.
     */
    boolean isSaved() {
        loadBudget();

        boolean result = true;

        // The first dirty entry is enough, so the loop stops there.
        if (budgetItems != null) { // check each category for changes
            for (TrackedEntry entry : budgetItems) {
                if (entry.getDirtyFlags() != 0) {
                    result = false;
                    break;
                }
            }
        }

        if (activated != database.isBudgetActivated()) { // check activation status for changes
            result = false;
        }

        if (!result) {
            showExitDialog(R.string.save_changes_question);
        }

        return result;
    }

    /**
     * Writes the activation first and saves the entries only if that succeeded. A failing entry is
     * logged and the loop goes on with the rest, so one bad row does not block the others. Returns
     * false if any write failed; notifyDataChanged runs once at the end when something was
     * written.
     */
    boolean saveChanges() {
        boolean result = true;
        loadBudget();

        boolean changesMade = false;

        // save activation status if changed
        if (activated != database.isBudgetActivated()) {
            try {
                database.setBudgetActivated(activated);
                changesMade = true;
            } catch (DatabaseException e) {
                FileLogger.logException(e);
                result = false;
            }
        }

        if (result && budgetItems != null) {
            // save each dirty item
            for (TrackedEntry entry : budgetItems) {
                if (entry.getDirtyFlags() != 0) {
                    try {
                        database.saveCategoryChanges(entry);
                    } catch (DatabaseException e) {
                        FileLogger.logException(e);
                        result = false;
                    }
                    changesMade = true;
                }
            }

            if (changesMade) { // propagate the change
                notifyDataChanged();
            }
        }

        return result;
    }

    /**
     * setChecked fires the switch listener, so a mismatch here runs setActivated and rebuilds the
     * rows; comparing first avoids that rebuild when the switch already agrees.
     */
    void updateSwitch() {
        if (activateSwitch.isChecked() != activated) {
            activateSwitch.setChecked(activated);
        }
    }

    /**
     * Rebuilds every row from scratch on each call, so any row views, focus or keyboard state from
     * the previous build are discarded.
     */
    void populateCategories() {
        // reload the budget just in case
        loadBudget();

        // clear category container
        categoryContainer.removeAllViews();

        if (activated && budgetItems != null) { // enable UI
            hintContainer.setVisibility(View.GONE);

            // setup layout inflater and fill each linear layout object
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int max = budgetItems.size();

            for (int i = 0; i < max; i++) {
                final TrackedEntry cat = budgetItems.get(i);

                // One flag per row, shared by that row's focus listener and text watcher through
                // the closure.
                final EditFlag flag = new EditFlag();
                flag.suppressed = false;

                FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.budget_list_item, null);

                // A tap anywhere on the row moves focus into its amount field.
                layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        focusAmountField(view);
                    }
                });

                ImageView icon = layout.findViewById(R.id.bli_category_image_view);

                // Item type 0 is passed to match the getCategories(0) call that loaded these
                // entries.
                int iconId = IconResolver.getIconResourceId(this, cat.getImage(), 0);
                if (iconId != 0) {
                    icon.setImageResource(iconId);
                }
                else {
                    icon.setImageDrawable(null);
                }

                TextView categoryName = layout.findViewById(R.id.bli_category_name_text_view);
                categoryName.setText(cat.getName());
                FontManager.applyStyledFont(this, categoryName);

                final EditText amountField = layout.findViewById(R.id.bli_budget_edit_text);
                amountField.setText(AmountFormatter.format(cat.getBudget()));
                // On focus the field shows the plain number for editing, or stays empty when the
                // budget is exactly 0 so the user types from scratch. On blur it goes back to the
                // display format. Both setText calls run with the flag raised so the watcher
                // ignores them.
                amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            flag.suppressed = true;
                            String amountText = null;
                            if (cat.getBudget() != 0.0) {
                                amountText = AmountFormatter.formatPlain(cat.getBudget());
                            }
                            amountField.setText(amountText);
                            flag.suppressed = false;
                        } else {
                            flag.suppressed = true;
                            amountField.setText(AmountFormatter.format(cat.getBudget()));
                            flag.suppressed = false;
                        }
                    }
                });
                amountField.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        // User edits only: the text is parsed as a float and stored at once, and
                        // the title total is recomputed. For example "12.5" stores 12.5, while an
                        // empty field or text such as "1,5" that Float.parseFloat rejects stores
                        // 0.
                        if (!flag.suppressed) {
                            String value = s.toString();
                            float amount;

                            try {
                                if (value != null && value.length() > 0) {
                                    amount = Float.parseFloat(value);
                                } else {
                                    amount = 0.0f;
                                }
                            } catch (Exception e) {
                                amount = 0.0f;
                            }

                            cat.setBudget(amount);
                            updateTitle();
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                // Returning false leaves the touch unconsumed, so the EditText's own touch
                // handling still runs after focus and caret are set here.
                amountField.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (!amountField.isFocused()) {
                            boolean becameFocused = amountField.requestFocus();
                            amountField.setSelection(amountField.length());

                            if (becameFocused) {
                                ((InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE)).showSoftInput(amountField, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }

                        return false;
                    }
                });

                if (i == max - 1) { // set action listener for 'Done' button
                    // Only the last row gets IME_ACTION_DONE. Returning true
                    // consumes every editor action on that field. Clearing focus triggers the blur
                    // reformat above.
                    amountField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    amountField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                if (amountField.isFocused()) {
                                    amountField.clearFocus();

                                    InputMethodManager inputManager = (InputMethodManager)
                                            getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(amountField.getWindowToken(), 0);
                                }
                            }

                            return true;
                        }
                    });
                }

                // add the layout to container
                layout.setTag(flag);
                categoryContainer.addView(layout);
            }
        } else {
            // show the hint instead
            hintContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing while budgeting is off, so the previous list stays as it is. For example, with
     * cachedVersion 5 and a database count of 7 the list is refetched and cachedVersion becomes 7.
     * On failure the list becomes null and cachedVersion is unchanged, so the next call retries. A
     * refetch replaces the entry objects, so edits that were not saved and are held by the old
     * objects are no longer part of the list.
     */
    void loadBudget() {
        if (activated) {
            // reload budget if it's been changed since the last load or there's nothing loaded at all
            int newVersion = database.getChangeCount();
            if (newVersion > cachedVersion || budgetItems == null) {
                try {
                    budgetItems = database.getCategories(0);
                    cachedVersion = newVersion;
                } catch (DatabaseException e) {
                    FileLogger.logException(e);
                    budgetItems = null;
                }
            }
        }
    }

    /**
     * While activated, the title is the sum of every loaded entry's budget, for example 100 and
     * 250.5 give the total label followed by the formatted 350.5. An empty or missing list gives a
     * total of 0.
     */
    void updateTitle() {
        String title;

        if (activated) {
            // calculate the total budget amount
            float total = 0.0f;

            if (budgetItems != null) {
                for (TrackedEntry entry : budgetItems) {
                    total += entry.getBudget();
                }
            }

            title = getResources().getString(R.string.total) + " " +
                    AmountFormatter.format(total);
        }
        else {
            title = getResources().getString(R.string.budget);
        }

        // update the title bar
        titleView.setText(title);
    }
}
