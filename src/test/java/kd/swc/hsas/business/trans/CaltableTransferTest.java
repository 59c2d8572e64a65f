/*
 * Tests for transposing payroll calculation results into the result entity named by a transfer
 * scheme. setUp builds one calculation task with two persons, only one of them fully calculated.
 * It also builds a scheme with one salary item entry and a result of 100.00 for the calculated
 * person. Each test then adds an hsas_caltabletranstask pointing at that task and scheme, runs it,
 * and checks the target rows and the counters and status written back onto the transfer task.
 */
package kd.swc.hsas.business.trans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsbp.common.enums.CalStateEnum;

class CaltableTransferTest {

    /**
     * Shared by all tests through the transTask helper, which links every transfer task to this
     * calculation task.
     */
    private DynamicObject calTask;
    private DynamicObject scheme;
    /**
     * The only person whose status is ALL_CALED, and so the only one the transfer is expected to
     * write.
     */
    private DynamicObject calculated;

    @BeforeEach
    void setUp() {
        // Empties the in-memory store, so the row counts read by EntityStore.select see only this
        // test's records.
        TestStore.reset();
        DynamicObject currency = TestStore.save("bd_currency", "number", "CNY");
        DynamicObject groupVersion = TestStore.save("hsas_payrollgrp", "currency", currency);
        calTask = TestStore.save("hsas_calpayrolltask", "payrollgroupv", groupVersion);
        DynamicObject item = TestStore.save("hsbs_salaryitem", "number", "S001");
        // The scheme's number doubles as the target entity that the tests read back
        // ("hsas_transresult1").
        scheme = TestStore.build("hsbs_caltabletransch", "trastrigger", "1", "number", "hsas_transresult1");
        // The entry row is added before EntityStore.save, so the stored scheme holds the item; the
        // item number S001 becomes the result column checked later.
        DynamicObject itemRow = scheme.getDynamicObjectCollection("itementry").addNew();
        itemRow.set("itemtype", "SL");
        itemRow.set("item", item);
        EntityStore.save(scheme);
        calculated = TestStore.save("hsas_calperson", "caltask", calTask.getLong("id"),
                "calstatus", CalStateEnum.ALL_CALED.getCode(), "modifytime", new Date());
        // An uncalculated person of the same task; the transfer test expects exactly one row, so
        // this one must be skipped.
        TestStore.save("hsas_calperson", "caltask", calTask.getLong("id"), "calstatus", CalStateEnum.UNCAL.getCode());
        // The result is tied to the person by calpersonid only, not by the task.
        DynamicObject result = TestStore.build("hsas_caltable", "calpersonid", calculated.getLong("id"));
        DynamicObject resultRow = result.getDynamicObjectCollection("hsas_caltableentry").addNew();
        resultRow.set("salaryitem", item);
        resultRow.set("calamountvalue", new BigDecimal("100.00"));
        EntityStore.save(result);
    }

    /**
     * Creates a pending transfer task (transtatus "0") using the same scheme as both scheme and
     * scheme version; method selects the mode, "trans" or "delete".
     */
    private DynamicObject transTask(String method) {
        return TestStore.save("hsas_caltabletranstask", "caltask", calTask, "caltabletransch", scheme,
                "caltabletranschv", scheme, "method", method, "transtatus", "0", "createtime", new Date(),
                "starttime", new Date());
    }

    @Test
    void queueWorkerTransposesCalculatedPersonsOfPendingTask() throws InterruptedException {
        DynamicObject task = transTask("trans");
        // Runs in the background, so the loop below polls up to 100 times at 50 ms (about 5
        // seconds) until transtatus reaches "2"; on timeout the assertions still run and fail.
        new CaltableTransferBizTask().execute(null, null);
        for (int i = 0; i < 100 && !"2".equals(TestStore.load("hsas_caltabletranstask", task.getPkValue())
                .getString("transtatus")); i++) {
            Thread.sleep(50);
        }
        List<DynamicObject> rows = EntityStore.select("hsas_transresult1", null);
        assertEquals(1, rows.size());
        assertEquals(calculated.getLong("id"), rows.get(0).getLong("calpersonid"));
        // The result column is named after the salary item's number, and its value is the entry's
        // calamountvalue.
        assertEquals(new BigDecimal("100.00"), rows.get(0).getBigDecimal("S001"));
        DynamicObject done = TestStore.load("hsas_caltabletranstask", task.getPkValue());
        assertEquals("2", done.getString("transtatus"));
        assertEquals(1, done.getInt("transnum"));
    }

    @Test
    void deleteModeRemovesRowsOutOfRangeAndRecordsTheDeletionCount() {
        // A row of this task whose calpersonid, 424242, matches no person of the task; delete mode
        // is expected to remove it and count it once in deletenum.
        TestStore.save("hsas_transresult1", "caltaskid", calTask.getLong("id"), "calpersonid", 424242L);
        DynamicObject task = transTask("delete");
        // Called directly, so unlike the queue test no polling is needed.
        TransSalaryResultHelper.transSalaryResult(task);
        assertEquals(0, EntityStore.select("hsas_transresult1", null).size());
        DynamicObject done = TestStore.load("hsas_caltabletranstask", task.getPkValue());
        assertEquals("2", done.getString("transtatus"));
        assertEquals(1, done.getInt("deletenum"));
    }

    @Test
    void failedChildRollsUpErrorToItsParent() {
        DynamicObject parent = TestStore.save("hsas_caltabletranstask", "transtatus", "1");
        DynamicObject task = transTask("trans");
        task.set("parentid", parent.getLong("id"));
        EntityStore.save(task);
        // Passes only a status ("3") and a reason; the test expects both to be copied onto the
        // parent found through parentid.
        TransSalaryResultHelper.updateTranTask(task, null, null, null, "3", "boom");
        DynamicObject after = TestStore.load("hsas_caltabletranstask", parent.getPkValue());
        assertEquals("3", after.getString("transtatus"));
        assertEquals("boom", after.getString("reason"));
    }
}
