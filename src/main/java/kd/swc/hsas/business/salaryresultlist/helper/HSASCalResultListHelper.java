/*
 * Static helpers of the calculation-result list.
 */
package kd.swc.hsas.business.salaryresultlist.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HSASCalResultListHelper {

    private HSASCalResultListHelper() {
    }

    /**
     * The pay group (boid) of a pay group version. The version must exist: an unknown id throws a
     * NullPointerException, as SalaryDetailResultListHelper.getPayGroupIdByVid does.
     */
    public static long getPayGroupIdByVid(long payRollGroupVid) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        DynamicObject result = helper.queryOne("id,number,boid", new QFilter[] {new QFilter("id", "=", payRollGroupVid)});
        return result.getLong("boid");
    }
}
