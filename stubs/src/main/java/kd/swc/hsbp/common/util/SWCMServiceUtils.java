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


    /** Calls kd.sit.&lt;app&gt;.mservice.&lt;service&gt;#method (the stand-in of a tax/insurance app service). */
    public static Object invokeSITService(String appId, String serviceName, String methodName, Object... params) {
        return invoke("kd.sit." + appId + ".mservice." + serviceName, methodName, params);
    }

    private static Object invoke(String className, String methodName, Object[] params) {
        try {
            Class<?> type = Class.forName(className);
            Object[] args = params == null ? new Object[0] : params;
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new IllegalStateException("no remote method " + className + "#" + methodName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("remote service not found: " + className, e);
        }
    }
}
