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

    /** Base data created by the organisation, or with no creating organisation (shared by all). */
    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        QFilter filter = new QFilter("createorg.id", "=", orgId);
        filter.or(new QFilter("createorg", "is null"));
        return filter;
    }
}
