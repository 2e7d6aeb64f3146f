/*
 * Shows a popup list of accounts and reports the one tapped. showPopup inflates the popup layout,
 * places it through PopupHelper, then fills its RecyclerView with an AccountAdapter. The adapter's
 * listener forwards the choice to the caller and dismisses the window. With showAllOption, an
 * extra "all accounts" row comes first, reported with id 0, and every account row shifts down one
 * position. The constructor's selectedId decides which row is highlighted.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.R;

import app.model.Expense;

import java.util.ArrayList;

public class AccountPickerPopup {

    ArrayList<Expense> accounts;
    Activity activity;
    /**
     * Matched against each account's rowId; 0 highlights the all-accounts row when it is shown.
     */
    long selectedId;
    private boolean showAllOption;

    public AccountPickerPopup(Activity activity, ArrayList<Expense> list, long selectedId, boolean showAllOption) {
        this.accounts = list;
        this.activity = activity;
        this.selectedId = selectedId;
        this.showAllOption = showAllOption;
    }

    /**
     * Nothing is shown when the anchor or the account list is null. asDropDown chooses a drop-down
     * under the anchor over a centred top placement.
     */
    public void showPopup(View anchor, boolean asDropDown, final AccountSelectListener listener) {
        // With a null anchor or a null account list, no window is created and the listener is
        // never called.
        if (anchor == null || accounts == null) {
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.statistic_account_popup, null);
        final PopupWindow popupWindow;
        // true gives a drop-down under the anchor; false places the list centred near the top of
        // the window.
        if (asDropDown) {
            popupWindow = PopupHelper.showDropDown(activity, anchor, popupView);
        } else {
            popupWindow = PopupHelper.showAtTop(activity, anchor, popupView);
        }
        AccountAdapter adapter = new AccountAdapter(activity, accounts, selectedId, showAllOption);
        // The wrapper dismisses the window even when the caller passed a null listener.
        adapter.setListener(new AccountSelectListener() {
            @Override
            public void onAccountSelected(long id, String name, int index) {
                if (listener != null) {
                    listener.onAccountSelected(id, name, index);
                }
                popupWindow.dismiss();
            }
        });
        RecyclerView recyclerView = popupView.findViewById(R.id.sap_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Receives the chosen account's id and name. The index is the list position for accounts and 0
     * for the all-accounts row.
     */
    public interface AccountSelectListener {

        public void onAccountSelected(long id, String name, int index);
    }

    class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {

        private ArrayList<Expense> accounts;
        private AccountSelectListener listener;
        private Activity activity;
        private long selectedId;
        private boolean showAllOption;

        public AccountAdapter(Activity activity, ArrayList<Expense> accounts, long selectedId, boolean showAllOption) {
            this.accounts = accounts;
            this.selectedId = selectedId;
            this.activity = activity;
            this.showAllOption = showAllOption;
        }

        @Override
        public int getItemCount() {
            // For example, three accounts with the all option give four rows. A null list gives
            // one row with the option, or none without it.
            int size = (showAllOption) ? 1 : 0;
            return accounts != null ? size + accounts.size() : size;
        }

        @Override
        public void onBindViewHolder(AccountViewHolder holder, final int position) {
            // Converts adapter position to list index. With the all option, position 2 is account
            // 1. At position 0 the index is -1, but only the all-accounts branch runs there.
            final int index = (showAllOption) ? position - 1 : position;
            if (position == 0 && showAllOption) {
                holder.nameView.setText(activity.getString(R.string.statistic_all_accounts));
                holder.itemView.setSelected(selectedId == 0);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // The all-accounts row reports id 0 and its adapter position, which is
                            // always 0.
                            listener.onAccountSelected(0, activity.getString(R.string.statistic_all_accounts), position);
                        }
                    }
                });
            } else {
                final Expense account = accounts.get(index);
                holder.nameView.setText(account.title);
                holder.itemView.setSelected(selectedId == account.rowId);
                // The listener field is read at click time, so a listener set after binding is
                // still called.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // Account rows report the list index, not the adapter position, so
                            // callers can index the account list directly.
                            listener.onAccountSelected(account.rowId, account.title, index);
                        }
                    }
                });
            }
        }

        public void setListener(AccountSelectListener listener) {
            this.listener = listener;
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating against the parent without attaching gives the row the RecyclerView's
            // layout params and leaves attaching to the RecyclerView.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.statistic_item_account, parent, false);
            return new AccountViewHolder(v);
        }

        class AccountViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;

            public AccountViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.sai_name_text_view);
            }
        }
    }
}
