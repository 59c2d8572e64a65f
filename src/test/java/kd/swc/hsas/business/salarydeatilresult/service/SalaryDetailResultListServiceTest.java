/*
 * Exercises the salary-result list service against an in-memory entity store that is cleared
 * before each test. Each test starts from a fixture holding a calculation task, its persons,
 * results and a currency, plus template info read once through the list helper. Tests then call
 * the service in one of three ways: filling on-screen rows, building export pages, or computing
 * totals (per page and task-wide). For each, they check the resulting BigDecimal values, plain
 * strings, signs and summary precision. The fixture and the template map are the only shared
 * state, and both are rebuilt for every test.
 */
package kd.swc.hsas.business.salarydeatilresult.service;

import static kd.swc.hsas.business.salarydeatilresult.SalaryResultFixture.save;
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
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.SummaryResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.swc.hsas.business.salarydeatilresult.SalaryResultFixture;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;

class SalaryDetailResultListServiceTest {

    /**
     * Built in setUp. Its task id, template id, currency and item objects feed every service call
     * below.
     */
    private SalaryResultFixture data;
    /**
     * Template info keyed by item code, such as "SL_Days_01" or "BS_Bonus_01". Every service call
     * reads this map to decide which items to fill or total.
     */
    private Map<String, Map<String, Object>> tplMap;

    @BeforeEach
    void setUp() {
        // Emptying the store first keeps rows from an earlier test out of the queries. The current
        // user id is then drawn from the same id sequence as the fixture rows.
        EntityStore.clear();
        RequestContext context = new RequestContext();
        context.setCurrUserId(EntityStore.nextId());
        RequestContext.set(context);
        data = new SalaryResultFixture().build();
        // Needs the fixture's template and task ids, so it must run after build().
        tplMap = new SalaryDetailResultListHelper().getCalResultTplInfo(data.tplId(), new FormView("p"), data.taskId());
    }

    private QFilter[] taskFilter() {
        return new QFilter[] {new QFilter("caltask.id", "=", data.taskId())};
    }

    /** The on-screen rows get currency objects and item values in place. */
    @Test
    void fillsListRowsWithResultValues() {
        // Sorted by filenumber, so row 0 is the person whose net value is 1000.50 and row 1 the
        // one with 2000.
        DynamicObjectCollection rows = QueryServiceHelper.query("hsas_calperson", "id,name", taskFilter(), "filenumber");
        // A row with id 0 matches no result. It must still get the currency precision but no item
        // values.
        rows.add(SalaryResultFixture.obj("hsas_calperson", "id", 0L));
        new SalaryDetailResultListService().getCalResultItemData(rows, tplMap, data.taskId(), "currency", true);
        DynamicObject r1 = rows.get(0);
        // Values keep their stored scale, so 1000.50 stays "1000.50" rather than 1000.5.
        assertEquals(new BigDecimal("1000.50"), r1.get("slnet01"));
        assertEquals(new BigDecimal("21.5"), r1.get("sldays01"));
        assertEquals(new BigDecimal("300"), r1.get("bsbonus01"));
        assertEquals(new BigDecimal("150"), r1.get("acyear01"));
        assertEquals("¥", r1.getString("currency.sign"));
        assertEquals("2", r1.getString("currency.amtprecision"));
        // Each item also gets its own currency, read through the item's primary key plus
        // "_c.name".
        assertEquals("¥", r1.getString(data.slNet.getPkValue() + "_c.name"));
        DynamicObject r2 = rows.get(1);
        assertEquals(new BigDecimal("2000"), r2.get("slnet01"));
        assertNull(r2.get("sldays01"));
        assertEquals(new BigDecimal("200"), r2.get("acyear01"));
        assertNull(rows.get(2).get("slnet01"));
        assertEquals("2", rows.get(2).getString("currency.amtprecision"));

        // Same call with the last argument false: no currency sign is set on the row.
        DynamicObjectCollection hidden = QueryServiceHelper.query("hsas_calperson", "id", taskFilter());
        new SalaryDetailResultListService().getCalResultItemData(hidden, tplMap, data.taskId(), "currency", false);
        assertNull(hidden.get(0).getString("currency.sign"));
    }

    /** Persons without a result only get the currency. */
    @Test
    void personsWithoutResultsOnlyGetCurrency() {
        // calresultid 0 gives this person no result row to read item values from.
        DynamicObject p3 = save("hsas_calperson", "caltask", data.task, "filenumber", "F003", "calresultid", 0L);
        DynamicObjectCollection rows = QueryServiceHelper.query("hsas_calperson", "id",
                new QFilter[] {new QFilter("id", "=", p3.getPkValue())});
        new SalaryDetailResultListService().getCalResultItemData(rows, tplMap, data.taskId(), "cur", true);
        assertEquals("¥", rows.get(0).getString("cur.sign"));
        // The item property is not even added, not just left null.
        assertFalse(rows.get(0).containsProperty("slnet01"));
    }

