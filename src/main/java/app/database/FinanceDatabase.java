package app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import app.log.FileLogger;
import app.model.DatedAmount;
import app.model.Tag;
import app.model.TagGroup;
import app.model.Transaction;
import app.model.report.CategorySummary;
import app.model.report.PeriodGroup;
import app.model.report.PeriodTotals;
import app.model.report.StatisticPeriod;
import app.util.Preconditions;
import com.alreren.spender.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every query method calls ensureOpen first. Most throw DatabaseException when the cursor is null
 * or a stored date fails to parse. Reads of items and accounts mostly keep only rows whose state
 * is 0.
 */
public class FinanceDatabase {

    public interface ChangeListener {
        void onDatabaseUpdated(FinanceDatabase fd, int oldVersion, int newVersion, boolean upgradeDatabase);
        void onChanged(FinanceDatabase fd);
    }

    /**
     * All fields are final, so a Conversion does not change after construction.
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

    /**
     * Filled only by getBudget. date is null when the stored modificationDate is NULL. pending
     * reflects the modified column.
     */
    class BudgetRecord {
        public boolean active;
        public Date date;
        public boolean pending;
    }

    Context context = null;

    DatabaseHelper clock = null;
    SQLiteDatabase database = null;
    GregorianCalendar calendar;
    SimpleDateFormat dateFormat = null;
    boolean ready;
    boolean updating;
    boolean closing;
    final Handler handler;

    /**
     * Filled on the first successful getCurrencies call and reused afterwards. A null result
     * leaves it null, so the query runs again next time.
     */
    ArrayList<TagGroup> currencies = null;
    Boolean budgetActivated = null;
    long lastId;
    int changeCount = 1;
    final ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>(2);
    final DatedAmount appCurrency = new DatedAmount(143, 1.0f, null);

    /**
     * new Handler() binds to the calling thread's Looper, so this must be built on a thread that
     * has one.
     */
    public FinanceDatabase(Context context) {
        Preconditions.init();
        Preconditions.setContext(context);

        this.context = context;
        handler = new Handler();
    }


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

        // MIN over zero rows still yields one row holding NULL, so moveToFirst succeeds on an
        // empty table. The null check is what returns null in that case.
        if (!c.moveToFirst() || c.getString(0) == null) {
            c.close();
            return null;
        }

        long date = DateUtils.parseDate(c.getString(0));

        c.close();

