// Stand-in for the salary base library's data-permission helper: no data rule is configured, so no filter is added.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {

    /** The data-rule filters of the current user on the entity; none here. */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        return new ArrayList<>();
    }
}
