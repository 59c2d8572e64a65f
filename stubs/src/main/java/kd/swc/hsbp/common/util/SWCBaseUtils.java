// Stand-in for the salary base library's base utility.
package kd.swc.hsbp.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class SWCBaseUtils {

    /** The open end of an effective period: 2999-12-31. */
    public static Date getMaxLoseEffectDate() {
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }
}
