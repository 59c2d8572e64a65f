// Stand-in for the salary base library's array utility.
package kd.swc.hsbp.common.util;

public class SWCArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
