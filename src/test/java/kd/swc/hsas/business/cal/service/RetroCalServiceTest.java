/*
 * Checks RetroCalService against a store that is reset before every test. Each test seeds rows
 * with save, calls one service method, and reads the result back through TestStore.load or
 * EntityStore.select. The helpers records and sceneEntry reach into calculation-time records,
 * which hold one sceneentity row per payroll scene, to find the audit and current periods. The
 * tests cover the audit and unaudit period moves, the retro start date, abandoning events, event
 * and task look-ups, rounded retro detail, task deletion, and a few number-to-id queries.
 */
package kd.swc.hsas.business.cal.service;

import static kd.swc.hsas.business.RetroFixture.d;
import static kd.swc.hsas.business.RetroFixture.row;
import static kd.swc.hsas.business.RetroFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.util.Pair;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsas.business.cal.entity.AbandonRetroEventRequest;

/** Calculation-time records, abandoning, look-ups and small queries of the retro service. */
class RetroCalServiceTest {

    /**
     * JUnit 5 creates a new test instance for each test method by default, so every test gets its
     * own service object.
     */
    private final RetroCalService svc = new RetroCalService();

    @BeforeEach
    void setUp() {
        // Every test relies on starting from an empty store, for example when it asserts that a
        // salary file has exactly one record.
        TestStore.reset();
    }

    private static long save(String entity, Object... keyValues) {
        // Returns the generated id of the saved row, which the tests use as a foreign key when
        // seeding the rows that follow.
        return TestStore.save(entity, keyValues).getLong("id");
    }

    private static List<DynamicObject> records(long fileId) {
        // Returns every calculation-time record of one salary file. Tests check the size to prove
        // that no duplicate record was created, then read get(0).
        return EntityStore.select("hsas_caltimerecord", new QFilter[] {new QFilter("salaryfile", "=", fileId)});
    }

    /**
     * Scans the record's scene rows and returns the first one whose payroll scene matches, or null
     * when the scene has no row.
     */
    private static DynamicObject sceneEntry(DynamicObject record, long sceneId) {
        for (DynamicObject entry : record.getDynamicObjectCollection("sceneentity")) {
            if (entry.getLong("payrollscene") == sceneId) {
                return entry;
            }
        }
        return null;
    }

    @Test
    void auditMovesTheScenePeriodForwardAndCreatesMissingRecordsAndUnAuditMovesItBack() {
        // Three monthly periods. The audit call is given feb, but s1 has audited ("7") persons in
        // the jan and mar tasks, so the case shows which period the entry ends on.
        long jan = save("hsbs_calperiod", "startdate", d("2024-01-01"), "enddate", d("2024-01-31"));
        long feb = save("hsbs_calperiod", "startdate", d("2024-02-01"), "enddate", d("2024-02-29"));
        long mar = save("hsbs_calperiod", "startdate", d("2024-03-01"), "enddate", d("2024-03-31"));
        long scene = save("hsas_payrollscene", "name", "A");
        // s1 has an entry for the scene; s2 has a record, but only for scene 999; s3 has no record
        // at all; s4 has a record with no scene rows.
        long s1 = 1L;
        long s2 = 2L;
        long s3 = 3L;
        long s4 = 4L;
        long r1 = save("hsas_caltimerecord", "salaryfile", s1,
                "sceneentity", rows(row("payrollscene", scene, "auditperiod", jan, "curcalperiod", feb)));
        save("hsas_caltimerecord", "salaryfile", s2, "sceneentity", rows(row("payrollscene", 999L, "auditperiod", jan)));
        save("hsas_caltimerecord", "salaryfile", s4, "retrostartdate", d("2024-01-01"));
        for (long period : new long[] {jan, mar}) {
            long task = save("hsas_calpayrolltask", "payrollscene", scene, "tasktype", "0", "period", period);
            save("hsas_calperson", "salaryfile", s1, "calstatus", "7", "caltask", task);
        }
        // The list is wrapped in an ArrayList because the service removes ids from it. Afterwards
        // only s3, the file whose record had to be created, is left.
        List<Long> ids = new ArrayList<>(Arrays.asList(s1, s2, s3, s4));
        svc.updateSalaryFileCalTimeRecordForAudit(ids, scene, feb, "1");

        DynamicObject entry = sceneEntry(TestStore.load("hsas_caltimerecord", r1), scene);
        // s1 ends on mar, the newer of its two audited task periods, rather than on the feb that
        // was passed, and its current calculation period is cleared.
        assertEquals(mar, entry.getLong("auditperiod"));
        assertNull(entry.get("curcalperiod"));
        DynamicObject record2 = records(s2).get(0);
        // s2 keeps its scene 999 row and gains a second row for this scene, so the size goes from
        // 1 to 2.
        assertEquals(2, record2.getDynamicObjectCollection("sceneentity").size());
        assertEquals(feb, sceneEntry(record2, scene).getLong("auditperiod"));
        // A record created for a file that had none is audited ("C"), enabled ("1") and owned by
        // the current test user.
        DynamicObject created = records(s3).get(0);
        assertEquals("C", created.getString("status"));
        assertEquals("1", created.getString("enable"));
        assertEquals(TestStore.USER_ID, created.getLong("creator"));
        assertEquals(feb, sceneEntry(created, scene).getLong("auditperiod"));
        // s4's existing record is reused rather than duplicated, and it only gains the scene row.
        assertEquals(1, records(s4).size());
        assertEquals(feb, sceneEntry(records(s4).get(0), scene).getLong("auditperiod"));
        assertEquals(Collections.singletonList(s3), ids);

        // Type "2" reverses the audit: with mar passed, s1's audit period steps back to jan and
        // its current period becomes mar. No second record is created for s3.
        svc.updateSalaryFileCalTimeRecordForAudit(new ArrayList<>(Collections.singletonList(s1)), scene, mar, "2");
        entry = sceneEntry(TestStore.load("hsas_caltimerecord", r1), scene);
        assertEquals(jan, entry.getLong("auditperiod"));
        assertEquals(mar, entry.getLong("curcalperiod"));
        assertEquals(1, records(s3).size());
    }

