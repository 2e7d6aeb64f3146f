/*
 * Shows a drop-down list of categories under an anchor and reports the tapped category's id and
 * position. showPopup reuses the account popup layout, opens it through PopupHelper.showDropDown
 * and fills its RecyclerView with a CategoryAdapter. The adapter's listener forwards the choice
 * and dismisses the window. Each row's icon is resolved from the category's image and the category
 * type given to the constructor.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alreren.spender.R;
import com.alreren.spender.utils.IconResolver;

import app.model.TrackedEntry;

import java.util.ArrayList;

public class CategoryPickerPopup {

    ArrayList<TrackedEntry> categories;
    Activity activity;
    /**
     * Passed to IconResolver with every row's image, so all rows are resolved as one category
     * type.
     */
    int categoryType;

    public CategoryPickerPopup(Activity activity, ArrayList<TrackedEntry> categories, int categoryType) {
        this.categories = categories;
        this.activity = activity;
        this.categoryType = categoryType;
    }

    /**
     * Unlike the account popup, the highlighted id is given per call. A null anchor or list shows
     * nothing.
     */
    public void showPopup(View anchor, long selectedId, final CategorySelectListener listener) {
        if (anchor == null || categories == null) {
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The account popup layout is reused, so its sap_recycler_view id holds the category list.
        View popupView = layoutInflater.inflate(R.layout.statistic_account_popup, null);

        final PopupWindow popupWindow = PopupHelper.showDropDown(activity, anchor, popupView);

        CategoryAdapter adapter = new CategoryAdapter(categories, selectedId);
        adapter.setListener(new CategorySelectListener() {
            @Override
            public void onCategorySelected(long id, int index) {
                if (listener != null) {
                    listener.onCategorySelected(id, index);
                }
                // Dismissal happens after the caller's listener, and even when that listener is
                // null.
                popupWindow.dismiss();
            }
        });
        RecyclerView recyclerView = popupView.findViewById(R.id.sap_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
    }

    public interface CategorySelectListener {

        public void onCategorySelected(long id, int index);
    }

    class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

        private ArrayList<TrackedEntry> categories;
        private CategorySelectListener listener;
        private long selectedId;

        public CategoryAdapter(ArrayList<TrackedEntry> categories, long selectedId) {
            this.categories = categories;
            this.selectedId = selectedId;
        }

        @Override
        public int getItemCount() {
            // A null list gives an empty popup.
            return categories != null ? categories.size() : 0;
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, final int position) {

            final TrackedEntry category = categories.get(position);

            holder.nameView.setText(category.getName());

            // The adapter has no activity of its own, so this reads the enclosing popup's field
            // through the inner class.
            int res = IconResolver.getIconResourceId(activity, category.getImage(), categoryType);
            if (res != 0) {
                holder.iconView.setImageResource(res);
            } else {
                // A result of 0 means no icon resource was resolved. Clearing the image keeps a
                // recycled row from showing a previous category's icon.
                holder.iconView.setImageDrawable(null);
            }

            holder.itemView.setSelected(selectedId == category.getId());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // position is captured at bind time. There is no extra row here, so it
                        // equals the index in the category list.
                        listener.onCategorySelected(category.getId(), position);
                    }
                }
            });
        }

        public void setListener(CategorySelectListener listener) {
            this.listener = listener;
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_category_alert, parent, false);
            return new CategoryViewHolder(v);
        }

        class CategoryViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            ImageView iconView;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.lica_name_text_view);
                iconView = itemView.findViewById(R.id.lica_category_image_view);
            }
        }
    }
}
