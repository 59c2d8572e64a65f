// Stand-in for the salary base library's payroll-task helper: look-ups of rule versions in the store.
package kd.swc.hsbp.business.cal.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class PayrollTaskHelper {

    /** Effective versions (boid = calRuleId, not the current record) valid on endDate, latest first. */
    public static DynamicObject[] queryCalRuleVersionArr(long calRuleId, Date endDate) {
        QFilter filter = new QFilter("boid", "=", calRuleId);
        filter.and(new QFilter("iscurrentversion", "=", "0"));
        filter.and(new QFilter("datastatus", "in", new String[] {"1", "2"}));
        if (endDate != null) {
            filter.and(new QFilter("bsed", "<=", endDate));
        }
        return new SWCDataServiceHelper("hsas_calrule").query("id,bsed", new QFilter[] {filter}, "bsed desc");
    }
}
