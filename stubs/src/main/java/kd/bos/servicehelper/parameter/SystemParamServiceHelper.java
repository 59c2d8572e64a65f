// Stand-in for the host platform's system parameter service: custom parameters are rows of "bos_customparam" (key, value) in the in-memory store.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;


public class SystemParamServiceHelper {

    /** The values of the requested keys that are set; keys without a row are absent. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> result = new HashMap<>();
        if (customParam.getSearchKeySet().isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("key", "in", customParam.getSearchKeySet());
        for (DynamicObject row : EntityStore.select("bos_customparam", new QFilter[] {filter})) {
            result.put(row.getString("key"), row.getString("value"));
        }
        return result;
    }
}
