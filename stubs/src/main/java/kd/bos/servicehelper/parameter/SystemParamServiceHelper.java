// Stand-in for the host platform's system parameter service: no custom parameter is configured on this host, so nothing is found.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;

public class SystemParamServiceHelper {

    /** Key to value of the requested custom parameters that are set; none is. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        return new HashMap<>(0);
    }
}
