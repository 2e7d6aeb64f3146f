package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import app.log.FileLogger;
import app.model.Tag;
import app.model.Schedule;
import app.model.TrackedEntry;
import app.model.Transaction;
import com.finance.app.util.Preconditions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import org.json.JSONObject;

public class FinanceDatabase {
    SQLiteDatabase database;
    final ArrayList<ChangeListener> listeners = new ArrayList<>(2);
    final Handler handler;
    GregorianCalendar calendar;
    SimpleDateFormat dateFormat;
    DatabaseHelper clock;
    Context context;
    long lastId;
    Boolean budgetActivated;
    boolean updating;
    boolean ready;
    
    /**
     * Lowers an account balance and marks the row modified. execSQL reports no row count, so an id
     * that matches no row changes nothing and raises no error.
     */
    void withdraw(long from, float amount) throws StorageException {
        Preconditions.checkId(from);
        
        ensureOpen();
        
        // SQLite computes balance minus the bound amount itself, so no balance is read into Java
        // first. For example, balance 100 and amount 25.5 give 74.5.
        String sql = String.format("UPDATE %s SET %s=%s-?, %s='%s', %s=1 WHERE %s=%d", "account", "balance", "balance", "modificationDate", getDateFormat().format(new Date()), "modified", "id", from);
        database.execSQL(sql, new Object[]{amount});
    }
    
    public void changeAccountCurrency(long id, int newCurrencyId) throws StorageException {
        Preconditions.checkId(id);
        Preconditions.checkArgument(Tag.isValidIndex(newCurrencyId));
        
        ensureOpen();
        
        int appCurrencyId = getDefaultCurrencyId();
        
        Transaction account = getAccount(id);

        try {
            database.beginTransaction();

            updateItemType(id, newCurrencyId);
            
            // TOTAL yields 0.0 rather than NULL when the account has no items in state 0, so
            // totalAmount stays 0 in that case. The sum is of amount times accountCurrencyRate.
            Cursor result = database.query("item", new String[]{String.format("TOTAL(%s*%s)", "amount", "accountCurrencyRate")}, String.format("%s=%d AND %s=%d", "accountId", id, "state", 0), null, null, null, null, null);
            if (result == null) {
                throw new StorageException();
            }
            
            float totalAmount = 0;
            if (result.moveToNext()) {
                totalAmount = result.getFloat(0);
            }
            result.close();
            
            Date today = new Date();
            
            // Both rates are taken for today: old account currency to the new one, and the new one
            // to the default currency.
            Conversion conversion = calculateRate(account.g(), newCurrencyId, today);
            Conversion appConversion = calculateRate(newCurrencyId, appCurrencyId, today);
            
            // Worked example: c()=200 at conversion rate 1.1 gives 220. With an item total of 150,
            // c is then set to 70 and b to 220.
            float oldAmount = account.c() * conversion.rate;
            account.b(newCurrencyId);
            account.a(appConversion.rate);
            account.a(appConversion.date);
            account.c(oldAmount - totalAmount);
            account.b(oldAmount);
            
            deleteAccount(account);
            deleteMonths();
            
            database.setTransactionSuccessful();
            
            incrementChangeCount();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new StorageException();
        } finally {
            database.endTransaction();
        }
    }
    
    public void exportDatabase(DatabaseExporter.ExportListener listener) {
        DatabaseExporter exporter = new DatabaseExporter(context, database, "Spender");
        exporter.exportDatabase(listener);
    }

    /**
     * Null is rejected. Adding the same listener twice keeps both entries.
     */
    public void addListener(ChangeListener listener) {
        Preconditions.checkNotNull(listener);
        
        listeners.add(listener);
    }
    
    /**
     * Immutable rate with its date and precision. Being a non-static inner class, each instance
     * holds a reference to its FinanceDatabase.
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
    
    public interface ChangeListener {
        void onDatabaseUpdated(FinanceDatabase db, int oldo, int newo, boolean newa);
        
        void onChanged(FinanceDatabase db);
    }
    
    /**
     * Field names differ from the account columns they are written to. categoryId goes to
     * currencyId, amount to appCurrencyRate, note to appCurrencyRateDate, rate to offset and flags
     * to state.
     */
    class AccountRecord {
        long id;
        long globalId;
        String name;
        int categoryId;
        float amount;
        String note;
        float rate;
        Date modificationDate;
        boolean modified;
        long sequence;
        int flags;
        int sequence2;
        
