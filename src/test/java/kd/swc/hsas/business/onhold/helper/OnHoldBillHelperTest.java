/*
 * Exercises OnHoldBillHelper against the in-memory EntityStore. Each test saves rows with the
 * CalTestData builders, calls helper methods, and then checks the store, the returned maps, the
 * JSON caches or the grid setters. The Scene fixture links several rows: a person, an employee, a
 * current salary file with its position record and payroll group, a calculation rule with a net
 * salary item, a task, a calculation result table and one calculation person. Tests then add more
 * calculation persons, bills and pay details on the same file and task. The store is cleared
 * before every test, and each Scene must be built after that clear so its rows are the only ones
 * present.
 */
package kd.swc.hsas.business.onhold.helper;

import static kd.swc.hsas.business.cal.CalTestData.date;
import static kd.swc.hsas.business.cal.CalTestData.entry;
import static kd.swc.hsas.business.cal.CalTestData.ref;
import static kd.swc.hsas.business.cal.CalTestData.row;
import static kd.swc.hsas.business.cal.CalTestData.save;
import static kd.swc.hsas.business.cal.CalTestData.user;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

class OnHoldBillHelperTest {

    @BeforeEach
    void setUp() {
        // Row counts asserted later, such as the two change records in statusChangeLog, rely on
        // the store starting empty.
        EntityStore.clear();
    }

    /** An employee with a current salary file, and a calculation person of a task whose rule has a net item. */
    static final class Scene {
        /**
         * These rows are kept so tests can read ids and expected values from them, and so
         * calPerson(...) can attach new persons to the same employee, file and task.
         */
        DynamicObject employee;
        DynamicObject file;
        DynamicObject task;
        DynamicObject net;
        DynamicObject currency;
        DynamicObject calPerson;

