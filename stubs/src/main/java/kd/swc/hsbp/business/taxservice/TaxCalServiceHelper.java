// Stand-in for the salary base library's tax settings: tax calculation is on for a task unless its record holds enabletaxcal=false.
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

public class TaxCalServiceHelper {

    public static Boolean getTaxCalEnableStatusByTaskId(Long calTaskId) {
        DynamicObject task = EntityStore.peek("hsas_calpayrolltask", calTaskId);
        Object flag = task == null ? null : task.getRaw("enabletaxcal");
        return flag == null || DynamicObject.toBoolean(flag);
    }
}
