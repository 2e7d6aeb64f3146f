/*
 * Tests CategoryEditorActivity as the category list starts it: a new category from the add button,
 * or an existing one from a row tap. Each test builds the editor from the intent the list queued.
 * The editor saves on Back and refuses names that are empty or already used. Deletion asks for
 * confirmation. Icons from the paid rows open billing until a subscription is active. The purchase
 * test keeps the editor's ActivityController so it can stop and restart the editor around the
 * billing screens, as Android would.
 */
package com.alreren.spender.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.alreren.spender.JobsApp;
import com.alreren.spender.R;
import com.alreren.spender.activity.billing.BillingActivity;
import com.alreren.spender.activity.billing.SubscriptionActivity;
import com.alreren.spender.activity.categories.CategoriesActivity;
import com.alreren.spender.activity.category_editor.CategoryEditorActivity;
import com.alreren.spender.application.Spender;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.common.core.billing.util.BillingHelper;
import app.database.FinanceDatabase;
import app.model.TrackedEntry;

/** CategoryEditorActivity as CategoriesActivity opens it: name, icon, save on leaving, delete. */
@RunWith(RobolectricTestRunner.class)
public class CategoryEditorActivityTest {

    /**
     * JUnit builds a new test instance for each test method, so this reads the database of that
     * test's application.
     */
    FinanceDatabase database = ((Spender) RuntimeEnvironment.getApplication()).getDatabase();

    @After
    public void tearDown() {
        // The last test approves purchases; resetting the flag keeps later tests unpaid.
        BillingHelper.setPurchaseApproved(false);
    }

