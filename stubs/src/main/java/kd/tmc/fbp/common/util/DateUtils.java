/* Stand-in for the finance library's date utilities; days are taken in the JVM's default time zone. */
package kd.tmc.fbp.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

public class DateUtils {

    /** Formats the date with a SimpleDateFormat pattern; null stays null. */
    public static String formatString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Today at 00:00. */
    public static Date getCurrentDate() {
        return toDate(LocalDate.now());
    }

    /** The date's day at 00:00:00.000 (isStart) or at 23:59:59 (!isStart); null stays null. */
    public static Date getDataFormat(Date date, boolean isStart) {
        if (date == null) {
            return null;
        }
        LocalDate day = toLocalDate(date);
        return isStart ? toDate(day) : toDate(day.atTime(23, 59, 59));
    }

    /** The first day, at 00:00, of the month monthOffset months from the date's month. */
    public static Date getFirstDateOfAnyMonth(Date date, int monthOffset) {
        return toDate(toLocalDate(date).withDayOfMonth(1).plusMonths(monthOffset));
    }

    /** The last day, at 00:00, of the month monthOffset months from the date's month. */
    public static Date getLastDateOfAnyMonth(Date date, int monthOffset) {
        LocalDate month = toLocalDate(date).withDayOfMonth(1).plusMonths(monthOffset);
        return toDate(month.with(TemporalAdjusters.lastDayOfMonth()));
    }

    /** January 1 of the date's year, at 00:00. */
    public static Date getFirstYearDate(Date date) {
        return toDate(toLocalDate(date).withDayOfYear(1));
    }

    /** The first day, at 00:00, of the calendar quarter before the current one. */
    public static Date getLastSeasonFirstDay() {
        return toDate(firstDayOfCurrentSeason().minusMonths(3));
    }

    /** The last day, at 00:00, of the calendar quarter before the current one. */
    public static Date getLastSeasonLastDay() {
        return toDate(firstDayOfCurrentSeason().minusDays(1));
    }

    /** The date moved by the number of days (negative for earlier), keeping its time of day. */
    public static Date getNextDay(Date date, int days) {
        return toDate(toLocalDateTime(date).plusDays(days));
    }

    /** True when both dates fall on the same day; false if either is null. */
    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return false;
        }
        return toLocalDate(date1).equals(toLocalDate(date2));
    }

    /** Parses the whole text with a SimpleDateFormat pattern; null for null, empty or unparsable text. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return position.getIndex() == text.length() ? date : null;
    }

    private static LocalDate firstDayOfCurrentSeason() {
        LocalDate today = LocalDate.now();
        int firstMonth = (today.getMonthValue() - 1) / 3 * 3 + 1;
        return LocalDate.of(today.getYear(), firstMonth, 1);
    }

    private static LocalDateTime toLocalDateTime(Date date) {
        // getTime() rather than toInstant(): java.sql.Date does not support toInstant().
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    private static LocalDate toLocalDate(Date date) {
        return toLocalDateTime(date).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static Date toDate(LocalDateTime dateTime) {
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}
