/*
 * Exercises CalRollBackService on a fixture-built task whose three persons start all-calculated,
 * partially calculated and uncalculated. Only the first two are eligible, so most expected counts
 * are 2. Each test calls calRollBack, which returns a new record id, or syncCalRollBack, which
 * returns one result map per person. It then reads the stored record, request and detail rows, the
 * per-record app caches and the person statuses. setUp takes the task's "cancelcal" lock before
 * any call, and the tests check that no "cal" mutex remains afterwards.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.CalFixture;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;

class CalRollBackServiceTest {

    private long taskId;
    /**
     * Person ids, not salary file ids; the file ids 9001 to 9003 only seed the fixture.
     */
    private long caled;
    private long partial;
    private long uncal;

    @BeforeEach
    void setUp() {
        // Empties the store and caches, so ids, detail counts and the single hsas_transtask row in
        // later assertions start from zero.
        CalFixture.reset();
        // The rule has two items, which is why the rollback record is expected to report
        // salaryitemcount 2.
        long ruleVid = CalFixture.rule("规则A", "0", CalFixture.item("S001", "基本工资", "0", "0"),
                CalFixture.item("S002", "实发", "1", "0"));
        taskId = CalFixture.task(ruleVid, "3");
        caled = CalFixture.person(taskId, 9001L, CalStateEnum.ALL_CALED.getCode());
        partial = CalFixture.person(taskId, 9002L, CalStateEnum.PARTIAL_CALED.getCode());
        uncal = CalFixture.person(taskId, 9003L, CalStateEnum.UNCAL.getCode());
        // The caller (the rollback operation) holds the task's rollback lock.
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(taskId), "cancelcal");
    }

    /**
     * Assumes exactly one request row per record; if none was written, get(0) throws instead of
     * failing an assertion.
     */
    private DynamicObject request(long recordId) {
        return EntityStore.select("hsas_calrequest", new QFilter[] {new QFilter("calrecord", "=", recordId)}).get(0);
    }

    /**
     * Null means the task holds no mutex under "cal", so the service released what it held once
     * the run ended.
     */
    private boolean lockFree() {
        return PayrollTaskHelper.getExsitCalPayRollTaskMutex("hsas_calpayrolltask", String.valueOf(taskId), "cal") == null;
    }

    // The eligible persons are rolled back through the engine under a new "uncal" record.
    @Test
    void calRollBackRollsBackEligiblePersons() {
        // The uncalculated person is passed on purpose, to show that it is filtered out before the
        // record is built.
        CalRollBackService service = new CalRollBackService(taskId, Arrays.asList(caled, partial, uncal));

        // "uncal" is stored as the request type and "B1" as the batch number of the new request.
        long recordId = service.calRollBack("uncal", "B1");

        // Three ids go in but only two are counted, and totalcount matches that filtered count.
        assertEquals(2, service.getCanRollBackCount());
        DynamicObject record = CalFixture.load("hsas_calrecord", recordId);
        assertEquals(2, record.getInt("totalcount"));
        assertEquals("2", record.getString("optype"));
        assertEquals(2, record.getInt("salaryitemcount"));
        assertEquals(CalFixture.USER, record.getLong("creator"));
        assertEquals("uncal", request(recordId).getString("requesttype"));
        assertEquals("B1", request(recordId).getString("batchnum"));
        ISWCAppCache cache = SWCAppCache.get("SWC_CAL_" + recordId);
        assertEquals(Arrays.asList(caled, partial), cache.get("cache_calPersonIdList_Key_" + recordId, List.class));
        // The restore map is keyed by the person id as a string; for the all-calculated person it
        // holds "5".
        assertEquals("5", cache.get("RECOVER_CALSTATUS_" + recordId, Map.class).get(String.valueOf(caled)));
        // The engine stand-in undid the results and closed the record.
        assertEquals(CalStateEnum.UNCAL.getCode(), CalFixture.status(caled));
        assertEquals(CalStateEnum.UNCAL.getCode(), CalFixture.status(partial));
        assertEquals("2", CalFixture.load("hsas_calrecord", recordId).getString("calstatus"));
        assertTrue(lockFree());
    }

    // Synchronous roll-back: ineligible persons are reported first; an existing record and request are merged.
    @Test
    void syncCalRollBackMergesIntoGivenRecord() {
        // A record with totalcount 4 and a request with count 3 already exist; the two eligible
        // persons raise them to 6 and 5, so the counts are added to rather than overwritten.
        long recordId = CalFixture.save("hsas_calrecord", "totalcount", 4, "calstatus", "2").getLong("id");
        CalFixture.save("hsas_calrequest", "calrecord", recordId, "count", 3, "runstatus", "2");

        List<Map<String, Object>> result = new CalRollBackService(taskId, Arrays.asList(caled, partial, uncal))
                .syncCalRollBack("uncal", "B2", recordId);

        assertEquals(3, result.size());
        // Index 0 is the ineligible person, so its message is reported before the eligible
        // persons' results.
        assertEquals(uncal, result.get(0).get("calPersonId"));
        assertEquals("核算名单正在处理中/未计算/已审核，无法计算回滚。", result.get(0).get("message"));
        assertEquals(Boolean.TRUE, result.get(1).get("success"));
        assertEquals(6, CalFixture.load("hsas_calrecord", recordId).getInt("totalcount"));
        assertEquals(5, request(recordId).getInt("count"));

        // With no eligible person, and null batch and record, the single entry reports success
        // FALSE.
        List<Map<String, Object>> nothing = new CalRollBackService(taskId, Collections.singletonList(uncal))
                .syncCalRollBack("uncal", null, null);
        assertEquals(Boolean.FALSE, nothing.get(0).get("success"));
    }

    // A failing engine call restores the statuses, writes failure details and closes the record failed.
    @Test
    void failingEngineCallRestoresPersons() {
        // A fresh id that no row uses yet; the service writes the record and request under it,
        // which is what lets the test query by it.
        long recordId = EntityStore.nextId();
        // The "bogus" request type makes the engine call fail with "unknown type: bogus".
        List<Map<String, Object>> result = new CalRollBackService(taskId, Arrays.asList(caled, partial, uncal))
                .syncCalRollBack("bogus", "B3", recordId);

        assertEquals(3, result.size());
        assertEquals("unknown type: bogus", result.get(2).get("message"));
        // Both eligible persons return to the status they had before the rollback started.
        assertEquals(CalStateEnum.ALL_CALED.getCode(), CalFixture.status(caled));
        assertEquals(CalStateEnum.PARTIAL_CALED.getCode(), CalFixture.status(partial));
        List<DynamicObject> details = EntityStore.select("hsas_caldetail",
                new QFilter[] {new QFilter("record", "=", recordId)});
        // One failure detail per eligible person, each carrying the engine message and calstatus
        // "2".
        assertEquals(2, details.size());
        assertEquals("unknown type: bogus", details.get(0).getString("failmsg"));
        assertEquals("2", details.get(0).getString("calstatus"));
        DynamicObject record = CalFixture.load("hsas_calrecord", recordId);
        assertEquals(2, record.getInt("failcount"));
        assertEquals("2", record.getString("calstatus"));
        assertEquals("2", request(recordId).getString("runstatus"));
        assertEquals(1, EntityStore.select("hsbp_transtask", null).size());
        // The restore map is removed from the per-record cache once it has been applied.
        assertNull(SWCAppCache.get("SWC_CAL_" + recordId).get("RECOVER_CALSTATUS_" + recordId, Map.class));
        // The failure count also lands in the shared "SWC_CAL" cache under the tax_record_progress
        // key for this record.
        assertEquals(2, SWCAppCache.get("SWC_CAL").get("tax_record_progress_" + recordId, Map.class).get("failcount"));

        // The asynchronous path restores statuses and counts failures the same way, here for a
        // single person.
        long asyncRecord = new CalRollBackService(taskId, Collections.singletonList(caled)).calRollBack("bogus", null);
        assertEquals(CalStateEnum.ALL_CALED.getCode(), CalFixture.status(caled));
        assertEquals(1, CalFixture.load("hsas_calrecord", asyncRecord).getInt("failcount"));
    }

    // With no eligible person the record is created finished and the engine is not called.
    @Test
    void noEligiblePersonFinishesAtOnce() {
        // "bogus" would fail if the engine were reached, so a finished record with no details
        // proves it was skipped.
        long recordId = new CalRollBackService(taskId, Collections.singletonList(uncal)).calRollBack("bogus", null);

        DynamicObject record = CalFixture.load("hsas_calrecord", recordId);
        assertEquals(0, record.getInt("totalcount"));
        assertEquals("2", record.getString("calstatus"));
        assertEquals("2", request(recordId).getString("runstatus"));
        assertEquals(0, EntityStore.select("hsas_caldetail", null).size());
        assertTrue(lockFree());
    }
}
