// Stand-in for the host platform's service registry: hands out one in-memory instance per service type.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.ScheduleManager;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(ScheduleManager.class, new ScheduleManager());
    }

    private ServiceFactory() {
    }

    /** The registered instance of the service type, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        return (T) SERVICES.get(serviceClass);
    }
}
