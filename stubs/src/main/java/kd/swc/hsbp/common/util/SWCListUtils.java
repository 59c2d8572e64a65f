// Stand-in for the salary base library's list utilities.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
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


    /** The elements' texts joined by the separator. */
    public static String join(Collection<?> collection, String separator) {
        StringBuilder text = new StringBuilder();
        if (collection != null) {
            for (Object element : collection) {
                if (text.length() > 0) {
                    text.append(separator);
                }
                text.append(element);
            }
        }
        return text.toString();
    }

    /** Consecutive pieces of at most size elements; an empty or null list gives no piece. */
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> pieces = new ArrayList<>();
        if (list == null) {
            return pieces;
        }
        for (int from = 0; from < list.size(); from += size) {
            pieces.add(new ArrayList<>(list.subList(from, Math.min(list.size(), from + size))));
        }
        return pieces;
    }
}