    @Test
    void anAuditUpdateFailureIsRolledBackAndOnlyLogged() {
        long scene = save("hsas_payrollscene", "name", "A");
        // Two rows for the same scene in one record are what make this update fail.
        save("hsas_caltimerecord", "salaryfile", 1L,
                "sceneentity", rows(row("payrollscene", scene), row("payrollscene", scene)));
        // The call does not throw. Nothing is created for file 2, and file 1's first scene row
        // keeps a null audit period, so the whole update is undone.
        svc.updateSalaryFileCalTimeRecordForAudit(new ArrayList<>(Arrays.asList(1L, 2L)), scene, 5L, "1");
        assertTrue(records(2L).isEmpty());
        assertNull(records(1L).get(0).getDynamicObjectCollection("sceneentity").get(0).get("auditperiod"));
        // Called with 0 as its first argument, the look-up returns the period it was given, 5.
        assertEquals(5L, svc.getLastAuditPeriod(0L, 5L).longValue());
    }

    @Test
    void retroStartDatesAreSetWhereMissingAndNeverOverwritten() {
        // File 1 has no record, file 2 has a record without a date, and file 3 already has a date
        // in 2020.
        long empty = save("hsas_caltimerecord", "salaryfile", 2L);
        long dated = save("hsas_caltimerecord", "salaryfile", 3L, "retrostartdate", d("2020-01-01"));
        Map<Long, Date> firstBsed = new HashMap<>();
        firstBsed.put(1L, d("2023-01-01"));
        firstBsed.put(2L, d("2023-02-01"));
        firstBsed.put(3L, d("2023-03-01"));
        svc.checkAndSetSalaryFileRetroDate(firstBsed);

        // A record missing for a key of the map is created with that date, audited status and the
        // current user as modifier.
        DynamicObject created = records(1L).get(0);
        assertEquals(d("2023-01-01"), created.getDate("retrostartdate"));
        assertEquals("C", created.getString("status"));
        assertEquals(TestStore.USER_ID, created.getLong("modifier"));
        assertEquals(d("2023-02-01"), TestStore.load("hsas_caltimerecord", empty).getDate("retrostartdate"));
        // An existing start date is kept even though the map offers a later one.
        assertEquals(d("2020-01-01"), TestStore.load("hsas_caltimerecord", dated).getDate("retrostartdate"));
    }

