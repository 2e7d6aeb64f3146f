/*
 * Each test gets a freshly built database before it runs and a closed one after it, through the
 * shared database field.
 */
package com.alreren.spender.database;

import com.alreren.spender.JobsApp;

import org.junit.After;
import org.junit.Before;

import app.database.FinanceDatabase;

/** The database as the app builds it, open for each test and closed after it. */
abstract class DatabaseCase {
    FinanceDatabase database;

    @Before
    public void openDatabase() throws Exception {
        database = JobsApp.database();
    }

    @After
    public void closeDatabase() throws Exception {
        database.close();
    }
}
