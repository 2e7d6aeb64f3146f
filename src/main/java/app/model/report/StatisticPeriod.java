/*
 * Lists the report period kinds, each with a numeric id and a string resource for its name, and
 * computes calendar boundaries for them. getPeriodStart and getPeriodEnd snap a time to the first
 * or last day of its week, month, quarter or year. generatePeriodDate reads one period's bounds
 * from a Calendar and advances that Calendar to the next period's start, so repeated calls walk
 * consecutive periods. Equality between kinds goes through isSamePeriod, which compares ids.
 */
package app.model.report;

import android.util.Log;

import com.alreren.spender.R;
import com.alreren.spender.utils.DateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public enum StatisticPeriod {

    Week(1, R.string.statistic_week),
    Month(2, R.string.statistic_month),
    Quarter(3, R.string.statistic_quarter),
    Year(4, R.string.statistic_year),
    CustomPeriod(5, R.string.statistic_custom_period),
    AllPeriod(6, R.string.statistic_all_period);

    int periodId;
    int nameRes;

    StatisticPeriod(int periodId, int nameRes) {
        this.periodId = periodId;
        this.nameRes = nameRes;
    }

    /**
     * Ids 1 to 6 map to their constants. Any other id, such as 0 or 9, falls through to Month.
     */
    public static StatisticPeriod fromId(int id) {
        for (StatisticPeriod p : StatisticPeriod.values()) {
            if (id == p.getPeriodId()) {
                return p;
            }
        }
        // default MONTH
        return Month;
    }

    public static ArrayList<StatisticPeriod> listAll() {

        ArrayList<StatisticPeriod> list = new ArrayList<>();
        list.addAll(Arrays.asList(StatisticPeriod.values()));

        return list;
    }

    public int getPeriodId() {
        return periodId;
    }

    /**
     * The result keeps the end-of-day time from DateUtils.endOfDay. CustomPeriod and AllPeriod
     * match none of the kind-specific branches, so like Month they end on the last day of the
     * date's month.
     */
    public long getPeriodEnd(long date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(DateUtils.endOfDay(date));
        if (this.isSamePeriod(Week)) {
            // Setting DAY_OF_WEEK stays within the current week. If the week starts on Sunday, the
            // end is Saturday; otherwise it is Sunday.
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() == Calendar.SUNDAY ? Calendar.SATURDAY : Calendar.SUNDAY);
        }
        if (this.isSamePeriod(Quarter)) {
            // Moves back to the quarter's first month and then forward two months. For May (month
            // 4): 4 % 3 = 1, so it goes back to April and then forward to June. The day is clamped
            // on the way but reset to the month's last day below.
            c.add(Calendar.MONTH, -c.get(Calendar.MONTH) % 3);
            c.add(Calendar.MONTH, 2);
        }
        if (isSamePeriod(Year)) {
            // getActualMaximum(MONTH) is 11, which is December.
            c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
        }
        if (!this.isSamePeriod(Week)) {
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        return c.getTimeInMillis();
    }

    public long getPeriodEnd(String dateIn) {
        return getPeriodEnd(DateUtils.parseEndOfDay(dateIn));
    }

    /**
     * Key 0 holds the start and key 1 the end; both stay -1 for CustomPeriod and AllPeriod, which
     * also leave c untouched. The Calendar is mutated and must already sit on a period's first
     * day, since Quarter counts two months forward from c. The end keeps c's time of day rather
     * than moving to end of day.
     */
    public HashMap<Integer, Long> generatePeriodDate(Calendar c) {
        HashMap<Integer, Long> result = new HashMap<>();
        result.put(0, -1L);
        result.put(1, -1L);

        if (this.isSamePeriod(Week)) {
            result.put(0, c.getTimeInMillis());
            c.add(Calendar.DAY_OF_YEAR, 6);
            result.put(1, c.getTimeInMillis());
            // Moving one more day past the sixth puts c on the first day of the following week.
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        if (this.isSamePeriod(Month)) {
            result.put(0, c.getTimeInMillis());
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            result.put(1, c.getTimeInMillis());
            // The day is set to the maximum before adding the month, and reset to the 1st right
            // after. Adding a month from day 31 clamps to the next month's last day, and the reset
            // then lands on the 1st.
            c.add(Calendar.MONTH, 1);
            c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
        }
        if (this.isSamePeriod(Quarter)) {
            result.put(0, c.getTimeInMillis());
            c.add(Calendar.MONTH, 2);
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            result.put(1, c.getTimeInMillis());
            // After the third month, c moves to the first day of the next quarter.
            c.add(Calendar.MONTH, 1);
            c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
        }

        if (this.isSamePeriod(Year)) {
            result.put(0, c.getTimeInMillis());
            c.set(Calendar.MONTH, c.getActualMaximum(Calendar.MONTH));
            c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
            result.put(1, c.getTimeInMillis());
            // The year is advanced first, then month and day are reset, so c ends on January 1st
            // of the next year.
            c.add(Calendar.YEAR, 1);
            c.set(Calendar.MONTH, c.getActualMinimum(Calendar.MONTH));
            c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
        }

        Log.d("generatePeriodDate", DateUtils.formatDateTime(result.get(0)) + "  " + DateUtils.formatDateTime(result.get(1)));

        return result;
    }

    public boolean isSamePeriod(StatisticPeriod other) {
        if (other == null) return false;

        return periodId == other.getPeriodId();
    }

    public int getNameRes() {
        return nameRes;
    }

    /**
     * Non-week kinds snap to the 1st of the month before any month arithmetic, so adding months
     * cannot clamp a day. The time is start of day from DateUtils.startOfDay.
     */
    public long getPeriodStart(long date) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(DateUtils.startOfDay(date));
        if (!this.isSamePeriod(Week)) {
            c.set(Calendar.DAY_OF_MONTH, c.getActualMinimum(Calendar.DAY_OF_MONTH));
        }
        if (this.isSamePeriod(Week) && c.get(Calendar.DAY_OF_WEEK) != c.getFirstDayOfWeek()) {
            // Setting DAY_OF_WEEK keeps the current week, so this moves back to the locale's first
            // day of that week.
            c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        }
        if (this.isSamePeriod(Quarter)) {
            // For example, August is month 7: 7 % 3 = 1, so it moves back one month to July, the
            // quarter's first month.
            c.add(Calendar.MONTH, -(c.get(Calendar.MONTH) % 3));
        }
        if (isSamePeriod(Year)) {
            c.set(Calendar.MONTH, c.getActualMinimum(Calendar.MONTH));
        }
        return c.getTimeInMillis();
    }

    public long getPeriodStart(String dateIn) {
        return getPeriodStart(DateUtils.parseStartOfDay(dateIn));
    }
}
