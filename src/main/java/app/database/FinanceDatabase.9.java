package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.alreren.spender.R;
import com.alreren.spender.utils.ThreadGuard;

import app.log.FileLogger;
import app.util.Preconditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FinanceDatabase {
    public class Conversion {

        public final float rate;
        public final Date date;
        public final int precision;


        public Conversion(float rate, Date date, int precision) {
            this.rate = rate;
            this.date = date;
            this.precision = precision;
        }
    }

    public static interface ChangeListener {
        public void onChanged(FinanceDatabase database);
        public void onDatabaseUpdated(FinanceDatabase database, int version,
                                      int upgradeType, boolean isComplete);
    }

    final ArrayList<ChangeListener> listeners = new ArrayList<>(2);
    int changeCount = 1;

    SQLiteDatabase database;
    boolean closing;
    boolean updating;
    boolean ready;
    DatabaseHelper clock;
    Context context;
    final Handler handler;
    long lastId;
    Boolean budgetActivated;
    GregorianCalendar calendar;
    SimpleDateFormat dateFormat;

    public int getMaxSequence(int itemType) throws StorageException {
        Preconditions.check(itemType == 0 || itemType == 1);
        ensureOpen();
        int result = -1;

        Cursor r = database.query("category", new String[] { String.format("MAX(%s)",
                        "sequence") },
                String.format("%s=%d AND %s=%d",
                        "itemType", itemType,
                        "state", 0),
                null,
                null, null, null, null);
        if (r != null) {
            // MAX yields NULL when no active category of this type exists. In that case the result
            // stays -1, so -1 + 1 gives sequence 0 for the first category.
            if (r.moveToNext() && r.isNull(0) == false)
                result = r.getInt(0);
            r.close();
        } else
            throw new StorageException();
        return result;
    }

    public long getClientId() throws StorageException {
        ensureOpen();
        long result = 0;

        Cursor r = database.query(String.format("%s AS u INNER JOIN %s AS a ON u.%s = a.%s ",
                            "user", "about",
                            "id", "userId"),
                    new String[] {
                        String.format("u.%s", "clientId") },
                    String.format("a.%s=%d", "id", 1),
                    null,
                    null, null, null, null);
        if (r != null) {
            // Returns 0 when the about row has no matching user.
            if (r.moveToNext()) {
                result = r.getLong(0);
            }
            r.close();
        } else
            throw new StorageException();
        return result;
    }

    public void setClientId(long value) throws StorageException {
        ensureOpen();

        long userId = getUserId();
        // A user id of 0 is treated as no current user. The update must then hit exactly one row.
        if (userId == 0)
            throw new StorageException();

        ContentValues cv = new ContentValues(1);
        cv.put("clientId", value);
        if (database.update("user", cv,
                String.format("%s=%d", "id", userId),
                null) != 1)
            throw new StorageException();
    }

    UserCurrencyRecord getUserCurrency(int categoryId) throws StorageException {
        ensureOpen();

        UserCurrencyRecord result = null;

        Cursor r = database.query("userCurrency",
                new String[] { "id", "currencyId",
                        "selected", "modificationDate",
                        "modified" },
                String.format("%s=%d", "id", categoryId),
                null,
                null, null, null);
        if (r != null) {
            try {
                // Returns null when no row has this id. An unparseable modification date turns
                // into a StorageException.
                if (r.moveToNext()) {
                    result = new UserCurrencyRecord();
                    result.categoryId = r.getInt(0);
                    result.currencyId = r.getInt(1);
                    result.dirty = r.getInt(2) != 0;
                    result.modificationDate = getDateFormat().parse(r.getString(3));
                    result.modified = r.getInt(4) != 0;
                }
            } catch (ParseException e) {
                FileLogger.logException(e);
                throw new StorageException();
            } finally {
                r.close();
            }
        } else
            throw new StorageException();
        return result;
    }

    public void setUserRevision(long value) throws StorageException {
        ensureOpen();

        long userId = getUserId();
        if (userId == 0)
            throw new StorageException();

        ContentValues cv = new ContentValues(1);
        cv.put("revision", value);
        if (database.update("user", cv, String.format("%s=%d",
                "id", userId),
                null) != 1)
            throw new StorageException();
    }

    public Date getLastSyncDate() throws StorageException {
        ensureOpen();

        Date result = null;

        Cursor r = database.query(String.format("%s AS u INNER JOIN %s AS a ON " +
                    "u.%s=a.%s ",
                "user", "about",
                "id", "userId"),
                new String[] {
                    String.format("u.%s", "lastSyncDate") },
                String.format("a.%s=%d", "id", 1),
                null,
                null, null, null, null);
        if (r != null) {
            if (r.moveToNext()) {
                try {
                    // Returns null when there is no row, when the column is NULL, or when the
                    // stored text fails to parse. A parse failure is logged, not thrown.
                    if (r.isNull(0) == false)
                        result = getDateFormat().parse(r.getString(0));
                } catch (Exception e) {
                    FileLogger.logException(e);
                }
            }
            r.close();
        } else
            throw new StorageException();

        return result;
    }

    public void setAllRevisions(long value) throws StorageException {
        ensureOpen();

        ContentValues cv = new ContentValues(1);
        cv.put("revision", value);
        // With no where clause, this sets the revision on every user row.
        database.update("user", cv, null, null);
    }

    // Keeps the newest category of each duplicated name, moves its items there and marks the rest deleted.
    boolean removeDuplicateCategories(int itemType) throws StorageException {
        Preconditions.check(itemType == 0 || itemType == 1);
        ensureOpen();

        boolean result = false;

        // Collects only names that occur more than once among active categories of this item type.
        // Deleted categories never count towards a duplicate.
        Cursor r = database.query("category", new String[] { "name" },
                String.format("%s=%d AND %s=%d",
                        "itemType", itemType,
                        "state", 0),
                null,
                "name",
                String.format("COUNT(%s) > 1", "id"),
                null);
        if (r == null)
            throw new StorageException();
        ArrayList<String> names = new ArrayList<>();
        try {
            while (r.moveToNext())
                names.add(r.getString(0));
        } finally {
            r.close();
        }

        // The user id is only used in the join condition. A lookup failure throws here, before any
        // rows are changed.
        long userId = getUserId();

        for (String name : names) {
            long categoryId = 0;
            try {
                // Picks the survivor for this name: the most recently modified active category,
                // with ties broken by the linked globalId. The join is a LEFT OUTER JOIN, so a
                // category with no userCategory row for this user still qualifies. Its globalId is
                // NULL, which SQLite sorts first in ascending order.
                r = database.query(String.format("%s AS c LEFT OUTER JOIN %s AS " +
                            "uc ON uc.%s=%d AND c.%s=uc.%s", "category",
                        "userCategory",
                        "userId", userId,
                        "id", "categoryId"),
                        new String[] { "id" },
                        String.format("c.%s=%d AND c.%s=%d AND c.%s=?",
                                "itemType", itemType,
                                "state", 0,
                                "name"),
                        new String[] { name },
                        null,
                        null,
                        String.format("c.%s DESC, uc.%s", "modificationDate",
                                "globalId"),
                        "1");
                if (r != null) {
                    if (r.moveToNext())
                        categoryId = r.getLong(0);
                } else
                    throw new StorageException();
            } finally {
                r.close();
            }
            if (categoryId != 0) {
                ContentValues cv = new ContentValues(3);
                cv.put("categoryId", categoryId);
                cv.put("modificationDate", clock.currentTimestamp());
                cv.put("modified", 1);

                // Items must be moved to the surviving category before the other categories are
                // marked deleted. The subquery only matches categories still in state 0, so
                // reversing these two updates would leave the items pointing at deleted
                // categories.
                database.update("item", cv,
                        String.format("%s in (SELECT c.%s FROM %s AS c WHERE c.%s=%d AND c" +
                                ".%s=%d AND c.%s!=%d AND c.%s=?)",
                                "categoryId",
                                "id", "category",
                                "itemType", itemType,
                                "state", 0,
                                "id", categoryId,
                                "name"),
                        new String[] { name });

                cv = new ContentValues(3);
                cv.put("modificationDate", clock.currentTimestamp());
                cv.put("modified", 1);
                cv.put("state", 1);
                database.update("category", cv,
                        String.format("%s=%d AND %s=%d AND %s!=%d AND %s=?",
                                "itemType", itemType,
                                "state", 0,
                                "id", categoryId,
                                "name"),
                        new String[] { name });
                // True as soon as any duplicated name was merged. It stays false when every lookup
                // found no survivor.
                result = true;
            }
        }
        return result;
    }

    public int getChangeCount() {
        return changeCount;
    }

    void setCurrency(int currencyId) throws StorageException {
        Preconditions.check(app.model.Tag.isValidIndex(currencyId));
        ensureOpen();

        // Every row touched by this currency change shares one timestamp.
        String modificationDate = clock.currentTimestamp();

        ContentValues cv = new ContentValues(5);
        cv.put("id", 1);
        cv.put("currencyId", currencyId);
        cv.put("selected", 1);
        cv.put("modificationDate", modificationDate);
        cv.put("modified", 1);

        // The row with id 1 carries the selected currency and must already exist. Zero updated
        // rows means it is missing, and no further rows are changed.
        if (database.update("userCurrency", cv, String.format("%s=%d",
                "id", 1), null) == 0)
            throw new StorageException();

        // Only one userCurrency row may stay selected, so the flag is cleared on all others.
        cv = new ContentValues(3);
        cv.put("selected", 0);
        cv.put("modificationDate", modificationDate);
        cv.put("modified", 1);
        database.update("userCurrency", cv,
                String.format("%s!=%d AND %s=%d", "id",
                        1,
                        "selected", 1), null);

        // Rates of accounts in other currencies are reset until they are fetched again.
        cv = new ContentValues(4);
        cv.put("appCurrencyRate", 0.0f);
        cv.put("appCurrencyRateDate", (String) null);
        cv.put("modificationDate", modificationDate);
        cv.put("modified", 1);
        database.update("account", cv,
                String.format("%s!=%d", "currencyId", currencyId), null);

        cv = new ContentValues(4);
        // Accounts already in the chosen currency convert at exactly 1.
        cv.put("appCurrencyRate", 1);
        cv.put("appCurrencyRateDate", (String) null);
        cv.put("modificationDate", modificationDate);
        cv.put("modified", 1);
        database.update("account", cv,
                String.format("%s=%d", "currencyId", currencyId), null);

        // Items follow the same rule as accounts. In other currencies they get rate 0 and this
        // precision value. In the chosen currency they get rate 1 and precision 0.
        cv = new ContentValues(4);
        cv.put("appCurrencyRate", 0.0f);
        cv.put("appCurrencyRatePrecision", 527040000);
        cv.put("modificationDate", modificationDate);
        cv.put("modified", 1);
        database.update("item", cv,
                String.format("%s!=%d", "currencyId", currencyId), null);

        cv = new ContentValues(4);
        cv.put("appCurrencyRate", 1);
        cv.put("appCurrencyRatePrecision", 0);
        cv.put("modificationDate", modificationDate);
        cv.put("modified", 1);
        database.update("item", cv,
                String.format("%s=%d", "currencyId", currencyId), null);
    }

    void clearPending(long id) {

        // The pending marker is cleared only when the finished id is the latest one, so an older
        // completion does not hide a newer pending change.
        if (id == lastId)
            lastId = 0;

        // Listeners are always notified through the handler, whatever thread calls this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyListeners();
            }
        });
    }

    public long getUserRevision() throws StorageException {
        ensureOpen();
        long result = 0;

        Cursor r = database.query(String.format("%s AS u INNER JOIN %s AS a ON " +
                    "u.%s=a.%s ",
                "user", "about",
                "id", "userId"),
                new String[] {
                    String.format("u.%s", "revision") },
                String.format("a.%s=%d", "id", 1),
                null,
                null, null, null, null);
        if (r != null) {
            if (r.moveToNext())
                result = r.getLong(0);
            r.close();
        } else
            throw new StorageException();
        return result;
    }

    void selectUserCurrency(int value) throws StorageException {
        Preconditions.check(value >= 1 && value <= 4);
        ensureOpen();

        ContentValues cv = new ContentValues(1);
        cv.put("selected", 1);
        // If no row has this id, the second update clears every row and none stays selected.
        database.update("userCurrency", cv, String.format("%s=%d",
                "id", value), null);

        cv = new ContentValues(1);
        cv.put("selected", 0);
        database.update("userCurrency", cv, String.format("%s!=%d",
                "id", value), null);
    }

    public void updateAccountBalance(long id) throws StorageException {
        Preconditions.check(id);
        ensureOpen();

        // If no account row exists, the offset stays 0 and the update below matches no row and
        // throws.
        float accountOffset = 0;
        Cursor r = database.query("account",
                new String[] { "offset" }, String.format("%s=%d",
                        "id", id),
                null,
                null, null, null, null);
        if (r != null) {
            if (r.moveToNext())
                accountOffset = r.getFloat(0);
            r.close();
        } else
            throw new StorageException();

        float accountChange = 0;
        // TOTAL returns 0.0 rather than NULL when the account has no active items, so an empty
        // account's balance equals its offset. For example, an offset of 100 with items of 20 at
        // rate 1 and -5 at rate 2 gives 100 + 20 - 10 = 110.
        r = database.query("item", new String[] {
                String.format("TOTAL(%s*%s)", "amount",
                        "accountCurrencyRate") },
                String.format("%s=%d AND %s=%d", "accountId", id,
                        "state", 0),
                null,
                null, null, null, null);
        if (r != null) {
            if (r.moveToNext())
                accountChange = r.getFloat(0);
            r.close();
        } else
            throw new StorageException();

        ContentValues cv = new ContentValues(1);
        cv.put("balance", accountOffset + accountChange);
        if (database.update("account", cv, String.format("%s=%d",
                "id", id), null) != 1)
            throw new StorageException();
    }

    public TimeZone getTimeZone() {
        return DatabaseHelper.getUtcZone();
    }

    public String getUserEmail() throws StorageException {
        ensureOpen();
        String result = null;

        // The outer join keeps the about row even without a matching user, in which case the email
        // is null. Only a missing cursor throws.
        Cursor r = database.query(String.format("%s AS a LEFT OUTER JOIN %s AS u ON " +
                    "a.%s=u.%s", "about", "user",
                "userId", "id"),
                new String[] {
                    String.format("u.%s", "email") },
                String.format("a.%s=%d", "id", 1),
                null,
                null, null, null, null);

        if (r != null) {
            if (r.moveToNext())
                result = r.getString(0);
            r.close();
        } else
            throw new StorageException();
        return result;
    }

    public long getUserId() throws StorageException {
        ensureOpen();
        long result = 0;

        Cursor r = database.query("about",
                new String[] { "userId" }, String.format("%s=%d",
                        "id", 1),
                null,
                null, null, null, null);
        if (r != null) {
            // Exactly one about row with id 1 is required. Zero or several rows throw, and the
            // cursor is closed first.
            if (r.getCount() == 1) {
                if (r.moveToNext())
                    result = r.getLong(0);
            } else {
                r.close();
                throw new StorageException();
            }
            r.close();
        } else
            throw new StorageException();
        return result;
    }

    void incrementChangeCount() {
        ++changeCount;
    }

    void seedCategories() throws StorageException {
        ensureOpen();
        try {
            // All default categories are inserted in one transaction. Any failure rolls back every
            // insert, and endTransaction in the finally block commits only if
            // setTransactionSuccessful was reached.
            database.beginTransaction();
            final int[] expenseCategoryNames = new int[] {
                    R.string.category_food,
                    R.string.category_shopping,
                    R.string.category_car,
                    R.string.category_payments,
                    R.string.category_leisure,
                    R.string.category_other
            };
            final int[] expenseCategoryImages = new int[] { 1, 2, 3, 4, 5, 6 };
            Preconditions.check(expenseCategoryNames.length == expenseCategoryImages.length);
            for (int i = 0; i < expenseCategoryNames.length; ++i) {
                // The loop index becomes the sequence, so expense categories get 0 to 5 and income
                // categories 0 to 6. The name and image arrays must stay the same length.
                insertCategory(new app.model.TrackedEntry(0,
                        context.getResources().getString(expenseCategoryNames[i]),
                        expenseCategoryImages[i], i));
            }

            final int[] incomeCategoryNames = new int[] {
                    R.string.category_salary,
                    R.string.category_bonus,
                    R.string.category_rent,
                    R.string.category_business,
                    R.string.category_gift,
                    R.string.category_sale,
                    R.string.category_dividends
            };
            final int[] incomeCategoryImages = new int[] { 1, 2, 3, 4, 5, 6, 7 };
            Preconditions.check(incomeCategoryNames.length == incomeCategoryImages.length);
            for (int i = 0; i < incomeCategoryNames.length; ++i) {
                insertCategory(new app.model.TrackedEntry(1,
                        context.getResources().getString(incomeCategoryNames[i]),
                        incomeCategoryImages[i], i));
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new StorageException();
        } finally {
            database.endTransaction();
        }
        // This is reached only after a successful commit, because failures are rethrown above.
        incrementChangeCount();
    }

    public boolean hasPendingChange() {
        return lastId != 0;
    }

    public boolean isSeedRequired() {
        // This returns the created flag taken from the helper when the database was opened.
        return closing;
    }

    void notifyListeners() {
        // The loop iterates over a copy so that listeners can add or remove themselves inside
        // onChanged without breaking the loop.
        for (ChangeListener listener : (ArrayList<ChangeListener>) listeners.clone()) {
            listener.onChanged(this);
        }
    }

    public SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            // The format is created once and kept. Stored dates use this pattern in UTC, and both
            // reading and writing go through this one instance.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(getTimeZone());
        }
        Preconditions.check(dateFormat);
        return dateFormat;
    }

    public void ensureOpen() throws StorageException {
        checkThread();

        if (database == null) {
            if (clock == null)
                clock = new DatabaseHelper(context);
            try {
                // The database field is set before seeding. This matters because seedCategories
                // calls ensureOpen again, and that nested call must return without reopening.
                database = clock.getWritableDatabase();
                closing = clock.isCreated();
                updating = clock.isUpgraded();
                // A freshly created database gets the default categories once.
                if (closing && ready == false) {
                    // The ready flag makes seeding run at most once per instance, even if the
                    // helper keeps reporting the database as created. If seeding throws, the catch
                    // below closes the database and ready stays false.
                    seedCategories();
                    ready = true;
                }
                if (updating) {
                    if (ThreadGuard.isMainThread()) {
                        notifyItemUpdated(clock.getVersion(), 5,
                                clock.isUpgradeComplete());
                    } else {
                        // The version and completion state are read now, on the calling thread.
                        // The posted runnable then reports the values as they were at open time.
                        final int version = clock.getVersion();
                        final boolean isComplete = clock.isUpgradeComplete();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemUpdated(version, 5,
                                        isComplete);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                FileLogger.logException(e);
                // Closing on any failure resets the state, so the next call tries to open the
                // database again instead of using a half-initialised handle.
                close();
                throw new StorageException();
            }
        }
    }

    void deleteUnusedAccounts() {
        // There is no ensureOpen here, so the database must already be open. Only rows in state 1
        // are removed, and only when no linked user row carries a nonzero globalId.
        database.delete("account",
                String.format("%s=%d AND NOT EXISTS (SELECT * FROM %s AS ui WHERE ui.%s" +
                        "=%s.%s AND ui.%s!=0)", "state", 1,
                        "userAccount", "accountId", "account",
                        "id", "globalId"), null);
    }

    void deleteUnusedItems() {
        database.delete("item",
                String.format("%s=%d AND NOT EXISTS (SELECT * FROM %s AS ui WHERE ui" +
                        ".%s=%s.%s AND ui.%s!=0)", "state", 1,
                        "userItem", "itemId", "item",
                        "id", "globalId"), null);
    }

    public ArrayList<app.model.Expense> getAccounts2() throws StorageException {
        ensureOpen();

        ArrayList<app.model.Expense> result = null;
        Cursor r = database.query(String.format("%s AS a LEFT OUTER JOIN %s AS ua ON " +
                    "ua.%s=a.%s LEFT OUTER JOIN %s AS c ON c.%s=a.%s ",
                "account", "userAccount",
                "accountId", "id",
                "currency", "id", "currencyId"),
                new String[] { String.format("a.%s", "id"),
                        String.format("a.%s", "name"),
                        String.format("a.%s", "currencyId"),
                        String.format("c.%s", "code"),
                        String.format("c.%s", "symbol"),
                        String.format("a.%s", "appCurrencyRate"),
                        String.format("a.%s", "offset"),
                        String.format("a.%s", "balance"),
                        String.format("a.%s", "sequence") },
                String.format("a.%s=%d", "state", 0),
                null,
                null, null, String.format("a.%s, ua.%s", "sequence",
                        "globalId"));
        if (r != null) {
            // Returns null rather than an empty list when there are no active accounts. Rows are
            // ordered by sequence, then by globalId.
            if (r.getCount() > 0) {
                result = new ArrayList<>(r.getCount());
                while (r.moveToNext()) {
                    // The argument order must match the projection columns above.
                    result.add(new app.model.Expense(
                            r.getLong(0),
                            r.getString(1),
                            r.getInt(2),
                            r.getString(3),
                            r.getString(4),
                            r.getFloat(5),
                            r.getFloat(6),
                            r.getFloat(7),
                            r.getInt(8))
                    );
                }
            }
            r.close();
        } else
            throw new StorageException();
        return result;
    }

    class CategoryRecord {
        public CategoryRecord(long id) {
            this.id = id;
        }

        long id;
        Date modificationDate;
        boolean modified;
        long globalId;
        int itemType;
        int flags;
        int sequence;
        int image;
        String name;
        long accountId;
        float budget;
    }

    class AccountRecord {
        public AccountRecord(long id) {
            this.id = id;
        }

        long id;
        Date modificationDate;
        boolean modified;
        long globalId;
        long sequence;
        String name;
        float amount;
        int flags;
        int categoryId;
        float rate;
        String note;
        int sequence2;
    }

    class ItemRecord {
        long id;
        Date modificationDate;
        boolean modified;
        long globalId;
        int flags;
        long dayIndex;
        long accountId2;
        long transfer;
        int state;
        long categoryId;
        final long accountId;
        long sequence;
        float amount;
        int currencyId;
        float appCurrencyRate;
        int appCurrencyRatePrecisionValue;
        float accountCurrencyRate;
        int accountCurrencyRatePrecision;
        String note;
        Date createdDate;
        int itemType;

        public ItemRecord(long id, long accountId) {
            this.id = id;
            this.accountId = accountId;
        }
    }

    class BudgetRecord {
        public Date date;
        public boolean active;
        public boolean pending;
    }

    class UserCurrencyRecord {
        int categoryId;
        int currencyId;
        boolean dirty;
        Date modificationDate;
        boolean modified;
    }
}
