// Stand-in for the HR common app's data-permission service: the data rule (a filter) set for an entity, or null when none is configured.
package kd.remote.hrcs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;

public class IHRCSDataPermissionService {

    private static final Map<String, QFilter> RULES = new ConcurrentHashMap<>();

    /** Configures the data rule of an entity (null removes it). */
    public static void setDataRule(String entityNumber, QFilter rule) {
        if (rule == null) {
            RULES.remove(entityNumber);
        } else {
            RULES.put(entityNumber, rule);
        }
    }

    public QFilter getDataRule(Long userId, String appId, String entityNumber, String permItemId,
                               Map<String, Object> params) {
        return RULES.get(entityNumber);
    }
}
