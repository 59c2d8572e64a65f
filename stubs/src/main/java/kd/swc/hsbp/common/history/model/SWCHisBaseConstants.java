// Stand-in for the base library's history-data constants: the data statuses that count as valid.
package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

public class SWCHisBaseConstants {

    private SWCHisBaseConstants() {
    }

    /** Data statuses of history records in force: "1" effective and "2" expired. */
    public static List<String> getValidStatus() {
        return Arrays.asList("1", "2");
    }
}
