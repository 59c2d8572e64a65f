// Stand-in for the host platform's system parameters: custom parameters are rows of bos_customparam (key, value) in the store.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class SystemParamServiceHelper {

    /** Stored values of the requested keys; absent keys are left out. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> values = new HashMap<>(customParam.getSearchKeySet().size());
        for (DynamicObject row : EntityStore.select("bos_customparam",
                new QFilter[] {new QFilter("key", "in", customParam.getSearchKeySet())})) {
            values.put(row.getString("key"), row.getString("value"));
        }
        return values;
    }
}