    /** One export page with person columns, item texts, signs and page totals. */
    @Test
    void exportPageWithTotals() {
        // Insertion order matters: the export row keys must follow "id" and then these columns in
        // this order.
        Map<String, String> personInfo = new LinkedHashMap<>();
        personInfo.put("filenumber", "档案编号");
        personInfo.put("name", "姓名");
        personInfo.put("empnumber", "工号");
        personInfo.put("calstatus", "核算状态");
        personInfo.put("salaryfilev.empgroup.name", "计薪人员组");
        Map<String, Object> totals = new HashMap<>();
        // First page of up to 10 rows, sorted by filenumber descending, so page index 1 holds the
        // person that came first in the ascending list above.
        List<Map<String, Object>> page = new SalaryDetailResultListService().getExportData(taskFilter(), tplMap,
                data.taskId(), personInfo, true, data.currency, 0, 10, totals, "filenumber desc");
        assertEquals(2, page.size());
        Map<String, Object> r1 = page.get(1);
        assertEquals(Arrays.asList("id", "filenumber", "name", "empnumber", "calstatus", "salaryfilev.empgroup.name"),
                new ArrayList<>(r1.keySet()).subList(0, 6));
        assertEquals("张三", r1.get("name"));
        assertEquals("计薪组A", r1.get("salaryfilev.empgroup.name"));
        // Export values are plain strings, and each money item gets a companion "<key>_sign"
        // entry.
        assertEquals("1000.50", r1.get("slnet01"));
        assertEquals("¥", r1.get("slnet01_sign"));
        assertEquals("21.5", r1.get("sldays01"));
        assertEquals("300", r1.get("bsbonus01"));
        assertEquals("¥", r1.get("bsbonus01_sign"));
        assertEquals("150", r1.get("acyear01"));
        // A missing value exports as an empty string, not null.
        assertEquals("", page.get(0).get("sldays01"));
        // Page totals are keyed "<key>_<page>" with page 0 here. Net is 1000.50 + 2000 = 3000.50,
        // and the year item is 150 + 200 = 350. The days item gets no total entry on this path.
        Map<String, Object> expected = new TreeMap<>();
        expected.put("slnet01_0", new BigDecimal("3000.50"));
        expected.put("slnet01_sign", "¥");
        expected.put("bsbonus01_0", new BigDecimal("350"));
        expected.put("bsbonus01_sign", "¥");
        expected.put("acyear01_0", new BigDecimal("350"));
        expected.put("acyear01_sign", "¥");
        assertEquals(expected, new TreeMap<>(totals));

        Map<String, Object> noTotals = new HashMap<>();
        // With an empty template and a page size of 1, only person columns come back. A null sort
        // still yields F001 first, and no totals are written.
        List<Map<String, Object>> plain = new SalaryDetailResultListService().getExportData(taskFilter(),
                Collections.emptyMap(), data.taskId(), personInfo, false, data.currency, 0, 1, noTotals, null);
        assertEquals(1, plain.size());
        assertEquals("F001", plain.get(0).get("filenumber"));
        assertFalse(plain.get(0).containsKey("slnet01"));
        assertTrue(noTotals.isEmpty());
    }

    /** Building blocks: plain strings and per-kind totals. */
    @Test
    void exportTotalBuildingBlocks() {
        SalaryDetailResultListService service = new SalaryDetailResultListService();
        Map<String, Object> map = new HashMap<>();
        // Keys are lower-cased with underscores removed ("SL_A_1" becomes "sla1"). 0.00 becomes
        // "0", 1E+3 becomes "1000", and null becomes "".
        service.setBigDecimalPlainString(new BigDecimal("0.00"), map, "SL_A_1");
        service.setBigDecimalPlainString(new BigDecimal("1E+3"), map, "SL_B_1");
        service.setBigDecimalPlainString(null, map, "SL_C_1");
        assertEquals("{sla1=0, slb1=1000, slc1=}", new TreeMap<>(map).toString());

        // Every stored result row of the fixture, across both persons.
        DynamicObject[] results = EntityStore.select("hsas_caltable", null).toArray(new DynamicObject[0]);
        Map<String, Object> totals = new HashMap<>();
        // Page index 3 produces the suffix "_3". The days total is 21.5 because only one person
        // has a days value. The bonus total is 350, and no "_sign" entries are added, so the map
        // holds exactly two keys.
        service.addSalaryItemTotalToMap(totals, "SL_Days_01", tplMap.get("SL_Days_01"), results, true, data.currency, 3);
        service.addBusinessItemTotalToMap(totals, "BS_Bonus_01", tplMap.get("BS_Bonus_01"), results, false, data.currency, 3);
        assertEquals(new BigDecimal("21.5"), totals.get("sldays01_3"));
        assertEquals(new BigDecimal("350"), totals.get("bsbonus01_3"));
        assertEquals(2, totals.size());
    }

