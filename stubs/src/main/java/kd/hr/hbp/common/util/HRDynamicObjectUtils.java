// Stand-in for the HR base library's data-object utility.
package kd.hr.hbp.common.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    /** Copies every value of the source onto the target, under the same names. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> entry : source.getValueMap().entrySet()) {
            target.set(entry.getKey(), entry.getValue());
        }
    }
}
