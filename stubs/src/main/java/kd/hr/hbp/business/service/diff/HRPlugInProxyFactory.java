// Stand-in for the HR base library's extension-point proxy factory: the proxy calls the default implementation handed in.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName, Object filter) {
        return new HRPluginProxy<>(defaultPlugin);
    }
}
