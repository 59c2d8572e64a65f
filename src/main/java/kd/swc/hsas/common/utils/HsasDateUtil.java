/*
 * Date helpers of the payroll module. isDateRangeOverlap tells whether two date ranges share at
 * least one instant: both ends are inclusive, and a null end means the range is open-ended.
 */
package kd.swc.hsas.common.utils;

import java.util.Date;

public class HsasDateUtil {

    private HsasDateUtil() {
    }

    /**
     * Inclusive overlap of [start1, end1] and [start2, end2]; a null end is open. For example
     * 01-01..01-31 and 01-31..02-28 overlap, 01-01..01-30 and 01-31..(open) do not. A null start
     * is taken as open too.
     */
    public static boolean isDateRangeOverlap(Date start1, Date end1, Date start2, Date end2) {
        boolean firstStartsBeforeSecondEnds = start1 == null || end2 == null || !start1.after(end2);
        boolean secondStartsBeforeFirstEnds = start2 == null || end1 == null || !start2.after(end1);
        return firstStartsBeforeSecondEnds && secondStartsBeforeFirstEnds;
    }
}