    static CategoriesActivity openCategories(int itemType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoriesActivity.class).putExtra("itemType", itemType);
        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return categories;
    }

    static CategoryEditorActivity openEditor(android.app.Activity from) {
        // Consumes the intent the list screen queued; it must name the editor, or the assertion
        // fails before the editor is built.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(CategoryEditorActivity.class.getName(), intent.getComponent().getClassName());
        CategoryEditorActivity editor = Robolectric.buildActivity(CategoryEditorActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    /** Icon number n (1-based) of the editor's grid: free rows first, then the paid ones. */
    static View icon(CategoryEditorActivity editor, int n) {
        ViewGroup free = editor.findViewById(R.id.ace_free_images_container);
        ViewGroup paid = editor.findViewById(R.id.ace_premium_images_container);
        // The grid has four icons per row, and rows 0 and 1 are free. For example, n=3 gives row
        // 0, column 2, and n=9 gives row 2, which is row 0 of the paid container, column 0.
        int row = (n - 1) / 4;
        ViewGroup rowView = (ViewGroup) (row < 2 ? free.getChildAt(row) : paid.getChildAt(row - 2));
        return rowView.getChildAt((n - 1) % 4);
    }

    /**
     * Returns the first expense category (type 0) whose name matches exactly, or null when there
     * is none, so callers can assert that a name is gone.
     */
    TrackedEntry find(String title) throws Exception {
        for (TrackedEntry category : database.getCategories(0))
            if (title.equals(category.getName()))
                return category;
        return null;
    }

    @Test
    public void newAndChangedCategoriesAreSavedOnLeaving() throws Exception {
        CategoriesActivity categories = openCategories(0);
        categories.findViewById(R.id.ac_add_button).performClick();
        CategoryEditorActivity editor = openEditor(categories);
        ((EditText) editor.findViewById(R.id.ace_category_edit_text)).setText("Travel");
        CategoryScreens.tap(icon(editor, 3));
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        TrackedEntry travel = find("Travel");
        assertEquals(3, travel.getImage());
        // The new category is appended after the six defaults with sequence 6, and keeps the
        // chosen icon 3.
        assertEquals(6, travel.getSequence());

        // tapping a row opens it; a new name is saved on leaving
        ListView list = categories.findViewById(R.id.ac_list_view);
        CategoryScreens.tap(list.getChildAt(2));
        editor = openEditor(categories);
        EditText name = editor.findViewById(R.id.ace_category_edit_text);
        assertEquals("Car", name.getText().toString());
        name.setText("Auto");
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        // Renaming changes the row in place: the old name is gone, and the row keeps the icon it
        // already had.
        assertNull(find("Car"));
        assertEquals(3, find("Auto").getImage());
    }

    @Test
    public void usedOrEmptyNameIsRefused() throws Exception {
        CategoriesActivity categories = openCategories(0);
        CategoryScreens.tap(((ListView) categories.findViewById(R.id.ac_list_view)).getChildAt(2));
        CategoryEditorActivity editor = openEditor(categories);
        EditText name = editor.findViewById(R.id.ace_category_edit_text);

        name.setText("Food");
        editor.onBackPressed();
        // A name another category already uses keeps the editor open and shows a dialog; nothing
        // is saved.
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.category_same_name_info), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        name.setText("");
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.category_empty_name_info), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // After both refusals the database row still has its original name.
        assertEquals("Car", database.getCategories(0).get(2).getName());
    }

    @Test
    public void deleteAsksThenDeletes() throws Exception {
        CategoriesActivity categories = openCategories(0);
        CategoryScreens.tap(((ListView) categories.findViewById(R.id.ac_list_view)).getChildAt(2));
        CategoryEditorActivity editor = openEditor(categories);
        JobsApp.findByText(editor.getWindow().getDecorView(), editor.getString(R.string.delete)).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.delete_expense_info), Shadows.shadowOf(confirm).getMessage());
        // In the editor's confirmation dialog, the negative button is the one that deletes; the
        // editor then closes itself.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        assertNull(find("Car"));
        assertEquals(5, database.getCategories(0).size());
    }

    @Test
    public void aCategoryGoneBeforeItsEditorOpensLeavesAnEmptyEditor() throws Exception {
        CategoriesActivity categories = openCategories(0);
        CategoryScreens.tap(((ListView) categories.findViewById(R.id.ac_list_view)).getChildAt(2));
        // meanwhile another device's sync removes it
        database.markCategoryDeleted(find("Car"));
        CategoryEditorActivity editor = openEditor(categories);
        assertEquals("", ((EditText) editor.findViewById(R.id.ace_category_edit_text)).getText().toString());
        // Clear, Delete and Back are then used on the empty editor; the test checks only that the
        // editor still closes.
        editor.onClearButtonClick(null);
        JobsApp.findByText(editor.getWindow().getDecorView(), editor.getString(R.string.delete)).performClick();
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void freeIconRowsSelectPaidRowsOpenBillingUntilPurchased() throws Exception {
        CategoriesActivity categories = openCategories(0);
        CategoryScreens.tap(((ListView) categories.findViewById(R.id.ac_list_view)).getChildAt(2));
        Intent editorIntent = Shadows.shadowOf(categories).getNextStartedActivity();
        ActivityController<CategoryEditorActivity> controller = Robolectric.buildActivity(CategoryEditorActivity.class, editorIntent).setup();
        CategoryEditorActivity editor = controller.get();
        ShadowLooper.idleMainLooper();
        ((EditText) editor.findViewById(R.id.ace_category_edit_text)).setText("Auto");
        // Icon 8 is the last free icon and is selected at once; the name Auto is left unsaved
        // until Back.
        CategoryScreens.tap(icon(editor, 8));

        // a paid icon opens the billing screen on its page 6, and stays locked
        assertFalse(icon(editor, 9).isEnabled());
        CategoryScreens.tap(icon(editor, 9));
        Intent billingIntent = JobsApp.assertBilling(editor, 6);

        // the purchase, through the billing screens
        controller.pause().stop();
        BillingHelper.setPurchaseApproved(true);
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, billingIntent).setup().get();
        billing.findViewById(R.id.ab_start_trial_button).performClick();
        Intent subscriptionIntent = Shadows.shadowOf(billing).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), subscriptionIntent.getComponent().getClassName());
        SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class, subscriptionIntent).setup().get();
        ShadowLooper.idleMainLooper();
        subscription.findViewById(R.id.asb_start_trial_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(subscription.isFinishing());

        // back on the editor the unsaved edits are kept and the paid icons open for selection
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();
        assertEquals("Auto", ((EditText) editor.findViewById(R.id.ace_category_edit_text)).getText().toString());
        // With an active subscription, the overlay over the paid rows is hidden and the paid icons
        // take taps directly.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.ace_premium_images_clickable_container).getVisibility());
        assertTrue(icon(editor, 9).isEnabled());
        CategoryScreens.tap(icon(editor, 9));
        // Once the subscription is active, tapping a paid icon selects it and starts no billing
        // screen.
        assertNull(Shadows.shadowOf(editor).getNextStartedActivity());
        editor.onBackPressed();
        // Back saves both edits: the name typed before the purchase and the paid icon 9.
        assertEquals(9, find("Auto").getImage());
    }
}
