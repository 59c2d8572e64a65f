// Stand-in for the salary base library's cost helper: org of a payroll group version and business-unit filtering of cost configurations.
package kd.swc.hsbp.business.cost;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CostHelper {

    /** The HR org of the payroll group (version) record; 0 when it is not stored. */
    public static long getOrgIdByPayrollGroupVId(long payrollGroupVId) {
        DynamicObject group = new SWCDataServiceHelper("hsas_payrollgrp").queryOne(payrollGroupVId);
        return group == null ? 0L : group.getLong("org.id");
    }

    /** Keeps the configurations created by the payroll group's org (all of them when the group has no org). */
    public static DynamicObject[] filterCostCfgByBuCtrl(long payrollGroupVId, DynamicObject[] costCfgs) {
        long orgId = getOrgIdByPayrollGroupVId(payrollGroupVId);
        if (costCfgs == null || orgId == 0L) {
            return costCfgs;
        }
        List<DynamicObject> kept = new ArrayList<>(costCfgs.length);
        for (DynamicObject costCfg : costCfgs) {
            if (costCfg.getLong("createorg.id") == orgId) {
                kept.add(costCfg);
            }
        }
        return kept.toArray(new DynamicObject[0]);
    }

    /** Whether cost allocation is switched on: the app parameter "enablecost" (record hsas_appparam, key/value); off when absent. */
    public static boolean isEnableCost() {
        DynamicObject param = new SWCDataServiceHelper("hsas_appparam").queryOne("value",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("key", "=", "enablecost")});
        return param != null && "true".equals(param.getString("value"));
    }
}