    @Test
    void abandoningMarksEventsByIdOrBySalaryFileAndBadParametersGetMessages() {
        // e1 is abandoned by id even though its refstatus is "2". e2 and e3 share salary file 2,
        // and e4 on file 3 is the control that must stay "1".
        long e1 = save("hsas_retroevent", "salaryfile", 1L, "eventstatus", "1", "refstatus", "2");
        long e2 = save("hsas_retroevent", "salaryfile", 2L, "eventstatus", "1");
        long e3 = save("hsas_retroevent", "salaryfile", 2L, "eventstatus", "1");
        long e4 = save("hsas_retroevent", "salaryfile", 3L, "eventstatus", "1");
        AbandonRetroEventRequest byId = new AbandonRetroEventRequest();
        byId.setType("1");
        byId.setRetroEventIdList(Collections.singletonList(e1));
        svc.abandonRetroEvent(byId);
        AbandonRetroEventRequest byFile = new AbandonRetroEventRequest();
        byFile.setType("2");
        // Type "2" abandons by salary file. File 9 has no events and is passed over without error.
        byFile.setSalaryFileIdList(Arrays.asList(2L, 9L));
        svc.abandonRetroEvent(byFile);
        for (long id : new long[] {e1, e2, e3}) {
            assertEquals("2", TestStore.load("hsas_retroevent", id).getString("eventstatus"));
        }
        assertEquals("1", TestStore.load("hsas_retroevent", e4).getString("eventstatus"));

        Map<String, Object> param = new HashMap<>();
        // An empty map and a map with only the type return the same message. Once the id list is
        // present, the result is the empty string.
        assertEquals("必填数据存在空值，请重新填写。", svc.checkAbandonRetroEventParamEmpty(param));
        param.put("type", "1");
        assertEquals("必填数据存在空值，请重新填写。", svc.checkAbandonRetroEventParamEmpty(param));
        param.put("retroEventIdList", Collections.singletonList(e1));
        assertEquals("", svc.checkAbandonRetroEventParamEmpty(param));
        // The type is checked by value: an Integer 3 is neither "1" nor "2" and gets the
        // illegal-type message.
        param.put("type", 3);
        assertEquals("参数“type”值非法，请重新填写。", svc.checkAbandonRetroEventParamEmpty(param));
    }

    @Test
    void eventLookupsReportExistenceReferencesAndTaskEvents() {
        long task = save("hsas_calpayrolltask", "number", "T-01");
        long referenced = save("hsas_retroevent", "eventsource", "1", "refstatus", "2");
        long free = save("hsas_retroevent", "eventsource", "2", "refstatus", "1");
        // The link row ties task and salary file 5 to the referenced event. Its mulretroevent rows
        // hold the loaded event object under fbasedataid.
        save("hsas_eventtaskref", "curtask", task, "salaryfile", 5L, "mulretroevent",
                rows(row("fbasedataid", TestStore.load("hsas_retroevent", referenced))));

        assertTrue(svc.checkRetroEventExist(referenced));
        assertFalse(svc.checkRetroEventExist(424242L));
        // The info map returns eventsource and refstatus as strings. refTask is the number of the
        // linking task, and that key is absent for an event no link row points to.
        Map<String, String> info = svc.getRetroEventRefInfo(referenced);
        assertEquals("1", info.get("eventSource"));
        assertEquals("2", info.get("refStatus"));
        assertEquals("T-01", info.get("refTask"));
        assertFalse(svc.getRetroEventRefInfo(free).containsKey("refTask"));
        // Events are found per task and salary file pair, so file 6 on the same task gets an empty
        // list.
        assertEquals(Collections.singletonList(referenced), svc.getTaskFileRetroEvent(task, 5L));
        assertTrue(svc.getTaskFileRetroEvent(task, 6L).isEmpty());
    }

