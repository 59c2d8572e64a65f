// Stand-in for the host platform's ORM string utility.
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
