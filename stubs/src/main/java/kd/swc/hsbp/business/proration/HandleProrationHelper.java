// Stand-in for the salary base library's proration helper: date arithmetic.
package kd.swc.hsbp.business.proration;

import java.util.Calendar;
import java.util.Date;

public class HandleProrationHelper {

    /** The same day at the given time of day ("HH:mm:ss"). */
    public static Date replaceDateTime(Date date, String time) {
        String[] parts = time.split(":");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        calendar.set(Calendar.SECOND, Integer.parseInt(parts[2]));
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
