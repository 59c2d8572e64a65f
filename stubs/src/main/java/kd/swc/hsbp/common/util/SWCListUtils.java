// Stand-in for the salary base library's list utilities.
package kd.swc.hsbp.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.google.common.collect.Lists;


public class SWCListUtils {

    private SWCListUtils() {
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

    /**
     * Consecutive chunks of at most size elements, in order, as views of the list (a change made
     * through a chunk changes the list); an empty or null list gives no chunk.
     */
    public static <T> List<List<T>> split(List<T> list, int size) {
        if (list == null) {
            return new ArrayList<>(0);
        }
        return Lists.partition(list, size);
    }
}
