/*
 * Checks CalResultQueryHelper against the in-memory EntityStore, which is cleared before each test
 * so no ids or rows carry over. Small builders create data types, salary items with a scale-2
 * precision, unsaved result tables and their per-slice result lines. The tests read back paged
 * person rows, item metadata, per-person values chosen by slice, values with their currency, the
 * business records behind salary items, and retro differences. Result tables are built with row
 * and entry, filled with lines, and only then stored with EntityStore.save.
 */
package kd.swc.hsas.business.cal.helper;

import static kd.swc.hsas.business.cal.CalTestData.date;
import static kd.swc.hsas.business.cal.CalTestData.entry;
import static kd.swc.hsas.business.cal.CalTestData.ref;
import static kd.swc.hsas.business.cal.CalTestData.row;
import static kd.swc.hsas.business.cal.CalTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.util.Pair;
import kd.swc.hsbp.common.enums.DataTypeEnum;

class CalResultQueryHelperTest {

    /**
     * A single helper instance; everything it reads comes from EntityStore.
     */
    private final CalResultQueryHelper helper = new CalResultQueryHelper();

    @BeforeEach
    void setUp() {
        EntityStore.clear();
    }

    /**
     * Saves a data type whose storage type and display type can be set separately.
     */
    private static DynamicObject dataType(String storageType, String showType) {
        return save("hsbs_datatype", "storagetype", storageType, "showtype", showType);
    }

    /**
     * Each salary item gets its own precision record of scale 2, rounding record 1010 and length
     * 13. getCalItemMap reports the scale and the rounding id back.
     */
    private static DynamicObject slItem(String number, DynamicObject dataType) {
        DynamicObject precision = save("bd_dataprecision", "scale", 2);
        return save("hsbs_salaryitem", "number", number, "name", number, "uniquecode", "U_" + number,
                "datatype", dataType, "dataprecision", precision, "dataround", ref("bd_dataround", 1010L), "datalength", 13);
    }

    /**
     * Builds an unsaved hsas_caltable for a person so that slLine can add entries before the test
     * stores it. The task link is set only when a task is given.
     */
    private static DynamicObject calTable(long calPersonId, DynamicObject task) {
        DynamicObject table = row("hsas_caltable", "calpersonid", calPersonId);
        if (task != null) {
            table.set("caltask", ref("hsas_calpayrolltask", task.getLong("id")));
        }
        return table;
    }

    /**
     * Writes the same value to both calamountvalue and numvalue, so amount items and numeric items
     * both carry it.
     */
    private static void slLine(DynamicObject table, DynamicObject item, int index, Object value, Object currency) {
        entry(table, "hsas_caltableentry", "salaryitem", ref("hsbs_salaryitem", item.getLong("id")),
                "slprorationindex", index, "calamountvalue", value, "numvalue", value, "outputcurrency", currency);
    }

    /** Person ids of a page of the result query entity, and their rows by ids. */
    @Test
    void pagedPersonQuery() {
        // Inserted out of order so that the number sort has real work to do.
        for (String number : new String[] {"E3", "E1", "E2", "E4"}) {
            save("hsas_salarycalresultquery", "number", number, "name", "N" + number, "taskid", 5L);
        }
        QFilter[] filters = {new QFilter("taskid", "=", 5L)};
        // The third and fourth arguments are a row offset and a row count. Sorted as E1, E2, E3,
        // E4, offset 1 with count 2 gives E2 and E3.
        List<Long> page = helper.getCalPersonIds(filters, "number asc", 1, 2);
        assertEquals(2, page.size());
        DynamicObjectCollection rows = helper.getCalPersonInfos(Arrays.asList("id", "name"), filters, "number asc", 1, 2);
        assertEquals(Arrays.asList("NE2", "NE3"), Arrays.asList(rows.get(0).getString("name"), rows.get(1).getString("name")));
        // Ids from getCalPersonIds line up with the rows from getCalPersonInfos for the same
        // filter, order and window.
        assertEquals(page.get(0), (Long) rows.get(0).getLong("id"));
        // Offset 0 with count 0 returns all four rows.
        assertEquals(4, helper.getCalPersonInfos(Collections.singletonList("name"), filters, "number asc", 0, 0).size());
    }

