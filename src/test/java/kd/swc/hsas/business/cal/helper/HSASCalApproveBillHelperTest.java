/*
 * Exercises HSASCalApproveBillHelper against the in-memory EntityStore. The tests cover bill
 * naming, task and group assembly, the default extension hooks, payroll-group permission checks,
 * lock-status reads and writes, and lookups of persons, payslips and success counts. Each test
 * builds rows through CalTestData and saves those the helper must query. It then asserts on
 * returned values or on the stored row as read back with peek. setUp empties the store before
 * every test, so rows and ids from one test never reach the next.
 */
package kd.swc.hsas.business.cal.helper;

import static kd.swc.hsas.business.cal.CalTestData.date;
import static kd.swc.hsas.business.cal.CalTestData.entry;
import static kd.swc.hsas.business.cal.CalTestData.ref;
import static kd.swc.hsas.business.cal.CalTestData.row;
import static kd.swc.hsas.business.cal.CalTestData.save;
import static kd.swc.hsas.business.cal.CalTestData.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.store.EntityStore;
import kd.sdk.swc.hsas.common.events.approve.CreateApproveBillSplitEvent;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.vo.CalPayRollTask;

class HSASCalApproveBillHelperTest {

    @BeforeEach
    void setUp() {
        // Clearing first keeps results such as the two locked bills in lockStatus independent of
        // which tests ran before.
        EntityStore.clear();
    }

    /**
     * Builds an approve bill saved as locked (lockstatus "1"), with one payrollgroups entry per
     * given id, each referencing hsas_payrollgrp. With no ids the bill has no group rows, which
     * payrollGroupPermission uses for its "none" case. The saved copy is returned so its id is
     * set.
     */
    private static DynamicObject bill(String billNo, Long... groupIds) {
        DynamicObject bill = row("hsas_approvebill", "billno", billNo, "lockstatus", "1");
        for (Long groupId : groupIds) {
            entry(bill, "payrollgroups", "fbasedataid", ref("hsas_payrollgrp", groupId));
        }
        return EntityStore.save(bill);
    }

    /** Bill name, task and group rows, and the group string of tasks. */
    @Test
    void billAssembly() {
        // The default name joins the org name and the date with a hyphen. The date is written as
        // year, month and day with Chinese unit characters, and month and day have no zero
        // padding.
        assertEquals("Org A-2024年5月9日",
                new HSASCalApproveBillHelper().createDefaultBillName("Org A", date("2024-05-09")));

        // Two fresh group ids: t1 and t2 share g7 and t3 uses g9, so three tasks map to two
        // distinct groups.
        long g7 = EntityStore.nextId();
        long g9 = EntityStore.nextId();
        DynamicObject t1 = save("hsas_calpayrolltask", "payrollgroup", ref("hsas_payrollgrp", g7));
        DynamicObject t2 = save("hsas_calpayrolltask", "payrollgroup", ref("hsas_payrollgrp", g7));
        DynamicObject t3 = save("hsas_calpayrolltask", "payrollgroup", ref("hsas_payrollgrp", g9));
        String groups = HSASCalApproveBillHelper.getPayRollGroupStrByTaskId(
                new HashSet<>(Arrays.asList(t1.getLong("id"), t2.getLong("id"), t3.getLong("id"))));
        // Three tasks over two groups give three comma-separated parts, so the string holds one
        // entry per task rather than one per distinct group.
        assertEquals(3, groups.split(",").length);
        // getPayRollGroupStr reads the task id from each CalPayRollTask, so a single task on g9
        // yields just that group id as text.
        CalPayRollTask task = new CalPayRollTask();
        task.setCalPayRollTaskId(t3.getLong("id"));
        assertEquals(String.valueOf(g9), HSASCalApproveBillHelper.getPayRollGroupStr(Collections.singletonList(task)));

        DynamicObject bill = row("hsas_approvebill");
        // setCalTasks takes comma-joined task ids, and getCalTask later returns them as Longs in
        // the same order.
        HSASCalApproveBillHelper.setCalTasks(bill, t1.getLong("id") + "," + t2.getLong("id"));
        HSASCalApproveBillHelper.setPayRollGroups(bill, groups);
        // An empty group string leaves the two groups set on the line above in place; it does not
        // clear the collection.
        HSASCalApproveBillHelper.setPayRollGroups(bill, "");
        assertEquals(Arrays.asList(t1.getLong("id"), t2.getLong("id")), HSASCalApproveBillHelper.getCalTask(bill));
        assertEquals(2, bill.getDynamicObjectCollection("payrollgroups").size());
        // Each group row holds a reference object whose entity type is hsas_payrollgrp, not a bare
        // id.
        assertEquals("hsas_payrollgrp",
                bill.getDynamicObjectCollection("payrollgroups").get(0).getDynamicObject("fbasedataid")
                        .getDataEntityType().getName());
        // A null bill gives an empty list instead of failing, and a task id with no row gives an
        // empty group string.
        assertTrue(HSASCalApproveBillHelper.getCalTask(null).isEmpty());
        assertEquals("", HSASCalApproveBillHelper.getPayRollGroupStrByTaskId(Collections.singleton(-1L)));
    }

