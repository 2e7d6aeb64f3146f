/*
 * Shows a scrolling list of accounts under a header row holding their summed, rate-converted
 * total, and passes close, add, tap and edit actions to the listener. Accounts arrive through
 * setAccounts, which can run before or after the view is built, and refreshList fills the list
 * once both exist. A long press stores the row's index in selectedIndex and opens a one-item menu,
 * and onContextItemSelected reads that index to pick the account to edit. The adapter reads the
 * fragment's accounts and currency fields directly, so replacing them and calling refreshList
 * redraws everything.
 */
package com.alreren.spender.activity.statistic.account;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Expense;
import app.model.Tag;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.TransitionFragment;
import com.alreren.spender.utils.AmountFormatter;
import com.alreren.spender.view.AutoResizeTextView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lists accounts below a header row that shows their combined total. User actions go to actionListener,
 * which may be unset.
 */
public class AccountsFragment extends TransitionFragment implements View.OnClickListener {
    /**
     * Also set through setListener; every use below checks it for null before calling.
     */
    public AccountActionListener actionListener;
    private ImageView addImage;
    private AccountsAdapter adapter;
    /**
     * Holds the caller's list reference as passed to setAccounts; the adapter reads it on each
     * bind, with account i shown at adapter position i + 1.
     */
    private ArrayList<Expense> accounts;
    private ImageView closeImage;
    private Tag currency;
    /**
     * Index into accounts of the row last long-pressed, or -1 for none; a row tap or a handled
     * edit resets it to -1.
     */
    int selectedIndex = -1;
    private View shadowView;
    /**
     * Null until onCreateView runs, which keeps refreshList from doing anything before the view
     * exists.
     */
    private RecyclerView recyclerView;

    public interface AccountActionListener {
        void onAccountClick(Expense expense);

        void onAddAccount();

        void onClose();

