// Stand-in for the salary base library's array helper.
package kd.swc.hsbp.common.util;

public class SWCArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
