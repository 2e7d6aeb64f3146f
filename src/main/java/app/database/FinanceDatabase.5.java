package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import app.log.FileLogger;
import app.model.DatedAmount;
import app.model.DatedCount;
import app.model.Schedule;
import app.model.TrackedEntry;
import app.model.Tag;
import app.model.Transaction;
import app.model.report.PeriodGroup;
import app.model.report.PeriodTotals;
import app.model.report.StatisticPeriod;

import app.finance.core.util.Preconditions;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FinanceDatabase {

    /**
     * Row snapshots used while importing. Local writes set modified to 1, and imports clear it.
     */
    class AccountRecord
    {
        long id;
        long globalId;
        String name;
        int categoryId;
        float amount;
        String note;
        float rate;
        long sequence;
        Date modificationDate;
        boolean modified;
        int flags;
        int sequence2;

        public AccountRecord(long id)
        {
            this.id = id;
        }
    }

    class CategoryRecord
    {
        long id;
        long globalId;
        int itemType;
        String name;
        int image;
        float budget;
        long accountId;
        Date modificationDate;
        boolean modified;
        int flags;
        int sequence;

        public CategoryRecord(long id)
        {
            this.id = id;
        }
    }

    class ItemRecord
    {
        long id;
        long globalId;
        final long accountId;
        long categoryId;
        float amount;
        int itemType;
        String note;
        int currencyId;
        float appCurrencyRate;
        int appCurrencyRatePrecisionValue;
        float accountCurrencyRate;
        long dayIndex;
        long transfer;
        long transferGlobalId;
        Date modificationDate;
        boolean modified;
        int state;
        Date createdDate;
        int accountCurrencyRatePrecision;
        long sequence;
        int flags;

        public ItemRecord(long id, long accountId)
        {
            this.id = id;
            this.accountId = accountId;
        }
    }

    /**
     * A rate together with the date it refers to and its precision.
     */
    public class Conversion
    {
        public final float rate;
        public final Date date;
        public final int precision;

        public Conversion(float rate, Date date, int precisions)
        {
            this.rate = rate;
            this.date = date;
            this.precision = precisions;
        }
    }

    class UserCurrencyRecord
    {
        int currencyId;
        int categoryId;
        Date modificationDate;
        boolean dirty;
        boolean modified;
    }

    class BudgetRecord
    {
        public boolean active;
        public Date date;
        public boolean pending;
    }

    final ArrayList<ChangeListener> listeners = new ArrayList<>(2);

    GregorianCalendar calendar;

    SQLiteDatabase database;
    DatabaseHelper clock;
    boolean ready;
    boolean closing;
    Boolean budgetActivated;
    final Handler handler;
    Context context;

    public boolean addTransaction(Schedule lead) throws StorageException {
        Preconditions.checkNotNull(lead);
        Preconditions.checkPositive(lead.getId());
        Preconditions.checkValue(lead.getEnd());
        Preconditions.checkNotNull(lead.getDate());
        Preconditions.checkValue(lead.getCount());
        this.ensureOpen();

        // For 15 March 2024, monthIndex is 2024*12+2 = 24290, because Calendar.MONTH is
        // zero-based, and dayIndex is 15.
        Calendar cal = this.getCalendar();
        cal.setTime(lead.getDate());
        // months counted from year zero
        int monthIndex = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);

        // Kind 1 keeps the rate positive; any other kind stores it negated. The signed value feeds
        // both the balance and the month totals.
        float amount = lead.getKind() == 1 ? lead.getRate() : -lead.getRate();
        Log.d("itemMonthIndex", this.getDateFormat().format(lead.getDate()) + "  " + monthIndex + "  " + cal.get(Calendar.DAY_OF_MONTH));
        ContentValues values = new ContentValues(17);
        values.put("itemType", lead.getKind());
        values.put("accountId", lead.getEnd());
        values.put("categoryId", lead.getStart());
        values.put("amount", amount);
        values.put("date", this.getDateFormat().format(lead.getDate()));
        values.put("currencyId", lead.getCount());
        values.put("appCurrencyRate", lead.getWeight());
        values.put("appCurrencyRatePrecision", lead.getLevel());
        values.put("accountCurrencyRate", lead.getMinutes());
        values.put("accountCurrencyRatePrecision", lead.getShift());
        values.put("note", lead.getNote());
        values.put("sequence", lead.getPriority());
        values.put("monthIndex", monthIndex);
        values.put("dayIndex", cal.get(Calendar.DAY_OF_MONTH));
        values.put("modificationDate", this.clock.currentTimestamp());
        values.put("modified", 1);
        values.put("state", 0);

        try {
            this.database.beginTransaction();

            // A start of 0 means the item has no category, so no category row is touched.
            if(lead.getStart() != 0) {
                ContentValues categoryValues = new ContentValues(2);
                categoryValues.put("modificationDate", this.clock.currentTimestamp());
                categoryValues.put("modified", 1);

                // Zero updated rows means the referenced category does not exist. The exception
                // aborts the transaction before the item is inserted.
                String whereClause = String.format("%s=%d", "id", lead.getStart());
                if(this.database.update("category", categoryValues, whereClause, null) == 0)
                    throw new StorageException();
            }

            ContentValues accountValues = new ContentValues(2);
            accountValues.put("modificationDate", this.clock.currentTimestamp());
            accountValues.put("modified", 1);

            String whereClause2 = String.format("%s=%d", "id", lead.getEnd());
            if(this.database.update("account", accountValues, whereClause2, null) == 0)
                throw new StorageException();

            if (this.database.insert("item", null, values) == -1L) {
                throw new StorageException();
            }

            // The two rates scale the same signed amount for different targets. The account
            // balance uses accountCurrencyRate (getMinutes), and the month totals use
            // appCurrencyRate (getWeight). For example, an expense of 10 with rates 1.1 and 0.9
            // subtracts 11 from the balance and adds -9 to the month.
            addToAccountBalance(lead.getEnd(), amount * lead.getMinutes());
            addMonthAmount(lead.getKind(), monthIndex, amount * lead.getWeight());
            this.database.setTransactionSuccessful();
        } catch (Exception ex) {
            FileLogger.logException(ex);
            throw new StorageException();
        } finally {
            this.database.endTransaction();
        }

        // The change count rises only after a successful commit; a failure exits above through the
        // exception.
        this.incrementChangeCount();
        return true;
    }

    public boolean isCategoryNameUnique(String name, int itemType, long id) throws StorageException {
        Preconditions.checkNotNull(name);
        Preconditions.checkArgument(itemType == 0 || itemType == 1);
        this.ensureOpen();

        // The row with the given id is left out, so a category keeps its own name. Only rows with
        // state 0 count.
        String selection = String.format("%s=%d AND %s!=%d AND %s=%d",
                "itemType", Integer.valueOf(itemType),
                "id", Long.valueOf(id),
                "state", Integer.valueOf(0));

        Cursor cursor = this.database.query(
                "category",
                new String[]{"name"},
                selection, null, null, null, null);
        if (cursor == null) {
            throw new StorageException();
        }

        boolean isUnique = true;
        while (cursor.moveToNext()) {
            // The comparison is an exact, case-sensitive match done in Java, not in SQL.
            if (name.equals(cursor.getString(0))) {
                isUnique = false;
                break;
            }
        }

        cursor.close();
        return isUnique;
    }

    public boolean saveChanges(ArrayList<Transaction> transactions) throws StorageException {
        Preconditions.checkNotNull(transactions);
        this.ensureOpen();

        boolean isChanged = false;
        // An empty list returns false without opening a transaction or touching the change count.
        if (transactions.size() > 0) {
            try {
                this.database.beginTransaction();

                for (Transaction transaction : transactions) {
                    // On booleans, |= does not short-circuit, so updateAccount runs for every
                    // transaction even after one has reported a change. With ||, the remaining
                    // transactions would be skipped.
                    isChanged |= updateAccount(transaction);
                }

                this.database.setTransactionSuccessful();
            } catch (Exception ex) {
                FileLogger.logException(ex);
                throw new StorageException();
            } finally {
                this.database.endTransaction();
            }
        }

        if (isChanged) {
            this.incrementChangeCount();
        }

        return isChanged;
    }

    boolean importCategories(JSONArray categories) throws StorageException, ParseException, JSONException {
        Preconditions.checkNotNull(categories);
        this.ensureOpen();

        int currencyId = this.getDefaultCurrencyId();
        Integer selectedIndex = null;
        boolean importCurrency = false;
        boolean isChanged = false;
        ArrayList<Integer> insertedIds = new ArrayList<>();
        ArrayList<Integer> updatedIds = new ArrayList<>();

        for (int i = 0; i < categories.length(); i++) {
            JSONObject json = categories.getJSONObject(i);
            int category_id = json.getInt("i");
            Date modificationDate = this.getDateFormat().parse(json.getString("m"));

            boolean isNewCurrency = false;
            boolean isUpdatedCurrency = false;

            UserCurrencyRecord currencyRecord = getUserCurrency(category_id);
            // The incoming record wins when there is no local copy or the local modification date
            // is not later than the incoming one. On equal dates the incoming values overwrite the
            // local ones.
            if (currencyRecord == null || currencyRecord.modificationDate.compareTo(modificationDate) <= 0) {
                if (currencyRecord == null) {
                    currencyRecord = new UserCurrencyRecord();
                    currencyRecord.categoryId = category_id;
                    isNewCurrency = true;
                } else {
                    isUpdatedCurrency = true;
                }

                currencyRecord.currencyId = json.getInt("c");
                // When several records carry "s" true, the last one in the array becomes the
                // selected currency.
                currencyRecord.dirty = json.has("s") ? json.getBoolean("s") : false;
                currencyRecord.modificationDate = modificationDate;
                // Imported values are stored with modified false, unlike local writes, which set
                // modified to 1.
                currencyRecord.modified = false;
                if (currencyRecord.dirty) {
                    selectedIndex = currencyRecord.categoryId;
                }

                isChanged = true;
            }

            if (isNewCurrency)
                this.insertUserCurrency(currencyRecord);
            else if (isUpdatedCurrency)
                this.saveUserCurrency(currencyRecord);

            if ((isNewCurrency || isUpdatedCurrency)) {
                // A changed currency in slot 1 that differs from the default currency read before
                // the loop triggers the account and item rate reset after the loop.
                if (currencyRecord.categoryId == 1 && currencyRecord.currencyId != currencyId) {
                    importCurrency = true;
                }

                if (isNewCurrency)
                    insertedIds.add(currencyRecord.categoryId);
                else
                    updatedIds.add(currencyRecord.categoryId);
            }
        }

        if (selectedIndex != null) {
            this.selectUserCurrency(selectedIndex);
        }

        // Inserted currencies are accepted only as a complete set: exactly ids 1 to 4, with no
        // update in the same batch. Inserting only id 2, or inserting 1 to 4 while updating one,
        // throws. By this point the rows have already been written by insertUserCurrency.
        if (insertedIds.size() > 0) {
            boolean isValidSets = updatedIds.size() == 0 &&
                    insertedIds.size() == 4 &&
                    insertedIds.contains(1) &&
                    insertedIds.contains(2) &&
                    insertedIds.contains(3) &&
                    insertedIds.contains(4);
            if (!isValidSets) {
                throw new StorageException();
            }
        }

        if (insertedIds.size() > 0 || updatedIds.size() > 0) {
            this.validateCurrencies();
        }

        if (importCurrency) {
            this.resetAccountRates();
            this.resetItemRates();
        }

        return isChanged;
    }

    boolean importItems(JSONArray items, int calcFrom, long calcTo, HashSet<Long> locations) throws StorageException, ParseException, JSONException
    {
        Preconditions.checkNotNull(items);
        Preconditions.checkValue(items.length());
        Preconditions.checkValue(calcTo);
        Preconditions.checkNotNull(locations);
        this.ensureOpen();

        int currencyId = this.getDefaultCurrencyId();
        boolean isChanged = false;
        boolean isNewItem;
        boolean isUpdatedItem;
        Date modificationDate;
        long global_item_id;
        long global_category_id;
        boolean isTransfer;
        AccountRecord item;
        JSONObject jsonObject;
        Date currentDate = new Date();

        for(int i = 0, count = items.length(); i < count; i++) {
            jsonObject = items.getJSONObject(i);

            global_item_id = jsonObject.getLong("g");
            global_category_id = jsonObject.has("i") ? jsonObject.getLong("i") : 0;
            isTransfer = jsonObject.has("t") ? jsonObject.getBoolean("t") : false;
            modificationDate = this.getDateFormat().parse(jsonObject.getString("m"));

            isNewItem = false;
            isUpdatedItem = false;
            item = findAccountRecord(global_category_id, global_item_id, isTransfer, calcTo);
            if(item == null || item.modificationDate.compareTo(modificationDate) <= 0) {
                if(item == null) {
                    isNewItem = true;
                    item  = new AccountRecord(0);
                } else {
                    isUpdatedItem = true;
                    // Flags 6 marks a record overwritten from the incoming data. Only such
                    // updates, and new inserts, are reported through locations.
                    item.flags = 6;
                }

                item.globalId = global_item_id;
                item.name = jsonObject.has("n") ? jsonObject.getString("n") : "";
                // The category falls back first to calcFrom, then to the default currency when
                // calcFrom is 0.
                item.categoryId = jsonObject.has("u") ? jsonObject.getInt("u") : calcFrom != 0 ? calcFrom : currencyId;
                item.amount = jsonObject.has("r") ? (float)jsonObject.getDouble("r") : 1f;
                item.note = jsonObject.has("d") ? jsonObject.getString("d") : null;
                item.rate = jsonObject.has("o") ? (float)jsonObject.getDouble("o") : 0f;
                item.sequence = jsonObject.has("e") ? jsonObject.getLong("e") : 0;
                item.modificationDate = modificationDate;
                item.modified = false;
                item.sequence2 = jsonObject.has("s") ? jsonObject.getInt("s") : 0;

                // When calcFrom differs from the default currency, the imported amount is replaced
                // by the computed rate, and note holds that rate's date. The record is stamped
                // with the current date and marked modified, so it counts as a local change.
                if(calcFrom != currencyId) {
                    Conversion rateInfo = this.calculateRate(item.categoryId, currencyId, currentDate);
                    item.amount = rateInfo.rate;
                    item.note = rateInfo.date != null ? this.getDateFormat().format(rateInfo.date) : null;
                    item.modificationDate = currentDate;
                    item.modified = true;
                }
            } else if(item.globalId == 0) {
                // newer local record that only lacks its global id
                item.globalId = global_item_id;
                // Flags 2 marks a record whose only change is the attached global id. It is saved
                // but not added to locations.
                item.flags = 2;
                isUpdatedItem = true;
            }

            if(isNewItem) {
                insertAccountRecord(item, calcTo);
                Long localId = Long.valueOf(item.id);
                // locations receives item.id as it stands after insertAccountRecord.
                locations.add(localId);
                isChanged = true;
            }
            else if(isUpdatedItem) {
                isChanged |= this.saveAccount(item, calcTo);
                if(item.flags == 6) {
                    Long localId = Long.valueOf(item.id);
                    locations.add(localId);
                }
            }
        }

        return isChanged;
    }

    boolean importGlobalCategories(JSONArray accounts, long calcTo) throws StorageException, ParseException, JSONException
    {
        Preconditions.checkNotNull(accounts);
        Preconditions.checkValue(accounts.length());
        Preconditions.checkValue(calcTo);
        this.ensureOpen();

        boolean isChanged = false;
        boolean isNewAccount;
        boolean isUpdatedAccount;
        Date modificationDate;
        long global_account_id;
        long global_category_id;
        CategoryRecord account;
        JSONObject jsonObject;

        for(int i = 0; i < accounts.length(); i++) {
            jsonObject = accounts.getJSONObject(i);

            global_account_id = jsonObject.getLong("g");
            global_category_id = jsonObject.has("i") ? jsonObject.getLong("i") : 0;
            modificationDate = this.getDateFormat().parse(jsonObject.getString("m"));

            isNewAccount = false;
            isUpdatedAccount = false;
            account = this.findCategoryRecord(global_category_id, global_account_id, calcTo);
            if(account == null || account.modificationDate.compareTo(modificationDate) <= 0) {
                if(account == null) {
                    isNewAccount = true;
                    account  = new CategoryRecord(0);
                } else {
                    isUpdatedAccount = true;
                    account.flags = 6;
                }

                account.globalId = global_account_id;
                account.itemType = jsonObject.has("t") ? jsonObject.getInt("t") : 0;
                account.name = jsonObject.has("n") ? jsonObject.getString("n") : "";
                account.image = jsonObject.has("p") ? jsonObject.getInt("p") : 0;
                account.budget = jsonObject.has("b") ? (float)jsonObject.getDouble("b") : 0f;
                account.accountId = jsonObject.has("e") ? jsonObject.getLong("e") : 0;
                account.modificationDate = modificationDate;
                account.modified = false;
                account.sequence = jsonObject.has("s") ? jsonObject.getInt("s") : 0;
                isChanged = true;
            } else if(account.globalId == 0) {
                // newer local record that only lacks its global id
                account.globalId = global_account_id;
                // Attaching only the global id saves the record but leaves isChanged unchanged.
                account.flags = 2;
                isUpdatedAccount = true;
            }

            if(isNewAccount)
                this.insertCategory(account, calcTo);
            else if(isUpdatedAccount)
                this.saveCategory(account, calcTo);
        }

        return isChanged;
    }

    long adjustBalance(long globalId, long accountId) throws StorageException {
        Preconditions.checkValue(globalId);
        Preconditions.checkValue(accountId);
        this.ensureOpen();

        String selection = String.format("%s=%d AND %s=%d",
                "userId", Long.valueOf(accountId),
                "globalId", Long.valueOf(globalId));

        Cursor cursor = this.database.query(
                "userCategory",
                new String[]{"categoryId"},
                selection, null, null, null, null, null);
        if (cursor == null) {
            throw new StorageException();
        }

        // Returns 0 when no userCategory row matches the user and global id.
        long resultItem = 0;
        if (cursor.moveToNext()) {
            resultItem = cursor.getLong(0);
        }

        cursor.close();
        return resultItem;
    }

    long findAccountId(String accountName) throws StorageException {
        Preconditions.checkNotNull(accountName);
        this.ensureOpen();

        String selection = String.format("%s=?", "email");

        Cursor cursor = this.database.query(
                "user",
                new String[]{"id"},
                selection, new String[]{accountName}, null, null, null, null);
        if (cursor == null) {
            throw new StorageException();
        }

        // Returns 0 when no user has this email. The name is passed as a bound argument.
        long resultItem = 0;
        if (cursor.moveToNext()) {
            resultItem = cursor.getLong(0);
        }

        cursor.close();
        return resultItem;
    }

    ItemRecord computeTotals(long item_id, long global_item_id, long account_id) throws StorageException {
        Preconditions.checkArgument(item_id != 0 || global_item_id != 0);
        Preconditions.checkValue(account_id);
        this.ensureOpen();

        // The user filter sits in the ON clause, so items without a userItem row for this user
        // still match by local id, with the ui columns null.
        String table = String.format("%s AS i LEFT OUTER JOIN %s AS ui ON ui.%s=%d AND i.%s=ui.%s",
                "item",
                "userItem",
                "userId",
                Long.valueOf(account_id),
                "id",
                "itemId");

        String selection = String.format("ui.%s=%d OR i.%s=%d",
                "globalId", Long.valueOf(global_item_id),
                "id", Long.valueOf(item_id));

        Cursor cursor = database.query(
                table,
                new String[]{String.format("i.%s", "id"),
                        String.format("ui.%s", "globalId"),
                        String.format("i.%s", "accountId"),
                        String.format("i.%s", "transfer"),
                        String.format("i.%s", "modificationDate")},
                selection,
                null, null, null, null);
        if(cursor == null) {
            throw new StorageException();
        }

        ItemRecord item = null;
        try {
            // Only the first matching row is read. The result is null when nothing matches the
            // global or local id.
            if(cursor.moveToNext()) {
                item = new ItemRecord(cursor.getLong(0), cursor.getLong(2));
                item.globalId = cursor.getLong(1);
                item.transfer = cursor.getLong(3);
                item.modificationDate = this.getDateFormat().parse(cursor.getString(4));
            }
        } catch (ParseException ex) {
            FileLogger.logException(ex);
            throw new StorageException();
        } finally {
            cursor.close();
        }

        return item;
    }

    public DatedCount getBudgetRate(int currencyId, Date date) throws StorageException {
        Preconditions.checkArgument(Tag.isValidIndex(currencyId));
        Preconditions.checkNotNull(date);
        this.ensureOpen();

        int defaultCurrencyId = getDefaultCurrencyId();
        DatedCount result;
        if (currencyId == defaultCurrencyId) {
            result = new DatedCount(1f, 0, null);
        } else {
            DatedAmount defaultRate = getCurrencyRate(defaultCurrencyId);
            DatedAmount currentRate = getCurrencyRate(currencyId);

            float rate = 0;
            // A near-zero divisor leaves the rate at 0 instead of producing infinity. For example,
            // default 1.0 over current 0.8 gives 1.25.
            if (currentRate.amount > 0.000000001f) {
                rate = defaultRate.amount / currentRate.amount;
            }
            int maxDays = getMaxMinuteDifference(date, defaultRate.date, currentRate.date);
            // rates older than a day (in minutes): try the rates closest to the date
            if (maxDays > 1440) {
                defaultRate = findCurrencyRate(defaultCurrencyId, date);
                currentRate = findCurrencyRate(currencyId, date);
                if (defaultRate != null && currentRate != null) {
                    float budgetRate = 0;
                    if (currentRate.amount > 0.000000001f) {
                        budgetRate = defaultRate.amount / currentRate.amount;
                    }
                    int budgetMaxDays = getMaxMinuteDifference(date, defaultRate.date, currentRate.date);
                    // The rates closest to the date replace the latest ones only when their larger
                    // age in minutes is smaller.
                    if (budgetMaxDays < maxDays) {
                        rate = budgetRate;
                        maxDays = budgetMaxDays;
                    }
                }
            }
            result = new DatedCount(rate, maxDays, null);
        }

        Preconditions.checkNotNull(result);
        // For the default currency the result is always rate 1 with age 0.
        Preconditions.checkArgument(currencyId != defaultCurrencyId || result.amount == 1);
        Preconditions.checkArgument(currencyId != defaultCurrencyId || result.count == 0);
        return result;
    }

    public PeriodGroup buildReport(long accountId, StatisticPeriod period, Long startTime, Long endTime) throws StorageException {
        this.ensureOpen();

        Long earliest = this.getEarliestPendingDate();
        // Returns null when there are no pending dates. Missing bounds then default to the
        // earliest and latest pending dates.
        if (earliest == null) {
            return null;
        }

        if (startTime == null) {
            startTime = this.getEarliestPendingDate();
        }

        if (endTime == null) {
            endTime = this.getLatestPendingDate();
        }

        PeriodGroup group = new PeriodGroup();

        PeriodTotals summary = this.buildPeriodSummary(accountId, period, startTime, endTime);
        // Type 0 loads incomes and type 1 loads expenses. Without a summary, both lists are empty.
        ArrayList incomes = summary != null ? this.loadCategoryTotals(accountId, summary.getStartTime(), summary.getEndTime(), 0) : new ArrayList<>();
        ArrayList expenses = summary != null ? this.loadCategoryTotals(accountId, summary.getStartTime(), summary.getEndTime(), 1) : new ArrayList<>();

        group.setSummary(summary);
        group.setIncomes(incomes);
        group.setExpenses(expenses);

        return group;
    }

    public ArrayList<TrackedEntry> getCategories(int itemType, boolean withBudgetOnly) throws StorageException {
        Preconditions.checkArgument(itemType == 0 || itemType == 1);
        this.ensureOpen();

        // withBudgetOnly adds a "budget=0" condition. Results are ordered by sequence.
        String selection = String.format("%s=%d AND %s=%d %s",
                "itemType", Integer.valueOf(itemType),
                "state", Integer.valueOf(0),
                withBudgetOnly ? String.format(" AND %s", String.format(" %s=%d", "budget", Integer.valueOf(0))) : "");

        Cursor cursor = database.query(
                "category",
                new String[]{
                        "id",
                        "itemType",
                        "name",
                        "image",
                        "budget",
                        "sequence"},
                selection, null, null, null, "sequence", null);
        if (cursor == null) {
            throw new StorageException();
        }

        ArrayList<TrackedEntry> trackedEntries = new ArrayList<>(cursor.getCount());
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                int kind = cursor.getInt(1);
                String name = cursor.getString(2);
                int image = cursor.getInt(3);
                float rate = cursor.getFloat(4);
                int priority = cursor.getInt(5);

                TrackedEntry trackedEntry = new TrackedEntry(id, kind, name, image, rate, priority);

                trackedEntries.add(trackedEntry);
            }
        }

        cursor.close();
        return trackedEntries;
    }

    // user currencies must be numbered from 1 without gaps: none, or four with exactly one selected
    void validateCurrencies() throws StorageException {
        this.ensureOpen();
        Cursor cursor = database.query("userCurrency", new String[]{"id", "currencyId", "selected"},
                null, null, null, null, "id");
        if(cursor == null) {
            throw new StorageException();
        }

        int lastId = 0;
        boolean foundSelected = false;
        try {
            while(cursor.moveToNext()) {
                ++lastId;
                int id = cursor.getInt(0);
                int currencyId = cursor.getInt(1);
                boolean selected = cursor.getInt(2) != 0;
                if(id != lastId) {
                    throw new StorageException();
                }

                // Stored currency ids must lie in 1 to 153.
                if(currencyId < 1 || currencyId > 153) {
                    throw new StorageException();
                }

                if(selected) {
                    if(!foundSelected) {
                        foundSelected = true;
                    } else {
                        throw new StorageException();
                    }
                }
            }
            // An empty table passes. Ids 1 to 4 with one selected row pass. Three rows, or four
            // with none selected, throw.
            if(lastId != 0 && (lastId != 4 || !foundSelected)) {
                throw new StorageException();
            }
        } finally {
            cursor.close();
        }
    }

    void initCurrencies(int currencyId) throws StorageException {
        Preconditions.checkArgument(Tag.isValidIndex(currencyId));
        this.ensureOpen();

        String importDate = clock.currentTimestamp();
        ContentValues entry = new ContentValues(5);
        entry.put("id", 1);
        entry.put("currencyId", currencyId);
        entry.put("selected", 1);
        entry.put("modificationDate", importDate);
        entry.put("modified", 1);
        if(database.insert("userCurrency", null, entry) == -1L) {
            throw new StorageException();
        }

        // Slot 1 holds the chosen currency, and slots 2 to 4 are filled from this list, skipping
        // the chosen code and codes findCurrency does not know. Choosing EUR gives USD, GBP and
        // CHF.
        String[] currencies = new String[]{"USD", "EUR", "GBP", "CHF"};
        Tag tag;
        int id = 2;
        for(String code : currencies) {
            tag = findCurrency(code);
            if(tag == null || tag.index == currencyId) {
                continue;
            }

            entry = new ContentValues(5);
            entry.put("id", id);
            entry.put("currencyId", tag.index);
            entry.put("selected", 0);
            entry.put("modificationDate", importDate);
            entry.put("modified", 1);
            if(database.insert("userCurrency", null, entry) == -1L) {
                throw new StorageException();
            }

            // Stops after slot 4, so at most three rows follow the selected one.
            if(id == 4) {
                break;
            }
            ++id;
        }

        if(id != 4) {
            throw new StorageException();
        }

        entry = new ContentValues(5);
        entry.put("currencyId", currencyId);
        entry.put("appCurrencyRate", 1);
        entry.put("appCurrencyRateDate", importDate);
        entry.put("modificationDate", importDate);
        entry.put("modified", 1);
        // Accounts and items with currencyId 0 are assigned the chosen currency at rate 1. Zero
        // matched rows is not treated as an error.
        database.update("account", entry, String.format("%s=%d", "currencyId", 0), null);


        entry = new ContentValues(5);
        entry.put("currencyId", currencyId);
        entry.put("appCurrencyRate", 1);
        entry.put("appCurrencyRatePrecision", 0);
        entry.put("modificationDate", importDate);
        entry.put("modified", 1);
        database.update("item", entry, String.format("%s=%d", "currencyId", 0), null);
    }

    void subtractFromMonth(int kind, int monthIndex, float amount) throws StorageException {
        // When the month table is not ready, the call does nothing.
        if(this.isMonthTableReady()) {
            // Removes one item from the month row for this kind and month, lowering its count by 1
            // and its amount by the given value. If no row matches, nothing changes. The amount is
            // passed as a bound argument.
            String sql = String.format("UPDATE %s SET %s=%s-1, %s=%s-? WHERE %s=%d AND %s=%d",
                    "month",
                    "itemCount", "itemCount",
                    "amount", "amount",
                    "itemType", kind,
                    "monthIndex", monthIndex);
            database.execSQL(sql, new Object[]{amount});
        }
    }

    void addToAccountBalance(long accountId, float amount) throws StorageException {
        Preconditions.checkValue(accountId);
        this.ensureOpen();

        // The modification date is formatted into the SQL text, while the amount is bound. The
        // account is also marked modified.
        String sql = String.format("UPDATE %s SET %s=%s+?, %s='%s', %s=1 WHERE %s=%d",
                "account",
                "balance", "balance",
                "modificationDate", this.getDateFormat().format(new Date()),
                "modified",
                "id", accountId);
        database.execSQL(sql, new Object[]{amount});
    }

}
