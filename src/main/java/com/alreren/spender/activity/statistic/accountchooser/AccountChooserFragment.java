/*
 * Shows a searchable list of currencies and lets the user pick one. newBuilder creates the
 * fragment and a builder that writes the selected id and listener straight into it. onCreateView
 * attaches an adapter that reads the fragment's currencies field on every bind. Each edit of the
 * search field goes to SelectionListener.onQueryChanged, and a new list only appears when
 * something calls onCurrenciesFiltered, which swaps the field and refreshes. Tapping a row records
 * its id as selected, reports it through onCurrencySelected and then calls removeSelf.
 */
package com.alreren.spender.activity.statistic.accountchooser;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.TagGroup;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.SlideTransitionFragment;
import com.alreren.spender.custom.ClearableEditText;

import java.util.ArrayList;

/**
 * Lists currencies, checks the one whose id equals selectedId, and forwards typed queries and taps
 * to a SelectionListener. The list itself only changes when onCurrenciesFiltered delivers a new one.
 */
public class AccountChooserFragment extends SlideTransitionFragment implements View.OnClickListener, AccountListListener {

    /**
     * Callbacks to the fragment's owner. onQueryChanged gets the whole field text after each edit,
     * and onCurrencySelected gets the tapped currency before the fragment calls removeSelf.
     */
    public interface SelectionListener {
        void onQueryChanged(String query);
        void onCurrencySelected(TagGroup currency);
    }

    /**
     * Inner, not static, so each builder is bound to one fragment instance. Every setter writes
     * into that fragment at once, so build adds nothing, and calling a setter after build still
     * changes the fragment.
     */
    public class AccountChooserBuilder {

        public AccountChooserBuilder setSelectedId(int selectedId) {
            AccountChooserFragment.this.selectedId = selectedId;
            return this;
        }

        public AccountChooserBuilder setListener(SelectionListener selectionListener) {
            AccountChooserFragment.this.selectionListener = selectionListener;
            return this;
        }

        public AccountChooserFragment build() {
            return AccountChooserFragment.this;
        }

    }

    private ImageView backImageView;
    private ClearableEditText searchEditText;
    private RecyclerView recyclerView;

    private AccountAdapter adapter;

    private SelectionListener selectionListener;
    /**
     * -1 leaves every row unchecked unless a currency actually has id -1.
     */
    private int selectedId = -1;

    /**
     * Starts empty so the adapter can report zero rows before the first filter result. It is
     * replaced by the list passed to onCurrenciesFiltered, not copied into.
     */
    private ArrayList<TagGroup> currencies = new ArrayList<>();

    /**
     * Creates the fragment first and the builder through it, so the setters and build all act on
     * that single instance.
     */
    public static AccountChooserBuilder newBuilder() {
        return new AccountChooserFragment().new AccountChooserBuilder();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_statistic_account_chooser, container, false);
        backImageView = root.findViewById(R.id.fsac_back_image_view);
        searchEditText = root.findViewById(R.id.fsac_search_edit_text);
        recyclerView = root.findViewById(R.id.fsac_recycler_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A fresh adapter for each view. It holds no list of its own and reads currencies through
        // the outer fragment.
        adapter = new AccountAdapter();
        recyclerView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backImageView.setOnClickListener(this);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener is optional. Typing only changes the list when the listener leads
                // to an onCurrenciesFiltered call.
                if (AccountChooserFragment.this.selectionListener != null) {
                    AccountChooserFragment.this.selectionListener.onQueryChanged(s.toString());
                }
            }
        });
        // Shows any currencies delivered before the view existed, because refreshList did nothing
        // while the adapter was null.
        refreshList();
    }

    @Override
    public void onCurrenciesFiltered(ArrayList<TagGroup> currencies) {
        // Keeps the caller's list by reference. When a caller reuses one list between calls, as
        // AccountSearcher does with its result list, later filtering changes these rows in place
        // before the refresh.
        AccountChooserFragment.this.currencies = currencies;
        refreshList();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Can be called before onCreateView or after it. It does nothing until the adapter exists, and
     * then it redraws every row rather than reporting specific changes.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {

        // Only the back image is handled. A click from any other view falls through and is
        // ignored.
        switch (view.getId()) {
            case R.id.fsac_back_image_view:
                removeSelf();
                break;
        }

    }

    class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {

        @Override
        public int getItemCount() {
            return AccountChooserFragment.this.currencies.size();
        }

        @Override
        public void onBindViewHolder(AccountViewHolder holder, int position) {

            final TagGroup currency = AccountChooserFragment.this.currencies.get(position);

            // INVISIBLE rather than GONE keeps the check mark's space, so checked and unchecked
            // rows have the same layout.
            holder.checkedImage.setVisibility(currency.id == AccountChooserFragment.this.selectedId ? View.VISIBLE : View.INVISIBLE);
            // The description is the main text and the code goes in the code field.
            holder.nameText.setText(currency.description);
            holder.codeText.setText(currency.code);
            // A new listener is set on each bind and captures that row's currency, so a recycled
            // view never reports the currency it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The order is: record the id, inform the listener, redraw so the check mark
                    // moves to this row, then call removeSelf.
                    AccountChooserFragment.this.selectedId = currency.id;
                    if (selectionListener != null) {
                        selectionListener.onCurrencySelected(currency);
                    }
                    AccountAdapter.this.notifyDataSetChanged();
                    AccountChooserFragment.this.removeSelf();
                }
            });

        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View root = inflater.inflate(R.layout.statistic_list_item_currency, parent, false);

            return new AccountViewHolder(root);
        }

        class AccountViewHolder extends RecyclerView.ViewHolder {

            ImageView checkedImage;
            TextView nameText;
            TextView codeText;

            public AccountViewHolder(View itemView) {
                super(itemView);
                checkedImage = itemView.findViewById(R.id.slic_checked_image_view);
                nameText = itemView.findViewById(R.id.slic_name_text_view);
                codeText = itemView.findViewById(R.id.slic_code_text_view);
            }
        }
    }
}
