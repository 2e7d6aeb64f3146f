/*
 * A slide-in form for setting the budget amount on a TrackedEntry, either as a new budget or as an
 * edit of an existing one. A fresh fragment is set up through the inner Builder, whose setters
 * write straight into the fragment's fields. onCreateView wires the four clickable views to
 * onClick. onViewCreated and setBudget call refreshViews, which redraws the title, category,
 * amount, currency and delete button from budget and editMode. Done and a confirmed delete change
 * the entry's budget value in place and then hand the entry to BudgetCreatorListener, which
 * decides what happens next.
 */
package com.alreren.spender.activity.statistic.budget;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import androidx.core.content.ContextCompat;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.SlideTransitionFragment;
import com.alreren.spender.utils.AmountFormatter;

import app.model.TrackedEntry;

public class BudgetCreatorFragment extends SlideTransitionFragment implements View.OnClickListener {
    /**
     * Entry whose budget value is edited in place; while null, the category row shows the
     * select-category prompt and both saveBudget and deleteBudget return false.
     */
    private TrackedEntry budget;
    private BudgetCreatorListener listener;
    private TextView titleTextView, categoryTextView, currencyTextView, deleteButton;
    private ImageButton closeButton, doneButton;
    private AppCompatEditText amountEditText;
    private String currencyText;
    /**
     * When true, the category is locked, the amount field is prefilled from the entry, the title
     * shows the entry's name and the delete button is shown.
     */
    private boolean editMode = false;

    public interface BudgetCreatorListener {
        void onCategoryClicked(View v, TrackedEntry budget);

        void onDoneClicked(View v, TrackedEntry budget);

        void onCloseClicked(View v);

        void onDeleteConfirmed(View v, TrackedEntry budget);
    }

    /**
     * Deletion waits for the positive button, where deleteBudget runs before the listener call, so
     * onDeleteConfirmed receives the entry with its budget already set to 0; cancel only closes
     * the dialog.
     */
    private void confirmDelete(final View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(null);
        builder.setMessage(getString(R.string.budget_delete_question));
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean removed = deleteBudget();
                dialog.dismiss();
                if (removed) {
                    listener.onDeleteConfirmed(v, budget);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Spaces are stripped before parsing, e.g. "1 250.5" becomes "1250.5" and then 1250.5f. Empty
     * or unparseable text leaves amount at 0, and 0 returns false without touching the entry, so
     * Done then does nothing.
     */
    private boolean saveBudget() {
        if (budget == null)
            return false;

        String amountText = amountEditText.getText().toString().replaceAll(" ", "");
        float amount = 0;
        try {
            amount = Float.valueOf(amountText);
        } catch (NumberFormatException e) {
            // amount stays 0
        }
        if (amount == 0)
            return false;
        else {
            budget.setBudget(amount);
            return true;
        }
    }

    /**
     * Deleting does not remove the entry; it marks the budget as removed by setting its value to
     * 0.
     */
    private boolean deleteBudget() {
        if (budget == null)
            return false;

        budget.setBudget(0);
        return true;
    }

    /**
     * Non-static inner class with a private constructor, so only newBuilder creates one, already
     * bound to a new fragment; build returns that same fragment and does not create a copy.
     */
    public class Builder {
        private Builder() {
        }

        public Builder setListener(BudgetCreatorListener listener) {
            BudgetCreatorFragment.this.listener = listener;
            return this;
        }

        public Builder setBudget(TrackedEntry budget, String currencyText) {
            BudgetCreatorFragment.this.budget = budget;
            BudgetCreatorFragment.this.currencyText = currencyText;
            return this;
        }

        public Builder setEditMode(boolean editMode) {
            BudgetCreatorFragment.this.editMode = editMode;
            return this;
        }

        public BudgetCreatorFragment build() {
            return BudgetCreatorFragment.this;
        }
    }

    public static BudgetCreatorFragment newInstance() {
        return new BudgetCreatorFragment();
    }

    public static Builder newBuilder() {
        // The qualified new binds the Builder to the fragment just created by newInstance, which
        // is the instance every setter writes into.
        return newInstance().new Builder();
    }

    /**
     * Each helper checks its own view for null, so a call before onCreateView has no effect on the
     * screen and onViewCreated draws everything later.
     */
    private void refreshViews() {
        updateCategoryView();
        bindAmount();
        updateTitle();
        updateDeleteVisibility();
    }

    private void bindAmount() {
        // The amount is prefilled only in edit mode, so in create mode a setBudget call, for
        // example after a category is chosen, keeps whatever the user has already typed.
        if (amountEditText != null && editMode) {
            String amountText = null;
            if (budget != null) {
                amountText = AmountFormatter.format(budget.getBudget());
            }
            amountEditText.setText(amountText);
        }
        if (currencyTextView != null)
            currencyTextView.setText(currencyText != null ? currencyText : null);
    }

    private void updateCategoryView() {
        if (categoryTextView != null) {
            // In edit mode the category cannot be changed, so the row is disabled and loses its
            // arrow. The text is black only when a category is chosen and not locked; it is dark
            // gray for the prompt and for a locked category.
            categoryTextView.setEnabled(!editMode);
            categoryTextView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    editMode ? null : ContextCompat.getDrawable(getContext(), R.drawable.ic_arrow_right), null);
            categoryTextView.setTextColor((budget != null && !editMode) ?
                    ContextCompat.getColor(getContext(), R.color.common_black) : ContextCompat.getColor(getContext(), R.color.common_dark_gray));
            categoryTextView.setText(budget != null ? budget.getName() : getString(R.string.budget_select_category));
        }
    }

    private void updateDeleteVisibility() {
        if (deleteButton != null) {
            // Delete makes sense only for an existing budget, so it shows only when there is an
            // entry and editMode is set.
            deleteButton.setVisibility((budget != null && editMode) ? View.VISIBLE : View.GONE);
        }
    }

    private void updateTitle() {
        if (titleTextView != null)
            titleTextView.setText((budget != null && editMode) ? budget.getName() : getString(R.string.budget_new_budget));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistic_budget_creator, container, false);
        titleTextView = view.findViewById(R.id.fsbc_title_text_view);
        closeButton = view.findViewById(R.id.fsbc_close_image_button);
        doneButton = view.findViewById(R.id.fsbc_done_image_button);
        amountEditText = view.findViewById(R.id.fsbc_amount_edit_text);
        currencyTextView = view.findViewById(R.id.fsbc_currency_text_view);
        doneButton = view.findViewById(R.id.fsbc_done_image_button);
        categoryTextView = view.findViewById(R.id.fsbc_category_text_view);
        deleteButton = view.findViewById(R.id.fsbc_delete_button);

        // All four views share this fragment as listener; onClick tells them apart by view id.
        deleteButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        categoryTextView.setOnClickListener(this);
        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshViews();
    }

    /**
     * Only the entry changes here; currencyText and editMode keep the values given to the Builder.
     */
    public void setBudget(TrackedEntry budget) {
        this.budget = budget;
        refreshViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fsbc_category_text_view:
                if (listener != null) {
                    listener.onCategoryClicked(view, budget);
                }
                break;
            case R.id.fsbc_close_image_button:
                if (listener != null) {
                    listener.onCloseClicked(view);
                }
                break;
            case R.id.fsbc_delete_button:
                confirmDelete(view);
                break;
            case R.id.fsbc_done_image_button:
                // Because of the short-circuit, the amount is parsed and saved only when a
                // listener is set, and onDoneClicked fires only when saveBudget accepted a nonzero
                // amount.
                if (listener != null && saveBudget())
                    listener.onDoneClicked(view, budget);
                break;
        }
    }
}
