/*
 * Shows the active categories of one item type as a list and returns the one the user ticks to the
 * calling activity. onCreate reads the item type and the current category id from the launching
 * Intent. onResume then loads the categories from the database and binds a fresh CategoryAdapter.
 * Taps go through selectCategory, which moves the check mark by rebuilding the adapter. The
 * selected id survives recreation through the saved-instance Bundle and is sent back under
 * "categoryId" when either back path finishes the screen.
 */
package com.alreren.spender.activity.category_chooser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.log.FileLogger;
import app.database.DatabaseException;
import app.model.Category;
import app.network.SyncManager;

import com.alreren.spender.R;
import com.alreren.spender.application.Spender;
import com.alreren.spender.utils.FontManager;
import com.alreren.spender.utils.IconResolver;

import app.common.core.activity.BaseActivity;
import app.util.Preconditions;

import java.util.ArrayList;
import java.util.Date;

public class CategoryChooserActivity extends BaseActivity implements SyncManager.SyncListener
{
    /**
     * Item type from the Intent; 1 picks the income title and any other value the expense title,
     * and it is passed to the database query and the icon lookup.
     */
    int itemType;
    /**
     * Id of the ticked category; starts as the Intent extra, changes when another row is tapped,
     * and is what the screen returns.
     */
    long categoryId;
    /**
     * Null when the last database read failed, which leaves the list with no adapter.
     */
    ArrayList<Category> categories;
    TextView titleView;
    ListView listView;

    @Override
    public void onStateChanged(SyncManager syncManager, int state)
    {
    }

    @Override
    public void onSynced(SyncManager syncManager, Date date)
    {
    }

    @Override
    public void onFlagsChanged(SyncManager syncManager, int flags)
    {
        // Bit 4 marks a change of the categories
        if ((flags & 4) != 0)
        {
            // Reloading before rebinding makes the new adapter wrap the fresh list rather than the
            // old one.
            loadCategories();
            refreshList();
        }
    }

    /**
     * Binds each row to one entry of the list it was built with; the check mark is drawn from the
     * outer categoryId at bind time, so a change of selection needs a new adapter (see
     * refreshList) to be shown.
     */
    public class CategoryAdapter extends ArrayAdapter<Category>
    {
        final ArrayList<Category> categories;

        public CategoryAdapter(Context context, ArrayList<Category> categories)
        {
            super(context, R.layout.budget_list_item, categories);
            this.categories = categories;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The row is inflated and its views looked up only once per recycled view; later calls
            // reuse the ViewHolder kept in the tag.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.category_chooser_list_item, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.imageView = convertView.findViewById(R.id.ccli_category_image_view);
                viewHolder.nameView = convertView.findViewById(R.id.ccli_name_text_view);
                viewHolder.markView = convertView.findViewById(R.id.ccli_mark_image_view);
                FontManager.applyLightFont(getContext(), viewHolder.nameView);
                convertView.setTag(viewHolder);
            }

            Category category = categories.get(position);
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            // Reference comparison: a recycled row already bound to this same Category object is
            // left as is, which skips the icon lookup and the text and mark updates.
            if (viewHolder.category != category)
            {
                viewHolder.category = category;

                int categoryIconId = IconResolver.getIconResourceId(getContext(), category.getImageId(), itemType);

                // A resource id of 0 means no icon was resolved, so the image is cleared rather
                // than left showing a previous row's icon.
                if (categoryIconId != 0)
                {
                    viewHolder.imageView.setImageResource(categoryIconId);
                }
                else
                {
                    viewHolder.imageView.setImageDrawable(null);
                }

                viewHolder.nameView.setText(category.getName());

                if (categoryId == category.getId())
                {
                    viewHolder.markView.setImageResource(R.drawable.ic_check_mark);
                }
                else
                {
                    viewHolder.markView.setImageDrawable(null);
                }
            }

            return convertView;
        }
    }

    /**
     * Caches one row's views plus the Category last bound to it, so getView can skip rebinding.
     */
    static class ViewHolder
    {
        Category category;
        ImageView imageView;
        TextView nameView;
        ImageView markView;
    }

    /**
     * On DatabaseException the error is logged and categories becomes null rather than keeping the
     * old data.
     */
    void loadCategories()
    {
        try
        {
            categories = database.getActiveCategories(itemType);
        }
        catch (DatabaseException e)
        {
            FileLogger.logException(e);
            categories = null;
        }
    }

    void refreshList()
    {
        // A new adapter on every call makes all visible rows rebind with the current categoryId; a
        // null list detaches the adapter, so the list shows nothing.
        listView.setAdapter(categories != null ? new CategoryAdapter(this, categories) : null);
    }

    void selectCategory(int position)
    {
        // Position comes straight from the ListView click and indexes the same list the adapter
        // holds.
        Category category = categories.get(position);

        // Tapping the row that is already ticked changes nothing and skips the rebind.
        if (category.getId() != categoryId)
        {
            categoryId = category.getId();
            refreshList();
        }
    }

    public void onBackButtonClick(View view)
    {
        Intent intent = new Intent();
        // RESULT_OK is returned even when the selection did not change; in that case the caller
        // gets back the id it passed in.
        intent.putExtra("categoryId", categoryId);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent();
        intent.putExtra("categoryId", categoryId);

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_chooser);

        // Missing extras default to 0 for both the item type and the category id.
        itemType = getIntent().getIntExtra("itemType", 0);
        categoryId = getIntent().getLongExtra("categoryId", 0L);

        Preconditions.checkNotNull(categoryId);

        titleView = findViewById(R.id.acc_title_text_view);
        titleView.setText(this.itemType == 1 ? R.string.income_categories : R.string.expense_categories);

        listView = findViewById(R.id.acc_list_view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectCategory(position);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ((Spender) getApplication()).untrackActivity(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);

        // Restoration runs after onCreate has read the Intent, so a saved selection overrides the
        // id the screen was started with.
        if (inState.containsKey("categoryId"))
        {
            categoryId = inState.getLong("categoryId");
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ((Spender) getApplication()).trackActivity(this);
        // Categories are reloaded on every resume, so changes made while the screen was paused
        // show up when returning here.
        loadCategories();
        refreshList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putLong("categoryId", categoryId);
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        ((Spender) getApplication()).untrackActivity(this);
    }
}