        Scene() {
            // The name "Li" and number "P01" come back later as salaryPersonName and
            // caltablePersonNo.
            DynamicObject person = save("hrpi_person", "name", "Li", "number", "P01");
            employee = save("hsas_employee", "empnumber", "E01", "person", ref("hrpi_person", person.getLong("id")));
            DynamicObject org = save("bos_org", "name", "Org A");
            // Company 31, position 32 and adminorg 33 are the values expected later as company,
            // position and department, both in the caches and on synced bills.
            DynamicObject posInfo = save("hsas_empposorgrel", "company", ref("bos_org", 31L),
                    "position", ref("hbpm_position", 32L), "adminorg", ref("bos_org", 33L));
            // The cache expects boid 55 as "payrollgroup", and queryPayrollGroupVidById expects
            // sourcevid 56.
            DynamicObject group = save("hsas_payrollgrp", "boid", 55L, "sourcevid", 56L);
            // The id is reserved before saving so that the same value can be stored as both id and
            // boid. updateOnHoldDataBySalaryFileBoId is then given this id.
            long fileId = EntityStore.nextId();
            // The file uses status "C", enable "1" and iscurrentversion true, and its validity
            // runs to 2999, so the lookups treat it as the employee's single current file. Its own
            // adminorg 34 is the value a synced bill takes.
            file = save("hsas_salaryfile", "id", fileId, "boid", fileId, "number", "SF1", "enable", "1", "status", "C",
                    "datastatus", "1", "iscurrentversion", true, "org", ref("bos_org", org.getLong("id")),
                    "adminorg", ref("bos_org", 34L), "payrollgroup", ref("hsas_payrollgrp", group.getLong("id")),
                    "employee", ref("hsas_employee", employee.getLong("id")), "person", ref("hrpi_person", person.getLong("id")),
                    "empposinfo", ref("hsas_empposorgrel", posInfo.getLong("id")), "bsed", date("2024-01-01"),
                    "bsled", date("2999-12-31"), "firstbsed", date("2023-06-01"), "empgroup", ref("hsas_empgroup", 35L));
            // Scale 2 with rounding DOWN truncates the display amount: 8888.456 becomes 8888.45,
            // where half-up rounding would give 8888.46.
            net = save("hsbs_salaryitem", "name", "Net", "dataprecision", save("bd_dataprecision", "scale", 2),
                    "dataround", save("hsbs_dataround", "roundingmode", "DOWN"));
            // queryCalRuleIdRefNetSalaryItemInfoMap finds the net item through this rule and
            // reports it as "<itemId>||Net".
            DynamicObject rule = save("hsas_calrule", "netsalary", ref("hsbs_salaryitem", net.getLong("id")));
            currency = save("bd_currency", "sign", "¥");
            // The currency is reached through the task's payrollgroupv, not through the file's
            // payroll group.
            DynamicObject groupV = save("hsas_payrollgrp", "currency", currency);
            // ENDDATE and payrolldate are read back as caltableEnddate and payrolldate. STARTDATE
            // is compared against hold and release dates.
            task = save("hsas_calpayrolltask", "number", "T1", "calrulev", ref("hsas_calrule", rule.getLong("id")),
                    "payrollgroupv", ref("hsas_payrollgrp", groupV.getLong("id")),
                    "payrollgroup", ref("hsas_payrollgrp", group.getLong("id")), "STARTDATE", date("2024-05-01"),
                    "ENDDATE", date("2024-05-31"), "payrolldate", date("2024-06-05"), "calcount", 1);
            DynamicObject table = row("hsas_caltable");
            // an item whose id is a prefix of the net item's id, listed first
            entry(table, "hsas_caltableentry", "salaryitem", ref("hsbs_salaryitem", net.getLong("id") / 10),
                    "calamountvalue", BigDecimal.ONE);
            // The amount lookup must match the salary item id exactly. With a net id of 123, the
            // decoy above has id 12, whose text "12" is a prefix of "123". A match on the first
            // entry or on a prefix would return 1 instead of the expected 8888.456.
            entry(table, "hsas_caltableentry", "salaryitem", ref("hsbs_salaryitem", net.getLong("id")),
                    "calamountvalue", new BigDecimal("8888.456"));
            // The table is stored only after both entries have been added, so that the saved
            // result contains them.
            EntityStore.save(table);
            // This person has paystatus "0" and a blank hold status, and it is linked to the
            // result table through calresultid. It is the only person that carries a net amount,
            // and in eligibilityLookups it is the only candidate left.
            calPerson = save("hsas_calperson", "employee", ref("hsas_employee", employee.getLong("id")),
                    "org", ref("bos_org", org.getLong("id")), "adminorg", ref("bos_org", 34L),
                    "salaryfile", ref("hsas_salaryfile", fileId), "caltask", ref("hsas_calpayrolltask", task.getLong("id")),
                    "calresultid", table.getLong("id"), "paystatus", "0", "onholdstatus", " ");
        }

        /**
         * Persons made here have no calresultid, org or adminorg. Only their pay and hold status
         * vary while the employee, file and task stay the same.
         */
        DynamicObject calPerson(String payStatus, String onHoldStatus) {
            return save("hsas_calperson", "employee", ref("hsas_employee", employee.getLong("id")),
                    "salaryfile", ref("hsas_salaryfile", file.getLong("id")),
                    "caltask", ref("hsas_calpayrolltask", task.getLong("id")), "paystatus", payStatus,
                    "onholdstatus", onHoldStatus);
        }
    }

