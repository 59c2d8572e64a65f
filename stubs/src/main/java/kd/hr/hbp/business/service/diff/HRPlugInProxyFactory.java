// Stand-in for the HR base library's extension-point proxy factory: the proxy wraps the default implementation the caller hands in.
package kd.hr.hbp.business.service.diff;

import java.util.Map;

public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Map<String, Object> filter) {
        return new HRPluginProxy<>(defaultImpl);
    }
}