        public AccountRecord(long id) {
            this.id = id;
        }
    }
    
    /**
     * flags is written to the category state column.
     */
    class CategoryRecord {
        long id;
        long globalId;
        int itemType;
        String name;
        int image;
        float budget;
        Date modificationDate;
        boolean modified;
        long sequence;
        int flags;
        int sequence2;
        
        public CategoryRecord(long id) {
            this.id = id;
        }
    }
    
    class ItemRecord {
        long id;
        long globalId;
        final long referenceId;
        long accountId;
        long categoryId;
        int itemType;
        long transfer;
        long linkedId;
        float amount;
        int currencyId;
        float appCurrencyRate;
        int appCurrencyRatePrecisionValue;
        float accountCurrencyRate;
        int accountCurrencyRatePrecision;
        String note;
        Date createdDate;
        long sequence;
        Date modificationDate;
        boolean modified;
        int state;
        int flags;
        
        public ItemRecord(long id, long referenceId) {
            this.id = id;
            this.referenceId = referenceId;
        }
    }
    
    class UserCurrencyRecord {
        int categoryId;
        int currencyId;
        Date modificationDate;
        boolean modified;
        boolean dirty;
    }
    
    /**
     * pending is written to the budget modified column.
     */
    class BudgetRecord {
        public boolean active;
        public Date date;
        public boolean pending;
    }
    
    /**
     * SQLiteDatabase.insert returns -1 instead of throwing, and that is turned into
     * StorageException. modificationDate must be non-null for formatting.
     */
    void insertUserCurrency(UserCurrencyRecord toInsert) throws StorageException {
        Preconditions.checkNotNull(toInsert);
        
        ensureOpen();
        
        ContentValues values = new ContentValues(5);
        values.put("id", toInsert.categoryId);
        values.put("currencyId", toInsert.currencyId);
        values.put("selected", 0);
        values.put("modificationDate", getDateFormat().format(toInsert.modificationDate));
        values.put("modified", toInsert.modified ? 1 : 0);

        long currencyId = database.insert("userCurrency", null, values);
        if (currencyId == -1) {
            throw new StorageException();
        }
    }
    
    /**
     * The id must be non-zero on entry and is replaced by the new row id. Balance always starts at
     * 0. The account row and its userAccount link are two separate inserts with no transaction
     * opened here.
     */
    void insertAccountRecord(AccountRecord toInsert, long userGlobalId) throws StorageException {
        Preconditions.checkNotNull(toInsert);
        Preconditions.checkNotZero(toInsert.id);
        Preconditions.checkId(toInsert.globalId);
        Preconditions.checkId(userGlobalId);
        
        ensureOpen();
        
        ContentValues values = new ContentValues(10);
        values.put("name", toInsert.name);
        values.put("currencyId", toInsert.categoryId);
        values.put("appCurrencyRate", toInsert.amount);
        values.put("appCurrencyRateDate", toInsert.note);
        values.put("offset", toInsert.rate);
        values.put("balance", 0);
        values.put("sequence", toInsert.sequence);
        values.put("modificationDate", getDateFormat().format(toInsert.modificationDate));
        values.put("modified", toInsert.modified ? 1 : 0);
        values.put("state", toInsert.flags);
        
        long accountId = database.insert("account", null, values);
        if (accountId == -1) {
            throw new StorageException();
        }
        
        toInsert.id = accountId;
        
        // Link the new account to the user
        Preconditions.checkId(userGlobalId);
        Preconditions.checkId(accountId);
        Preconditions.checkId(toInsert.globalId);
        
        ContentValues userValues = new ContentValues(3);
        userValues.put("userId", userGlobalId);
        userValues.put("accountId", accountId);
        userValues.put("globalId", toInsert.globalId);
        if (database.insert("userAccount", null, userValues) == -1) {
            throw new StorageException();
        }
    }
    
    /**
     * The budget table is addressed as the single row id=1, and any other updated count is an
     * error. The cached budgetActivated changes only after the write succeeds.
     */
    void updateBudget(BudgetRecord record) throws StorageException {
        Preconditions.checkNotNull(record);
        Preconditions.checkNotNull(record.date);
        
        ensureOpen();
        
        ContentValues values = new ContentValues(3);
        values.put("activated", record.active ? 1 : 0);
        values.put("modificationDate", getDateFormat().format(record.date));
        values.put("modified", record.pending ? 1 : 0);
        int updatedRows = database.update("budget", values, String.format("%s=1", "id"), null);
        if (updatedRows != 1) {
            throw new StorageException();
        }

        budgetActivated = record.active;
    }
    