    /** Each change becomes one hold-change record; nothing to log saves nothing. */
    @Test
    void statusChangeLog() {
        // beforeStatus is a String, while afterStatus is the char ' '. The stored afterstatus is
        // expected to keep the Character value.
        Map<String, Object> change = new HashMap<>();
        change.put("calPersonId", 5L);
        change.put("calTaskId", 6L);
        change.put("salaryFileId", 7L);
        change.put("beforeStatus", "2");
        change.put("afterStatus", ' ');
        change.put("onHoldType", "2");
        // The same map is passed twice and two records are expected, so no deduplication happens.
        OnHoldBillHelper.addCalPersonOnHoldStatusChangeEvent(Arrays.asList(change, change));
        // A null list and an empty list must both return without saving anything. That is why
        // exactly two records remain.
        OnHoldBillHelper.addCalPersonOnHoldStatusChangeEvent(null);
        OnHoldBillHelper.addCalPersonOnHoldStatusChangeEvent(new ArrayList<>());
        List<DynamicObject> rows = EntityStore.select("hsas_calpersononholdrcd", null);
        assertEquals(2, rows.size());
        assertEquals(' ', rows.get(0).get("afterstatus"));
        assertEquals(7L, rows.get(0).getLong("salaryfile"));
        assertEquals("2", rows.get(0).getString("onholdtype"));
    }

    /** Permitted organisations and data rules are added to the filter. */
    @Test
    void permissionFilter() {
        QFilter all = new QFilter("status", "=", "C");
        // With no permission rows in the store, the filter still matches any org, here org 99.
        OnHoldBillHelper.setAUthQFilter(all, "hsas_salaryfile");
        assertTrue(all.matches(row("hsas_salaryfile", "status", "C", "org", 99L), null));

        // User 1 becomes the current user. It is granted org 10 and a data rule "enable = '1'" for
        // hsas_salaryfile under the given permission item.
        user(1L);
        save("perm_org", "user", 1L, "org", 10L);
        save("perm_datarule", "user", 1L, "entity", "hsas_salaryfile", "permitem", "47150e89000000ac", "rule", "enable = '1'");
        QFilter limited = new QFilter("status", "=", "C");
        OnHoldBillHelper.setAUthQFilter(limited, "hsas_salaryfile");
        // After the call, all three conditions must hold. The second row fails the org limit,
        // since 11 is not 10, and the third fails the data rule, since enable is "0".
        assertTrue(limited.matches(row("hsas_salaryfile", "status", "C", "org", 10L, "enable", "1"), null));
        assertFalse(limited.matches(row("hsas_salaryfile", "status", "C", "org", 11L, "enable", "1"), null));
        assertFalse(limited.matches(row("hsas_salaryfile", "status", "C", "org", 10L, "enable", "0"), null));
    }

    /** An employee's salary files go into the entry-form cache once. */
    @Test
    void salaryFileCache() {
        Scene scene = new Scene();
        String employeeId = scene.employee.getString("id");
        // The result is keyed by the employee id as a String, although a Long is passed in.
        assertEquals("E01", OnHoldBillHelper.queryPersonListByIds(new Object[] {scene.employee.getLong("id")})
                .get(employeeId).getString("empnumber"));
        // Files are grouped by employee id string. The one current file gives a list of size 1.
        Map<String, List<DynamicObject>> files = OnHoldBillHelper.queryPersonRefSalaryListAssembleData(
                Collections.singleton(scene.employee.getLong("id")));
        assertEquals(1, files.get(employeeId).size());

        JSONObject cache = new JSONObject();
        OnHoldBillHelper.saveSalaryCache(cache, files);
        // The same employee is written a second time through saveSalaryDataToCache. The list still
        // holds one line, so a second write does not add a duplicate.
        OnHoldBillHelper.saveSalaryDataToCache(cache, employeeId, files.get(employeeId));
        JSONObject person = cache.getJSONObject(employeeId);
        assertEquals(1, person.getJSONArray("salaryfileList").size());
        JSONObject line = person.getJSONArray("salaryfileList").getJSONObject(0);
        assertEquals(scene.file.getString("id"), line.getString("salaryfile"));
        // "payrollgroup" holds the group's boid 55, not its row id.
        assertEquals("55", line.getString("payrollgroup"));
        // Company and department both come from the position record: company 31, and adminorg 33
        // as department.
        assertEquals("31", line.getString("company"));
        assertEquals("33", line.getString("department"));
        assertEquals("2023-06-01", line.getString("salaryFirstBred"));
        assertEquals("Li", line.getString("salaryPersonName"));
        assertEquals("00", line.getString("salaryfileStatus"));
        // salaryIndex starts at 1 for the first line.
        assertEquals(1, line.getIntValue("salaryIndex"));
        assertEquals(Collections.singletonList(scene.file.getLong("id")), person.getJSONArray("salaryfileIdList"));
        // An unknown employee gives an empty map, not a key with an empty list.
        assertTrue(OnHoldBillHelper.queryPersonRefSalaryListAssembleData(Collections.singleton(-1L)).isEmpty());
    }

