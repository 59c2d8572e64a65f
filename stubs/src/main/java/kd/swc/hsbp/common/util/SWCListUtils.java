// Stand-in for the salary base library's list utility.
package kd.swc.hsbp.common.util;

import java.util.Collection;

public class SWCListUtils {

    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }
}
