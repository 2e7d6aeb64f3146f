package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import app.log.FileLogger;
import app.model.DatedCount;
import app.model.Tag;
import app.model.TrackedEntry;
import app.model.Transaction;
import app.util.Preconditions;

import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.InputValidator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinanceDatabase {
    class ItemRecord {
        final long accountId; // Account the item belonged to when it was loaded
        long id; // Item ID at the user database
        long globalId; // Item ID at the global database
        int itemType;
        long dayIndex; // Global id of the counterpart transfer item
        int currencyId;
        float amount;
        float appCurrencyRate;
        int appCurrencyRatePrecision;
        float accountCurrencyRate;
        int accountCurrencyRatePrecision;
        long accountId2; // User id of the item's account
        long transfer; // User id of the transfer item
        long categoryId; // User id of the category
        Date createdDate;
        String note;
        long sequence;
        Date modificationDate;
        boolean modified;
        int state;
        int flags;

        public ItemRecord(long id, long accountId) {
            this.id = id;
            this.accountId = accountId;
        }
    }

    class AccountRecord {
        long id;
        long globalId;
        String name;
        int sequence;
        int categoryId;
        float amount;
        float rate;
        String note;
        long sequence2;
        Date modificationDate;
        boolean modified;
        int flags;

        public AccountRecord(long id) {
            this.id = id;
        }
    }

    class BudgetRecord {
        public boolean active;
        public Date date;
        public boolean pending;
    }

    class UserCurrencyRecord {
        int currencyId;
        int categoryId;
        Date modificationDate;
        boolean dirty;
        boolean modified;
    }

    public interface ChangeListener {
        void onChanged(FinanceDatabase db);

        void onDatabaseUpdated(FinanceDatabase db,
                               int recordsProcessed,
                               int recordCount,
                               boolean firstImport);
    }

    /**
     * A conversion rate with its precision and the date it applies to.
     */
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

    final Handler handler;
    DatabaseHelper clock;
    SQLiteDatabase database;
    final ArrayList<ChangeListener> listeners = new ArrayList<>(2);
    GregorianCalendar calendar;
    SimpleDateFormat dateFormat;
    Boolean budgetActivated;
    boolean ready;
    boolean closing;
    Context context;
    long lastId;

    boolean importItems2(JSONArray items, int accountCurrencyId, long userId,
                                HashSet<Long> accountIds) throws StorageException, ParseException,
            JSONException {
        Preconditions.checkNotNull(items);
        Preconditions.checkNonNegative(items.length());
        Preconditions.checkNonNegative(userId);
        Preconditions.checkNotNull(accountIds);
        ensureOpen();
        int appCurrencyId = getDefaultCurrencyId();
        HashMap<Long, Long> categories = new HashMap<>();
        HashMap<Long, Long> accounts = new HashMap<>();
        boolean changed = false;
        int count = items.length();
        ArrayList<ItemRecord> transfers = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            JSONObject item = items.getJSONObject(i);
            long id = item.getLong("g");
            long recordId = item.has("i") ? item.getLong("i") : 0;
            Date date = getDateFormat().parse(item.getString("m"));
            ItemRecord record = computeTotals(recordId, id, userId);
            boolean insertion = false, modification = false;

            // Incoming data wins when there is no local item or the local copy is not newer; equal
            // timestamps also take the incoming version.
            if (record == null || record.modificationDate.compareTo(date) <= 0) {
                if (record == null) {
                    record = new ItemRecord(0, 0);
                    insertion = true;
                } else {
                    modification = true;
                    record.flags = 6;
                }

                long element_id = item.getLong("b");

                // Account and category lookups are cached by global ID for the length of one call.
                // A zero result means no user mapping exists, and the exception rolls back the
                // enclosing import.
                Long accountId = accounts.get(element_id);
                if (accountId == null) {
                    // element_id is the global ID of the account, accountId is the user ID of the account
                    accountId = findUserAccountId(element_id, userId);
                    if (accountId == 0)
                        throw new StorageException();

                    accounts.put(element_id, accountId);
                }

                long transferId = item.has("q") ? item.getLong("q") : 0;
                long categoryId = 0;

                if (transferId == 0) {
                    element_id = item.getLong("o");
                    Long category = categories.get(element_id);
                    if (category == null) {
                        // element_id is the global ID of the category, category is the user ID of the category
                        category = adjustBalance(element_id, userId);
                        if (category == 0)
                            throw new StorageException();

                        categories.put(element_id, category);
                    }

                    categoryId = category;
                }


                String note = item.has("n") ? item.getString("n") : null;

                record.globalId = id;
                record.accountId2 = accountId;
                record.categoryId = categoryId;
                record.itemType = item.has("t") ? item.getInt("t") : 0;
                record.dayIndex = item.has("q") ? item.getLong("q") : 0;
                record.amount = item.has("a") ? (float) item.getDouble("a") : 0;
                record.currencyId = item.has("u") ? item.getInt("u") : (
                        accountCurrencyId != 0 ? accountCurrencyId : appCurrencyId
                );
                record.appCurrencyRate = item.has("r") ? (float) item.getDouble("r") : 1;
                record.appCurrencyRatePrecision = item.has("p") ? item.getInt("p") : 0;
                record.accountCurrencyRate = item.has("h") ? (float) item.getDouble("h") : 1;
                record.accountCurrencyRatePrecision = item.has("k") ? item.getInt("k") : 0;
                record.createdDate = getDateFormat().parse(item.getString("d"));
                // An empty note is stored as null, so "" and a missing note stay the same.
                record.note = note == null || note.length() <= 0 ? null : note;
                record.sequence = item.has("e") ? item.getLong("e") : 0;
                record.modificationDate = date;
                record.modified = false;
                record.state = item.has("s") ? item.getInt("s") : 0;

                // When the account currency differs from the app currency, the incoming app rate
                // is replaced with the rate for the item's currency on its creation date. The
                // record is then stamped as locally modified so the new rate is sent back.
                if (accountCurrencyId != appCurrencyId) {
                    DatedCount budgetRecord = getBudgetRate(record.currencyId, record.createdDate);
                    record.appCurrencyRate = budgetRecord.amount;
                    record.appCurrencyRatePrecision = budgetRecord.count;
                    record.modificationDate = new Date();
                    record.modified = true;
                }

                changed = true;
            } else if (record.globalId == 0) {
                // The local item is newer; only link it to its global ID
                record.globalId = id;
                record.flags = 2;
                modification = true;
            }

            if (insertion) {
                insertItem(record, userId);
                if (record.itemType == 0) {
                    // Delay the finding of the transfer ID value because the user item ID may
                    // not have been retrieved.
                    if (record.dayIndex != 0 && record.transfer == 0)
                        transfers.add(record);
                }

                accountIds.add(record.accountId2);
            } else if (modification) {
                saveItemRecord(record, userId);
                if (record.itemType == 0) {
                    // Delay the finding of the transfer ID value because the user item ID may
                    // not have been retrieved.
                    if (record.dayIndex != 0 && record.transfer == 0)
                        transfers.add(record);
                }

                // Flag 6 marks a full overwrite, which may move the item to another account. Both
                // the old and the new account then need their balances recomputed. Flag 2 only
                // links the global ID, so no balance changes.
                if (record.flags == 6) {
                    if (record.accountId != 0 && record.accountId != record.accountId2)
                        accountIds.add(record.accountId);
                    accountIds.add(record.accountId2);
                }
            }
        }

        // Second pass, run after every item in the batch is inserted, so a counterpart that
        // appears later in the same array can still be found. Both sides are linked to each other,
        // and each update must hit exactly one row, or the whole import fails.
        for (ItemRecord record: transfers) {
            long transferId = findUserItemId(record.dayIndex, userId);
            if (transferId == 0)
                throw new StorageException();

            ContentValues values = new ContentValues();
            values.put("transfer", transferId);
            int updateCount = database.update("item", values,
                    String.format("%s=%d", "id", record.id),
                    null);
            if (updateCount != 1)
                throw new StorageException();
            values = new ContentValues();
            values.put("transfer", record.id);
            updateCount = database.update("item", values,
                    String.format("%s=%d", "id", transferId),
                    null);
            if (updateCount != 1)
                throw new StorageException();
        }

        return changed;
    }

    boolean importSettings(JSONObject duration) throws StorageException, ParseException,
            JSONException {
        Preconditions.checkNotNull(duration);
        ensureOpen();
        boolean active = duration.has("a") ? duration.getBoolean("a") : false;
        Date date = duration.has("m") ? getDateFormat().parse(duration.getString("m")) : null;
        BudgetRecord _dur = getBudget();
        boolean modified = false;

        // && binds tighter than ||, so this applies when nothing is stored yet, or when an
        // incoming date exists and is not older than the stored one. With no stored date, a
        // missing incoming date is still applied.
        if (_dur.date == null || date != null && _dur.date.compareTo(date) <= 0) {
            _dur.active = active;
            _dur.date = date;
            _dur.pending = false;
            updateBudget(_dur);
            modified = true;
        }

        return modified;
    }

    public float getTotal(int type, Date limit) throws StorageException {
        Preconditions.checkArgument(type == 0 || type == 1);
        Preconditions.checkNotNull(limit);
        ensureOpen();
        Calendar calendar = getCalendar();
        String format = "%s";
        calendar.setTime(limit);
        String col = "strftime('%Y-%m-%d'," + String.format(format, "date") + ")";
        format = "yyyy-MM-dd";
        String value = "'" + DateUtils.formatDateWithPattern(calendar.getTimeInMillis(), format) +
                "'";
        calendar.get(Calendar.YEAR);
        calendar.get(Calendar.MONTH);
        calendar.get(Calendar.DAY_OF_MONTH);
        // TOTAL yields 0.0 rather than NULL when no rows match. Example: items of 10 at rate 1.5
        // and 4 at rate 1 sum to 19, which is returned as -19 for type 0 and 19 for type 1.
        format = "TOTAL(CASE WHEN " + ((String.format("%s", "transfer") + "==0") + " THEN " +
                String.format("%s*%s", "amount", "appCurrencyRate") +
                " ELSE 0 END)");
        // Only active, non-transfer items of the given type whose date falls on the same calendar
        // day as limit are counted.
        String queryCondition = String.format("%s=%d", "itemType", type) + " AND " + col + "=" + value +
                " AND " + (String.format("%s", "transfer") + "=0")
                + " AND " + String.format("%s=%d",
                "state", 0);
        Cursor c = database.query("item", new String[]{format}, queryCondition,
                null, null, null, null, null);
        if (c == null)
            throw new StorageException();
        float total = 0;
        if (c.moveToNext()) {
            float value_1 = type == 1 ? 1 : -1;
            total = c.getFloat(0) * value_1;
            // -0.0 == 0 is true, so this replaces a negative zero from the sign flip with a
            // positive zero.
            if (total == 0)
                total = 0;
        }
        c.close();
        return total;
    }

    /**
     * Counts active categories of the given type, leaving out the one with the given id.
     */
    public int countCategories(long id, int type) throws StorageException {
        Preconditions.checkNonNegative(id);
        Preconditions.checkArgument(type == 0 || type == 1);
        ensureOpen();
        Cursor c = database.query("category", new String[]{String.format("COUNT(%s)", "id")},
                String.format("%s=%d", "itemType", type) + " AND " +
                        String.format("%s=%d", "state", 0) + " AND " +
                        String.format("%s!=%d", "id", id),
                null, null, null, null, null);
        if (c == null)
            throw new StorageException();
        int count = c.moveToNext() && !c.isNull(0) ? c.getInt(0) : 0;
        c.close();
        return count;
    }

    public int importBackup(JSONObject data) throws StorageException {
        Preconditions.checkNotNull(data);
        ensureOpen();
        int changeFlag = 0;
        boolean modified = false;

        // Sections are applied in dependency order: settings, user categories, global categories,
        // accounts, then items, which look up accounts and categories by global ID. Any exception
        // rolls back the whole import.
        try {
            database.beginTransaction();
            long userId = getUserId();
            if (data.has("d") && importSettings(data.getJSONObject("d"))) {
                modified = true;
                // Bits of the result: 2 settings, 0x20 user categories, 4 categories, 8 accounts,
                // 0x10 items.
                changeFlag |= 2;
            }

            int currencyId = data.has("ac") ? data.getInt("ac") : 0;

            if (data.has("uc") && importCategories(data.getJSONArray("uc"))) {
                modified = true;
                deleteMonths();
                changeFlag |= 0x20;
            }

            if (data.has("cs")) {
                JSONArray categories = data.getJSONArray("cs");
                int count = categories.length();
                if (count > 0 && importGlobalCategories(categories, userId)) {
                    modified = true;
                    changeFlag |= 4;
                }
            }

            HashSet<Long> accountIds = new HashSet<>();
            if (data.has("as")) {
                JSONArray items = data.getJSONArray("as");
                int count = items.length();
                if (count > 0 && importItems(items, currencyId, userId, accountIds)) {
                    modified = true;
                    changeFlag |= 8;
                }
            }

            if (data.has("is")) {
                JSONArray items = data.getJSONArray("is");
                int count = items.length();
                if (count > 0 && importItems2(items, currencyId, userId, accountIds)) {
                    modified = true;
                    deleteMonths();
                    changeFlag |= 0x10;
                }
            }

            // The non-short-circuit | makes sure duplicates of both category types are removed.
            if (data.has("cs") && (removeDuplicateCategories(0) |
                    removeDuplicateCategories(1))) {
                modified = true;
                changeFlag |= 4;
            }

            int count = accountIds.size();
            if (count > 0)
                for(Long accountId: accountIds)
                    updateAccountBalance(accountId);

            // "v" is required; if it is missing, getLong throws and the entire import is rolled
            // back.
            deleteAccount(data.getLong("v"));

            database.setTransactionSuccessful();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new StorageException();
        } finally {
            database.endTransaction();
        }

        // The change count is raised only after the transaction has ended, and only if something
        // changed.
        if (modified)
            incrementChangeCount();

        return changeFlag;
    }

    /**
     * Maps a global item ID to this user's item ID, returning 0 when there is no mapping.
     */
    long findUserItemId(long globalId, long userId) throws StorageException {
        Preconditions.checkNonNegative(globalId);
        Preconditions.checkNonNegative(userId);
        ensureOpen();
        long id = 0;
        String queryCondition = String.format("%s=%d", "userId", userId) + " AND " +
                String.format("%s=%d", "globalId", globalId);
        Cursor c = database.query("userItem", new String[]{"itemId"},
                queryCondition,
                null, null, null, null, null);
        if (c == null)
            throw new StorageException();
        if (c.moveToNext())
            id = c.getLong(0);
        c.close();
        return id;
    }

    /**
     * Drops the database reference and closes the helper. Later calls that check for an open
     * database will fail until it is reopened.
     */
    public void close() throws StorageException {
        checkThread();
        if (database != null)
            database = null;
        if (clock != null) {
            clock.close();
            clock = null;
        }
    }

    /**
     * The currency change runs in its own transaction. The change count is raised only after a
     * successful commit that changed something.
     */
    public void deleteItems(int currencyId) throws StorageException {
        Preconditions.checkArgument(Tag.isValidIndex(currencyId));
        ensureOpen();
        boolean modified = false;

        try {
            database.beginTransaction();
            modified = changeCurrency(currencyId);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new StorageException();
        } finally {
            database.endTransaction();
        }

        if (modified)
            incrementChangeCount();
    }

    public void updateCategory(TrackedEntry category) throws StorageException {
        insertCategory(category);
        incrementChangeCount();
    }

    void decrementSequences(Transaction element) throws StorageException {
        Preconditions.checkNotNull(database);
        Preconditions.checkNotNull(element);
        Preconditions.checkNonNegative(element.getId());

        try {
            // Closes the gap left by element. Every other active account positioned after
            // element.getCount() moves up one, so 4 and 5 become 3 and 4 when position 3 is freed.
            String query = String.format("UPDATE %s SET %s=%s-1, %s='%s', %s=%d " +
                            "WHERE %s>%d AND %s!=%d AND %s=%d",
                    "account", "sequence", "sequence", "modificationDate",
                    clock.currentTimestamp(), "modified", 1, "sequence", element.getCount(), "id",
                    element.getId(), "state", 0);
            database.execSQL(query);
        } catch (SQLException e) {
            FileLogger.logException(e);
            throw new StorageException();
        }
    }

    public void setActiveUser(String email) throws StorageException {
        Preconditions.checkNotNull(email);
        ensureOpen();

        try {
            database.beginTransaction();

            // Nothing is written when the email already belongs to the current user. The
            // transaction then ends without being marked successful.
            if (!InputValidator.isSameEmail(email, getUserEmail())) {
                // The user ID is looked up by account first, then by category if that returns 0.
                // It is stored in the single about row with id 1.
                long userId = findAccountId(email);
                if (userId == 0)
                    userId = findCategoryId(email);

                ContentValues values = new ContentValues(1);
                values.put("userId", userId);
                database.update("about", values,
                        String.format("%s=1", "id"),
                        null);

                deleteUnusedAccounts();
                deleteUnusedItems();
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new StorageException();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes a transfer and its counterpart together. Returns false, with nothing changed, when
     * no item with this id has a counterpart.
     */
    public boolean settleTransfer(long id) throws StorageException {
        Preconditions.checkNonNegative(id);
        ensureOpen();
        boolean done = false;

        try {
            database.beginTransaction();

            String query = String.format("%s AS i1 INNER JOIN %s AS i2 ON i1.%s=i2.%s",
                    "item", "item", "transfer", "id");
            String col = "i1";
            Cursor c = database.query(query,
                    new String[]{
                            String.format("%s.%s", col, "accountId"),
                            String.format("%s.%s", col, "amount"),
                            String.format("%s.%s", col, "appCurrencyRate"),
                            String.format("%s.%s", col, "accountCurrencyRate"),
                            String.format("%s.%s", col, "monthIndex"),
                            String.format("i2.%s", "accountId"),
                            String.format("i2.%s", "amount"),
                            String.format("i2.%s", "appCurrencyRate"),
                            String.format("i2.%s", "accountCurrencyRate"),
                            String.format("i2.%s", "monthIndex")
                    },
                    String.format("%s.%s=%d", "i1", "id", id),
                    null, null, null, null);
            if (c == null)
                throw new StorageException();
            long idA = 0, idB = 0;
            float rateA = 0, rateB = 0, rateC = 0, rateD = 0;
            boolean found = false;
            if (c.moveToNext()) {
                found = true;
                idA = c.getLong(0);
                rateA = c.getFloat(1);
                c.getFloat(2);
                rateB = c.getFloat(3);
                c.getInt(4);
                idB = c.getLong(5);
                rateC = c.getFloat(6);
                c.getFloat(7);
                rateD = c.getFloat(8);
                c.getInt(9);
            }
            c.close();
            if (found) {
                done = true;
                ContentValues values = new ContentValues(3);
                values.put("modificationDate", clock.currentTimestamp());
                values.put("modified", 1);
                values.put("state", 1);
                    
                int count = database.update("item", values,
                        String.format("%s=%d OR %s=%d", 
                        "id", id, "transfer", id),
                        null);
                // Exactly the item and its counterpart must be marked, or the transaction is
                // rolled back.
                if (count != 2)
                    throw new StorageException();
                // Each account is adjusted by its own side's amount times that side's account
                // currency rate.
                withdraw(idA, rateA * rateB);
                withdraw(idB, rateC * rateD);

                deleteUnusedItems();
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new StorageException();
        } finally {
            database.endTransaction();
        }

        if (done)
            incrementChangeCount();

        return done;
    }

    /**
     * Returns null when the category does not exist or is not active.
     */
    public TrackedEntry getCategory(long id) throws StorageException {
        Preconditions.checkNonNegative(id);
        ensureOpen();
        Cursor c = database.query("category",
                new String[]{"id", "itemType", "name", "image", "budget", "sequence"},
                String.format("%s=%d", "id", id) + " AND " + String.format("%s=%d",
                        "state", 0),
                null, null, null, null, "1");
        if (c == null)
            throw new StorageException();
        TrackedEntry category = null;
        if (c.moveToNext())
            category = new TrackedEntry(c.getLong(0), c.getInt(1), c.getString(2), c.getInt(3),
                    c.getFloat(4), c.getInt(5));
        c.close();
        return category;
    }

    /**
     * The code is passed as a bound argument. Returns null when no currency matches, and an
     * unparsable rate date surfaces as StorageException.
     */
    public Tag findCurrency(String code) throws StorageException {
        Preconditions.checkNotNull(code);
        ensureOpen();
        Tag currency = null;
        Cursor c = database.query("currency", new String[]{"id", "code", "symbol",
                        "name", "initialRate", "initialRateDate"},
                String.format("%s=?", "code"),
                new String[]{code}, null, null, null, null);
        if (c == null)
            throw new StorageException();
        try {
            if (c.moveToNext())
                currency =  new Tag(c.getInt(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getFloat(4), getDateFormat().parse(
                        c.getString(5)));
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new StorageException();
        } finally {
            c.close();
        }
        return currency;
    }

    /**
     * Soft-deletes every active item and resets the balance and offset of every active account to
     * zero, in one transaction. The change count is always raised.
     */
    public void clearAll() throws StorageException {
        ensureOpen();
        try {
            database.beginTransaction();

            ContentValues values = new ContentValues(3);
            values.put("modificationDate", getDateFormat().format(new Date()));
            values.put("modified", 1);
            values.put("state", 1);
            database.update("item", values,
                    String.format("%s=%d", "state", 0),
                    null);
            deleteUnusedItems();
            deleteMonths();

            values = new ContentValues(4);
            values.put("balance", 0f);
            values.put("offset", 0f);
            values.put("modificationDate", getDateFormat().format(new Date()));
            values.put("modified", 1);
            database.update("account", values,
                    String.format("%s=%d", "state", 0),
                    null);

            database.setTransactionSuccessful();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new StorageException();
        } finally {
            database.endTransaction();
        }

        incrementChangeCount();
    }

    public void deleteCurrency(final int currencyId) throws StorageException {
        Preconditions.checkNotMainThread();
        Preconditions.checkArgument(Tag.isValidIndex(currencyId));

        // The user ID has to be set up on the handler's thread, so this thread blocks until the
        // posted task has run. That is why it must not be called from the main thread.
        final Object lock = new Object();
        final long threadId = Thread.currentThread().getId();
        Preconditions.checkNonNegative(threadId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    initUserId(threadId);
                    lock.notify();
                }
            }
        });

        // The check and the wait happen under the same lock the posted task notifies on, so the
        // notify cannot slip between them. An interrupt ends the wait early.
        synchronized (lock) {
            if (!hasPendingChange()) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    /* do nothing */
                }
            }
        }

        try {
            deleteItems(currencyId);
        } finally {
            clearPending(threadId);
        }
    }

    /**
     * Recomputes each of the account's items' conversion rate from the item currency to
     * currencyId, using the item's own date.
     */
    void updateItemType(long accountId, int currencyId) throws StorageException {
        Preconditions.checkArgument(Tag.isValidIndex(currencyId));
        ensureOpen();
        Cursor c = database.query("item",
                new String[]{"id", "currencyId", "date"},
                String.format("%s=%d", "accountId", accountId),
                null, null, null, null, null);
        if (c == null)
            throw new StorageException();

        class ItemSnapshot {
            long itemId;
            int currencyId;
            Date date;
        }

        // Rows are read into a list and the cursor closed before any update is made. A date parse
        // failure is logged and ends the read, so only the rows collected before it are updated.
        ArrayList<ItemSnapshot> records = new ArrayList<>(c.getCount());
        try {
            while (c.moveToNext()) {
                ItemSnapshot ns = new ItemSnapshot();
                ns.itemId = c.getLong(0);
                ns.currencyId = c.getInt(1);
                ns.date = getDateFormat().parse(c.getString(2));
                records.add(ns);
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
        }
        c.close();

        for (ItemSnapshot record: records) {
            Conversion conversion = calculateRate(record.currencyId, currencyId, record.date);
            ContentValues values = new ContentValues(4);
            values.put("accountCurrencyRate", conversion.rate);
            values.put("accountCurrencyRatePrecision", conversion.precision);
            values.put("modificationDate", clock.currentTimestamp());
            values.put("modified", 1);
            database.update("item", values,
                    String.format("%s=%d", "id", record.itemId),
                    null);
        }
    }

    void incrementSequences(Transaction element) throws StorageException {
        Preconditions.checkNotNull(database);
        Preconditions.checkNotNull(element);
        Preconditions.checkNonNegative(element.getId());

        try {
            // Opens a slot for element. Every other active account at or after
            // element.getOriginalCount() moves down one, so inserting at 2 turns 2 and 3 into 3
            // and 4.
            String query = String.format("UPDATE %s SET %s=%s+1, %s='%s', %s=%d " +
                            "WHERE %s>=%d AND %s!=%d AND %s=%d",
                    "account", "sequence", "sequence", "modificationDate",
                    clock.currentTimestamp(), "modified", 1, "sequence",
                    element.getOriginalCount(), "id", element.getId(), "state",
                    0);
            database.execSQL(query);
        } catch (SQLException e) {
            FileLogger.logException(e);
            throw new StorageException();
        }
    }
}
