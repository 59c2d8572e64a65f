// Stand-in for the salary base library's date comparisons, null-safe.
package kd.swc.hsbp.common.util;

import java.util.Date;

public class SWCDateUtils {

    public static boolean after(Date left, Date right) {
        return left != null && right != null && left.after(right);
    }

    public static boolean before(Date left, Date right) {
        return left != null && right != null && left.before(right);
    }

    /** Same instant; two nulls are equal. */
    public static boolean isEqual(Date left, Date right) {
        if (left == null || right == null) {
            return left == right;
        }
        return left.getTime() == right.getTime();
    }
}
