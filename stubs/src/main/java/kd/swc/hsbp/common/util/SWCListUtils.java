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

    /** Consecutive pieces of at most size elements. */
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> pieces = new java.util.ArrayList<>();
        for (int from = 0; from < list.size(); from += size) {
            pieces.add(new java.util.ArrayList<>(list.subList(from, Math.min(list.size(), from + size))));
        }
        return pieces;
    }
}