    /** An employee's calculation persons with the net amount of their result, held ones left out. */
    @Test
    void calPersonCacheWithNetAmount() {
        Scene scene = new Scene();
        // The first extra person is held: its hold status is "2", and a status-"2" bill points at
        // it. The second is paid, with paystatus "2". Both are expected to be missing from the
        // cache.
        DynamicObject held = scene.calPerson("0", "2");
        scene.calPerson("2", " ");
        save("hsas_onholdbill", "person", ref("hsas_employee", scene.employee.getLong("id")), "status", "2",
                "caltableid", held.getLong("id"));
        JSONObject cache = new JSONObject();
        OnHoldBillHelper.saveCaltableCache(Collections.singleton(scene.employee.getLong("id")), cache);

        JSONObject person = cache.getJSONObject(scene.employee.getString("id"));
        assertEquals(1, person.getJSONArray("caltableList").size());
        JSONObject line = person.getJSONArray("caltableList").getJSONObject(0);
        assertEquals(scene.calPerson.getString("id"), line.getString("caltable"));
        // The payout item must be the net item, not the decoy entry listed before it.
        assertEquals(scene.net.getString("id"), line.getString("payoutitem"));
        // The cache keeps the raw three-decimal amount, whereas the grid text is truncated to two
        // places.
        assertEquals("8888.456", line.getString("caltablecalamount"));
        assertEquals(scene.currency.getString("id"), line.getString("caltablecalcurrency"));
        assertEquals("¥", line.getString("caltablecalcurrencySign"));
        assertEquals("Org A", line.getString("caltableorgname"));
        assertEquals("32", line.getString("position"));
        // The end date comes from the task's ENDDATE, and the person number from the person row.
        assertEquals(date("2024-05-31"), line.getDate("caltableEnddate"));
        assertEquals("P01", line.getString("caltablePersonNo"));
        assertEquals(1, line.getIntValue("caltableIndex"));
        assertNull(line.get("caltableoriamount"));

        Map<String, String> ruleMap = OnHoldBillHelper.queryCalRuleIdRefNetSalaryItemInfoMap(
                Collections.singleton(scene.task.getLong("calrulev.id")));
        // The map is keyed by the rule id as a String, and its value joins the item id and name
        // with "||".
        assertEquals(scene.net.getString("id") + "||Net", ruleMap.get(scene.task.getString("calrulev.id")));
        // A null task gives an empty result, and so does an id of -1 given with the task.
        assertTrue(OnHoldBillHelper.getNetSalaryAmountInfo(1L, ruleMap, null, scene.currency).isEmpty());
        assertTrue(OnHoldBillHelper.getNetSalaryAmountInfo(-1L, ruleMap, scene.task, scene.currency).isEmpty());
    }

