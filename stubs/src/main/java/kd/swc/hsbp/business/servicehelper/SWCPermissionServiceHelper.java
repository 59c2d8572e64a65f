// Stand-in for the salary base library's permission service: data rules, organisations and payroll groups from perm_* records (none unless configured); base data usable by an organisation.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;


public class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    /**
     * The data-rule filters of the current user on the entity for a permission item: records of
     * perm_datarule (user, entity, permitem, rule as a filter expression); none unless configured.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        List<QFilter> rules = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.orm.store.EntityStore.select("perm_datarule",
                new QFilter[] {userFilter(), new QFilter("entity", "=", entityNumber),
                    new QFilter("permitem", "=", permItemId)})) {
            rules.add(QFilter.of(row.getString("rule")));
        }
        return rules;
    }

    /**
     * Base data usable by the organisation: created by it or assigned to it as use org.
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        QFilter filter = new QFilter("createorg.id", "=", orgId);
        filter.or(new QFilter("useorg.id", "=", orgId));
        return filter;
    }


    private static QFilter userFilter() {
        return new QFilter("user", "=", kd.bos.context.RequestContext.get().getCurrUserId());
    }

    /**
     * Payroll groups granted to the current user for a permission item: records of perm_payrollgrp
     * (user, permitem, payrollgrp); null when the user has no such record at all (not configured).
     */
    public static java.util.Set<Long> getPayrollGrpSetByPermItem(String appId, String entityNumber, String permItemId) {
        List<kd.bos.dataentity.entity.DynamicObject> rows =
                kd.bos.orm.store.EntityStore.select("perm_payrollgrp", new QFilter[] {userFilter()});
        if (rows.isEmpty()) {
            return null;
        }
        java.util.Set<Long> groups = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            if (permItemId.equals(row.getString("permitem"))) {
                groups.add(row.getLong("payrollgrp"));
            }
        }
        return groups;
    }

    /**
     * Data rules of the current user for an entity and operation: records of perm_datarule (user,
     * entity, opkey, rule as a filter expression); null when there is none.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId, String entityNumber, String opKey) {
        List<QFilter> rules = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.orm.store.EntityStore.select("perm_datarule",
                new QFilter[] {userFilter(), new QFilter("entity", "=", entityNumber), new QFilter("opkey", "=", opKey)})) {
            rules.add(QFilter.of(row.getString("rule")));
        }
        return rules.isEmpty() ? null : rules;
    }

    /** Organizations of the current user: records of perm_org (user, org); none means all organizations. */
    public static kd.bos.permission.api.HasPermOrgResult getPermOrgs(String userType, String appId, String entityNumber,
            String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.orm.store.EntityStore.select("perm_org",
                new QFilter[] {userFilter()})) {
            orgs.add(row.getLong("org"));
        }
        return new kd.bos.permission.api.HasPermOrgResult(orgs.isEmpty(), orgs);
    }

    /** The data-rule filters of the given user on the entity for a permission item (perm_datarule records, as above). */
    public static List<QFilter> getAuthorizedDataRuleQFilter(long userId, String appId, String entityNumber,
            String permItemId) {
        List<QFilter> rules = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.orm.store.EntityStore.select("perm_datarule",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("entity", "=", entityNumber),
                    new QFilter("permitem", "=", permItemId)})) {
            rules.add(QFilter.of(row.getString("rule")));
        }
        return rules;
    }

    /**
     * The data rule of the user on a base-data property of the entity: records of perm_bdproprule
     * (user, entity, prop, rule as a filter expression on the base data) joined with and; null when none.
     */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propKey,
            String permItemId) {
        QFilter result = null;
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.orm.store.EntityStore.select("perm_bdproprule",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("entity", "=", entityNumber),
                    new QFilter("prop", "=", propKey)})) {
            QFilter rule = QFilter.of(row.getString("rule"));
            result = result == null ? rule : result.and(rule);
        }
        return result;
    }
}
