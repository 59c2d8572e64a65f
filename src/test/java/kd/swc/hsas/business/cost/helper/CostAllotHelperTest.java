/*
 * Tests the cost-allocation helper queries against an in-memory store. They cover whether a task
 * has enabled or disabled cost set-up results for its period and HR org, and the task's allocation
 * task. They also cover the latest allocation modify time and whether allocation details were
 * created. Further queries cover the cost adapter mapped to the payroll group, whether cost
 * configurations changed after allocation (with or without the org condition), the cost-allocated
 * salary items of the task's rule, and the licence check. Each test starts from a payroll group
 * with an org and a task that references the group and has a fixed pay date.
 */
package kd.swc.hsas.business.cost.helper;

import static kd.swc.hsas.business.StoreRows.rec;
import static kd.swc.hsas.business.StoreRows.ref;
import static kd.swc.hsas.business.StoreRows.row;
import static kd.swc.hsas.business.StoreRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.vo.CalPayRollTask;

class CostAllotHelperTest {

    /**
     * A fixed instant lets the set-up results use the same date as the task's pay date.
     */
    private static final Date PAY_DATE = new Date(1700000000000L);

    private DynamicObject group;
    private DynamicObject task;
    private long hrOrg;

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        // Only the org id is used; no org record is saved.
        hrOrg = EntityStore.nextId();
        group = save("hsas_payrollgrp", "org", ref("bos_org", hrOrg));
        // The task references the group through payrollgroupv, which is how the helpers reach the
        // group's org.
        task = save("hsas_calpayrolltask", "payrolldate", PAY_DATE, "payrollgroupv", ref(group));
    }

    private long taskId() {
        return (Long) task.getPkValue();
    }

    /** Set-up results of the task's period and HR org, and the disabled (error) ones. */
    @Test
    void costSetUpResultExistence() {
        // This result belongs to another org and is disabled, so it is not the task's own set-up.
        save("pcs_costsetuprst", "belongperiod", PAY_DATE, "caltask", ref(task), "hrorg", ref("bos_org", EntityStore.nextId()),
            "enable", "0");
        assertFalse(CostAllotHelper.isOwnCostSetUp(taskId()));
        // Same period, the group's org and enabled, so the own-set-up check turns true.
        save("pcs_costsetuprst", "belongperiod", PAY_DATE, "caltask", ref(task), "hrorg", ref("bos_org", hrOrg),
            "enable", "1");
        assertTrue(CostAllotHelper.isOwnCostSetUp(taskId()));
        // The only disabled result belongs to another org, so no own error set-up exists yet.
        assertFalse(CostAllotHelper.isOwnErrorCostSetUp(taskId()));
        // a group without org drops the org condition: the other org's disabled result now counts
        group.set("org", null);
        EntityStore.save(group);
        assertTrue(CostAllotHelper.isOwnErrorCostSetUp(taskId()));
    }

    /** Allocation task, modify date, created details, newer cost configurations and the adapter. */
    @Test
    void allocationStateAndReallocationNeed() {
        DynamicObject allot = save("pcs_allottask", "caltask", ref(task), "costtaskstatus", "2");
        // The allocation is one second after the pay date, and this time is the reference for
        // newer configurations.
        Date allocated = new Date(PAY_DATE.getTime() + 1000L);
        save("pcs_costallocation", "caltask", ref(task), "modifytime", allocated);
        // A person with allotstatus A does not count as a created detail; the one with status B
        // added below does.
        save("hsas_calperson", "caltask", ref(task), "allotstatus", "A");
        DynamicObject adapter = save("pcs_costadaption", "number", "AD");
        // There are two mappings for the group. This earlier one points at an adapter id with no
        // record, and the later one below points at adapter, which is the one expected back.
        save("pcs_costadaptionmap", "mapobj", SWCCostConstants.MAPOBJ_PAYROLLGROUP, "source", group.getPkValue(),
            "status", "C", "modifytime", PAY_DATE, "costadaption", ref("pcs_costadaption", EntityStore.nextId()));
        save("pcs_costadaptionmap", "mapobj", SWCCostConstants.MAPOBJ_PAYROLLGROUP, "source", group.getPkValue(),
            "status", "C", "modifytime", allocated, "costadaption", ref(adapter));
        // This configuration is one second newer than the allocation, is not the current version,
        // and was created by an unrelated org.
        DynamicObject cfg = save("pcs_costcfg", "costadapter", ref(adapter),
            "sourcetype", ref("pcs_costsourcetype", SWCCostConstants.COST_TYPE_EMP), "datastatus", "1",
            "iscurrentversion", "0", "modifytime", new Date(allocated.getTime() + 1000L),
            "createorg", ref("bos_org", EntityStore.nextId()));

        assertEquals(allot.getPkValue(), CostAllotHelper.queryCostAllotByCalTaskId(taskId()).getPkValue());
        Date modifyDate = CostAllotHelper.queryCostAllocationModifyDate(taskId());
        assertEquals(allocated, modifyDate);
        assertFalse(CostAllotHelper.existCreatedAllotDetailByTaskId(taskId()));
        save("hsas_calperson", "caltask", ref(task), "allotstatus", "B");
        assertTrue(CostAllotHelper.existCreatedAllotDetailByTaskId(taskId()));

        DynamicObject found = CostAllotHelper.queryCostAdapterIdByCalTaskId(taskId());
        assertEquals(adapter.getPkValue(), found.getPkValue());
        long adapterId = (Long) adapter.getPkValue();
        // A configuration time after the allocation counts as later; an equal time does not, so
        // the comparison is strict.
        assertTrue(CostAllotHelper.costCfgModifyTimeIsLaterThanCostAllocationModifyDate(adapterId, modifyDate));
        assertFalse(CostAllotHelper.costCfgModifyTimeIsLaterThanCostAllocationModifyDate(adapterId, cfg.getDate("modifytime")));
        // by business-unit control only configurations of the group's org count
        assertFalse(CostAllotHelper.costCfgModifyTimeIsLaterThanCostAllocationModifyDateByBuCtrl(adapterId, taskId(), modifyDate));
        // Moving the configuration to the group's org makes it count under org control.
        cfg.set("createorg", ref("bos_org", hrOrg));
        EntityStore.save(cfg);
        assertTrue(CostAllotHelper.costCfgModifyTimeIsLaterThanCostAllocationModifyDateByBuCtrl(adapterId, taskId(), modifyDate));
        // A task whose group id was never saved has no mapping, so null comes back.
        assertNull(CostAllotHelper.queryCostAdapterIdByCalTaskId(
            (Long) save("hsas_calpayrolltask", "payrollgroupv", ref("hsas_payrollgrp", EntityStore.nextId())).getPkValue()));
    }

    /** Salary items flagged for cost allocation in the task's calculation rule version. */
    @Test
    void costAllocatedSalaryItems() {
        DynamicObject basic = save("hsbs_salaryitem", "name", "基本工资");
        DynamicObject bonus = save("hsbs_salaryitem", "name", "奖金");
        DynamicObject rule = rec("hsas_calrule");
        // Only the basic-pay row is flagged for cost allocation.
        row(rule, "calruleitementry", "salaryitem", ref(basic), "iscostallot", true);
        row(rule, "calruleitementry", "salaryitem", ref(bonus), "iscostallot", false);
        EntityStore.save(rule);
        // Linking the task to the rule and saving it is what lets the helper find the rule from
        // the task id.
        task.set("calrulev", ref(rule));
        EntityStore.save(task);

        // The result is keyed by salary-item id, with the item record as the value.
        Map<Long, DynamicObject> items = CostAllotHelper.getSalaryItemIdListByCalTaskId(taskId());
        assertEquals(Collections.singleton(basic.getPkValue()), items.keySet());
        assertEquals("基本工资", items.get((Long) basic.getPkValue()).getString("name"));
        // Clearing the only flag and saving empties the result, so each call reads the current
        // stored rule.
        rule.getDynamicObjectCollection("calruleitementry").get(0).set("iscostallot", false);
        EntityStore.save(rule);
        assertTrue(CostAllotHelper.getSalaryItemIdListByCalTaskId(taskId()).isEmpty());
    }

    /** The licence check refuses (no licence group), so the task is marked Cancel and false comes back. */
    @Test
    void certificateCheckRefuses() {
        // A fresh value object with nothing set is enough to make the check refuse.
        CalPayRollTask vo = new CalPayRollTask();
        assertFalse(CostAllotHelper.validateCert(vo));
        assertEquals(CalPayRollTask.CancelEnum.Cancel, vo.getCancelEnum());
    }
}
