// Stand-in for the salary base library's remote-service calls: no stand-in service is registered for the names called so far, so each call answers null.
package kd.swc.hsbp.common.util;

public class SWCMServiceUtils {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        return null;
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object... args) {
        return null;
    }
}
