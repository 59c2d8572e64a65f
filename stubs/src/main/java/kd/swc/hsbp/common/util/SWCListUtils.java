// Stand-in for the salary base library's collection checks.
package kd.swc.hsbp.common.util;

import java.util.Collection;

public class SWCListUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
