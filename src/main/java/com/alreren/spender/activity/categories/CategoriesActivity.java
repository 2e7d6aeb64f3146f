/*
 * Shows the categories of one item type, taken from the "itemType" intent extra, in a
 * drag-sortable list. A tap opens the editor, a drag reorders the list, and a long press offers
 * deletion. The single categories list backs the adapter: moveCategory, deleteCategory and
 * loadCategories change it in place, and refreshList tells the adapter to redraw. A reorder saves
 * only the slice of entries whose position changed; if that save fails, the entries are restored
 * and the list is reloaded from the database. The list is reloaded on each resume and when a sync
 * change has bit 2 set.
 */
package com.alreren.spender.activity.categories;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreren.spender.R;
import com.alreren.spender.activity.category_editor.CategoryEditorActivity;
import com.alreren.spender.utils.FontManager;
import com.alreren.spender.utils.IconResolver;
import com.alreren.spender.view.dragsortlistview.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import app.model.TrackedEntry;
import app.database.DatabaseException;
import app.log.FileLogger;
import app.network.SyncManager;
import app.common.core.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Date;

public class CategoriesActivity extends BaseActivity implements SyncManager.SyncListener {
    /**
     * A value of 1 selects the income title, icon and wording; every other value selects the
     * expense ones.
     */
    int itemType;
    TextView titleView;
    ImageButton addButton;
    DragSortListView listView;
    /**
     * The same instance is handed to the adapter, so it is cleared and refilled in place, never
     * reassigned.
     */
    final ArrayList<TrackedEntry> categories = new ArrayList<>();
    CategoriesAdapter adapter;

    /***
     * PRIVATE CLASSES
     ***/

    private class ViewHolder {
        public ImageView iconView;
        public TextView nameView;
    }

    /**
     * The superclass inflates category_list_item and writes each entry's text into
     * cli_category_name; getView then sets the icon and the name.
     */
    private class CategoriesAdapter extends ArrayAdapter<TrackedEntry> {
        public CategoriesAdapter(ArrayList<TrackedEntry> categories) {
            super(CategoriesActivity.this, R.layout.category_list_item, R.id.cli_category_name, categories);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem = super.getView(position, convertView, parent);

            // A view that differs from convertView was freshly inflated, so it gets a holder and
            // the styled font once; recycled views reuse the holder stored in their tag.
            if (listItem != convertView && listItem != null) { // a new view has been inflated
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.iconView = listItem.findViewById(R.id.cli_category_image_view);
                viewHolder.nameView = listItem.findViewById(R.id.cli_category_name);
                FontManager.applyStyledFont(getContext(), viewHolder.nameView);
                listItem.setTag(viewHolder);
            }

            TrackedEntry cat = getItem(position);
            ViewHolder viewHolder = (ViewHolder) listItem.getTag();

            // The icon is resolved with the entry's own item type, not the screen's itemType.
            int iconId = IconResolver.getIconResourceId(getContext(), cat.getImage(), cat.getItemType());
            if (iconId != 0) {
                viewHolder.iconView.setImageResource(iconId); // set category icon
            }
            else {
                viewHolder.iconView.setImageDrawable(null);
            }

            viewHolder.nameView.setText(cat.getName()); // set category name

            return listItem;
        }
    }

    /**
     * Positions follow list remove-then-insert semantics. For example, source 1 and target 4 moves
     * that item to index 4 and shifts items 2..4 down to 1..3. Only indices 1..4 get a new sequence,
     * and only that slice is saved.
     */
    void moveCategory(int source, int target) {
        // Dropping an item back onto its own position, or having no database, leaves the list and
        // storage untouched.
        if (source != target && database != null) {
            // remove category at |source| and insert it at |target|
            TrackedEntry movedItem = categories.remove(source);
            categories.add(target, movedItem);

            int min = Math.min(source, target);
            int max = Math.max(source, target);

            // reassign indices
            for (int i = min; i <= max; i++) {
                // After the move each entry's sequence equals its list index across the affected
                // range.
                categories.get(i).setSequence(i);
            }

            // save changes
            try {
                // notifyDataChanged and resetBaseline run only after this save succeeds.
                database.saveCategories(categories.subList(min, max + 1));
                notifyDataChanged();

                // commit changes and refresh
                for (int i = min; i <= max; i++) {
                    categories.get(i).resetBaseline();
                }
                refreshList();
            } catch (DatabaseException e) {
                // On failure, each entry in the touched range is put through restoreBaseline, and
                // the list is then reloaded from the database.
                for (int i = min; i <= max; i++) {
                    categories.get(i).restoreBaseline();
                }
                loadCategories();
            }
        }
    }

    /**
     * The entry leaves the list only if the database call succeeds; on failure the exception is
     * logged and the list is left unchanged.
     */
    void deleteCategory(TrackedEntry category) {
        try {
            // delete the category
            database.markCategoryDeleted(category);
            categories.remove(category);
            refreshList();
        } catch (DatabaseException e) {
            FileLogger.logException(e);
        }
    }

    void openEditor(TrackedEntry category) {
        // open the category editor
        Intent editorIntent = new Intent(this, CategoryEditorActivity.class);

        editorIntent.putExtra("itemType", itemType);
        // An existing category is opened by its id, whereas onAddButtonClick passes 0 to create a
        // new one.
        editorIntent.putExtra("categoryId", category.getId());

        openActivity(editorIntent);
    }

