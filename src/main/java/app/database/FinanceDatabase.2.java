package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import app.log.FileLogger;
import app.model.DatedAmount;
import app.model.Progress;
import app.model.Tag;
import app.model.Transaction;
import app.model.report.TransactionRecord;
import app.model.report.TransferFilter;
import app.util.Preconditions;
import com.alreren.spender.utils.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/** Local device database access and synchronization manager. */
public class FinanceDatabase {

    /**
     * Currency exchange rate with its time stamp and precision.
     */
    public class Conversion {

        /* Exchange rate */
        public final float rate;

        /* Exchange rate time stamp. */
        public final Date date;

        /* Exchange rate precision. */
        public final int precision;

        /**
         * Class constructor.
         *
         * @param rate Exchange rate.
         * @param date Exchange rate time stamp.
         * @param precision Exchange rate precision.
         */
        public Conversion(float rate, Date date, int precision) {
            // Precision is in minutes as produced by calculateRate. The rate is 0 when the source
            // rate is not above 1e-9, and the date is null only for equal currencies.
            this.rate = rate;
            this.date = date;
            this.precision = precision;
        }
    }

    class PeriodState {
        int index;
        int count;
        boolean closed;
        Date date;
        boolean modified;
    }

    /**
     * Class containing locally stored user's account data record.
     *
     */
    class AccountRecord {

        /** Global database identifier. */
        long globalId;

        String name;

        int currencyId;

        float amount;

        String note;

        float rate;

        long ownerId;

        /** Record modification time stamp. */
        Date modificationDate;

        boolean initial;

        int state;

        int sync;

        /** Local database identifier. */
        long id;

        public AccountRecord(long id) {
            this.id = id;
        }
    }

    /**
     * Class containing locally stored user's category data record.
     *
     */
    class CategoryRecord {

        long globalId;

        int itemType;

        String name;

        int image;

        float budget;

        long accountId;

        /** Record modification time stamp. */
        Date modificationDate;

        boolean initial;

        int state;

        int sync;

        /** Local database identifier. */
        long id;

        public CategoryRecord(long id) {
            this.id = id;
        }
    }

    DatabaseHelper clock;

    /** SQLite database to be accessed. */
    SQLiteDatabase database;

    boolean updating;

    boolean ready;

    boolean closing;

    Boolean budgetActivated;

    GregorianCalendar calendar;

    long lastId;

    final ArrayList<ChangeListener> listeners = new ArrayList<>(2);

    /** Exchange rate record of currency 143, always 1. */
    final DatedAmount appCurrency = new DatedAmount(143, 1, null);

    Context context;

    final Handler handler;

