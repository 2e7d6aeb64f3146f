package com.alreren.spender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseExporter;

@RunWith(RobolectricTestRunner.class)
public class BuildPipelineTest {

    @Test
    public void manifestResourcesAndSqliteExportWork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Spender", app.getString(R.string.app_name));
        assertEquals("Spender", app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString());

        SQLiteDatabase db = app.openOrCreateDatabase("Spender", 0, null);
        db.execSQL("CREATE TABLE t (v INTEGER)");
        db.execSQL("INSERT INTO t VALUES (42)");

        List<String> saved = new ArrayList<>();
        new DatabaseExporter(app, db, "Spender").exportDatabase(new DatabaseExporter.ExportListener() {
            public void onStarted() { }
            public void onSaved(String path) { saved.add(path); }
            public void onFailed() { saved.add("failed"); }
        });
        for (int i = 0; i < 100 && saved.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        File copy = new File(Environment.getExternalStorageDirectory() + "/Spender/Spender.db");
        assertTrue(saved.toString(), saved.get(0).endsWith(copy.getPath()));
        SQLiteDatabase exported = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor c = exported.rawQuery("SELECT v FROM t", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(42, c.getInt(0));
        }
    }
}
