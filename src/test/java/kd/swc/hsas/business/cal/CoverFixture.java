/*
 * Builds a result-cover calculation task in the store and offers helpers that add stored cover
 * data and fill the page caches the cover helper reads. The constructor resets CalFixture and
 * saves a currency, three salary items, a rule whose entries mark each item coverable or not, a
 * payroll group with the currency, the task, three persons and one proration record. The instance
 * methods depend on the ids the constructor sets: sumCover, calResult and segmentCover add stored
 * rows, while cacheItems, cachePersons and cacheSumChange go through CalResultCoverHelper to write
 * entries under "calResultCover_" plus the task id, keyed by page id.
 */
package kd.swc.hsas.business.cal;

import static kd.swc.hsas.business.CalFixture.date;
import static kd.swc.hsas.business.CalFixture.obj;
import static kd.swc.hsas.business.CalFixture.save;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.CalFixture;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * A result-cover task: currency CNY (precision 2), a rule with a number item N1 (block "0",
 * scale 1), an amount item A1 (block "1"), a text item T1 (not coverable), and persons P1 (all
 * calculated), P2 (uncalculated) and P3 (partially calculated) with a proration segment of A1.
 */
public final class CoverFixture {

    /**
     * Ids of the rows the constructor stores, used by the tests and by the helper methods below.
     */
    public final long num;
    public final long amt;
    public final long text;
    public final long rule;
    public final long task;
    public final long p1;
    public final long p2;
    public final long p3;

