// Stand-in for the salary base library's parameter service: a parameter is the "hsbp_salaryparameter" record with that id in the store.
package kd.swc.hsbp.business.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

public class SWCSalaryParameterServiceHelper {

    /** The values of the stored parameter record, or null when there is none. */
    public static Map<String, Object> getSalaryParam(Long paramId) {
        DynamicObject param = EntityStore.peek("hsbp_salaryparameter", paramId);
        return param == null ? null : param.getValueMap();
    }
}
