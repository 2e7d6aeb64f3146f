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
 * Lists accounts, checks the one whose id equals selectedId, and forwards typed queries and taps
 * to a SelectionListener. The list itself only changes when onAccountsFiltered delivers a new one.
 */
public class AccountChooserFragment extends SlideTransitionFragment implements View.OnClickListener, AccountListListener {

    public interface SelectionListener {
        void onQueryChanged(String query);
        void onAccountSelected(TagGroup account);
    }

    /**
     * Inner class tied to one fragment instance: each setter writes straight into that fragment's
     * fields, and build() returns that same instance every time.
     */
    public class AccountChooserBuilder {

        public AccountChooserBuilder setSelectedId(int selectedId) {
            AccountChooserFragment.this.selectedId = selectedId;
            return this;
        }

        public AccountChooserBuilder setListener(SelectionListener searcher) {
            AccountChooserFragment.this.searcher = searcher;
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

    private SelectionListener searcher;
    /**
     * -1 leaves every row unchecked unless an account actually has id -1.
     */
    private int selectedId = -1;

    /**
     * Starts empty so the adapter can report zero rows before the first filter result. It is
     * replaced by the list passed to onAccountsFiltered, not copied into.
     */
    private ArrayList<TagGroup> accounts = new ArrayList<>();

    /**
     * The fragment exists before any setter runs; the builder only fills its fields.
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
                // to an onAccountsFiltered call.
                if (AccountChooserFragment.this.searcher != null) {
                    AccountChooserFragment.this.searcher.onQueryChanged(s.toString());
                }
            }
        });
        // Shows any accounts delivered before the view existed, because refreshList did nothing
        // while the adapter was null.
        refreshList();
    }

    @Override
    public void onAccountsFiltered(ArrayList<TagGroup> filters) {
        AccountChooserFragment.this.accounts = filters;
        refreshList();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * May run before onCreateView; with no adapter yet it does nothing, and onViewCreated
     * refreshes later.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.fsac_back_image_view:
                removeSelf();
                break;
        }

    }

    class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {

        @Override
        public int getItemCount() {
            return AccountChooserFragment.this.accounts.size();
        }

        @Override
        public void onBindViewHolder(AccountViewHolder holder, int position) {

            final TagGroup tag = AccountChooserFragment.this.accounts.get(position);

            // INVISIBLE rather than GONE keeps the check's space, so names line up whether or not
            // a row is checked.
            holder.checkedImage.setVisibility(tag.id == AccountChooserFragment.this.selectedId ? View.VISIBLE : View.INVISIBLE);
            // The description is the main text and the name goes in the code field.
            holder.nameText.setText(tag.description);
            holder.codeText.setText(tag.name);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Order matters: store the selection, tell the listener, redraw the checkmark,
                    // then close the chooser.
                    AccountChooserFragment.this.selectedId = tag.id;
                    if (searcher != null) {
                        searcher.onAccountSelected(tag);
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
