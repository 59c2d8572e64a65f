// Stand-in for the salary base library's remote-service calls: a SWC call goes to the in-process stand-in class kd.swc.remote.<app>.<service> where one exists; other calls answer null.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SWCMServiceUtils {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        return null;
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object... args) {
        Class<?> serviceClass;
        try {
            serviceClass = Class.forName("kd.swc.remote." + appId + "." + serviceName);
        } catch (ClassNotFoundException e) {
            return null;
        }
        int count = args == null ? 0 : args.length;
        try {
            Object service = serviceClass.getDeclaredConstructor().newInstance();
            for (Method method : serviceClass.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                    return method.invoke(service, args);
                }
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return null;
    }
}
