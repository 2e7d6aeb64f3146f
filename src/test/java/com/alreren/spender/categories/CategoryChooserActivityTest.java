/*
 * Tests the category chooser as an explicit intent opens it. The intent's categoryId decides which
 * row is marked. A tap moves the mark to another row. Leaving with Back returns RESULT_OK, with
 * the marked category's id in the result intent.
 */
package com.alreren.spender.categories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.alreren.spender.R;
import com.alreren.spender.activity.category_chooser.CategoryChooserActivity;
import com.alreren.spender.application.Spender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import app.model.TrackedEntry;

/** CategoryChooserActivity, opened by explicit intent: marks the given category, returns the picked one. */
@RunWith(RobolectricTestRunner.class)
public class CategoryChooserActivityTest {

    @Test
    public void pickedCategoryIsMarkedAndReturned() throws Exception {
        ArrayList<TrackedEntry> expenses = ((Spender) RuntimeEnvironment.getApplication()).getDatabase().getCategories(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryChooserActivity.class)
                .putExtra("itemType", 0).putExtra("categoryId", expenses.get(2).getId());
        CategoryChooserActivity chooser = Robolectric.buildActivity(CategoryChooserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = chooser.findViewById(R.id.acc_list_view);
        assertEquals(Arrays.asList("Food", "Shopping", "Car", "Payments", "Leisure", "Other"),
                CategoryScreens.rowTexts(list, R.id.ccli_name_text_view));
        assertTrue(((ImageView) list.getChildAt(2).findViewById(R.id.ccli_mark_image_view)).getDrawable() != null);

        CategoryScreens.tap(list.getChildAt(1));
        // Only one row is marked at a time: tapping row 1 sets its mark drawable and clears row
        // 2's.
        assertTrue(((ImageView) list.getChildAt(1).findViewById(R.id.ccli_mark_image_view)).getDrawable() != null);
        assertNull(((ImageView) list.getChildAt(2).findViewById(R.id.ccli_mark_image_view)).getDrawable());

        chooser.onBackPressed();
        assertTrue(chooser.isFinishing());
        // Back does not cancel: it sets RESULT_OK with the picked category's id, so the caller
        // gets the choice without a separate confirm button.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(chooser).getResultCode());
        // getLongExtra falls back to 0 when the extra is missing, and 0 does not match the stored
        // id.
        assertEquals(expenses.get(1).getId(), Shadows.shadowOf(chooser).getResultIntent().getLongExtra("categoryId", 0));
    }
}
