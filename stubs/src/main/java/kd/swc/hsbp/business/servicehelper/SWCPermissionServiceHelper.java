// Stand-in for the salary base library's permission service: reads the current user's grants from permission records in the store.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.permission.api.HasPermOrgResult;

public class SWCPermissionServiceHelper {

    private static QFilter userFilter() {
        return new QFilter("user", "=", RequestContext.get().getCurrUserId());
    }

    /**
     * Payroll groups granted to the current user for a permission item: records of perm_payrollgrp
     * (user, permitem, payrollgrp); null when the user has no such record at all (not configured).
     */
    public static Set<Long> getPayrollGrpSetByPermItem(String appId, String entityNumber, String permItemId) {
        List<DynamicObject> rows = EntityStore.select("perm_payrollgrp", new QFilter[] {userFilter()});
        if (rows.isEmpty()) {
            return null;
        }
        Set<Long> groups = new HashSet<>();
        for (DynamicObject row : rows) {
            if (permItemId.equals(row.getString("permitem"))) {
                groups.add(row.getLong("payrollgrp"));
            }
        }
        return groups;
    }

    /** Base data usable by an organization: those assigned to it (useorg). */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("useorg.id", "=", orgId);
    }

    /**
     * Data rules of the current user for an entity and operation: records of perm_datarule (user,
     * entity, opkey, rule as a filter expression); null when there is none.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId, String entityNumber, String opKey) {
        List<QFilter> rules = new ArrayList<>();
        for (DynamicObject row : EntityStore.select("perm_datarule", new QFilter[] {userFilter(),
                new QFilter("entity", "=", entityNumber), new QFilter("opkey", "=", opKey)})) {
            rules.add(QFilter.of(row.getString("rule")));
        }
        return rules.isEmpty() ? null : rules;
    }

    /** Organizations of the current user: records of perm_org (user, org); none means all organizations. */
    public static HasPermOrgResult getPermOrgs(String userType, String appId, String entityNumber, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : EntityStore.select("perm_org", new QFilter[] {userFilter()})) {
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }
}
