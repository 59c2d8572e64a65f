// Stand-in for the host platform's date utility: today, now and calendar period bounds ([start, next start)).
package kd.bos.service;

import java.util.Calendar;
import java.util.Date;

public class KDDateUtils {

    public static Date now() {
        return new Date();
    }

    public static Date today() {
        Calendar c = Calendar.getInstance();
        clearTime(c);
        return c.getTime();
    }

    private static void clearTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    private static Calendar weekStart(int offset) {
        Calendar c = Calendar.getInstance();
        clearTime(c);
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        c.add(Calendar.WEEK_OF_YEAR, offset);
        return c;
    }

    private static Calendar monthStart(int offset) {
        Calendar c = Calendar.getInstance();
        clearTime(c);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, offset);
        return c;
    }

    private static Calendar quarterStart(int offset) {
        Calendar c = monthStart(0);
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
        c.add(Calendar.MONTH, offset * 3);
        return c;
    }

    private static Calendar yearStart(int offset) {
        Calendar c = monthStart(0);
        c.set(Calendar.MONTH, Calendar.JANUARY);
        c.add(Calendar.YEAR, offset);
        return c;
    }

    public static Date getTheWeekStart(int offset) {
        return weekStart(offset).getTime();
    }

    public static Date getTheWeekEnd(int offset) {
        return weekStart(offset + 1).getTime();
    }

    public static Date getTheMonthStart(int offset) {
        return monthStart(offset).getTime();
    }

    public static Date getTheMonthEnd(int offset) {
        return monthStart(offset + 1).getTime();
    }

    public static Date getTheQuarterStart(int offset) {
        return quarterStart(offset).getTime();
    }

    public static Date getTheQuarterEnd(int offset) {
        return quarterStart(offset + 1).getTime();
    }

    public static Date getTheYearStart(int offset) {
        return yearStart(offset).getTime();
    }

    public static Date getTheYearEnd(int offset) {
        return yearStart(offset + 1).getTime();
    }
}
