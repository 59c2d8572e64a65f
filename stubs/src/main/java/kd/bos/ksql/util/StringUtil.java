// Stand-in for the host platform's KSQL string utility.
package kd.bos.ksql.util;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
