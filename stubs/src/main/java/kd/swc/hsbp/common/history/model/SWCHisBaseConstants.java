// Stand-in for the salary base library's history-model constants.
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public class SWCHisBaseConstants {

    /** Data statuses of versions that count as valid: effective ("1") and to be effective ("2"). */
    public static List<String> getValidStatus() {
        return Arrays.asList("1", "2");
    }
}