    /**
     * Flattens each summary into "result precision sign showSign" under its field key, sorted by
     * key so the string comparison does not depend on order.
     */
    private static Map<String, Object> summary(List<SummaryResult> out) {
        Map<String, Object> result = new TreeMap<>();
        for (SummaryResult summary : out) {
            NumberPrecision precision = summary.getNumberPrecision();
            result.put(summary.getFieldKey(), precision.getResult() + " " + precision.getPrecision() + " "
                    + precision.getSign() + " " + precision.isShowSign());
        }
        return result;
    }

    /** Task-wide totals computed by page workers, the current and the legacy method. */
    @Test
    void taskWideTotalsOnWorkerThreads() {
        List<SummaryResult> out = new ArrayList<>();
        // With true, the totals carry the "¥" sign with showSign set. The output list itself
        // starts with slnet01.
        new SalaryDetailResultListService().getAmountFieldTotalValueByCalResult(data.taskId(), tplMap, out, true, "1");
        assertEquals(3, out.size());
        assertEquals("{acyear01=350 2 ¥ true, bsbonus01=350 2 ¥ true, slnet01=3000.50 2 ¥ true}",
                summary(out).toString());
        assertEquals("slnet01", out.get(0).getFieldKey());

        out.clear();
        // With false, the sign falls back to "CNY" and showSign is off, while the sums stay the
        // same.
        new SalaryDetailResultListService().getAmountFieldTotalValueByCalResult(data.taskId(), tplMap, out, false, "2");
        assertEquals("{acyear01=350 2 CNY false, bsbonus01=350 2 CNY false, slnet01=3000.50 2 CNY false}",
                summary(out).toString());

        out.clear();
        // The older method gives the same three totals as the per-result one.
        new SalaryDetailResultListService().getAmountFieldTotalValue(data.taskId(), tplMap, out, true);
        assertEquals("{acyear01=350 2 ¥ true, bsbonus01=350 2 ¥ true, slnet01=3000.50 2 ¥ true}",
                summary(out).toString());

        out.clear();
        // A task without persons yields no summaries at all.
        DynamicObject emptyTask = save("hsas_calpayrolltask", "name", "无人员", "payrollgroupv", data.group);
        new SalaryDetailResultListService().getAmountFieldTotalValueByCalResult((Long) emptyTask.getPkValue(), tplMap,
                out, true, "3");
        assertTrue(out.isEmpty());
    }

    /** Building blocks: page totals keyed by code and page. */
    @Test
    void pageTotalBuildingBlocks() {
        SalaryDetailResultListService service = new SalaryDetailResultListService();
        Map<Long, String> codes = new HashMap<>();
        // Item primary key to item code. Values whose key is not in this map, such as 99L below,
        // are dropped.
        codes.put((Long) data.slNet.getPkValue(), "SL_Net_01");
        codes.put((Long) data.bsBonus.getPkValue(), "BS_Bonus_01");
        Map<Long, Object> values = new HashMap<>();
        values.put((Long) data.slNet.getPkValue(), new BigDecimal("10"));
        // A null value adds nothing, yet the bonus key still appears with zero.
        values.put((Long) data.bsBonus.getPkValue(), null);
        values.put(99L, new BigDecimal("5"));
        Map<Long, Map<Long, Object>> personValues = new HashMap<>();
        personValues.put(1L, values);
        personValues.put(2L, Collections.singletonMap((Long) data.slNet.getPkValue(), new BigDecimal("2.5")));
        Map<String, BigDecimal> sl = new HashMap<>();
        Map<String, BigDecimal> bs = new HashMap<>();
        Map<String, BigDecimal> ac = new HashMap<>();
        // The same person values are passed as both the salary and the business source, which is
        // why SL_Net_01 also appears in the business map. The net total is 10 + 2.5 = 12.5 under
        // the page suffix "_1". SL_Days_01 shows up as zero with no values at all.
        service.addSlAndBsTotal(tplMap, codes, sl, bs, ac, personValues, personValues, 1);
        assertEquals(new BigDecimal("12.5"), sl.get("SL_Net_01_1"));
        assertEquals(BigDecimal.ZERO, sl.get("SL_Days_01_1"));
        assertEquals(new BigDecimal("12.5"), bs.get("SL_Net_01_1"));
        assertEquals(BigDecimal.ZERO, bs.get("BS_Bonus_01_1"));

        DynamicObject[] results = EntityStore.select("hsas_caltable", null).toArray(new DynamicObject[0]);
        sl.clear();
        bs.clear();
        // Summing the stored results on page 0 fills exactly one salary key and one business key.
        service.addItemTotal(tplMap, sl, bs, ac, results, 0);
        assertEquals("{SL_Net_01_0=3000.50}", sl.toString());
        assertEquals("{BS_Bonus_01_0=350}", bs.toString());
        // Accumulation detail rows go through their own method, and the year item sums to 350.
        service.addAccItemNewTotal(EntityStore.select("hsas_accdetails", null).toArray(new DynamicObject[0]), tplMap, ac, 0);
        assertEquals("{AC_Year_01_0=350}", ac.toString());
    }
}
