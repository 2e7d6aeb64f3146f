/*
 * Creates and migrates the app's local SQLite schema at version 5 through the SQLiteOpenHelper
 * callbacks, which run when the database is first opened. A fresh database gets every table from
 * createTables in one transaction, along with a version row, a single budget row and currency rows
 * loaded from an asset script. An older database is stepped forward one version at a time by
 * running per-step SQL assets. If any step throws, the whole schema is dropped and rebuilt empty.
 * The created, upgraded, upgradeComplete and oldVersion fields record what happened, so callers
 * can check them after opening.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alreren.spender.R;
import com.alreren.spender.utils.AssetUtils;

import app.log.FileLogger;
import app.util.Preconditions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Used to read asset scripts and the my_account string resource.
     */
    Context context;
    SimpleDateFormat dateFormat;

    /**
     * Built once on first use and cached in a static field shared by all helper instances.
     */
    public static TimeZone getUtcZone() {
        if (utcZone == null)
            utcZone = TimeZone.getTimeZone("UTC");

        Preconditions.checkNotNull(utcZone);

        return utcZone;
    }

    static TimeZone utcZone;

    /**
     * Set only when onCreate or recreateDatabase commits its transaction. It stays false if table
     * creation threw.
     */
    boolean created;
    /**
     * True only when every upgrade step ran and the upgrade transaction committed. It is false
     * after a failed upgrade even if the rebuild then succeeded.
     */
    boolean upgradeComplete;
    /**
     * Set at the end of every onUpgrade call, whether the upgrade succeeded or fell back to a
     * rebuild.
     */
    boolean upgraded;
    /**
     * Version the database had before the last onUpgrade. It stays 0 if no upgrade ran.
     */
    int oldVersion;

    public DatabaseHelper(Context context) {
        // Database name and schema version 5. This must match the version insertVersion writes,
        // and raising it makes the helper call onUpgrade on existing databases.
        super(context, "Spender", null, 5);

        Preconditions.checkNotNull(context);

        this.context = context;
    }

    /**
     * Formats the current moment in UTC with the yyyy-MM-dd HH:mm:ss pattern, the text form
     * substituted for the timestamp placeholders in upgrade scripts.
     */
    public String currentTimestamp() {
        SimpleDateFormat sdf = getDateFormat();
        Date date = new Date();

        return sdf.format(date);
    }

    /**
     * Tables are created in a fixed order together with their seed data, and currency rows are
     * loaded right after the currency table exists.
     */
    void createTables(SQLiteDatabase db) {
        Preconditions.checkNotNull(db);

        // Holds one row, id 1, recording the schema version.
        db.execSQL("CREATE TABLE about ( id INTEGER NOT NULL PRIMARY KEY DEFAULT 1, version INTEGER NOT NULL, userId INTEGER NOT NULL DEFAULT 0)");
        insertVersion(db);

        db.execSQL("CREATE TABLE user ( id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, email TEXT NOT NULL UNIQUE, clientId INTEGER NOT NULL DEFAULT 0, revision INTEGER NOT NULL DEFAULT 0, lastSyncDate DATETIME DEFAULT NULL)");
        db.execSQL("CREATE TABLE budget ( id INTEGER NOT NULL PRIMARY KEY DEFAULT 1, activated INTEGER NOT NULL DEFAULT 0, modificationDate DATETIME DEFAULT NULL, modified BOOLEAN NOT NULL DEFAULT 0)");
        // The budget table always starts with its single row, id 1, not activated and not
        // modified.
        db.execSQL("INSERT INTO budget(id, activated, modificationDate, modified) VALUES (1, 0, NULL, 0)");
        db.execSQL("CREATE TABLE category ( id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, itemType INTEGER NOT NULL, name TEXT NOT NULL, image INTEGER NOT NULL DEFAULT 0, budget REAL NOT NULL DEFAULT 0, sequence INTEGER NOT NULL DEFAULT 0, modificationDate DATETIME NOT NULL, modified BOOLEAN NOT NULL DEFAULT 0, state INTEGER NOT NULL DEFAULT 0)");
        // Link tables like this map a local row id per user to a globalId. The composite primary
        // key allows one mapping per user and local row.
        db.execSQL("CREATE TABLE userCategory ( userId INTEGER NOT NULL, categoryId INTEGER NOT NULL, globalId INTEGER NOT NULL, PRIMARY KEY (userId, categoryId))");
        db.execSQL("CREATE TABLE account ( id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, initial BOOLEAN NOT NULL DEFAULT 0, name TEXT, currencyId INTEGER NOT NULL, offset FLOAT NOT NULL, balance FLOAT NOT NULL, sequence INTEGER NOT NULL DEFAULT 0, appCurrencyRate FLOAT NOT NULL, appCurrencyRateDate DATETIME, modificationDate DATETIME NOT NULL, modified BOOLEAN NOT NULL DEFAULT 0, state INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE userAccount ( userId INTEGER NOT NULL, accountId INTEGER NOT NULL, globalId INTEGER NOT NULL, PRIMARY KEY (userId, accountId))");

         db.execSQL("CREATE TABLE item ( id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, accountId INTEGER NOT NULL, categoryId INTEGER NOT NULL, itemType INTEGER NOT NULL, transfer INTEGER NOT NULL DEFAULT 0, amount REAL NOT NULL, date DATETIME NOT NULL, currencyId INTEGER NOT NULL, appCurrencyRate FLOAT NOT NULL, appCurrencyRatePrecision INTEGER NOT NULL, accountCurrencyRate FLOAT NOT NULL, accountCurrencyRatePrecision INTEGER NOT NULL, note TEXT, monthIndex INTEGER NOT NULL, dayIndex INTEGER NOT NULL, sequence INTEGER NOT NULL DEFAULT 0, modificationDate DATETIME NOT NULL, modified BOOLEAN NOT NULL DEFAULT 0, state INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE userItem ( userId INTEGER NOT NULL, itemId INTEGER NOT NULL, globalId INTEGER NOT NULL, PRIMARY KEY (userId, itemId))");

        db.execSQL("CREATE TABLE currency ( id INTEGER NOT NULL PRIMARY KEY, code TEXT NOT NULL UNIQUE, symbol TEXT NOT NULL, name TEXT NOT NULL, initialRate FLOAT NOT NULL, initialRateDate DATETIME NOT NULL)");
        loadInitialCurrencies(db);

        db.execSQL("CREATE TABLE userCurrency ( id INTEGER NOT NULL PRIMARY KEY, currencyId INTEGER NOT NULL, selected BOOLEAN NOT NULL DEFAULT 0, modificationDate DATETIME NOT NULL, modified BOOLEAN NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE currencyRate ( id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, currencyId INTEGER NOT NULL, rate FLOAT NOT NULL, rateDate DATETIME NOT NULL)");
        db.execSQL("CREATE TABLE month ( id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, monthIndex INTEGER NOT NULL, itemCount INTEGER NOT NULL, amount FLOAT NOT NULL, itemType INTEGER NOT NULL)");
    }

    public int getOldVersion() {
        return oldVersion;
    }

    /**
     * Built once per helper and reused. The UTC zone keeps stored timestamps independent of the
     * device time zone.
     */
    SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(getUtcZone());
        }

        Preconditions.checkNotNull(dateFormat);

        return dateFormat;
    }

    /**
     * Drops every table createTables makes. IF EXISTS lets it run on a partly built or partly
     * upgraded schema.
     */
    void dropTables(SQLiteDatabase db) {
        Preconditions.checkNotNull(db);

        db.execSQL("DROP TABLE IF EXISTS about");
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS budget");
        db.execSQL("DROP TABLE IF EXISTS category");
        db.execSQL("DROP TABLE IF EXISTS userCategory");
        db.execSQL("DROP TABLE IF EXISTS account");
        db.execSQL("DROP TABLE IF EXISTS userAccount");
        db.execSQL("DROP TABLE IF EXISTS item");
        db.execSQL("DROP TABLE IF EXISTS userItem");
        db.execSQL("DROP TABLE IF EXISTS currency");
        db.execSQL("DROP TABLE IF EXISTS userCurrency");
        db.execSQL("DROP TABLE IF EXISTS currencyRate");
        db.execSQL("DROP TABLE IF EXISTS month");
    }

    /**
     * Writes the single about row. The explicit id 1 becomes the rowid, so insert returns 1. The
     * check fails if insert returns -1, for example when a row with id 1 already exists.
     */
    void insertVersion(SQLiteDatabase db) {
        Preconditions.checkNotNull(db);

        ContentValues cv = new ContentValues();
        cv.put("id", 1);
        cv.put("version", 5);

        long rowId = db.insert("about", null, cv);

        Preconditions.checkState(rowId == 1);
    }

    /**
     * Runs the InitCurrency.sql asset one statement at a time, because execSQL runs a single
     * statement. When readAsset returns null, the currency table is left empty.
     */
    void loadInitialCurrencies(SQLiteDatabase db) {
        Preconditions.checkNotNull(db);

        String queries = AssetUtils.readAsset("InitCurrency.sql", context);

        if (queries==null)
            return;

        // Splitting on every semicolon requires the script to use semicolons only between
        // statements.
        String[] commands = queries.split(";");

        for (String command : commands) {
            // Skips blank pieces, such as the one after a trailing semicolon.
            if ((command == null) || (command.trim().length() <= 0))
                continue;

            db.execSQL(command);
        }
    }

    public boolean isCreated() {
        return created;
    }

    /**
     * Drop and create share one transaction, so a failure midway rolls back to the schema as it
     * was before the call and leaves created false. The exception is logged, not thrown.
     */
    void recreateDatabase(SQLiteDatabase database) {
        Preconditions.checkNotNull(database);

        try {
            database.beginTransaction();

            dropTables(database);
            createTables(database);

            database.setTransactionSuccessful();

            created = true;
        } catch (Exception ex) {
            FileLogger.logException(ex);
        } finally {
            // Commits only if setTransactionSuccessful was reached; otherwise every drop and
            // create is rolled back.
            database.endTransaction();
        }
    }

    public boolean isUpgraded() {
        return upgraded;
    }

    public boolean isUpgradeComplete() {
        return upgradeComplete;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Preconditions.checkNotNull(database);

        // Exceptions are logged rather than thrown, so opening still returns a database; isCreated
        // then reports false.
        try {
            database.beginTransaction();

            createTables(database);

            database.setTransactionSuccessful();

            created = true;
        } catch (Exception ex) {
            FileLogger.logException(ex);
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Preconditions.checkNotNull(database);

        // Records failure so the rebuild can run after this transaction has ended.
        boolean upgradeFailed = false;
        try {
            database.beginTransaction();

            // Steps from oldVersion one version at a time. For example, oldVersion 2 and
            // newVersion 5 run the 2-3, 3-4 and 4-5 scripts in that order, then commit when index
            // reaches 5.
            int index = oldVersion;

            // Names of the top-level asset files, used to skip steps that have no script.
            List<String> assets = Arrays.asList(context.getResources().getAssets().list(""));

            do {
                // This is the only exit that commits, so all steps apply together or none do.
                if (index >= newVersion) {
                    database.setTransactionSuccessful();
                    upgradeComplete = true;
                    break;
                }

                // For example, index 3 gives UpgradeSpender-3-4.sql.
                String assetFile = String.format("UpgradeSpender-%d-%d.sql", index, index+1);
                String upgradeScript = "";

                // A step without an asset is skipped silently and the loop moves on.
                if (assets.contains(assetFile)) {
                    BufferedReader reader = null;
                    StringBuilder builder = new StringBuilder();

                    try {
                        reader = new BufferedReader(new InputStreamReader(context.getResources().getAssets().open(assetFile), "UTF-8"));

                        // do reading, usually loop until end of file reading
                        String line = reader.readLine();

                        // Lines are joined with a separator so that tokens on adjacent lines stay
                        // apart.
                        String separator = System.getProperty("line.separator");

                        while (line != null) {
                            builder.append(line);
                            builder.append(separator);

                            line = reader.readLine();
                        }
                    } catch (IOException e) {
                        FileLogger.logException(e);
                        // Rethrown so the outer catch marks the upgrade as failed.
                        throw(e);
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                //log the exception
                                FileLogger.logException(e);
                            }
                        }
                    }

                    // An empty script runs nothing for this step.
                    if (builder.length() > 0) {
                        upgradeScript = builder.toString();

                        // The scripts for steps 1-2 and 3-4 contain placeholders. Before running,
                        // they are replaced with the current UTC timestamp and, for 3-4, also with
                        // the localized my_account string.
                        if (index == 1) {
                            String timestamp = currentTimestamp();
                            upgradeScript = upgradeScript.replaceAll("___TIME_IN_UTC___", String.format("%s", timestamp));
                        } else if (index == 3) {
                            String timestamp = currentTimestamp();
                            upgradeScript = upgradeScript.replaceAll("___MY_ACCOUNT_NAME___", context.getString(R.string.my_account));
                            upgradeScript = upgradeScript.replaceAll("___TIME_IN_UTC___", String.format("%s", timestamp));
                        }

                        // Split into single statements because execSQL runs one at a time. Pieces
                        // that are blank after trimming are skipped.
                        String[] commands = upgradeScript.split(";");

                        for (String command : commands) {
                            command = command.trim();

                            if (command.length() > 0)
                                database.execSQL(command);
                        }
                    }
                }

                index++;
            } while (true);
        } catch (Exception ex) {
            // Any exception from listing, reading or running a step lands here, and endTransaction
            // then rolls back every step already applied.
            FileLogger.logException(ex);

            upgradeFailed = true;
        } finally {
            database.endTransaction();
        }

        // a failed upgrade drops and rebuilds all tables
        if (upgradeFailed)
            recreateDatabase(database);

        // Both fields are set even when the upgrade failed and the schema was rebuilt;
        // upgradeComplete tells the two cases apart.
        this.oldVersion = oldVersion;
        this.upgraded = true;
    }
}
