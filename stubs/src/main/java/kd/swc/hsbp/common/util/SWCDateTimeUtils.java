// Stand-in for the salary base library's date helpers.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;


public class SWCDateTimeUtils {

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** Declares ParseException as the base library does; text that does not parse still gives null here. */
    public static Date formatDateToDate(Date date, String pattern) throws ParseException {
        return date == null ? null : parseDate((Object) format(date, pattern), pattern);
    }

    public static Date parseDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        return parseDate((Object) text, text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
    }

    public static Date parseDate(Object value, String pattern) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        try {
            return new SimpleDateFormat(pattern).parse(value.toString().trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** The same day at 00:00:00.000. */
    public static Date getDateWithoutMinTs(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date addDay(Date date, long days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMinute(Date date, long minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    private static Date add(Date date, int field, long amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, (int) amount);
        return calendar.getTime();
    }

    public static int getYear(Date date) {
        return get(date, Calendar.YEAR);
    }

    public static int getMonth(Date date) {
        return get(date, Calendar.MONTH) + 1;
    }

    public static int getDay(Date date) {
        return get(date, Calendar.DAY_OF_MONTH);
    }

    private static int get(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }

    /** Inclusive overlap of two date ranges; a null end is open. */
    public static boolean isDateRangeOverlap(Date start1, Date end1, Date start2, Date end2) {
        boolean firstEndsBefore = end1 != null && start2 != null && end1.before(start2);
        boolean secondEndsBefore = end2 != null && start1 != null && end2.before(start1);
        return !firstEndsBefore && !secondEndsBefore;
    }

    /** Text parsed with the pattern; unlike the Object form, text that does not fit throws. */
    public static Date parseDate(String value, String pattern) throws java.text.ParseException {
        return value == null ? null : new SimpleDateFormat(pattern).parse(value.trim());
    }


    /** Text as yyyy-MM-dd (or yyyy-MM-dd HH:mm:ss when longer); text that is no date throws. */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        return new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(value);
    }
}
