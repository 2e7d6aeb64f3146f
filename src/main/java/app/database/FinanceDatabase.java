/*
 * Stores and queries a personal finance ledger in an on-device SQLite database: accounts with
 * balances, income and expense items, transfers between accounts, categories, up to four user
 * currencies, exchange rates, a budget switch and a cache of monthly totals. Nearly every public
 * method calls ensureOpen first. That call checks the calling thread, opens the database through
 * DatabaseHelper on first use, seeds default categories into a new file and reports schema
 * upgrades to listeners. Writes stamp modificationDate and set modified=1, delete softly by
 * setting state to 1, and raise changeCount once their transaction commits. The import methods
 * merge JSON from a remote copy record by record, keeping whichever side has the later
 * modification date, and the export methods emit the rows still marked modified. Only the main
 * thread may use the instance, unless a worker thread has been bound through the handler by one of
 * the blocking currency-change methods.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import app.log.FileLogger;
import app.model.Category;
import app.model.DatedAmount;
import app.model.DatedCount;
import app.model.Label;
import app.model.Progress;
import app.model.Schedule;
import app.model.Tag;
import app.model.TagGroup;
import app.model.TrackedEntry;
import app.model.Transaction;
import app.model.report.CategorySummary;
import app.model.report.PeriodGroup;
import app.model.report.PeriodTotals;
import app.model.report.StatisticPeriod;
import app.model.report.TransactionRecord;
import app.model.report.TransferFilter;
import app.util.Preconditions;
import com.alreren.spender.R;
import com.alreren.spender.utils.DateUtils;
import com.alreren.spender.utils.InputValidator;
import com.alreren.spender.utils.ThreadGuard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls are not synchronized. checkThread, run from ensureOpen, keeps them on a single thread at a
 * time, and the shared calendar and date formatter depend on that.
 */
public class FinanceDatabase {

    /**
     * Callbacks registered through addListener. Both kinds are delivered over a clone of the
     * listener list, so a listener may add or remove listeners during its callback without
     * disturbing the loop.
     */
    public interface ChangeListener {
        /**
         * Sent from ensureOpen when the helper reports an upgrade. newVersion is always the
         * literal 5 passed there, and the last argument carries helper.isUpgradeComplete().
         */
        void onDatabaseUpdated(FinanceDatabase fd, int oldVersion, int newVersion, boolean upgradeDatabase);
        /**
         * Delivered by notifyListeners, which clearPending posts to the handler after each
         * blocking currency change.
         */
        void onChanged(FinanceDatabase fd);
    }

    /**
     * Result of calculateRate. rate is the target rate divided by the source rate, and callers
     * multiply amounts by it. date is the moment the caller asked about, or null when both
     * currencies are the same.
     */
    public class Conversion {
        public final float rate;
        public final Date date;
        /**
         * Minutes: the larger gap between the requested moment and the rate dates used, as
         * produced by getMaxMinuteDifference; 0 for identical currencies.
         */
        public final int precision;

        public Conversion(float rate, Date date, int precision) {
            this.rate = rate;
            this.date = date;
            this.precision = precision;
        }
    }

    /**
     * In-memory copy of the single budget row with id 1. active mirrors activated, date mirrors
     * modificationDate and pending mirrors modified. getBudget fills it and updateBudget writes it
     * back.
     */
    class BudgetRecord {
        public boolean active;
        public Date date;
        public boolean pending;
    }
    
    /**
     * Working copy of an account used by the sync import. flags tells saveAccount what to write. 6
     * rewrites the row and also its user link, because bit 2 is set in 6, while 2 writes only the
     * link to the global id.
     */
    class AccountRecord {
        long id;
        long globalId;
        String name;
        int currencyId;
        float appCurrencyRate;
        String appCurrencyRateDate;
        float offset;
        Date modificationDate;
        boolean modified;
        long sequence;
        int flags;
        int state;
        
        public AccountRecord(long id) {
            this.id = id;
        }
    }

	/**
	 * Working copy of a category during import. Its flags follow the same 6/2 scheme as
	 * AccountRecord and are acted on by saveCategory.
	 */
	class CategoryRecord {
		long globalId;
		int flags;
		int state;
		long id;
		int itemType;
		String name;
		int image;
		float budget;
		long sequence;
		Date modificationDate;
		boolean modified;

		public CategoryRecord(long id) {
			this.id = id;
		}
	}
    /**
     * Working copy of an item during import. accountId keeps the account the stored row had when
     * findItemRecord loaded it, while accountId2 receives the incoming account. That lets
     * importItems recompute the balances of both accounts when an item changes account.
     */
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

    /**
     * One userCurrency row. id is the slot number, which validateCurrencies requires to run 1, 2,
     * 3, 4 without gaps; currencyId points into the currency table.
     */
    class UserCurrencyRecord {
        int id;
        int currencyId;
        boolean selected;
        Date modificationDate;
        boolean modified;
    }

    /**
     * Needed to build DatabaseHelper and, in seedCategories, to read localized category names from
     * resources.
     */
    Context context = null;

    /**
     * Created lazily by ensureOpen. close releases it and sets it to null, so the next ensureOpen
     * builds a fresh helper.
     */
    DatabaseHelper helper = null;
    /**
     * Null until ensureOpen succeeds, and null again after close. Package methods such as
     * deleteMonths and deleteUnusedItems use it directly and expect a caller to have opened it.
     */
    SQLiteDatabase database = null;
    /**
     * Shared scratch calendar in the helper's UTC zone, handed out by getCalendar. Callers call
     * setTime before each read, so every month and day index computed from it is a UTC value.
     */
    GregorianCalendar calendar;
    /**
     * Lazily created yyyy-MM-dd HH:mm:ss formatter in UTC, used for every stored date string.
     * SimpleDateFormat keeps internal state, so sharing it relies on the single-thread rule that
     * checkThread enforces.
     */
    SimpleDateFormat dateFormat = null;
    boolean seeded;
    boolean upgraded;
    /**
     * Copied from the helper on each successful open. created is what isNewlyCreated reports.
     */
    boolean created;
    /**
     * An android.os.Handler made by its no-argument constructor, so it posts to the looper of the
     * thread that built this object. bindThread, the listener notice from clearPending and
     * off-main upgrade notices all run there.
     */
    final Handler handler;

    /**
     * Cache for getCurrencies and assigned only there. A query with no rows leaves it null, so the
     * next call queries again.
     */
    ArrayList<TagGroup> currencies = null;
    /**
     * Tri-state cache where null means not yet read. isBudgetActivated fills it, and updateBudget
     * and setBudgetActivated overwrite it whenever they write the row.
     */
    Boolean budgetActivated = null;
    /**
     * Id of the worker thread currently allowed to use the instance, or 0 when none is bound and
     * only the main thread may use it (checkThread).
     */
    long boundThreadId;
    /**
     * Starts at 1 and only grows, one step per incrementChangeCount. A caller can store
     * getChangeCount and compare later to learn whether anything was written in between.
     */
    int changeCount = 1;
    /**
     * Filled by addListener. Duplicates are allowed, and removeListener removes only the first
     * match.
     */
    final ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>(2);
    /**
     * Fixed rate 1.0 with no date. getCurrencyRate and findCurrencyRate return it for currency id
     * 143 without a query, so that currency always contributes 1.0 to calculateRate's ratio.
     */
    final DatedAmount appCurrency = new DatedAmount(143, 1.0f, null);

    /**
     * Does no database work; the first ensureOpen opens the file. It must run on a thread with a
     * Looper, because the Handler is created here.
     */
    public FinanceDatabase(Context context) {
        this.context = context;
        handler = new Handler();
    }


    /**
     * MIN over live items (state 0) always yields one row, and it is NULL when there are none,
     * which becomes a null return. DateUtils.parseDateTime turns the stored datetime string into
     * epoch milliseconds.
     */
    private Long getFirstItemDate() throws DatabaseException {
        ensureOpen();

        Cursor c = database.query(
                "item",
                new String[]{
                        String.format("MIN(%s)", "date")
                },
                String.format("%s=%d", "state", 0),
                null,
                null,
                null,
                null
        );

        if (!c.moveToFirst() || c.getString(0) == null) {
            c.close();
            return null;
        }

        long date = DateUtils.parseDateTime(c.getString(0));

        c.close();

        return date;
    }

    /**
     * Counterpart of getFirstItemDate using MAX: the latest live item date, or null when no live
     * item exists.
     */
    private Long getLastItemDate() throws DatabaseException {
        ensureOpen();

        Cursor c = database.query(
                "item",
                new String[]{
                        String.format("MAX(%s)", "date")
                },
                String.format("%s=%d", "state", 0),
                null,
                null,
                null,
                null
        );

        if (c.moveToFirst() && c.getString(0) != null) {
            long date = DateUtils.parseDateTime(c.getString(0));

            c.close();

            return date;
        }

        c.close();

        return null;
    }

    /**
     * Totals one date range for buildReport. Dates are compared as yyyy-MM-dd strings, so both
     * endpoints count as whole days. Returns null when no live item falls in the range; otherwise
     * one PeriodTotals with expense and income amounts and counts, in the account's currency, or
     * in the default currency when accountId is 0.
     */
    private PeriodTotals buildPeriodSummary(long accountId, StatisticPeriod statisticPeriod, long stDate, long endDate) throws DatabaseException {
        ensureOpen();

        // Truncating the stored datetime to its day lets an item late on the end day still satisfy
        // the <= comparison with endingDate.
        String date = "strftime('%Y-%m-%d'," + String.format("%s", "date") + ")";
        String startDate = "'" + DateUtils.formatDateWithPattern(stDate, "yyyy-MM-dd") + "'";
        String endingDate = "'" + DateUtils.formatDateWithPattern(endDate, "yyyy-MM-dd") + "'";

        // getAccount throws DatabaseException for an unknown id, so a bad accountId fails here
        // rather than producing empty totals.
        Tag currency = accountId != 0 ? getCurrency(getAccount(accountId).getCurrencyId()) : getDefaultCurrency();

        // For accountId 5 this yields "accountId=5 AND state=0 AND <day> >= '<start>' AND
        // <day><='<end>'". For 0 the account part is an empty string, so every account is
        // included.
        String selection = String.format(
                "%s %s=%d AND %s >= %s AND %s<=%s",
                accountId != 0 ? String.format("%s=%d AND", "accountId", accountId) : "",
                "state",
                0,
                date,
                startDate,
                date,
                endingDate);

        // Grouped by itemType, so there is at most one row per type. Transfers still add to COUNT
        // but add 0 to the sum. An amount of 10 at rate 2 (accountCurrencyRate, or appCurrencyRate
        // for all accounts) adds 20. TOTAL gives 0.0 rather than NULL when nothing is summed.
        Cursor c = database.query(
                "item",
                new String[]{
                        "itemType",
                        String.format("COUNT(%s)", "id"),
                        String.format("TOTAL(CASE WHEN %s==0 THEN %s*%s ELSE 0 END)", "transfer", "amount", accountId != 0 ? "accountCurrencyRate" : "appCurrencyRate"),
                },
                selection,
                null,
                String.format("%s", "itemType"),
                null,
                String.format("%s", "date"),
                null
        );

        // No item in range. buildReport treats the null summary as empty and skips the category
        // queries.
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }

        PeriodTotals summary = new PeriodTotals(statisticPeriod, stDate, endDate);
        summary.setCurrency(currency);

        do {
            // Expense rows come back negative because expenses are stored with a negated amount.
            // Negating gives a positive expense, and the != 0 test keeps a zero from becoming
            // -0.0. Any type other than 0 is booked as income.
            float amount = c.getFloat(2);

            if (c.getInt(0) == 0) {
                summary.setExpenseAmount(amount != 0 ? -amount : 0);
                summary.setExpenseCount(c.getInt(1));
            } else {
                summary.setIncomeAmount(amount);
                summary.setIncomeCount(c.getInt(1));
            }
        } while (c.moveToNext());

        c.close();

