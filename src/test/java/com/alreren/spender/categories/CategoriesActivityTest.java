/*
 * Tests the category list screen as the main screen's add tile opens it. The test goes from the
 * main screen's pager into CategoriesActivity. It drags and deletes rows there and checks each
 * change against the list's row texts and FinanceDatabase.getCategories(). Then it restarts the
 * main screen to see that the pager reloads the new order. The second test deletes rows until one
 * is left and checks that neither the list's menu nor the editor's Delete can remove it.
 */
package com.alreren.spender.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alreren.spender.JobsApp;
import com.alreren.spender.database.AccountItemsTest;
import com.alreren.spender.R;
import com.alreren.spender.activity.categories.CategoriesActivity;
import com.alreren.spender.activity.category_editor.CategoryEditorActivity;
import com.alreren.spender.activity.main.CategoryPageItemLayout;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.application.Spender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import app.database.FinanceDatabase;
import app.model.TrackedEntry;

/** CategoriesActivity as the main screen's add tile opens it: list, reorder by drag, delete. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesActivityTest {

    /**
     * Keeps the database's order, so the list can be compared directly with the row texts shown on
     * screen.
     */
    static ArrayList<String> titles(ArrayList<TrackedEntry> categories) {
        ArrayList<String> titles = new ArrayList<>();
        for (TrackedEntry category : categories)
            titles.add(category.getName());
        return titles;
    }

    /** The names on the main screen's first category page. */
    static ArrayList<String> firstPageTitles(MainActivity main) {
        ArrayList<String> titles = new ArrayList<>();
        // The pager lays out every page, so items are kept only when their parent sits at x 0,
        // which is the first page; pages to its right start at a larger left.
        for (CategoryPageItemLayout item : JobsApp.find(main.getWindow().getDecorView(), CategoryPageItemLayout.class, null))
            if (((View) item.getParent()).getLeft() == 0)
                titles.add(((TextView) item.findViewById(R.id.cpi_text_view)).getText().toString());
        return titles;
    }

    static void deleteThroughMenu(ListView list, int position) {
        // A long press on the row opens the context menu, and its first item is Delete. Some
        // deletions then ask for confirmation, so callers handle the dialog that follows.
        CategoryScreens.press(list.getChildAt(position), 800);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void addTileListsCategoriesDragReordersAndLongPressDeletes() throws Exception {
        // The controller is kept so that the main screen can later be stopped and restarted, which
        // makes it reload its pages.
        ActivityController<MainActivity> mainScreen = JobsApp.launchToMain();
        MainActivity main = mainScreen.get();
        FinanceDatabase database = ((Spender) RuntimeEnvironment.getApplication()).getDatabase();
        assertEquals(Arrays.asList("Food", "Shopping", "Car", "Payments", "Leisure"), firstPageTitles(main));

        // the add tile sits on the pager after the last category
        ImageButton addTile = null;
        // The add tile is the ImageButton whose grandparent is the ViewPager; if more than one
        // matches, the last one found is used.
        for (ImageButton button : JobsApp.find(main.getWindow().getDecorView(), ImageButton.class, null))
            if (button.getParent().getParent() instanceof ViewPager)
                addTile = button;
        addTile.performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(CategoriesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("itemType", -1));

        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = categories.findViewById(R.id.ac_list_view);
        assertEquals(Arrays.asList("Food", "Shopping", "Car", "Payments", "Leisure", "Other"),
                CategoryScreens.rowTexts(list, R.id.cli_category_name));
        for (int i = 0; i < list.getChildCount(); i++)
            assertTrue(((ImageView) list.getChildAt(i).findViewById(R.id.cli_category_image_view)).getDrawable() != null);

        // drag Food from the top onto Payments' place: the rows move and the order is saved
        CategoryScreens.drag(list, 0, 3);
        ArrayList<String> shown = new ArrayList<>(Arrays.asList("Shopping", "Car", "Payments", "Food", "Leisure", "Other"));
        assertEquals(shown, CategoryScreens.rowTexts(list, R.id.cli_category_name));
        assertEquals(shown, titles(database.getCategories(0)));

        // long press on Car, the menu's Delete, then the confirmation's Delete: its items go with it
        long car = database.getCategories(0).get(1).getId();
        AccountItemsTest.addItem(database, 0, car, database.getAccountSummaries().get(0).rowId, 10f, new Date());
        deleteThroughMenu(list, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(categories.getString(R.string.delete_expense_info), Shadows.shadowOf(confirm).getMessage());
        // In this confirmation dialog, the negative button is the one that deletes.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        shown.remove("Car");
        assertEquals(shown, CategoryScreens.rowTexts(list, R.id.cli_category_name));
        assertEquals(shown, titles(database.getCategories(0)));
        // Today's total drops to 0, so the entry of 10 was deleted with its category.
        assertEquals(0f, database.getTotal(0, new Date()), 0.001f);

        // back on the main screen, its pager shows the new order
        categories.onBackPressed();
        assertTrue(categories.isFinishing());
        // Stopping and restarting the main screen makes it reload its pages, so the new order
        // shows only after this cycle.
        mainScreen.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        // The first page holds five categories, so after the deletion it shows the first five
        // names in their new order.
        assertEquals(shown.subList(0, 5), firstPageTitles(main));
    }

    @Test
    public void lastCategoryCannotBeDeleted() throws Exception {
        FinanceDatabase database = ((Spender) RuntimeEnvironment.getApplication()).getDatabase();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class).putExtra("itemType", 1);
        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = categories.findViewById(R.id.ac_list_view);
        // Each pass deletes the top row and confirms, and the list's child count falls by one,
        // until a single category is left.
        while (list.getChildCount() > 1) {
            deleteThroughMenu(list, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }

        deleteThroughMenu(list, 0);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(categories.getString(R.string.delete_last_category_info), Shadows.shadowOf(warning).getMessage());
        // The warning has no visible Delete button, so the last category cannot be confirmed away.
        assertFalse(warning.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);
        warning.dismiss();
        assertEquals(1, list.getChildCount());

        // the editor's Delete keeps it too
        CategoryScreens.tap(list.getChildAt(0));
        CategoryEditorActivity editor = Robolectric.buildActivity(CategoryEditorActivity.class,
                Shadows.shadowOf(categories).getNextStartedActivity()).setup().get();
        JobsApp.findByText(editor.getWindow().getDecorView(), editor.getString(R.string.delete)).performClick();
        assertEquals(editor.getString(R.string.delete_last_category_info),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The database still holds exactly one category of type 1, so neither path removed it.
        assertEquals(1, database.getCategories(1).size());
    }
}
