/*
 * Converts between epoch milliseconds, date strings and calendar days, and builds the labels the
 * statistics screens show for a period. Every method is static and keeps no state; most read
 * calendar fields in the device's default time zone, while getAppCalendar and formatDateInAppZone
 * use the zone from DatabaseHelper.getUtcZone. Parsing and plain formatting share the pattern
 * "yyyy-MM-dd HH:mm:ss" when none is given, so text from formatDateTime parses back with
 * parseDateTime to the same second. The period labels use the private checks isInCurrentWeek and
 * isInPreviousWeek to name the current and previous week.
 */
package com.alreren.spender.utils;

import android.content.Context;

import app.database.DatabaseHelper;
import app.model.report.StatisticPeriod;

import com.alreren.spender.R;

import app.util.Preconditions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Moves the instant to 23:59:59 of its local day. The milliseconds field keeps its input
     * value, so the result can fall anywhere within the last second of the day.
     */
    public static long endOfDay(long timeInMillis) {
        Calendar calendar = getDefaultCalendar();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTimeInMillis();
    }

    /**
     * Moves the instant to local midnight with every field below the day cleared, so two equal
     * results mean the same local day.
     */
    public static long startOfDay(long timeInMillis) {
        Calendar calendar = getDefaultCalendar();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * A null string, or text the pattern cannot parse, yields the current time; a parse failure
     * only prints its stack trace. The pattern defaults to "yyyy-MM-dd HH:mm:ss".
     */
    public static long parseDate(String dateTime, String format) {
        if (dateTime == null) {
            return getCurrentTimeMillis();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat((format != null) ? format : "yyyy-MM-dd HH:mm:ss");
        Date date;
        date = null;
        try {
            date = dateFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = GregorianCalendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar.getTimeInMillis();
    }
    public static long parseDateTime(String dateTime) {
        return parseDate(dateTime, null);
    }

    public static long parseStartOfDay(String dateTime) {
        // Only the "yyyy-MM-dd" prefix is needed, because SimpleDateFormat.parse stops after it. A
        // full date-time string therefore also works, and startOfDay drops its time part.
        return startOfDay(parseDate(dateTime, "yyyy-MM-dd"));
    }

    public static long parseEndOfDay(String dateTime) {
        // Same parsing as parseStartOfDay, but the result ends at 23:59:59 of that day.
        return endOfDay(parseDate(dateTime, "yyyy-MM-dd"));
    }

    public static long getCurrentTimeMillis() {
        return getDefaultCalendar().getTimeInMillis();
    }

    public static String formatDateTime(long timeInMillis) {
        return formatDateWithPattern(timeInMillis, null);
    }

    public static Calendar getDefaultCalendar() {
        // All local-day arithmetic in this class goes through this calendar in the device's
        // default zone.
        return GregorianCalendar.getInstance(TimeZone.getDefault());
    }

    /**
     * Formats in the default zone and locale; with a null pattern, the output is the form
     * parseDateTime reads back.
     */
    public static String formatDateWithPattern(long dateMillis, String format) {
        Calendar myDate = GregorianCalendar.getInstance();
        myDate.setTimeInMillis(dateMillis);
        SimpleDateFormat dateFormat = new SimpleDateFormat((format != null) ? format : "yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(myDate.getTime());
    }

    /**
     * Gives a medium-length date in the default locale. When asInAppZone is true, the day is read
     * in the zone from DatabaseHelper.getUtcZone instead of the device zone, so an instant near
     * midnight can show a different day.
     */
    public static String formatDateInAppZone(long timeInMillis, boolean asInAppZone) {
        Calendar myDate = GregorianCalendar.getInstance();
        myDate.setTimeInMillis(timeInMillis);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        if (asInAppZone)
            dateFormat.setTimeZone(DatabaseHelper.getUtcZone());
        return dateFormat.format(myDate.getTime());
    }

    public static String formatDateShort(long timeInMillis) {
        Calendar myDate = GregorianCalendar.getInstance();
        myDate.setTimeInMillis(timeInMillis);
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        return dateFormat.format(myDate.getTime());
    }

    /**
     * Returns the localized "today" or "yesterday" text when the instant falls on that local day.
     * Otherwise it returns the day and month name, adding the year only when it differs from the
     * current year. The month's first letter is upper-cased because some locales give month names
     * in lower case. For example, the 5th of the third month of this year gives "5 March" in an
     * English locale.
     */
    public static String formatRelativeDay(Context context, final long dateMillis) {
        Calendar currentDate = DateUtils.getDefaultCalendar();
        int currentDay = currentDate.get(Calendar.DAY_OF_MONTH);
        int currentMonth = currentDate.get(Calendar.MONTH);
        int currentYear = currentDate.get(Calendar.YEAR);
        Calendar yesterdayDate = DateUtils.getDefaultCalendar();
        // Subtracting a day through the calendar rolls the month and year, so on the first of a
        // month, yesterday is the last day of the previous month.
        yesterdayDate.add(Calendar.DAY_OF_MONTH, -1);
        Calendar transactionDate = DateUtils.getDefaultCalendar();
        transactionDate.setTimeInMillis(dateMillis);
        int transactionDay = transactionDate.get(Calendar.DAY_OF_MONTH);
        int transactionMonth = transactionDate.get(Calendar.MONTH);
        int transactionYear = transactionDate.get(Calendar.YEAR);
        if ((transactionDay == currentDay) && (transactionMonth == currentMonth) && (transactionYear == currentYear)) {
            return context.getString(R.string.date_today);
        } else  if (transactionDay == yesterdayDate.get(Calendar.DAY_OF_MONTH) && transactionMonth == yesterdayDate.get(Calendar.MONTH) && transactionYear == yesterdayDate.get(Calendar.YEAR)) {
            return context.getString(R.string.date_yesterday);
        } else {
            if (transactionYear == currentYear) {
                SimpleDateFormat dayFormat = new SimpleDateFormat("d");
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM");
                StringBuilder month = new StringBuilder(sdf.format(dateMillis));
                month.setCharAt(0, Character.toUpperCase(month.charAt(0)));
                return dayFormat.format(dateMillis) + " " + month;
            } else {
                SimpleDateFormat dayFormat = new SimpleDateFormat("d");
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM, yyyy");
                StringBuilder month = new StringBuilder(sdf.format(dateMillis));
                month.setCharAt(0, Character.toUpperCase(month.charAt(0)));
                return dayFormat.format(dateMillis) + " " + month;
            }
        }
    }

    /**
     * Builds a short label for a statistics period. A week gives the current-week or previous-week
     * text, or else a day range; a month gives the capitalized stand-alone month name of endTime;
     * a quarter gives its ordinal text; any other period gives the year of startTime. A null
     * period gives null.
     */
    public static String formatPeriodLabel(Context context, StatisticPeriod period, long startTime, long endTime) {
        if (period == null) {
            return null;
        }
        Calendar startCalendar = GregorianCalendar.getInstance(TimeZone.getDefault());
        startCalendar.setTimeInMillis(startTime);
        int startMonth = startCalendar.get(Calendar.MONTH);
        Calendar endCalendar = GregorianCalendar.getInstance(TimeZone.getDefault());
        endCalendar.setTimeInMillis(endTime);
        int endMonth = endCalendar.get(Calendar.MONTH);
        if (period.isSamePeriod(StatisticPeriod.Week)) {
            if (isInCurrentWeek(startTime))
                return context.getString(R.string.period_current);
            if (isInPreviousWeek(startTime))
                return context.getString(R.string.period_previous);
            // The start shows its month only when it differs from the end's month: a range within
            // one month reads like "3 - 9 Mar", and one crossing months reads like "28 Feb - 6
            // Mar".
            SimpleDateFormat currentDateFormat = new SimpleDateFormat((startMonth == endMonth) ? "d" : "d MMM");
            SimpleDateFormat nextDateFormat = new SimpleDateFormat(" - d MMM");
            return currentDateFormat.format(startTime) + nextDateFormat.format(endTime);
        } else if (period.isSamePeriod(StatisticPeriod.Month)) {
            // The pattern "LLLL" asks for the stand-alone month name, which is the nominative form
            // in languages that inflect month names.
            SimpleDateFormat sdf = new SimpleDateFormat("LLLL");
            StringBuilder month = new StringBuilder(sdf.format(endTime));
            month.setCharAt(0, Character.toUpperCase(month.charAt(0)));
            return month.toString();
        } else if (period.isSamePeriod(StatisticPeriod.Quarter)) {
            // Calendar months count from 0, so the quarter is the month divided by 3, plus 1;
            // month 7 gives (7 - 1) / 3 + 1 = 3. Months 0 to 11 all map to 1 to 4, so one of the
            // cases always returns.
            int quarterNumber = (endMonth - endMonth % 3) / 3 + 1;
            switch (quarterNumber) {
                case 1:
                    return context.getString(R.string.first_quarter);
                case 2:
                    return context.getString(R.string.second_quarter);
                case 3:
                    return context.getString(R.string.third_quarter);
                case 4:
                    return context.getString(R.string.fourth_quarter);
            }
        }
        // Reached for the year period and for any period that none of the branches above matches.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        return sdf.format(startTime);
    }

    /**
     * Returns only the year of endTime in the default zone; the period is checked only for null.
     */
    public static String formatYear(StatisticPeriod period, long endTime) {
        if (period == null) {
            return null;
        }
        Calendar endCalendar = getDefaultCalendar();
        endCalendar.setTimeInMillis(endTime);
        return String.valueOf(endCalendar.get(Calendar.YEAR));
    }

    /**
     * Compares local calendar fields rather than millisecond differences, so 23:59 and 00:01 of
     * the next day count as different days.
     */
    public static boolean isSameDay(long dateTime1, long dateTime2) {
        Calendar calendar1 = GregorianCalendar.getInstance(TimeZone.getDefault());
        calendar1.setTimeInMillis(dateTime1);
        int day1 = calendar1.get(Calendar.DAY_OF_MONTH);
        int month1 = calendar1.get(Calendar.MONTH);
        int year1 = calendar1.get(Calendar.YEAR);
        Calendar calendar2 = GregorianCalendar.getInstance(TimeZone.getDefault());
        calendar2.setTimeInMillis(dateTime2);
        int day2 = calendar2.get(Calendar.DAY_OF_MONTH);
        int month2 = calendar2.get(Calendar.MONTH);
        int year2 = calendar2.get(Calendar.YEAR);
        return (day1 == day2) && (month1 == month2)  && (year1 == year2);
    }

    /**
     * True when start and end fall in different calendar years in the default zone; a null period
     * gives false.
     */
    public static boolean isDifferentYear(StatisticPeriod period, long startTime, long endTime) {
        if (period == null) {
            return false;
        }
        Calendar startCalendar = GregorianCalendar.getInstance(TimeZone.getDefault());
        startCalendar.setTimeInMillis(startTime);
        int startYear = startCalendar.get(Calendar.YEAR);

        Calendar endCalendar = GregorianCalendar.getInstance(TimeZone.getDefault());
        endCalendar.setTimeInMillis(endTime);
        int endYear = endCalendar.get(Calendar.YEAR);

        return (startYear != endYear);
    }

    /**
     * Keeps the current time of day and moves to the last day of this month; getActualMaximum
     * gives 28 to 31, depending on the month and leap year.
     */
    public static long getMonthEndMillis() {
        Calendar endCalendar = getDefaultCalendar();
        final int lastDayOfMonth = endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        endCalendar.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);
        return endCalendar.getTimeInMillis();
    }

    /**
     * Gives the first day of this month at the current time of day, not at midnight.
     */
    public static long getMonthStartMillis() {
        Calendar startCalendar = getDefaultCalendar();
        startCalendar.set(Calendar.DAY_OF_MONTH, 1);
        return startCalendar.getTimeInMillis();
    }

    /**
     * Builds a longer label than formatPeriodLabel, adding a year wherever a date falls outside
     * the current year. A month gives the capitalized month name, plus the year if endTime is in
     * another year. A week gives the current-week or previous-week text, or a start-end range. A
     * year gives one year or a span. A quarter gives the quarter text and endTime's year. Any
     * other period gives a day-month range.
     */
    public static String formatPeriodRange(Context context, StatisticPeriod period, long startTime, long endTime) {
        int currentYear = getDefaultCalendar().get(Calendar.YEAR);
        Calendar startCalendar = getDefaultCalendar();
        startCalendar.setTimeInMillis(startTime);
        int startYear = startCalendar.get(Calendar.YEAR);
        Calendar endCalendar = getDefaultCalendar();
        endCalendar.setTimeInMillis(endTime);
        int endMonth = endCalendar.get(Calendar.MONTH);
        int endYear = endCalendar.get(Calendar.YEAR);
        if (period.isSamePeriod(StatisticPeriod.Month)) {
            // in month
            SimpleDateFormat sdf = new SimpleDateFormat((currentYear != endYear) ? "LLLL yyyy" : "LLLL");
            StringBuilder month = new StringBuilder(sdf.format(endTime));
            month.setCharAt(0, Character.toUpperCase(month.charAt(0)));
            return month.toString();
        } else if (period.isSamePeriod(StatisticPeriod.Week)) {
            if (DateUtils.isInCurrentWeek(startTime)) {
                return context.getString(R.string.period_current_week);
            }
            if (DateUtils.isInPreviousWeek(startTime)) {
                return context.getString(R.string.period_previous_week);
            }
            // Start and end choose their year suffix independently, so only a date outside the
            // current year carries one.
            SimpleDateFormat sdf = new SimpleDateFormat((currentYear != startYear) ? "d MMM yyyy" : "d MMM");
            StringBuilder startDate = new StringBuilder(sdf.format(startTime));
            startDate.setCharAt(0, Character.toUpperCase(startDate.charAt(0)));
            sdf = new SimpleDateFormat((currentYear == endYear) ? "d MMM" : "d MMM yyyy");
            StringBuilder endDate = new StringBuilder(sdf.format(endTime));
            endDate.setCharAt(0, Character.toUpperCase(endDate.charAt(0)));
            return startDate.append(" - ").append(endDate).toString();
        } else if (period.isSamePeriod(StatisticPeriod.Year)) {
            // in year
            if (((currentYear != startYear) || (currentYear != endYear)) && (startYear != endYear))
                return String.valueOf(startCalendar.get(Calendar.YEAR)) + " - " + String.valueOf(endCalendar.get(Calendar.YEAR));
            // The span above is taken exactly when the two years differ, since at least one of
            // them is then not the current year. Otherwise, the single start year is shown.
            return String.valueOf(startCalendar.get(Calendar.YEAR));
        } else if (period.isSamePeriod(StatisticPeriod.Quarter)) {
            // in quarter
            String quarterName = "";
            // Uses the same quarter formula as formatPeriodLabel; the result reads as the quarter
            // text, a comma, and endTime's year.
            int quarterNumber = (endMonth - endMonth % 3) / 3 + 1;
            switch (quarterNumber) {
                case 1:
                    quarterName = context.getString(R.string.first_quarter);
                    break;
                case 2:
                    quarterName = context.getString(R.string.second_quarter);
                    break;
                case 3:
                    quarterName = context.getString(R.string.third_quarter);
                    break;
                case 4:
                    quarterName = context.getString(R.string.fourth_quarter);
                    break;
            }
            return new StringBuilder(quarterName).append(", ").append(endCalendar.get(Calendar.YEAR)).toString();
        } else {
            // others
            SimpleDateFormat sdf = new SimpleDateFormat((currentYear != startYear) ? "d MMM, yyyy" : "d MMM");
            StringBuilder startDate = new StringBuilder(sdf.format(startTime));
            startDate.setCharAt(0, Character.toUpperCase(startDate.charAt(0)));
            sdf = new SimpleDateFormat((currentYear == endYear) ? "d MMM" : "d MMM, yyyy");
            StringBuilder endDate = new StringBuilder(sdf.format(endTime));
            endDate.setCharAt(0, Character.toUpperCase(endDate.charAt(0)));
            return startDate.append(" - ").append(endDate).toString();
        }
    }

    /**
     * Copies the local wall-clock year, month, day, hour, minute and second into a calendar set to
     * the zone from DatabaseHelper.getUtcZone. The result shows the same clock reading, but it is
     * a different instant whenever that zone differs from the device's. The millisecond field
     * keeps its value from construction.
     */
    public static Calendar getAppCalendar() {
        final Calendar currentDateCalendar = new GregorianCalendar();
        final Calendar transactionDateCalendar = new GregorianCalendar(Locale.getDefault());
        transactionDateCalendar.setTimeZone(DatabaseHelper.getUtcZone());
        transactionDateCalendar.set(
                currentDateCalendar.get(Calendar.YEAR),
                currentDateCalendar.get(Calendar.MONTH),
                currentDateCalendar.get(Calendar.DAY_OF_MONTH),
                currentDateCalendar.get(Calendar.HOUR_OF_DAY),
                currentDateCalendar.get(Calendar.MINUTE),
                currentDateCalendar.get(Calendar.SECOND));
        return transactionDateCalendar;
    }

    public static boolean areDatesEqual(final Date a, final Date b) {
        // Null-safe equality: two nulls are equal, and a null and a non-null are not.
        return ((a == null) && (b == null)) || ((a != null) && a.equals(b));
    }

    /**
     * Check if input date time is in current week
     * @param timeInMillis a date to check
     * @return true or false
     */
    private static boolean isInCurrentWeek(long timeInMillis) {
        Calendar currentDate = getDefaultCalendar();
        int currentWeek = currentDate.get(Calendar.WEEK_OF_YEAR);
        int currentYear = currentDate.get(Calendar.YEAR);

        Calendar myDate = getDefaultCalendar();
        myDate.setTimeInMillis(timeInMillis);
        int myWeek = myDate.get(Calendar.WEEK_OF_YEAR);
        int myYear = myDate.get(Calendar.YEAR);

        // A week number comes back only a year later, so the same number within a month is the
        // same week, even where it spans New Year.
        if ((currentWeek == myWeek) && (Math.abs(currentDate.getTimeInMillis() - timeInMillis) < 30L * 24 * 60 * 60 * 1000))
            return true;
        else {
            // Handles a week that straddles New Year when the two years number it differently: the
            // instant's week is the last of its year and the current week is the first. The year
            // difference must be exactly 1.
            int maxWeeksInYear = myDate.getActualMaximum(Calendar.WEEK_OF_YEAR);
            if ((myWeek == maxWeeksInYear) && (currentWeek == currentDate.getActualMinimum(Calendar.WEEK_OF_YEAR))
                    && (currentYear - myYear == 1))
                return true;
        }
        return false;
    }

    /**
     * Check if input date time is in previous week
     * @param timeInMillis a date to check
     * @return true or false
     */
    private static boolean isInPreviousWeek(long timeInMillis) {
        final Calendar previousDateCalendar = getDefaultCalendar();
        // Moves today back to the first day of its week, using the locale's first weekday. It then
        // goes seven days earlier, giving the start of the previous week.
        previousDateCalendar.set(Calendar.DAY_OF_WEEK, previousDateCalendar.getFirstDayOfWeek());
        previousDateCalendar.add(Calendar.DAY_OF_MONTH, -7);
        final int previousDay = previousDateCalendar.get(Calendar.DAY_OF_MONTH);

        final int previousYear = previousDateCalendar.get(Calendar.YEAR);
        final int previousMonth = previousDateCalendar.get(Calendar.MONTH);

        Calendar startCalendar = getDefaultCalendar();
        startCalendar.setTimeInMillis(timeInMillis);
        // Snaps the instant to the first day of its own week. If the two week starts match by day,
        // month and year, the instant is in the previous week. For example, with Monday first and
        // today a Wednesday, the target is the Monday nine days earlier, and any instant from that
        // Monday through the following Sunday matches.
        startCalendar.set(Calendar.DAY_OF_WEEK, startCalendar.getFirstDayOfWeek());
        // Get the day, month and year of start date
        final int startDay = startCalendar.get(Calendar.DAY_OF_MONTH);
        final int startYear = startCalendar.get(Calendar.YEAR);
        final int startMonth = startCalendar.get(Calendar.MONTH);
        return (previousDay == startDay) && (previousMonth == startMonth) && (previousYear == startYear);
    }

    public static String getCurrentMonthName() {
        // Returns the stand-alone name of the current month with its first letter upper-cased.
        StringBuilder month = new StringBuilder(formatDateWithPattern(getCurrentTimeMillis(), "LLLL"));
        month.setCharAt(0, Character.toUpperCase(month.charAt(0)));
        return month.toString();
    }

    /**
     * A null syncDate gives null. A sync on today's local date reads as the localized "today"
     * text, a comma, and the time in last_sync_time_format; any other date is formatted whole with
     * last_sync_date_time_format.
     */
    public static String formatLastSync(Context context, Date syncDate) {
        Preconditions.checkNotNull(context);
        String lastSyncDate = null;
        if (syncDate != null) {
            Date newDate = new Date();
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTimeZone(TimeZone.getDefault());
            currentDate.setTime(newDate);
            int currentYear = currentDate.get(Calendar.YEAR);
            int currentMonth = currentDate.get(Calendar.MONTH);
            int currentDay = currentDate.get(Calendar.DATE);
            // The same calendar is reused: today's fields are read first, then it is moved to
            // syncDate for the comparison.
            currentDate.setTime(syncDate);
            if ((currentDay == currentDate.get(Calendar.DATE)) && (currentMonth == currentDate.get(Calendar.MONTH)) && (currentYear == currentDate.get(Calendar.YEAR))) {
                DateFormat timeFormat = new SimpleDateFormat(context.getResources().getString(R.string.last_sync_time_format), Locale.getDefault());
                timeFormat.setTimeZone(TimeZone.getDefault());
                lastSyncDate = String.format("%s, %s", context.getString(R.string.today), timeFormat.format(syncDate));
            }
            else {
                DateFormat dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.last_sync_date_time_format), Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getDefault());
                lastSyncDate = String.format("%s", dateFormat.format(syncDate));
            }
        }
        return lastSyncDate;
    }
}
