/*
 * Shows one page per PeriodGroup in a ViewPager, each page a CategoryListFragment, and passes
 * button presses, page changes and category clicks to listeners set from outside. setReports
 * stores the list and calls refreshPages. refreshPages builds a new ReportPagerAdapter, attaches
 * the page change listener once per view, reapplies the selected filter and enables or dims the
 * calendar icon. It does nothing until both the view and the reports exist, so setReports may be
 * called before or after the view is created. The page change listener and
 * ScrollVisibilityListener share shadowView: its alpha follows a swipe in progress, and its
 * visibility follows whether the selected page's list is scrolled away from the top.
 */
package com.alreren.spender.activity.statistic.category;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alreren.spender.R;
import com.alreren.spender.activity.statistic.TransitionFragment;

import app.model.report.CategorySummary;
import app.model.report.PeriodGroup;
import app.model.report.PeriodTotals;

import java.util.ArrayList;

public class StatisticReportFragment extends TransitionFragment implements View.OnClickListener, CategoryListFragment.OnItemClickListener {

    /**
     * Takes no arguments; reports, listeners, account name and filter are all supplied afterwards
     * through the setters.
     */
    public static StatisticReportFragment newInstance() {
        return new StatisticReportFragment();
    }

    //Fields

    private TextView accountSelectorTextView;
    private ImageView closeImageView;
    private ImageView calendarImageView;
    private ViewPager viewPager;
    private View shadowView;