    /**
     * Sums the offsets of all available accounts converted to the application currency.
     *
     * @return Total offset in application currency.
     * @throws DatabaseException If database access error occurs.
     */
    public float getTotalOffsetInAppCurrency() throws DatabaseException {
        ensureOpen();
        // TOTAL yields 0.0 rather than NULL when no account has state 0, so an empty selection
        // sums to 0. Each offset is multiplied by its own appCurrencyRate before summing.
        Cursor cursor = database.query("account", new String[] { String.format(
                "TOTAL(%s*%s)", "offset", "appCurrencyRate") }, String.format(
                "%s=%d", "state", 0), null, null, null, null, null);
        if (cursor == null) {
            throw new DatabaseException();
        }
        float result = 0f;
        if (cursor.moveToNext()) {
            result = cursor.getFloat(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Checks whether the local device database has modified records not yet
     * updated on the external database.
     *
     * @return <code>true</code> if local device database contains modified
     *         records.
     * @throws DatabaseException If database access error occurs.
     */
    public boolean hasModifiedRecords() throws DatabaseException {
        ensureOpen();
        boolean result = false;
        // Tables are checked in turn. Category, account and item are each queried only while no
        // earlier table has shown a modified row.
        Cursor cursor = database.query("budget", new String[] { String.format(
                "COUNT(%s)", "id") }, String.format("%s=1", "modified"), null,
                null, null, null);
        if (cursor == null) {
            throw new DatabaseException();
        }
        if (cursor.moveToNext() && !cursor.isNull(0) && cursor.getLong(0) > 0) {
            result = true;
        }
        cursor.close();
        if (!result) {
            cursor = database.query("category", new String[] { String.format(
                    "COUNT(%s)", "id") }, String.format("%s=1", "modified"),
                    null, null, null, null);
            if (cursor == null) {
                throw new DatabaseException();
            }
            if (cursor.moveToNext() && !cursor.isNull(0)
                    && cursor.getLong(0) > 0) {
                result = true;
            }
            cursor.close();
            if (!result) {
                cursor = database.query("account", new String[] { String
                        .format("COUNT(%s)", "id") }, String.format(
                        "%s=1", "modified"), null, null, null, null);
                if (cursor == null) {
                    throw new DatabaseException();
                }
                if (cursor.moveToNext() && !cursor.isNull(0)
                        && cursor.getLong(0) > 0) {
                    result = true;
                }
                cursor.close();
                if (!result) {
                    cursor = database.query("item", new String[] { String
                            .format("COUNT(%s)", "id") }, String.format(
                            "%s=1", "modified"), null, null, null, null);
                    if (cursor == null) {
                        throw new DatabaseException();
                    }
                    if (cursor.moveToNext() && !cursor.isNull(0)
                            && cursor.getLong(0) > 0) {
                        result = true;
                    }
                    cursor.close();
                    cursor = database.query("userCurrency", new String[] { String
                            .format("COUNT(%s)", "id") }, String.format(
                            "%s=1", "modified"), null, null, null, null);
                    if (cursor == null) {
                        throw new DatabaseException();
                    }
                    if (cursor.moveToNext() && !cursor.isNull(0)
                            && cursor.getInt(0) > 0) {
                        result = true;
                    }
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Checks whether the month table contains any records.
     *
     * @return <code>true</code> if database contains records.
     * @throws DatabaseException If database access error occurs.
     */
    boolean hasMonthRecords() throws DatabaseException {
        ensureOpen();
        boolean result = false;
        Cursor cursor = database.query("month", new String[] { "COUNT(*)" },
                null, null, null, null, null, null);
        if (cursor == null) {
            throw new DatabaseException();
        }
        if (cursor.moveToNext() && !cursor.isNull(0) && cursor.getInt(0) > 0) {
            result = true;
        }
        cursor.close();
        return result;
    }

    /**
     * Updates exchange rates of all accounts with unknown exchange rate.
     *
     * @throws DatabaseException If database access error occurs.
     */
    void refreshSelection() throws DatabaseException {
        ensureOpen();
        // This selects accounts whose rate is 0 and whose rate date is NULL, and gives each a rate
        // as of now. An account in the application currency gets rate 1 with a NULL date, so it no
        // longer matches this filter.
        Cursor cursor = database.query("account", new String[] { "id",
                "currencyId" }, String.format("%s=%d AND %s is NULL",
                "appCurrencyRate", 0, "appCurrencyRateDate"), null, null,
                null, null, null);
        if (cursor == null) {
            throw new DatabaseException();
        }
        class AccountPattern {
            long id;
            int currencyId;
        }
        ArrayList<AccountPattern> accountPatterns = null;
        // With no matching rows the list stays null and the default currency is never looked up.
        if (cursor.getCount() > 0) {
            accountPatterns = new ArrayList<AccountPattern>(cursor.getCount());
            while (cursor.moveToNext()) {
                AccountPattern accountPattern = new AccountPattern();
                accountPattern.id = cursor.getLong(0);
                accountPattern.currencyId = cursor.getInt(1);
                accountPatterns.add(accountPattern);
            }
        }
        cursor.close();
        if (accountPatterns != null) {

            int iAppCurrencyId = getDefaultCurrencyId();
            Date date = new Date();
            for (AccountPattern pattern : accountPatterns) {
                Conversion conversion = calculateRate(pattern.currencyId,
                        iAppCurrencyId, date);
                ContentValues values = new ContentValues(5);
                values.put("appCurrencyRate", conversion.rate);
                values.put("appCurrencyRateDate", conversion.date != null ? getDateFormat()
                        .format(conversion.date) : null);
                // Setting modified to 1 with a fresh timestamp makes hasModifiedRecords report the
                // account.
                values.put("modificationDate", clock.currentTimestamp());
                values.put("modified", 1);
                database.update("account", values, String.format("%s=%d", "id",
                        pattern.id), null);
            }
        }
    }

    /**
     * Resets the application currency rates of accounts not linked to the current user:
     * accounts in the application currency get rate 1, the others are recalculated.
     *
     * @throws DatabaseException If database access error occurs.
     */
    void resetAccountRates() throws DatabaseException {
        ensureOpen();
        int defaultCurrencyId = getDefaultCurrencyId();
        long accountId = getUserId();

        ContentValues values = new ContentValues(4);
        values.put("appCurrencyRate", 1);
        values.put("appCurrencyRateDate", (String) null);
        values.put("modificationDate", clock.currentTimestamp());
        values.put("modified", 1);
        // First pass: accounts already in the application currency that have no userAccount link
        // for the current user get rate 1 and no rate date.
        database.update("account", values, String.format(
                "%s.%s=%d AND NOT EXISTS (SELECT ui.%s FROM %s AS ui WHERE "
                        + "ui.%s=%d AND ui.%s=%s.%s)", "account", "currencyId",
                defaultCurrencyId, "accountId", "userAccount", "userId", accountId,
                "accountId", "account", "id"), null);

        // Second pass: the outer join leaves ui.globalId NULL for accounts with no link for this
        // user, or with a link whose globalId is NULL. Those outside the application currency are
        // recalculated as of now.
        Cursor cursor = database.query(String.format(
                "%s AS i LEFT OUTER JOIN %s AS ui ON ui.%s=%d AND i.%s=ui."
                        + "%s", "account", "userAccount", "userId", accountId, "id",
                "accountId"), new String[] { String.format("i.%s", "id"),
                        String.format("i.%s", "currencyId") }, String.format(
                        "ui.%s IS NULL AND i.%s!=%d", "globalId", "currencyId",
                        defaultCurrencyId), null, null, null, "id", null);
        if (cursor == null) {
            throw new DatabaseException();
        }
        class AccountPattern {
            long id;
            int currencyId;
        }
        // All rows are read and the cursor closed before any update is issued.
        ArrayList<AccountPattern> accountPatterns = new ArrayList<AccountPattern>(
                cursor.getCount());
        while (cursor.moveToNext()) {
            AccountPattern accountPattern = new AccountPattern();
            accountPattern.id = cursor.getLong(0);
            accountPattern.currencyId = cursor.getInt(1);
            accountPatterns.add(accountPattern);
        }
        cursor.close();
        Date date = new Date();
        for (AccountPattern accountPattern : accountPatterns) {
            Conversion conversion = calculateRate(accountPattern.currencyId,
                    defaultCurrencyId, date);

            values = new ContentValues(4);
            values.put("appCurrencyRate", conversion.rate);
            values.put("appCurrencyRateDate", conversion.date != null ? getDateFormat()
                    .format(conversion.date) : null);
            values.put("modificationDate", clock.currentTimestamp());
            values.put("modified", 1);
            // Each update must touch exactly one row; any other count ends the method with
            // DatabaseException.
            if (database.update("account", values, String.format("%s=%d",
                    "id", accountPattern.id), null) != 1) {
                throw new DatabaseException();
            }
        }
    }

    /**
     * Resets the application currency rates of items not linked to the current user:
     * items in the application currency get rate 1, the others are recalculated
     * as of the item date.
     *
     * @throws DatabaseException If database access error occurs.
     */
    void resetItemRates() throws DatabaseException {
        ensureOpen();
        int defaultCurrencyId = getDefaultCurrencyId();
        long accountId = getUserId();

        ContentValues values = new ContentValues(4);
        values.put("appCurrencyRate", 1);
        values.put("appCurrencyRatePrecision", 0);
        values.put("modificationDate", clock.currentTimestamp());
        values.put("modified", 1);
        // This follows the same two passes as resetAccountRates, but items store a rate precision
        // instead of a rate date.
        database.update("item", values, String.format(
                "%s.%s=%d AND NOT EXISTS (SELECT ui.%s FROM %s AS ui WHERE "
                        + "ui.%s=%d AND ui.%s=%s.%s)", "item", "currencyId",
                        defaultCurrencyId, "itemId", "userItem", "userId", accountId,
                        "itemId", "item", "id"), null);

        Cursor cursor = database.query(String.format(
                "%s AS i LEFT OUTER JOIN %s AS ui ON ui.%s=%d AND i.%s=ui."
                        + "%s", "item", "userItem", "userId", accountId, "id",
                        "itemId"), new String[] { String.format("i.%s", "id"),
                        String.format("i.%s", "currencyId"),
                        String.format("i.%s", "date") }, String.format(
                                "ui.%s IS NULL AND i.%s!=%d", "globalId", "currencyId",
                                defaultCurrencyId), null, null, null, "id", null);
        if (cursor == null) {
            throw new DatabaseException();
        }
        class ItemPattern {
            long id;
            int currencyId;
            Date date;
        }
        ArrayList<ItemPattern> itemPatterns = new ArrayList<ItemPattern>(
                cursor.getCount());
        try {
            while (cursor.moveToNext()) {
                ItemPattern itemPattern = new ItemPattern();
                itemPattern.id = cursor.getLong(0);
                itemPattern.currencyId = cursor.getInt(1);
                // A date that getDateFormat() cannot parse is logged and ends the method with
                // DatabaseException. The first-pass update has already run by then, but no item
                // has been recalculated yet.
                itemPattern.date = getDateFormat().parse(cursor.getString(2));
                itemPatterns.add(itemPattern);
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            cursor.close();
        }
        for (ItemPattern itemPattern : itemPatterns) {
            // Each item's rate is calculated as of the item's own date, so its precision measures
            // the gap to that date.
            Conversion conversion = calculateRate(itemPattern.currencyId,
                    defaultCurrencyId, itemPattern.date);

            values = new ContentValues(4);
            values.put("appCurrencyRate", conversion.rate);
            values.put("appCurrencyRatePrecision", conversion.precision);
            values.put("modificationDate", clock.currentTimestamp());
            values.put("modified", 1);
            if (database.update("item", values, String.format("%s=%d", "id",
                    itemPattern.id), null) != 1) {
                throw new DatabaseException();
            }
        }
    }

    /**
     * Recalculates the exchange rates of items whose rate precision equals 527040000.
     *
     * @throws DatabaseException If database access error occurs.
     */
    void refreshTotals() throws DatabaseException {
        ensureOpen();
        // Only items whose precision equals 527040000 are recomputed, each as of its own date. The
        // new precision overwrites that value, so an item is selected again only if calculateRate
        // returns the same number.
        Cursor cursor = database.query("item", new String[] { "id",
                "currencyId", "date" }, String.format("%s=%d",
                        "appCurrencyRatePrecision", 527040000), null, null, null,
                        null, null);
        if (cursor == null) {
            throw new DatabaseException();
        }
        class ItemPattern {
            long id;
            int currencyId;
            Date date;
        }
        ArrayList<ItemPattern> itemPatterns = null;
        try {
            if (cursor.getCount() > 0) {
                itemPatterns = new ArrayList<ItemPattern>(cursor.getCount());
                while (cursor.moveToNext()) {
                    ItemPattern itemPattern = new ItemPattern();
                    itemPattern.id = cursor.getLong(0);
                    itemPattern.currencyId = cursor.getInt(1);
                    itemPattern.date = getDateFormat().parse(cursor.getString(2));
                    itemPatterns.add(itemPattern);
                }
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            cursor.close();
        }
        if (itemPatterns != null) {
            int iAppCurrencyId = getDefaultCurrencyId();
            for (ItemPattern transactionPattern : itemPatterns) {
                Conversion conversion = calculateRate(
                        transactionPattern.currencyId, iAppCurrencyId,
                        transactionPattern.date);
                ContentValues values = new ContentValues(4);
                values.put("appCurrencyRate", conversion.rate);
                values.put("appCurrencyRatePrecision",
                        conversion.precision);
                values.put("modificationDate", clock.currentTimestamp());
                values.put("modified", 1);
                database.update("item", values, String.format("%s=%d", "id",
                        transactionPattern.id), null);
            }
        }
    }

    /**
     * Updates the exchange rates of the accounts when a rate closer to the
     * current time is available.
     *
     * @throws DatabaseException If database access error occurs.
     */
    public void updateUserItemRates() throws DatabaseException {
        ensureOpen();
        ArrayList<Transaction> accounts = getAccounts();
        if (accounts != null) {
            int iAppCurrencyId = getDefaultCurrencyId();
            Date date = new Date();
            for (Transaction transaction : accounts) {
                try {
                    // Accounts without a rate date are skipped. A DatabaseException for one
                    // account is logged, and the loop moves on to the next.
                    if (transaction.getRateDate() != null) {
                        Conversion conversion = calculateRate(transaction.getCurrencyId(),
                                iAppCurrencyId, date);
                        // The new rate is taken when the conversion has no date (equal currencies)
                        // or when its gap to now, in whole seconds, is smaller than the stored
                        // rate date's gap.
                        if (conversion.date == null
                                || Math.abs(TimeUnit.MILLISECONDS.toSeconds(date.getTime()
                                - conversion.date.getTime())) < Math
                                .abs(TimeUnit.MILLISECONDS.toSeconds(date
                                        .getTime()
                                        - transaction.getRateDate()
                                        .getTime()))) {
                            transaction.setRate(conversion.rate);
                            transaction.setRateDate(conversion.date);
                            if (transaction.getId() != 0) {
                                deleteAccount(transaction);
                            }
                        }
                    }
                } catch (DatabaseException exception) {
                    FileLogger.logException(exception);
                }
            }
        }
    }

    /**
     * Calculates the larger of the distances from the main moment to the two other moments.
     *
     * @param mainDate Primary moment in time for which the difference is calculated.
     * @param date1 Secondary moment in time, may be null.
     * @param date2 Second secondary moment in time, may be null.
     * @return The maximum time difference in minutes.
     */
    int getMaxMinuteDifference(Date mainDate, Date date1, Date date2) {
        // A null date contributes 0, so the result is 0 when both are null. Minutes are cast to
        // int, which stays exact for gaps of up to about 4,000 years.
        return (int) Math.max(date1 != null ? TimeUnit.MILLISECONDS.toMinutes(Math
                .abs(mainDate.getTime() - date1.getTime())) : 0L,
                date2 != null ? TimeUnit.MILLISECONDS.toMinutes(Math.abs(mainDate
                        .getTime() - date2.getTime())) : 0L);
    }

    /**
     * Retrieves local device database identifier of a given user's account.
     *
     * @param global Global database identifier of the account.
     * @param accountEmail Local identifier of the user.
     * @return Local account identifier, or 0 if not found.
     * @throws DatabaseException If database access error occurs.
     */
    long findUserAccountId(long global, long accountEmail) throws DatabaseException {
        Preconditions.checkId(global);
        Preconditions.checkId(accountEmail);
        ensureOpen();
        long accountId = 0L;
        Cursor cursor = database.query("userAccount",
                new String[] { "accountId" }, String.format(
                        "%s=%d AND %s=%d", "userId", accountEmail,
                        "globalId", global), null, null, null, null, null);
        if (cursor == null) {
            throw new DatabaseException();
        }
        // The result is 0 when the user has no link for that global id. If there are several
        // links, the first row returned wins.
        if (cursor.moveToNext()) {
            accountId = cursor.getLong(0);
        }
        cursor.close();
        return accountId;
    }

    /**
     * Adds a user with the given email to the local device database.
     *
     * @param email User's email.
     * @return Identifier of the new user record.
     * @throws DatabaseException If database access error occurs.
     */
    long findCategoryId(String email) throws DatabaseException {
        Preconditions.checkNotNull(email);
        ensureOpen();
        ContentValues values = new ContentValues(1);
        values.put("email", email);
        // An insert failure returns -1 and becomes DatabaseException, so any returned value is a
        // new row id.
        long userId = database.insert("user", null, values);
        if (userId == -1) {
            throw new DatabaseException();
        }
        return userId;
    }


    /**
     * Calculates exchange rate between two given currencies as of the given
     * date and time.
     *
     * @param fromCurrencyId Identifier of the currency to convert from.
     * @param toCurrencyId Identifier of the currency to convert to.
     * @param date Time stamp to calculate exchange rate as of.
     * @return Currency exchange rate.
     * @throws DatabaseException If database access error occurs.
     */
    public Conversion calculateRate(int fromCurrencyId,
            int toCurrencyId, Date date) throws DatabaseException {
        Preconditions.checkArgument(Tag.isValidIndex(fromCurrencyId));
        Preconditions.checkArgument(Tag.isValidIndex(toCurrencyId));
        Preconditions.checkNotNull(date);
        Conversion result;
        if (fromCurrencyId != toCurrencyId) {
            DatedAmount rate1 = getCurrencyRate(fromCurrencyId);
            DatedAmount rate2 = getCurrencyRate(toCurrencyId);
            float exchangeRate = 0f;
            // The rate is rate2 / rate1; with rate1 = 2 and rate2 = 5 the result is 2.5. A source
            // rate at or below 1e-9 is never divided by, so the rate stays 0 rather than becoming
            // infinite or NaN.
            if (rate1.amount > 1e-9f) {
                exchangeRate = rate2.amount / rate1.amount;
            }
            // Precision is the larger gap in minutes between the requested date and either latest
            // rate's time stamp, and a null stamp counts as 0. For example, a rate three days old
            // (4320) and one two hours old (120) give 4320.
            int precision = getMaxMinuteDifference(date, rate2.date,
                    rate1.date);
            // Stored rates nearest to the requested date are looked up only when that gap exceeds
            // one day (1440 minutes). They replace the latest rates only if both exist and their
            // gap is strictly smaller, so a tie keeps the latest rates.
            if (precision > TimeUnit.DAYS.toMinutes(1)) {
                DatedAmount exchangeRate1 = findCurrencyRate(fromCurrencyId,
                        date);
                DatedAmount exchangeRate2 = findCurrencyRate(toCurrencyId, date);
                if (exchangeRate2 != null && exchangeRate1 != null) {
                    float historicalRate = 0f;
                    if (exchangeRate1.amount > 1e-9f) {
                        historicalRate = exchangeRate2.amount
                                / exchangeRate1.amount;
                    }
                    int historicalPrecision = getMaxMinuteDifference(date,
                            exchangeRate2.date, exchangeRate1.date);
                    if (historicalPrecision < precision) {
                        exchangeRate = historicalRate;
                        precision = historicalPrecision;
                    }
                }
            }
            // The returned date is the requested date, not the time stamp of either rate.
            result = new Conversion(exchangeRate, date, precision);
        } else {
            // For equal currencies the result is rate 1, no date and precision 0, and the database
            // is not touched. Callers that store conversion.date write NULL in this case.
            result = new Conversion(1, null, 0);
        }
        Preconditions.checkNotNull(result);
        return result;
    }

    /**
     * Returns a locally stored account with a given local or global identifier.
     *
     * @param local Account's identifier in the local device database.
     * @param global Account's identifier in the database.
     * @param loadZero <code>true</code> if the initial account may also be matched.
     * @param userId Identifier of the user in local device database.
     * @return Locally stored account record.
     * @throws DatabaseException If database access error occurs.
     */
    AccountRecord findAccountRecord(long local, long global,
            boolean loadZero, long userId) throws DatabaseException {
        // At least one identifier must be non-zero. A row matches through the user's link by
        // global id, by local id, or, with loadZero, as the initial account. There is no ORDER BY,
        // so which of several matches is returned is unspecified.
        Preconditions.checkArgument(local != 0L || global != 0L);
        Preconditions.checkId(userId);
        ensureOpen();
        AccountRecord result = null;
        Cursor cursor = database.query(String.format(
                "%s AS a LEFT OUTER JOIN %s AS ua ON ua.%s=%d AND a.%s=ua."
                        + "%s", "account", "userAccount", "userId", userId, "id",
                "accountId"), new String[] { String.format("a.%s", "id"),
                        String.format("ua.%s", "globalId"),
                        String.format("a.%s", "modificationDate") },
                        String.format("ua.%s=%d OR a.%s=%d %s", "globalId",
                                global, "id", local, loadZero
                                ? String.format("OR a.%s=%d", "initial", 1)
                                        : ""), null, null, null, null);
        if (cursor == null) {
            throw new DatabaseException();
        }
        try {
            if (cursor.moveToNext()) {
                result = new AccountRecord(cursor.getLong(0));
                // Only id, globalId and modificationDate are filled, and globalId is 0 when the
                // account has no link for this user. All other fields keep their Java defaults.
                result.globalId = (cursor.isNull(1) ? 0L
                        : cursor.getLong(1));
                result.modificationDate = getDateFormat().parse(cursor.getString(2));
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns a locally stored category with a given local or global identifier.
     *
     * @param local Category's identifier in the local device database.
     * @param global Category's identifier in the database.
     * @param userId Identifier of the user in local device database.
     * @return Locally stored category record.
     * @throws DatabaseException If database access error occurs.
     */
    CategoryRecord findCategoryRecord(long local, long global, long userId)
            throws DatabaseException {
        // At least one identifier must be non-zero. When several rows match, which one is returned
        // is unspecified.
        Preconditions.checkArgument(local != 0L || global != 0L);
        Preconditions.checkId(userId);
        ensureOpen();
        CategoryRecord result = null;
        Cursor cursor = database.query(String.format(
                "%s AS c LEFT OUTER JOIN %s AS uc ON uc.%s=%d AND c.%s=uc."
                        + "%s", "category", "userCategory", "userId", userId, "id",
                "categoryId"), new String[] { String.format("c.%s", "id"),
                        String.format("uc.%s", "categoryId"),
                        String.format("c.%s", "modificationDate") },
                        String.format("uc.%s=%d OR c.%s=%d", "globalId", global,
                                "id", local), null, null, null, null);
        if (cursor == null) {
            throw new DatabaseException();
        }
        try {
            if (cursor.moveToNext()) {
                result = new CategoryRecord(cursor.getLong(0));
                result.globalId = cursor.getLong(1);
                result.modificationDate = getDateFormat().parse(cursor.getString(2));
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the stored exchange rate of the selected currency nearest to the given date.
     *
     * @param currencyId Currency identifier.
     * @param date Time stamp the exchange rate is looked up for.
     * @return Currency exchange rate, or null if none is stored.
     * @throws DatabaseException If database access error occurs.
     */
    public DatedAmount findCurrencyRate(int currencyId, Date date)
            throws DatabaseException {
        Preconditions.checkArgument(Tag.isValidIndex(currencyId));
        Preconditions.checkNotNull(date);
        // Currency 143 is answered from the fixed in-memory record before the database is opened.
        // Its date is null, so in calculateRate it adds no gap to the precision.
        if (currencyId == 143) {
            return appCurrency;
        }
        ensureOpen();
        DatedAmount result = null;
        // Rows are ordered by the absolute difference in Unix seconds from SQLite's
        // strftime('%s'), so stored rateDate values and getDateFormat() output must be in a form
        // strftime parses. A row it cannot parse yields NULL, which sorts first in ascending
        // order. The outer String.format puts "%s" back as a literal, and limit 1 keeps only the
        // nearest row.
        Cursor cursor = database.query("currencyRate", new String[] {
                "currencyId", "rate", "rateDate" }, String.format("%s=%d",
                        "currencyId", currencyId), null, null, null,
                        String.format(
                                "ABS( strftime(\"%s\", %s) - strftime(\"%s\", '%s') "
                                        + ") ASC", "%s", "rateDate",
                                        "%s", getDateFormat().format(date)),
                                        String.format("1"));
        if (cursor == null) {
            throw new DatabaseException();
        }
        try {
            if (cursor.moveToNext()) {
                Date rateDate = getDateFormat()
                        .parse(cursor.getString(2));
                result = new DatedAmount(cursor.getInt(0),
                        cursor.getFloat(1), rateDate);
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns user's income and expenses in categories over the last day.
     *
     *
     * @return User's income and spending in categories within last day.
     * @throws DatabaseException If database access error occurs.
     */
    public ArrayList<TransactionRecord> getDayCategories(
            int selectedAccountId, TransferFilter transferFilter) throws DatabaseException {
        // The window reaches one calendar day back from now. Calendar.add keeps the wall-clock
        // time, so across a daylight-saving change the window spans 23 or 25 hours.
        Calendar calendar = DateUtils.getDefaultCalendar();
        long endTime = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        return loadPeriodReports(0L, null, calendar.getTimeInMillis(),
                endTime, selectedAccountId, transferFilter);
    }

    /**
     * Reads category totals for the selected month.
     *
     * @param accountId Account identifier, or 0 for all accounts.
     * @param monthId Month index.
     * @param globalCategoryType Category item type, 0 or 1.
     * @return The list of total budget and expenditure amounts per category
     *         for the selected month.
     * @throws DatabaseException If database access error occurs.
     */
    public ArrayList<Progress> getCategoryTotals(long accountId,
            int monthId, int globalCategoryType) throws DatabaseException {
        Preconditions.checkArgument(globalCategoryType == 0
                || globalCategoryType == 1);
        ensureOpen();
        // With an account, totals use accountCurrencyRate and that account's currency; with
        // accountId 0 they use appCurrencyRate and the default currency. The currency chosen here
        // must stay paired with the rate column chosen in the query.
        Tag currency = accountId != 0
                ? getCurrency(getAccount(accountId).getCurrencyId())
                        : getDefaultCurrency();
        // The month, state and optional account filters sit in the ON clause of the outer join. A
        // budgeted category with no matching items therefore still yields a row with TOTAL 0.0
        // instead of dropping out. Only categories of the requested type with state 0 and a
        // positive budget are listed, grouped and ordered by id.
        Cursor cursor = database.query(String.format("%s AS c LEFT OUTER JOIN %s AS i ON "
                + "c.%s=i.%s  %s  i.%s=%d AND i.%s=%d", "category", "item", "id",
                "categoryId", accountId != 0 ? String.format(" AND i.%s=%d AND ",
                        "accountId", accountId) : " AND ", "monthIndex", monthId, "state", 0),
                        new String[] { String.format("c.%s", "id"),
                                String.format("c.%s", "name"),
                                String.format("c.%s", "image"),
                                String.format("c.%s", "budget"),
                                String.format("TOTAL(i.%s * i.%s) ", "amount",
                                        accountId != 0 ? "accountCurrencyRate"
                                                : "appCurrencyRate") },
                                                String.format(" c.%s=%d AND c.%s=%d AND c.%s>0",
                                                        "itemType", globalCategoryType, "state", 0, "budget"), null,
                                                        String.format("c.%s", "id"), null, String.format("c.%s", "id"),
                                                        null);
        if (cursor == null) {
            throw new DatabaseException();
        }
        ArrayList<Progress> categoryTotals = new ArrayList<Progress>();
        if (cursor.getCount() > 0) {
            Log.d("monthCategories", "" + (cursor.getCount()));
            while (cursor.moveToNext()) {
                float totalAmount = cursor.getFloat(4);
                // Type 0 totals are negated, so a summed -40 is reported as 40. Type 1 totals keep
                // their sign.
                if (globalCategoryType != 1) {
                    totalAmount = -totalAmount;
                }
                categoryTotals.add(new Progress(
                        cursor.getLong(0), globalCategoryType, cursor.getString(1),
                        cursor.getInt(2), cursor.getFloat(3), totalAmount, currency.code,
                        currency.symbol));
            }
        }
        cursor.close();
        return categoryTotals;
    }
}