    /**
     * The menu has one item, delete. When the list holds only one category, choosing it shows a
     * warning instead of the confirmation.
     */
    void showItemMenu(final TrackedEntry category) {
        String title = getResources().getString(R.string.category) + " '" + category.getName() + "'";
        final CharSequence[] items = new CharSequence[]{getResources().getString(R.string.delete)};

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title)
                .setIcon(R.mipmap.ic_launcher)
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        if (categories.size() > 1) {
                            confirmDelete(category);
                        } else {
                            showLastCategoryWarning();
                        }
                    }
                });

        // When the category's icon resolves, it replaces the launcher icon on the dialog.
        int iconId = IconResolver.getIconResourceId(this, category.getImage(), category.getItemType());
        if (iconId != 0) {
            alert.setIcon(iconId); // set dialog icon
        }

        alert.create().show();
    }

    void confirmDelete(final TrackedEntry category) {
        String title = getResources().getString(R.string.delete) + " '" + category.getName() + "'";

        // An item type of 1 selects the income wording; every other value selects the expense
        // wording.
        String resName = "delete_" + (category.getItemType() == 1 ? "income" : "expense") + "_info";
        // The string resource is looked up by name at runtime, for example item type 1 gives
        // "delete_income_info".
        int resId = getResources().getIdentifier(resName, "string", getPackageName());

        String message = getResources().getString(resId);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(message)
                .setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteCategory(category);
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert);

        // The later setIcon call replaces the launcher icon, so the confirmation shows the alert
        // icon.
        alert.create().show();
    }

    /***
     * EVENT HANDLERS
     ***/

    public void onAddButtonClick(View view) {
        // open the category editor (create new category)
        Intent editorIntent = new Intent(this, CategoryEditorActivity.class);

        editorIntent.putExtra("itemType", itemType);
        editorIntent.putExtra("categoryId", 0);

        openActivity(editorIntent);
    }

    /***
     * PROTECTED OVERRIDES
     ***/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_categories);

        // parse parameters and create common data structures
        itemType = getIntent().getIntExtra("itemType", 0);

        // initialize ui references
        titleView = findViewById(R.id.ac_title_text_view);
        // The title and the add icon are fixed here from itemType and do not change while the
        // screen is open.
        titleView.setText(itemType == 1 ? R.string.income_categories : R.string.expense_categories);

        addButton = findViewById(R.id.ac_add_button);

        // initialize list and adapter
        adapter = new CategoriesAdapter(categories);
        listView = findViewById(R.id.ac_list_view);
        listView.setAdapter(adapter);

        // set drag controller: a row is dragged once the finger moves, so taps and long presses stay
        DragSortController dragSortController = new DragSortController(listView, 0, 1, 0, 0, 0);
        listView.setFloatViewManager(dragSortController);
        listView.setOnTouchListener(dragSortController);

        // set drag listener
        DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
            public void drop(int source, int target) {
                moveCategory(source, target);
            }
        };
        listView.setDropListener(dropListener);

        // set item click listener
        android.widget.AdapterView.OnItemClickListener itemClickListener =
                new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the same list the adapter displays.
                        TrackedEntry category = categories.get(position);
                        openEditor(category);
                    }
                };
        listView.setOnItemClickListener(itemClickListener);

        // set long click listener
        android.widget.AdapterView.OnItemLongClickListener itemLongClickListener =
                new android.widget.AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        TrackedEntry category = categories.get(position);
                        showItemMenu(category);
                        // Returning true consumes the long press, so the item click does not also
                        // open the editor.
                        return true;
                    }
                };
        listView.setOnItemLongClickListener(itemLongClickListener);

        // update the add button icon
        updateAddIcon();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made in the editor when the user returns from
        // it.
        syncManager.addListener(this);

        // enumerate categories
        loadCategories();
    }

    @Override
    protected void onPause() {
        super.onPause();
        syncManager.removeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        syncManager.removeListener(this);
    }

    public void onBackButtonClick(View view) {
        closeScreen();
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    void showLastCategoryWarning()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.app_name)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.delete_last_category_info)
                .setNeutralButton(R.string.ok, null);

        alert.create().show();
    }

    void updateAddIcon() {
        // For example itemType 1 gives the drawable name "add_income_category".
        String resName = "add_" + (itemType == 1 ? "income" : "expense") + "_category";
        int resId = getResources().getIdentifier(resName, "drawable", getPackageName());
        addButton.setImageResource(resId);
    }

    /**
     * If the fetch throws, the method returns before clear, so the previous entries stay shown; a
     * null result empties the list. The adapter is refreshed in every case.
     */
    void loadCategories() {
        try {
            // load categories
            ArrayList<TrackedEntry> loadedList = database.getCategories(itemType);

            // replace the old list and refresh the ui
            categories.clear();
            if (loadedList != null) {
                categories.addAll(loadedList);
            }
        } catch (DatabaseException e) {
            FileLogger.logException(e);
        }
        refreshList();
    }

    void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /***
     * PART OF THE SyncManager.SyncListener INTERFACE
     ***/

    @Override
    public void onStateChanged(SyncManager manager, int status) {
    }

    @Override
    public void onSynced(SyncManager manager, Date date) {
    }

    @Override
    public void onFlagsChanged(SyncManager manager, int changeFlags) {
        // Only bit 2 reloads this screen; other flag bits are ignored.
        if ((changeFlags & (1 << 2)) != 0) {
            loadCategories();
        }
    }
}
