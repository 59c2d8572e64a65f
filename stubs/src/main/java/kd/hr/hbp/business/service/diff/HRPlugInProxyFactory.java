// Stand-in for the HR base library's extension proxy factory: makes a proxy around the caller's default implementation.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {

    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> extensionType, String extensionPoint,
            Object filter) {
        return new HRPluginProxy<>(defaultImpl);
    }
}
