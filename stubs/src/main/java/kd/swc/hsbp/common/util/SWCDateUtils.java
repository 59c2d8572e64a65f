// Stand-in for the base library's date comparisons.
package kd.swc.hsbp.common.util;

import java.util.Date;

public class SWCDateUtils {

    private SWCDateUtils() {
    }

    /** True when date is later than when. */
    public static boolean after(Date date, Date when) {
        return date.after(when);
    }

    /** True when date is earlier than when. */
    public static boolean before(Date date, Date when) {
        return date.before(when);
    }
}