    /**
     * Same rules as insertAccountRecord: the id is replaced by the row id and the userCategory
     * link is inserted separately.
     */
    void insertCategory(CategoryRecord category, long userGlobalId) throws StorageException {
        Preconditions.checkNotNull(category);
        Preconditions.checkNotZero(category.id);
        Preconditions.checkId(category.globalId);
        Preconditions.checkId(userGlobalId);
        
        ensureOpen();
        
        ContentValues values = new ContentValues(8);
        values.put("itemType", category.itemType);
        values.put("name", category.name);
        values.put("image", category.image);
        values.put("budget", category.budget);
        values.put("sequence", category.sequence);
        values.put("modificationDate", getDateFormat().format(category.modificationDate));
        values.put("modified", category.modified ? 1 : 0);
        values.put("state", category.flags);

        long categoryId = database.insert("category", null, values);
        if (categoryId == -1) {
            throw new StorageException();
        }
        
        category.id = categoryId;
        
        // Link the new category to the user
        Preconditions.checkId(userGlobalId);
        Preconditions.checkId(categoryId);
        Preconditions.checkId(category.globalId);
        
        ContentValues userValues = new ContentValues(3);
        userValues.put("userId", userGlobalId);
        userValues.put("categoryId", categoryId);
        userValues.put("globalId", category.globalId);
        if (database.insert("userCategory", null, userValues) == -1) {
            throw new StorageException();
        }
    }
    
    /**
     * Same id rules as the other inserts, plus monthIndex and dayIndex derived from createdDate.
     */
    void insertItem(ItemRecord item, long userGlobalId) throws StorageException {
        Preconditions.checkNotNull(item);
        Preconditions.checkNotZero(item.id);
        Preconditions.checkId(item.globalId);
        Preconditions.checkId(userGlobalId);
        
        ensureOpen();
        
        Calendar calendar = getCalendar();
        calendar.setTime(item.createdDate);
        // Months counted since year 0
        final int monthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
        // MONTH is zero based, so March 2024 gives monthIndex 2024*12+2 = 24290. dayIndex is 1 to
        // 31.
        final int dayIndex =  calendar.get(Calendar.DAY_OF_MONTH);
        
        ContentValues values = new ContentValues(18);
        values.put("accountId", item.accountId);
        values.put("categoryId", item.categoryId);
        values.put("itemType", item.itemType);
        values.put("transfer", item.transfer);
        // A type 0 amount is stored negated, so the caller passes a positive magnitude. For
        // example, 12.5 is stored as -12.5.
        values.put("amount", item.itemType == 0 ? -item.amount : item.amount);
        values.put("date", getDateFormat().format(item.createdDate));
        values.put("currencyId", item.currencyId);
        values.put("appCurrencyRate", item.appCurrencyRate);
        values.put("appCurrencyRatePrecision", item.appCurrencyRatePrecisionValue);
        values.put("accountCurrencyRate", item.accountCurrencyRate);
        values.put("accountCurrencyRatePrecision", item.accountCurrencyRatePrecision);
        values.put("note", item.note);
        values.put("sequence", item.sequence);
        values.put("monthIndex", monthIndex);
        values.put("dayIndex", dayIndex);
        values.put("modificationDate", getDateFormat().format(item.modificationDate));
        values.put("modified", item.modified ? 1 : 0);
        values.put("state", item.state);

        long itemId = database.insert("item", null, values);
        if (itemId == -1) {
            throw new StorageException();
        }
        
        item.id = itemId;
        
        // Link the new item to the user
        ContentValues userValues = new ContentValues(3);
        Preconditions.checkId(userGlobalId);
        Preconditions.checkId(itemId);
        Preconditions.checkId(item.globalId);
        userValues.put("userId", userGlobalId);
        userValues.put("itemId", itemId);
        userValues.put("globalId", item.globalId);
        if (database.insert("userItem", null, userValues) == -1) {
            throw new StorageException();
        }
    }