    public CoverFixture() {
        CalFixture.reset();
        DynamicObject currency = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2);
        // The arguments are the item name, calculation block, storage type, data type id, scale
        // and length.
        num = item("N1", "0", "num", 1010L, 1, 10);
        amt = item("A1", "1", "amount", 1020L, 2, 13);
        text = item("T1", "1", "text", 1030L, 0, 5);
        DynamicObject ruleObj = obj("hsas_calrule", "name", "R");
        DynamicObjectCollection entries = ruleObj.getDynamicObjectCollection("calruleitementry");
        for (long id : new long[] {num, amt, text}) {
            DynamicObject entry = entries.addNew();
            entry.set("salaryitem", EntityStore.peek("hsbs_salaryitem", id));
            // Only T1 gets "0", so it is the one entry not open to result cover.
            entry.set("allowresultcover", id == text ? "0" : "1");
        }
        // The rule is saved after its entries are added, so they are stored with it.
        rule = EntityStore.save(ruleObj).getLong("id");
        DynamicObject group = save("hsas_payrollgrpv", "name", "G", "currency", currency);
        task = save("hsas_calpayrolltask", "name", "一月工资", "number", "T001", "calrulev",
                EntityStore.peek("hsas_calrule", rule), "payrollgroupv", group, "paydate", date("2026-01-31"),
                "payrolldate", date("2026-01-01"), "country", 1000001L, "calversionno", "v1", "tasktype", "0",
                "calcount", 1, "enabletaxcal", false).getLong("id");
        p1 = person("F001", "张三", "E1", "5");
        p2 = person("F002", "李四", "E2", "1");
        p3 = person("F003", "王五", "E3", "4");
        // P1's proration record covers A1 over the first half of January; segment() and
        // segmentCover use the same range.
        save("hsas_slprorationrecord", "calpersonid", p1, "salaryitem", EntityStore.peek("hsbs_salaryitem", amt),
                "startdate", date("2026-01-01"), "enddate", date("2026-01-15"));
    }

    /**
     * Stores a data type under the given fixed id and a data round under id 1010; each call saves
     * the data round again under that same id.
     */
    private static long item(String name, String block, String storage, long typeId, int scale, int length) {
        DynamicObject type = obj("hsbs_datatype", "storagetype", storage);
        type.setPkValue(typeId);
        EntityStore.save(type);
        DynamicObject round = obj("hsbs_dataround");
        round.setPkValue(1010L);
        EntityStore.save(round);
        return save("hsbs_salaryitem", "name", name, "calblock", block, "datatype", type,
                "dataprecision", save("hsbs_dataprecision", "scale", scale), "datalength", length,
                "dataround", round).getLong("id");
    }

    private long person(String fileNumber, String name, String empNumber, String calStatus) {
        // The salary file id is 9000 plus the char code of the fourth character of the file
        // number: "F001" gives '1' = 49, so 9049; calresultid stays 0 until calResult sets it.
        return save("hsas_calperson", "caltask", EntityStore.peek("hsas_calpayrolltask", task), "filenumber",
                fileNumber, "name", name, "empnumber", empNumber, "calstatus", calStatus, "taxstatus", "0",
                "salaryfile", 9000L + fileNumber.charAt(3), "calresultid", 0L).getLong("id");
    }

    /** The idstr of P1's A1 segment. */
    public String segment() {
        // The id string is person id, item id, start and end joined by "#".
        return p1 + "#" + amt + "#2026-01-01#2026-01-15";
    }

    /** A stored sum cover value of the person and item. */
    public void sumCover(long person, long item, BigDecimal value) {
        DynamicObject itemObj = EntityStore.peek("hsbs_salaryitem", item);
        // A1 values are stored in calamountvalue and values of any other item in numvalue.
        boolean amount = item == amt;
        save("hsas_calresultcoverdata", "caltask", task, "calperson", person, "salaryitem", itemObj,
                amount ? "calamountvalue" : "numvalue", value);
    }

    /** A calculation result of the person holding the value of N1. */
    public void calResult(long person, BigDecimal numValue) {
        DynamicObject table = obj("hsas_caltable", "caltask", task, "calpersonid", person);
        DynamicObject line = table.getDynamicObjectCollection("hsas_caltableentry").addNew();
        line.set("salaryitem", EntityStore.peek("hsbs_salaryitem", num));
        line.set("numvalue", numValue);
        // The saved table's id is written into the person's calresultid, which links the person to
        // this result.
        CalFixture.update("hsas_calperson", person, "calresultid", EntityStore.save(table).getLong("id"));
    }

    /** A stored proration cover value of P1's A1 segment. */
    public void segmentCover(String value) {
        // The cover value is stored as text, together with a modify time.
        save("hsas_proratecoverdata", "caltaskid", task, "calperson", p1, "salaryitem",
                EntityStore.peek("hsbs_salaryitem", amt), "startdate", date("2026-01-01"), "enddate",
                date("2026-01-15"), "covervalue", value, "modifytime", date("2026-01-20"));
    }

    /** Caches the N1 and A1 settings as the page's salaryItemTransfer and returns them. */
    public Map<String, Map<String, String>> cacheItems(String pageId) {
        // A LinkedHashMap keeps N1 ahead of A1; assembleSalaryItemData then fills in the settings
        // of each inner map before the map is re-keyed by id as text.
        Map<Long, Map<String, String>> items = new LinkedHashMap<>();
        for (long id : new long[] {num, amt}) {
            Map<String, String> item = new HashMap<>();
            item.put("itemid", String.valueOf(id));
            item.put("itemname", id == num ? "N1" : "A1");
            items.put(id, item);
        }
        CalResultCoverHelper.assembleSalaryItemData(items);
        Map<String, Map<String, String>> byText = new LinkedHashMap<>();
        items.forEach((id, item) -> byText.put(String.valueOf(id), item));
        SWCAppCache.get("calResultCover_" + task).put("salaryItemTransfer_" + task + "_" + pageId, byText);
        return byText;
    }

    /** Caches the persons' simple data (with their stored status) as the page's personSimpleData. */
    public void cachePersons(String pageId, long... persons) {
        List<DynamicObject> rows = new ArrayList<>();
        for (long id : persons) {
            rows.add(EntityStore.peek("hsas_calperson", id));
        }
        // Person rows are read from the store so the cached simple data carries their stored
        // status.
        CalResultCoverHelper.updateSumCachePersonDataMap(
                CalResultCoverHelper.assembleCalPersonSimpleDataMap(rows, task, false), task, pageId);
    }

    /** Caches one page of sum changes: person → item → value. */
    public void cacheSumChange(String pageId, long person, long item, Object value) {
        Map<String, Map<String, Map<String, Object>>> change = new HashMap<>();
        Map<String, Object> cells = new HashMap<>();
        cells.put("key_" + item, value);
        // Nesting is outer key "1", then person id, then "key_" plus the item id, then the new
        // value.
        change.put("1", new HashMap<>(Collections.singletonMap(String.valueOf(person), cells)));
        CalResultCoverHelper.updateCacheChangeData(change, task, pageId);
    }
}