    /** Grid rows of calculation persons with the display amount at the net item's precision and rounding. */
    @Test
    void calPersonGridRows() {
        Scene scene = new Scene();
        // This person references only a task id that has no stored row. Its grid row (index 1)
        // must fall back to "", BigDecimal.ZERO and 0L instead of failing.
        DynamicObject bare = save("hsas_calperson", "caltask", ref("hsas_calpayrolltask", EntityStore.nextId()));
        TableValueSetter setter = OnHoldBillHelper.getSetter(OnHoldBillHelper.queryCalPersonArrByIds(
                new Object[] {scene.calPerson.getLong("id"), bare.getLong("id")}));
        // Thirteen columns are filled, with one row for each person id passed in.
        assertEquals(13, setter.getFields().size());
        assertEquals(2, setter.getCount());
        assertEquals(scene.calPerson.getLong("id"), setter.get("caltableinfo", 0));
        assertEquals("Org A", setter.get("orgname", 0));
        assertEquals(scene.net.getString("id"), setter.get("calpayoutitem", 0));
        // The display text is the currency sign followed by 8888.456 cut to scale 2 with DOWN
        // rounding, which gives "¥8888.45".
        assertEquals("¥8888.45", setter.get("caltableamount", 0));
        assertEquals(new BigDecimal("8888.456"), setter.get("caltablecalamount", 0));
        assertEquals(date("2024-06-05"), setter.get("payrolldate", 0));
        // The task id is set as a String, while caltableinfo and the currency are Longs.
        assertEquals(scene.task.getString("id"), setter.get("caltaskent", 0));
        assertEquals(scene.currency.getLong("id"), setter.get("caltablecalcurrency", 0));
        assertEquals("", setter.get("calpayoutitem", 1));
        assertEquals(BigDecimal.ZERO, setter.get("caltablecalamount", 1));
        assertEquals(0L, setter.get("caltablecalcurrency", 1));
    }

    /** Who may still be put on hold: pay state, exported payslips, existing bills. */
    @Test
    void eligibilityLookups() {
        Scene scene = new Scene();
        long fileId = scene.file.getLong("id");
        DynamicObject paid = scene.calPerson("2", " ");
        DynamicObject onHold = scene.calPerson("0", "2");
        DynamicObject exported = scene.calPerson("0", " ");
        // The exported person is marked only through a pay detail with bankofferstatus "2". Its
        // own status stays "0" and blank.
        save("hsas_paydetail", "calpersonid", exported.getLong("id"), "caltableid", exported.getLong("id"), "bankofferstatus", "2");
        List<Long> persons = Arrays.asList(scene.calPerson.getLong("id"), paid.getLong("id"), onHold.getLong("id"),
                exported.getLong("id"));

        // Only the person with paystatus "2" counts as paid. The key is the id as a String.
        assertEquals(Collections.singleton(paid.getString("id")), OnHoldBillHelper.queryPayedCalPersonMap(persons).keySet());
        assertEquals(Collections.singleton(exported.getString("id")), OnHoldBillHelper.validateSalaryFilePayDetail(persons));
        assertTrue(OnHoldBillHelper.validateSalaryFilePayDetail(new ArrayList<>()).isEmpty());
        // Three of the four persons on the file are expected in the list for the file id string.
        assertEquals(3, OnHoldBillHelper.getSalaryFileIdRefCalPersonListMap(Collections.singletonList(fileId))
                .get(String.valueOf(fileId)).size());
        // This person is added with hold status "4" so that the candidate list below also has to
        // leave it out.
        scene.calPerson("0", "4");
        List<DynamicObject> candidates = OnHoldBillHelper.queryCalPersonListBySalaryIds(Collections.singletonList(fileId))
                .get(String.valueOf(fileId));
        // Of the five persons, only the Scene's person is left: the paid, held, exported and
        // status-"4" ones are all left out.
        assertEquals(1, candidates.size());
        assertEquals(scene.calPerson.getLong("id"), candidates.get(0).getLong("id"));
        // An unknown file id gives an empty map.
        assertTrue(OnHoldBillHelper.queryCalPersonListBySalaryIds(Collections.singletonList(-1L)).isEmpty());

        // The first bill is person-level: it points at the held person and the task. The second
        // has caltableid 0 and caltask 0, so it applies to the whole salary file.
        DynamicObject personBill = save("hsas_onholdbill", "person", ref("hsas_employee", scene.employee.getLong("id")),
                "salaryfile", ref("hsas_salaryfile", fileId), "caltableid", onHold.getLong("id"),
                "caltask", ref("hsas_calpayrolltask", scene.task.getLong("id")), "status", "2");
        save("hsas_onholdbill", "person", ref("hsas_employee", scene.employee.getLong("id")),
                "salaryfile", ref("hsas_salaryfile", fileId), "caltableid", 0L, "caltask", 0L, "status", "2");
        // The bill is looked up by the held person's id string and must be the person-level bill.
        assertEquals(personBill.getLong("id"), OnHoldBillHelper.queryOnHoldedCalPersonMap(
                Collections.singletonList(onHold.getLong("id"))).get(onHold.getString("id")).getLong("id"));
        // Each of the two file queries expects one bill for the file, although two bills reference
        // it.
        assertEquals(1, OnHoldBillHelper.queryCalOnHoldedSalaryMap(Collections.singletonList(fileId))
                .get(String.valueOf(fileId)).size());
        assertEquals(1, OnHoldBillHelper.queryOnHoldedSalaryMap(Collections.singletonList(fileId))
                .get(String.valueOf(fileId)).size());
        assertEquals(Collections.singletonList(onHold.getLong("id")),
                OnHoldBillHelper.queryOnHoldCalPersonIdListByPersonId(scene.employee.getLong("id")));
    }