    /**
     * Replaced on every refreshPages, and onPageSelected reads this field, so page lookups always
     * go to the adapter currently on the pager.
     */
    private ReportPagerAdapter pagerAdapter;
    /**
     * Null until setReports. The adapter takes both its page count and each page's data from this
     * list by index.
     */
    private ArrayList<PeriodGroup> reports;
    private CategoryListFragment.OnItemClickListener callback;
    private ReportActionListener actionListener;
    private ScrollVisibilityListener scrollListener;
    private ReportPageChangeListener pageChangeListener;
    /**
     * Stored even when the pager or reports are not ready yet, so refreshPages can apply it later.
     */
    private PeriodTotals selectedFilter;
    //Override

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewPager != null) {
            // Detaches this view's adapter; refreshPages builds a new one for the next view.
            viewPager.setAdapter(null);
        }
        // The next view's pager gets a listener of its own from refreshPages.
        pageChangeListener = null;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistic_report, container, false);

        accountSelectorTextView = view.findViewById(R.id.fsp_account_selector_text_view);
        closeImageView = view.findViewById(R.id.fsp_close_image_view);
        calendarImageView = view.findViewById(R.id.fsp_calendar_image_view);
        viewPager = view.findViewById(R.id.fsp_view_pager);
        // Mirrors the pager around its vertical axis, so position 0 sits at the right and later
        // pages are reached by swiping the opposite way from a normal pager.
        viewPager.setRotationY(180);
        shadowView = view.findViewById(R.id.fsp_shadow_view);

        // Created per view and shared by every page. It must exist before onViewCreated calls
        // refreshPages, because getItem and onPageSelected hand it to the pages.
        scrollListener = new ScrollVisibilityListener();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers the case where setReports ran before this view existed.
        refreshPages();

        closeImageView.setOnClickListener(this);
        calendarImageView.setOnClickListener(this);
        accountSelectorTextView.setOnClickListener(this);
    }

    public void setCallback(CategoryListFragment.OnItemClickListener callback) {
        this.callback = callback;
    }

    public void setActionListener(ReportActionListener listener){
        this.actionListener = listener;
    }

    /**
     * Moves the pager to the first report whose summary matches the filter. For example, with
     * three reports where only index 2 matches, the pager goes to page 2. If nothing matches, the
     * current page stays. A null filter is stored but moves nothing.
     */
    public void setSelectedFilter(PeriodTotals filter){
        this.selectedFilter = filter;
        if(filter!=null && viewPager!=null && reports!=null) {

            for (int i = 0; i < reports.size(); i++) {
                    if(reports.get(i).getSummary().matchesPeriod(filter)){
                        viewPager.setCurrentItem(i);
                        break;
                    }

            }
        }
    }
    //Public

    @Override
    public void onItemClick(PeriodTotals period, CategorySummary category) {
        if (callback != null) {
            callback.onItemClick(period, category);
        }
    }

    /**
     * Valid only after onCreateView, because the text view is assigned there.
     */
    public void setAccountName(String name) {
        accountSelectorTextView.setText(name);
    }

    /**
     * The list is kept as given and read again by the adapter whenever pages are built.
     */
    public void setReports(ArrayList<PeriodGroup> reports) {
        this.reports = reports;
        refreshPages();

    }

    void refreshPages() {

        if (viewPager != null && reports != null) {
            // Builds a fresh adapter on each refresh, so every page is instantiated again with the
            // current list.
            pagerAdapter = new ReportPagerAdapter(getChildFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            // The page change listener is created once per view, so repeated refreshes hand the
            // same instance to viewPager only once.
            if (pageChangeListener == null) {
                pageChangeListener = new ReportPageChangeListener();
                viewPager.addOnPageChangeListener(pageChangeListener);
            }
            // A single report enables the calendar only if it has non-empty incomes or expenses.
            // Any other count, zero included, enables it.
            boolean enableCalendar = false;
            if (reports != null) {
                if (reports.size() == 1) {

                    PeriodGroup report = reports.get(0);
                    if ((report.getIncomes() != null && report.getIncomes().size() != 0) || (report.getExpenses() != null && report.getExpenses().size() != 0)) {
                        enableCalendar = true;
                    }
                } else {
                    enableCalendar = true;
                }
            }
            // A newly set adapter starts the pager from the first page, so the stored filter is
            // reapplied to return to its period.
            setSelectedFilter(selectedFilter);
            calendarImageView.setEnabled(enableCalendar);
            // Dims the icon to half opacity while it is disabled.
            calendarImageView.setAlpha(enableCalendar ? 1f : 0.5f);
        }
    }

    @Override
    public void onClick(View v) {
        // Each case forwards to actionListener only when one has been set; otherwise the press
        // does nothing.
        switch (v.getId()) {
            case R.id.fsp_close_image_view:
                if (actionListener != null) {
                    actionListener.onCloseClicked(v);
                }
                break;
            case R.id.fsp_calendar_image_view:
                if (actionListener != null) {
                    actionListener.onCalendarClicked(v);
                }
                break;
            case R.id.fsp_account_selector_text_view:
                if (actionListener != null) {
                    actionListener.onAccountSelectorClicked(v);
                }
        }
    }

    //Inner

    //region ReportPageChangeListener
    class ReportPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * The last selected page. It starts at 0, the pager's first page, and is used both to pick
         * the fade direction and to find the page to detach from.
         */
        int currentPosition = 0;


        public ReportPageChangeListener() {
        }

        /**
         * i is the page at the left edge of the swipe and v is the offset from 0 to 1. With
         * currentPosition 3: dragging toward 4 gives i=3, v=0.25, so alpha is 0.75; dragging
         * toward 2 gives i=2, v=0.75, so alpha is also 0.75. Either way the shadow fades as the
         * current page leaves.
         */
        @Override
        public void onPageScrolled(int i, float v, int i1) {
            float value;
            if (i == currentPosition) {
                value = 1f - v;
            } else {
                value = v;
            }


            shadowView.setAlpha(value);

        }

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageSelected(int position) {
            if (actionListener != null) {
                actionListener.onPageChanged(position);
            }
            // Removes the shared scroll listener from the previous page first, so that only the
            // selected page drives the shadow.
            CategoryListFragment prevFragment = pagerAdapter.getFragmentAt(currentPosition);
            if (prevFragment != null) {
                prevFragment.removeScrollListener();
            }
            // Null when the page has not been instantiated or was destroyed; the shadow is then
            // left unchanged.
            CategoryListFragment fragment = pagerAdapter.getFragmentAt(position);
            if (fragment != null && fragment.getRecyclerView() != null) {
                fragment.setScrollListener(scrollListener);


                // A positive vertical offset means the list is scrolled off its top, and only then
                // is the shadow shown.
                boolean scrolled = fragment.getRecyclerView().computeVerticalScrollOffset() > 0;
                shadowView.setVisibility(scrolled ? View.VISIBLE : View.INVISIBLE);
            }

            // Updated last, because the previous-page lookup above needs the old value.
            currentPosition = position;

        }



    }//endregion


    //region ReportPagerAdapter
    class ReportPagerAdapter extends FragmentPagerAdapter {
        /**
         * Holds only fragments between instantiateItem and destroyItem below, so positions
         * outside that span return null.
         */
        private SparseArray<CategoryListFragment> cachedFragments = new SparseArray<>();

        public ReportPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // FragmentPagerAdapter calls this only when no fragment exists yet for the position.
            // Report data is therefore set in instantiateItem, so that reused fragments also get
            // current data.
            CategoryListFragment fragment = new CategoryListFragment();
            fragment.setScrollListener(scrollListener);
            return fragment;
        }

        @Override
        public int getCount() {
            return reports != null ? reports.size() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a fragment restored from the fragment manager or a new one from
            // getItem. Its click listener and report data are set again each time before it is
            // cached.
            CategoryListFragment fragment = (CategoryListFragment) super.instantiateItem(container, position);
            fragment.setItemClickListener(StatisticReportFragment.this);
            fragment.setReportData(reports.get(position));
            cachedFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // Catches three runtime exception types from the base finishUpdate and prints a line
            // for each; any other exception still propagates.
            try {
                super.finishUpdate(container);
            } catch (NullPointerException e) {
                System.out.println("Catch the NullPointerException in FragmentPagerAdapter.finishUpdate");
            } catch (IllegalStateException e) {
                System.out.println("Catch the IllegalStateException in FragmentPagerAdapter.finishUpdate");
            } catch (IllegalArgumentException e) {
                System.out.println("Catch the IllegalArgumentException in FragmentPagerAdapter.finishUpdate");
            }

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // After removal, getFragmentAt returns null for this position.
            cachedFragments.remove(position);
        }

        public CategoryListFragment getFragmentAt(int position) {
            return cachedFragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that every page is gone after a data change, so all
            // pages are destroyed and instantiated again.
            return POSITION_NONE;
        }
    }//endregion


    //region ScrollVisibilityListener
    class ScrollVisibilityListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            super.onScrolled(recyclerView, dx, dy);
            // Shows the shadow only while the list is scrolled below its top.
            boolean scrolled = recyclerView.computeVerticalScrollOffset() > 0;
            shadowView.setVisibility(scrolled ? View.VISIBLE : View.INVISIBLE);
        }
    }//endregion


    /**
     *  An abstract perform to handle some required action that performed in {@link android.view.View.OnClickListener#onClick(View)}
     */
    public interface ReportActionListener {
        /**
         * Perform when the select account button pressed
         *
         * @param v the view that perform the action
         */
        void onAccountSelectorClicked(View v);

        /**
         * Perform when the close button pressed
         *
         * @param v the view that perform the action
         */
        void onCloseClicked(View v);

        /**
         * Perform when the calendar option selector pressed
         *
         * @param v the view that perform the action
         */
        void onCalendarClicked(View v);

        /**
         * Perform when the selected page changes
         *
         * @param selectedPage The new selected page number
         */
        void onPageChanged(int selectedPage);

    }

}
