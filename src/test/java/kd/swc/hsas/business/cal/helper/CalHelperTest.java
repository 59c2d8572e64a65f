/*
 * CalHelper and CalPayRollTaskCalHelper are tested against a CalFixture state that is reset before
 * each test and holds one payroll task whose rule has a single salary item. The tests cover the
 * split count and boolean system parameters, and the formula and data grade version snapshot. They
 * also cover starting a run and reverting it when the engine refuses, and exception handling for a
 * batch. The rest covers the licence check and its prompts, selecting and counting calculable
 * persons, and small run utilities. Results are read from returned maps, from the entity store and
 * from SWCAppCache regions keyed by record id or user.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.CalFixture;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

class CalHelperTest {

    private long taskId;

    @BeforeEach
    void setUp() {
        CalFixture.reset();
        taskId = CalFixture.task(CalFixture.rule("规则A", "0", CalFixture.item("S001", "基本工资", "0", "0")), "2");
    }

    /**
     * The "3" item count is what a started run stores on its record, even though the rule holds
     * one item; calType is handed on to the engine.
     */
    private CalPayRollTask vo(List<Long> persons, String calType) {
        CalPayRollTask task = new CalPayRollTask();
        task.setCalPayRollTaskId(taskId);
        task.setName("一月工资");
        task.setOpenTaxCal("0");
        task.setCalPersons(persons);
        Map<String, String> param = new HashMap<>();
        param.put("calType", calType);
        param.put("salaryItemCount", "3");
        task.setOperationParam(param);
        return task;
    }

    /**
     * Turns each of the four status groups on with "1".
     */
    private static Map<String, String> allModes() {
        Map<String, String> modes = new HashMap<>();
        for (String key : new String[] {"uncalstate", "partialcaledstate", "errorstate", "caledstate"}) {
            modes.put(key, "1");
        }
        return modes;
    }

    // Persons per calculation group and boolean system parameters.
    @Test
    void calculationConfigurationReads() {
        // With no calbatchparam the split count is 2500; with threadDealCount 4 and batchCount 500
        // it becomes 4 × 500 = 2000.
        assertEquals(2500, CalHelper.getSplitCount());
        DynamicObject param = CalFixture.save("hsas_salaryparam", "number", "calbatchparam",
                "paramvalue", "{\"threadDealCount\":\"4\",\"batchCount\":\"500\"}");
        assertEquals(2000, CalHelper.getSplitCount());
        param.set("paramvalue", "{\"threadDealCount\":\"2.5\",\"batchCount\":\"3\"}");
        EntityStore.save(param);
        // 2.5 × 3 = 7.5 is cut to 7, so a fractional thread count is accepted and the product is
        // truncated.
        assertEquals(7, CalHelper.getSplitCount());
        param.set("paramvalue", "{\"threadDealCount\":\"4\",\"batchCount\":\"\"}");
        EntityStore.save(param);
        // An empty batchCount falls back to the 2500 default instead of failing.
        assertEquals(2500, CalHelper.getSplitCount());

        CalFixture.save("bos_customparam", "key", "calsync", "value", "true");
        CalFixture.save("bos_customparam", "key", "calupper", "value", "TRUE");
        // Only the exact lowercase "true" counts: "TRUE" reads false, and an absent key returns
        // the given default.
        assertTrue(CalHelper.getBooleanSysTemParamValue("calsync", false));
        assertFalse(CalHelper.getBooleanSysTemParamValue("calupper", false));
        assertTrue(CalHelper.getBooleanSysTemParamValue("absent", true));
    }

    // The first run makes a version; later runs reuse it or ask when formulas have new versions.
    @Test
    @SuppressWarnings("unchecked")
    void formulaGradeVersionCheck() {
        long formulaId = EntityStore.nextId();
        // The formula version depends on data grade "G1", whose version is found through its
        // unique code; both versions start before the task period set below.
        long formulaVid = CalFixture.save("hsas_formula", "boid", formulaId, "name", "基本工资公式", "number", "F001",
                "iscurrentversion", "0", "bsed", CalFixture.date("2025-01-01"), "dependondatagrade", "G1").getLong("id");
        long gradeVid = CalFixture.save("hsas_datagrade", "boid", EntityStore.nextId(), "uniquecode", "G1",
                "name", "等级一", "iscurrentversion", "0", "bsed", CalFixture.date("2025-01-01")).getLong("id");
        // The rule entry refers to the formula by its base id, which the snapshot lists under
        // formulaBaseIdList.
        DynamicObject rule = CalFixture.obj("hsas_calrule", "name", "规则F", "iscurrentversion", "0");
        DynamicObject entry = rule.getDynamicObjectCollection("calruleitementry").addNew();
        entry.set("formula", CalFixture.ref("hsas_formula", formulaId));
        entry.set("seq", 1);
        long ruleVid = EntityStore.save(rule).getLong("id");
        CalPayRollTask task = vo(null, "cal");
        task.getOperationParam().put("calRuleHisId", String.valueOf(ruleVid));
        task.getOperationParam().put("startdate", "2026-01-01");
        task.getOperationParam().put("enddate", "2026-01-31");

        Map<String, Object> first = new HashMap<>();
        // A first run returns null and stores a snapshot of base ids, formula versions and grade
        // versions. The new version number gets two hsas_calversion rows, as many as the formula
        // and grade versions captured.
        assertNull(CalHelper.initCalFormulaGradeInfo(task, first));
        Map<String, Object> version = (Map<String, Object>) first.get("formula_grade_verion");
        assertEquals(Collections.singletonList(formulaId), version.get("formulaBaseIdList"));
        assertEquals(Collections.singletonList(formulaVid), version.get("formulaVidList"));
        assertEquals(Collections.singletonList(gradeVid), version.get("dataGradeVidList"));
        String versionNo = (String) version.get("calVersionNo");
        assertEquals(2, EntityStore.select("hsas_calversion", new QFilter[] {new QFilter("calversionno", "=", versionNo)}).size());

        // Once the task carries that version number and nothing has changed, the run reuses the
        // number and asks nothing.
        CalFixture.update("hsas_calpayrolltask", taskId, "calversionno", versionNo);
        Map<String, Object> same = new HashMap<>();
        assertNull(CalHelper.initCalFormulaGradeInfo(task, same));
        assertEquals(versionNo, ((Map<String, Object>) same.get("formula_grade_verion")).get("calVersionNo"));

        // A newer formula version that still starts before the period makes the check return a
        // question naming the new version. It also stores a cache key and keeps the previous
        // snapshot under the "old" key.
        CalFixture.save("hsas_formula", "boid", formulaId, "name", "基本工资公式（新）", "iscurrentversion", "0",
                "bsed", CalFixture.date("2025-06-01"), "dependondatagrade", "G1");
        Map<String, Object> changed = new HashMap<>();
        assertEquals("有如下计算元素产生新版本，是否应用新版本参与计算。计算公式：基本工资公式（新）",
                CalHelper.initCalFormulaGradeInfo(task, changed));
        assertTrue(changed.containsKey("formula_grade_cachekey"));
        assertEquals(versionNo, ((Map<String, Object>) changed.get("formula_grade_verionold")).get("calVersionNo"));
    }

    // A run of the task's persons is saved and handed to the engine; the refusal is recorded when the engine refuses it.
    @Test
    void startCalSavesTheRunAndRevertsWhenTheEngineFails() throws Exception {
        // The unCal person is calculated; the audited one is dropped from the run and from the
        // task's person list.
        long uncal = CalFixture.person(taskId, 9001L, CalStateEnum.UNCAL.getCode());
        long audited = CalFixture.person(taskId, 9002L, CalStateEnum.AUDIT.getCode());
        Map<String, Object> versionData = new HashMap<>();
        versionData.put("calVersionNo", "V9");
        CalPayRollTask task = vo(new ArrayList<>(Arrays.asList(uncal, audited)), "cal");
        task.setHandleProration("0");
        // The calculate operation holds the task's calculation lock; the run releases it.
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(taskId), "cal");

        Map<String, Object> result = CalHelper.startCal(task, versionData, allModes(), false, "B1", "u1", true);

        long recordId = (Long) result.get("calRecordId");
        assertEquals(1, result.get("calCount"));
        assertEquals(Boolean.FALSE, result.get("isFinish"));
        assertEquals("一月工资", result.get("calTaskName"));
        assertEquals(Collections.singletonList(uncal), task.getCalPersons());
        // The person is set to calculating. The record takes optype "1", the version number from
        // versionData and the item count from the operation map, and the task's version number is
        // updated to match.
        assertEquals(CalStateEnum.CALING.getCode(), CalFixture.status(uncal));
        DynamicObject record = CalFixture.load("hsas_calrecord", recordId);
        assertEquals("1", record.getString("optype"));
        assertEquals("V9", record.getString("calversionno"));
        assertEquals(3, record.getInt("salaryitemcount"));
        assertEquals("V9", CalFixture.load("hsas_calpayrolltask", taskId).getString("calversionno"));
        assertEquals(1, EntityStore.select("hsas_calbatch", null).size());
        // The run's cache region, keyed by record id, stores false for resetProration because
        // handleProration is "0". It also keeps the person's previous status "1".
        ISWCAppCache cache = SWCAppCache.get("SWC_CAL_" + recordId);
        assertEquals(Boolean.FALSE, cache.get("resetProration", Boolean.class));
        assertEquals("1", cache.get("oldCalStatusMap", Map.class).get(String.valueOf(uncal)));
        assertNull(PayrollTaskHelper.getExsitCalPayRollTaskMutex("hsas_calpayrolltask", String.valueOf(taskId), "x"));

        // calType "bogus" makes the engine refuse, and the person returns to unCal. A type-"1"
        // failed detail keeps the engine message, the record gets status "2" and a fail count of
        // 1, and the progress cache shows the same count. The stored old statuses are removed.
        long second = CalFixture.person(taskId, 9003L, CalStateEnum.UNCAL.getCode());
        Map<String, Object> failed = CalHelper.startCal(vo(new ArrayList<>(Collections.singletonList(second)), "bogus"),
                versionData, allModes(), false, "B2", null);
        long failedRecord = (Long) failed.get("calRecordId");
        assertEquals(CalStateEnum.UNCAL.getCode(), CalFixture.status(second));
        DynamicObject detail = EntityStore.select("hsas_caldetail", new QFilter[] {new QFilter("record", "=", failedRecord)}).get(0);
        assertEquals("unknown type: bogus", detail.getString("failmsg"));
        assertEquals("1", detail.getString("failtype"));
        assertEquals("2", CalFixture.load("hsas_calrecord", failedRecord).getString("calstatus"));
        assertEquals(1, CalFixture.load("hsas_calrecord", failedRecord).getInt("failcount"));
        assertEquals(1, SWCAppCache.get("CACHE_SWC_CAL_PROGRESS_KEY_" + failedRecord)
                .get("calrecord_progress_" + failedRecord, Map.class).get("failcount"));
        assertNull(SWCAppCache.get("SWC_CAL_" + failedRecord).get("oldCalStatusMap", Map.class));
    }

    // The message is cut to 900 characters; a missing record is only logged.
    @Test
    void handExceptionDataCutsMessageAndToleratesMissingRecord() {
        // The person is calculating and the map holds an earlier status, which the handler
        // restores; the record id is fresh, so no record exists for it.
        long person = CalFixture.person(taskId, 9001L, CalStateEnum.CALING.getCode());
        Map<String, String> old = Collections.singletonMap(String.valueOf(person), CalStateEnum.ALL_CALED.getCode());
        char[] text = new char[1000];
        Arrays.fill(text, 'x');

        CalHelper.handExceptionData(SWCAppCache.get("SWC_CAL_x"), Collections.singletonList(person),
                EntityStore.nextId(), old, new String(text), taskId);

        // A 1000-character message is stored cut to 900, and the missing record raises nothing.
        assertEquals(CalStateEnum.ALL_CALED.getCode(), CalFixture.status(person));
        assertEquals(900, EntityStore.select("hsas_caldetail", null).get(0).getString("failmsg").length());
    }

    /**
     * Builds the chain person index, hr person, employee, salary file, calculation person, and
     * returns the calculation person id. Pay status "1" or "0" steers the licence check below.
     */
    private long personWithFile(String payStatus, long personIndexId, String name) {
        long hrId = CalFixture.save("hsas_personhr", "personindexid", personIndexId).getLong("id");
        long employee = CalFixture.save("hsas_employee", "showname", name, "empnumber", "E" + hrId).getLong("id");
        long file = CalFixture.save("hsas_salaryfile", "person", CalFixture.ref("hsas_personhr", hrId),
                "paystatus", payStatus, "employee", CalFixture.ref("hsas_employee", employee)).getLong("id");
        return CalFixture.save("hsas_calperson", "caltask", taskId, "salaryfile", CalFixture.ref("hsas_salaryfile", file),
                "calstatus", CalStateEnum.UNCAL.getCode()).getLong("id");
    }

    // The licence check always refuses: persons without licence are named, otherwise the verify refuses.
    @Test
    void checkCertIsRefused() {
        long zhang = personWithFile("1", 7001L, "张三");
        CalPayRollTask task = vo(Collections.singletonList(zhang), "cal");

        // One paid person gives msgType "1" and a message that starts with the count. The message
        // names each person by show name, with the employee number in full-width brackets.
        Map<String, Object> one = CalHelper.checkCert(Collections.singletonList(zhang), Collections.singletonList(task));
        assertEquals(Boolean.FALSE, one.get("success"));
        assertEquals("1", one.get("msgType"));
        assertTrue(((String) one.get("msg")).startsWith("1人 薪酬核算许可校验异常"));
        assertTrue(((String) one.get("msg")).contains("张三（E"));

        long li = personWithFile("1", 7002L, "李四");
        // Two such persons switch the message type to "3".
        assertEquals("3", CalHelper.checkCert(Arrays.asList(zhang, li), Collections.singletonList(task)).get("msgType"));

        // A person with pay status "0" is not named, and the refusal asks to be shown on the
        // current view; an empty person list also fails.
        long notPaid = personWithFile("0", 7003L, "王五");
        Map<String, Object> verified = CalHelper.checkCert(Collections.singletonList(notPaid), Collections.singletonList(task));
        assertEquals(Boolean.FALSE, verified.get("success"));
        assertEquals("许可校验未通过，无可用许可。", verified.get("msg"));
        assertEquals(Boolean.TRUE, verified.get("isCurrentView"));
        assertEquals(Boolean.FALSE, CalHelper.checkCert(new ArrayList<>(), Collections.singletonList(task)).get("success"));

        Map<Long, Long> fileToIndex = new HashMap<>();
        Map<Long, Long> personToFile = new HashMap<>();
        // twin shares person index 7001 with zhang. The map keeps the first person listed for that
        // index, and personToFile is filled only for ids in the last argument.
        long twin = personWithFile("1", 7001L, "张三");
        Map<Long, DynamicObject> byIndex = CalHelper.collectPersonInfoMap(Arrays.asList(zhang, twin), fileToIndex,
                personToFile, Collections.singletonList(twin));
        assertEquals(zhang, byIndex.get(7001L).getLong("id"));
        assertEquals(Collections.singleton(twin), personToFile.keySet());

        // FORBIDDEN ranks above WARNING, and an empty level ranks below WARNING. NORMAL compared
        // with an unknown level gives 1.
        assertTrue(CalHelper.compareInfoLevel("FORBIDDEN", "WARNING") > 0);
        assertEquals(-1, CalHelper.compareInfoLevel("", "WARNING"));
        assertEquals(1, CalHelper.compareInfoLevel("NORMAL", "bogus"));
    }

    // The refusal is shown on the current view; other prompts on the parent view.
    @Test
    void handlePromptsShowsTheLicenceNotice() {
        long person = personWithFile("0", 7004L, "赵六");
        Map<String, Object> refusal = CalHelper.checkCert(Collections.singletonList(person),
                Collections.singletonList(vo(Collections.singletonList(person), "cal")));
        FormView parent = new FormView("parent");
        FormView view = new FormView("child", parent);

        // The refusal opens a notice on the child view, with type ENCODE and its own title.
        CalHelper.handlePrompts(refusal, view);
        FormShowParameter notice = view.getShownForms().get(0);
        assertEquals("ENCODE", notice.getCustomParam("noticeType"));
        assertEquals("许可占用数量超出上限", notice.getCustomParam("title"));

        // With isCurrentView false and msgType "2", the notice opens on the parent with type
        // EXCEED, and the child sends its actions to the parent.
        Map<String, Object> warning = new HashMap<>();
        warning.put("msg", "即将超出");
        warning.put("isCurrentView", Boolean.FALSE);
        warning.put("msgType", "2");
        CalHelper.handlePrompts(warning, view);
        assertEquals("EXCEED", parent.getShownForms().get(0).getCustomParam("noticeType"));
        assertEquals(Collections.singletonList(parent), view.getSentActions());

        // An empty result opens nothing, so the child still holds only the first notice.
        CalHelper.handlePrompts(new HashMap<>(), view);
        assertEquals(1, view.getShownForms().size());
    }

    // Persons that may be calculated, counted by status group.
    @Test
    void selectAndCountCalculablePersons() {
        // Five persons: unCal, tax-error, all-calculated, audited, and unCal but on hold with
        // status "4".
        long uncal = CalFixture.person(taskId, 1L, CalStateEnum.UNCAL.getCode());
        long error = CalFixture.person(taskId, 2L, CalStateEnum.TAXCAL_ERROR.getCode());
        long caled = CalFixture.person(taskId, 3L, CalStateEnum.ALL_CALED.getCode());
        CalFixture.person(taskId, 4L, CalStateEnum.AUDIT.getCode());
        long stopped = CalFixture.person(taskId, 5L, CalStateEnum.UNCAL.getCode());
        CalFixture.update("hsas_calperson", stopped, "onholdstatus", "4");

        // With no person list and no filter, the audited and on-hold persons are left out and the
        // others come back in creation order.
        List<Long> ids = CalHelper.getCalPersonData(null, taskId, null).stream().map(p -> p.getLong("id"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList(uncal, error, caled), ids);
        // A person list or an extra filter narrows the result; the filter on the on-hold person
        // matches nothing because that person is already excluded.
        assertEquals(1, CalHelper.getCalPersonData(Collections.singletonList(error), taskId, null).size());
        assertEquals(0, CalHelper.getCalPersonData(null, taskId, new QFilter("id", "=", stopped)).size());

        Map<String, String> counts = new HashMap<>();
        // Counts are strings per status group, with "0" for a group that has no person.
        CalHelper.groupByCalStatusForCalPerson(CalHelper.getCalPersonData(null, taskId, null), counts);
        assertEquals("1", counts.get("uncalstate"));
        assertEquals("1", counts.get("errorstate"));
        assertEquals("1", counts.get("caledstate"));
        assertEquals("0", counts.get("partialcaledstate"));

        // For calculate, only the unCal and all-calculated persons come back, not the tax-error
        // one; cancel returns only the all-calculated one. With "1" and a null list, nothing is
        // returned.
        assertEquals(Arrays.asList(uncal, caled), CalPayRollTaskCalHelper.filterCalData(taskId,
                CalPersonOperationEnum.OP_CAL, "0", new ArrayList<>()));
        assertEquals(Collections.singletonList(caled), CalPayRollTaskCalHelper.filterCalData(taskId,
                CalPersonOperationEnum.CANCEL_CAL, "0", new ArrayList<>()));
        assertEquals(0, CalPayRollTaskCalHelper.filterCalData(taskId, CalPersonOperationEnum.OP_CAL, "1", null).size());
        // The total counts all five persons, the audited and on-hold ones included.
        assertEquals(5, CalPayRollTaskCalHelper.getCalPersonCount(taskId));
    }

    // Record ids, report numbers and the finished-person counter of a check run.
    @Test
    void runUtilities() {
        // Each call gives a new record id, and a report number is fourteen digits.
        assertNotEquals(CalHelper.getCalRecordPkId(), CalHelper.getCalRecordPkId());
        assertTrue(CalHelper.getReportNum().matches("\\d{14}"));
        String uuid = "u" + EntityStore.nextId();
        // Counts add up per uuid under the current user's region, so 30 + 20 = 50. A null uuid
        // raises nothing and leaves that count alone.
        CalHelper.cacheFinishPerson(uuid, 30);
        CalHelper.cacheFinishPerson(uuid, 20);
        CalHelper.cacheFinishPerson(null, 5);
        assertEquals(50, SWCAppCache.get("SWC_CALCHECK_" + CalFixture.USER).get("finish_cal_check_" + uuid, Integer.class));
    }
}