    /**
     * Soft delete: the category's items in state 0 and then the category row itself get state 1
     * and modified 1, all in one transaction.
     */
    public void markCategoryDeleted(TrackedEntry category) throws StorageException {
        Preconditions.checkNotNull(category);
        
        ensureOpen();

        try {
            database.beginTransaction();

            ContentValues values = new ContentValues(3);
            values.put("modificationDate", clock.currentTimestamp());
            values.put("modified", 1);
            values.put("state", 1);
            int result = database.update("item", values, String.format("%s=%d AND %s=%d", "categoryId", category.c(), "state", 0), null);

            deleteUnusedItems();
            
            // deleteMonths runs only when at least one item was marked, while deleteUnusedItems
            // runs every time.
            if (result > 0) {
                deleteMonths();
            }

            values = new ContentValues(3);
            values.put("modificationDate", clock.currentTimestamp());
            values.put("modified", 1);
            values.put("state", 1);
            database.update("category", values, String.format("%s=%d", "id", category.c()), null);
            
            database.setTransactionSuccessful();
            
            incrementChangeCount();
        } catch(Exception e) {
            FileLogger.logException(e);
            throw new StorageException();
        } finally {
            database.endTransaction();
        }
    }
    
    /**
     * h() must be non-zero. A null b() stores a NULL rate date. The new row id is handed back
     * through a(long).
     */
    void createAccount(Transaction newAccount) throws StorageException {
        Preconditions.checkNotNull(newAccount);
        Preconditions.checkNotZero(newAccount.h());

        ensureOpen();

        ContentValues values = new ContentValues(11);
        values.put("name", newAccount.l());
        values.put("currencyId", newAccount.g());
        values.put("appCurrencyRate", newAccount.a());
        values.put("appCurrencyRateDate", newAccount.b() != null ? getDateFormat().format(newAccount.b()) : null);
        values.put("offset", newAccount.d());
        values.put("balance", newAccount.c());
        values.put("sequence", newAccount.m());
        values.put("modificationDate", clock.currentTimestamp());
        values.put("modified", 1);
        values.put("state", 0);

        long accountId = database.insert("account", null, values);
        if (accountId == -1) {
            throw new StorageException();
        }

        newAccount.a(accountId);
    }
    