    /** With no customer plug-in, both hooks reach the default implementation, which changes nothing. */
    @Test
    void extensionHooksRunTheDefault() {
        // The bill starts with exactly one property set, so a value-map size of one after the hook
        // shows that nothing was added.
        DynamicObject bill = row("hsas_approvebill", "billname", "B");
        new HSASCalApproveBillHelper().afterSetBillData(bill, Arrays.asList(1L, 2L));
        assertEquals("B", bill.getString("billname"));
        assertEquals(1, bill.getValueMap().size());

        // With persons 5 and 6 and no plug-in, the split list stays empty and the original person
        // list is untouched.
        CreateApproveBillSplitEvent event = new CreateApproveBillSplitEvent();
        event.setCalPersonIds(Arrays.asList(5L, 6L));
        HSASCalApproveBillHelper.splitBillCalPerson(event);
        assertTrue(event.getSplitCalPersonIds().isEmpty());
        assertEquals(Arrays.asList(5L, 6L), event.getCalPersonIds());
    }

    /** A bill passes only when it has groups and all are permitted; no permission set means no check. */
    @Test
    void payrollGroupPermission() {
        // ok holds only group 3, partly holds groups 3 and 4, none has no groups, and missing is
        // an id with no bill at all.
        DynamicObject ok = bill("B1", 3L);
        DynamicObject partly = bill("B2", 3L, 4L);
        DynamicObject none = bill("B3");
        long missing = EntityStore.nextId();
        List<Long> ids = Arrays.asList(ok.getLong("id"), partly.getLong("id"), none.getLong("id"), missing);

        // Before any permission row exists, the helper returns null rather than a map, meaning no
        // check applies.
        assertNull(HSASCalApproveBillHelper.validateGrpPerm("perm", ids));

        // User 1 is granted the perm item on group 3 only. ok therefore passes and partly fails on
        // group 4. A bill with no groups fails, and an unknown bill id is reported false instead
        // of being left out.
        user(1L);
        save("perm_payrollgrp", "user", 1L, "permitem", "perm", "payrollgrp", 3L);
        Map<Long, Boolean> result = HSASCalApproveBillHelper.validateGrpPerm("perm", ids);
        assertEquals(Boolean.TRUE, result.get(ok.getLong("id")));
        assertEquals(Boolean.FALSE, result.get(partly.getLong("id")));
        assertEquals(Boolean.FALSE, result.get(none.getLong("id")));
        assertEquals(Boolean.FALSE, result.get(missing));

        // The set-based overload removes permitted ids from the mutable list and returns false
        // while unpermitted ones remain: groups 3 and 4 against permitted {3} leave [4]. A null
        // permission set returns true; a copy is passed so groups is not changed by that call.
        List<Long> groups = new ArrayList<>(Arrays.asList(3L, 4L));
        assertFalse(HSASCalApproveBillHelper.validateGrpPerm(Collections.singleton(3L), groups));
        assertEquals(Collections.singletonList(4L), groups);
        assertTrue(HSASCalApproveBillHelper.validateGrpPerm((Set<Long>) null, new ArrayList<>(groups)));
    }