    /** Item metadata, and values by person (slice 0 for SL, highest slice for BS) or by result table. */
    @Test
    void itemResultValues() {
        DynamicObject money = dataType("amount", "amount");
        DynamicObject base = slItem("BASE", money);
        DynamicObject bonus = slItem("BONUS", dataType("num", "num"));
        DynamicObject t1 = calTable(201L, null);
        // Slice 1 is added before slice 0, so the helper must pick by slice index rather than
        // entry order; 100 wins over 40.
        slLine(t1, base, 1, new BigDecimal("40"), null);
        slLine(t1, base, 0, new BigDecimal("100"), null);
        slLine(t1, bonus, 0, new BigDecimal("3"), null);
        EntityStore.save(t1);
        DynamicObject t2 = calTable(202L, null);
        // Person 202 has only a slice-1 line, which the SL lookup does not report.
        slLine(t2, base, 1, new BigDecimal("9"), null);
        EntityStore.save(t2);
        List<Long> items = Arrays.asList(base.getLong("id"), bonus.getLong("id"));

        Map<Long, Map<String, Object>> meta = helper.getCalItemMap("SL", items);
        assertEquals("amount", meta.get(base.getLong("id")).get("storageType"));
        assertEquals("U_BASE", meta.get(base.getLong("id")).get("uniqueCode"));
        // A scale of 2 comes from the item's data precision, and dataround is the id of its
        // rounding record.
        assertEquals(2, meta.get(base.getLong("id")).get("scale"));
        assertEquals(1010L, meta.get(base.getLong("id")).get("dataround"));

        Map<Long, Map<Long, Object>> byPerson = helper.getCalResult(Arrays.asList(201L, 202L), "SL", items);
        assertEquals(new BigDecimal("100"), byPerson.get(201L).get(base.getLong("id")));
        assertEquals(new BigDecimal("3"), byPerson.get(201L).get(bonus.getLong("id")));
        // 202 is still present as a key, but with an empty map.
        assertTrue(byPerson.get(202L).isEmpty());
        // Results keyed by result table id, reusing the metadata map built above.
        Map<Long, Map<Long, Object>> byTable = helper.getCalResultByCalTableId(
                Collections.singletonList(t1.getLong("id")), "SL", meta);
        assertEquals(new BigDecimal("100"), byTable.get(t1.getLong("id")).get(base.getLong("id")));
        // Without item metadata, nothing is read and the map is empty.
        assertTrue(helper.getCalResult(Collections.singletonList(201L), "SL", (Map<Long, Map<String, Object>>) null).isEmpty());

        DynamicObject biz = save("hsbs_bizitem", "number", "OT", "name", "OT", "datatype", money, "scalelimit", 4);
        DynamicObject bs = calTable(203L, null);
        // BS slices are stored in the order 2, 0, 1. The highest slice, 2, gives 20 whatever the
        // entry order.
        for (int[] slice : new int[][] {{2, 20}, {0, 5}, {1, 10}}) {
            entry(bs, "hsas_calbsentry", "bizitem", ref("hsbs_bizitem", biz.getLong("id")),
                    "bsprorationindex", slice[0], "bscalamountvalue", new BigDecimal(slice[1]));
        }
        EntityStore.save(bs);
        Map<Long, Map<Long, Object>> bsResult = helper.getCalResult(Collections.singletonList(203L), "BS",
                Collections.singletonList(biz.getLong("id")));
        assertEquals(new BigDecimal("20"), bsResult.get(203L).get(biz.getLong("id")));
        // For BS items, scale comes from the business item's scalelimit of 4.
        assertEquals(4, helper.getCalItemMap("BS", Collections.singletonList(biz.getLong("id")))
                .get(biz.getLong("id")).get("scale"));
    }