    /**
     * Sets the account's state to 1. Its items in state 0 are marked the same way only when key is
     * true and the account row matched.
     */
    public void updateAccount(Transaction account, boolean key) throws StorageException {
        Preconditions.checkNotNull(account);
        Preconditions.checkId(account.h());

        ensureOpen();
        
        try {
            database.beginTransaction();

            ContentValues values = new ContentValues(3);
            values.put("modificationDate", getDateFormat().format(new Date()));
            values.put("modified", 1);
            values.put("state", 1);
    
            int result = database.update("account", values, String.format("%s=%d", "id", account.h()), null);
            if (result > 0) {
                deleteUnusedAccounts();
    
                if (key) {
                    values = new ContentValues(3);
                    values.put("modified", 1);
                    values.put("modificationDate", getDateFormat().format(new Date()));
                    values.put("state", 1);
                    database.update("item", values, String.format("%s=%d AND %s=%d", "accountId", account.h(), "state", 0), null);
                    
                    deleteUnusedItems();
                    deleteMonths();
                }
            }
            
            database.setTransactionSuccessful();
            
            incrementChangeCount();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new StorageException();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Moves an amount between two different accounts as a linked pair of items: an outgoing type 0
     * item with a negated amount and an incoming type 1 item. The k() and g() checks and the s()
     * values 0 and 1 are enforced before anything is written.
     */
    public void transferBetween(Schedule source, Schedule destination) throws StorageException {
        Preconditions.checkNotNull(source);
        Preconditions.checkArgument(source.k() == 0 && source.g() == 0 && source.s() == 0);
        Preconditions.checkNotNull(destination);
        Preconditions.checkArgument(destination.k() == 0 && destination.g() == 0 && destination.s() == 1);
        Preconditions.checkArgument(source.c() != destination.c());

        ensureOpen();

        Calendar calendar = getCalendar();
        
        calendar.setTime(source.j());
        final int fromMonthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
        ContentValues fromValues = new ContentValues(17);
        fromValues.put("accountId", source.c());
        fromValues.put("categoryId", 0);
        fromValues.put("itemType", 0);
        fromValues.put("amount", -source.d());
        fromValues.put("date", getDateFormat().format(source.j()));
        fromValues.put("currencyId", source.i());
        fromValues.put("appCurrencyRate", source.e());
        fromValues.put("appCurrencyRatePrecision", source.f());
        fromValues.put("accountCurrencyRate", source.a());
        fromValues.put("accountCurrencyRatePrecision", source.b());
        fromValues.put("monthIndex", fromMonthIndex);
        fromValues.put("dayIndex", calendar.get(Calendar.DAY_OF_MONTH));
        fromValues.put("note", source.p());
        fromValues.put("sequence", source.q());
        fromValues.put("modificationDate", clock.currentTimestamp());
        fromValues.put("modified", 1);
        fromValues.put("state", 0);
        
        calendar.setTime(destination.j());
        final int toMonthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
        ContentValues toValues = new ContentValues(17);
        toValues.put("accountId", destination.c());
        toValues.put("categoryId", 0);
        toValues.put("itemType", 1);
        toValues.put("amount", destination.d());
        toValues.put("date", getDateFormat().format(destination.j()));
        toValues.put("currencyId", destination.i());
        toValues.put("appCurrencyRate", destination.e());
        toValues.put("appCurrencyRatePrecision", destination.f());
        toValues.put("accountCurrencyRate", destination.a());
        toValues.put("accountCurrencyRatePrecision", destination.b());
        toValues.put("monthIndex", toMonthIndex);
        toValues.put("dayIndex", calendar.get(Calendar.DAY_OF_MONTH));
        toValues.put("note", destination.p());
        toValues.put("sequence", destination.q());
        toValues.put("modificationDate", clock.currentTimestamp());
        toValues.put("modified", 1);
        toValues.put("state", 0);

        try {
            database.beginTransaction();

            ContentValues values = new ContentValues(2);
            values.put("modificationDate", clock.currentTimestamp());
            values.put("modified", 1);
            int result = database.update("account", values, String.format("%s=%d", "id", source.c()), null);
            if (result == 0) {
                throw new StorageException();
            }

            values = new ContentValues(2);
            values.put("modificationDate", clock.currentTimestamp());
            values.put("modified", 1);
            result = database.update("account", values, String.format("%s=%d", "id", destination.c()), null);
            if (result != 1) {
                throw new StorageException();
            }
            
            long transferredItemId = database.insert("item", null, fromValues);
            if (transferredItemId == -1) {
                throw new StorageException();
            }
            
            // The incoming item stores the outgoing item's id here. The outgoing item can only
            // point back after the second insert returns its id, so the pair ends up referencing
            // each other.
            toValues.put("transfer", transferredItemId);
    
            long transferredItemId2 = database.insert("item", null, toValues);
            if (transferredItemId2 == -1) {
                throw new StorageException();
            }
    
            // Point the outgoing item at its incoming counterpart
            values = new ContentValues(1);
            values.put("transfer", transferredItemId2);
    
            result = database.update("item", values, String.format("%s=%d", "id", transferredItemId), null);
            if (result != 1) {
                throw new StorageException();
            }
            
            // Balances change by amount times a(). For example, d()=50 with a()=0.9 takes 45 from
            // the source, and the destination gains its own d()*a().
            addToAccountBalance(source.c(), -source.d() * source.a());
            
            addToAccountBalance(destination.c(), destination.d() * destination.a());

            database.setTransactionSuccessful();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new StorageException();
        } finally {
            database.endTransaction();
        }
        
        // Runs after endTransaction, but the catch always rethrows, so it is reached only when the
        // transfer committed.
        incrementChangeCount();
    }
    
    public void setLastSyncDate(Date date) throws StorageException {
        Preconditions.checkNotNull(date);
        
        ensureOpen();
        
        long lastRowId = getUserId();
        if (lastRowId == 0) {
            throw new StorageException();
        }
        
        ContentValues values = new ContentValues(1);
        // getUserId returning 0 means there is no user row to stamp, which is treated as an error
        // above.
        values.put("lastSyncDate", date != null ? getDateFormat().format(date) : null);
        int result = database.update("user", values, String.format("%s=%d", "id", lastRowId), null);
        if (result != 1) {
            throw new StorageException();
        }
    }
    
    /**
     * All deletions share one transaction, so any exception rolls back every one of them. An empty
     * list commits nothing.
     */
    public void saveCategories(List<TrackedEntry> toDelete) throws StorageException {
        Preconditions.checkNotNull(toDelete);
        
        ensureOpen();
        
        try {
            database.beginTransaction();
            
            for(TrackedEntry category : toDelete) {
                deleteCategory(category);
            }
            
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
    
    /**
     * Never throws. Parse, JSON and storage failures are only logged. Entries with currencyId 0 or
     * an unparsable date are skipped.
     */
    public void importRate(JSONObject rate) {
        Preconditions.checkNotNull(rate);
        try {
            ensureOpen();
            
            int currencyId = rate.getInt("i");
            // Narrowing to float keeps about seven significant digits of the rate.
            float exchangeRate = (float) rate.getDouble("r");
            String exchangeRateDate = rate.getString("d");
            Date date = null;
            
            if (exchangeRateDate != null) {
                try {
                    date = getDateFormat().parse(exchangeRateDate);
                } catch (ParseException e) {
                    FileLogger.logException(e);
                }
            }
            
            if (currencyId != 0 && date != null) {
                boolean exists = false;

                // At most one rate is kept per currency and date. An existing row is left as it is
                // rather than overwritten. The date is re-formatted so it compares in the stored
                // form.
                Cursor result = database.query("currencyRate", new String[]{String.format("COUNT(%s)", "id")}, String.format("%s=%d AND %s=?", "currencyId", currencyId, "rateDate"), new String[]{getDateFormat().format(date)}, null, null, null);
                if (result == null) {
                    throw new StorageException();
                }
                if (result.moveToNext()) {
                    if (!result.isNull(0) && result.getInt(0) > 0) {
                        exists = true;
                    }
                }
                result.close();
                if (!exists) {
                    ContentValues values = new ContentValues(3);
                    values.put("currencyId", currencyId);
                    values.put("rate", exchangeRate);
                    values.put("rateDate", getDateFormat().format(date));
                    if (database.insert("currencyRate", null, values) == -1) {
                        throw new StorageException();
                    }
                }
            }
        } catch (Exception e) {
            FileLogger.logException(e);
        }
    }
    
    /**
     * Unlike updateBudget, this stamps the clock time, always sets modified and calls
     * incrementChangeCount.
     */
    public void setBudgetActivated(boolean value) throws StorageException {
        ensureOpen();
        
        ContentValues values = new ContentValues(3);
        values.put("activated", value ? 1 : 0);
        values.put("modificationDate", clock.currentTimestamp());
        values.put("modified", 1);
        int result = database.update("budget", values, String.format("%s=%d", "id", 1), null);
        if (result != 1) {
            throw new StorageException();
        }
        
        budgetActivated = value;
        
        incrementChangeCount();
    }
    
    /**
     * Returns false when the currency is unchanged. When a userCurrency row with id 1 exists,
     * balances are converted; otherwise initCurrencies runs.
     */
    boolean changeCurrency(int newCurrencyId) throws StorageException {
        Preconditions.checkArgument(Tag.isValidIndex(newCurrencyId));
        
        ensureOpen();

        boolean result = true;
        int currentCurrencyId = getDefaultCurrencyId();

        if (newCurrencyId != currentCurrencyId) {
            boolean saved = false;

            Cursor cursor = database.query("userCurrency", new String[]{"COUNT(*)"}, String.format("%s=1", "id"), null, null, null, null, null);
            if (cursor == null) {
                throw new StorageException();
            }
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0) && cursor.getInt(0) > 0) {
                    saved = true;
                }
            }
            cursor.close();

            if (saved) {
                // changeAccountCurrency commits its own transaction; the calls after it run
                // outside that transaction.
                changeAccountCurrency(currentCurrencyId, newCurrencyId);

                setCurrency(newCurrencyId);

                refreshSelection();
                refreshTotals();

                deleteMonths();
            } else {
                initCurrencies(newCurrencyId);
            }
        } else {
            result = false;
        }
        
        return result;
    }
    
    /**
     * lastId is set only while it is 0. Returns true only for that first set, and later calls
     * leave it unchanged.
     */
    boolean initUserId(long globalId) {
        Preconditions.checkState();
        Preconditions.checkId(globalId);
        
        boolean result = (this.lastId == 0);
        if (result) {
            this.lastId = globalId;
        }
        
        return result;
    }
}