    /** Plain record loaders. */
    @Test
    void recordLoaders() {
        Scene scene = new Scene();
        DynamicObject bill = save("hsas_onholdbill", "person", ref("hsas_employee", scene.employee.getLong("id")),
                "salaryfile", ref("hsas_salaryfile", scene.file.getLong("id")), "startdate", date("2024-05-01"));
        // nextId gives an id with no stored row. queryOnHoldByPkId returns null for it, and the
        // list lookup below skips it.
        long missing = EntityStore.nextId();
        assertNull(OnHoldBillHelper.queryOnHoldByPkId(missing));
        assertEquals(bill.getLong("id"), OnHoldBillHelper.queryOnHoldById(bill.getLong("id")).getLong("id"));
        assertEquals(Collections.singleton(bill.getString("id")),
                OnHoldBillHelper.queryOnHoldIdRefIdByIdList(Arrays.asList(bill.getLong("id"), missing)).keySet());
        assertEquals(1, OnHoldBillHelper.queryOnHoldIdRefObjByIdList(Collections.singletonList(bill.getLong("id"))).size());
        // The returned bills carry referenced fields such as salaryfile.number, not just ids.
        assertEquals("SF1", OnHoldBillHelper.queryOnholdObjsByIdList(Collections.singletonList(bill.getLong("id")))[0]
                .getString("salaryfile.number"));
        assertEquals(1, OnHoldBillHelper.queryOnHoldsByIds(Collections.singletonList(bill.getLong("id"))).length);
        assertEquals(1, OnHoldBillHelper.queryOnHoldByDataEntities(new DynamicObject[] {bill}).length);
        assertEquals(1, OnHoldBillHelper.queryOnHoldByDataByIdSet(Collections.singleton(bill.getLong("id"))).length);
        assertEquals(1, OnHoldBillHelper.querySalaryFileArrByIds(new Object[] {scene.file.getLong("id")}).length);
        assertEquals(1, OnHoldBillHelper.querySalaryfileArrByPersonId(scene.file.getLong("person.id")).length);
        // The adminorg 33 of the position record is reached through the nested path
        // empposinfo.adminorg.id.
        assertEquals("33", OnHoldBillHelper.querySalaryFileIdRefSalaryFileObjMap(
                Collections.singletonList(scene.file.getLong("id"))).get(scene.file.getString("id"))
                .getString("empposinfo.adminorg.id"));
        Map<String, Long> vids = OnHoldBillHelper.queryPayrollGroupVidById(Collections.singletonList(scene.file));
        // The map is keyed by the payroll group id string and holds that group's sourcevid, 56.
        assertEquals(Collections.singletonMap(scene.file.getString("payrollgroup.id"), 56L), vids);
        assertEquals(1, OnHoldBillHelper.queryCalPersonArrByIds(new Object[] {scene.calPerson.getLong("id")}).length);
    }

