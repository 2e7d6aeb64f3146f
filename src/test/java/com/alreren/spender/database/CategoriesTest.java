package com.alreren.spender.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

import com.alreren.spender.application.Spender;

import app.database.FinanceDatabase;
import app.model.TrackedEntry;

/** Category editing as the category screens do it. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
    FinanceDatabase database;

    @Before
    public void setUp() throws Exception {
        database = ((Spender) RuntimeEnvironment.getApplication()).getCloudSyncManager();
        database.ensureOpen();
    }

    @After
    public void tearDown() throws Exception {
        database.close();
    }

    static TrackedEntry find(ArrayList<TrackedEntry> categories, String title) {
        for (TrackedEntry category : categories)
            if (title.equals(category.getTitle()))
                return category;
        return null;
    }

    @Test
    public void addAndRenameKeepNamesUnique() throws Exception {
        // a new expense category, as CategoryEditorActivity.saveCategory
        TrackedEntry travel = new TrackedEntry(0, "Travel", 3, database.getMaxSequence(0) + 1);
        assertTrue(database.isCategoryNameUnique("Travel", 0, 0));
        database.insertCategory(travel);
        assertEquals(7, database.getCategories(0).size());
        assertFalse(database.isCategoryNameUnique("Travel", 0, 0));
        // the same name is free among income categories
        assertTrue(database.isCategoryNameUnique("Travel", 1, 0));

        TrackedEntry stored = find(database.getCategories(0), "Travel");
        assertEquals(6, stored.getStatus());
        // a category keeps its own name; another one cannot take it
        assertTrue(database.isCategoryNameUnique("Travel", 0, stored.getId()));
        TrackedEntry food = find(database.getCategories(0), "Food");
        assertFalse(database.isCategoryNameUnique("Travel", 0, food.getId()));

        stored.setTitle("Trips");
        database.updateCategory(stored);
        assertEquals(7, database.getCategories(0).size());
        assertEquals("Trips", database.getCategory(stored.getId()).getTitle());
    }

    @Test
    public void reorderAndDelete() throws Exception {
        ArrayList<TrackedEntry> categories = database.getCategories(0);
        // move the first category to the end, as CategoriesActivity after a drop
        TrackedEntry moved = categories.remove(0);
        categories.add(moved);
        for (int i = 0; i < categories.size(); i++)
            categories.get(i).setStatus(i);
        database.saveCategories(categories);
        ArrayList<TrackedEntry> reordered = database.getCategories(0);
        assertEquals(moved.getId(), reordered.get(reordered.size() - 1).getId());
        assertEquals(categories.get(0).getId(), reordered.get(0).getId());

        // deleting removes the category and the items filed under it
        long accountId = AccountItemsTest.createFirstAccount(database, AccountItemsTest.USD, "Cash");
        AccountItemsTest.addItem(database, 0, moved.getId(), accountId, 10f, new Date());
        assertEquals(5, database.countCategories(moved.getId(), 0));
        database.markCategoryDeleted(moved);
        assertEquals(5, database.getCategories(0).size());
        assertEquals(null, find(database.getCategories(0), moved.getTitle()));
        assertTrue(database.isCategoryNameUnique(moved.getTitle(), 0, 0));
        assertEquals(0f, database.getTotal(0, new Date()), 0.001f);
    }
}
