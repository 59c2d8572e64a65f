/*
 * Tests the scheduled task that fills an agency pay bill's multi-valued payroll-group field from
 * its single payroll group, then disables its own job and schedule. bill saves a bill with one
 * group and, optionally, an existing multi-group row; run registers schedule ids derived from the
 * task id and executes the task. Bills that already have rows are left as they are, a second run
 * adds nothing, and the task disables itself even when no bill exists.
 */
package kd.swc.hsas.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.store.EntityStore;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

class AgencyBillPrgpUpdateTaskTest {

    private final SWCDataServiceHelper bills = new SWCDataServiceHelper("hsas_agencypaybill");

    @BeforeEach
    void setUp() {
        EntityStore.clear();
    }

    /**
     * Saves a bill whose payrollgrp points at groupId. A non-null filledGroupId adds one
     * payrollgrpmul row for that group, so the field starts filled.
     */
    private long bill(long groupId, Long filledGroupId) {
        DynamicObject bill = bills.generateEmptyDynamicObject();
        DynamicObject group = new SWCDataServiceHelper("hsas_payrollgrp").generateEmptyDynamicObject();
        group.setPkValue(groupId);
        bill.set("payrollgrp", group);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("payrollgrpmul");
        if (filledGroupId != null) {
            DynamicObject other = new SWCDataServiceHelper("hsas_payrollgrp").generateEmptyDynamicObject();
            other.setPkValue(filledGroupId);
            rows.addNew().set("fbasedataid", other);
        }
        return (Long) bills.saveOne(bill);
    }

    private void run(String taskId) {
        // Registration ties the task id to "job-" and "sch-" ids, and those are the ids the
        // disabled lists are checked for.
        ScheduleServiceHelper.registerTask(taskId, "job-" + taskId, "sch-" + taskId);
        AgencyBillPrgpUpdateTask task = new AgencyBillPrgpUpdateTask();
        task.setTaskId(taskId);
        task.execute(RequestContext.get(), new HashMap<>());
    }

    @Test
    void fillsEmptyMultiGroupFieldAndDisablesItself() {
        long empty = bill(11L, null);
        long filled = bill(12L, 99L);
        run("t-h04");

        // The empty bill gets exactly one row copied from group 11, while the filled bill keeps
        // its single row for 99 and does not gain a row for 12.
        DynamicObjectCollection rows = bills.queryOne(empty).getDynamicObjectCollection("payrollgrpmul");
        assertEquals(1, rows.size());
        assertEquals(11L, rows.get(0).getLong("fbasedataid_id"));
        DynamicObjectCollection kept = bills.queryOne(filled).getDynamicObjectCollection("payrollgrpmul");
        assertEquals(1, kept.size());
        assertEquals(99L, kept.get(0).getLong("fbasedataid.id"));
        ScheduleManager manager = ServiceFactory.getService(ScheduleManager.class);
        assertTrue(manager.getDisabledJobIds().contains("job-t-h04"));
        assertTrue(manager.getDisabledScheduleIds().contains("sch-t-h04"));

        // A second run under a new task id must not add a duplicate row to the bill it already
        // filled.
        run("t-h04-again");
        assertEquals(1, bills.queryOne(empty).getDynamicObjectCollection("payrollgrpmul").size());
    }

    @Test
    void noBillsStillDisables() {
        run("t-h04-none");
        ScheduleManager manager = ServiceFactory.getService(ScheduleManager.class);
        assertTrue(manager.getDisabledJobIds().contains("job-t-h04-none"));
    }
}