        return summary;
    }


    /**
     * Select list shared by loadPeriodTotals and loadPeriodGroups, which read it by position: 0
     * item type, 1 count, 2 converted total without transfers, 3 the columnAlias key, 4 and 5
     * first and last day strings, 6 the alias key. The GROUP BY uses the two alias names. For a
     * period other than year, week, month or quarter, the method returns null.
     */
    private String[] buildPeriodColumns(StatisticPeriod period, String columnAlias, String alias, long accountId) {
        String[] columns = null;
        // Year grouping: column 3 and column 6 both hold the four-digit year.
        if (period.isSamePeriod(StatisticPeriod.Year)) {
            columns = new String[]{
                    "itemType",
                    String.format("COUNT(%s)", "id"),
                    String.format("TOTAL(CASE WHEN %s==0 THEN %s*%s ELSE 0 END)", "transfer", "amount", accountId != 0 ? "accountCurrencyRate" : "appCurrencyRate"),
                    "strftime('%Y',date) AS " + columnAlias,
                    String.format("MIN(date(%s)) AS start", "date"),
                    String.format("MAX(date(%s)) AS start", "date"),
                    "strftime('%Y',date) AS " + alias
            };
        } else if (period.isSamePeriod(StatisticPeriod.Week)) {
            // A getFirstDayOfWeek() of 1 is Calendar.SUNDAY. SQLite's 'weekday 0' moves a date
            // forward to the next Sunday, or keeps it if it already is one. For a Wednesday in a
            // Sunday-first week, stepping back 7 days gives the previous Sunday as start and 1 day
            // gives Saturday as end. In a Monday-first week, 6 days back gives Monday and 0 days
            // keeps Sunday as the end.
            int weekEndDays = DateUtils.getDefaultCalendar().getFirstDayOfWeek() == 1 ? 1 : 0;
            int weekDays = DateUtils.getDefaultCalendar().getFirstDayOfWeek() == 1 ? 7 : 6;

            // %W numbers weeks from Monday regardless of locale; the WeekStart and WeekEnd columns
            // carry the locale-aware bounds.
            columns = new String[]{
                    "itemType",
                    String.format("COUNT(%s)", "id"),
                    String.format("TOTAL(CASE WHEN %s==0 THEN %s*%s ELSE 0 END)", "transfer", "amount", accountId != 0 ? "accountCurrencyRate" : "appCurrencyRate"),
                    "strftime('%W',date) AS " + columnAlias,
                    String.format("MAX(DATE(%s, 'weekday 0', '-" + weekDays + " day')) AS WeekStart", "date"),
                    String.format("MAX(DATE(%s, 'weekday 0', '-" + weekEndDays + " day')) AS WeekEnd", "date"),
                    "strftime('%Y',date) AS " + alias
            };
        } else {
            String date = "strftime('%Y-%m-%d'," + String.format("%s", "date") + ")";

            // Month grouping: column 3 is the two-digit month, and grouping on it together with
            // the year keeps equal months of different years apart.
            if (period.isSamePeriod(StatisticPeriod.Month)) {
                columns = new String[]{
                        "itemType",
                        String.format("COUNT(%s)", "id"),
                        String.format("TOTAL(CASE WHEN %s==0 THEN %s*%s ELSE 0 END)", "transfer", "amount", accountId != 0 ? "accountCurrencyRate" : "appCurrencyRate"),
                        "strftime('%m'," + date + ") AS " + columnAlias,
                        String.format("MIN(date(%s)) AS start", "date"),
                        String.format("MAX(date(%s)) AS end", "date"),
                        "strftime('%Y',date) AS " + alias
                };

            } else if (period.isSamePeriod(StatisticPeriod.Quarter)) {
                // Maps the month number to a quarter. Month 5 falls BETWEEN 4 and 6 and gives 2;
                // any month from 10 to 12 reaches ELSE and gives 4.
                String str = "CASE WHEN cast(strftime('%m', date) as integer) BETWEEN 1 AND 3 THEN 1 " +
                        "WHEN cast(strftime('%m', date) as integer) BETWEEN 4 and 6 THEN 2 " +
                        "WHEN cast(strftime('%m', date) as integer) BETWEEN 7 and 9 THEN 3 " +
                        " ELSE 4 END as " + columnAlias;

                columns = new String[]{
                        "itemType",
                        String.format("COUNT(%s)", "id"),
                        String.format("TOTAL(CASE WHEN %s==0 THEN %s*%s ELSE 0 END)", "transfer", "amount", accountId != 0 ? "accountCurrencyRate" : "appCurrencyRate"),
                        str,
                        String.format("MIN(date(%s)) AS start", "date"),
                        String.format("MAX(date(%s)) AS end", "date"),
                        "strftime('%Y',date) AS " + alias
                };
            }
        }

        return columns;
    }


    /**
     * Builds one entry per period from the start of fromDate's period, so periods with no data
     * appear with zero totals. The parameters come as toDate, then fromDate. The do-while always
     * yields at least one pass. Only generatePeriodDate changes periodCalendar, so it must advance
     * it or the loop never ends.
     */
    private ArrayList<PeriodTotals> buildPeriodTotals(ArrayList<PeriodTotals> periodTotals, StatisticPeriod statisticPeriod, long toDate, long fromDate) {
        Calendar periodCalendar = DateUtils.getDefaultCalendar();
        // Aligning to the start of fromDate's period makes the first generated period contain the
        // earliest item.
        periodCalendar.setTimeInMillis(statisticPeriod.getPeriodStart(fromDate));

        ArrayList<PeriodTotals> totals = new ArrayList<PeriodTotals>();

        do {
            HashMap<Integer, Long> dates = statisticPeriod.generatePeriodDate(periodCalendar);

            // generatePeriodDate is read as a map with key 0 for start and key 1 for end. A
            // missing key becomes -1, and that period produces no entry.
            long start = dates.containsKey(0) ? dates.get(0) : -1;
            long end = dates.containsKey(1) ? dates.get(1) : -1;

            if (start != -1 && end != -1) {
                // Filler entry with zero totals. It is overwritten below when the query returned
                // data for the same period.
                PeriodTotals target = new PeriodTotals(statisticPeriod, start, end);
                target.setExpenseAmount(0.0f);
                target.setExpenseCount(0);
                target.setIncomeAmount(0.0f);
                target.setIncomeCount(0);

                // Linear search over the queried periods; only the first one whose period matches
                // is copied.
                for (PeriodTotals c : periodTotals) {
                    if (!c.matchesPeriod(target)) {
                        continue;
                    }

                    target.setExpenseAmount(c.getExpenseAmount());
                    target.setExpenseCount(c.getExpenseCount());
                    target.setIncomeAmount(c.getIncomeAmount());
                    target.setIncomeCount(c.getIncomeCount());
                    break;

                }

                totals.add(target);
            }
        } while (toDate > periodCalendar.getTimeInMillis());

        // Sorted by the reverse of PeriodTotals' natural order.
        Collections.sort(totals, Collections.reverseOrder());

        return totals;
    }

    /**
     * Same walk as buildPeriodTotals, but for report groups. It makes one PeriodGroup per period,
     * from fromDate's period start while the calendar is still before toDate. Each group has empty
     * category lists and a bare summary unless a queried group with a matching summary exists, in
     * which case copyFrom takes that group's content. The arguments come in the order toDate, then
     * fromDate.
     */
    private ArrayList<PeriodGroup> buildPeriodGroups(ArrayList<PeriodGroup> periodGroups, StatisticPeriod statisticPeriod, long toDate, long fromDate) {
        Calendar periodCalendar = DateUtils.getDefaultCalendar();
        periodCalendar.setTimeInMillis(statisticPeriod.getPeriodStart(fromDate));

        ArrayList<PeriodGroup> groups = new ArrayList<PeriodGroup>();

        do {
            HashMap<Integer, Long> dates = statisticPeriod.generatePeriodDate(periodCalendar);

            long start = dates.containsKey(0) ? dates.get(0) : -1;
            long end = dates.containsKey(1) ? dates.get(1) : -1;

            if (start != -1 && end != -1) {
                PeriodGroup target = new PeriodGroup();
                target.setSummary(new PeriodTotals(statisticPeriod, start, end));
                target.setIncomes(new ArrayList<CategorySummary>());
                target.setExpenses(new ArrayList<CategorySummary>());

                for (PeriodGroup c : periodGroups) {
                    if (!c.matchesSummary(target)) {
                        continue;
                    }

                    target.copyFrom(c);
                    break;
                }

                groups.add(target);
            }
        } while (toDate > periodCalendar.getTimeInMillis());

        Collections.sort(groups, Collections.reverseOrder());

        return groups;
    }

    /**
     * Reads slots 2 to 4 of userCurrency, joined with their currency rows and ordered by slot.
     * Slot 1, the default currency, is excluded here and read by getDefaultCurrency. Returns null
     * rather than an empty list when no such slot exists.
     */
    public ArrayList<Tag> getUserCurrencies() throws DatabaseException {
        ensureOpen();

        Cursor c = database.query(
                String.format("%s AS uc INNER JOIN %s AS c ON uc.%s=c.%s", "userCurrency", "currency", "currencyId", "id"),
                new String[]{
                        String.format("c.%s", "id"),
                        String.format("c.%s", "code"),
                        String.format("c.%s", "symbol"),
                        String.format("c.%s", "name"),
                        String.format("c.%s", "initialRate"),
                        String.format("c.%s", "initialRateDate")
                },
                String.format("uc.%s >= 2 AND uc.%s <= 4", "id", "id"),
                null,
                null,
                null,
                String.format("uc.%s", "id"),
                null
        );

        if (c == null) {
            throw new DatabaseException();
        }

        ArrayList<Tag> result = null;

        try {
            if (c.getCount() > 0) {
                result = new ArrayList<Tag>(c.getCount());
                while (c.moveToNext()) {
                    // A rate date that does not parse aborts the whole list with
                    // DatabaseException, after the finally block has closed the cursor.
                    result.add(new Tag(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getFloat(4), getDateFormat().parse(c.getString(5))));
                }
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Slot 1 of userCurrency holds the application's default currency. Returns null while that
     * slot does not exist.
     */
    public Tag getDefaultCurrency() throws DatabaseException {
        ensureOpen();

        Cursor c = database.query(
                String.format("%s AS uc INNER JOIN %s AS c ON uc.%s=c.%s", "userCurrency", "currency", "currencyId", "id"),
                new String[]{
                        String.format("c.%s", "id"),
                        String.format("c.%s", "code"),
                        String.format("c.%s", "symbol"),
                        String.format("c.%s", "name"),
                        String.format("c.%s", "initialRate"),
                        String.format("c.%s", "initialRateDate")
                },
                String.format("uc.%s=1", "id"),
                null,
                null,
                null,
                null,
                null
        );

        if (c == null) {
            throw new DatabaseException();
        }

        Tag result = null;

        try {
            if (c.moveToNext()) {
                result = new Tag(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getFloat(4), getDateFormat().parse(c.getString(5)));
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Returns 0 when slot 1 is missing, as before initCurrencies has run. changeCurrency relies on
     * that: every valid id then differs from 0, so the slots get created.
     */
    public int getDefaultCurrencyId() throws DatabaseException {
        ensureOpen();

        Cursor c = database.query(
                "userCurrency",
                new String[]{
                        "currencyId",
                },
                String.format("%s=1", "id"),
                null,
                null,
                null,
                null,
                null
        );

        if (c == null) {
            throw new DatabaseException();
        }

        int i = 0;
        if (c.moveToNext()) {
            i = c.getInt(0);
        }

        c.close();

        return i;
    }

    /**
     * Full currency list ordered by name, built once and kept in the currencies field. Later calls
     * return that same list object.
     */
    public ArrayList<TagGroup> getCurrencies() throws DatabaseException {
        if (currencies == null) {
            ensureOpen();

            Cursor c = database.query(
                    "currency",
                    new String[]{
                            "id",
                            "code",
                            "symbol",
                            "name",
                            "initialRate",
                            "initialRateDate"
                    },
                    null,
                    null,
                    null,
                    null,
                    "name",
                    null
            );

            if (c == null) {
                throw new DatabaseException();
            }

            ArrayList<TagGroup> result = null;

            try {
                if (c.getCount() > 0) {
                    result = new ArrayList<TagGroup>(c.getCount());
                    while (c.moveToNext()) {
                        result.add(new TagGroup(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
                    }
                }
            } finally {
                c.close();
            }

            currencies = result;
        }

        return currencies;
    }

    /**
     * Newest modificationDate over all account rows, deleted ones included, because there is no
     * state filter. Null when the table is empty.
     */
    public Date getLastAccountModificationDate() throws DatabaseException {
        ensureOpen();

        Cursor c = database.query(
                "account",
                new String[]{
                        String.format("MAX(%s)", "modificationDate")
                },
                null,
                null,
                null,
                null,
                null,
                null
        );

        if (c == null) {
            throw new DatabaseException();
        }

        Date d = null;
        try {
            if (c.moveToNext()) {
                if (!c.isNull(0)) {
                    d = getDateFormat().parse(c.getString(0));
                }
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }
        return d;
    }

    /**
     * Highest sequence among live accounts, or -1 when there are none, so max + 1 yields 0 for the
     * first account.
     */
    public int getMaxAccountSequence() throws DatabaseException {
        ensureOpen();

        Cursor c = database.query(
                "account",
                new String[]{
                        String.format("MAX(%s)", "sequence")
                },
                String.format("%s=%d", "state", 0),
                null,
                null,
                null,
                null,
                null
        );

        if (c == null) {
            throw new DatabaseException();
        }

        int n = -1;

        if (c.moveToNext()) {
            if (!c.isNull(0)) {
                n = c.getInt(0);
            }
        }

        c.close();

        return n;
    }

    /**
     * Highest item sequence over every row whatever its state; -1 on an empty table.
     */
    public int getMaxItemSequence() throws DatabaseException {
        ensureOpen();

        Cursor c = database.query(
                "item",
                new String[]{
                        String.format("MAX(%s)", "sequence")
                },
                null,
                null,
                null,
                null,
                null,
                null
        );

        if (c == null) {
            throw new DatabaseException();
        }

        int n = -1;

        if (c.moveToNext()) {
            if (!c.isNull(0)) {
                n = c.getInt(0);
            }
        }

        c.close();

        return n;
    }

    /**
     * Compact JSON. "o" is the summed offset in application currency, and "m" is the last account
     * modification time, or the current time when no account exists.
     */
    public JSONObject getBalanceSummary() throws DatabaseException {
        ensureOpen();

        float off = getTotalOffsetInAppCurrency();
        Date date = getLastAccountModificationDate();

        JSONObject summary = new JSONObject();

        try {
            summary.put("o", off);
            summary.put("m", getDateFormat().format(date != null ? date : new Date()));
        } catch (JSONException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        }

        return summary;
    }

    /**
     * Returns the budget only while its modified flag is set, as {"a": activated, "m":
     * modification time}, and null otherwise, so an unchanged budget is left out of the export.
     */
    public JSONObject getBudgetJson() throws DatabaseException {
        ensureOpen();

        Cursor c = database.query(
                "budget",
                new String[]{
                        "activated",
                        "modificationDate",
                },
                String.format("%s=1 AND %s=1", "id", "modified"),
                null,
                null,
                null,
                null
        );

        if (c == null) {
            throw new DatabaseException();
        }

        JSONObject budget = null;

        try {
            if (c.moveToNext()) {
                budget = new JSONObject();
                budget.put("a", c.getInt(0) != 0);
                budget.put("m", c.getString(1));
            }
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }

        return budget;
    }

    /**
     * Modified userCurrency rows as an array of {i slot, c currency, s, m}. "s" is written only
     * for the selected slot, and importUserCurrencies reads a missing "s" as false. Null when
     * nothing is modified.
     */
    public JSONArray getUserCurrenciesJson() throws DatabaseException {
        ensureOpen();

        Cursor c = database.query(
                "userCurrency",
                new String[]{
                        "id",
                        "currencyId",
                        "selected",
                        "modificationDate"
                },
                String.format("%s=1", "modified"),
                null,
                null,
                null,
                "id"
        );

        if (c == null) {
            throw new DatabaseException();
        }

        JSONArray array = null;

        try {
            if (c.getCount() > 0) {
                array = new JSONArray();

                while (c.moveToNext()) {
                    JSONObject entry = new JSONObject();

                    entry.put("i", c.getInt(0));
                    entry.put("c", c.getInt(1));

                    if (c.getInt(2) != 0) {
                        entry.put("s", c.getInt(2) != 0);
                    }

                    entry.put("m", c.getString(3));

                    array.put(entry);
                }
            }
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }

        return array;
    }

    /**
     * Live accounts ordered by sequence and then by linked global id, each with its currency code
     * and symbol. Null when there are none.
     */
    public ArrayList<Transaction> getAccounts() throws DatabaseException {
        ensureOpen();

        Cursor c = database.query(
                String.format(
                        "%s AS a LEFT OUTER JOIN %s AS ua ON ua.%s=a.%s LEFT OUTER JOIN %s AS c ON c.%s=a.%s ",
                        "account",
                        "userAccount",
                        "accountId",
                        "id",
                        "currency",
                        "id",
                        "currencyId"
                ),
                new String[]{
                        String.format("a.%s", "id"),
                        String.format("a.%s", "name"),
                        String.format("a.%s", "currencyId"),
                        String.format("c.%s", "code"),
                        String.format("c.%s", "symbol"),
                        String.format("a.%s", "appCurrencyRate"),
                        String.format("a.%s", "appCurrencyRateDate"),
                        String.format("a.%s", "offset"),
                        String.format("a.%s", "balance"),
                        String.format("a.%s", "sequence")
                },
                String.format("a.%s=%d", "state", 0),
                null,
                null,
                null,
                String.format("a.%s, ua.%s", "sequence", "globalId")
        );

        if (c == null) {
            throw new DatabaseException();
        }

        ArrayList<Transaction> accounts = null;

        try {
            if (c.getCount() > 0) {
                accounts = new ArrayList<Transaction>(c.getCount());

                while (c.moveToNext()) {
                    // The rate date column may be NULL, as after setCurrency or resetAccountRates,
                    // and then stays a null Date.
                    Date d = c.isNull(6) ? null : getDateFormat().parse(c.getString(6));
                    // Comparing with 0 and substituting 0 replaces a stored -0.0 by 0.0, so a zero
                    // balance carries no minus sign.
                    float b = c.getFloat(8) == 0 ? 0 : c.getFloat(8);

                    accounts.add(new Transaction(c.getLong(0), c.getString(1), c.getInt(2), c.getString(3), c.getString(4), c.getFloat(5), d, c.getFloat(7), b, c.getInt(9)));
                }
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }

        return accounts;
    }

    /**
     * Counts live accounts; a missing or NULL count reads as 0.
     */
    public int getAccountCount() throws DatabaseException {
        ensureOpen();

        Cursor c = database.query(
                "account",
                new String[]{
                        String.format("COUNT(%s)", "id")
                },
                String.format("%s=%d", "state", 0),
                null,
                null,
                null,
                null,
                null
        );

        if (c == null) {
            throw new DatabaseException();
        }

        int count = 0;

        if (c.moveToNext()) {
            if (!c.isNull(0)) {
                count = c.getInt(0);
            }
        }

        c.close();

        return count;
    }

    /**
     * The slot whose selected flag is 1, joined with its currency row. Null when no slot is
     * selected.
     */
    public Tag getSelectedCurrency() throws DatabaseException {
        ensureOpen();

        Cursor c = database.query(
                String.format("%s AS uc INNER JOIN %s AS c ON uc.%s=c.%s", "userCurrency", "currency", "currencyId", "id"),
                new String[]{
                        String.format("c.%s", "id"),
                        String.format("c.%s", "code"),
                        String.format("c.%s", "symbol"),
                        String.format("c.%s", "name"),
                        String.format("c.%s", "initialRate"),
                        String.format("c.%s", "initialRateDate")
                },
                String.format("uc.%s=1", "selected"),
                null,
                null,
                null,
                null,
                null
        );

        if (c == null) {
            throw new DatabaseException();
        }

        Tag result = null;

        try {
            if (c.moveToNext()) {
                result = new Tag(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getFloat(4), getDateFormat().parse(c.getString(5)));
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }

        return result;
    }

    /**
     * Returns 0 when no row is selected.
     */
    public int getSelectedCurrencyId() throws DatabaseException {
        ensureOpen();

        Cursor c = database.query(
                "userCurrency",
                new String[]{
                        "currencyId",
                },
                String.format("%s=1", "selected"),
                null,
                null,
                null,
                null,
                null
        );

        if (c == null) {
            throw new DatabaseException();
        }

        Integer i = 0;
        if (c.moveToNext()) {
            i = c.getInt(0);
        }

        c.close();

        return i;
    }

    /**
     * The budget table must hold exactly one row with id 1; any other count is a
     * DatabaseException. A NULL modification date leaves record.date null.
     */
    BudgetRecord getBudget() throws DatabaseException {
        ensureOpen();

        Cursor c = database.query(
                "budget",
                new String[]{
                        "activated",
                        "modificationDate",
                        "modified"
                },
                String.format("%s=1", "id"),
                null,
                null,
                null,
                null
        );

        if (c == null) {
            throw new DatabaseException();
        }

        if (c.getCount() != 1) {
            c.close();
            throw new DatabaseException();
        }

        BudgetRecord record = null;

        try {
            if (c.moveToNext()) {
                record = new BudgetRecord();
                record.active = c.getInt(0) != 0;
                record.date = c.getString(1) != null ? getDateFormat().parse(c.getString(1)) : null;
                record.pending = c.getInt(2) != 0;
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }

        return record;
    }


    /**
     * Sums the offsets of all available accounts converted to the application currency.
     *
     * @return Total offset in application currency.
     * @throws DatabaseException If database access error occurs.
     */
    public float getTotalOffsetInAppCurrency() throws DatabaseException {
        ensureOpen();
        // TOTAL returns 0.0 over an empty set, so having no accounts gives 0. Offsets of 100 at
        // rate 0.5 and 20 at rate 1 give 70.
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
        // Tables are checked in turn: budget, category, account, item, then userCurrency. Later
        // queries are skipped once an earlier one finds a modified row.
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
                    // The userCurrency count runs whenever the item check was reached, even when
                    // the item count already set result.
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
        // The month table is a cache of per-month totals. An empty table means the cache is off,
        // and addMonthAmount and subtractFromMonth then do nothing. deleteMonths empties it
        // whenever the stored totals could be stale.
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
    void updateMissingAccountRates() throws DatabaseException {
        ensureOpen();
        // Rate 0 with a NULL date is what setCurrency writes to accounts whose currency differs
        // from the new default, so this query finds the accounts left without a rate.
        Cursor cursor = database.query("account", new String[] { "id",
                "currencyId" }, String.format("%s=%d AND %s is NULL",
                "appCurrencyRate", 0, "appCurrencyRateDate"), null, null,
                null, null, null);
        if (cursor == null) {
            throw new DatabaseException();
        }
        // Rows are collected into these holders and the cursor closed before any update runs
        // against the same table.
        class AccountPattern {
            long id;
            int currencyId;
        }
        ArrayList<AccountPattern> accountPatterns = null;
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

            int appCurrencyId = getDefaultCurrencyId();
            Date date = new Date();
            for (AccountPattern pattern : accountPatterns) {
                // calculateRate is asked for the rate as of now. For a different currency the
                // returned date is that same moment, and it is what gets stored in
                // appCurrencyRateDate.
                Conversion conversion = calculateRate(pattern.currencyId,
                        appCurrencyId, date);
                ContentValues values = new ContentValues(5);
                values.put("appCurrencyRate", conversion.rate);
                values.put("appCurrencyRateDate", conversion.date != null ? getDateFormat()
                        .format(conversion.date) : null);
                // helper.currentTimestamp supplies the modification time string, and the modified
                // flag makes exportAccounts include the row once it is linked.
                values.put("modificationDate", helper.currentTimestamp());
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
        // getUserId reads the current user from the about row. Accounts linked to that user in
        // userAccount are left alone by both steps below.
        long accountId = getUserId();

        ContentValues values = new ContentValues(4);
        values.put("appCurrencyRate", 1);
        values.put("appCurrencyRateDate", (String) null);
        values.put("modificationDate", helper.currentTimestamp());
        values.put("modified", 1);
        // First step: accounts already in the default currency and not linked to the current user
        // get rate 1 and a NULL rate date.
        database.update("account", values, String.format(
                "%s.%s=%d AND NOT EXISTS (SELECT ui.%s FROM %s AS ui WHERE "
                        + "ui.%s=%d AND ui.%s=%s.%s)", "account", "currencyId",
                defaultCurrencyId, "accountId", "userAccount", "userId", accountId,
                "accountId", "account", "id"), null);

        // Second step. Because the user condition sits in the ON clause, the LEFT JOIN leaves
        // ui.globalId NULL for accounts the current user has no link to. Among those, the accounts
        // in another currency are recalculated.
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
            values.put("modificationDate", helper.currentTimestamp());
            values.put("modified", 1);
            // Each id comes from the query above, so anything other than exactly one updated row
            // counts as a failure.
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
        values.put("modificationDate", helper.currentTimestamp());
        values.put("modified", 1);
        // Same two steps as resetAccountRates, but for items and their appCurrencyRatePrecision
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
            // Items are converted as of their own date, so calculateRate may fall back to the
            // historical rate nearest to that day.
            Conversion conversion = calculateRate(itemPattern.currencyId,
                    defaultCurrencyId, itemPattern.date);

            values = new ContentValues(4);
            values.put("appCurrencyRate", conversion.rate);
            values.put("appCurrencyRatePrecision", conversion.precision);
            values.put("modificationDate", helper.currentTimestamp());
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
    void updateMissingItemRates() throws DatabaseException {
        ensureOpen();
        // 527040000 is the precision value setCurrency writes to items whose currency differs from
        // the new default, so this query finds exactly those items.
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
            int appCurrencyId = getDefaultCurrencyId();
            for (ItemPattern transactionPattern : itemPatterns) {
                Conversion conversion = calculateRate(
                        transactionPattern.currencyId, appCurrencyId,
                        transactionPattern.date);
                ContentValues values = new ContentValues(4);
                values.put("appCurrencyRate", conversion.rate);
                values.put("appCurrencyRatePrecision",
                        conversion.precision);
                values.put("modificationDate", helper.currentTimestamp());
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
    public void updateAccountRates() throws DatabaseException {
        ensureOpen();
        // Only accounts that already have a rate date are considered. Accounts left with a NULL
        // date are handled by updateMissingAccountRates.
        ArrayList<Transaction> accounts = getAccounts();
        if (accounts != null) {
            int appCurrencyId = getDefaultCurrencyId();
            Date date = new Date();
            for (Transaction transaction : accounts) {
                try {
                    if (transaction.getAppCurrencyRateDate() != null) {
                        Conversion conversion = calculateRate(transaction.getCurrencyId(),
                                appCurrencyId, date);
                        // The fresh conversion replaces the stored one when it is for the same
                        // currency (null date) or when its date is nearer to now. calculateRate
                        // returns the requested moment as the date, so the new gap is 0 seconds.
                        // The replacement therefore happens unless the stored date lies within the
                        // same second as now.
                        if (conversion.date == null
                                || Math.abs(TimeUnit.MILLISECONDS.toSeconds(date.getTime()
                                - conversion.date.getTime())) < Math
                                .abs(TimeUnit.MILLISECONDS.toSeconds(date
                                        .getTime()
                                        - transaction.getAppCurrencyRateDate()
                                        .getTime()))) {
                            transaction.setAppCurrencyRate(conversion.rate);
                            transaction.setAppCurrencyRateDate(conversion.date);
                            // Accounts with id 0 are skipped. saveAccountChanges requires a
                            // positive id and opens its own transaction.
                            if (transaction.getId() != 0) {
                                saveAccountChanges(transaction);
                            }
                        }
                    }
                } catch (DatabaseException exception) {
                    // A failure for one account is logged, and the loop moves on to the next.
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
        // Each distance is truncated to whole minutes, and a null date counts as 0. With mainDate
        // at 12:00, date1 at 10:30 and date2 null, the result is 90.
        return (int) Math.max(date1 != null ? TimeUnit.MILLISECONDS.toMinutes(Math
                .abs(mainDate.getTime() - date1.getTime())) : 0L,
                date2 != null ? TimeUnit.MILLISECONDS.toMinutes(Math.abs(mainDate
                        .getTime() - date2.getTime())) : 0L);
    }

    /**
     * Retrieves local device database identifier of a given user's account.
     *
     * @param global Global database identifier of the account.
     * @param userId Local identifier of the user.
     * @return Local account identifier, or 0 if not found.
     * @throws DatabaseException If database access error occurs.
     */
    long findUserAccountId(long global, long userId) throws DatabaseException {
        Preconditions.checkId(global);
        Preconditions.checkId(userId);
        ensureOpen();
        long accountId = 0L;
        // The lookup goes through userAccount, the table that links a user's global account ids to
        // local rows.
        Cursor cursor = database.query("userAccount",
                new String[] { "accountId" }, String.format(
                        "%s=%d AND %s=%d", "userId", userId,
                        "globalId", global), null, null, null, null, null);
        if (cursor == null) {
            throw new DatabaseException();
        }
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
    long insertUser(String email) throws DatabaseException {
        Preconditions.checkNotNull(email);
        ensureOpen();
        ContentValues values = new ContentValues(1);
        values.put("email", email);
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
        // Same currency short-circuits to rate 1, no date and precision 0.
        if (fromCurrencyId != toCurrencyId) {
            DatedAmount rate1 = getCurrencyRate(fromCurrencyId);
            DatedAmount rate2 = getCurrencyRate(toCurrencyId);
            float exchangeRate = 0f;
            // A stored rate at or below 1e-9 leaves the exchange rate at 0 instead of dividing by
            // it. A source rate of 2 and a target rate of 3 give 1.5.
            if (rate1.amount > 1e-9f) {
                exchangeRate = rate2.amount / rate1.amount;
            }
            // precision starts as the age in minutes of the older of the two current rates,
            // measured against date.
            int precision = getMaxMinuteDifference(date, rate2.date,
                    rate1.date);
            // Current rates more than a day away from date trigger a search for the stored
            // historical rates nearest to date. If both exist and their larger gap is smaller, the
            // historical pair wins. Current rates three days old give 4320, historical ones two
            // hours away give 120, so the historical ratio is used.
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
            // date here is the requested moment, not the date of either rate.
            result = new Conversion(exchangeRate, date, precision);
        } else {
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
        Preconditions.checkArgument(local != 0L || global != 0L);
        Preconditions.checkId(userId);
        ensureOpen();
        AccountRecord result = null;
        // The WHERE clause matches the user's link with the global id, the local id, or, when
        // loadZero is set, the account flagged initial. When several rows match, the first row in
        // SQLite's order is used.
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
                // No link for this user leaves globalId at 0. importAccounts treats that as a
                // local record still waiting for its global id.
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
        Preconditions.checkArgument(local != 0L || global != 0L);
        Preconditions.checkId(userId);
        ensureOpen();
        CategoryRecord result = null;
        // Same lookup as findAccountRecord, without the initial-account option.
        Cursor cursor = database.query(String.format(
                "%s AS c LEFT OUTER JOIN %s AS uc ON uc.%s=%d AND c.%s=uc."
                        + "%s", "category", "userCategory", "userId", userId, "id",
                "categoryId"), new String[] { String.format("c.%s", "id"),
                        String.format("uc.%s", "globalId"),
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
        // This currency's rate is fixed at 1.0, so there is nothing to look up.
        if (currencyId == 143) {
            return appCurrency;
        }
        ensureOpen();
        DatedAmount result = null;
        // The ORDER BY template passes "%s" as a format argument, so the finished SQL keeps
        // SQLite's strftime('%s', …) seconds specifier. Rates are ordered by their distance in
        // seconds from date in either direction, and the limit of 1 keeps the nearest.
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
    public ArrayList<TransactionRecord> loadLastDayTransactions(
            int itemType, TransferFilter transferFilter) throws DatabaseException {
        // The window reaches one calendar day back from now. Calendar.add keeps the local
        // time, so across a daylight-saving change the window spans 23 or 25 hours.
        Calendar calendar = DateUtils.getDefaultCalendar();
        long endTime = calendar.getTimeInMillis();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        // loadFilteredTransactions compares whole days. The result therefore holds every item
        // whose stored day lies between the two formatted days, not a rolling 24 hours.
        return loadFilteredTransactions(0L, null, calendar.getTimeInMillis(),
                endTime, itemType, transferFilter);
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
        // Only categories of the requested type that have a budget above 0 appear in the result.
        Preconditions.checkArgument(globalCategoryType == 0
                || globalCategoryType == 1);
        ensureOpen();
        Tag currency = accountId != 0
                ? getCurrency(getAccount(accountId).getCurrencyId())
                        : getDefaultCurrency();
        // The item conditions sit in the ON clause of the LEFT JOIN, so a category with no
        // matching item in that month still yields one row with TOTAL 0 instead of dropping out.
        // With accountId 5 the join reads c.id=i.categoryId AND i.accountId=5 AND
        // i.monthIndex=<month> AND i.state=0.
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
                // Expenses are stored negative, so for type 0 the sum is negated and spending
                // shows as a positive amount against the budget.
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

    /**
     * Adds one item's converted amount to the cached month row for its type, creating the row with
     * a count of 1 when it is absent. Nothing happens while the cache is empty. The amount is
     * bound as an argument, and the integers are formatted into the SQL.
     */
    void addMonthAmount(int itemType, int monthIndex, float amount)
            throws DatabaseException {
        if (!hasMonthRecords())
            return;

        // Counting first decides between inserting a new row and incrementing the existing one in
        // place.
        Cursor cursor = database.query("month", new String[]{
                        "COUNT(*)"}, String.format("%s=%d AND %s=%d", "itemType", itemType,
                        "monthIndex", monthIndex), null, null, null,
                null);
        if (cursor == null)
            throw new DatabaseException();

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
                throw new DatabaseException();
        } else {
            String format = "UPDATE %s SET %s=%s+1, %s=%s+? WHERE %s=%d AND %s=%d";
            String sql = String.format(format, "month", "itemCount", "itemCount",
                    "amount", "amount",
                    "itemType", itemType, "monthIndex", monthIndex);
            database.execSQL(sql, new Object[]{amount});
        }
    }

    void notifyDatabaseUpdated(int oldVersion, int newVersion, boolean upgradeComplete) {
        ArrayList<ChangeListener> copy = (ArrayList<ChangeListener>) listeners.clone();
        for (ChangeListener listener : copy)
            listener.onDatabaseUpdated(this, oldVersion, newVersion,
                    upgradeComplete);
    }


    /**
     * First-run helper: makes currencyId the default through changeCurrency and creates an account
     * in that currency.
     */
    public void setDefaultCurrencyAndAddAccount(int currencyId, String name) throws DatabaseException {
        Preconditions.checkArgument(Tag.isValidIndex(currencyId));

        ensureOpen();

        // The currency change and the new account are committed together. Any exception rolls both
        // back and is rethrown as DatabaseException, so incrementChangeCount runs only after a
        // successful commit.
        try {
            database.beginTransaction();

            changeCurrency(currencyId);

            // The new account's app rate is 1.0 because its currency is the default that was just
            // set.
            createAccount(new Transaction(name, currencyId, 1.0F, null,
                    0));


            database.setTransactionSuccessful();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            database.endTransaction();
        }

        incrementChangeCount();
    }

    /**
     * With no bound thread, only the main thread passes. Once boundThreadId is set, only
     * that exact thread passes.
     */
    void checkThread() throws DatabaseException {
        if (boundThreadId == 0L) {
            if (!ThreadGuard.isMainThread())
                throw new DatabaseException();

            return;
        }

        if (Thread.currentThread().getId() != boundThreadId)
            throw new DatabaseException();
    }

    /**
     * Puts currencyId into the non-default slot whose current currency id equals position,
     * unselects that slot and stamps every row. Slots 2 to 4 come back from getUserCurrencies in
     * slot order, and index is advanced before the test, so the first entry returned maps to slot
     * 2.
     */
    public void setCurrencyAt(int currencyId, int position)
            throws DatabaseException {
        Preconditions.checkArgument(Tag.isValidIndex(currencyId));
        Preconditions.checkArgument(Tag.isValidIndex(position));

        ArrayList<Tag> currencies = getUserCurrencies();
        if (currencies.size() > 4)
            throw new DatabaseException();

        int index = 1;
        for (Tag currency : currencies) {
            ++index;

            if (currency.index != position)
                continue;
            String currentTimestamp = helper.currentTimestamp();

            ContentValues values = new ContentValues(4);
            values.put("currencyId", currencyId);
            values.put("selected", 0);
            values.put("modificationDate", currentTimestamp);
            values.put("modified", 1);
            if (database.update("userCurrency", values,
                    String.format("%s=%d", "id", index), null) == 0)
                throw new DatabaseException();

            values = new ContentValues(2);
            values.put("modificationDate", currentTimestamp);
            values.put("modified", 1);
            // The null where clause stamps every userCurrency row and sets its modified flag, so
            // getUserCurrenciesJson exports the whole set.
            database.update("userCurrency", values, null, null);
            break;
        }
    }

    /**
     * Per-category converted totals of one item type between two days. Incomes are ordered
     * descending, and expenses ascending while still negative, which puts the largest spending
     * first before the sign flip. Only categories with at least one live item in range appear,
     * because the join is INNER. Returns null when nothing matches.
     */
    public ArrayList<CategorySummary> loadCategoryTotals(long accountId, long startDate, long endDate, int itemType) throws DatabaseException {
        boolean income;
        Preconditions.checkArgument(itemType == 0 || itemType == 1);
        ensureOpen();

        Tag currency = accountId != 0L ? getCurrency(getAccount(
                accountId).getCurrencyId()) : getDefaultCurrency();

        // The day-truncated item date is compared with formatted day strings on both sides, so the
        // end day is included.
        String date = "strftime('%Y-%m-%d'," + String.format("i.%s", "date") + ")";

        String startDateStr = "'" + DateUtils.formatDateWithPattern(startDate, "yyyy-MM-dd") + "'";
        String endDateStr = "'" + DateUtils.formatDateWithPattern(endDate, "yyyy-MM-dd") + "'";

        SQLiteDatabase db = database;

        String table = String.format("%s AS i INNER JOIN %s AS c ON i.%s=c.%s", new Object[]{
                "item", "category", "categoryId", "id"});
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
            throw new DatabaseException();

        if (cursor.moveToFirst()) {
            ArrayList<CategorySummary> items = new ArrayList<>(
                    cursor.getCount());
            do {
                float categoryTotal = cursor.getFloat(4);
                // Expense totals are stored negative and turned positive here. A total of exactly
                // 0 is then passed as 0.0F, so -0.0 never reaches the model.
                if (!income) categoryTotal *= -1;
                items.add(new CategorySummary(cursor.getLong(0), itemType, cursor
                        .getString(1), cursor.getInt(2), cursor
                        .getFloat(3), (categoryTotal != 0.0F) ? categoryTotal : 0.0F, currency.symbol,currency.code));
            } while (cursor.moveToNext());

            cursor.close();
            return items;
        } else {
            cursor.close();
            return null;
        }

    }

    /**
     * Returns one entry per year and period between the first and last item dates. Filler entries
     * come from buildPeriodTotals. The list is empty when there are no items or when the
     * period is CustomPeriod or AllPeriod.
     */
    public ArrayList<PeriodTotals> loadPeriodTotals(long accountId, StatisticPeriod period) throws DatabaseException {
        ensureOpen();

        Long firstDate = getFirstItemDate();
        Long lastDate = getLastItemDate();
        ArrayList<PeriodTotals> periods = new ArrayList<>();

        if (firstDate != null && !period.isSamePeriod(StatisticPeriod.CustomPeriod) && !period.isSamePeriod(StatisticPeriod.AllPeriod)) {
            String date = "strftime('%Y-%m-%d'," + String.format("%s", "date") + ")";
            Tag currency = accountId != 0L ? getCurrency(getAccount(
                    accountId).getCurrencyId()) : getDefaultCurrency();

            String firstDateStr = "'" + DateUtils.formatDateWithPattern(firstDate.longValue(), "yyyy-MM-dd") + "'";
            String lastDateStr = "'" + DateUtils.formatDateWithPattern(lastDate.longValue(), "yyyy-MM-dd") + "'";
            Log.d("selectPeriodModel", firstDateStr + "  " + lastDateStr);

            // BETWEEN is inclusive, so items on the first and last day are counted.
            String selection = String.format("%s %s=%d AND %s BETWEEN %s AND %s",
                    (accountId != 0L) ? String.format("%s=%d AND", "accountId", Long.valueOf(accountId)) : "",
                    "state", Integer.valueOf(0), date, firstDateStr, lastDateStr);
            // Columns 3 and 6 of this select list carry the two grouping keys, and the loop below
            // reads each period as a run of adjacent rows.
            String[] columns = buildPeriodColumns(period, "period", "year", accountId);
            Cursor cursor = database.query("item", columns, selection, null,
                    String.format("%s,%s,%s", "itemType", "period", "year"), null,
                    String.format("%s DESC", "date"), null);

            if (!cursor.moveToFirst()) {
                cursor.close();
                return periods;
            }

            do {
                // The value of column 3 goes into yearKey and that of column 6 into periodKey; a
                // change in either ends the run.
                int yearKey = Integer.valueOf(cursor.getString(3));
                int periodKey = cursor.getInt(6);
                // Columns 4 and 5 are the first and last item day inside the group.
                // StatisticPeriod turns them into the period's start and end.
                long start = period.getPeriodStart(cursor.getString(4));
                long end = period.getPeriodEnd(cursor.getString(5));
                Log.d("selectPeriodModel", DateUtils.formatDateTime(start) + "  " + DateUtils.formatDateTime(end) + "  "
                        + yearKey + "  " + cursor.getString(4) + "  " + cursor.getString(5));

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
                } while (cursor.moveToNext()
                        && (yearKey == Integer.valueOf(cursor.getString(3)).intValue() && periodKey == cursor.getInt(6)));
                // The inner loop has moved one row past the run, or off the end. Stepping back
                // lets the outer moveToNext land on the first row of the next run, or return false
                // after the last one.
                cursor.moveToPrevious();

                periods.add(totals);
            } while (cursor.moveToNext());

            cursor.close();
            // buildPeriodTotals receives the last date before the first date.
            return buildPeriodTotals(periods, period, lastDate.longValue(), firstDate.longValue());
        }

        return periods;
    }

    /**
     * Like loadPeriodTotals, but each period also carries its expense and income category lists.
     * For CustomPeriod or AllPeriod, or when there are no items, it returns a single group from
     * buildReport over customStart to customEnd, or an empty list when buildReport finds no items.
     */
    public ArrayList<PeriodGroup> loadPeriodGroups(long accountId, StatisticPeriod period, Long customStart, Long customEnd) throws DatabaseException {
        ensureOpen();

        ArrayList<PeriodGroup> groups = new ArrayList<>();
        Long firstDate = getFirstItemDate();
        Long storedLastDate = getLastItemDate();
        // Falls back to the current time when no item exists.
        Long lastDate = storedLastDate == null ? Long.valueOf(DateUtils.getCurrentTimeMillis()) : storedLastDate;

        if (firstDate != null && !period.isSamePeriod(StatisticPeriod.CustomPeriod) && !period.isSamePeriod(StatisticPeriod.AllPeriod)) {
            String date = "strftime('%Y-%m-%d'," + String.format("%s", "date") + ")";
            Tag currency = accountId != 0L ? getCurrency(getAccount(
                    accountId).getCurrencyId()) : getDefaultCurrency();

            String firstDateStr = "'" + DateUtils.formatDateWithPattern(firstDate.longValue(), "yyyy-MM-dd") + "'";
            String lastDateStr = "'" + DateUtils.formatDateWithPattern(lastDate.longValue(), "yyyy-MM-dd") + "'";

            String selection = String.format("%s %s=%d AND %s >= %s AND %s<=%s",
                    (accountId != 0L) ? String.format("%s=%d AND", "accountId", Long.valueOf(accountId)) : "",
                    "state", Integer.valueOf(0), date, firstDateStr, date, lastDateStr);
            String[] columns = buildPeriodColumns(period, "period", "year", accountId);
            Cursor cursor = database.query("item", columns, selection, null,
                    String.format("%s,%s,%s", "itemType", "period", "year"), null,
                    String.format("%s DESC", "date"), null);

            if (!cursor.moveToFirst()) {
                cursor.close();
                return groups;
            }

            do {
                int yearKey = Integer.valueOf(cursor.getString(3));
                int periodKey = cursor.getInt(6);
                long start = period.getPeriodStart(cursor.getString(4));
                long end = period.getPeriodEnd(cursor.getString(5));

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
                cursor.moveToPrevious();

                // Two extra queries per period fetch the category breakdown for exactly the
                // summary's start and end.
                ArrayList<CategorySummary> expenseCategories = loadCategoryTotals(accountId, totals.getStartTime(), totals.getEndTime(), 0);
                ArrayList<CategorySummary> incomeCategories = loadCategoryTotals(accountId, totals.getStartTime(), totals.getEndTime(), 1);
                group.setSummary(totals);
                group.setExpenses(expenseCategories);
                group.setIncomes(incomeCategories);
                groups.add(group);
            } while (cursor.moveToNext());

            cursor.close();
            // Fills the periods between the first item date and lastDate that had no data with
            // empty groups.
            return buildPeriodGroups(groups, period, lastDate.longValue(), firstDate.longValue());
        }

        PeriodGroup group = buildReport(accountId, period, customStart, customEnd);
        if (group != null)
            groups.add(group);
        return groups;
    }

    /**
     * Makes the currency id index the selected one, reordering slots when needed. All four slots
     * must exist and one of them must be selected, or DatabaseException is thrown. A currency in
     * slot 1 or 2 is simply selected. One in slot 3 or 4 is selected in place when ignore is true;
     * otherwise it moves to slot 2 and the others shift down. A currency found in no slot goes to
     * slot 2, and the old slot 4 currency drops out.
     */
    public void selectCurrency(int index, boolean ignore)
            throws DatabaseException {
        Preconditions.checkArgument(Tag.isValidIndex(index));

        ensureOpen();

        try {
            String currentTimestamp = helper.currentTimestamp();
            String where;
            database.beginTransaction();
            Cursor cursor = database.query("userCurrency",
                    new String[]{String.format("%s", new Object[]{"id"}),
                            String.format("%s", new Object[]{"currencyId"}),
                            String.format("%s", new Object[]{"selected"})},
                    String.format("%s >= 1 AND %s <= 4", new Object[]{
                            "id", "id"}), null, null, null, "id", null);
            if (cursor == null)
                throw new DatabaseException();

            // one to four collect the currency id of each slot, and selected collects the currency
            // id of the selected slot; 0 means missing.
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

            // A missing slot or a missing selection aborts inside the transaction, so nothing has
            // been written yet.
            if ((one == 0 || selected == 0
                    || two == 0 || three == 0) || four == 0)
                throw new DatabaseException();

            // index and selected are both currency ids, so choosing the currency that is already
            // selected changes nothing.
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
                        // Swap: slot 2 takes index and becomes selected, and slot 3 takes the
                        // previous slot 2 currency.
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
                        // Rotation: slot 2 takes index, slot 3 the old slot 2 and slot 4 the old
                        // slot 3. With slots A, B, C, D and index D the result is A, D, B, C.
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
                        // where is null here, so every slot is stamped and marked modified.
                        database.update("userCurrency", values, where, null);
                    }
                } else {
                    // index is in no slot. With A, B, C, D the result is A, index, B, C, and D is
                    // no longer a user currency.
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
            // Any failure inside, including a missing slot, rolls the transaction back before the
            // exception leaves.
            throw new DatabaseException();
        } finally {
            database.endTransaction();
        }

        incrementChangeCount();
    }

    /**
     * No category, date or type filter: all live items, or those of one account when id is not 0.
     */
    public ArrayList<TransactionRecord> loadTransactions(long id, TransferFilter transferFilter) throws DatabaseException {
        return loadFilteredTransactions(id, null, null, null, null, transferFilter);
    }

    /**
     * Each nullable filter adds one AND condition, and only when it is set. Dates compare by day,
     * so toDate includes its whole day. Rows arrive from SQL newest first, and the list is then
     * sorted by TransactionRecord's natural order. transferFilter only affects transfer legs;
     * other items always pass. Returns an empty list rather than null when nothing matches.
     */
    public ArrayList<TransactionRecord> loadFilteredTransactions(long accountId, Long categoryId, Long fromDate, Long toDate, Integer itemType, TransferFilter transferFilter) throws DatabaseException {
        ensureOpen();

        String format = "strftime('%Y-%m-%d'," + String.format("i.%s", new Object[]{"date"}) + ")";
        String fromDateStr = null, toDateStr = null;

        if (fromDate != null)
            fromDateStr = "'" + DateUtils.formatDateWithPattern(fromDate
                    .longValue(), "yyyy-MM-dd") + "'";
        if (toDate != null)
            toDateStr = "'" + DateUtils.formatDateWithPattern(toDate
                    .longValue(), "yyyy-MM-dd") + "'";

        // LEFT joins keep items whose category, currency or account row is absent. A missing
        // category gives a null name, and its image becomes 0 below.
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
            throw new DatabaseException();

        ArrayList<TransactionRecord> transactions = new ArrayList<>();
        TransactionRecord transactionRecord;
        if (cursor.getCount() > 0) {
            transactions = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {

                Log.d("transfer", cursor.getFloat(14) + " " + cursor.getInt(15) + "  " + cursor.getInt(16));
                long transferId = cursor.getLong(4);

                // WITHOUT_TRANSFER drops every transfer leg, ONLY_INCOME keeps only incoming legs
                // (type 1), ONLY_EXPENSE keeps only outgoing legs, and any other value keeps both.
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
                // Stored expenses are negative. Flipping every type except 1 gives positive
                // amounts, and the check in the constructor call turns -0.0 into 0.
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
                        cursor.getFloat(16)
                );
                transactions.add(transactionRecord);


            }
        }
        cursor.close();

        // Sorting happens in Java after filtering, so the SQL order only decides the input order.
        Collections.sort(transactions);

        return transactions;
    }
    
    /**
     * Subtracts amount from the account's balance and marks the row modified, reversing
     * addToAccountBalance. For a stored expense of -10 at account rate 1, withdraw(-10) raises the
     * balance by 10. Only the amount is bound; the timestamp and id are formatted into the SQL.
     */
    void withdraw(long from, float amount) throws DatabaseException {
        Preconditions.checkId(from);
        
        ensureOpen();
        
        String sql = String.format("UPDATE %s SET %s=%s-?, %s='%s', %s=1 WHERE %s=%d", "account", "balance", "balance", "modificationDate", getDateFormat().format(new Date()), "modified", "id", from);
        database.execSQL(sql, new Object[]{amount});
    }
    
    /**
     * Switches an account to a new currency while keeping its value. Item rates are recomputed for
     * the new currency, and the old balance is converted at today's rate. The offset is then
     * chosen so that offset plus the item total equals that converted balance, which is the
     * formula updateAccountBalance uses. The month cache is cleared because rates changed.
     */
    public void changeAccountCurrency(long id, int newCurrencyId) throws DatabaseException {
        Preconditions.checkId(id);
        Preconditions.checkArgument(Tag.isValidIndex(newCurrencyId));
        
        ensureOpen();
        
        int appCurrencyId = getDefaultCurrencyId();
        
        // Read before the transaction, so the old currency and balance are still the values on
        // disk.
        Transaction account = getAccount(id);

        try {
            database.beginTransaction();

            // Items are recomputed first, so the TOTAL below already uses the new account rates.
            updateItemAccountRates(id, newCurrencyId);
            
            Cursor result = database.query("item", new String[]{String.format("TOTAL(%s*%s)", "amount", "accountCurrencyRate")}, String.format("%s=%d AND %s=%d", "accountId", id, "state", 0), null, null, null, null, null);
            if (result == null) {
                throw new DatabaseException();
            }
            
            float totalAmount = 0;
            if (result.moveToNext()) {
                totalAmount = result.getFloat(0);
            }
            result.close();
            
            Date today = new Date();
            
            Conversion conversion = calculateRate(account.getCurrencyId(), newCurrencyId, today);
            Conversion appConversion = calculateRate(newCurrencyId, appCurrencyId, today);
            
            // Worked example: a balance of 200 at rate 1.1 gives 220. With an item total of 150,
            // the offset is then set to 70 and the balance to 220.
            float oldAmount = account.getBalance() * conversion.rate;
            account.setCurrencyId(newCurrencyId);
            account.setAppCurrencyRate(appConversion.rate);
            account.setAppCurrencyRateDate(appConversion.date);
            account.setOffset(oldAmount - totalAmount);
            account.setBalance(oldAmount);
            
            // saveAccountChanges begins a nested transaction inside this one, and nothing is
            // committed until the outer endTransaction.
            saveAccountChanges(account);
            deleteMonths();
            
            database.setTransactionSuccessful();
            
            // Raised inside the try, before the transaction ends.
            incrementChangeCount();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            database.endTransaction();
        }
    }
    
    /**
     * Hands the current database handle and a file name to DatabaseExporter. No ensureOpen call
     * happens here, so the handle is whatever the field holds.
     */
    public void exportDatabase(DatabaseExporter.ExportListener listener) {
        DatabaseExporter exporter = new DatabaseExporter(context, database, "Spender");
        exporter.exportDatabase(listener);
    }

    public void addListener(ChangeListener listener) {
        Preconditions.checkNotNull(listener);
        
        listeners.add(listener);
    }
    
    /**
     * SQLiteDatabase.insert returns -1 instead of throwing, and that is turned into
     * DatabaseException. modificationDate must be non-null for formatting.
     */
    void insertUserCurrency(UserCurrencyRecord toInsert) throws DatabaseException {
        Preconditions.checkNotNull(toInsert);
        
        ensureOpen();
        
        ContentValues values = new ContentValues(5);
        values.put("id", toInsert.id);
        values.put("currencyId", toInsert.currencyId);
        // selected is always written as 0. importUserCurrencies applies the selection afterwards
        // through selectUserCurrency.
        values.put("selected", 0);
        values.put("modificationDate", getDateFormat().format(toInsert.modificationDate));
        values.put("modified", toInsert.modified ? 1 : 0);

        long currencyId = database.insert("userCurrency", null, values);
        if (currencyId == -1) {
            throw new DatabaseException();
        }
    }
    
    /**
     * The id is 0 on entry and is replaced by the new row id. Balance always starts at
     * 0. The account row and its userAccount link are two separate inserts with no transaction
     * opened here.
     */
    void insertAccountRecord(AccountRecord toInsert, long userId) throws DatabaseException {
        Preconditions.checkNotNull(toInsert);
        Preconditions.checkId(toInsert.id);
        Preconditions.checkId(toInsert.globalId);
        Preconditions.checkId(userId);
        
        ensureOpen();
        
        ContentValues values = new ContentValues(10);
        values.put("name", toInsert.name);
        values.put("currencyId", toInsert.currencyId);
        values.put("appCurrencyRate", toInsert.appCurrencyRate);
        values.put("appCurrencyRateDate", toInsert.appCurrencyRateDate);
        values.put("offset", toInsert.offset);
        // After an import, importBackup calls updateAccountBalance for every id collected in
        // accountIds, and that call sets the real balance.
        values.put("balance", 0);
        values.put("sequence", toInsert.sequence);
        values.put("modificationDate", getDateFormat().format(toInsert.modificationDate));
        values.put("modified", toInsert.modified ? 1 : 0);
        // state comes from the record, so an account deleted remotely is inserted already deleted.
        values.put("state", toInsert.state);
        
        long accountId = database.insert("account", null, values);
        if (accountId == -1) {
            throw new DatabaseException();
        }
        
        // The record receives the local id, so the caller can add it to accountIds.
        toInsert.id = accountId;
        
        // Link the new account to the user
        Preconditions.checkId(userId);
        Preconditions.checkId(accountId);
        Preconditions.checkId(toInsert.globalId);
        
        ContentValues userValues = new ContentValues(3);
        userValues.put("userId", userId);
        userValues.put("accountId", accountId);
        userValues.put("globalId", toInsert.globalId);
        if (database.insert("userAccount", null, userValues) == -1) {
            throw new DatabaseException();
        }
    }
    
    /**
     * Writes a BudgetRecord back to the single budget row and updates the cache. pending false
     * clears the modified flag, so after an import getBudgetJson stops exporting the budget.
     * Exactly one row must change.
     */
    void updateBudget(BudgetRecord record) throws DatabaseException {
        Preconditions.checkNotNull(record);
        Preconditions.checkNotNull(record.date);
        
        ensureOpen();
        
        ContentValues values = new ContentValues(3);
        values.put("activated", record.active ? 1 : 0);
        values.put("modificationDate", getDateFormat().format(record.date));
        values.put("modified", record.pending ? 1 : 0);
        int updatedRows = database.update("budget", values, String.format("%s=1", "id"), null);
        if (updatedRows != 1) {
            throw new DatabaseException();
        }

        budgetActivated = record.active;
    }
    
    /**
     * Import counterpart of insertAccountRecord. It inserts the category with the record's own
     * timestamp, modified flag and state, then links it to userId and its global id in
     * userCategory.
     */
    void insertCategory(CategoryRecord category, long userId) throws DatabaseException {
        Preconditions.checkNotNull(category);
        Preconditions.checkId(category.id);
        Preconditions.checkId(category.globalId);
        Preconditions.checkId(userId);
        
        ensureOpen();
        
        ContentValues values = new ContentValues(8);
        values.put("itemType", category.itemType);
        values.put("name", category.name);
        values.put("image", category.image);
        values.put("budget", category.budget);
        values.put("sequence", category.sequence);
        values.put("modificationDate", getDateFormat().format(category.modificationDate));
        values.put("modified", category.modified ? 1 : 0);
        values.put("state", category.state);

        long categoryId = database.insert("category", null, values);
        if (categoryId == -1) {
            throw new DatabaseException();
        }
        
        category.id = categoryId;
        
        // Link the new category to the user
        Preconditions.checkId(userId);
        Preconditions.checkId(categoryId);
        Preconditions.checkId(category.globalId);
        
        ContentValues userValues = new ContentValues(3);
        userValues.put("userId", userId);
        userValues.put("categoryId", categoryId);
        userValues.put("globalId", category.globalId);
        if (database.insert("userCategory", null, userValues) == -1) {
            throw new DatabaseException();
        }
    }
    
    /**
     * Import insert of an item plus its userItem link. Type 0 amounts are negated before storing,
     * and the month and day indexes come from createdDate. transfer is written from the record,
     * which is still 0 for a fresh import record; importItems links both legs afterwards.
     */
    void insertItem(ItemRecord item, long userId) throws DatabaseException {
        Preconditions.checkNotNull(item);
        Preconditions.checkId(item.id);
        Preconditions.checkId(item.globalId);
        Preconditions.checkId(userId);
        
        ensureOpen();
        
        // getCalendar is shared and set to UTC, so the indexes below are UTC month and day. A date
        // in March of year Y gives monthIndex Y*12+2, because Calendar.MONTH starts at 0.
        Calendar calendar = getCalendar();
        calendar.setTime(item.createdDate);
        // Months counted since year 0
        final int monthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
        final int dayIndex =  calendar.get(Calendar.DAY_OF_MONTH);
        
        ContentValues values = new ContentValues(18);
        values.put("accountId", item.accountId2);
        values.put("categoryId", item.categoryId);
        values.put("itemType", item.itemType);
        values.put("transfer", item.transfer);
        values.put("amount", item.itemType == 0 ? -item.amount : item.amount);
        values.put("date", getDateFormat().format(item.createdDate));
        values.put("currencyId", item.currencyId);
        values.put("appCurrencyRate", item.appCurrencyRate);
        values.put("appCurrencyRatePrecision", item.appCurrencyRatePrecision);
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
            throw new DatabaseException();
        }
        
        item.id = itemId;
        
        // Link the new item to the user
        ContentValues userValues = new ContentValues(3);
        Preconditions.checkId(userId);
        Preconditions.checkId(itemId);
        Preconditions.checkId(item.globalId);
        userValues.put("userId", userId);
        userValues.put("itemId", itemId);
        userValues.put("globalId", item.globalId);
        if (database.insert("userItem", null, userValues) == -1) {
            throw new DatabaseException();
        }
    }

    /**
     * Soft-deletes a category and its live items in one transaction. Items and category keep their
     * rows with state 1 and modified set, so the deletion can be exported. deleteUnusedItems then
     * removes deleted items that have no global link. Account balances are not changed here.
     */
    public void markCategoryDeleted(TrackedEntry category) throws DatabaseException {
        Preconditions.checkNotNull(category);
        
        ensureOpen();

        try {
            database.beginTransaction();

            ContentValues values = new ContentValues(3);
            values.put("modificationDate", helper.currentTimestamp());
            values.put("modified", 1);
            values.put("state", 1);
            int result = database.update("item", values, String.format("%s=%d AND %s=%d", "categoryId", category.getId(), "state", 0), null);

            deleteUnusedItems();
            
            // The month cache is dropped only when at least one item was deleted.
            if (result > 0) {
                deleteMonths();
            }

            values = new ContentValues(3);
            values.put("modificationDate", helper.currentTimestamp());
            values.put("modified", 1);
            values.put("state", 1);
            database.update("category", values, String.format("%s=%d", "id", category.getId()), null);
            
            database.setTransactionSuccessful();
            
            incrementChangeCount();
        } catch(Exception e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            database.endTransaction();
        }
    }
    
    /**
     * The id must not be negative (new accounts have 0). A null rate date is stored as NULL. The new
     * row id is handed back through setId.
     */
    void createAccount(Transaction newAccount) throws DatabaseException {
        Preconditions.checkNotNull(newAccount);
        Preconditions.checkId(newAccount.getId());

        ensureOpen();

        ContentValues values = new ContentValues(11);
        values.put("name", newAccount.getName());
        values.put("currencyId", newAccount.getCurrencyId());
        values.put("appCurrencyRate", newAccount.getAppCurrencyRate());
        values.put("appCurrencyRateDate", newAccount.getAppCurrencyRateDate() != null ? getDateFormat().format(newAccount.getAppCurrencyRateDate()) : null);
        values.put("offset", newAccount.getOffset());
        values.put("balance", newAccount.getBalance());
        values.put("sequence", newAccount.getSequence());
        values.put("modificationDate", helper.currentTimestamp());
        values.put("modified", 1);
        values.put("state", 0);

        long accountId = database.insert("account", null, values);
        if (accountId == -1) {
            throw new DatabaseException();
        }

        newAccount.setId(accountId);
    }
    
    /**
     * Sets the account's state to 1. Its items in state 0 are marked the same way only when
     * withItems is true and the account row matched.
     */
    public void markAccountDeleted(Transaction account, boolean withItems) throws DatabaseException {
        Preconditions.checkNotNull(account);
        Preconditions.checkId(account.getId());

        ensureOpen();
        
        try {
            database.beginTransaction();

            ContentValues values = new ContentValues(3);
            values.put("modificationDate", getDateFormat().format(new Date()));
            values.put("modified", 1);
            values.put("state", 1);
    
            int result = database.update("account", values, String.format("%s=%d", "id", account.getId()), null);
            if (result > 0) {
                // deleteUnusedAccounts hard-deletes any deleted account without a non-zero global
                // link, which can include this one right away.
                deleteUnusedAccounts();
    
                if (withItems) {
                    values = new ContentValues(3);
                    values.put("modified", 1);
                    values.put("modificationDate", getDateFormat().format(new Date()));
                    values.put("state", 1);
                    // Only live items are marked, so items deleted earlier keep their earlier
                    // timestamp.
                    database.update("item", values, String.format("%s=%d AND %s=%d", "accountId", account.getId(), "state", 0), null);
                    
                    deleteUnusedItems();
                    deleteMonths();
                }
            }
            
            database.setTransactionSuccessful();
            
            incrementChangeCount();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Moves an amount between two different accounts as a linked pair of items: an outgoing type 0
     * item with a negated amount and an incoming type 1 item. The id and category checks and the item
     * types 0 and 1 are enforced before anything is written.
     */
    public void transferBetween(Schedule source, Schedule destination) throws DatabaseException {
        Preconditions.checkNotNull(source);
        Preconditions.checkArgument(source.getId() == 0 && source.getCategoryId() == 0 && source.getItemType() == 0);
        Preconditions.checkNotNull(destination);
        Preconditions.checkArgument(destination.getId() == 0 && destination.getCategoryId() == 0 && destination.getItemType() == 1);
        Preconditions.checkArgument(source.getAccountId() != destination.getAccountId());

        ensureOpen();

        Calendar calendar = getCalendar();
        
        calendar.setTime(source.getDate());
        // Each leg gets its own month index because the two dates may differ; setTime resets the
        // shared calendar before each read.
        final int fromMonthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
        ContentValues fromValues = new ContentValues(17);
        fromValues.put("accountId", source.getAccountId());
        fromValues.put("categoryId", 0);
        fromValues.put("itemType", 0);
        fromValues.put("amount", -source.getAmount());
        fromValues.put("date", getDateFormat().format(source.getDate()));
        fromValues.put("currencyId", source.getCurrencyId());
        fromValues.put("appCurrencyRate", source.getAppCurrencyRate());
        fromValues.put("appCurrencyRatePrecision", source.getAppCurrencyRatePrecision());
        fromValues.put("accountCurrencyRate", source.getAccountCurrencyRate());
        fromValues.put("accountCurrencyRatePrecision", source.getAccountCurrencyRatePrecision());
        fromValues.put("monthIndex", fromMonthIndex);
        fromValues.put("dayIndex", calendar.get(Calendar.DAY_OF_MONTH));
        fromValues.put("note", source.getNote());
        fromValues.put("sequence", source.getSequence());
        fromValues.put("modificationDate", helper.currentTimestamp());
        fromValues.put("modified", 1);
        fromValues.put("state", 0);
        
        calendar.setTime(destination.getDate());
        final int toMonthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
        ContentValues toValues = new ContentValues(17);
        toValues.put("accountId", destination.getAccountId());
        toValues.put("categoryId", 0);
        toValues.put("itemType", 1);
        toValues.put("amount", destination.getAmount());
        toValues.put("date", getDateFormat().format(destination.getDate()));
        toValues.put("currencyId", destination.getCurrencyId());
        toValues.put("appCurrencyRate", destination.getAppCurrencyRate());
        toValues.put("appCurrencyRatePrecision", destination.getAppCurrencyRatePrecision());
        toValues.put("accountCurrencyRate", destination.getAccountCurrencyRate());
        toValues.put("accountCurrencyRatePrecision", destination.getAccountCurrencyRatePrecision());
        toValues.put("monthIndex", toMonthIndex);
        toValues.put("dayIndex", calendar.get(Calendar.DAY_OF_MONTH));
        toValues.put("note", destination.getNote());
        toValues.put("sequence", destination.getSequence());
        toValues.put("modificationDate", helper.currentTimestamp());
        toValues.put("modified", 1);
        toValues.put("state", 0);

        try {
            database.beginTransaction();

            ContentValues values = new ContentValues(2);
            values.put("modificationDate", helper.currentTimestamp());
            values.put("modified", 1);
            // Both accounts are stamped modified, and an account id that matches no row aborts the
            // transfer.
            int result = database.update("account", values, String.format("%s=%d", "id", source.getAccountId()), null);
            if (result == 0) {
                throw new DatabaseException();
            }

            values = new ContentValues(2);
            values.put("modificationDate", helper.currentTimestamp());
            values.put("modified", 1);
            result = database.update("account", values, String.format("%s=%d", "id", destination.getAccountId()), null);
            if (result != 1) {
                throw new DatabaseException();
            }
            
            long transferredItemId = database.insert("item", null, fromValues);
            if (transferredItemId == -1) {
                throw new DatabaseException();
            }
            
            // The incoming leg's transfer column takes the row id of the outgoing leg that was
            // just inserted.
            toValues.put("transfer", transferredItemId);
    
            long transferredItemId2 = database.insert("item", null, toValues);
            if (transferredItemId2 == -1) {
                throw new DatabaseException();
            }
    
            // Point the outgoing item at its incoming counterpart
            values = new ContentValues(1);
            values.put("transfer", transferredItemId2);
    
            result = database.update("item", values, String.format("%s=%d", "id", transferredItemId), null);
            if (result != 1) {
                throw new DatabaseException();
            }
            
            // Balances change by amount times the account rate. For example, 50 at rate 0.9 takes 45
            // from the source, and the destination gains its own amount times rate.
            addToAccountBalance(source.getAccountId(), -source.getAmount() * source.getAccountCurrencyRate());
            
            addToAccountBalance(destination.getAccountId(), destination.getAmount() * destination.getAccountCurrencyRate());

            database.setTransactionSuccessful();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            database.endTransaction();
        }
        
        incrementChangeCount();
    }
    
    /**
     * Stores the time on the current user's row. There must be a current user, and exactly one row
     * must change.
     */
    public void setLastSyncDate(Date date) throws DatabaseException {
        Preconditions.checkNotNull(date);
        
        ensureOpen();
        
        long lastRowId = getUserId();
        if (lastRowId == 0) {
            throw new DatabaseException();
        }
        
        ContentValues values = new ContentValues(1);
        values.put("lastSyncDate", date != null ? getDateFormat().format(date) : null);
        int result = database.update("user", values, String.format("%s=%d", "id", lastRowId), null);
        if (result != 1) {
            throw new DatabaseException();
        }
    }
    
    /**
     * Saves several categories in one transaction. There is no catch, so an exception from one
     * save propagates and endTransaction rolls back every save. Each successful
     * saveCategoryChanges raises changeCount on its own.
     */
    public void saveCategories(List<TrackedEntry> toDelete) throws DatabaseException {
        Preconditions.checkNotNull(toDelete);
        
        ensureOpen();
        
        try {
            database.beginTransaction();
            
            for(TrackedEntry category : toDelete) {
                saveCategoryChanges(category);
            }
            
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
    
    /**
     * Adds one {"i" currency id, "r" rate, "d" date} entry to currencyRate, unless a rate for that
     * currency at the same date string already exists. Every failure, including a malformed object
     * or a date that does not parse, is only logged, and the caller gets no signal.
     */
    public void importRate(JSONObject rate) {
        Preconditions.checkNotNull(rate);
        try {
            ensureOpen();
            
            int currencyId = rate.getInt("i");
            float exchangeRate = (float) rate.getDouble("r");
            String exchangeRateDate = rate.getString("d");
            Date date = null;
            
            // JSONObject.getString throws for a missing key rather than returning null, and the
            // catch at the end absorbs that exception.
            if (exchangeRateDate != null) {
                try {
                    date = getDateFormat().parse(exchangeRateDate);
                } catch (ParseException e) {
                    FileLogger.logException(e);
                }
            }
            
            if (currencyId != 0 && date != null) {
                boolean exists = false;

                // The date is formatted again from the parsed value, so the comparison uses the
                // canonical stored form.
                Cursor result = database.query("currencyRate", new String[]{String.format("COUNT(%s)", "id")}, String.format("%s=%d AND %s=?", "currencyId", currencyId, "rateDate"), new String[]{getDateFormat().format(date)}, null, null, null);
                if (result == null) {
                    throw new DatabaseException();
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
                        throw new DatabaseException();
                    }
                }
            }
        } catch (Exception e) {
            FileLogger.logException(e);
        }
    }
    
    /**
     * Unlike updateBudget, this stamps the current time, always sets modified and calls
     * incrementChangeCount.
     */
    public void setBudgetActivated(boolean value) throws DatabaseException {
        ensureOpen();
        
        ContentValues values = new ContentValues(3);
        values.put("activated", value ? 1 : 0);
        values.put("modificationDate", helper.currentTimestamp());
        values.put("modified", 1);
        int result = database.update("budget", values, String.format("%s=%d", "id", 1), null);
        if (result != 1) {
            throw new DatabaseException();
        }
        
        budgetActivated = value;
        
        incrementChangeCount();
    }
    
    /**
     * Makes newCurrencyId the default and returns false when it already is. With an existing slot
     * 1, it rewrites slots and rates through setCurrency, recomputes the rates setCurrency marked
     * as missing and drops the month cache. Without slot 1, initCurrencies creates all four slots.
     */
    boolean changeCurrency(int newCurrencyId) throws DatabaseException {
        Preconditions.checkArgument(Tag.isValidIndex(newCurrencyId));
        
        ensureOpen();

        boolean result = true;
        int currentCurrencyId = getDefaultCurrencyId();

        if (newCurrencyId != currentCurrencyId) {
            boolean saved = false;

            Cursor cursor = database.query("userCurrency", new String[]{"COUNT(*)"}, String.format("%s=1", "id"), null, null, null, null, null);
            if (cursor == null) {
                throw new DatabaseException();
            }
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0) && cursor.getInt(0) > 0) {
                    saved = true;
                }
            }
            cursor.close();

            if (saved) {
                setCurrency(newCurrencyId);

                // These must run after setCurrency, which leaves behind the zero account rates and
                // the marker precision they search for.
                updateMissingAccountRates();
                updateMissingItemRates();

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
     * boundThreadId is set only while it is 0. Returns true only for that first set, and later
     * calls leave it unchanged.
     */
    boolean bindThread(long threadId) {
        Preconditions.checkState(ThreadGuard.isMainThread());
        Preconditions.checkId(threadId);
        
        boolean result = (this.boundThreadId == 0);
        if (result) {
            this.boundThreadId = threadId;
        }
        
        return result;
    }

    public boolean addTransaction(Schedule lead) throws DatabaseException {
        Preconditions.checkNotNull(lead);
        Preconditions.checkId(lead.getId());
        Preconditions.checkNonNegative(lead.getAccountId());
        Preconditions.checkNotNull(lead.getDate());
        Preconditions.checkNonNegative(lead.getCurrencyId());
        this.ensureOpen();

        Calendar cal = this.getCalendar();
        cal.setTime(lead.getDate());
        // months counted from year zero
        int monthIndex = cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH);

        // Type 1 keeps the amount positive; any other type stores it negated. The signed value feeds
        // both the balance and the month totals.
        float amount = lead.getItemType() == 1 ? lead.getAmount() : -lead.getAmount();
        Log.d("itemMonthIndex", this.getDateFormat().format(lead.getDate()) + "  " + monthIndex + "  " + cal.get(Calendar.DAY_OF_MONTH));
        ContentValues values = new ContentValues(17);
        values.put("itemType", lead.getItemType());
        values.put("accountId", lead.getAccountId());
        values.put("categoryId", lead.getCategoryId());
        values.put("amount", amount);
        values.put("date", this.getDateFormat().format(lead.getDate()));
        values.put("currencyId", lead.getCurrencyId());
        values.put("appCurrencyRate", lead.getAppCurrencyRate());
        values.put("appCurrencyRatePrecision", lead.getAppCurrencyRatePrecision());
        values.put("accountCurrencyRate", lead.getAccountCurrencyRate());
        values.put("accountCurrencyRatePrecision", lead.getAccountCurrencyRatePrecision());
        values.put("note", lead.getNote());
        values.put("sequence", lead.getSequence());
        values.put("monthIndex", monthIndex);
        values.put("dayIndex", cal.get(Calendar.DAY_OF_MONTH));
        values.put("modificationDate", this.helper.currentTimestamp());
        values.put("modified", 1);
        values.put("state", 0);

        try {
            this.database.beginTransaction();

            // A category id of 0 means the item has no category, so no category row is touched.
            if(lead.getCategoryId() != 0) {
                ContentValues categoryValues = new ContentValues(2);
                categoryValues.put("modificationDate", this.helper.currentTimestamp());
                categoryValues.put("modified", 1);

                String whereClause = String.format("%s=%d", "id", lead.getCategoryId());
                if(this.database.update("category", categoryValues, whereClause, null) == 0)
                    throw new DatabaseException();
            }

            // The account is stamped before the insert, and an unknown account id aborts the whole
            // transaction.
            ContentValues accountValues = new ContentValues(2);
            accountValues.put("modificationDate", this.helper.currentTimestamp());
            accountValues.put("modified", 1);

            String whereClause2 = String.format("%s=%d", "id", lead.getAccountId());
            if(this.database.update("account", accountValues, whereClause2, null) == 0)
                throw new DatabaseException();

            // The new row id is not written back to lead.
            if (this.database.insert("item", null, values) == -1L) {
                throw new DatabaseException();
            }

            // The two rates scale the same signed amount for different targets. The account
            // balance uses accountCurrencyRate, and the month totals use appCurrencyRate. For
            // example, an expense of 10 with rates 1.1 and 0.9 subtracts 11 from the balance and
            // adds -9 to the month.
            addToAccountBalance(lead.getAccountId(), amount * lead.getAccountCurrencyRate());
            addMonthAmount(lead.getItemType(), monthIndex, amount * lead.getAppCurrencyRate());
            this.database.setTransactionSuccessful();
        } catch (Exception ex) {
            FileLogger.logException(ex);
            throw new DatabaseException();
        } finally {
            this.database.endTransaction();
        }

        // Reached only after a successful commit; failures throw before this line.
        this.incrementChangeCount();
        return true;
    }

    /**
     * Compares name case-sensitively with String.equals against live categories of the same type,
     * skipping the row whose id equals id, so an existing category may keep its own name. For a
     * new category, id 0 excludes nothing, since SQLite row ids start at 1.
     */
    public boolean isCategoryNameUnique(String name, int itemType, long id) throws DatabaseException {
        Preconditions.checkNotNull(name);
        Preconditions.checkArgument(itemType == 0 || itemType == 1);
        this.ensureOpen();

        String selection = String.format("%s=%d AND %s!=%d AND %s=%d",
                "itemType", Integer.valueOf(itemType),
                "id", Long.valueOf(id),
                "state", Integer.valueOf(0));

        Cursor cursor = this.database.query(
                "category",
                new String[]{"name"},
                selection, null, null, null, null);
        if (cursor == null) {
            throw new DatabaseException();
        }

        boolean isUnique = true;
        while (cursor.moveToNext()) {
            if (name.equals(cursor.getString(0))) {
                isUnique = false;
                break;
            }
        }

        cursor.close();
        return isUnique;
    }

    /**
     * Writes the dirty fields of several accounts in one transaction and raises changeCount once
     * if any account changed. An empty list returns false without opening a transaction.
     */
    public boolean saveChanges(ArrayList<Transaction> transactions) throws DatabaseException {
        Preconditions.checkNotNull(transactions);
        this.ensureOpen();

        boolean isChanged = false;
        if (transactions.size() > 0) {
            try {
                this.database.beginTransaction();

                for (Transaction transaction : transactions) {
                    // On booleans, |= does not short-circuit, so writeAccountChanges runs for every
                    // transaction even after one has reported a change. With ||, the remaining
                    // transactions would be skipped.
                    isChanged |= writeAccountChanges(transaction);
                }

                this.database.setTransactionSuccessful();
            } catch (Exception ex) {
                FileLogger.logException(ex);
                throw new DatabaseException();
            } finally {
                this.database.endTransaction();
            }
        }

        if (isChanged) {
            this.incrementChangeCount();
        }

        return isChanged;
    }

    /**
     * Merges incoming user-currency slots {i, c, s, m}. A slot takes the incoming values when it
     * is missing locally or its local modificationDate is not later. Changed rows are stored as
     * not modified, the last selected slot is applied at the end, and the stored set must then
     * pass validateCurrencies. When slot 1 ends up on a currency other than the previous default,
     * rates of accounts and items not linked to the current user are reset.
     */
    boolean importUserCurrencies(JSONArray currencies) throws DatabaseException, ParseException, JSONException {
        Preconditions.checkNotNull(currencies);
        this.ensureOpen();

        // The default before the import, compared with the incoming slot 1 to decide whether rates
        // must be reset.
        int currencyId = this.getDefaultCurrencyId();
        Integer selectedIndex = null;
        boolean importCurrency = false;
        boolean isChanged = false;
        ArrayList<Integer> insertedIds = new ArrayList<>();
        ArrayList<Integer> updatedIds = new ArrayList<>();

        for (int i = 0; i < currencies.length(); i++) {
            JSONObject json = currencies.getJSONObject(i);
            int slotId = json.getInt("i");
            Date modificationDate = this.getDateFormat().parse(json.getString("m"));

            boolean isNewCurrency = false;
            boolean isUpdatedCurrency = false;

            UserCurrencyRecord currencyRecord = getUserCurrency(slotId);
            // compareTo <= 0 means the local row is older or equally old, so ties go to the
            // incoming record.
            if (currencyRecord == null || currencyRecord.modificationDate.compareTo(modificationDate) <= 0) {
                if (currencyRecord == null) {
                    currencyRecord = new UserCurrencyRecord();
                    currencyRecord.id = slotId;
                    isNewCurrency = true;
                } else {
                    isUpdatedCurrency = true;
                }

                currencyRecord.currencyId = json.getInt("c");
                currencyRecord.selected = json.has("s") ? json.getBoolean("s") : false;
                currencyRecord.modificationDate = modificationDate;
                currencyRecord.modified = false;
                if (currencyRecord.selected) {
                    selectedIndex = currencyRecord.id;
                }

                isChanged = true;
            }

            // Rows are written right away, so a later exception depends on importBackup's
            // transaction to undo them.
            if (isNewCurrency)
                this.insertUserCurrency(currencyRecord);
            else if (isUpdatedCurrency)
                this.saveUserCurrency(currencyRecord);

            if ((isNewCurrency || isUpdatedCurrency)) {
                if (currencyRecord.id == 1 && currencyRecord.currencyId != currencyId) {
                    importCurrency = true;
                }

                if (isNewCurrency)
                    insertedIds.add(currencyRecord.id);
                else
                    updatedIds.add(currencyRecord.id);
            }
        }

        if (selectedIndex != null) {
            this.selectUserCurrency(selectedIndex);
        }

        // Inserted currencies are accepted only as a complete set: exactly ids 1 to 4, with no
        // update in the same batch. Inserting only id 2, or inserting 1 to 4 with an update of one,
        // throws. By this point the rows have already been written by insertUserCurrency.
        if (insertedIds.size() > 0) {
            boolean isValidSets = updatedIds.size() == 0 &&
                    insertedIds.size() == 4 &&
                    insertedIds.contains(1) &&
                    insertedIds.contains(2) &&
                    insertedIds.contains(3) &&
                    insertedIds.contains(4);
            if (!isValidSets) {
                throw new DatabaseException();
            }
        }

        if (insertedIds.size() > 0 || updatedIds.size() > 0) {
            // validateCurrencies checks the complete stored set after the writes, not only the
            // incoming rows.
            this.validateCurrencies();
        }

        if (importCurrency) {
            // Both resets touch only rows not linked to the current user.
            this.resetAccountRates();
            this.resetItemRates();
        }

        return isChanged;
    }

    /**
     * Merges incoming accounts {g global id, i local id, t initial, n, u, r, d, o, e, m, s} for
     * userId. findAccountRecord looks up a match for each entry, and the incoming values win when
     * there is none or the local date is not later. A newer local record still gets the global id
     * attached. Local ids of inserted accounts, and of accounts overwritten from the input, go
     * into accountIds for a later balance recompute.
     */
    boolean importAccounts(JSONArray accounts, int accountCurrencyId, long userId, HashSet<Long> accountIds) throws DatabaseException, ParseException, JSONException
    {
        Preconditions.checkNotNull(accounts);
        Preconditions.checkNonNegative(accounts.length());
        Preconditions.checkNonNegative(userId);
        Preconditions.checkNotNull(accountIds);
        this.ensureOpen();

        int currencyId = this.getDefaultCurrencyId();
        boolean isChanged = false;
        boolean isNew;
        boolean isUpdated;
        Date modificationDate;
        long globalAccountId;
        long localAccountId;
        boolean isInitial;
        AccountRecord account;
        JSONObject jsonObject;
        Date currentDate = new Date();

        for(int i = 0, count = accounts.length(); i < count; i++) {
            jsonObject = accounts.getJSONObject(i);

            globalAccountId = jsonObject.getLong("g");
            localAccountId = jsonObject.has("i") ? jsonObject.getLong("i") : 0;
            isInitial = jsonObject.has("t") ? jsonObject.getBoolean("t") : false;
            modificationDate = this.getDateFormat().parse(jsonObject.getString("m"));

            isNew = false;
            isUpdated = false;
            // With "t" true, the lookup also accepts the local account flagged initial.
            account = findAccountRecord(localAccountId, globalAccountId, isInitial, userId);
            if(account == null || account.modificationDate.compareTo(modificationDate) <= 0) {
                if(account == null) {
                    isNew = true;
                    account  = new AccountRecord(0);
                } else {
                    isUpdated = true;
                    // Flags 6 marks a record overwritten from the incoming data. Only such
                    // updates, and new inserts, are reported through accountIds.
                    account.flags = 6;
                }

                account.globalId = globalAccountId;
                account.name = jsonObject.has("n") ? jsonObject.getString("n") : "";
                // The currency falls back first to accountCurrencyId, then to the default currency
                // when accountCurrencyId is 0.
                account.currencyId = jsonObject.has("u") ? jsonObject.getInt("u") : accountCurrencyId != 0 ? accountCurrencyId : currencyId;
                account.appCurrencyRate = jsonObject.has("r") ? (float)jsonObject.getDouble("r") : 1f;
                account.appCurrencyRateDate = jsonObject.has("d") ? jsonObject.getString("d") : null;
                account.offset = jsonObject.has("o") ? (float)jsonObject.getDouble("o") : 0f;
                account.sequence = jsonObject.has("e") ? jsonObject.getLong("e") : 0;
                account.modificationDate = modificationDate;
                account.modified = false;
                account.state = jsonObject.has("s") ? jsonObject.getInt("s") : 0;

                // When accountCurrencyId differs from the default currency, the imported rate is
                // replaced by the computed rate, and appCurrencyRateDate holds that rate's date. The
                // record is stamped with the current date and marked modified, so it counts as a
                // local change.
                if(accountCurrencyId != currencyId) {
                    Conversion rateInfo = this.calculateRate(account.currencyId, currencyId, currentDate);
                    account.appCurrencyRate = rateInfo.rate;
                    account.appCurrencyRateDate = rateInfo.date != null ? this.getDateFormat().format(rateInfo.date) : null;
                    account.modificationDate = currentDate;
                    account.modified = true;
                }
            } else if(account.globalId == 0) {
                // newer local record that only lacks its global id
                account.globalId = globalAccountId;
                // Flags 2 marks a record whose only change is the attached global id. It is saved
                // but not added to accountIds.
                account.flags = 2;
                isUpdated = true;
            }

            if(isNew) {
                insertAccountRecord(account, userId);
                Long localId = Long.valueOf(account.id);
                // accountIds receives account.id as it stands after insertAccountRecord.
                accountIds.add(localId);
                isChanged = true;
            }
            else if(isUpdated) {
                // saveAccount rewrites the row for flags 6 and writes the user link in both cases,
                // since 6 and 2 both contain bit 2.
                isChanged |= this.saveAccount(account, userId);
                if(account.flags == 6) {
                    Long localId = Long.valueOf(account.id);
                    accountIds.add(localId);
                }
            }
        }

        return isChanged;
    }

    /**
     * Category counterpart of importAccounts, with keys g, i, t, n, p, b, e, m, s, and ties on
     * modificationDate going to the incoming data. It collects no ids and converts no currencies.
     * isChanged is set only when incoming values were taken, not for a bare global-id link.
     */
    boolean importGlobalCategories(JSONArray categories, long userId) throws DatabaseException, ParseException, JSONException
    {
        Preconditions.checkNotNull(categories);
        Preconditions.checkNonNegative(categories.length());
        Preconditions.checkNonNegative(userId);
        this.ensureOpen();

        boolean isChanged = false;
        boolean isNew;
        boolean isUpdated;
        Date modificationDate;
        long globalCategoryId;
        long localCategoryId;
        CategoryRecord category;
        JSONObject jsonObject;

        for(int i = 0; i < categories.length(); i++) {
            jsonObject = categories.getJSONObject(i);

            globalCategoryId = jsonObject.getLong("g");
            localCategoryId = jsonObject.has("i") ? jsonObject.getLong("i") : 0;
            modificationDate = this.getDateFormat().parse(jsonObject.getString("m"));

            isNew = false;
            isUpdated = false;
            category = this.findCategoryRecord(localCategoryId, globalCategoryId, userId);
            if(category == null || category.modificationDate.compareTo(modificationDate) <= 0) {
                if(category == null) {
                    isNew = true;
                    category  = new CategoryRecord(0);
                } else {
                    isUpdated = true;
                    category.flags = 6;
                }

                category.globalId = globalCategoryId;
                category.itemType = jsonObject.has("t") ? jsonObject.getInt("t") : 0;
                category.name = jsonObject.has("n") ? jsonObject.getString("n") : "";
                category.image = jsonObject.has("p") ? jsonObject.getInt("p") : 0;
                category.budget = jsonObject.has("b") ? (float)jsonObject.getDouble("b") : 0f;
                category.sequence = jsonObject.has("e") ? jsonObject.getLong("e") : 0;
                category.modificationDate = modificationDate;
                category.modified = false;
                category.state = jsonObject.has("s") ? jsonObject.getInt("s") : 0;
                isChanged = true;
            } else if(category.globalId == 0) {
                // newer local record that only lacks its global id
                category.globalId = globalCategoryId;
                category.flags = 2;
                isUpdated = true;
            }

            if(isNew)
                this.insertCategory(category, userId);
            else if(isUpdated)
                this.saveCategory(category, userId);
        }

        return isChanged;
    }

    /**
     * Maps a global category id to the user's local category id through userCategory; returns 0
     * when there is no link.
     */
    long findUserCategoryId(long globalId, long userId) throws DatabaseException {
        Preconditions.checkNonNegative(globalId);
        Preconditions.checkNonNegative(userId);
        this.ensureOpen();

        String selection = String.format("%s=%d AND %s=%d",
                "userId", Long.valueOf(userId),
                "globalId", Long.valueOf(globalId));

        Cursor cursor = this.database.query(
                "userCategory",
                new String[]{"categoryId"},
                selection, null, null, null, null, null);
        if (cursor == null) {
            throw new DatabaseException();
        }

        long resultItem = 0;
        if (cursor.moveToNext()) {
            resultItem = cursor.getLong(0);
        }

        cursor.close();
        return resultItem;
    }

    long findUserId(String email) throws DatabaseException {
        Preconditions.checkNotNull(email);
        this.ensureOpen();

        String selection = String.format("%s=?", "email");

        Cursor cursor = this.database.query(
                "user",
                new String[]{"id"},
                selection, new String[]{email}, null, null, null, null);
        if (cursor == null) {
            throw new DatabaseException();
        }

        // Returns 0 when no user has this email. The email is passed as a bound argument.
        long resultItem = 0;
        if (cursor.moveToNext()) {
            resultItem = cursor.getLong(0);
        }

        cursor.close();
        return resultItem;
    }

    /**
     * Loads only what the import needs: the local id, the user's global id, the current account,
     * the transfer link and modificationDate. An item matches by this user's global id or by its
     * local id.
     */
    ItemRecord findItemRecord(long itemId, long globalItemId, long userId) throws DatabaseException {
        Preconditions.checkArgument(itemId != 0 || globalItemId != 0);
        Preconditions.checkNonNegative(userId);
        this.ensureOpen();

        String table = String.format("%s AS i LEFT OUTER JOIN %s AS ui ON ui.%s=%d AND i.%s=ui.%s",
                "item",
                "userItem",
                "userId",
                Long.valueOf(userId),
                "id",
                "itemId");

        String selection = String.format("ui.%s=%d OR i.%s=%d",
                "globalId", Long.valueOf(globalItemId),
                "id", Long.valueOf(itemId));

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
            throw new DatabaseException();
        }

        ItemRecord item = null;
        try {
            if(cursor.moveToNext()) {
                // The account read here becomes ItemRecord.accountId and stays fixed while
                // importItems overwrites accountId2.
                item = new ItemRecord(cursor.getLong(0), cursor.getLong(2));
                item.globalId = cursor.getLong(1);
                item.transfer = cursor.getLong(3);
                item.modificationDate = this.getDateFormat().parse(cursor.getString(4));
            }
        } catch (ParseException ex) {
            FileLogger.logException(ex);
            throw new DatabaseException();
        } finally {
            cursor.close();
        }

        return item;
    }

    /**
     * Rate for converting amounts in currencyId into the default currency as of date, plus its
     * precision in minutes. It uses the same rule as calculateRate: current rates first,
     * historical ones when those are more than a day off. The default currency itself gets rate 1
     * and precision 0, which the closing checks assert.
     */
    public DatedCount getAppCurrencyRate(int currencyId, Date date) throws DatabaseException {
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
            // The guard leaves the rate at 0 for a zero currency rate. A currency rate of 4
            // against a default rate of 2 gives 0.5.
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
                    // Historical rates win only when their larger gap is strictly smaller.
                    if (budgetMaxDays < maxDays) {
                        rate = budgetRate;
                        maxDays = budgetMaxDays;
                    }
                }
            }
            result = new DatedCount(rate, maxDays, null);
        }

        Preconditions.checkNotNull(result);
        Preconditions.checkArgument(currencyId != defaultCurrencyId || result.rate == 1);
        Preconditions.checkArgument(currencyId != defaultCurrencyId || result.precision == 0);
        return result;
    }

    /**
     * Single-range report that loadPeriodGroups uses for custom and all-time periods: a summary
     * for startTime to endTime plus income and expense category lists. A null bound falls back to
     * the first or last live item date. Returns null when there are no live items.
     */
    public PeriodGroup buildReport(long accountId, StatisticPeriod period, Long startTime, Long endTime) throws DatabaseException {
        this.ensureOpen();

        Long earliest = this.getFirstItemDate();
        if (earliest == null) {
            return null;
        }

        if (startTime == null) {
            startTime = this.getFirstItemDate();
        }

        if (endTime == null) {
            endTime = this.getLastItemDate();
        }

        PeriodGroup group = new PeriodGroup();

        PeriodTotals summary = this.buildPeriodSummary(accountId, period, startTime, endTime);
        // Type 1 loads incomes and type 0 loads expenses. Without a summary, both lists are empty.
        ArrayList incomes = summary != null ? this.loadCategoryTotals(accountId, summary.getStartTime(), summary.getEndTime(), 1) : new ArrayList<>();
        ArrayList expenses = summary != null ? this.loadCategoryTotals(accountId, summary.getStartTime(), summary.getEndTime(), 0) : new ArrayList<>();

        group.setSummary(summary);
        group.setIncomes(incomes);
        group.setExpenses(expenses);

        return group;
    }

    /**
     * Live categories of one type ordered by sequence. It always returns a list, which may be
     * empty.
     */
    public ArrayList<TrackedEntry> getCategories(int itemType, boolean withoutBudgetOnly) throws DatabaseException {
        Preconditions.checkArgument(itemType == 0 || itemType == 1);
        this.ensureOpen();

        // withoutBudgetOnly adds a "budget=0" condition. Results are ordered by sequence.
        String selection = String.format("%s=%d AND %s=%d %s",
                "itemType", Integer.valueOf(itemType),
                "state", Integer.valueOf(0),
                withoutBudgetOnly ? String.format(" AND %s", String.format(" %s=%d", "budget", Integer.valueOf(0))) : "");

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
            throw new DatabaseException();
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
    void validateCurrencies() throws DatabaseException {
        this.ensureOpen();
        Cursor cursor = database.query("userCurrency", new String[]{"id", "currencyId", "selected"},
                null, null, null, null, "id");
        if(cursor == null) {
            throw new DatabaseException();
        }

        int expectedId = 0;
        boolean foundSelected = false;
        try {
            while(cursor.moveToNext()) {
                ++expectedId;
                int id = cursor.getInt(0);
                int currencyId = cursor.getInt(1);
                boolean selected = cursor.getInt(2) != 0;
                // Rows are read in id order, so ids 1, 2, 4 fail at the third row, where 3 is
                // expected.
                if(id != expectedId) {
                    throw new DatabaseException();
                }

                // Currency ids outside 1 to 153 are rejected.
                if(currencyId < 1 || currencyId > 153) {
                    throw new DatabaseException();
                }

                if(selected) {
                    if(!foundSelected) {
                        foundSelected = true;
                    } else {
                        throw new DatabaseException();
                    }
                }
            }
            // An empty table passes. Otherwise the run must end at slot 4 with one selected row,
            // so slots 1 to 3 alone fail.
            if(expectedId != 0 && (expectedId != 4 || !foundSelected)) {
                throw new DatabaseException();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * First-time setup of the four user-currency slots. Slot 1 holds the chosen currency and is
     * selected, and slots 2 to 4 take the first three of USD, EUR, GBP and CHF that exist and
     * differ from it. If the chosen currency is the one coded EUR, the slots become it, USD, GBP,
     * CHF. Accounts and items whose currencyId is still 0 then take the chosen currency with rate
     * 1.
     */
    void initCurrencies(int currencyId) throws DatabaseException {
        Preconditions.checkArgument(Tag.isValidIndex(currencyId));
        this.ensureOpen();

        String importDate = helper.currentTimestamp();
        ContentValues entry = new ContentValues(5);
        entry.put("id", 1);
        entry.put("currencyId", currencyId);
        entry.put("selected", 1);
        entry.put("modificationDate", importDate);
        entry.put("modified", 1);
        if(database.insert("userCurrency", null, entry) == -1L) {
            throw new DatabaseException();
        }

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
                throw new DatabaseException();
            }

            // id is raised only after a successful insert, and the loop stops as soon as slot 4 is
            // written.
            if(id == 4) {
                break;
            }
            ++id;
        }

        if(id != 4) {
            throw new DatabaseException();
        }

        entry = new ContentValues(5);
        entry.put("currencyId", currencyId);
        entry.put("appCurrencyRate", 1);
        entry.put("appCurrencyRateDate", importDate);
        entry.put("modificationDate", importDate);
        entry.put("modified", 1);
        // Rows whose currencyId is 0 take the chosen currency with rate 1 and the import
        // timestamp.
        database.update("account", entry, String.format("%s=%d", "currencyId", 0), null);


        entry = new ContentValues(5);
        entry.put("currencyId", currencyId);
        entry.put("appCurrencyRate", 1);
        entry.put("appCurrencyRatePrecision", 0);
        entry.put("modificationDate", importDate);
        entry.put("modified", 1);
        database.update("item", entry, String.format("%s=%d", "currencyId", 0), null);
    }

    void subtractFromMonth(int kind, int monthIndex, float amount) throws DatabaseException {
        // When month tracking is off, the call does nothing.
        if(this.hasMonthRecords()) {
            String sql = String.format("UPDATE %s SET %s=%s-1, %s=%s-? WHERE %s=%d AND %s=%d",
                    "month",
                    "itemCount", "itemCount",
                    "amount", "amount",
                    "itemType", kind,
                    "monthIndex", monthIndex);
            database.execSQL(sql, new Object[]{amount});
        }
    }

    /**
     * Adds a signed amount, already converted to account currency, to the balance and marks the
     * account modified. Only amount is bound; the formatted timestamp and id are embedded in the
     * SQL.
     */
    void addToAccountBalance(long accountId, float amount) throws DatabaseException {
        Preconditions.checkNonNegative(accountId);
        this.ensureOpen();

        String sql = String.format("UPDATE %s SET %s=%s+?, %s='%s', %s=1 WHERE %s=%d",
                "account",
                "balance", "balance",
                "modificationDate", this.getDateFormat().format(new Date()),
                "modified",
                "id", accountId);
        database.execSQL(sql, new Object[]{amount});
    }

	/**
	 * Runs changeAccountCurrency from a worker thread. The worker posts bindThread to the handler
	 * thread and waits on lock until that runnable has bound it, after which checkThread lets only
	 * this worker use the database. clearPending releases the binding and posts notifyListeners
	 * even when the change throws.
	 */
	public void changeAccountCurrencyBlocking(final long accountId, final int currencyId) throws DatabaseException {
		Preconditions.checkNotMainThread();
		Preconditions.checkArgument(Tag.isValidIndex(currencyId));
		final Object lock = new Object();
		final long threadId = Thread.currentThread().getId();
		Preconditions.checkNonNegative(threadId);
		// Waits until the handler thread has run the setup for this thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (lock) {
					// If another worker is already bound, bindThread leaves it in place. The
					// waiting thread then proceeds, and its own calls fail checkThread with
					// DatabaseException.
					bindThread(threadId);
					lock.notify();
				}
			}
		});
		synchronized (lock) {
			// hasPendingChange is checked under the lock before waiting. A runnable that has
			// already bound and notified before this block was entered therefore does not leave
			// the thread waiting forever.
			if(!hasPendingChange()) try {
				lock.wait();
			} catch(InterruptedException e) {
			}
		}
		try {
			changeAccountCurrency(accountId, currencyId);
		} finally {
			clearPending(threadId);
		}
	}

	/**
	 * Inserts a user-created category as live and modified with the current time, so the next
	 * export sends it. No userCategory link is written here. Raises changeCount, so seedCategories
	 * raises it once per category.
	 */
	public void insertCategory(TrackedEntry category) throws DatabaseException {
		Preconditions.checkNotNull(category);
		Preconditions.checkId(category.getId());
		ensureOpen();
		ContentValues values = new ContentValues(8);
		values.put("itemType", category.getItemType());
		values.put("name", category.getName());
		values.put("image", category.getImage());
		values.put("budget", category.getBudget());
		values.put("sequence", category.getSequence());
		values.put("modificationDate", helper.currentTimestamp());
		values.put("modified", 1);
		values.put("state", 0);
		if(database.insert("category", null, values) == -1) {
			throw new DatabaseException();
		}
		incrementChangeCount();
	}

	/**
	 * A soft delete that sets state to 1 and keeps the row. It returns false when no row has this
	 * id. Any exception, including the one for transfer items, is logged, rolls back the
	 * transaction and is rethrown as DatabaseException.
	 */
	public boolean deleteItem(long itemId) throws DatabaseException {
		Preconditions.checkNonNegative(itemId);
		ensureOpen();
		boolean changed = false;
		try {
			database.beginTransaction();
			Cursor cursor = database.query("item", new String[] {
					"accountId", "itemType",
					"transfer", "amount",
					"appCurrencyRate", "accountCurrencyRate",
					"monthIndex" },
					String.format("%s=%d", "id", itemId), null, null, null, null);
			if(cursor == null) {
				throw new DatabaseException();
			}
			boolean result = false;
			long accountId = 0;
			long transfer = 0;
			int itemType = 0;
			float amount = 0;
			float appRate = 0;
			float accountRate = 0;
			int monthIndex = 0;
			if(cursor.moveToNext()) {
				result = true;
				accountId = cursor.getLong(0);
				itemType = cursor.getInt(1);
				transfer = cursor.getLong(2);
				amount = cursor.getFloat(3);
				appRate = cursor.getFloat(4);
				accountRate = cursor.getFloat(5);
				monthIndex = cursor.getInt(6);
			}
			cursor.close();
			if(result) {
				// Transfer legs are refused here; settleTransfer deletes both legs of a pair
				// together.
				if(transfer != 0) {
					throw new DatabaseException();
				}
				ContentValues values = new ContentValues(3);
				values.put("modificationDate", helper.currentTimestamp());
				values.put("modified", 1);
				values.put("state", 1);
				if(database.update("item", values,
						String.format("%s=%d", "id", itemId), null) > 0) {
					// Stored amounts are signed, so withdraw reverses the item's effect: a stored
					// expense of -20 at account rate 1.5 withdraws -30, raising the balance by 30.
					// The month cache loses the amount at the app rate.
					withdraw(accountId, accountRate * amount);
					subtractFromMonth(itemType, monthIndex, amount * appRate);
					deleteUnusedItems();
				}
				changed = true;
			}
			database.setTransactionSuccessful();
		} catch(Exception e) {
			FileLogger.logException(e);
			throw new DatabaseException();
		} finally {
			database.endTransaction();
		}
		if(changed) {
			incrementChangeCount();
		}
		return changed;
	}

	public boolean removeListener(ChangeListener listener) {
		Preconditions.checkNotNull(listener);
		boolean result = false;
		int index = listeners.indexOf(listener);
		if(index != -1) {
			listeners.remove(index);
			result = true;
		}
		return result;
	}

	/**
	 * Applies an imported AccountRecord according to its flags. With 6, the whole row is
	 * overwritten, and changed reflects whether a row matched. Any flags with bit 2 set, 6
	 * included, also write the user's link to the global id and always count as a change.
	 */
	boolean saveAccount(AccountRecord account, long userId) throws DatabaseException {
		Preconditions.checkNotNull(account);
		Preconditions.checkNonNegative(account.id);
		Preconditions.checkNonNegative(userId);
		ensureOpen();
		boolean changed = false;
		switch(account.flags) {
			case 6:
				ContentValues values = new ContentValues(10);
				values.put("name", account.name);
				values.put("currencyId", account.currencyId);
				values.put("appCurrencyRate", account.appCurrencyRate);
				values.put("appCurrencyRateDate", account.appCurrencyRateDate);
				values.put("offset", account.offset);
				values.put("sequence", account.sequence);
				values.put("modificationDate",
						getDateFormat().format(account.modificationDate));
				values.put("modified", account.modified ? 1 : 0);
				values.put("state", account.state);
				changed = database.update("account", values,
						String.format("%s=%d", "id", account.id), null) > 0;
				break;
		}
		// Maps the local row to its global id for this user.
		if((account.flags & 2) != 0) {
			Preconditions.checkNonNegative(userId);
			Preconditions.checkNonNegative(account.id);
			Preconditions.checkNonNegative(account.globalId);
			try {
				// On a uniqueness conflict, SQLite's INSERT OR REPLACE deletes the conflicting row
				// and inserts this one.
				database.execSQL(String.format("INSERT OR REPLACE INTO %s (%s, %s, %s) VALUES (%d, %d, %d)",
						"userAccount", "userId",
						"accountId", "globalId", userId, account.id,
						account.globalId));
				changed = true;
			} catch(SQLException e) {
				FileLogger.logException(e);
				throw new DatabaseException();
			}
		}
		return changed;
	}

	/**
	 * Category version of saveAccount with the same flag handling.
	 */
	boolean saveCategory(CategoryRecord category, long userId) throws DatabaseException {
		Preconditions.checkNotNull(category);
		Preconditions.checkNonNegative(category.id);
		Preconditions.checkNonNegative(userId);
		ensureOpen();
		boolean changed = false;
		switch(category.flags) {
			case 6:
				ContentValues values = new ContentValues(8);
				values.put("itemType", category.itemType);
				values.put("name", category.name);
				values.put("image", category.image);
				values.put("budget", category.budget);
				values.put("sequence", category.sequence);
				values.put("modificationDate",
						getDateFormat().format(category.modificationDate));
				values.put("modified", category.modified ? 1 : 0);
				values.put("state", category.state);
				changed = database.update("category", values,
						String.format("%s=%d", "id", category.id), null) > 0;
				break;
		}
		// Maps the local row to its global id for this user.
		if((category.flags & 2) != 0) {
			Preconditions.checkNonNegative(userId);
			Preconditions.checkNonNegative(category.id);
			Preconditions.checkNonNegative(category.globalId);
			try {
				database.execSQL(String.format("INSERT OR REPLACE INTO %s (%s, %s, %s) VALUES (%d, %d, %d)",
						"userCategory", "userId",
						"categoryId", "globalId", userId, category.id,
						category.globalId));
				changed = true;
			} catch(SQLException e) {
				FileLogger.logException(e);
				throw new DatabaseException();
			}
		}
		return changed;
	}

	/**
	 * Item version. Flags 6 rewrites every column, recomputing the month and day indexes from
	 * createdDate and negating type 0 amounts as insertItem does. The link write has no
	 * SQLException catch here, so a failure propagates as the unchecked SQLException.
	 */
	boolean saveItemRecord(ItemRecord itemRecord, long userId) throws DatabaseException {
		Preconditions.checkNotNull(itemRecord);
		Preconditions.checkNonNegative(itemRecord.id);
		Preconditions.checkNonNegative(userId);
		ensureOpen();
		boolean changed = false;
		switch(itemRecord.flags) {
			case 6:
				ContentValues values = new ContentValues(18);
				Calendar calendar = getCalendar();
				calendar.setTime(itemRecord.createdDate);
				int monthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
				int dayIndex = calendar.get(Calendar.DAY_OF_MONTH);
				values.put("accountId", itemRecord.accountId2);
				values.put("categoryId", itemRecord.categoryId);
				values.put("itemType", itemRecord.itemType);
				values.put("transfer", itemRecord.transfer);
				values.put("amount",
						itemRecord.itemType == 0 ? -itemRecord.amount : itemRecord.amount);
				values.put("currencyId", itemRecord.currencyId);
				values.put("appCurrencyRate", itemRecord.appCurrencyRate);
				values.put("appCurrencyRatePrecision", itemRecord.appCurrencyRatePrecision);
				values.put("accountCurrencyRate", itemRecord.accountCurrencyRate);
				values.put("accountCurrencyRatePrecision",
						itemRecord.accountCurrencyRatePrecision);
				values.put("date", getDateFormat().format(itemRecord.createdDate));
				values.put("note", itemRecord.note);
				values.put("sequence", itemRecord.sequence);
				values.put("monthIndex", monthIndex);
				values.put("dayIndex", dayIndex);
				values.put("modificationDate",
						getDateFormat().format(itemRecord.modificationDate));
				values.put("modified", itemRecord.modified ? 1 : 0);
				values.put("state", itemRecord.state);
				changed = database.update("item", values,
						String.format("%s=%d", "id", itemRecord.id), null) > 0;
				break;
		}
		// Maps the local row to its global id for this user.
		if((itemRecord.flags & 2) != 0) {
			Preconditions.checkNonNegative(userId);
			Preconditions.checkNonNegative(itemRecord.id);
			Preconditions.checkNonNegative(itemRecord.globalId);
			database.execSQL(String.format("INSERT OR REPLACE INTO %s (%s, %s, %s) VALUES (%d, %d, %d)", "userItem",
					"userId", "itemId", "globalId",
					userId, itemRecord.id, itemRecord.globalId));
			changed = true;
		}
		return changed;
	}

	/**
	 * Rewrites the currency, timestamp and modified flag of one slot. The selected column is left
	 * untouched; importUserCurrencies sets it afterwards with selectUserCurrency.
	 */
	boolean saveUserCurrency(UserCurrencyRecord currencyRecord) throws DatabaseException {
		Preconditions.checkNotNull(currencyRecord);
		ensureOpen();
		ContentValues values = new ContentValues(5);
		values.put("id", currencyRecord.id);
		values.put("currencyId", currencyRecord.currencyId);
		values.put("modificationDate", getDateFormat().format(currencyRecord.modificationDate));
		values.put("modified", currencyRecord.modified ? 1 : 0);
		return database.update("userCurrency", values,
				String.format("%s=%d", "id", currencyRecord.id), null) > 0;
	}

	/**
	 * Builds an update from the account's dirty flags: 4 name, 8 currency, 0x10 rate, 0x20 rate
	 * date, 0x40 offset, 0x80 balance, 0x100 sequence. Exactly one row must change. No transaction
	 * is opened here; saveChanges and saveAccountChanges provide one. Returns false without
	 * writing when no flag is set.
	 */
	boolean writeAccountChanges(Transaction transaction) throws DatabaseException {
		Preconditions.checkNotNull(transaction);
		boolean changed = false;
		int flags = transaction.getDirtyFlags();
		if(flags != 0) {
			ContentValues values = new ContentValues(11);
			if((flags & 4) != 0) {
				values.put("name", transaction.getName());
			}
			if((flags & 8) != 0) {
				values.put("currencyId", transaction.getCurrencyId());
			}
			if((flags & 0x10) != 0) {
				values.put("appCurrencyRate", transaction.getAppCurrencyRate());
			}
			if((flags & 0x20) != 0) {
				values.put("appCurrencyRateDate",
						transaction.getAppCurrencyRateDate() != null ? getDateFormat().format(transaction.getAppCurrencyRateDate())
								: null);
			}
			if((flags & 0x40) != 0) {
				values.put("offset", transaction.getOffset());
			}
			if((flags & 0x80) != 0) {
				values.put("balance", transaction.getBalance());
			}
			if((flags & 8) != 0) {
				values.put("currencyId", transaction.getCurrencyId());
			}
			if((flags & 0x100) != 0) {
				values.put("sequence", transaction.getSequence());
			}
			values.put("modificationDate", helper.currentTimestamp());
			values.put("modified", 1);
			if(database.update("account", values,
					String.format("%s=%d", "id", transaction.getId()), null) != 1) {
				throw new DatabaseException();
			}
			// A moved account first closes the gap at its saved position and then opens one at the
			// new position. Moving from 1 to 3 among positions 0 to 3: the decrement shifts 2 and
			// 3 to 1 and 2, the increment finds nothing at or above 3, and the account sits alone
			// at 3.
			if(transaction.isMoved() && (flags & 0x100) != 0) {
				decrementSequences(transaction);
				incrementSequences(transaction);
			}
			changed = true;
		}
		return changed;
	}

	/**
	 * Writes the dirty fields of one item. The flags are 4 account, 8 category, 0x40 amount, 0x80
	 * date, 0x100 currency, 0x200 app rate, 0x400 app precision, 0x800 account rate, 0x1000
	 * account precision, 0x2000 note and 0x4000 sequence. A change of amount, app rate or month
	 * clears the month cache, but a date moved within the same month does not. Balances are
	 * corrected only when the account, amount or account rate changed.
	 */
	public boolean saveItem(Schedule item) throws DatabaseException {
		Preconditions.checkNotNull(item);
		Preconditions.checkNonNegative(item.getId());
		ensureOpen();
		Log.d("itemMonthIndex", getDateFormat().format(item.getDate()) + "  saveItem");
		boolean changed = false;
		int flags = item.getDirtyFlags();
		if(flags != 0) {
			ContentValues values = new ContentValues(14);
			boolean isDateOrRateChanged = false;
			if((flags & 4) != 0) {
				values.put("accountId", item.getAccountId());
			}
			if((flags & 8) != 0) {
				values.put("categoryId", item.getCategoryId());
			}
			if((flags & 0x40) != 0) {
				// Type 1 stores the amount positive and every other type stores it negative.
				values.put("amount",
						item.getItemType() == 1 ? item.getAmount() : -item.getAmount());
				isDateOrRateChanged = true;
			}
			if((flags & 0x80) != 0) {
				Calendar calendar = getCalendar();
				calendar.setTime(item.getDate());
				int monthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
				int dayIndex = calendar.get(Calendar.DAY_OF_MONTH);

				// getSavedDate is the date before the edit. Comparing the two month indexes
				// decides whether the cached month totals are affected.
				calendar.setTime(item.getSavedDate());
				int oldMonthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
				if(monthIndex != oldMonthIndex) {
					isDateOrRateChanged = true;
				}

				values.put("date", getDateFormat().format(item.getDate()));
				values.put("monthIndex", monthIndex);
				values.put("dayIndex", dayIndex);
			}
			if((flags & 0x100) != 0) {
				values.put("currencyId", item.getCurrencyId());
			}
			if((flags & 0x200) != 0) {
				values.put("appCurrencyRate", item.getAppCurrencyRate());
				isDateOrRateChanged = true;
			}
			if((flags & 0x400) != 0) {
				values.put("appCurrencyRatePrecision", item.getAppCurrencyRatePrecision());
			}
			if((flags & 0x800) != 0) {
				values.put("accountCurrencyRate", item.getAccountCurrencyRate());
			}
			if((flags & 0x1000) != 0) {
				values.put("accountCurrencyRatePrecision", item.getAccountCurrencyRatePrecision());
			}
			if((flags & 0x2000) != 0) {
				values.put("note", item.getNote());
			}
			if((flags & 0x4000) != 0) {
				values.put("sequence", item.getSequence());
			}
			values.put("modificationDate", helper.currentTimestamp());
			values.put("modified", 1);
			try {
				database.beginTransaction();
				// The cache is cleared inside the same transaction, so a failed save leaves it
				// intact.
				if(isDateOrRateChanged) {
					deleteMonths();
				}
				if(database.update("item", values,
						String.format("%s=%d", "id", item.getId()), null) > 0) {
					if((flags & 4) != 0 || (flags & 0x800) != 0
							|| (flags & 0x40) != 0) {
						// Reverses the old effect on the saved account and applies the new one,
						// with the sign set by the item type. For example, type 0 with a saved amount
						// of 10 and a saved account rate of 1 withdraws -10. A new amount of 15 with
						// rate 2 then adds -30.
						withdraw(item.getSavedAccountId(), item.getSavedAccountCurrencyRate()
								* (item.getItemType() == 1 ? item.getSavedAmount() : -item.getSavedAmount()));
						addToAccountBalance(item.getAccountId(),
								item.getAccountCurrencyRate() * (item.getItemType() == 1 ? item.getAmount() : -item.getAmount()));
					}
					changed = true;
				}
				database.setTransactionSuccessful();
			} catch(Exception e) {
				FileLogger.logException(e);
				throw new DatabaseException();
			} finally {
				database.endTransaction();
			}
			if(changed) {
				incrementChangeCount();
			}
		}
		return changed;
	}

	/**
	 * Saves both legs of a transfer in one transaction. item is the outgoing leg (type 0, stored
	 * negative) and item2 the incoming leg (type 1, stored positive), and neither may have a
	 * category. If either dirty leg does not update exactly one row, the whole transaction is rolled
	 * back.
	 */
	public boolean updateTransfer(Schedule item, Schedule item2) throws DatabaseException {
		Preconditions.checkNotNull(item);
		Preconditions.checkArgument(item.getId() != 0 && item.getCategoryId() == 0 && item.getItemType() == 0);
		Preconditions.checkNotNull(item2);
		Preconditions.checkArgument(item2.getId() != 0 && item2.getCategoryId() == 0 && item2.getItemType() == 1);
		ensureOpen();
		boolean changed = false;
		ContentValues values = null;
		ContentValues values2 = null;
		boolean actualDateRateChanged = false;
		int flags = item.getDirtyFlags();
		if(flags != 0) {
			values = new ContentValues(14);
			boolean isDateOrRateChanged = false;
			if((flags & 4) != 0) {
				values.put("accountId", item.getAccountId());
			}
			// The outgoing leg is always type 0 and stored negative, so no type test is needed.
			if((flags & 0x40) != 0) {
				values.put("amount", -item.getAmount());
				isDateOrRateChanged = true;
			}
			if((flags & 0x80) != 0) {
				Calendar calendar = getCalendar();
				calendar.setTime(item.getDate());
				int monthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
				int dayIndex = calendar.get(Calendar.DAY_OF_MONTH);
				// Unlike in saveItem, any date change of a leg counts here, even within the same
				// month.
				isDateOrRateChanged = true;
				values.put("date", getDateFormat().format(item.getDate()));
				values.put("monthIndex", monthIndex);
				values.put("dayIndex", dayIndex);
			}
			if((flags & 0x100) != 0) {
				values.put("currencyId", item.getCurrencyId());
			}
			if((flags & 0x200) != 0) {
				values.put("appCurrencyRate", item.getAppCurrencyRate());
				isDateOrRateChanged = true;
			}
			if((flags & 0x400) != 0) {
				values.put("appCurrencyRatePrecision", item.getAppCurrencyRatePrecision());
			}
			if((flags & 0x800) != 0) {
				values.put("accountCurrencyRate", item.getAccountCurrencyRate());
			}
			if((flags & 0x1000) != 0) {
				values.put("accountCurrencyRatePrecision", item.getAccountCurrencyRatePrecision());
			}
			if((flags & 0x2000) != 0) {
				values.put("note", item.getNote());
			}
			if((flags & 0x4000) != 0) {
				values.put("sequence", item.getSequence());
			}
			values.put("modificationDate", helper.currentTimestamp());
			values.put("modified", 1);
			actualDateRateChanged = isDateOrRateChanged;
		}
		int flags2 = item2.getDirtyFlags();
		if(flags2 != 0) {
			values2 = new ContentValues(14);
			boolean isDateOrRateChanged = false;
			if((flags2 & 4) != 0) {
				values2.put("accountId", item2.getAccountId());
			}
			if((flags2 & 0x40) != 0) {
				values2.put("amount", item2.getAmount());
				isDateOrRateChanged = true;
			}
			if((flags2 & 0x80) != 0) {
				Calendar calendar = getCalendar();
				calendar.setTime(item2.getDate());
				int monthIndex = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
				int dayIndex = calendar.get(Calendar.DAY_OF_MONTH);
				isDateOrRateChanged = true;
				values2.put("date", getDateFormat().format(item2.getDate()));
				values2.put("monthIndex", monthIndex);
				values2.put("dayIndex", dayIndex);
			}
			if((flags2 & 0x100) != 0) {
				values2.put("currencyId", item2.getCurrencyId());
			}
			if((flags2 & 0x200) != 0) {
				values2.put("appCurrencyRate", item2.getAppCurrencyRate());
				isDateOrRateChanged = true;
			}
			if((flags2 & 0x400) != 0) {
				values2.put("appCurrencyRatePrecision", item2.getAppCurrencyRatePrecision());
			}
			if((flags2 & 0x800) != 0) {
				values2.put("accountCurrencyRate", item2.getAccountCurrencyRate());
			}
			if((flags2 & 0x1000) != 0) {
				values2.put("accountCurrencyRatePrecision", item2.getAccountCurrencyRatePrecision());
			}
			if((flags2 & 0x2000) != 0) {
				values2.put("note", item2.getNote());
			}
			if((flags2 & 0x4000) != 0) {
				values2.put("sequence", item2.getSequence());
			}
			values2.put("modificationDate", helper.currentTimestamp());
			values2.put("modified", 1);
			actualDateRateChanged = actualDateRateChanged || isDateOrRateChanged;
		}
		try {
			database.beginTransaction();
			if(values != null) {
				if(database.update("item", values,
						String.format("%s=%d", "id", item.getId()), null) == 1) {
					// Each leg undoes its saved effect and applies the new one. Take an outgoing
					// leg saved as 50 at rate 1 and now 60 at rate 1: withdraw(-50) adds 50 back,
					// then addToAccountBalance(-60) takes 60.
					if((flags & 4) != 0 || (flags & 0x40) != 0 || (flags & 0x800) != 0) {
						withdraw(item.getSavedAccountId(), -item.getSavedAmount() * item.getSavedAccountCurrencyRate());
						addToAccountBalance(item.getAccountId(), -item.getAmount() * item.getAccountCurrencyRate());
					}
				} else {
					throw new DatabaseException();
				}
			}
			if(values2 != null) {
				if(database.update("item", values2,
						String.format("%s=%d", "id", item2.getId()), null) == 1) {
					if((flags2 & 4) != 0 || (flags2 & 0x40) != 0 || (flags2 & 0x800) != 0) {
						// The incoming leg is positive, so the saved amount times rate is
						// withdrawn and the new one added.
						withdraw(item2.getSavedAccountId(), item2.getSavedAmount() * item2.getSavedAccountCurrencyRate());
						addToAccountBalance(item2.getAccountId(), item2.getAmount() * item2.getAccountCurrencyRate());
					}
				} else {
					throw new DatabaseException();
				}
			}
			if(actualDateRateChanged) {
				deleteMonths();
			}
			// True whenever either leg was dirty, even if no balance correction ran.
			changed = values != null || values2 != null;
			database.setTransactionSuccessful();
		} catch(Exception e) {
			FileLogger.logException(e);
			throw new DatabaseException();
		} finally {
			database.endTransaction();
		}
		if(changed) {
			incrementChangeCount();
		}
		return changed;
	}

    /**
     * Merges incoming items for userId, with keys g, i, b account global id, o category global id,
     * q counterpart global id, t, a, u, r, p, h, k, d, n, e, m, s. The account, and the category
     * of a non-transfer item, must already be linked for this user, or the import throws. Outgoing
     * transfer legs are linked to their counterparts only after the loop, since the counterpart
     * may come later in the array. Accounts touched by inserted or overwritten items go into
     * accountIds for balance recomputation.
     */
    boolean importItems(JSONArray items, int accountCurrencyId, long userId,
                                HashSet<Long> accountIds) throws DatabaseException, ParseException,
            JSONException {
        Preconditions.checkNotNull(items);
        Preconditions.checkNonNegative(items.length());
        Preconditions.checkNonNegative(userId);
        Preconditions.checkNotNull(accountIds);
        ensureOpen();
        int appCurrencyId = getDefaultCurrencyId();
        // Caches from global to local ids, so each account and category is looked up once per
        // import.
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
            ItemRecord record = findItemRecord(recordId, id, userId);
            boolean insertion = false, modification = false;

            if (record == null || record.modificationDate.compareTo(date) <= 0) {
                if (record == null) {
                    record = new ItemRecord(0, 0);
                    insertion = true;
                } else {
                    modification = true;
                    record.flags = 6;
                }

                long element_id = item.getLong("b");

                Long accountId = accounts.get(element_id);
                if (accountId == null) {
                    // element_id is the global ID of the account, accountId is the user ID of the account
                    accountId = findUserAccountId(element_id, userId);
                    if (accountId == 0)
                        throw new DatabaseException();

                    accounts.put(element_id, accountId);
                }

                long transferId = item.has("q") ? item.getLong("q") : 0;
                long categoryId = 0;

                // Transfer legs have no category, so only ordinary items resolve "o".
                if (transferId == 0) {
                    element_id = item.getLong("o");
                    Long category = categories.get(element_id);
                    if (category == null) {
                        // element_id is the global ID of the category, category is the user ID of the category
                        category = findUserCategoryId(element_id, userId);
                        if (category == 0)
                            throw new DatabaseException();

                        categories.put(element_id, category);
                    }

                    categoryId = category;
                }


                String note = item.has("n") ? item.getString("n") : null;

                record.globalId = id;
                record.accountId2 = accountId;
                record.categoryId = categoryId;
                record.itemType = item.has("t") ? item.getInt("t") : 0;
                // Kept here until the loop after the main loop resolves it with findUserItemId.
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
                // An empty note becomes null, the same case exportItems leaves out.
                record.note = note == null || note.length() <= 0 ? null : note;
                record.sequence = item.has("e") ? item.getLong("e") : 0;
                record.modificationDate = date;
                record.modified = false;
                record.state = item.has("s") ? item.getInt("s") : 0;

                // When the backup's account currency differs from the default, the app rate is
                // recomputed for the item's own date. The item is then marked modified with a
                // current timestamp, which makes it a local change.
                if (accountCurrencyId != appCurrencyId) {
                    DatedCount budgetRecord = getAppCurrencyRate(record.currencyId, record.createdDate);
                    record.appCurrencyRate = budgetRecord.rate;
                    record.appCurrencyRatePrecision = budgetRecord.precision;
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

                if (record.flags == 6) {
                    // An overwritten item that moved to another account also gets its previous
                    // account recalculated.
                    if (record.accountId != 0 && record.accountId != record.accountId2)
                        accountIds.add(record.accountId);
                    accountIds.add(record.accountId2);
                }
            }
        }

        for (ItemRecord record: transfers) {
            // Resolves the counterpart's local id and points both legs at each other. A missing
            // counterpart, or an update that does not hit exactly one row, aborts the import.
            long transferId = findUserItemId(record.dayIndex, userId);
            if (transferId == 0)
                throw new DatabaseException();

            ContentValues values = new ContentValues();
            values.put("transfer", transferId);
            int updateCount = database.update("item", values,
                    String.format("%s=%d", "id", record.id),
                    null);
            if (updateCount != 1)
                throw new DatabaseException();
            values = new ContentValues();
            values.put("transfer", record.id);
            updateCount = database.update("item", values,
                    String.format("%s=%d", "id", transferId),
                    null);
            if (updateCount != 1)
                throw new DatabaseException();
        }

        return changed;
    }

    /**
     * Takes the incoming budget when the local one has no date, or when the incoming date is
     * present and not older, so ties favour the incoming data. The stored row is written as not
     * pending, so it is not exported back.
     */
    boolean importBudget(JSONObject budgetJson) throws DatabaseException, ParseException,
            JSONException {
        Preconditions.checkNotNull(budgetJson);
        ensureOpen();
        boolean active = budgetJson.has("a") ? budgetJson.getBoolean("a") : false;
        Date date = budgetJson.has("m") ? getDateFormat().parse(budgetJson.getString("m")) : null;
        BudgetRecord budget = getBudget();
        boolean modified = false;

        if (budget.date == null || date != null && budget.date.compareTo(date) <= 0) {
            budget.active = active;
            budget.date = date;
            budget.pending = false;
            updateBudget(budget);
            modified = true;
        }

        return modified;
    }

    /**
     * Sum of one day's live, non-transfer items of one type in application currency, where the day
     * is limit formatted as yyyy-MM-dd by DateUtils. Expenses are negated to a positive value.
     */
    public float getTotal(int type, Date limit) throws DatabaseException {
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
        format = "TOTAL(CASE WHEN " + ((String.format("%s", "transfer") + "==0") + " THEN " +
                String.format("%s*%s", "amount", "appCurrencyRate") +
                " ELSE 0 END)");
        String queryCondition = String.format("%s=%d", "itemType", type) + " AND " + col + "=" + value +
                " AND " + (String.format("%s", "transfer") + "=0")
                + " AND " + String.format("%s=%d",
                "state", 0);
        Cursor c = database.query("item", new String[]{format}, queryCondition,
                null, null, null, null, null);
        if (c == null)
            throw new DatabaseException();
        float total = 0;
        if (c.moveToNext()) {
            float sign = type == 1 ? 1 : -1;
            total = c.getFloat(0) * sign;
            // Replaces -0.0 by 0.
            if (total == 0)
                total = 0;
        }
        c.close();
        return total;
    }

    /**
     * Counts live categories of the given type, excluding the row with id.
     */
    public int countCategories(long id, int type) throws DatabaseException {
        Preconditions.checkNonNegative(id);
        Preconditions.checkArgument(type == 0 || type == 1);
        ensureOpen();
        Cursor c = database.query("category", new String[]{String.format("COUNT(%s)", "id")},
                String.format("%s=%d", "itemType", type) + " AND " +
                        String.format("%s=%d", "state", 0) + " AND " +
                        String.format("%s!=%d", "id", id),
                null, null, null, null, null);
        if (c == null)
            throw new DatabaseException();
        int count = c.moveToNext() && !c.isNull(0) ? c.getInt(0) : 0;
        c.close();
        return count;
    }

    /**
     * Imports a full sync payload in one transaction: budget "d", user currencies "uc", account
     * currency "ac", categories "cs", accounts "as", items "is" and revision "v". The returned
     * bits tell what changed: 2 budget, 0x20 currencies, 4 categories, 8 accounts, 0x10 items. Any
     * failure rolls everything back and raises DatabaseException.
     */
    public int importBackup(JSONObject data) throws DatabaseException {
        Preconditions.checkNotNull(data);
        ensureOpen();
        int changeFlag = 0;
        boolean modified = false;

        try {
            database.beginTransaction();
            long userId = getUserId();
            if (data.has("d") && importBudget(data.getJSONObject("d"))) {
                modified = true;
                changeFlag |= 2;
            }

            // "ac" is passed to the account and item imports as their currency fallback; 0 means
            // use the default.
            int currencyId = data.has("ac") ? data.getInt("ac") : 0;

            if (data.has("uc") && importUserCurrencies(data.getJSONArray("uc"))) {
                modified = true;
                deleteMonths();
                changeFlag |= 0x20;
            }

            // Categories and accounts are imported before items, because importItems resolves
            // their global ids through the links created here.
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
                if (count > 0 && importAccounts(items, currencyId, userId, accountIds)) {
                    modified = true;
                    changeFlag |= 8;
                }
            }

            if (data.has("is")) {
                JSONArray items = data.getJSONArray("is");
                int count = items.length();
                if (count > 0 && importItems(items, currencyId, userId, accountIds)) {
                    modified = true;
                    deleteMonths();
                    changeFlag |= 0x10;
                }
            }

            // The single | runs the cleanup for both item types even when the first call already
            // found duplicates.
            if (data.has("cs") && (removeDuplicateCategories(0) |
                    removeDuplicateCategories(1))) {
                modified = true;
                changeFlag |= 4;
            }

            // Balances are recomputed after all items, as offset plus the converted item total.
            int count = accountIds.size();
            if (count > 0)
                for(Long accountId: accountIds)
                    updateAccountBalance(accountId);

            // getLong throws when "v" is missing, which aborts the import.
            setUserRevision(data.getLong("v"));

            database.setTransactionSuccessful();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            database.endTransaction();
        }

        if (modified)
            incrementChangeCount();

        return changeFlag;
    }

    /**
     * Local item id for a global id in userItem, or 0 when there is no link.
     */
    long findUserItemId(long globalId, long userId) throws DatabaseException {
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
            throw new DatabaseException();
        if (c.moveToNext())
            id = c.getLong(0);
        c.close();
        return id;
    }

    /**
     * checkThread applies, so only the owning thread may close. The database field is dropped and
     * the helper closed, and the next ensureOpen opens again. ensureOpen also calls this after a
     * failed open.
     */
    public void close() throws DatabaseException {
        checkThread();
        if (database != null)
            database = null;
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    /**
     * Transactional wrapper around changeCurrency; changeCount rises only when the currency
     * actually changed.
     */
    public void changeDefaultCurrency(int currencyId) throws DatabaseException {
        Preconditions.checkArgument(Tag.isValidIndex(currencyId));
        ensureOpen();
        boolean modified = false;

        try {
            database.beginTransaction();
            modified = changeCurrency(currencyId);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            database.endTransaction();
        }

        if (modified)
            incrementChangeCount();
    }

    /**
     * saveCategoryChanges already raises changeCount when it writes, so a successful save raises
     * it by two and an unchanged category by one.
     */
    public void updateCategory(TrackedEntry category) throws DatabaseException {
        saveCategoryChanges(category);
        incrementChangeCount();
    }

    void decrementSequences(Transaction element) throws DatabaseException {
        // No ensureOpen here; this only asserts the handle exists. Its caller,
        // writeAccountChanges, is reached through methods that have already opened the database.
        Preconditions.checkNotNull(database);
        Preconditions.checkNotNull(element);
        Preconditions.checkNonNegative(element.getId());

        try {
            // Closes the gap left by element. Every other active account positioned after
            // element.getSavedSequence() moves up one, so 4 and 5 become 3 and 4 when position 3 is freed.
            String query = String.format("UPDATE %s SET %s=%s-1, %s='%s', %s=%d " +
                            "WHERE %s>%d AND %s!=%d AND %s=%d",
                    "account", "sequence", "sequence", "modificationDate",
                    helper.currentTimestamp(), "modified", 1, "sequence", element.getSavedSequence(), "id",
                    element.getId(), "state", 0);
            database.execSQL(query);
        } catch (SQLException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        }
    }

    /**
     * Switches the about row to the user with this email, creating a user row when needed. When
     * the email equals the current one nothing is written, and the transaction ends without being
     * marked successful, which has no effect because it made no changes.
     */
    public void setActiveUser(String email) throws DatabaseException {
        Preconditions.checkNotNull(email);
        ensureOpen();

        try {
            database.beginTransaction();

            if (!InputValidator.areEqual(email, getUserEmail())) {
                // The user ID is looked up by email; a user row is added when there is none.
                // It is stored in the single about row with id 1.
                long userId = findUserId(email);
                if (userId == 0)
                    userId = insertUser(email);

                ContentValues values = new ContentValues(1);
                values.put("userId", userId);
                database.update("about", values,
                        String.format("%s=1", "id"),
                        null);

                // Soft-deleted rows without a global link are purged after the switch.
                deleteUnusedAccounts();
                deleteUnusedItems();
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes a transfer pair starting from a leg that has a transfer link. The self-join finds
     * the counterpart through the transfer column. Both rows are soft-deleted in one update that
     * must hit exactly two rows, and each leg's signed amount is withdrawn from its account.
     * Returns false when id has no linked counterpart.
     */
    public boolean settleTransfer(long id) throws DatabaseException {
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
                throw new DatabaseException();
            long itemAccountId = 0, otherAccountId = 0;
            float itemAmount = 0, itemAccountRate = 0, otherAmount = 0, otherAccountRate = 0;
            boolean found = false;
            if (c.moveToNext()) {
                found = true;
                itemAccountId = c.getLong(0);
                itemAmount = c.getFloat(1);
                c.getFloat(2);
                itemAccountRate = c.getFloat(3);
                c.getInt(4);
                otherAccountId = c.getLong(5);
                otherAmount = c.getFloat(6);
                c.getFloat(7);
                otherAccountRate = c.getFloat(8);
                c.getInt(9);
            }
            c.close();
            if (found) {
                done = true;
                ContentValues values = new ContentValues(3);
                values.put("modificationDate", helper.currentTimestamp());
                values.put("modified", 1);
                values.put("state", 1);
                    
                int count = database.update("item", values,
                        String.format("%s=%d OR %s=%d", 
                        "id", id, "transfer", id),
                        null);
                if (count != 2)
                    throw new DatabaseException();
                // Outgoing -50 at rate 1 gives withdraw(-50), adding 50 back; the incoming 50
                // gives withdraw(50). The month cache is not adjusted.
                withdraw(itemAccountId, itemAmount * itemAccountRate);
                withdraw(otherAccountId, otherAmount * otherAccountRate);

                deleteUnusedItems();
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            database.endTransaction();
        }

        if (done)
            incrementChangeCount();

        return done;
    }

    /**
     * One live category or null; deleted categories are not returned.
     */
    public TrackedEntry getCategory(long id) throws DatabaseException {
        Preconditions.checkNonNegative(id);
        ensureOpen();
        Cursor c = database.query("category",
                new String[]{"id", "itemType", "name", "image", "budget", "sequence"},
                String.format("%s=%d", "id", id) + " AND " + String.format("%s=%d",
                        "state", 0),
                null, null, null, null, "1");
        if (c == null)
            throw new DatabaseException();
        TrackedEntry category = null;
        if (c.moveToNext())
            category = new TrackedEntry(c.getLong(0), c.getInt(1), c.getString(2), c.getInt(3),
                    c.getFloat(4), c.getInt(5));
        c.close();
        return category;
    }

    /**
     * The code is passed as a bound argument. Returns null when no currency matches, and an
     * unparsable rate date surfaces as DatabaseException.
     */
    public Tag findCurrency(String code) throws DatabaseException {
        Preconditions.checkNotNull(code);
        ensureOpen();
        Tag currency = null;
        Cursor c = database.query("currency", new String[]{"id", "code", "symbol",
                        "name", "initialRate", "initialRateDate"},
                String.format("%s=?", "code"),
                new String[]{code}, null, null, null, null);
        if (c == null)
            throw new DatabaseException();
        try {
            if (c.moveToNext())
                currency =  new Tag(c.getInt(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getFloat(4), getDateFormat().parse(
                        c.getString(5)));
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }
        return currency;
    }

    /**
     * Soft-deletes every live item, purges those without a global link, drops the month cache and
     * zeroes balance and offset of live accounts. Categories and accounts stay.
     */
    public void clearAll() throws DatabaseException {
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
            throw new DatabaseException();
        } finally {
            database.endTransaction();
        }

        incrementChangeCount();
    }

    /**
     * Worker-thread variant of changeDefaultCurrency, using the same bind, wait and clearPending
     * handshake as changeAccountCurrencyBlocking.
     */
    public void changeDefaultCurrencyBlocking(final int currencyId) throws DatabaseException {
        Preconditions.checkNotMainThread();
        Preconditions.checkArgument(Tag.isValidIndex(currencyId));

        final Object lock = new Object();
        final long threadId = Thread.currentThread().getId();
        Preconditions.checkNonNegative(threadId);
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    bindThread(threadId);
                    lock.notify();
                }
            }
        });

        synchronized (lock) {
            // The loop checks again after each wake. An interrupt restores the interrupt flag and
            // stops the wait, and the change is attempted anyway.
            while (!hasPendingChange()) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        try {
            changeDefaultCurrency(currencyId);
        } finally {
            clearPending(threadId);
        }
    }

    /**
     * Recomputes accountCurrencyRate and its precision for every item of the account, deleted ones
     * included, converting each from its own currency to currencyId as of the item date. A date
     * that fails to parse is logged and stops the reading, and only the items read before it are
     * updated.
     */
    void updateItemAccountRates(long accountId, int currencyId) throws DatabaseException {
        Preconditions.checkArgument(Tag.isValidIndex(currencyId));
        ensureOpen();
        Cursor c = database.query("item",
                new String[]{"id", "currencyId", "date"},
                String.format("%s=%d", "accountId", accountId),
                null, null, null, null, null);
        if (c == null)
            throw new DatabaseException();

        class ItemSnapshot {
            long itemId;
            int currencyId;
            Date date;
        }

        ArrayList<ItemSnapshot> records = new ArrayList<>(c.getCount());
        try {
            while (c.moveToNext()) {
                ItemSnapshot snapshot = new ItemSnapshot();
                snapshot.itemId = c.getLong(0);
                snapshot.currencyId = c.getInt(1);
                snapshot.date = getDateFormat().parse(c.getString(2));
                records.add(snapshot);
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
            values.put("modificationDate", helper.currentTimestamp());
            values.put("modified", 1);
            database.update("item", values,
                    String.format("%s=%d", "id", record.itemId),
                    null);
        }
    }

    void incrementSequences(Transaction element) throws DatabaseException {
        Preconditions.checkNotNull(database);
        Preconditions.checkNotNull(element);
        Preconditions.checkNonNegative(element.getId());

        try {
            // Opens a slot for element. Every other active account at or after
            // element.getSequence() moves down one, so inserting at 2 turns 2 and 3 into 3
            // and 4.
            String query = String.format("UPDATE %s SET %s=%s+1, %s='%s', %s=%d " +
                            "WHERE %s>=%d AND %s!=%d AND %s=%d",
                    "account", "sequence", "sequence", "modificationDate",
                    helper.currentTimestamp(), "modified", 1, "sequence",
                    element.getSequence(), "id", element.getId(), "state",
                    0);
            database.execSQL(query);
        } catch (SQLException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        }
    }

	public boolean saveCategoryChanges(TrackedEntry category) throws DatabaseException {
		Preconditions.checkNotNull(category);
		// A positive id is required, so unsaved categories with id 0 are rejected.
		Preconditions.checkPositive(category.getId());
		this.ensureOpen();
		boolean success = false;
		int flags = category.getDirtyFlags();
		if (flags != 0) {
			ContentValues params = new ContentValues(6);
			// Each set bit in the dirty flags writes one column: 8 the name, 16 the image, 64 the
			// sequence, 32 the budget. With no bits set, nothing is written and false is returned.
			if ((flags & 8) != 0) {
				params.put("name",
					category.getName());
			}
			if ((flags & 16) != 0) {
				params.put("image",
					category.getImage());
			}
			if ((flags & 64) != 0) {
				params.put("sequence",
					category.getSequence());
			}
			if ((flags & 32) != 0) {
				params.put("budget",
					category.getBudget());
			}
			params.put("modificationDate",
				helper.currentTimestamp());
			params.put("modified",
				1);
			if (database.update("category", params,
				String.format("%s=%d", "id",
				Long.valueOf(category.getId())),
				null) > 0) {
				success = true;
			}
		}
		if (success) {
			incrementChangeCount();
		}
		return success;
	}

	public ArrayList<TrackedEntry> getCategories(int itemType) throws DatabaseException {
		return this.getCategories(itemType, false);
	}

	/**
	 * Serializes accounts for upload. Linked rows carry "g" with the global id, new ones "i" with
	 * the local id. Only fields that differ from the defaults importAccounts falls back to are
	 * written: currency equal to the default, rate 1, offset 0, sequence 0 and state 0. Returns
	 * null when there is nothing to send.
	 */
	public JSONArray exportAccounts(long userId) throws DatabaseException {
		Preconditions.checkPositive(userId);
		this.ensureOpen();
		JSONArray accountsList = null;
		// Synced rows modified since, plus live rows that have no global id yet.
		Cursor cursor = database.query(
			String.format("%s AS a LEFT OUTER JOIN %s AS ua ON ua.%s=%d AND a.%s=ua.%s",
			"account", "userAccount", "userId", Long.valueOf(userId), "id", "accountId"),
			new String[] { String.format("a.%s", "id"), String.format("ua.%s", "globalId"),
			String.format("a.%s", "name"), String.format("a.%s", "currencyId"),
			String.format("a.%s", "appCurrencyRate"), String.format("a.%s", "appCurrencyRateDate"),
			String.format("a.%s", "offset"), String.format("a.%s", "sequence"),
			String.format("a.%s", "modificationDate"), String.format("a.%s", "state") },
			String.format("(a.%s=1 AND ua.%s IS NOT NULL) OR (a.%s=%d AND ua.%s IS NULL)", "modified", "globalId",
			"state", 0, "globalId"),
			null, null, null, null);
		if (cursor == null) {
			throw new DatabaseException();
		}
		try {
			if (cursor.getCount() > 0) {
				accountsList = new JSONArray();
				int appCurrencyId = getDefaultCurrencyId();
				while (cursor.moveToNext()) {
					JSONObject account = new JSONObject();
					boolean builtIn = cursor.isNull(1);
					account.put(builtIn ? "i" : "g",
						builtIn ? cursor.getLong(0) : cursor.getLong(1));
					if (!cursor.isNull(2)) {
						account.put("n",
							cursor.getString(2));
					}
					int currencyId = cursor.getInt(3);
					if (currencyId != appCurrencyId) {
						account.put("u",
							currencyId);
					}
					float rate = cursor.getFloat(4);
					if (rate != 1.0f) {
						account.put("r",
							rate);
					}
					String rateDate = cursor.getString(5);
					if (rateDate != null) {
						account.put("d",
							rateDate);
					}
					float openingBalance = cursor.getFloat(6);
					if (openingBalance != 0.0f) {
						account.put("o",
							openingBalance);
					}
					// The sequence is read as a float, so it goes into the JSON as a floating
					// value.
					float sequence = cursor.getFloat(7);
					if (sequence != 0.0f) {
						account.put("e",
							sequence);
					}
					account.put("m",
						cursor.getString(8));
					int state = cursor.getInt(9);
					if (state != 0) {
						account.put("s",
							state);
					}
					accountsList.put(account);
				}
			}
		} catch (Exception e) {
			FileLogger.logException(e);
			throw new DatabaseException();
		} finally {
			cursor.close();
		}
		return accountsList;
	}

	/**
	 * Hard reset of item data: items and their user links are deleted outright, not soft-deleted.
	 * The month cache is dropped, live account balances and offsets are zeroed, and every user's
	 * revision is set to 0.
	 */
	public void clearAllData() throws DatabaseException {
		this.ensureOpen();
		try {
			database.beginTransaction();
			database.delete("item",
				null, null);
			database.delete("userItem",
				null, null);
			this.deleteMonths();
			ContentValues params = new ContentValues(4);
			params.put("balance",
				0.0f);
			params.put("offset",
				0.0f);
			params.put("modificationDate",
				this.getDateFormat().format(
				new Date()));
			params.put("modified",
				1);
			database.update("account", params,
				String.format("%s=%d", "state", 0), null);
			this.setAllRevisions(0L);
			database.setTransactionSuccessful();
			// This runs after the transaction is marked successful. If it throws, the data is
			// still committed in endTransaction even though DatabaseException is raised.
			this.incrementChangeCount();
		} catch (Exception e) {
			FileLogger.logException(e);
			throw new DatabaseException();
		} finally {
			database.endTransaction();
		}
	}

	public void saveAccount(Transaction account) throws DatabaseException {
		Preconditions.checkNotNull(account);
		// This uses checkId rather than checkPositive, so the accepted ids are whatever
		// checkId allows, not only values above zero.
		Preconditions.checkId(account.getId());
		this.ensureOpen();
		try {
			database.beginTransaction();
			this.createAccount(account);
			database.setTransactionSuccessful();
			this.incrementChangeCount();
		} catch (Exception e) {
			FileLogger.logException(e);
			throw new DatabaseException();
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * Id, name and image of live categories ordered by sequence; null when there are none.
	 */
	public ArrayList<Category> getActiveCategories(int itemType) throws DatabaseException {
		Preconditions.checkArgument((itemType == 0) || (itemType == 1));
		this.ensureOpen();
		Cursor cursor = database.query("category",
			new String[] { "id", "name", "image" },
			String.format("%s=%d AND %s=%d", "itemType", itemType,
			"state", 0), null, null, null, "sequence", null);
		if (cursor == null) {
			throw new DatabaseException();
		}
		ArrayList<Category> categories = null;
		if (cursor.getCount() > 0) {
			categories = new ArrayList<Category>(cursor.getCount());
			long categoryId;
			String categoryTitle;
			int categoryIcon;
			while (cursor.moveToNext()) {
				categoryId = cursor.getLong(0);
				categoryTitle = cursor.getString(1);
				categoryIcon = cursor.getInt(2);
				categories.add(new Category(
					categoryId, categoryTitle, categoryIcon));
			}
		}
		cursor.close();
		return categories;
	}

	/**
	 * Same selection and id keys as exportAccounts, applied to categories. Name "n" and image "p"
	 * are always included; type, budget, sequence and state only when they are not 0.
	 */
	public JSONArray exportCategories(long userId) throws DatabaseException {
		Preconditions.checkPositive(userId);
		this.ensureOpen();
		JSONArray categoriesList = null;
		Cursor cursor = database.query(
			String.format("%s AS c LEFT OUTER JOIN %s AS uc ON uc.%s=%d AND c.%s=uc.%s",
			"category", "userCategory", "userId", Long.valueOf(userId), "id", "categoryId"),
			new String[] { String.format("c.%s", "id"), String.format("uc.%s", "globalId"),
			String.format("c.%s", "itemType"), String.format("c.%s", "name"),
			String.format("c.%s", "image"), String.format("c.%s", "budget"), String.format("c.%s", "sequence"),
			String.format("c.%s", "modificationDate"), String.format("c.%s", "state") },
			String.format("(c.%s=1 AND uc.%s IS NOT NULL) OR (c.%s=%d AND uc.%s IS NULL)", "modified", "globalId",
			"state", 0, "globalId"),
			null, null, null, null);
		if (cursor == null) {
			throw new DatabaseException();
		}
		try {
			if (cursor.getCount() > 0) {
				categoriesList = new JSONArray();
				while (cursor.moveToNext()) {
					JSONObject category = new JSONObject();
					boolean builtIn = cursor.isNull(1);
					category.put(builtIn ? "i" : "g",
						builtIn ? cursor.getLong(0) : cursor.getLong(1));
					int type = cursor.getInt(2);
					float budget = cursor.getFloat(5);
					long sequenceNumber = cursor.getLong(6);
					int state = cursor.getInt(8);
					if (type != 0) {
						category.put("t",
							type);
					}
					category.put("n",
						cursor.getString(3));
					category.put("p",
						cursor.getInt(4));
					if (budget != 0.0f) {
						category.put("b",
							budget);
					}
					if (sequenceNumber != 0) {
						category.put("e",
							cursor.getLong(6));
					}
					category.put("m",
						cursor.getString(7));
					if (state != 0) {
						category.put("s",
							state);
					}
					categoriesList.put(category);
				}
			}
		} catch (Exception e) {
			FileLogger.logException(e);
			throw new DatabaseException();
		} finally {
			cursor.close();
		}
		return categoriesList;
	}

	/**
	 * Drops the whole month cache without calling ensureOpen; every caller in this class has
	 * opened the database beforehand.
	 */
	void deleteMonths() {
		database.delete("month",
			null, null);
	}

	public boolean saveAccountChanges(Transaction account) throws DatabaseException {
		Preconditions.checkNotNull(account);
		Preconditions.checkPositive(account.getId());
		this.ensureOpen();
		boolean success = false;
		try {
			// The transaction is committed even when writeAccountChanges reports no change. Only
			// the change count depends on the result, and it is raised after the transaction ends.
			database.beginTransaction();
			if (this.writeAccountChanges(account)) {
				success = true;
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			FileLogger.logException(e);
			throw new DatabaseException();
		} finally {
			database.endTransaction();
		}
		if (success) {
			this.incrementChangeCount();
		}
		return success;
	}

	public Tag getCurrency(int currencyId) throws DatabaseException {
		Preconditions.checkArgument(Tag.isValidIndex(currencyId));
		this.ensureOpen();
		Cursor cursor = database.query("currency",
			new String[] { "id", "code", "symbol", "name", "initialRate",
			"initialRateDate" },
			String.format("%s=%d", "id", Integer.valueOf(
			currencyId)), null, null, null, null, null);
		if (cursor == null) {
			throw new DatabaseException();
		}
		Tag currency = null;
		try {
			// Returns null when no currency has this id. A stored rate date that cannot be parsed
			// becomes a DatabaseException.
			if (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				String code = cursor.getString(1);
				String symbol = cursor.getString(2);
				String title = cursor.getString(3);
				float rate = cursor.getFloat(4);
				Date rateDate = this.getDateFormat().parse(
					cursor.getString(5));
				currency = new Tag(
					id, code, symbol, title, rate, rateDate);
			}
		} catch (ParseException e) {
			FileLogger.logException(e);
			throw new DatabaseException();
		} finally {
			cursor.close();
		}
		return currency;
	}

	/**
	 * Serializes items for upload. Each reference prefers the global id and falls back to the
	 * local one: "g"/"i" for the item, "b"/"l" for the account, "o"/"c" for the category, "q"/"f"
	 * for a transfer counterpart. Type 0 amounts are negated back to positive. Currency, app rate
	 * and its precision are sent only when the currency differs from the default.
	 */
	public JSONArray exportItems(long userId) throws DatabaseException {
		Preconditions.checkPositive(userId);
		this.ensureOpen();
		JSONArray itemsList = null;
		int appCurrencyId = this.getDefaultCurrencyId();
		// Unsynced items are only exported when live or when their category is already synced.
		Cursor cursor = database.query(
			String.format(
			"%s AS i LEFT OUTER JOIN %s AS ui ON ui.%s=%d AND i.%s=ui.%s " +
			"LEFT OUTER JOIN %s AS uii ON i.%s!=%d AND uii.%s=%d AND i.%s=uii.%s " +
			"LEFT OUTER JOIN %s AS ua ON ua.%s=%d AND i.%s=ua.%s " +
			"LEFT OUTER JOIN %s AS uc ON uc.%s=%d AND i.%s=uc.%s ",
			"item", "userItem", "userId", Long.valueOf(userId), "id", "itemId",
			"userItem", "transfer", 0, "userId", Long.valueOf(userId), "transfer", "itemId",
			"userAccount", "userId", Long.valueOf(userId), "accountId", "accountId",
			"userCategory", "userId", Long.valueOf(userId), "categoryId", "categoryId"),
			new String[] { String.format("i.%s", "id"), String.format("ui.%s", "globalId"),
			String.format("i.%s", "accountId"), String.format("ua.%s", "globalId"),
			String.format("i.%s", "categoryId"), String.format("uc.%s", "globalId"),
			String.format("i.%s", "itemType"), String.format("i.%s", "transfer"),
			String.format("uii.%s", "globalId"), String.format("i.%s", "amount"),
			String.format("i.%s", "currencyId"), String.format("i.%s", "appCurrencyRate"),
			String.format("i.%s", "appCurrencyRatePrecision"), String.format("i.%s", "accountCurrencyRate"),
			String.format("i.%s", "accountCurrencyRatePrecision"), String.format("i.%s", "date"),
			String.format("i.%s", "note"), String.format("i.%s", "sequence"),
			String.format("i.%s", "modificationDate"), String.format("i.%s", "state") },
			String.format("(i.%s=1 AND ui.%s IS NOT NULL) OR (i.%s=%d AND ui.%s IS NULL AND " +
			"(i.%s=%d OR uc.%s IS NOT NULL))", "modified", "globalId",
			"state", 0, "globalId",
			"state", 0, "globalId"),
			null, null, null, null);
		if (cursor == null) {
			throw new DatabaseException();
		}
		try {
			if (cursor.getCount() > 0) {
				itemsList = new JSONArray();
				while (cursor.moveToNext()) {
					JSONObject item = new JSONObject();
					boolean builtIn = cursor.isNull(1);
					item.put(builtIn ? "i" : "g",
						builtIn ? cursor.getLong(0) : cursor.getLong(1));
					boolean builtInAccount = cursor.isNull(3);
					item.put(builtInAccount ? "l" : "b",
						builtInAccount ? cursor.getLong(2) : cursor.getLong(3));
					if (!cursor.isNull(5)) {
						item.put("o",
							cursor.getLong(5));
					} else if (cursor.getLong(4) != 0) {
						item.put("c",
							cursor.getLong(4));
					}
					int itemType = cursor.getInt(6);
					if (itemType != 0) {
						item.put("t",
							itemType);
					}
					if (!cursor.isNull(8)) {
						item.put("q",
							cursor.getLong(8));
					} else if (cursor.getLong(7) != 0) {
						item.put("f",
							cursor.getLong(7));
					}
					float amount;
					if (itemType == 0) {
						amount = -cursor.getFloat(9);
					} else {
						amount = cursor.getFloat(9);
					}
					// 0.0d is written explicitly, so a stored -0.0 does not appear as a negative
					// zero.
					if (amount == 0.0f) {
						item.put("a",
							0.0d);
					} else {
						item.put("a", amount);
					}
					int currencyId = cursor.getInt(10);
					if (currencyId != appCurrencyId) {
						item.put("u",
							currencyId);
						float conversionRate = cursor.getFloat(11);
						if (conversionRate != 1.0f) {
							item.put("r",
								conversionRate);
						}
						int conversionInversePrecision = cursor.getInt(12);
						if (conversionInversePrecision != 0) {
							item.put("p",
								conversionInversePrecision);
						}
					}
					float rate = cursor.getFloat(13);
					if (rate != 1.0f) {
						item.put("h",
							rate);
					}
					int inversePrecision = cursor.getInt(14);
					if (inversePrecision != 0) {
						item.put("k",
							inversePrecision);
					}
					item.put("d",
						cursor.getString(15));
					String note = cursor.getString(16);
					if (note != null && note.length() > 0) {
						item.put("n",
							note);
					}
					long sequenceNumber = cursor.getLong(17);
					if (sequenceNumber != 0) {
						item.put("e",
							cursor.getLong(17));
					}
					item.put("m",
						cursor.getString(18));
					int state = cursor.getInt(19);
					if (state != 0) {
						item.put("s",
							state);
					}
					itemsList.put(item);
				}
			}
		} catch (Exception e) {
			FileLogger.logException(e);
			throw new DatabaseException();
		} finally {
			cursor.close();
		}
		return itemsList;
	}

	public boolean queryBudgetActivated() throws DatabaseException {
		this.ensureOpen();
		Cursor cursor = database.query("budget",
			new String[] { "activated" },
			null, null, null, null, null);
		if (cursor == null) {
			throw new DatabaseException();
		}
		boolean activated = false;
		try {
			// The budget table must hold exactly one row. Zero or several rows raise
			// DatabaseException.
			if (cursor.getCount() != 1) {
				throw new DatabaseException();
			}
			if (cursor.moveToNext()) {
				// Only the value 1 counts as activated.
				if (cursor.getInt(0) == 1) {
					activated = true;
				}
			}
		} finally {
			cursor.close();
		}
		return activated;
	}

	public Label getCurrencyCode(int currencyId) throws DatabaseException {
		Preconditions.checkArgument(Tag.isValidIndex(currencyId));
		this.ensureOpen();
		Cursor cursor = database.query("currency",
			new String[] { "id", "code" },
			String.format("%s=%d", "id", Integer.valueOf(
			currencyId)), null, null, null, null, null);
		if (cursor == null) {
			throw new DatabaseException();
		}
		Label currency = null;
		if (cursor.moveToNext()) {
			int id = cursor.getInt(0);
			String code = cursor.getString(1);
			currency = new Label(id, code);
		}
		cursor.close();
		return currency;
	}

	public Transaction getAccount(long accountId) throws DatabaseException {
		Preconditions.checkPositive(accountId);
		this.ensureOpen();
		// The LEFT join lets an account whose currency row is missing still load, with a null code
		// and symbol.
		Cursor cursor = database.query(
			String.format("%s AS a LEFT OUTER JOIN %s AS c ON a.%s=c.%s",
			"account", "currency", "currencyId", "id"),
			new String[] { String.format("a.%s", "id"), String.format("a.%s", "name"),
			String.format("a.%s", "currencyId"), String.format("c.%s", "code"),
			String.format("c.%s", "symbol"), String.format("a.%s", "appCurrencyRate"),
			String.format("a.%s", "appCurrencyRateDate"), String.format("a.%s", "offset"),
			String.format("a.%s", "balance"), String.format("a.%s", "sequence") },
			String.format("a.%s=%d", "id", Long.valueOf(accountId)),
			null, null, null, null);
		if (cursor == null) {
			throw new DatabaseException();
		}
		Transaction account = null;
		try {
			boolean moved = cursor.moveToNext();
			if (moved) {
				long id = cursor.getLong(0);
				String title = cursor.getString(1);
				int currencyId = cursor.getInt(2);
				String currencyCode = cursor.getString(3);
				String currencySymbol = cursor.getString(4);
				float rate = cursor.getFloat(5);
				Date rateDate = null;
				if (!cursor.isNull(6)) {
					rateDate = this.getDateFormat().parse(
						cursor.getString(6));
				}
				float offset = cursor.getFloat(7);
				float balance = cursor.getFloat(8);
				int sequence = cursor.getInt(9);

				account = new Transaction(
					id, title, currencyId, currencyCode, currencySymbol, rate, rateDate, offset, balance,
					sequence);
			}
		} catch (ParseException e) {
			FileLogger.logException(e);
			throw new DatabaseException();
		} finally {
			cursor.close();
		}
		// Unlike getCurrency and getItem, a missing account raises DatabaseException instead of
		// returning null.
		if (account == null) {
			throw new DatabaseException();
		}
		Preconditions.checkNotNull(account);
		return account;
	}

	/**
	 * Cached read. A failing query is logged and reported as false, and the cache stays null so
	 * the next call tries again.
	 */
	public boolean isBudgetActivated() {
		if (budgetActivated == null) {
			try {
				budgetActivated = this.queryBudgetActivated();
			} catch (DatabaseException e) {
				FileLogger.logException(e);
			}
		}
		return (budgetActivated != null) && budgetActivated.booleanValue();
	}

	/**
	 * Current reference rate of a currency, taken from the currency table's initial rate and date.
	 * An unknown id leaves rate null, which checkNotNull rejects.
	 */
	public DatedAmount getCurrencyRate(int currencyId) throws DatabaseException {
		Preconditions.checkArgument(Tag.isValidIndex(currencyId));
		if (currencyId == 143) {
			return appCurrency;
		}
		this.ensureOpen();
		Cursor cursor = database.query("currency",
			new String[] { "id", "initialRate", "initialRateDate" },
			String.format("%s=%d", "id", Integer.valueOf(
			currencyId)), null, null, null, null, null);
		if (cursor == null) {
			throw new DatabaseException();
		}
		DatedAmount rate = null;
		try {
			if (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				float rateValue = cursor.getFloat(1);
				Date rateDate = this.getDateFormat().parse(
					cursor.getString(2));
				rate = new DatedAmount(
					id, rateValue, rateDate);
			}
		} catch (ParseException e) {
			FileLogger.logException(e);
			throw new DatabaseException();
		} finally {
			cursor.close();
		}
		Preconditions.checkNotNull(rate);
		return rate;
	}

	/**
	 * Loads one item as a Schedule, or null. The amount is flipped so that every type except 1
	 * comes out positive, and the transfer column is passed as the fifth constructor argument.
	 */
	public Schedule getItem(long itemId) throws DatabaseException {
		this.ensureOpen();
		Cursor cursor = database.query("item",
			new String[] { "id", "itemType", "categoryId", "accountId", "transfer", "amount", "date",
			"currencyId", "appCurrencyRate", "appCurrencyRatePrecision", "accountCurrencyRate",
			"accountCurrencyRatePrecision", "note", "sequence" },
			String.format("%s=%d", "id", Long.valueOf(
			itemId)), null, null, null, null, null);
		if (cursor == null) {
			throw new DatabaseException();
		}
		Schedule item = null;
		try {
			if (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				int itemType = cursor.getInt(1);
				long categoryId = cursor.getLong(2);
				long accountId = cursor.getLong(3);
				long targetAccountId = cursor.getLong(4);
				float amount = cursor.getFloat(5);
				if (itemType != 1) {
					amount = -amount;
				}
				// Turns a negative zero into a plain zero.
				if (amount == 0.0f) {
					amount = 0.0f;
				}
				Date date = this.getDateFormat().parse(
					cursor.getString(6));
				int currencyId = cursor.getInt(7);
				float currencyConversionRate = cursor.getFloat(8);
				int currencyConversionInversePrecision = cursor.getInt(9);
				float rate = cursor.getFloat(10);
				int inversePrecision = cursor.getInt(11);
				String comment = cursor.getString(12);
				int sequence = cursor.getInt(13);

				item = new Schedule(
					id, itemType, categoryId, accountId, targetAccountId, amount, date,
					currencyId, currencyConversionRate, currencyConversionInversePrecision,
					rate, inversePrecision, comment, sequence);
			}
		} catch (ParseException e) {
			FileLogger.logException(e);
			throw new DatabaseException();
		} finally {
			cursor.close();
		}
		return item;
	}

	GregorianCalendar getCalendar() {
		if (calendar == null) {
			calendar = new GregorianCalendar();
			calendar.setTimeZone(this.getTimeZone());
		}
		Preconditions.checkNotNull(calendar);
		return calendar;
	}

    /**
     * Highest sequence among live categories of one type, or -1 when there are none.
     */
    public int getMaxSequence(int itemType) throws DatabaseException {
        Preconditions.checkArgument(itemType == 0 || itemType == 1);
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
            if (r.moveToNext() && r.isNull(0) == false)
                result = r.getInt(0);
            r.close();
        } else
            throw new DatabaseException();
        return result;
    }

    /**
     * clientId of the user the about row points to; 0 when that row or user is missing.
     */
    public long getClientId() throws DatabaseException {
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
            if (r.moveToNext()) {
                result = r.getLong(0);
            }
            r.close();
        } else
            throw new DatabaseException();
        return result;
    }

    public void setClientId(long value) throws DatabaseException {
        ensureOpen();

        long userId = getUserId();
        if (userId == 0)
            throw new DatabaseException();

        ContentValues cv = new ContentValues(1);
        cv.put("clientId", value);
        if (database.update("user", cv,
                String.format("%s=%d", "id", userId),
                null) != 1)
            throw new DatabaseException();
    }

    /**
     * Loads the userCurrency row whose id equals the argument, or null.
     */
    UserCurrencyRecord getUserCurrency(int categoryId) throws DatabaseException {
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
                // into a DatabaseException.
                if (r.moveToNext()) {
                    result = new UserCurrencyRecord();
                    result.id = r.getInt(0);
                    result.currencyId = r.getInt(1);
                    result.selected = r.getInt(2) != 0;
                    result.modificationDate = getDateFormat().parse(r.getString(3));
                    result.modified = r.getInt(4) != 0;
                }
            } catch (ParseException e) {
                FileLogger.logException(e);
                throw new DatabaseException();
            } finally {
                r.close();
            }
        } else
            throw new DatabaseException();
        return result;
    }

    /**
     * Stores the sync revision on the current user's row; importBackup sets it from "v".
     */
    public void setUserRevision(long value) throws DatabaseException {
        ensureOpen();

        long userId = getUserId();
        if (userId == 0)
            throw new DatabaseException();

        ContentValues cv = new ContentValues(1);
        cv.put("revision", value);
        if (database.update("user", cv, String.format("%s=%d",
                "id", userId),
                null) != 1)
            throw new DatabaseException();
    }

    /**
     * A date that fails to parse is logged and returned as null instead of raising an exception.
     */
    public Date getLastSyncDate() throws DatabaseException {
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
                    if (r.isNull(0) == false)
                        result = getDateFormat().parse(r.getString(0));
                } catch (Exception e) {
                    FileLogger.logException(e);
                }
            }
            r.close();
        } else
            throw new DatabaseException();

        return result;
    }

    /**
     * Sets the revision on every user row, since there is no where clause.
     */
    public void setAllRevisions(long value) throws DatabaseException {
        ensureOpen();

        ContentValues cv = new ContentValues(1);
        cv.put("revision", value);
        database.update("user", cv, null, null);
    }

    // Keeps the newest category of each duplicated name, moves its items there and marks the rest deleted.
    boolean removeDuplicateCategories(int itemType) throws DatabaseException {
        Preconditions.checkArgument(itemType == 0 || itemType == 1);
        ensureOpen();

        boolean result = false;

        // GROUP BY name with HAVING COUNT > 1 lists the names used by more than one live category
        // of this type.
        Cursor r = database.query("category", new String[] { "name" },
                String.format("%s=%d AND %s=%d",
                        "itemType", itemType,
                        "state", 0),
                null,
                "name",
                String.format("COUNT(%s) > 1", "id"),
                null);
        if (r == null)
            throw new DatabaseException();
        ArrayList<String> names = new ArrayList<>();
        try {
            while (r.moveToNext())
                names.add(r.getString(0));
        } finally {
            r.close();
        }

        long userId = getUserId();

        for (String name : names) {
            long categoryId = 0;
            try {
                // The category kept is the one with the newest modificationDate. Ties go to the
                // lower linked global id, with unlinked rows first, because SQLite sorts NULL
                // lowest.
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
                    throw new DatabaseException();
            } finally {
                r.close();
            }
            if (categoryId != 0) {
                ContentValues cv = new ContentValues(3);
                cv.put("categoryId", categoryId);
                cv.put("modificationDate", helper.currentTimestamp());
                cv.put("modified", 1);

                // Items of every other live category with the same name, deleted items included,
                // move to the kept category and are marked modified.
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
                cv.put("modificationDate", helper.currentTimestamp());
                cv.put("modified", 1);
                cv.put("state", 1);
                // The other categories with the same name are soft-deleted, so the deletions can
                // be exported.
                database.update("category", cv,
                        String.format("%s=%d AND %s=%d AND %s!=%d AND %s=?",
                                "itemType", itemType,
                                "state", 0,
                                "id", categoryId,
                                "name"),
                        new String[] { name });
                result = true;
            }
        }
        return result;
    }

    public int getChangeCount() {
        return changeCount;
    }

    /**
     * Rewrites currency state for a new default. Slot 1 gets the currency and becomes the only
     * selected slot, accounts and items in that currency get rate 1, and those in any other
     * currency get rate 0. Such items also get precision 527040000, which updateMissingItemRates
     * searches for; such accounts get a NULL rate date, which updateMissingAccountRates searches
     * for.
     */
    void setCurrency(int currencyId) throws DatabaseException {
        Preconditions.checkArgument(app.model.Tag.isValidIndex(currencyId));
        ensureOpen();

        String modificationDate = helper.currentTimestamp();

        ContentValues cv = new ContentValues(5);
        cv.put("id", 1);
        cv.put("currencyId", currencyId);
        cv.put("selected", 1);
        cv.put("modificationDate", modificationDate);
        cv.put("modified", 1);

        // Slot 1 must exist; when it does not, changeCurrency calls initCurrencies instead.
        if (database.update("userCurrency", cv, String.format("%s=%d",
                "id", 1), null) == 0)
            throw new DatabaseException();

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
        cv.put("appCurrencyRate", 1);
        cv.put("appCurrencyRateDate", (String) null);
        cv.put("modificationDate", modificationDate);
        cv.put("modified", 1);
        database.update("account", cv,
                String.format("%s=%d", "currencyId", currencyId), null);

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

    /**
     * Releases the binding only when id is the bound thread. The listener notice is posted in
     * every case, so listeners run on the handler thread after any blocking change.
     */
    void clearPending(long id) {

        if (id == boundThreadId)
            boundThreadId = 0;

        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyListeners();
            }
        });
    }

    public long getUserRevision() throws DatabaseException {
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
            throw new DatabaseException();
        return result;
    }

    /**
     * Marks slot value as the only selected slot without touching modificationDate or modified, so
     * the choice is stored locally but not flagged for export.
     */
    void selectUserCurrency(int value) throws DatabaseException {
        Preconditions.checkArgument(value >= 1 && value <= 4);
        ensureOpen();

        ContentValues cv = new ContentValues(1);
        cv.put("selected", 1);
        database.update("userCurrency", cv, String.format("%s=%d",
                "id", value), null);

        cv = new ContentValues(1);
        cv.put("selected", 0);
        database.update("userCurrency", cv, String.format("%s!=%d",
                "id", value), null);
    }

    /**
     * Recomputes the balance from scratch as the offset plus the total of live item amounts times
     * their account rate. Offset 100 with items -30 at rate 1 and 20 at rate 2 gives 110. An
     * unknown id reads offset 0 and then fails the one-row update check. The account is not marked
     * modified.
     */
    public void updateAccountBalance(long id) throws DatabaseException {
        Preconditions.checkId(id);
        ensureOpen();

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
            throw new DatabaseException();

        float accountChange = 0;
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
            throw new DatabaseException();

        ContentValues cv = new ContentValues(1);
        cv.put("balance", accountOffset + accountChange);
        if (database.update("account", cv, String.format("%s=%d",
                "id", id), null) != 1)
            throw new DatabaseException();
    }

    /**
     * UTC zone from DatabaseHelper, shared by the calendar and the date format.
     */
    public TimeZone getTimeZone() {
        return DatabaseHelper.getUtcZone();
    }

    /**
     * LEFT join, so the result is null when the about row points to no user.
     */
    public String getUserEmail() throws DatabaseException {
        ensureOpen();
        String result = null;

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
            throw new DatabaseException();
        return result;
    }

    /**
     * The about table must return exactly one row for id 1, otherwise DatabaseException; the
     * method returns that row's userId.
     */
    public long getUserId() throws DatabaseException {
        ensureOpen();
        long result = 0;

        Cursor r = database.query("about",
                new String[] { "userId" }, String.format("%s=%d",
                        "id", 1),
                null,
                null, null, null, null);
        if (r != null) {
            if (r.getCount() == 1) {
                if (r.moveToNext())
                    result = r.getLong(0);
            } else {
                r.close();
                throw new DatabaseException();
            }
            r.close();
        } else
            throw new DatabaseException();
        return result;
    }

    void incrementChangeCount() {
        ++changeCount;
    }

    /**
     * Inserts six default expense categories and seven income categories from string resources in
     * one transaction. Images are numbered from 1, and the loop index is passed as the last
     * TrackedEntry argument.
     */
    void seedCategories() throws DatabaseException {
        ensureOpen();
        try {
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
            // Names and images are paired by index, so both arrays must have the same length.
            Preconditions.checkArgument(expenseCategoryNames.length == expenseCategoryImages.length);
            for (int i = 0; i < expenseCategoryNames.length; ++i) {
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
            Preconditions.checkArgument(incomeCategoryNames.length == incomeCategoryImages.length);
            for (int i = 0; i < incomeCategoryNames.length; ++i) {
                insertCategory(new app.model.TrackedEntry(1,
                        context.getResources().getString(incomeCategoryNames[i]),
                        incomeCategoryImages[i], i));
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            database.endTransaction();
        }
        incrementChangeCount();
    }

    /**
     * True while a worker thread is bound. The blocking methods use it to skip waiting when the
     * binding has already happened.
     */
    public boolean hasPendingChange() {
        return boundThreadId != 0;
    }

    public boolean isNewlyCreated() {
        return created;
    }

    void notifyListeners() {
        for (ChangeListener listener : (ArrayList<ChangeListener>) listeners.clone()) {
            listener.onChanged(this);
        }
    }

    public SimpleDateFormat getDateFormat() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(getTimeZone());
        }
        Preconditions.checkNotNull(dateFormat);
        return dateFormat;
    }

    public void ensureOpen() throws DatabaseException {
        // checkThread runs first, so even an already open database rejects calls from the wrong
        // thread.
        checkThread();

        if (database == null) {
            if (helper == null)
                helper = new DatabaseHelper(context);
            try {
                database = helper.getWritableDatabase();
                created = helper.isCreated();
                upgraded = helper.isUpgraded();
                // A freshly created database gets the default categories once.
                if (created && seeded == false) {
                    // The seeded flag makes seeding run at most once per instance, even if the
                    // helper keeps reporting the database as created. If seeding throws, the catch
                    // below closes the database and seeded stays false.
                    seedCategories();
                    seeded = true;
                }
                // Listeners hear of an upgrade directly when this runs on the main thread, and
                // otherwise through the handler, with the values captured now.
                if (upgraded) {
                    if (ThreadGuard.isMainThread()) {
                        notifyDatabaseUpdated(helper.getOldVersion(), 5,
                                helper.isUpgradeComplete());
                    } else {
                        final int version = helper.getOldVersion();
                        final boolean isComplete = helper.isUpgradeComplete();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDatabaseUpdated(version, 5,
                                        isComplete);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                FileLogger.logException(e);
                // close releases the helper, so the next call starts over.
                close();
                throw new DatabaseException();
            }
        }
    }

    /**
     * Hard-deletes soft-deleted accounts that have no userAccount link with a non-zero global id.
     * exportAccounts sends deleted rows only when they are linked, so these rows have nothing left
     * to sync.
     */
    void deleteUnusedAccounts() {
        database.delete("account",
                String.format("%s=%d AND NOT EXISTS (SELECT * FROM %s AS ui WHERE ui.%s" +
                        "=%s.%s AND ui.%s!=0)", "state", 1,
                        "userAccount", "accountId", "account",
                        "id", "globalId"), null);
    }

    /**
     * Same purge for items through userItem; exportItems likewise sends a deleted item only when
     * it is linked.
     */
    void deleteUnusedItems() {
        database.delete("item",
                String.format("%s=%d AND NOT EXISTS (SELECT * FROM %s AS ui WHERE ui" +
                        ".%s=%s.%s AND ui.%s!=0)", "state", 1,
                        "userItem", "itemId", "item",
                        "id", "globalId"), null);
    }

    /**
     * Same query as getAccounts without the rate date, mapped to app.model.Expense. Returns null
     * when no live account exists.
     */
    public ArrayList<app.model.Expense> getAccountSummaries() throws DatabaseException {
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
            if (r.getCount() > 0) {
                result = new ArrayList<>(r.getCount());
                while (r.moveToNext()) {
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
            throw new DatabaseException();
        return result;
    }
}
