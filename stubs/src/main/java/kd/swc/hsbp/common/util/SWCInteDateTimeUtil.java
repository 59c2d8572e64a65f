// Stand-in for the salary base library's internationalized date formatting: yyyy-MM-dd for every field.
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SWCInteDateTimeUtil {

    /** Formats a date field of an entity with that field's format; an empty text for no date. */
    public static String formatDate(String entityNumber, String fieldKey, Date date) {
        return formateDate(date);
    }

    public static String formateDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
