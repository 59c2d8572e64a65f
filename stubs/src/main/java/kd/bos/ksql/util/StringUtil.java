// Stand-in for the host platform's KSQL string helper.
package kd.bos.ksql.util;

public class StringUtil {

    public static boolean equals(String left, String right) {
        return left == null ? right == null : left.equals(right);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