    /** Slice-0 values with the output currency, or the task's payroll-group currency when none. */
    @Test
    void resultsWithCurrency() {
        DynamicObject base = slItem("BASE", dataType("amount", "amount"));
        DynamicObject currency = save("bd_currency", "number", "CNY");
        DynamicObject group = save("hsas_payrollgrp", "currency", ref("bd_currency", currency.getLong("id")));
        DynamicObject task = save("hsas_calpayrolltask", "payrollgroupv", ref("hsas_payrollgrp", group.getLong("id")));
        DynamicObject t1 = calTable(301L, task);
        // Person 301's line names its own output currency, 77.
        slLine(t1, base, 0, new BigDecimal("100"), ref("bd_currency", 77L));
        EntityStore.save(t1);
        DynamicObject t2 = calTable(302L, task);
        slLine(t2, base, 0, new BigDecimal("50"), null);
        slLine(t2, base, 1, new BigDecimal("25"), null);
        EntityStore.save(t2);
        List<Long> items = Collections.singletonList(base.getLong("id"));

        Map<Long, List<Map<String, Object>>> result = helper.getSalaryResultWithCurrency(Arrays.asList(301L, 302L), items);
        assertEquals(77L, result.get(301L).get(0).get("currency"));
        // 302's line has no output currency, so it falls back to the currency of the task's
        // payroll group.
        assertEquals(currency.getLong("id"), result.get(302L).get(0).get("currency"));
        // Only slice 0 is returned: 50 appears, and 25 from slice 1 does not.
        assertEquals(1, result.get(302L).size());
        assertEquals(new BigDecimal("50"), result.get(302L).get(0).get("itemValue"));
        Map<Long, List<Map<String, Object>>> byTable = helper.getSalaryResultWithCurrencyByCalTableId(
                Collections.singletonList(t2.getLong("id")), items);
        // Looked up by table id, the result is still keyed by person id, 302.
        assertEquals(Collections.singleton(302L), byTable.keySet());
    }

