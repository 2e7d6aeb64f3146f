package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import app.log.FileLogger;
import app.model.Tag;
import app.model.Transaction;
import app.model.report.CategorySummary;
import app.model.report.PeriodGroup;
import app.model.report.PeriodTotals;
import app.model.report.StatisticPeriod;
import app.model.report.TransactionRecord;
import app.model.report.TransferFilter;
import app.finance.core.util.Preconditions;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.ThreadGuard;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class FinanceDatabase {

    final ArrayList<ChangeListener> listeners = new ArrayList<>(2);
    final Handler handler;

    DatabaseHelper clock;

    SQLiteDatabase database;
    /**
     * Id of the thread allowed to use this instance; 0 means no thread is bound yet, and
     * checkThread then only rejects the main thread.
     */
    long lastId;
    boolean updating;
    boolean closing;
    Context context;
    SimpleDateFormat dateFormat;

    /**
     * Adds one item and its amount to the running total for an (itemType, monthIndex) pair. It
     * inserts the row with itemCount 1 on first use and increments it afterwards. It does nothing
     * when month tracking is off.
     */
    void addMonthAmount(int itemType, int monthIndex, float amount)
            throws StorageException {
        if (!isMonthTrackingEnabled())
            return;

        // Counts the matching rows first, because the insert and the update below need to know
        // whether the row exists. A null cursor is treated as a storage failure.
        Cursor cursor = database.query("month", new String[]{
                        "COUNT(*)"}, String.format("%s=%d AND %s=%d", "itemType", itemType,
                        "monthIndex", monthIndex), null, null, null,
                null);
        if (cursor == null)
            throw new StorageException();

        int count = 0;
        if (cursor.moveToNext() && !cursor.isNull(0))
            count = cursor.getInt(0);
        cursor.close();

        if (count == 0) {
            ContentValues values = new ContentValues(4);
            values.put("monthIndex", monthIndex);
            values.put("itemCount", 1);
            values.put("amount", amount);
            values.put("itemType", itemType);
            if (database.insert("month", null, values) == -1)
                throw new StorageException();
        } else {
            // The amount is bound as a parameter rather than formatted into the SQL, so float
            // formatting cannot change the statement. The two integer keys are formatted in
            // directly.
            String format = "UPDATE %s SET %s=%s+1, %s=%s+? WHERE %s=%d AND %s=%d";
            String sql = String.format(format, "month", "itemCount", "itemCount",
                    "amount", "amount",
                    "itemType", itemType, "monthIndex", monthIndex);
            database.execSQL(sql, new Object[]{amount});
        }
    }

    void notifyItemUpdated(int categoryId, int moreCategoryId, boolean hasTransfer) {
        // Iterates over a copy so a listener can add or remove listeners during its callback
        // without a ConcurrentModificationException.
        ArrayList<ChangeListener> copy = (ArrayList<ChangeListener>) listeners.clone();
        for (ChangeListener listener : copy)
            listener.onDatabaseUpdated(this, categoryId, moreCategoryId,
                    hasTransfer);
    }


    public void addItem(int currencyId, String name) throws StorageException {
        Preconditions.checkArgument(Tag.isValidIndex(currencyId));

        ensureOpen();

        // The currency change and the new account are committed together. Any exception rolls both
        // back and is rethrown as StorageException, so incrementChangeCount runs only after a
        // successful commit.
        try {
            database.beginTransaction();

            changeCurrency(currencyId);

            createAccount(new Transaction(name, currencyId, 1.0F, null,
                    0));


            database.setTransactionSuccessful();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new StorageException();
        } finally {
            database.endTransaction();
        }

        incrementChangeCount();
    }

    /**
     * With no bound thread, any thread except the main thread passes. Once lastId is set, only
     * that exact thread passes.
     */
    void checkThread() throws StorageException {
        if (lastId == 0L) {
            if (ThreadGuard.isMainThread())
                throw new StorageException();

            return;
        }

        if (Thread.currentThread().getId() != lastId)
            throw new StorageException();
    }

    /**
     * At most four user currencies are allowed; a fifth makes this throw. If no currency has the
     * given position, nothing is written.
     */
    public void setCurrencyAt(int currencyId, int position)
            throws StorageException {
        Preconditions.checkArgument(Tag.isValidIndex(currencyId));
        Preconditions.checkArgument(Tag.isValidIndex(position));

        ArrayList<Tag> currencies = getUserCurrencies();
        if (currencies.size() > 4)
            throw new StorageException();

        // The index is incremented before it is used, so the first currency in the list maps to
        // row id 2, the second to id 3, and so on.
        int index = 1;
        for (Tag currency : currencies) {
            ++index;

            if (currency.index != position)
                continue;
            String currentTimestamp = clock.currentTimestamp();

            ContentValues values = new ContentValues(4);
            values.put("currencyId", currencyId);
            values.put("selected", 0);
            values.put("modificationDate", currentTimestamp);
            values.put("modified", 1);
            if (database.update("userCurrency", values,
                    String.format("%s=%d", "id", index), null) == 0)
                throw new StorageException();

            // After the slot changes, every userCurrency row gets the same modification stamp and
            // the modified flag.
            values = new ContentValues(2);
            values.put("modificationDate", currentTimestamp);
            values.put("modified", 1);
            database.update("userCurrency", values, null, null);
            break;
        }
    }

    /**
     * Sums amount times rate per category for one item type over an inclusive day range. The
     * result is null, not empty, when no row matches. accountId 0 means all accounts, converted
     * with appCurrencyRate into the default currency. Otherwise it is one account, converted with
     * accountCurrencyRate into that account's currency.
     */
    public ArrayList<CategorySummary> loadCategoryTotals(long accountId, long startDate, long endDate, int itemType) throws StorageException {
        boolean income;
        Preconditions.checkArgument(itemType == 0 || itemType == 1);
        ensureOpen();

        Tag currency = accountId != 0L ? getCurrency(getAccount(
                accountId).getStatus()) : getDefaultCurrency();

        // Dates are compared as 'yyyy-MM-dd' text, so the time of day is ignored and both ends of
        // the range are inclusive.
        String date = "strftime('%Y-%m-%d'," + String.format("i.%s", "date") + ")";

        String startDateStr = "'" + DateUtils.formatDateWithPattern(startDate, "yyyy-MM-dd") + "'";
        String endDateStr = "'" + DateUtils.formatDateWithPattern(endDate, "yyyy-MM-dd") + "'";

        SQLiteDatabase db = database;

        String table = String.format("%s AS i INNER JOIN %s AS c ON i.%s=c.%s", new Object[]{
                "item", "category", "categoryId", "id"});
        // Both the item and its category must have state 0. The ORDER BY runs on the raw sum
        // before the sign flip below, so for expenses ASC puts the most negative raw total first.
        Cursor cursor = db.query(table, new String[]{
                String.format("c.%s", new Object[]{"id"}), String
                .format("c.%s", new Object[]{"name"}), String.format(
                "c.%s", new Object[]{"image"}), String.format("c.%s",
                new Object[]{"budget"}), String.format(
                "TOTAL(i.%s * i.%s) tmpTotalAmount", new Object[]{
                        "amount", (accountId != 0L) ? "accountCurrencyRate"
                        : "appCurrencyRate"})},
                String.format("%s i.%s=%d AND i.%s=%d AND c.%s=%d AND %s>=%s AND %s<=%s", new Object[]{(accountId != 0L) ? String.format(
                        "i.%s=%d AND", new Object[]{"accountId",
                                Long.valueOf(accountId)}) : "",
                        "itemType", Integer.valueOf(itemType), "state",
                        Integer.valueOf(0), "state",
                        Integer.valueOf(0), date,
                        startDateStr, date, endDateStr}), null,
                String.format("i.%s", new Object[]{"categoryId"}), null,
                String.format("tmpTotalAmount %s", new Object[]{
                        (income = itemType == 1)
                                ? "DESC" : "ASC"}), null);

        if (cursor == null)
            throw new StorageException();

        if (cursor.moveToFirst()) {
            ArrayList<CategorySummary> items = new ArrayList<>(
                    cursor.getCount());
            do {
                float categoryTotal = cursor.getFloat(4);
                // Expense totals are negated. The check below turns the resulting -0.0 into 0.0,
                // since -0.0F != 0.0F is false.
                if (!income) categoryTotal *= -1;
                items.add(new CategorySummary(cursor.getLong(0), itemType, cursor
                        .getString(1), cursor.getInt(2), cursor
                        .getFloat(3), (categoryTotal != 0.0F) ? categoryTotal : 0.0F, currency.description,currency.name));
            } while (cursor.moveToNext());

            cursor.close();
            return items;
        } else
            return null;

    }

    /**
     * Returns one entry per year and period between the first and last item dates. Filler entries
     * come from fillEmptyPeriodTotals. The list is empty when there are no items or when the
     * period is CustomPeriod or AllPeriod.
     */
    public ArrayList<PeriodTotals> loadPeriodTotals(long accountId, StatisticPeriod period) throws StorageException {
        ensureOpen();

        Long firstDate = getFirstItemDate();
        Long lastDate = getLastItemDate();
        ArrayList<PeriodTotals> periods = new ArrayList<>();

        if (firstDate != null && !period.is(StatisticPeriod.CustomPeriod) && !period.is(StatisticPeriod.AllPeriod)) {
            String date = "strftime('%Y-%m-%d'," + String.format("%s", "date") + ")";
            Tag currency = accountId != 0L ? getCurrency(getAccount(
                    accountId).getStatus()) : getDefaultCurrency();

            String firstDateStr = "'" + DateUtils.formatDateWithPattern(firstDate.longValue(), "yyyy-MM-dd") + "'";
            String lastDateStr = "'" + DateUtils.formatDateWithPattern(lastDate.longValue(), "yyyy-MM-dd") + "'";
            Log.d("selectPeriodModel", firstDateStr + "  " + lastDateStr);

            String selection = String.format("%s %s=%d AND %s BETWEEN %s AND %s",
                    (accountId != 0L) ? String.format("%s=%d AND", "accountId", Long.valueOf(accountId)) : "",
                    "state", Integer.valueOf(0), date, firstDateStr, lastDateStr);
            // The columns are read by position below: 0 item type, 1 count, 2 amount, 3 year, 4
            // and 5 the period start and end strings, 6 the period key.
            String[] columns = buildPeriodColumns(period, "period", "year", accountId);
            Cursor cursor = database.query("item", columns, selection, null,
                    String.format("%s,%s,%s", "itemType", "period", "year"), null,
                    String.format("%s DESC", "date"), null);

            if (!cursor.moveToFirst())
                return periods;

            do {
                int yearKey = Integer.valueOf(cursor.getString(3));
                int periodKey = cursor.getInt(6);
                long start = period.startOf(cursor.getString(4));
                long end = period.endOf(cursor.getString(5));
                Log.d("selectPeriodModel", DateUtils.formatDate(start) + "  " + DateUtils.formatDate(end) + "  "
                        + yearKey + "  " + cursor.getString(4) + "  " + cursor.getString(5));

                PeriodTotals totals = new PeriodTotals(period, start, end);
                totals.setCurrency(currency);

                // Consecutive rows with the same year and period belong to one entry; item type 0 is expense.
                do {
                    float amount = cursor.getFloat(2);
                    if (cursor.getInt(0) == 0) {
                        float expense = 0.0F;
                        // Expenses are negated, but only when nonzero, so a zero total stays 0.0
                        // and never becomes -0.0.
                        if (amount != 0.0F)
                            expense = -amount;
                        totals.setExpenseAmount(Float.valueOf(expense));
                        totals.setExpenseCount(Integer.valueOf(cursor.getInt(1)));
                    } else {
                        totals.setIncomeAmount(Float.valueOf(amount));
                        totals.setIncomeCount(Integer.valueOf(cursor.getInt(1)));
                    }
                } while (cursor.moveToNext()
                        && (yearKey == Integer.valueOf(cursor.getString(3)).intValue() && periodKey == cursor.getInt(6)));
                // The inner loop stops one row past its group, or on the last row. Stepping back
                // lets the outer moveToNext land on the first row of the next group, or return
                // false at the end.
                cursor.moveToPrevious();

                periods.add(totals);
            } while (cursor.moveToNext());

            cursor.close();
            // fillEmptyPeriodTotals receives the last date before the first date.
            return fillEmptyPeriodTotals(periods, period, lastDate.longValue(), firstDate.longValue());
        }

        return periods;
    }

    /**
     * Builds the same period entries as loadPeriodTotals and attaches each period's expense and
     * income category totals. CustomPeriod and AllPeriod, and a database with no items, fall
     * through to a single loadPeriodGroup over customStart and customEnd.
     */
    public ArrayList<PeriodGroup> loadPeriodGroups(long accountId, StatisticPeriod period, Long customStart, Long customEnd) throws StorageException {
        ensureOpen();

        ArrayList<PeriodGroup> groups = new ArrayList<>();
        Long firstDate = getFirstItemDate();
        Long storedLastDate = getLastItemDate();
        // Without a stored last item date, the range ends at the current time.
        Long lastDate = storedLastDate == null ? Long.valueOf(DateUtils.now()) : storedLastDate;

        if (firstDate != null && !period.is(StatisticPeriod.CustomPeriod) && !period.is(StatisticPeriod.AllPeriod)) {
            String date = "strftime('%Y-%m-%d'," + String.format("%s", "date") + ")";
            Tag currency = accountId != 0L ? getCurrency(getAccount(
                    accountId).getStatus()) : getDefaultCurrency();

            String firstDateStr = "'" + DateUtils.formatDateWithPattern(firstDate.longValue(), "yyyy-MM-dd") + "'";
            String lastDateStr = "'" + DateUtils.formatDateWithPattern(lastDate.longValue(), "yyyy-MM-dd") + "'";

            String selection = String.format("%s %s=%d AND %s >= %s AND %s<=%s",
                    (accountId != 0L) ? String.format("%s=%d AND", "accountId", Long.valueOf(accountId)) : "",
                    "state", Integer.valueOf(0), date, firstDateStr, date, lastDateStr);
            String[] columns = buildPeriodColumns(period, "period", "year", accountId);
            Cursor cursor = database.query("item", columns, selection, null,
                    String.format("%s,%s,%s", "itemType", "period", "year"), null,
                    String.format("%s DESC", "date"), null);

            if (!cursor.moveToFirst())
                return groups;

            do {
                int yearKey = Integer.valueOf(cursor.getString(3));
                int periodKey = cursor.getInt(6);
                long start = period.startOf(cursor.getString(4));
                long end = period.endOf(cursor.getString(5));

                PeriodGroup group = new PeriodGroup();
                PeriodTotals totals = new PeriodTotals(period, start, end);
                totals.setCurrency(currency);

                // Consecutive rows with the same year and period belong to one entry; item type 0 is expense.
                do {
                    float amount = cursor.getFloat(2);
                    if (cursor.getInt(0) == 0) {
                        float expense = 0.0F;
                        if (amount != 0.0F)
                            expense = -amount;
                        totals.setExpenseAmount(Float.valueOf(expense));
                        totals.setExpenseCount(Integer.valueOf(cursor.getInt(1)));
                    } else {
                        totals.setIncomeAmount(Float.valueOf(amount));
                        totals.setIncomeCount(Integer.valueOf(cursor.getInt(1)));
                    }
                } while (cursor.moveToNext() && yearKey == Integer.valueOf(cursor.getString(3)).intValue()
                        && periodKey == cursor.getInt(6));
                // Steps back one row for the same reason as in loadPeriodTotals, so the outer loop
                // does not skip the next group's first row.
                cursor.moveToPrevious();

                // Each group runs two more queries. Either list can be null when that item type
                // has no rows in the range.
                ArrayList<CategorySummary> expenseCategories = loadCategoryTotals(accountId, totals.getStartDate(), totals.getEndDate(), 0);
                ArrayList<CategorySummary> incomeCategories = loadCategoryTotals(accountId, totals.getStartDate(), totals.getEndDate(), 1);
                group.setTotals(totals);
                group.setExpenseCategories(expenseCategories);
                group.setIncomeCategories(incomeCategories);
                groups.add(group);
            } while (cursor.moveToNext());

            cursor.close();
            return fillEmptyPeriodGroups(groups, period, lastDate.longValue(), firstDate.longValue());
        }

        PeriodGroup group = loadPeriodGroup(accountId, period, customStart, customEnd);
        if (group != null)
            groups.add(group);
        return groups;
    }

    /**
     * Makes the currency `index` the selected one among the four userCurrency slots, ids 1 to 4.
     * Slot 1 is never rewritten. When `index` is not already in slot 1 or 2 and `ignore` is false,
     * the currency moves into slot 2 and the slots after it shift down.
     */
    public void selectCurrency(int index, boolean ignore)
            throws StorageException {
        Preconditions.checkArgument(Tag.isValidIndex(index));

        ensureOpen();

        try {
            String currentTimestamp = clock.currentTimestamp();
            String where;
            database.beginTransaction();
            Cursor cursor = database.query("userCurrency",
                    new String[]{String.format("%s", new Object[]{"id"}),
                            String.format("%s", new Object[]{"currencyId"}),
                            String.format("%s", new Object[]{"selected"})},
                    String.format("%s >= 1 AND %s <= 4", new Object[]{
                            "id", "id"}), null, null, null, "id", null);
            if (cursor == null)
                throw new StorageException();

            // A value of 0 means the slot row, or a selected row, was not found.
            int one = 0, two = 0, three = 0, four = 0, selected = 0;
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                int currencyId = cursor.getInt(1);
                boolean isSelected = cursor.getInt(2) != 0;

                switch (id) {
                    case 1:
                        one = currencyId;
                        break;
                    case 2:
                        two = currencyId;
                        break;
                    case 3:
                        three = currencyId;
                        break;
                    case 4:
                        four = currencyId;
                        break;
                }

                if (isSelected)
                    selected = currencyId;
            }
            cursor.close();

            // All four slots and a selected currency must exist. Otherwise the transaction is
            // rolled back through the catch block.
            if ((one == 0 || selected == 0
                    || two == 0 || three == 0) || four == 0)
                throw new StorageException();

            // Reselecting the current currency writes nothing, but the change count is still
            // incremented.
            if (selected != index) {
                ContentValues values = new ContentValues(3);
                values.put("selected", 0);
                values.put("modificationDate", currentTimestamp);
                values.put("modified", 1);
                database.update("userCurrency", values,
                        String.format("%s=1", new Object[]{"selected"}), null);

                if (index == one) {
                    values = new ContentValues(3);
                    values.put("selected", 1);
                    values.put("modificationDate", currentTimestamp);
                    values.put("modified", 1);
                    database.update("userCurrency", values,
                            String.format("%s=1", new Object[]{"id"}), null);
                } else if (index == two) {
                    values = new ContentValues(3);
                    values.put("selected", 1);
                    values.put("modificationDate", currentTimestamp);
                    values.put("modified", 1);
                    database.update("userCurrency", values,
                            String.format("%s=2", new Object[]{"id"}), null);
                } else if (index == three) {
                    if (ignore) {
                        values = new ContentValues(3);
                        values.put("selected", 1);
                        values.put("modificationDate", currentTimestamp);
                        values.put("modified", 1);
                        database.update("userCurrency", values,
                                String.format("%s=3", new Object[]{"id"}), null);
                    } else {
                        // Slot 3 already holds `index`. Writing it to slot 2 and the old slot 2
                        // into slot 3 swaps the two.
                        values = new ContentValues(3);
                        values.put("currencyId", index);
                        values.put("selected", 1);
                        values.put("modificationDate", currentTimestamp);
                        values.put("modified", 1);
                        database.update("userCurrency", values,
                                String.format("%s=2", new Object[]{"id"}), null);

                        values = new ContentValues(3);
                        values.put("currencyId", two);
                        values.put("modificationDate", currentTimestamp);
                        values.put("modified", 1);
                        database.update("userCurrency", values,
                                String.format("%s=3", new Object[]{"id"}), null);
                    }
                } else if (index == four) {
                    if (ignore) {
                        values = new ContentValues(3);
                        values.put("selected", 1);
                        values.put("modificationDate", currentTimestamp);
                        values.put("modified", 1);
                        database.update("userCurrency", values,
                                String.format("%s=4", new Object[]{"id"}), null);
                    } else {
                        // Slot 4 already holds `index`. Slot 2 takes it, and the old slots 2 and 3
                        // shift to slots 3 and 4.
                        values = new ContentValues(4);
                        values.put("currencyId", index);
                        values.put("selected", 1);
                        values.put("modificationDate", currentTimestamp);
                        values.put("modified", 1);
                        database.update("userCurrency", values,
                                String.format("%s=2", new Object[]{"id"}), null);

                        values = new ContentValues(3);
                        values.put("currencyId", two);
                        values.put("modificationDate", currentTimestamp);
                        values.put("modified", 1);
                        database.update("userCurrency", values,
                                String.format("%s=3", new Object[]{"id"}), null);

                        values = new ContentValues(3);
                        values.put("currencyId", three);
                        values.put("modificationDate", currentTimestamp);
                        values.put("modified", 1);
                        database.update("userCurrency", values,
                                String.format("%s=4", new Object[]{"id"}), null);
                        values = new ContentValues(2);
                        values.put("modificationDate", currentTimestamp);
                        values.put("modified", 1);
                        where = null;
                        database.update("userCurrency", values, where, null);
                    }
                } else {
                    // `index` is in no slot. It enters slot 2, the old slots 2 and 3 shift down,
                    // and the old slot 4 currency is dropped.
                    values = new ContentValues(4);
                    values.put("currencyId", index);
                    values.put("selected", 1);
                    values.put("modificationDate", currentTimestamp);
                    values.put("modified", 1);
                    database.update("userCurrency", values,
                            String.format("%s=2", new Object[]{"id"}), null);

                    values = new ContentValues(3);
                    values.put("currencyId", two);
                    values.put("modificationDate", currentTimestamp);
                    values.put("modified", 1);
                    database.update("userCurrency", values,
                            String.format("%s=3", new Object[]{"id"}), null);

                    values = new ContentValues(3);
                    values.put("currencyId", three);
                    values.put("modificationDate", currentTimestamp);
                    values.put("modified", 1);
                    database.update("userCurrency", values,
                            String.format("%s=4", new Object[]{"id"}), null);


                    values = new ContentValues(2);
                    values.put("modificationDate", currentTimestamp);
                    values.put("modified", 1);
                    where = null;
                    database.update("userCurrency", values, where, null);

                }
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new StorageException();
        } finally {
            database.endTransaction();
        }

        incrementChangeCount();
    }

    /**
     * Loads every state-0 item of an account, or of all accounts when id is 0, with no category,
     * date or type filter.
     */
    public ArrayList<TransactionRecord> loadTransactions(long id, TransferFilter transferFilter) throws StorageException {
        return loadFilteredTransactions(id, null, null, null, null, transferFilter);
    }

    /**
     * Each null filter is left out of the WHERE clause. The date bounds are inclusive whole days,
     * compared as 'yyyy-MM-dd' text.
     */
    public ArrayList<TransactionRecord> loadFilteredTransactions(long accountId, Long categoryId, Long fromDate, Long toDate, Integer itemType, TransferFilter transferFilter) throws StorageException {
        ensureOpen();

        String format = "strftime('%Y-%m-%d'," + String.format("i.%s", new Object[]{"date"}) + ")";
        String fromDateStr = null, toDateStr = null;

        if (fromDate != null)
            fromDateStr = "'" + DateUtils.formatDateWithPattern(fromDate
                    .longValue(), "yyyy-MM-dd") + "'";
        if (toDate != null)
            toDateStr = "'" + DateUtils.formatDateWithPattern(toDate
                    .longValue(), "yyyy-MM-dd") + "'";

        // The LEFT OUTER JOINs keep items whose category, currency or account row is missing;
        // those columns then read as null.
        Cursor cursor = database.query(String.format(
                "%s As i LEFT OUTER JOIN %s AS c ON i.%s=c.%s LEFT OUTER JOIN %s AS cu ON i.%s=cu.%s LEFT OUTER JOIN %s AS ac ON i.%s=ac.%s", new Object[]{
                        "item", "category", "categoryId", "id", "currency", "currencyId", "id", "account", "accountId", "id"}), new String[]{
                String.format("i.%s", new Object[]{"id"}), String.format("i.%s", new Object[]{"categoryId"}), String.format(
                "c.%s", new Object[]{"name"}), String.format("c.%s", new Object[]{"image"}),
                String.format("i.%s", new Object[]{"transfer"}),
                String.format("i.%s", new Object[]{"amount"}), String.format("i.%s", new Object[]{"currencyId"}), String.format("i.%s", new Object[]{"appCurrencyRate"}), String.format("cu.%s", new Object[]{"code"}), String.format("cu.%s", new Object[]{"symbol"}), String.format("i.%s", new Object[]{"note"}), String
                .format("i.%s", new Object[]{"itemType"}), String.format("i.%s", new Object[]{"date"}), String.format("ac.%s", new Object[]{"name"}), String.format("ac.%s", new Object[]{"currencyId"}), String.format("i.%s", new Object[]{"accountCurrencyRatePrecision"}), String.format("i.%s", new Object[]{"accountCurrencyRate"})}, String
                .format("%s i.%s=%d %s %s %s %s", new Object[]{
                        (accountId != 0L) ? String.format("i.%s=%d AND", new Object[]{"accountId", Long.valueOf(accountId)}) : "", "state", Integer.valueOf(0), (categoryId != null) ? String
                        .format("AND i.%s=%d ", new Object[]{"categoryId", categoryId}) : "", (fromDateStr != null) ? String.format("AND %s>=%s ", new Object[]{format, fromDateStr}) : "", (toDateStr != null) ? String.format("AND %s<=%s ", new Object[]{format, toDateStr}) : "", (itemType != null) ? String.format(
                        "AND i.%s==%s ", new Object[]{"itemType", itemType}) : ""}), null, null, null,
                String.format("i.%s DESC", new Object[]{"date"}));

        if (cursor == null)
            throw new StorageException();

        ArrayList<TransactionRecord> transactions = new ArrayList<>();
        TransactionRecord transactionRecord;
        if (cursor.getCount() > 0) {
            transactions = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {

                Log.d("transfer", cursor.getFloat(14) + " " + cursor.getInt(15) + "  " + cursor.getInt(16));
                long transferId = cursor.getLong(4);

                // The transfer filter only applies to transfer rows. ONLY_INCOME drops transfer
                // rows with item type 0, and ONLY_EXPENSE drops those with item type 1.
                if (transferId != 0L) {
                    switch (transferFilter) {
                        case WITHOUT_TRANSFER:
                            continue;
                        case ONLY_INCOME:
                            if (cursor.getInt(11) == 0)
                                continue;
                            break;
                        case ONLY_EXPENSE:
                            if (cursor.getInt(11) == 1)
                                continue;
                            break;
                        default:
                            break;
                    }
                }


                long dateTime = DateUtils.parseDateTime(cursor.getString(12));
                float amount = cursor.getFloat(5);
                // Every item type other than 1 is shown negated. The zero check in the constructor
                // call turns -0.0 back into 0.
                if (cursor.getInt(11) != 1) amount *= -1;
                transactionRecord = new TransactionRecord(cursor.getLong(0),
                        cursor.getInt(11),
                        cursor.getLong(1),
                        cursor.getString(2),
                        cursor.isNull(3) ? 0 : cursor.getInt(3),
                        transferId,
                        amount == 0.0f?0:amount,
                        cursor.getInt(6),
                        cursor.getFloat(7),
                        cursor.getString(8),
                        cursor.getString(9),
                        cursor.getString(10),
                        dateTime,
                        cursor.getString(13),
                        cursor.getInt(14),
                        cursor.getFloat(15)
                );
                transactions.add(transactionRecord);


            }
        }
        cursor.close();

        // The final order is TransactionRecord's natural ordering, not the date DESC order from
        // the query.
        Collections.sort(transactions);

        return transactions;
    }

    /**
     * Listeners are called synchronously on the thread that made the change.
     */
    public interface ChangeListener {
        void onDatabaseUpdated(FinanceDatabase database, int itemId,
                               int categoryId, boolean updateAmounts);

        void onChanged(FinanceDatabase database);
    }
}