        void onEdit(Expense expense);
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_statistic_accounts, viewGroup, false);
        this.shadowView = inflate.findViewById(R.id.fsa_shadow_view);
        this.recyclerView = inflate.findViewById(R.id.fsa_recycler_view);
        this.closeImage = inflate.findViewById(R.id.fsa_close_image_view);
        this.addImage = inflate.findViewById(R.id.fsa_add_account_image_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The shadow follows the scroll offset: at the top the offset is 0 and the shadow is gone,
        // and any positive offset shows it.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override // androidx.recyclerview.widget.RecyclerView.OnScrollListener
            public void onScrolled(RecyclerView recyclerView, int i, int i2) {
                super.onScrolled(recyclerView, i, i2);
                AccountsFragment.this.shadowView.setVisibility(recyclerView.computeVerticalScrollOffset() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        // Account rows install their own menu creator in onBindViewHolder; the chosen item then
        // reaches onContextItemSelected.
        registerForContextMenu(this.recyclerView);
        return inflate;
    }

    @Override // androidx.fragment.app.Fragment
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.closeImage.setOnClickListener(this);
        this.addImage.setOnClickListener(this);
        // Fills the list here if setAccounts already ran before the view existed; otherwise
        // setAccounts fills it later.
        refreshList();
    }

    /**
     * Waits until both the view and the account list exist, so whichever of onViewCreated or
     * setAccounts runs second fills the list. The first successful call on each view installs an
     * adapter; later calls only redraw it.
     */
    private void refreshList() {
        if (this.recyclerView != null && this.accounts != null) {
            // The adapter field outlives the view, so a recreated RecyclerView has no adapter and
            // gets a new one instead of notifying the old one.
            if (this.recyclerView.getAdapter() == null) {
                this.adapter = new AccountsAdapter();
                this.recyclerView.setAdapter(this.adapter);
                // Setting the adapter binds the current list, so no notify is needed on this path.
                return;
            }
            this.adapter.notifyDataSetChanged();
        }
    }

    public void setListener(AccountActionListener accountActionListener) {
        this.actionListener = accountActionListener;
    }

    public void setAccounts(ArrayList<Expense> arrayList, Tag tag) {
        this.accounts = arrayList;
        this.currency = tag;
        refreshList();
    }

    @Override // androidx.fragment.app.Fragment
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Edits only when selectedIndex lies inside the list: a long press on this list's rows
        // sets it, so a menu opened by another fragment's list is left to that fragment. The
        // choice is consumed and selectedIndex cleared.
        if (menuItem.getItemId() == R.id.menu_edit && this.actionListener != null) {
            ArrayList<Expense> arrayList = this.accounts;
            if (arrayList != null) {
                int i = this.selectedIndex;
                // Rejects -1 (no long press) and any index at or past the end, for example when
                // the list was replaced by a shorter one after the long press.
                if (i < arrayList.size() && i > -1) {
                    this.actionListener.onEdit(this.accounts.get(this.selectedIndex));
                    this.selectedIndex = -1;
                    return true;
                }
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    public static AccountsFragment newInstance() {
        return new AccountsFragment();
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    /**
     * Sums amount times rate over all accounts; for example 100 at rate 1 plus 50 at rate 2 gives
     * 200. An unset or empty list gives 0.
     */
    public float getTotalAmount() {
        ArrayList<Expense> arrayList = this.accounts;
        float f = 0.0f;
        if (arrayList == null) {
            return 0.0f;
        }
        Iterator<Expense> it = arrayList.iterator();
        while (it.hasNext()) {
            Expense next = it.next();
            f += next.amount * next.rate;
        }
        return f;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        int id = view.getId();
        // Clicks from any other view id are ignored, and nothing happens while the listener is
        // unset.
        if (id != R.id.fsa_add_account_image_view) {
            if (id == R.id.fsa_close_image_view && this.actionListener != null) {
                this.actionListener.onClose();
            }
        } else if (this.actionListener != null) {
            this.actionListener.onAddAccount();
        }
    }

    class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.AccountViewHolder> {
        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public int getItemCount() {
            // One row more than there are accounts, for the header; with no list yet only the
            // header shows, with a total of 0.
            return AccountsFragment.this.accounts != null ? 1 + AccountsFragment.this.accounts.size() : 1;
        }

        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public int getItemViewType(int i) {
            if (i == 0) {
                return 0;
            }
            return 1;
        }

        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public AccountViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflates the account row first and swaps in the header layout for type 0, so each
            // holder gets exactly one of the two layouts.
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.statistic_item_account_summary, viewGroup, false);
            if (i == 0) {
                inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.statistic_item_account_header, viewGroup, false);
            }
            return new AccountViewHolder(inflate);
        }

        @Override // androidx.recyclerview.widget.RecyclerView.Adapter
        public void onBindViewHolder(final AccountViewHolder holder, final int position) {
            int viewType = getItemViewType(position);
            if (viewType != 0) {
                if (viewType == 1) {
                    // Position 0 is the header, so accounts start at position 1
                    final Expense account = AccountsFragment.this.accounts.get(position - 1);
                    // Negative balances use the expense color; zero and positive ones use the
                    // income color.
                    int colorRes = account.amount < 0.0f ? R.color.expense_color : R.color.income_color;
                    holder.amountText.setTextColor(ContextCompat.getColor(AccountsFragment.this.getActivity(), colorRes));
                    holder.nameText.setText(account.title);
                    holder.amountText.setText(account.getFormattedAmount());
                    holder.currencyText.setText(account.currencyCode);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override // android.view.View.OnClickListener
                        public void onClick(View view) {
                            // A menu dismissed before leaves no selection behind for the details.
                            AccountsFragment.this.selectedIndex = -1;
                            AccountActionListener accountActionListener = AccountsFragment.this.actionListener;
                            if (accountActionListener != null) {
                                accountActionListener.onAccountClick(account);
                            }
                        }
                    });
                    holder.itemView.setOnCreateContextMenuListener(holder.menuCreator);
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override // android.view.View.OnLongClickListener
                        public boolean onLongClick(View view) {
                            // Uses the position captured at bind time, minus the header row, so
                            // the row at position 3 stores index 2. Returning false lets the long
                            // press go on to open the context menu.
                            AccountsFragment.this.selectedIndex = position - 1;
                            return false;
                        }
                    });
                }
            } else {
                // The total is recomputed on every header bind, so notifyDataSetChanged from
                // refreshList also updates it.
                float totalAmount = AccountsFragment.this.getTotalAmount();
                // With no currency set, the text is the amount followed by a trailing space.
                String totalText = AmountFormatter.formatAmount(totalAmount) + " "
                        + (AccountsFragment.this.currency != null ? AccountsFragment.this.currency.code : "");
                holder.totalText.setText(totalText);
                holder.itemView.setOnClickListener(null);
                holder.itemView.setOnCreateContextMenuListener(null);
            }
        }

        class AccountMenuCreator implements View.OnCreateContextMenuListener {
            @Override // android.view.View.OnCreateContextMenuListener
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The single menu item; its id is the one onContextItemSelected checks for.
                contextMenu.add(0, R.id.menu_edit, 0, R.string.edit);
            }
        }

        class AccountViewHolder extends RecyclerView.ViewHolder {
            TextView amountText;
            TextView currencyText;
            AccountMenuCreator menuCreator = new AccountMenuCreator();
            TextView nameText;
            AutoResizeTextView totalText;

            /**
             * One holder class serves both layouts; ids missing from the inflated layout leave
             * their fields null, so header holders use only totalText and account holders only the
             * other three.
             */
            public AccountViewHolder(View view) {
                super(view);
                this.totalText = view.findViewById(R.id.siah_amount_text_view);
                this.nameText = view.findViewById(R.id.sia_name_text_view);
                this.amountText = view.findViewById(R.id.sia_amount_text_view);
                this.currencyText = view.findViewById(R.id.sia_currency_text_view);
            }
        }
    }
}
