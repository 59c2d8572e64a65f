// Stand-in for the salary base library's list utilities.
package kd.swc.hsbp.common.util;

import java.util.Collection;
import java.util.List;


public class SWCListUtils {

    private SWCListUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }


    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
