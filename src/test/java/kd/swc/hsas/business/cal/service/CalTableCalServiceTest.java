/*
 * Tests CalTableCalService across three areas: the save phase of a calculation run, stopping a
 * running or rollback record, and the version data used to compare a saved calculation with
 * current formulas, data grades and tax schemes. Each test resets CalFixture and builds a task on
 * a one-item rule. Persons, tax-file links, records and details are seeded through fixture saves
 * or raw SQL on t_hsas_caldetail. After calling cal, cancelCal or the version helpers, the
 * assertions read stored rows, person statuses and app caches keyed by record id, uuid or user,
 * and check that the task's mutex is released.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.CalFixture;
import kd.swc.hsas.business.cal.impl.DefaultCalPersonSplit;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;

class CalTableCalServiceTest {

    private long taskId;

    @BeforeEach
    void setUp() {
        CalFixture.reset();
        taskId = CalFixture.task(CalFixture.rule("规则T", "1", CalFixture.item("S001", "基本工资", "0", "0")), "3");
    }

    /**
     * Queries the task's mutex with the key "x" and expects null once the service has returned.
     */
    private boolean lockFree() {
        return PayrollTaskHelper.getExsitCalPayRollTaskMutex("hsas_calpayrolltask", String.valueOf(taskId), "x") == null;
    }

    /**
     * Links the salary file to a tax file with id fileId + 1 and status "C"; persons created
     * without this link fail the pre-check with the no-tax-file message.
     */
    private long taxPerson(long fileId, String status) {
        CalFixture.save("hsas_salarytaxfilerel", "salaryfile", fileId, "taxfile", fileId + 1, "status", "C");
        return CalFixture.person(taskId, fileId, status);
    }

    /**
     * Every state mode is "1" except caledstate, which the tests vary; with "0" the all-calculated
     * person is left out of the run.
     */
    private static Map<String, String> modes(String caled) {
        Map<String, String> modes = new HashMap<>();
        modes.put("uncalstate", "1");
        modes.put("partialcaledstate", "1");
        modes.put("errorstate", "1");
        modes.put("caledstate", caled);
        return modes;
    }

    // The save phase records the run, fails persons without a tax file and hands the rest on in batches.
    @Test
    void calSavesTheRunWithPreCheckFailures() throws Exception {
        // threadDealCount 1 and batchCount 1. Of the three persons taken, one fails the pre-check,
        // so the other two are handed on as two hsas_calbatch rows.
        CalFixture.save("hsas_salaryparam", "number", "calbatchparam", "paramvalue",
                "{\"threadDealCount\":\"1\",\"batchCount\":\"1\"}");
        long first = taxPerson(9001L, CalStateEnum.UNCAL.getCode());
        long second = taxPerson(9004L, CalStateEnum.PARTIAL_CALED.getCode());
        long noTaxFile = CalFixture.person(taskId, 9002L, CalStateEnum.PRECAL_ERROR.getCode());
        long caled = taxPerson(9003L, CalStateEnum.ALL_CALED.getCode());
        // cal expects the caller to hold the task's "cal" lock and releases it when the save phase
        // ends.
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(taskId), "cal");
        // The uuid keys the finish-check value that is cached per user.
        String uuid = "u" + EntityStore.nextId();

        // 55L is expected to become the task's taxitemschemev, and the true flag to become the
        // record's isresultcheck.
        Map<String, Object> result = new CalTableCalService().cal(Arrays.asList(first, second, noTaxFile, caled), taskId,
                "preTaxCal", 4, "V1", modes("0"), 55L, true, DefaultCalPersonSplit.getInstance(), "B1", uuid, false);

        long recordId = (Long) result.get("calRecordId");
        // calCount is 3: the all-calculated person is excluded by caledstate "0", while the person
        // without a tax file is counted and then failed.
        assertEquals(3, result.get("calCount"));
        assertEquals(Boolean.FALSE, result.get("isFinish"));
        // Only persons handed on are moved to CALING; the pre-check failure keeps PRECAL_ERROR and
        // the excluded person keeps ALL_CALED.
        assertEquals(CalStateEnum.CALING.getCode(), CalFixture.status(first));
        assertEquals(CalStateEnum.PRECAL_ERROR.getCode(), CalFixture.status(noTaxFile));
        assertEquals(CalStateEnum.ALL_CALED.getCode(), CalFixture.status(caled));
        DynamicObject record = CalFixture.load("hsas_calrecord", recordId);
        assertEquals(3, record.getInt("totalcount"));
        assertEquals(1, record.getInt("failcount"));
        assertTrue(record.getBoolean("isresultcheck"));
        assertEquals("薪资档案未关联个税档案。", EntityStore.select("hsas_caldetail", null).get(0).getString("failmsg"));
        assertEquals(2, EntityStore.select("hsas_calbatch", null).size());
        assertEquals(55L, CalFixture.load("hsas_calpayrolltask", taskId).getLong("taxitemschemev"));
        // Request runstatus "0" matches isFinish FALSE: the run is still open for the batches.
        assertEquals("0", EntityStore.select("hsas_calrequest", null).get(0).getString("runstatus"));
        ISWCAppCache progress = SWCAppCache.get("CACHE_SWC_CAL_PROGRESS_KEY_" + recordId);
        assertEquals(1, progress.get("tax_cal_progress_" + recordId, Map.class).get("failcount"));
        // This run stores 4 under its uuid; the all-failure run below stores 1.
        assertEquals(Integer.valueOf(4),
                SWCAppCache.get("SWC_CALCHECK_" + CalFixture.USER).get("finish_cal_check_" + uuid, Integer.class));
        assertTrue(lockFree());

        String doneUuid = "u" + EntityStore.nextId();
        // Only the person without a tax file is passed, so every person fails the pre-check and
        // the run finishes at once with record calstatus "2".
        Map<String, Object> allFail = new CalTableCalService().cal(Collections.singletonList(noTaxFile), taskId,
                "preTaxCal", 4, "V1", modes("1"), null, false, DefaultCalPersonSplit.getInstance(), "B2", doneUuid, false);
        assertEquals(Boolean.TRUE, allFail.get("isFinish"));
        assertEquals("2", CalFixture.load("hsas_calrecord", (Long) allFail.get("calRecordId")).getString("calstatus"));
        assertEquals(Integer.valueOf(1),
                SWCAppCache.get("SWC_CALCHECK_" + CalFixture.USER).get("finish_cal_check_" + doneUuid, Integer.class));
    }

    /**
     * Inserts the detail straight into the table with the given status, so cancelCal meets exactly
     * these four rows.
     */
    private static void detailRow(long recordId, long personId, String status) {
        DB.update("swc", "INSERT INTO t_hsas_caldetail (fid, frecordid, fcalpersonid, fcalstatus) VALUES (?, ?, ?, ?)",
                new Object[] {EntityStore.nextId(), recordId, personId, status});
    }

    /**
     * Returns the first matching status, or null when no detail row exists for the record and
     * person.
     */
    private static String detailStatus(long recordId, long personId) {
        return DB.query("swc", "SELECT fcalstatus FROM t_hsas_caldetail WHERE frecordid = ? AND fcalpersonid = ?",
                new Object[] {recordId, personId}, rs -> rs.next() ? rs.getString(1) : null);
    }

    // Stopping a run cancels its open details, recounts the record and stops the engine.
    @Test
    void cancelCalStopsTheRun() {
        long first = CalFixture.person(taskId, 9001L, CalStateEnum.CALING.getCode());
        long second = CalFixture.person(taskId, 9002L, CalStateEnum.CALING.getCode());
        // totalcount starts at 3 while four detail rows exist; after cancelling, the test expects
        // 4.
        long recordId = CalFixture.save("hsas_calrecord", "caltask", taskId, "optype", "1", "calstatus", "1",
                "totalcount", 3).getLong("id");
        // The retro record exists only as a reference in hsas_retrorecordref, yet cancelCal must
        // flag it cancelled too.
        long retroRecord = EntityStore.nextId();
        CalFixture.save("hsas_retrorecordref", "calrecord", CalFixture.ref("hsas_calrecord", recordId),
                "retrorecord", CalFixture.ref("hsas_calrecord", retroRecord));
        ISWCAppCache cache = SWCAppCache.get("SWC_CAL_" + recordId);
        cache.put("cache_calPersonIdList_Key_" + recordId, Arrays.asList(first, second));
        // Statuses from before the run: the second person is expected to return to ALL_CALED after
        // the cancel.
        Map<String, String> old = new HashMap<>();
        old.put(String.valueOf(first), CalStateEnum.UNCAL.getCode());
        old.put(String.valueOf(second), CalStateEnum.ALL_CALED.getCode());
        cache.put("oldCalStatusMap", old);
        // Only the first two rows belong to cached persons; rows three and four use person ids not
        // in the cache.
        detailRow(recordId, first, "1");
        detailRow(recordId, second, "2");
        detailRow(recordId, EntityStore.nextId(), "1");
        detailRow(recordId, EntityStore.nextId(), "2");
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(taskId), "cal");

        // An empty map means the stop succeeded.
        assertTrue(new CalTableCalService().cancelCal(recordId, taskId).isEmpty());

        // Both cached persons' detail rows end at "4", whatever status each held before.
        assertEquals("4", detailStatus(recordId, first));
        assertEquals("4", detailStatus(recordId, second));
        DynamicObject record = CalFixture.load("hsas_calrecord", recordId);
        // Across the four rows the recount gives one success, one failure and a total of 4.
        assertEquals(1, record.getInt("sucesscount"));
        assertEquals(1, record.getInt("failcount"));
        assertEquals(4, record.getInt("totalcount"));
        assertEquals(CalFixture.USER, record.getLong("modifier"));
        // The stop is logged as an hsas_caloperation row with optype "7".
        assertEquals("7", EntityStore.select("hsas_caloperation", null).get(0).getString("optype"));
        assertEquals(Boolean.TRUE, cache.get("isCancel_" + recordId, Boolean.class));
        assertEquals(Boolean.TRUE, SWCAppCache.get("SWC_CAL_" + retroRecord).get("isCancel_" + retroRecord, Boolean.class));
        assertEquals(CalStateEnum.ALL_CALED.getCode(), CalFixture.status(second));
        assertTrue(lockFree());

        // A second stop of the same record is refused with a level "1" message.
        Map<String, String> again = new CalTableCalService().cancelCal(recordId, taskId);
        assertEquals("终止失败，对于同一个计算请求5分钟内仅允许终止一次。", again.get("msg"));
        assertEquals("1", again.get("level"));
    }

    /**
     * A rollback record (optype "2") with totalcount 0 is only closed with calstatus "3"; the
     * person's status is not touched.
     */
    @Test
    void cancelCalOfRollbackWithoutPersonsClosesRecord() {
        long recordId = CalFixture.save("hsas_calrecord", "caltask", taskId, "optype", "2", "calstatus", "1",
                "totalcount", 0).getLong("id");
        long person = CalFixture.person(taskId, 9001L, CalStateEnum.ALL_CALED.getCode());

        assertTrue(new CalTableCalService().cancelCal(recordId, taskId).isEmpty());

        assertEquals("3", CalFixture.load("hsas_calrecord", recordId).getString("calstatus"));
        assertEquals(CalStateEnum.ALL_CALED.getCode(), CalFixture.status(person));
    }

    // Tax scheme version data and grade differences of a saved calculation version.
    @Test
    @SuppressWarnings("unchecked")
    void calVersionDataAndDifferences() {
        CalTableCalService service = new CalTableCalService();
        // The scheme id "0" yields an empty map rather than a lookup.
        assertTrue(service.getTaxItemSchemeVersionDataMap("0").isEmpty());
        long schemeVid = CalFixture.save("hsbs_taxprojscheme", "name", "方案一", "bsed", CalFixture.date("2025-01-01"))
                .getLong("id");
        Map<String, String> scheme = service.getTaxItemSchemeVersionDataMap(String.valueOf(schemeVid));
        assertEquals("方案一", scheme.get("name"));
        // bsed comes back formatted as yyyyMMdd.
        assertEquals("20250101", scheme.get("bsed"));

        long formulaId = EntityStore.nextId();
        // The formula depends on grades G1 and G2, but only G1 is stored, so the formula version
        // maps to that single grade version.
        long formulaVid = CalFixture.save("hsas_formula", "boid", formulaId, "name", "公式一", "iscurrentversion", "0",
                "bsed", CalFixture.date("2025-01-01"), "dependondatagrade", "G1,G2").getLong("id");
        long gradeVid = CalFixture.save("hsas_datagrade", "uniquecode", "G1", "name", "等级一", "iscurrentversion", "0",
                "bsed", CalFixture.date("2025-01-01")).getLong("id");
        // The rule references the formula by its boid, yet the resulting map is keyed by the
        // formula's version id.
        DynamicObject rule = CalFixture.obj("hsas_calrule", "name", "规则F");
        rule.getDynamicObjectCollection("calruleitementry").addNew().set("formula", CalFixture.ref("hsas_formula", formulaId));
        long ruleVid = EntityStore.save(rule).getLong("id");
        Map<String, Object> info = service.getCalFormulaGradeVInfo(ruleVid, "cal", "2026-01-01", "2026-01-31",
                String.valueOf(schemeVid));
        assertEquals(Collections.singletonList(gradeVid),
                ((Map<Long, List<Long>>) info.get("formulaVidAndGradeVidMap")).get(formulaVid));
        assertEquals("方案一", ((Map<String, String>) info.get("taxItemSchVMap")).get("name"));

        // The saved version row records the same formula version but no grade version, so only the
        // grade's name is reported as a difference.
        DynamicObjectCollection saved = new DynamicObjectCollection();
        saved.addNew().set("datatype", "1");
        saved.get(0).set("formulav", formulaVid);
        Map<String, String> diff = service.checkCalVersionDiff(saved, info);
        assertEquals("", diff.get("diffFormula"));
        assertEquals("等级一", diff.get("diffGrade"));
        // assembleFormulaGradeByDyObj maps the saved formula version back to its base id.
        assertEquals(Collections.singletonList(formulaId),
                service.assembleFormulaGradeByDyObj(saved).get("formulaBaseIdList"));
        // The task has no calculation version number, so an empty string is returned.
        assertEquals("", service.getTaskCalVersionNo(taskId));
    }
}
