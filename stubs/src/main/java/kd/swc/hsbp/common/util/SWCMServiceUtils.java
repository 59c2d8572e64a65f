// Stand-in for the salary base library's remote-call helper: calls the stand-in class kd.remote.<app>.<service> by method name.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class SWCMServiceUtils {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object[] args) {
        return invoke(appId, serviceName, methodName, args);
    }

    private static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        Object[] params = args == null ? new Object[0] : args;
        try {
            Class<?> type = Class.forName("kd.remote." + appId + "." + serviceName);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    Object target = Modifier.isStatic(method.getModifiers()) ? null : type.newInstance();
                    return method.invoke(target, params);
                }
            }
            throw new IllegalStateException("no remote method " + appId + "/" + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no remote service " + appId + "/" + serviceName, e);
        }
    }
}
