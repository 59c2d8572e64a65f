// Stand-in for the salary base library's object utility.
package kd.swc.hsbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;


public class SWCObjectUtils {

    /** Null, blank text, an empty collection or map, or an empty array. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        return false;
    }

    /** Both null, or equal by equals. */
    public static boolean equals(Object first, Object second) {
        return java.util.Objects.equals(first, second);
    }
}