    @Test
    void retroDetailIsOrderedByPeriodAndRoundedByItemTypeAndPrecision() {
        // numItem takes its scale, 2, from its own precision row. amountItem has none and takes
        // amtprecision 1 from the currency of the current task's payroll group.
        long numType = save("hsbs_datatype", "enable", "1", "status", "C", "showtype", "num");
        long amountType = save("hsbs_datatype", "enable", "1", "status", "C", "showtype", "amount");
        long precision = save("hsbs_dataprecision", "enable", "1", "scale", 2);
        long numItem = save("hsbs_salaryitem", "datatype", numType, "dataround", 1020L, "dataprecision", precision);
        long amountItem = save("hsbs_salaryitem", "datatype", amountType);
        long currency = save("bd_currency", "amtprecision", 1);
        long group = save("hsas_payrollgrpv", "currency", currency);
        long curTask = save("hsas_calpayrolltask", "payrollgroupv", group);
        long aprTask = save("hsas_calpayrolltask", "period", save("hsbs_calperiod", "startdate", d("2024-04-01")));
        long marTask = save("hsas_calpayrolltask", "period", save("hsbs_calperiod", "startdate", d("2024-03-01")));
        long srcTask = save("hsas_calpayrolltask", "name", "src");
        long aprPerson = save("hsas_calperson", "caltask", aprTask);
        long marPerson = save("hsas_calperson", "caltask", marTask);
        long srcApr = save("hsas_calperson", "caltask", srcTask);
        long srcMar = save("hsas_calperson", "caltask", srcTask);
        long curPerson = 77L;
        // The April pair is saved first, but the detail must list the March person first, ordered
        // by the start date of the retro task's period.
        for (long[] pair : new long[][] {{srcApr, aprPerson}, {srcMar, marPerson}}) {
            save("hsas_retroresult", "curtask", curTask, "curpersonid", curPerson, "srcpersonid", pair[0],
                    "retropersonid", pair[1], "retroresultent", rows(
                            row("item", numItem, "srcitem", 501L, "retroreason", 9L, "srccalvalue",
                                    new BigDecimal("10.005"), "retrocalvalue", new BigDecimal("12.345"),
                                    "diffvalue", new BigDecimal("2.349")),
                            row("item", amountItem, "srcitem", 502L, "diffvalue", BigDecimal.ONE)));
        }

        // Rows are filtered by current task, current person and item. salaryitem carries the row's
        // srcitem (501), not the item id that was queried.
        List<Map<String, Object>> detail = svc.getRetroEntryDetail(curTask, curPerson, numItem);
        assertEquals(2, detail.size());
        assertEquals(marPerson, detail.get(0).get("retropersonid"));
        assertEquals(marTask, detail.get(0).get("retrotask"));
        assertEquals(srcTask, detail.get(0).get("srctask"));
        assertEquals(srcMar, detail.get(0).get("srcpersonid"));
        assertEquals(501L, detail.get(0).get("salaryitem"));
        assertEquals(9L, detail.get(0).get("retroreason"));
        // The values are cut to two places, not rounded half up: 12.345 gives "12.34", 10.005
        // gives "10.00" and 2.349 gives "2.34". All are returned as strings.
        assertEquals("12.34", detail.get(0).get("retrocalvalue"));
        assertEquals("10.00", detail.get(0).get("srccalvalue"));
        assertEquals("2.34", detail.get(0).get("diffvalue"));
        assertEquals(aprPerson, detail.get(1).get("retropersonid"));
        // The amount item's diff of 1 is formatted with the currency precision 1, giving "1.0".
        assertEquals("1.0", svc.getRetroEntryDetail(curTask, curPerson, amountItem).get(0).get("diffvalue"));
        assertTrue(svc.getRetroEntryDetail(curTask, 78L, numItem).isEmpty());
    }

    @Test
    void retroConfigInUseCountsOnlyAuditedEnabledGroups() {
        long cfg = save("hsas_retrocfg", "name", "cfg");
        // A group in status "A" does not count as a reference, even when enabled. Only the group
        // saved in status "C" afterwards makes the check true.
        save("hsas_payrollgrp", "retrocfg", cfg, "status", "A", "enable", "1");
        assertFalse(svc.checkRetroCfgRefed(cfg));
        save("hsas_payrollgrp", "retrocfg", cfg, "status", "C", "enable", "1");
        assertTrue(svc.checkRetroCfgRefed(cfg));
    }

    @Test
    void retroDateGoesBackPeriodsAndStopsAtTheOldest() throws Exception {
        long p1 = save("hsbs_calperiod", "startdate", d("2024-01-01"), "enddate", d("2024-01-31"));
        long p2 = save("hsbs_calperiod", "startdate", d("2024-02-01"), "enddate", d("2024-02-29"));
        long p3 = save("hsbs_calperiod", "startdate", d("2024-03-01"), "enddate", d("2024-03-31"));
        // The period type lists the three periods as entry rows whose ids point at the periods.
        long type = save("hsbs_calperiodtype", "entryentity", rows(row("id", p1), row("id", p2), row("id", p3)));
        // One period back from the period starting 2024-03-01 is February, so its start date is
        // returned.
        assertEquals(d("2024-02-01"), svc.assembleRetroDate(type, d("2024-03-01"), 1));
        // Asking for five periods back runs past the list and stops at the oldest start,
        // 2024-01-01. A period type id that is not found gives null.
        assertEquals(d("2024-01-01"), svc.assembleRetroDate(type, d("2024-03-01"), 5));
        assertNull(svc.assembleRetroDate(424242L, d("2024-03-01"), 1));
    }

    @Test
    void deletingRetroTasksRemovesTheLinkedTasksAndTheLinks() {
        long cur = save("hsas_calpayrolltask", "name", "cur");
        long retro = save("hsas_calpayrolltask", "name", "retro", "isretrotask", "1");
        long kept = save("hsas_calpayrolltask", "name", "kept");
        // Only cur is linked to a retro task. kept has no link and must survive the deletion.
        save("hsas_retrotaskref", "curtask", cur, "retrotask", retro);
        svc.deleteRetroCalTask(Collections.singletonList(cur));
        assertNull(TestStore.load("hsas_calpayrolltask", retro));
        assertTrue(EntityStore.select("hsas_retrotaskref", null).isEmpty());
        // The retro task and the link are gone, while cur and kept remain, leaving 2 tasks.
        assertEquals(2, EntityStore.select("hsas_calpayrolltask", null).size());
        // Deleting for a task without links must complete without throwing.
        svc.deleteRetroCalTask(Collections.singletonList(kept));
    }

