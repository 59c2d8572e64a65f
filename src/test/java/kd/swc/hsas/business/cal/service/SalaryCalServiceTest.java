/*
 * Checks SalaryCalService.salaryCal and calculateForSettlement against a fixture rebuilt before
 * each test: one item, a rule holding it, a task, and two persons, one uncalculated and one
 * audited. salaryCal is driven through its refusals in turn: a missing task, a person in a state
 * that may not be calculated, a rollback lock, a calculation already running, and finally the
 * licence check. lockHeld probes the task's calculation mutex after each call to show whether a
 * lock was left behind. calculateForSettlement is shown calculating at once, with a failure entry
 * for each refused person.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.CalFixture;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.enums.CalStateEnum;

class SalaryCalServiceTest {

    /**
     * Ids are set by setUp, so every test starts with the same task and two persons.
     */
    private long taskId;
    private long uncal;
    private long audited;

    @BeforeEach
    void setUp() {
        CalFixture.reset();
        long itemId = CalFixture.item("S001", "基本工资", "0", "0");
        taskId = CalFixture.task(CalFixture.rule("规则A", "0", itemId), "2");
        // uncal may be calculated. audited is in the audit state, which the state check refuses.
        uncal = CalFixture.person(taskId, 9001L, CalStateEnum.UNCAL.getCode());
        audited = CalFixture.person(taskId, 9002L, CalStateEnum.AUDIT.getCode());
    }

    private boolean lockHeld() {
        // True when the mutex look-up returns anything for this task's id.
        return PayrollTaskHelper.getExsitCalPayRollTaskMutex("hsas_calpayrolltask", String.valueOf(taskId), "x") != null;
    }

    // The calculation API runs to the licence check, which refuses; nothing is calculated.
    @Test
    void salaryCalStopsAtTheLicenceRefusal() {
        Map<String, Object> response = new SalaryCalService().salaryCal(taskId, Arrays.asList(uncal, audited), true);

        assertEquals(Boolean.FALSE, response.get("success"));
        assertEquals("许可校验未通过，无可用许可。", response.get("message"));
        // A refusal still echoes the task id but carries no data or record id. The person stays
        // uncalculated, no calculation record exists, and no lock is left.
        assertEquals(taskId, response.get("calTaskId"));
        assertNull(response.get("data"));
        assertNull(response.get("calRecordId"));
        assertEquals(CalStateEnum.UNCAL.getCode(), CalFixture.status(uncal));
        assertTrue(EntityStore.select("hsas_calrecord", null).isEmpty());
        assertFalse(lockHeld());
    }

    @Test
    void salaryCalRefusalsBeforeTheLicence() {
        // An id fresh from nextId was never saved, so the task look-up fails first.
        assertEquals("核算任务不存在或已删除。",
                new SalaryCalService().salaryCal(EntityStore.nextId(), Collections.singletonList(uncal), false).get("message"));

        assertEquals("只有核算状态为未计算、税前计算完成、计算完成、计算失败，且停缓发状态不为终止发放的数据，才能进行计算。",
                new SalaryCalService().salaryCal(taskId, Collections.singletonList(audited), false).get("message"));
        assertFalse(lockHeld());

        // Holding the "cancelcal" lock stands for a rollback in progress. It is released
        // afterwards so the next case reaches the running-record check.
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(taskId), "cancelcal");
        assertEquals("当前核算任务正在计算回滚中，无法进行计算操作。",
                new SalaryCalService().salaryCal(taskId, Collections.singletonList(uncal), false).get("message"));
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), "cancelcal");

        // A calculation record with optype "1" and calstatus "1" on the task makes salaryCal
        // answer that the task is still calculating.
        CalFixture.save("hsas_calrecord", "caltask", taskId, "optype", "1", "calstatus", "1");
        assertEquals("T001正在计算中，请稍候。",
                new SalaryCalService().salaryCal(taskId, Collections.singletonList(uncal), false).get("message"));
        // This refusal keeps the calculation lock taken by the mutex check.
        assertTrue(lockHeld());
    }

    // Settlement calculates synchronously without checks; refused persons get a failure entry.
    @Test
    void calculateForSettlementCalculatesAtOnce() {
        // The audited person is refused individually with status 400 and an empty failType, while
        // the uncalculated person is calculated right away.
        Map<Long, Map<String, Object>> response = new SalaryCalService()
                .calculateForSettlement(taskId, Arrays.asList(uncal, audited), "B9", null);

        assertEquals(Boolean.TRUE, response.get(uncal).get("success"));
        assertEquals(Boolean.FALSE, response.get(audited).get("success"));
        assertEquals(400, response.get(audited).get("status"));
        assertEquals("", response.get(audited).get("failType"));
        assertEquals(CalStateEnum.ALL_CALED.getCode(), CalFixture.status(uncal));
        // A successful run stamps a calculation version number on the task, leaves one calculation
        // record in status "2", and stores the batch number B9 on the request.
        assertNotNull(CalFixture.load("hsas_calpayrolltask", taskId).getString("calversionno"));
        assertEquals("2", EntityStore.select("hsas_calrecord", null).get(0).getString("calstatus"));
        assertEquals("B9", EntityStore.select("hsas_calrequest", null).get(0).getString("batchnum"));

        long missing = EntityStore.nextId();
        // For a task id that does not exist, each requested person id (here 5) gets an entry with
        // success false rather than an exception.
        Map<Long, Map<String, Object>> failed = new SalaryCalService()
                .calculateForSettlement(missing, Collections.singletonList(5L), null, null);
        assertEquals(Boolean.FALSE, failed.get(5L).get("success"));
    }
}