    /** Bills take the organisation and position of their audited salary file. */
    @Test
    void syncBillOrgFromFile() {
        Scene scene = new Scene();
        // A second file with status "A" holds adminorg 90. The bill on it keeps its adminorg 1, so
        // this file is not copied onto its bill.
        DynamicObject draftFile = save("hsas_salaryfile", "status", "A", "adminorg", ref("bos_org", 90L));
        DynamicObject bill = save("hsas_onholdbill", "salaryfile", ref("hsas_salaryfile", scene.file.getLong("id")));
        DynamicObject other = save("hsas_onholdbill", "salaryfile", ref("hsas_salaryfile", draftFile.getLong("id")),
                "adminorg", 1L);
        OnHoldBillHelper.updateOnHoldDataBySalaryFileBoId(Arrays.asList(scene.file.getLong("id"), draftFile.getLong("id")));
        DynamicObject stored = EntityStore.peek("hsas_onholdbill", bill.getPkValue());
        // adminorg 34 comes from the salary file itself. Company 31, department 33 and position 32
        // come from its position record.
        assertEquals(34L, stored.getLong("adminorg"));
        assertEquals(31L, stored.getLong("company"));
        assertEquals(33L, stored.getLong("department"));
        assertEquals(32L, stored.getLong("position"));
        assertEquals(1L, EntityStore.peek("hsas_onholdbill", other.getPkValue()).getLong("adminorg"));
        // A null list must return without throwing.
        OnHoldBillHelper.updateOnHoldDataBySalaryFileBoId(null);
    }

    /** Status colours, message sorting, map helpers and serialization. */
    @Test
    void smallUtilities() {
        assertEquals("#276FF5", OnHoldBillHelper.getOnHoldStatusStyle("1").get("fc"));
        assertEquals("#FD6C6A", OnHoldBillHelper.getOnHoldStatusStyle("4").get("fc"));
        assertEquals("#333333", OnHoldBillHelper.getOnHoldStatusStyle("3").get("fc"));
        // Sorting the whole text would put "Li" first. The expected order instead follows the text
        // after the full-width comma, where "a" comes before "b".
        List<String> messages = new ArrayList<>(Arrays.asList("Li，b", "Wang，a"));
        OnHoldBillHelper.errorMsgListSort(messages);
        assertEquals(Arrays.asList("Wang，a", "Li，b"), messages);
        LinkedHashMap<String, List<String>> map = new LinkedHashMap<>();
        map.put("b", Collections.singletonList("2"));
        map.put("a", Collections.singletonList("1"));
        // The keys are inserted as b then a and come back sorted as a then b.
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(OnHoldBillHelper.getKeySortedMap(map).keySet()));
        // Merging the original map after sorting still follows its insertion order, b then a. This
        // shows getKeySortedMap leaves its argument unchanged.
        assertEquals(Arrays.asList("2", "1"), OnHoldBillHelper.mergeMapValues(map));
        assertTrue(OnHoldBillHelper.mergeMapValues(null).isEmpty());
        // serialize returns Object, so the result is cast to byte[] before it is read back.
        byte[] bytes = (byte[]) OnHoldBillHelper.serialize(new ArrayList<>(Arrays.asList("x")));
        assertEquals(Collections.singletonList("x"), OnHoldBillHelper.deserialize(bytes));
        // A null input gives null instead of an exception.
        assertNull(OnHoldBillHelper.deserialize(null));
        // The same bytes can be deserialized a second time and give the same list.
        assertArrayEquals(new Object[] {"x"}, ((List<?>) OnHoldBillHelper.deserialize(bytes)).toArray());
    }
}