    @Test
    void onlyATaskMarkedOneIsARetroTask() {
        // Only the value "1" marks a retro task. "0" and an id that is not in the store both give
        // false.
        assertTrue(svc.checkTaskIsRetroType(save("hsas_calpayrolltask", "isretrotask", "1")));
        assertFalse(svc.checkTaskIsRetroType(save("hsas_calpayrolltask", "isretrotask", "0")));
        assertFalse(svc.checkTaskIsRetroType(424242L));
    }

    @Test
    void personsAreGroupedByTask() {
        long p1 = save("hsas_calperson", "caltask", 10L);
        long p2 = save("hsas_calperson", "caltask", 10L);
        long p3 = save("hsas_calperson", "caltask", 11L);
        // Persons are listed per task in the order they were saved. Task 12 has no persons and
        // gets no key at all, rather than an empty list.
        Map<Long, List<Long>> map = svc.getTaskPersonMap(Arrays.asList(10L, 11L, 12L));
        assertEquals(Arrays.asList(p1, p2), map.get(10L));
        assertEquals(Collections.singletonList(p3), map.get(11L));
        assertFalse(map.containsKey(12L));
    }

    @Test
    void nonRecurringBusinessDataIsReadByRecord() {
        long reason = save("hsas_retroreason", "name", "r");
        // listenoptype is a comma-wrapped string and is compared as stored.
        long item = save("hsbs_bizitem", "ischangelisten", true, "listenoptype", ",2,", "consumetasktype", "1",
                "retroreason", reason);
        save("hsas_nonrecurbizdata", "bizdatarecord", 31L, "bizitem", item, "usagecount", 2, "salaryfile", 5L,
                "bsed", d("2024-01-01"));
        save("hsas_nonrecurbizdata", "bizdatarecord", 32L, "bizitem", item);
        // Only record 31 matches. The returned row exposes bizitem and salaryfile fields through
        // dotted paths, and an unknown record id gives an empty list.
        List<DynamicObject> rows = svc.getBizDataByRecordIdList(Collections.singletonList(31L));
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(reason, row.getLong("bizitem.retroreason.id"));
        assertTrue(row.getBoolean("bizitem.ischangelisten"));
        assertEquals(",2,", row.getString("bizitem.listenoptype"));
        assertEquals(2, row.getInt("usagecount"));
        assertEquals(5L, row.getLong("salaryfile.id"));
        assertTrue(svc.getBizDataByRecordIdList(Collections.singletonList(33L)).isEmpty());
    }

    @Test
    void numbersResolveToCurrentOrgsAndPermittedSalaryItems() {
        long org = save("bos_org", "number", "ORG1");
        save("hsas_salaryfile", "number", "F1", "iscurrentversion", "1", "org", org);
        save("hsas_salaryfile", "number", "F2", "iscurrentversion", "0", "org", org);
        // Only the file with iscurrentversion "1" is resolved. The pair holds the org id and the
        // org number.
        Map<String, Pair<Long, String>> orgs = svc.queryRelatedOrg(Arrays.asList("F1", "F2"), "hsas_salaryfile");
        assertEquals(Collections.singleton("F1"), orgs.keySet());
        assertEquals(org, orgs.get("F1").getKey().longValue());
        assertEquals("ORG1", orgs.get("F1").getValue());

        long type = save("hsbs_datatype", "name", "amount");
        save("hsbs_salaryitem", "number", "SI1", "name", "Base", "datatype", type, "areatype", "1", "country", 86L,
                "createorg", org);
        save("hsbs_salaryitem", "number", "SI2", "name", "Other org", "createorg", 99L);
        // SI2 was created by another org and is left out. The values of the inner map are strings,
        // so the ids are compared through String.valueOf or as digits.
        Map<String, Map<String, String>> items = svc.querySalaryItemByNumber(
                new HashSet<>(Arrays.asList("SI1", "SI2")), org);
        assertEquals(Collections.singleton("SI1"), items.keySet());
        assertEquals("Base", items.get("SI1").get("name"));
        assertEquals(String.valueOf(type), items.get("SI1").get("dataTypeId"));
        assertEquals("86", items.get("SI1").get("countryId"));
    }
}
