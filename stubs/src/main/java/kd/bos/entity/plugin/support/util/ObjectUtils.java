// Stand-in for the host platform's object utilities.
package kd.bos.entity.plugin.support.util;

import java.util.Collection;
import java.util.Map;

public class ObjectUtils {

    private ObjectUtils() {
    }

    /** Null, an empty text, an empty collection, map or array. */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        if (object instanceof CharSequence) {
            return ((CharSequence) object).length() == 0;
        }
        if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        }
        if (object instanceof Map) {
            return ((Map<?, ?>) object).isEmpty();
        }
        if (object.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(object) == 0;
        }
        return false;
    }
}
