/*
 * Look-ups for the payroll-scene service: which of a set of base-data records are audited
 * (status C) and enabled (enable 1).
 */
package kd.swc.hsas.business.payrollscene.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪资核算场景帮助类
 */
public class SWCPayRollSceneHelper {

    private SWCPayRollSceneHelper() {
    }

    public static Set<Long> queryAuditedAndEnableIds(String entityName, Set<Long> ids) {
        Set<Long> result = new HashSet<>(16);
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        for (DynamicObject row : new SWCDataServiceHelper(entityName).queryOriginalCollection("id",
                new QFilter[] {filter})) {
            result.add(row.getLong("id"));
        }
        return result;
    }
}
