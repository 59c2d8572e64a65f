// Stand-in for the base library's permission service: data rules kept in memory, use-org filter on basedata.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {

    private static final Map<String, List<QFilter>> DATA_RULES = new ConcurrentHashMap<>();
    private static final List<QFilter> NO_RULE = new ArrayList<>(0);

    private SWCPermissionServiceHelper() {
    }

    /**
     * The data-rule filters of the current user for a page, entity and permission item: an empty
     * list (no restriction) unless the host set rules, and null when the host said there is none.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String pageId, String entityName, String permItemId) {
        List<QFilter> filters = DATA_RULES.get(key(pageId, entityName, permItemId));
        if (filters == NO_RULE) {
            return null;
        }
        return filters == null ? new ArrayList<>(0) : new ArrayList<>(filters);
    }

    /** Lets the host (the example, a test) set the rules; null means the user has no data rule. */
    public static void setDataRule(String pageId, String entityName, String permItemId, List<QFilter> filters) {
        DATA_RULES.put(key(pageId, entityName, permItemId), filters == null ? NO_RULE : filters);
    }

    /** Basedata usable by an org: records whose use org is that org. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("useorg.id", "=", orgId);
    }

    private static String key(String pageId, String entityName, String permItemId) {
        return pageId + "|" + entityName + "|" + permItemId;
    }
}
