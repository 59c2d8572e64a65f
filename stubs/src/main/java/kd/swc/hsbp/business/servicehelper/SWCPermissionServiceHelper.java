// Stand-in for the salary base library's permission helper: configurable permitted orgs, data rules and payroll groups (default: no restriction).
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public class SWCPermissionServiceHelper {

    /** Permitted organisations; null means all. */
    public static volatile List<Long> permOrgs;
    /** Data-rule filters added to every authorised query. */
    public static final List<QFilter> DATA_RULES = new ArrayList<>();
    /** Permitted payroll groups; null means no restriction. */
    public static volatile Set<Long> payrollGroups;

    public static HasPermOrgResult getPermOrgs(String permType, String appId, String entityNumber, String permItemId) {
        return new HasPermOrgResult(permOrgs == null, permOrgs);
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        synchronized (DATA_RULES) {
            return new ArrayList<>(DATA_RULES);
        }
    }

    public static Set<Long> getPayrollGrpSetByPermItem(String appId, String entityNumber, String permItemId) {
        return payrollGroups;
    }
}