        return date;
    }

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

        // As with MIN, MAX over no matching rows gives a single NULL row, caught by the null
        // check.
        if (c.moveToFirst() && c.getString(0) != null) {
            long date = DateUtils.parseDate(c.getString(0));

            c.close();

            return date;
        }

        c.close();

        return null;
    }

    private PeriodTotals buildPeriodSummary(long accountId, StatisticPeriod statisticPeriod, long stDate, long endDate) throws DatabaseException {
        ensureOpen();

        // strftime drops the time of day, so both bounds compare calendar days and are inclusive.
        // Zero-padded 'yyyy-MM-dd' text sorts in date order, so plain string comparison works.
        String date = "strftime('%Y-%m-%d'," + String.format("%s", "date") + ")";
        String startDate = "'" + DateUtils.formatDateWithPattern(stDate, "yyyy-MM-dd") + "'";
        String endingDate = "'" + DateUtils.formatDateWithPattern(endDate, "yyyy-MM-dd") + "'";

        // accountId 0 means all accounts, reported in the default currency.
        Tag currency = accountId != 0 ? getCurrency(getAccount(accountId).getStatus()) : getDefaultCurrency();

        // With accountId 0 the first placeholder is empty, so every account is included. With
        // accountId 5 the selection starts "accountId=5 AND state=0".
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
        // but add 0 to the sum. An amount of 10 at accountCurrencyRate 2 adds 20. TOTAL gives 0.0
        // rather than NULL when nothing is summed.
        Cursor c = database.query(
                "item",
                new String[]{
                        "itemType",
                        String.format("COUNT(%s)", "id"),
                        String.format("TOTAL(CASE WHEN %s==0 THEN %s*%s ELSE 0 END)", "transfer", "amount", "accountCurrencyRate"),
                },
                selection,
                null,
                String.format("%s", "itemType"),
                null,
                String.format("%s", "date"),
                null
        );

        // No matching items gives null, not a zeroed summary.
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }

        PeriodTotals ps = new PeriodTotals(statisticPeriod, stDate, endDate);
        ps.setCurrency(currency);

        do {
            float amount = c.getFloat(2);

            // Only itemType 0 is treated as expense; every other value lands in the income fields.
            if (c.getInt(0) == 0) {
                // The expense total is sign-flipped here, and the zero check keeps an empty sum at
                // 0 instead of -0.0f.
                ps.setExpenseAmount(amount != 0 ? -amount : 0);
                ps.setExpenseCount(c.getInt(1));
            } else {
                ps.setIncomeAmount(amount);
                ps.setIncomeCount(c.getInt(1));
            }
        } while (c.moveToNext());

        c.close();

        return ps;
    }


    /**
     * Gives the columns for a period-grouped item query. columnAlias holds the period number
     * within the year and alias holds the year. With an account the sums use accountCurrencyRate,
     * otherwise appCurrencyRate. Any period other than Year, Week, Month or Quarter returns null.
     */
    private String[] buildPeriodColumns(StatisticPeriod istatisticPeriod, String columnAlias, String alias, long accountId) {
        String[] columns = null;
        if (istatisticPeriod.isSamePeriod(StatisticPeriod.Year)) {
            columns = new String[]{
                    "itemType",
                    String.format("COUNT(%s)", "id"),
                    String.format("TOTAL(CASE WHEN %s==0 THEN %s*%s ELSE 0 END)", "transfer", "amount", accountId != 0 ? "accountCurrencyRate" : "appCurrencyRate"),
                    "strftime('%Y',date) AS " + columnAlias,
                    String.format("MIN(date(%s)) AS start", "date"),
                    String.format("MAX(date(%s)) AS start", "date"),
                    "strftime('%Y',date) AS " + alias
            };
        } else if (istatisticPeriod.isSamePeriod(StatisticPeriod.Week)) {
            // SQLite's 'weekday 0' moves a date forward to the next Sunday, or keeps it if it is
            // already a Sunday. The offsets then step back to the week's bounds. A first day of 1
            // (Calendar.SUNDAY) takes 7 and 1 days off. Otherwise 6 and 0 are taken off. A
            // Wednesday item in a Monday-first week goes forward to Sunday, and minus 6 gives that
            // week's Monday.
            int weekEndDays = DateUtils.getDefaultCalendar().getFirstDayOfWeek() == 1 ? 1 : 0;
            int weekDays = DateUtils.getDefaultCalendar().getFirstDayOfWeek() == 1 ? 7 : 6;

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

            if (istatisticPeriod.isSamePeriod(StatisticPeriod.Month)) {
                columns = new String[]{
                        "itemType",
                        String.format("COUNT(%s)", "id"),
                        String.format("TOTAL(CASE WHEN %s==0 THEN %s*%s ELSE 0 END)", "transfer", "amount", accountId != 0 ? "accountCurrencyRate" : "appCurrencyRate"),
                        "strftime('%m'," + date + ") AS " + columnAlias,
                        String.format("MIN(date(%s)) AS start", "date"),
                        String.format("MAX(date(%s)) AS end", "date"),
                        "strftime('%Y',date) AS " + alias
                };

            } else if (istatisticPeriod.isSamePeriod(StatisticPeriod.Quarter)) {
                // Months 1–3 map to quarter 1, 4–6 to 2 and 7–9 to 3; anything else, including
                // 10–12, maps to 4. Month 8 gives 3.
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
     * yields at least one pass. Only generatePeriodDate changes cs, so it must advance it or the
     * loop never ends.
     */
    private ArrayList<PeriodTotals> buildPeriodTotals(ArrayList<PeriodTotals> periodTotals, StatisticPeriod statisticPeriod, long toDate, long fromDate) {
        Calendar cs = DateUtils.getDefaultCalendar();
        cs.setTimeInMillis(statisticPeriod.getPeriodStart(fromDate));

        ArrayList<PeriodTotals> ps = new ArrayList<PeriodTotals>();

        do {
            HashMap<Integer, Long> dates = statisticPeriod.generatePeriodDate(cs);

            // A period whose map lacks key 0 or 1 is skipped, not added.
            long start = dates.containsKey(0) ? dates.get(0) : -1;
            long end = dates.containsKey(1) ? dates.get(1) : -1;

            if (start != -1 && end != -1) {
                PeriodTotals target = new PeriodTotals(statisticPeriod, start, end);
                target.setExpenseAmount(0.0f);
                target.setExpenseCount(0);
                target.setIncomeAmount(0.0f);
                target.setIncomeCount(0);

                for (PeriodTotals c : periodTotals) {
                    if (!c.matchesPeriod(target)) {
                        continue;
                    }

                    // The first queried row matching the period supplies its totals; any later
                    // match is ignored.
                    target.setExpenseAmount(c.getExpenseAmount());
                    target.setExpenseCount(c.getExpenseCount());
                    target.setIncomeAmount(c.getIncomeAmount());
                    target.setIncomeCount(c.getIncomeCount());
                    break;

                }

                ps.add(target);
            }
        } while (toDate > cs.getTimeInMillis());

        // The result is in the reverse of PeriodTotals' natural order.
        Collections.sort(ps, Collections.reverseOrder());

        return ps;
    }

    /**
     * Same gap-filling walk as buildPeriodTotals. Each period starts with empty income and expense
     * lists, and copyFrom fills them from the first matching group.
     */
    private ArrayList<PeriodGroup> buildPeriodGroups(ArrayList<PeriodGroup> periodGroups, StatisticPeriod statisticPeriod, long toDate, long fromDate) {
        Calendar cs = DateUtils.getDefaultCalendar();
        cs.setTimeInMillis(statisticPeriod.getPeriodStart(fromDate));

        ArrayList<PeriodGroup> psd = new ArrayList<PeriodGroup>();

        do {
            HashMap<Integer, Long> dates = statisticPeriod.generatePeriodDate(cs);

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

                psd.add(target);
            }
        } while (toDate > cs.getTimeInMillis());

        Collections.sort(psd, Collections.reverseOrder());

        return psd;
    }

    /**
     * Returns userCurrency rows with id 2 to 4 inclusive, ordered by id, so row 1 (see
     * getDefaultCurrency) is left out. It gives null, not an empty list, when nothing matches.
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

        ArrayList<Tag> co = null;

        try {
            if (c.getCount() > 0) {
                co = new ArrayList<Tag>(c.getCount());
                while (c.moveToNext()) {
                    co.add(new Tag(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getFloat(4), getDateFormat().parse(c.getString(5))));
                }
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }

        return co;
    }

    /**
     * Reads userCurrency row 1. Returns null if that row or its currency is missing.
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

        Tag co = null;

        try {
            if (c.moveToNext()) {
                co = new Tag(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getFloat(4), getDateFormat().parse(c.getString(5)));
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }

        return co;
    }

    /**
     * Returns 0 when userCurrency has no row 1.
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
     * Rows are ordered by name and cached in currencies. An empty table returns null.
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

            ArrayList<TagGroup> co = null;

            try {
                if (c.getCount() > 0) {
                    co = new ArrayList<TagGroup>(c.getCount());
                    while (c.moveToNext()) {
                        co.add(new TagGroup(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
                    }
                }
            } finally {
                c.close();
            }

            currencies = co;
        }

        return currencies;
    }

    /**
     * Null when there are no accounts or every modificationDate is NULL.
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
     * -1 when there are no accounts with state 0, so adding one gives 0.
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
     * Unlike the account version, items of every state count here.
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
     * "o" holds the total offset in app currency. "m" holds the latest account modification, or
     * the current time when there is none.
     */
    public JSONObject getBalanceSummary() throws DatabaseException {
        ensureOpen();

        float off = getTotalOffsetInAppCurrency();
        Date date = getLastAccountModificationDate();

        JSONObject jo = new JSONObject();

        try {
            jo.put("o", off);
            jo.put("m", getDateFormat().format(date != null ? date : new Date()));
        } catch (JSONException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        }

        return jo;
    }

    /**
     * Null unless budget row 1 is flagged modified. "m" is the stored string, copied without
     * parsing.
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

        JSONObject jo = null;

        try {
            if (c.moveToNext()) {
                jo = new JSONObject();
                jo.put("a", c.getInt(0) != 0);
                jo.put("m", c.getString(1));
            }
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }

        return jo;
    }

    /**
     * Only rows flagged modified are included, ordered by id. "s" is written only when selected is
     * non-zero, so a missing "s" means not selected. No modified rows gives null.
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

        JSONArray ja = null;

        try {
            if (c.getCount() > 0) {
                ja = new JSONArray();

                while (c.moveToNext()) {
                    JSONObject jo = new JSONObject();

                    jo.put("i", c.getInt(0));
                    jo.put("c", c.getInt(1));

                    if (c.getInt(2) != 0) {
                        jo.put("s", c.getInt(2) != 0);
                    }

                    jo.put("m", c.getString(3));

                    ja.put(jo);
                }
            }
        } catch (Exception e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }

        return ja;
    }

    /**
     * The outer joins keep accounts that lack a userAccount or currency row; code and symbol are
     * then null. Order is by sequence, then globalId. Only state 0 accounts are read.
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

        ArrayList<Transaction> ao = null;

        try {
            if (c.getCount() > 0) {
                ao = new ArrayList<Transaction>(c.getCount());

                while (c.moveToNext()) {
                    // A NULL rate date gives a null Date rather than a parse error.
                    Date d = c.isNull(6) ? null : getDateFormat().parse(c.getString(6));
                    // Since -0.0f == 0 is true, this turns a stored negative zero into a plain 0,
                    // so it never shows as "-0".
                    float b = c.getFloat(8) == 0 ? 0 : c.getFloat(8);

                    ao.add(new Transaction(c.getLong(0), c.getString(1), c.getInt(2), c.getString(3), c.getString(4), c.getFloat(5), d, c.getFloat(7), b, c.getInt(9)));
                }
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }

        return ao;
    }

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

        int ao = 0;

        if (c.moveToNext()) {
            if (!c.isNull(0)) {
                ao = c.getInt(0);
            }
        }

        c.close();

        return ao;
    }

    /**
     * Uses the first row with selected=1, or returns null if there is none.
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

        Tag co = null;

        try {
            if (c.moveToNext()) {
                co = new Tag(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getFloat(4), getDateFormat().parse(c.getString(5)));
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }

        return co;
    }

    /**
     * Returns 0 when no row is selected. The result, including that 0, is always passed to
     * Preconditions.setCurrencyId.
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

        Preconditions.setCurrencyId(i);

        return i;
    }

    /**
     * Exactly one budget row with id 1 is required. Zero or several rows throw DatabaseException.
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

        // Once the count is 1, moveToNext succeeds, so a record is always built unless parsing
        // fails.
        if (c.getCount() != 1) {
            c.close();
            throw new DatabaseException();
        }

        BudgetRecord ao = null;

        try {
            if (c.moveToNext()) {
                ao = new BudgetRecord();
                ao.active = c.getInt(0) != 0;
                // A null modificationDate leaves date null instead of failing the parse.
                ao.date = c.getString(1) != null ? getDateFormat().parse(c.getString(1)) : null;
                ao.pending = c.getInt(2) != 0;
            }
        } catch (ParseException e) {
            FileLogger.logException(e);
            throw new DatabaseException();
        } finally {
            c.close();
        }

        return ao;
    }

}
