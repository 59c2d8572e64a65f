// Stand-in for the salary base library's list utilities.
package kd.swc.hsbp.common.util;

import java.util.Collection;

public class SWCListUtils {

    private SWCListUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** Consecutive pieces of at most size elements. */
    public static <T> java.util.List<java.util.List<T>> split(java.util.List<T> list, int size) {
        java.util.List<java.util.List<T>> pieces = new java.util.ArrayList<>();
        for (int from = 0; from < list.size(); from += size) {
            pieces.add(new java.util.ArrayList<>(list.subList(from, Math.min(list.size(), from + size))));
        }
        return pieces;
    }
}
