// Stand-in for the salary base library's tax-calculation switch: read from the task's calculation rule version.
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxCalServiceHelper {

    /** True when the task's rule version has tax calculation on (opentaxcal "1"). */
    public static boolean getTaxCalEnableStatusByTask(DynamicObject calTask) {
        return calTask != null && "1".equals(calTask.getString("calrulev.opentaxcal"));
    }
}
