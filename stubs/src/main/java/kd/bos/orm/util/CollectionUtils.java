// Stand-in for the host platform's collection utilities.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;


public class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
