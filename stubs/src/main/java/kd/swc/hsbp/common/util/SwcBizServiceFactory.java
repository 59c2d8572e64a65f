// Stand-in for the salary base library's service look-up: answers the in-process stand-in of a named service.
package kd.swc.hsbp.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.swc.hsbp.common.api.SvcDaemonService;

public class SwcBizServiceFactory {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put("SwcSvcDaemonService", new LocalSvcDaemonService());
    }

    public static Object lookupV2(Class<?> type, String name) {
        return SERVICES.get(name);
    }

    /** This JVM is one service instance with a fixed id; registered daemon objects are only remembered. */
    public static class LocalSvcDaemonService implements SvcDaemonService {

        public static final long INSTANCE_ID = 1001L;

        private final Map<String, String[]> daemonObjects = new ConcurrentHashMap<>();

        @Override
        public long flag() {
            return INSTANCE_ID;
        }

        @Override
        public void registerDaemonObject(String entity, String instField, String clearOperate) {
            daemonObjects.put(entity, new String[] {instField, clearOperate});
        }
    }
}
