// Stand-in for the host platform's system-parameter service: custom parameters are rows of "bos_customparameter" (key, value) in the store.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class SystemParamServiceHelper {

    /** The stored value of each requested key; keys with no row are absent. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> result = new HashMap<>();
        for (DynamicObject row : EntityStore.select("bos_customparameter",
            new QFilter[] {new QFilter("key", "in", customParam.getSearchKeySet())})) {
            result.put(row.getString("key"), row.getString("value"));
        }
        return result;
    }
}
