/*
 * Builds one pager page showing up to five categories from the shared list, starting at pageIndex
 * times five, and adds an add-category button when the page has room. Each item is bound with a
 * checked state that compares its id with the main activity's current category id, and is
 * registered with the activity. setPageData must be called before the view is created.
 */
package com.alreren.spender.activity.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.model.TrackedEntry;

import com.alreren.spender.R;
import com.alreren.spender.utils.FontManager;

import java.util.ArrayList;

public class CategoryPageFragment extends Fragment {

    // Objects
    MainActivity mainActivity;
    ArrayList<TrackedEntry> categories;
    int pageIndex;

    // Methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get main activity
        if (getActivity() == null || !(getActivity() instanceof MainActivity)) {
            // Without a MainActivity host no page view is built.
            return null;
        }
        mainActivity = (MainActivity) getActivity();

        // Create page view
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.category_page, container, false);

        // Fill in with categories
        int index = pageIndex * 5;
        int count = categories != null ? categories.size() - index : 0;
        // Example: 12 categories on page 2 start at index 10 and give count 2, so the button is
        // added; page 1 gives 5 and no button. A page past the end gets a count of 0 or less and
        // shows only the button.
        count = Math.min(count, 5);
        if (count > 0) {
            for (int idx = 0; idx < count; idx++) {
                int itemIdx = index + idx;
                TrackedEntry category = categories.get(itemIdx);
                CategoryPageItemLayout item = (CategoryPageItemLayout) inflater.inflate(R.layout.category_page_item, view, false);
                item.bind(category, itemIdx, mainActivity.getCurrentCategoryId() == category.getId());
                view.addView(item);

                // Register page item view
                mainActivity.registerPageItem(item);
            }
        }

        // If there is place, show add new category button.
        if (count < 5) {
            ImageButton addNewCategoryButton = (ImageButton) inflater.inflate(R.layout.category_page_item_more, view, false);
            FontManager.applyStyledFont(addNewCategoryButton.getContext(), addNewCategoryButton);
            view.addView(addNewCategoryButton);
        }

        return view;
    }

    public void setPageData(ArrayList<TrackedEntry> categories, int pageIndex) {
        this.categories = categories;
        this.pageIndex = pageIndex;
    }
}
