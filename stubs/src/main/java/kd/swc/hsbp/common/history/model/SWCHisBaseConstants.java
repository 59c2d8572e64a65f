// Stand-in for the salary base library's history-model constants: data states of a usable version.
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public class SWCHisBaseConstants {

    /** Version data states that count as valid: effective ("1") and expired ("2"). */
    public static List<String> getValidStatus() {
        return Arrays.asList("1", "2");
    }
}
