// Stand-in for the salary base library's remote-call helper: calls the in-process stand-in of the named app service (kd.swc.remote.<app>.<service>).
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SWCMServiceUtils {

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object... params) {
        return invoke(appId, serviceName, methodName, params);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] params) {
        String className = "kd.swc.remote." + appId + "." + serviceName;
        try {
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            int count = params == null ? 0 : params.length;
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                    return method.invoke(service, params);
                }
            }
            throw new IllegalStateException("no method " + methodName + " on " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no stand-in for " + className, e);
        }
    }
}
