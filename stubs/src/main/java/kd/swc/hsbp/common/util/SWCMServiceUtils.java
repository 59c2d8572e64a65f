// Stand-in for the salary base library's remote-service calls: dispatched to stand-in classes remote.<app>.<Service> in stubs/.
package kd.swc.hsbp.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SWCMServiceUtils {

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeSWCService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeSITService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(appId, serviceName, methodName, args);
    }

    /**
     * Calls the public method of that name and argument count on a new remote.<app>.<Service>
     * instance. A missing service or method fails like an unreachable app; an exception thrown by
     * the service reaches the caller as it was thrown.
     */
    public static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        Object[] arguments = args == null ? new Object[0] : args;
        try {
            Class<?> service = Class.forName("remote." + appId + "." + serviceName);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == arguments.length) {
                    return method.invoke(service.getDeclaredConstructor().newInstance(), arguments);
                }
            }
            throw new IllegalStateException("no service method " + appId + "." + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service unreachable: " + appId + "." + serviceName, e);
        }
    }
}
