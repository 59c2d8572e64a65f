// Stand-in for the salary base library's permission service: no data rule is configured; base data usable by an organisation.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;


public class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    /** The data-rule filters of the current user on the entity; none here. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        return new ArrayList<>();
    }

    /**
     * Base data usable by the organisation: created by it or assigned to it as use org.
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        QFilter filter = new QFilter("createorg.id", "=", orgId);
        filter.or(new QFilter("useorg.id", "=", orgId));
        return filter;
    }
}
