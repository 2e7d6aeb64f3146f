/*
 * Pager adapter that splits a private copy of the category list into pages of five, each a
 * CategoryPageFragment, and rebuilds every page when notified of changes.
 */
package com.alreren.spender.activity.main;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.model.TrackedEntry;

import java.util.ArrayList;

public class CategoryPagerAdapter extends FragmentStatePagerAdapter {

    // Objects
    ArrayList<TrackedEntry> categories;

    // Constructors
    public CategoryPagerAdapter(ArrayList<TrackedEntry> categories, FragmentManager fm) {
        super(fm);
        // ArrayList.clone is a shallow copy, so later edits to the caller's list do not reach the
        // pages.
        this.categories = categories != null ? (ArrayList<TrackedEntry>) categories.clone() : null;
    }

    // Methods
    @Override
    public int getCount() {
        // We should round up the result of division
        int count = ((categories != null ? categories.size() + 1 : 1) + 5 - 1) / 5;
        // One slot is added for the add button: 9 categories give 2 pages, 10 give 3, and none
        // gives 1.
        return count;
    }

    @Override
    public int getItemPosition(Object object) {
        // We always need to refresh pages
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        CategoryPageFragment fragment = new CategoryPageFragment();
        fragment.setPageData(categories, position);
        return fragment;
    }
}
