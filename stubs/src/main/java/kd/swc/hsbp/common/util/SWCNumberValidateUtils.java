// Stand-in for the salary base library's number validation: whether a text is a plain signed decimal number.
package kd.swc.hsbp.common.util;

public class SWCNumberValidateUtils {

    private SWCNumberValidateUtils() {
    }

    public static boolean isRealNumber(String text) {
        return text != null && text.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }
}