    /** Unlocking by bill number, and the numbers of bills still locked. */
    @Test
    void lockStatus() {
        DynamicObject b1 = bill("B1");
        DynamicObject b2 = bill("B2");
        List<Long> ids = Arrays.asList(b1.getLong("id"), b2.getLong("id"));
        // The bill() builder saves both bills locked, so both bill numbers are returned.
        assertEquals(Arrays.asList("B1", "B2"), HSASCalApproveBillHelper.checkBillLockStatus(ids));

        // Unlocking is keyed by bill number. B1's stored row then shows lockstatus "0", and only
        // B2 is still reported as locked.
        HSASCalApproveBillHelper.updateBillLockStatus(Collections.singletonList("B1"));
        assertEquals("0", EntityStore.peek("hsas_approvebill", b1.getPkValue()).getString("lockstatus"));
        assertEquals(Collections.singletonList("B2"), HSASCalApproveBillHelper.checkBillLockStatus(ids));
    }

    /** Persons on bills, persons of effective bills per task, live payslips per person, success count. */
    @Test
    void approveLookups() {
        DynamicObject p1 = save("hsas_calperson", "calstatus", "5", "calresultid", 11L);
        DynamicObject p2 = save("hsas_calperson", "calstatus", "7", "calresultid", 12L);
        long task = EntityStore.nextId();
        // The bill with billstatus E carries p1 (unauditstatus 1) and p2 (unauditstatus 0). The
        // draft with billstatus A shares the same task, but its person 99 must not be counted.
        DynamicObject bill = row("hsas_approvebill", "billstatus", "E");
        entry(bill, "calentryentity", "calpersonid", p1.getLong("id"), "unauditstatus", "1");
        entry(bill, "calentryentity", "calpersonid", p2.getLong("id"), "unauditstatus", "0");
        entry(bill, "caltasks", "fbasedataid", ref("hsas_calpayrolltask", task));
        EntityStore.save(bill);
        DynamicObject draft = row("hsas_approvebill", "billstatus", "A");
        entry(draft, "calentryentity", "calpersonid", 99L, "unauditstatus", "1");
        entry(draft, "caltasks", "fbasedataid", ref("hsas_calpayrolltask", task));
        EntityStore.save(draft);

        HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();
        // Reads, through the given data service, the persons named in the bill's calentryentity
        // rows, giving both p1 and p2.
        DynamicObject[] persons = helper.getNeedUpdateCalPersonList(Collections.singletonList(bill.getLong("id")),
                new SWCDataServiceHelper("hsas_calperson"));
        assertEquals(2, persons.length);

        Map<Long, Integer> unAudit = new HashMap<>();
        // For the task, the returned map covers only the two persons of the billstatus-E bill.
        // unAudit is filled as an out parameter with just p1, the person whose unauditstatus is 1,
        // mapped to 1.
        Map<Long, Integer> onBills = helper.getNotPassCalPersonIds(Collections.singletonList(task), unAudit);
        assertEquals(2, onBills.size());
        assertEquals(Collections.singletonMap(p1.getLong("id"), 1), unAudit);

        // p1 has two payslips that are not abandoned. p2's single payslip is abandoned, so p2 gets
        // no key at all rather than an empty set.
        save("hsas_paydetail", "calpersonid", p1.getLong("id"), "abandonedstatus", false);
        save("hsas_paydetail", "calpersonid", p1.getLong("id"), "abandonedstatus", false);
        save("hsas_paydetail", "calpersonid", p2.getLong("id"), "abandonedstatus", true);
        Map<Long, Set<Long>> payDetails = HSASCalApproveBillHelper.queryPayDetails(
                new HashSet<>(Arrays.asList(p1.getLong("id"), p2.getLong("id"))));
        assertEquals(2, payDetails.get(p1.getLong("id")).size());
        assertFalse(payDetails.containsKey(p2.getLong("id")));

        // The success count equals the number of success primary keys held in the operation
        // result, here two.
        OperationResult result = new OperationResult();
        result.getSuccessPkIds().addAll(Arrays.asList(1L, 2L));
        assertEquals(2, helper.getSuccessSize(result));
    }
}
