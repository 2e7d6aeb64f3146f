/*
 * Tests adding and renaming categories as the category screens do it. The main rule checked is
 * that a name is unique within one item type only. Passing a category's own id lets that category
 * keep its current name. find searches a list by exact name.
 */
package com.alreren.spender.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.model.TrackedEntry;

/** Category editing as the category screens do it. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends DatabaseCase {

    /**
     * Returns the first category whose name equals title exactly, or null when none match.
     */
    static TrackedEntry find(ArrayList<TrackedEntry> categories, String title) {
        for (TrackedEntry category : categories)
            if (title.equals(category.getName()))
                return category;
        return null;
    }

    @Test
    public void addAndRenameKeepNamesUnique() throws Exception {
        // a new expense category, as CategoryEditorActivity.saveCategory
        TrackedEntry travel = new TrackedEntry(0, "Travel", 3, database.getMaxSequence(0) + 1);
        // The third argument is the id to leave out of the check. 0 matches no stored category, so
        // every name of the type counts.
        assertTrue(database.isCategoryNameUnique("Travel", 0, 0));
        database.insertCategory(travel);
        // The list grows from the 6 seeded expense categories to 7.
        assertEquals(7, database.getCategories(0).size());
        assertFalse(database.isCategoryNameUnique("Travel", 0, 0));
        // the same name is free among income categories
        assertTrue(database.isCategoryNameUnique("Travel", 1, 0));

        TrackedEntry stored = find(database.getCategories(0), "Travel");
        // The sequence given was getMaxSequence(0) + 1, and it is read back as 6.
        assertEquals(6, stored.getSequence());
        // a category keeps its own name; another one cannot take it
        assertTrue(database.isCategoryNameUnique("Travel", 0, stored.getId()));
        TrackedEntry food = find(database.getCategories(0), "Food");
        assertFalse(database.isCategoryNameUnique("Travel", 0, food.getId()));

        stored.setName("Trips");
        // A rename updates the existing row, so the count stays at 7.
        database.updateCategory(stored);
        assertEquals(7, database.getCategories(0).size());
        assertEquals("Trips", database.getCategory(stored.getId()).getName());
    }
}
