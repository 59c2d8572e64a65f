// Stand-in for the salary base library's date comparisons (a null date compares as neither before nor after).
package kd.swc.hsbp.common.util;

import java.util.Date;

public class SWCDateUtils {

    public static boolean after(Date date, Date other) {
        return date != null && other != null && date.after(other);
    }

    public static boolean before(Date date, Date other) {
        return date != null && other != null && date.before(other);
    }
}