    /** Salary items traced to the recurring, non-recurring and attendance records behind them. */
    @Test
    void salaryItemToBizItemSources() {
        // Three business items of the recurring, non-recurring and attendance kinds, told apart
        // here by classification, cycle and consumemethod.
        DynamicObject amount = save("hsbs_datatype", "id", DataTypeEnum.AMOUNT.getDbId());
        DynamicObject numeric = save("hsbs_datatype", "id", DataTypeEnum.NUMBERIC.getDbId());
        DynamicObject recItem = save("hsbs_bizitem", "classification", "0", "cycle", "1", "consumemethod", "1", "datatype", amount);
        DynamicObject nonItem = save("hsbs_bizitem", "classification", "0", "cycle", "0", "consumemethod", "3", "datatype", amount);
        DynamicObject attItem = save("hsbs_bizitem", "classification", "1", "attitemtype", "1", "consumemethod", "5",
                "datatype", numeric);
        DynamicObject prop = save("hsbs_bizitemprop", "datatype", numeric);
        long salaryItem = EntityStore.nextId();
        DynamicObject person = save("hsas_calperson", "name", "P");
        DynamicObject idle = save("hsas_calperson", "name", "Q");
        long p = person.getLong("id");
        // One result table whose relation entries tie the salary item to each business item at
        // slice 0, plus the slice-0 salary line whose dates bound the proration period.
        DynamicObject table = row("hsas_caltable", "calpersonid", p);
        for (DynamicObject biz : new DynamicObject[] {recItem, nonItem, attItem}) {
            entry(table, "hsas_calslbsrelentry", "slitem", ref("hsbs_salaryitem", salaryItem),
                    "bsitem", ref("hsbs_bizitem", biz.getLong("id")), "relprorationindex", 0);
        }
        entry(table, "hsas_caltableentry", "salaryitem", ref("hsbs_salaryitem", salaryItem), "slprorationindex", 0,
                "slstartdate", date("2024-05-01"), "slenddate", date("2024-05-31"));
        EntityStore.save(table);
        person.set("calresultid", table.getLong("id"));
        EntityStore.save(person);

        // r1 is the recurring record consumed through calbizdatarel, with remark r1 and a property
        // value stored as the text "5". r2 is linked only through calbsnocntrel.
        DynamicObject r1 = row("hsas_recurbizdata", "datavalue", "100", "currency", ref("bd_currency", 1L),
                "bizitem", ref("hsbs_bizitem", recItem.getLong("id")), "bsed", date("2024-04-01"), "remark", "r1");
        entry(r1, "recurbizpropentry", "bizitemprop", ref("hsbs_bizitemprop", prop.getLong("id")), "propdatavalue", "5");
        EntityStore.save(r1);
        DynamicObject r2 = save("hsas_recurbizdata", "datavalue", "20", "bizitem", ref("hsbs_bizitem", recItem.getLong("id")),
                "bsed", date("2024-06-01"));
        save("hsas_calbizdatarel", "calpersonid", p, "bizitem", ref("hsbs_bizitem", recItem.getLong("id")),
                "bizdataid", r1.getLong("id"), "actualcomsume", "1");
        save("hsas_calbsnocntrel", "calpersonid", p, "bizitem", ref("hsbs_bizitem", recItem.getLong("id")),
                "bizdataid", r2.getLong("id"), "actualcomsume", "1");
        // Three consumed non-recurring records worth 30, 40 and 90. Only 40 is reported below, not
        // a total of them.
        for (String[] non : new String[][] {{"30", "2024-05-10"}, {"40", "2024-05-20"}, {"90", "2024-04-20"}}) {
            DynamicObject n = save("hsas_nonrecurbizdata", "datavalue", non[0], "bizitem",
                    ref("hsbs_bizitem", nonItem.getLong("id")), "bsed", date(non[1]));
            save("hsas_calnonbizdatarel", "calpersonid", p, "bizitem", ref("hsbs_bizitem", nonItem.getLong("id")),
                    "bizdataid", n.getLong("id"), "actualcomsume", "1");
        }
        // Two consumed attendance summaries worth 8 and 9 with different periods; 8 is reported.
        for (String[] att : new String[][] {{"8", "2024-05-01", "2024-05-31"}, {"9", "2024-04-25", "2024-05-31"}}) {
            DynamicObject a = save("hsas_attbizdatasummary", "attbizitem", ref("hsbs_bizitem", attItem.getLong("id")),
                    "decimalvalue", new BigDecimal(att[0]), "attstartdate", date(att[1]), "attenddate", date(att[2]));
            save("hsas_calattbizdatarel", "calpersonid", p, "attbizitem", ref("hsbs_bizitem", attItem.getLong("id")),
                    "attbizdataid", a.getLong("id"), "actualcomsume", "1");
        }

        Map<String, Object> request = new HashMap<>();
        // The idle person has no result table, yet still gets a data entry with an empty relation
        // list.
        request.put("calPersonIdList", Arrays.asList(p, idle.getLong("id")));
        request.put("isNeedProrationDate", Boolean.FALSE);
        // bizDataPropList names fields of the business record to return. bizItemPropIdList names
        // property ids whose values come back as BigDecimal.
        request.put("bizDataPropList", Collections.singletonList("remark"));
        request.put("bizItemPropIdList", Collections.singletonList(prop.getLong("id")));
        Map<String, Object> response = helper.getSalaryItemRelBizItemResult(request);
        assertEquals(Boolean.TRUE, response.get("success"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> data = (List<Map<String, Object>>) response.get("data");
        assertEquals(2, data.size());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> rels = (List<Map<String, Object>>) data.get(0).get("itemRelList");
        assertEquals(3, rels.size());
        Map<Long, Map<String, Object>> byBizItem = new HashMap<>();
        for (Map<String, Object> rel : rels) {
            byBizItem.put((Long) rel.get("bizItemId"), rel);
            // With isNeedProrationDate false, relations carry no startDate.
            assertFalse(rel.containsKey("startDate"));
        }
        Map<String, Object> rec = byBizItem.get(recItem.getLong("id"));
        // 100 comes from r1; r2's 20 is not used at this point.
        assertEquals(new BigDecimal("100"), rec.get("itemValue"));
        assertEquals(Collections.singletonMap("remark", "r1"), rec.get("bizDataPropMap"));
        // The property's text value "5" comes back as BigDecimal 5 under the property id.
        assertEquals(Collections.singletonMap(prop.getLong("id"), new BigDecimal("5")), rec.get("bizItemPropMap"));
        assertEquals(salaryItem, rec.get("salaryItemId"));
        assertEquals(new BigDecimal("40"), byBizItem.get(nonItem.getLong("id")).get("itemValue"));
        assertEquals(new BigDecimal("8"), byBizItem.get(attItem.getLong("id")).get("itemValue"));
        assertTrue(((List<?>) data.get(1).get("itemRelList")).isEmpty());

        request.put("isNeedProrationDate", Boolean.TRUE);
        @SuppressWarnings("unchecked")
        Map<String, Object> withDates = ((List<Map<String, Object>>) ((List<Map<String, Object>>) helper
                .getSalaryItemRelBizItemResult(request).get("data")).get(0).get("itemRelList")).get(0);
        // With the flag on, endDate is the end date of the salary line's slice.
        assertEquals(date("2024-05-31"), withDates.get("endDate"));

        // Moving r2 into the slice period with a non-numeric value makes the whole request fail,
        // with success false and no data.
        r2.set("bsed", date("2024-05-02"));
        r2.set("datavalue", "n/a");
        EntityStore.save(r2);
        Map<String, Object> failed = helper.getSalaryItemRelBizItemResult(request);
        assertEquals(Boolean.FALSE, failed.get("success"));
        assertNull(failed.get("data"));
    }

    /** The request checks: empty request, no persons, no date flag, more than 500 persons; no relations gives empty lists. */
    @Test
    void bizItemRequestChecks() {
        // An empty request fails outright.
        assertEquals(Boolean.FALSE, helper.getSalaryItemRelBizItemResult(new HashMap<>()).get("success"));
        Map<String, Object> request = new HashMap<>();
        request.put("calPersonIdList", new ArrayList<Long>());
        // An empty person list is rejected with its own message.
        assertEquals("核算名单ID集合为空", helper.getSalaryItemRelBizItemResult(request).get("message"));
        request.put("calPersonIdList", Collections.singletonList(1L));
        // A missing isNeedProrationDate is rejected with a different message.
        assertEquals("是否返回分段日期为空", helper.getSalaryItemRelBizItemResult(request).get("message"));
        request.put("isNeedProrationDate", Boolean.TRUE);
        List<Long> many = new ArrayList<>();
        for (long i = 0; i < 501; i++) {
            many.add(i);
        }
        request.put("calPersonIdList", many);
        // 501 ids exceed the 500-person limit, so the request fails.
        assertEquals(Boolean.FALSE, helper.getSalaryItemRelBizItemResult(request).get("success"));
        request.put("calPersonIdList", Collections.singletonList(1L));
        // A single person with no relations still succeeds, with one data entry.
        Map<String, Object> empty = helper.getSalaryItemRelBizItemResult(request);
        assertEquals(Boolean.TRUE, empty.get("success"));
        assertEquals(1, ((List<?>) empty.get("data")).size());
    }

    /** Retro results of the current task grouped by retro task, with the source task and retro reasons. */
    @Test
    void retroResults() {
        DynamicObject period = save("hsbp_period", "name", "2024-04");
        DynamicObject cur = save("hsas_calpayrolltask", "name", "May");
        DynamicObject src = save("hsas_calpayrolltask", "name", "April");
        DynamicObject retro = save("hsas_calpayrolltask", "name", "April retro", "period", ref("hsbp_period", period.getLong("id")));
        long file = EntityStore.nextId();
        DynamicObject curPerson = save("hsas_calperson", "caltask", ref("hsas_calpayrolltask", cur.getLong("id")),
                "salaryfile", ref("hsas_salaryfile", file));
        DynamicObject srcPerson = save("hsas_calperson", "caltask", ref("hsas_calpayrolltask", src.getLong("id")),
                "salaryfile", ref("hsas_salaryfile", file));
        DynamicObject retroPerson = save("hsas_calperson", "caltask", ref("hsas_calpayrolltask", retro.getLong("id")),
                "salaryfile", ref("hsas_salaryfile", file));
        List<Long> periods = Collections.singletonList(period.getLong("id"));
        List<Long> curPersons = Collections.singletonList(curPerson.getLong("id"));
        // Without an hsas_retrotaskref linking the tasks, there is no retro result.
        assertTrue(helper.getRetroCalResult(cur.getLong("id"), periods, curPersons).isEmpty());

        save("hsas_retrotaskref", "curtask", ref("hsas_calpayrolltask", cur.getLong("id")),
                "retrotask", ref("hsas_calpayrolltask", retro.getLong("id")), "srctask", ref("hsas_calpayrolltask", src.getLong("id")));
        // Retro result for the current person, naming the matching persons in the source and retro
        // tasks. For item 61 it records source 100, retro 120 and difference 20.
        DynamicObject result = row("hsas_retroresult", "curtask", ref("hsas_calpayrolltask", cur.getLong("id")),
                "curpersonid", curPerson.getLong("id"), "srcpersonid", srcPerson.getLong("id"),
                "retropersonid", retroPerson.getLong("id"));
        entry(result, "retroresultent", "item", ref("hsbs_salaryitem", 61L), "srcitem", ref("hsbs_salaryitem", 61L),
                "srccalvalue", new BigDecimal("100"), "retrocalvalue", new BigDecimal("120"), "diffvalue", new BigDecimal("20"));
        EntityStore.save(result);
        DynamicObject event = save("hsas_retroevent", "salaryfile", ref("hsas_salaryfile", file),
                "retroreason", ref("hsas_retroreason", 71L));
        DynamicObject eventRef = row("hsas_eventtaskref", "curtask", ref("hsas_calpayrolltask", cur.getLong("id")),
                "salaryfile", ref("hsas_salaryfile", file));
        // The same retro event is listed twice, yet its reason 71 appears only once in the result.
        entry(eventRef, "mulretroevent", "fbasedataid", ref("hsas_retroevent", event.getLong("id")));
        entry(eventRef, "mulretroevent", "fbasedataid", ref("hsas_retroevent", event.getLong("id")));
        EntityStore.save(eventRef);

        Map<Long, Pair<Long, List<Map<String, Object>>>> retroResult =
                helper.getRetroCalResult(cur.getLong("id"), periods, curPersons);
        // Results are keyed by retro task id; each pair's key is the source task id and its value
        // is the item rows.
        Pair<Long, List<Map<String, Object>>> pair = retroResult.get(retro.getLong("id"));
        assertEquals(src.getLong("id"), (long) pair.getKey());
        Map<String, Object> item = pair.getValue().get(0);
        assertEquals(61L, item.get("itemId"));
        assertEquals(new BigDecimal("20"), item.get("diffValue"));
        assertEquals(retroPerson.getLong("id"), item.get("retroPersonId"));
        assertEquals(Collections.singletonList(71L), item.get("retroReasonId"));
        // A period list that does not include the retro task's period gives nothing.
        assertTrue(helper.getRetroCalResult(cur.getLong("id"), Collections.singletonList(-1L), curPersons).isEmpty());
    }
}
