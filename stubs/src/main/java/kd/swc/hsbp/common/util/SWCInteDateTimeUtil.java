// Stand-in for the salary base library's date formatting (yyyy-MM-dd).
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SWCInteDateTimeUtil {

    public static String formateDate(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
