// Stand-in for the salary base library's data-permission service: the current user has no data rule, so no extra filter.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {

    /** The data-rule filters of the current user on the entity: an empty, mutable list (all rows allowed). */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        return new ArrayList<>(4);
    }
}
