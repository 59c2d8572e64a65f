// Stand-in for the HR base library's extension proxy factory.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object filter) {
        return new HRPluginProxy<>(defaultImpl);
    }
}
