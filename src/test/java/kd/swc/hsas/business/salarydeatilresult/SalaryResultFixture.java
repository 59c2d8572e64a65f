/*
 * Builds one linked payroll data set in the in-memory EntityStore: currency, data types, items, a
 * calculation rule, pay group, task, result template, two calculation persons with their
 * calculation tables, and accumulator rows. The static helpers obj, save and row create
 * DynamicObjects from alternating name/value arguments, and build() wires them together in
 * dependency order. The public fields stay null until build() runs, so taskId() and tplId() need
 * build() first. The calculation tables are saved twice: persons need their keys, and then each
 * table gets the person's key back.
 */
package kd.swc.hsas.business.salarydeatilresult;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * One payroll task in the store: pay group version with currency CNY (¥, 2 decimals), a rule with
 * two salary items, a result template with SL/BS/AC items, two calculation persons with results
 * and accumulator rows.
 */
public class SalaryResultFixture {

    /**
     * Public so tests can read keys and change records directly; all are assigned only inside
     * build().
     */
    public DynamicObject currency;
    public DynamicObject slNet;
    public DynamicObject slDays;
    public DynamicObject bsBonus;
    public DynamicObject acYear;
    public DynamicObject rule;
    public DynamicObject group;
    public DynamicObject task;
    public DynamicObject tpl;
    public DynamicObject p1;
    public DynamicObject p2;
    /**
     * Allocated at construction and used in three places: the boid of the group version, the id of
     * a second pay group record, and the template's payrollgroups entry. These three uses tie the
     * version, the group and the template together.
     */
    public long groupId = EntityStore.nextId();

    public static Date date(String text) {
        // The cast makes the call bind to the parseDate(Object) overload.
        return SWCDateTimeUtils.parseDate((Object) text);
    }

    /**
     * Creates an unsaved object of the named entity type; the caller saves it or appends entry
     * rows first.
     */
    public static DynamicObject obj(String entity, Object... keyValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        set(object, keyValues);
        return object;
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        return EntityStore.save(obj(entity, keyValues));
    }

    /**
     * Appends a row to the parent's entry collection without saving; the parent must be saved
     * afterwards, as rule and tpl are.
     */
    public static DynamicObject row(DynamicObject parent, String entry, Object... keyValues) {
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entry);
        DynamicObject row = rows.addNew();
        set(row, keyValues);
        return row;
    }

    private static void set(DynamicObject object, Object... keyValues) {
        // Reads arguments in pairs, so ("number","CNY","sign","¥") makes two set calls. An odd
        // count throws ArrayIndexOutOfBoundsException on keyValues[i + 1], and a non-String name
        // throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
    }

    public SalaryResultFixture build() {
        currency = save("bd_currency", "number", "CNY", "name", "人民币", "amtprecision", 2, "sign", "¥");
        DynamicObject amount = save("hsbs_datatype", "name", "金额", "showtype", "amount", "storagetype", "amount");
        DynamicObject num = save("hsbs_datatype", "name", "数值", "showtype", "num", "storagetype", "num");
        // Scale 3 is shared by slNet, slDays and acYear, while bsBonus gets none; the list test
        // still expects the amount items to report scale 2, taken from the currency's
        // amtprecision.
        DynamicObject precision3 = save("hsbs_dataprecision", "scale", 3);
        slNet = save("hsbs_salaryitem", "uniquecode", "SL_Net_01", "number", "Net", "name", "实发工资", "datatype", amount,
                "dataprecision", precision3, "ispayoutitem", true, "datalength", 13);
        slDays = save("hsbs_salaryitem", "uniquecode", "SL_Days_01", "number", "Days", "name", "出勤天数", "datatype", num,
                "dataprecision", precision3, "datalength", 13);
        bsBonus = save("hsbs_bizitem", "uniquecode", "BS_Bonus_01", "number", "Bonus", "name", "奖金", "datatype", amount,
                "datalength", 13, "scalelimit", "");
        acYear = save("hsas_accumulator", "uniquecode", "AC_Year_01", "number", "Year", "name", "年累计", "datatype", amount,
                "dataprecision", precision3);
        // slNet is both net and total salary; the entry seqs 1 and 2 are what the empty-template
        // fallback test reads back.
        rule = obj("hsas_calrule", "name", "规则", "bsed", date("2025-01-01"), "netsalary", slNet, "totalsalary", slNet);
        row(rule, "calruleitementry", "salaryitem", slNet, "seq", 1);
        row(rule, "calruleitementry", "salaryitem", slDays, "seq", 2);
        EntityStore.save(rule);
        group = save("hsas_payrollgrp", "boid", groupId, "name", "总部薪资组", "bsed", date("2025-01-01"), "currency", currency);
        // payrollgroupv is the saved version, while payrollgroup is a separate record whose id is
        // forced to groupId; calcount 1 later appears as calTimes "1".
        task = save("hsas_calpayrolltask", "name", "2026年1月", "payrollgroupv", group,
                "payrollgroup", save("hsas_payrollgrp", "id", groupId, "name", "总部薪资组"), "calrulev", rule, "calrule", rule,
                "payrolldate", date("2026-01-31"), "startdate", date("2026-01-01"), "enddate", date("2026-01-31"),
                "tasktype", "1", "ishandleproration", "0", "calcount", 1, "org", save("bos_org", "name", "总部"));
        // Status "C", enable "1" and isdefault "1" make this the only template offered for the
        // group and the preselected one in the chooser.
        tpl = obj("hsas_calresulttpl", "number", "TPL01", "name", "模板", "status", "C", "enable", "1",
                "bsed", date("2025-01-01"), "isdefault", "1", "ishighlight", true, "highlightcolor", "2");
        row(tpl, "payrollgroups", "fbasedataid_id", groupId);
        // Seqs are deliberately out of item order (Days 1, Net 2); XX_Other_01 matches no item and
        // is expected to be dropped.
        row(tpl, "resultlist", "itemunicodeid", "SL_Net_01", "resultalias", "实发", "seq", 2);
        row(tpl, "resultlist", "itemunicodeid", "SL_Days_01", "resultalias", "", "seq", 1);
        row(tpl, "resultlist", "itemunicodeid", "BS_Bonus_01", "resultalias", "", "seq", 3);
        row(tpl, "resultlist", "itemunicodeid", "AC_Year_01", "resultalias", "", "seq", 4);
        row(tpl, "resultlist", "itemunicodeid", "XX_Other_01", "resultalias", "", "seq", 5);
        // One field has an alias and one has a blank alias; the list test expects the alias where
        // present and the field name otherwise.
        row(tpl, "payrolllist", "field", "name", "fieldname", "姓名", "alias", "员工");
        row(tpl, "payrolllist", "field", "filenumber", "fieldname", "档案编号", "alias", "");
        EntityStore.save(tpl);

        DynamicObject ct1 = obj("hsas_caltable");
        // Net has two proration segments (index 0 and 1) for the first person; the second table
        // has one segment each, and its days row is flagged isnull.
        row(ct1, "hsas_caltableentry", "salaryitem", slNet, "slprorationindex", 0, "calamountvalue",
                new BigDecimal("1000.50"), "isnull", false);
        row(ct1, "hsas_caltableentry", "salaryitem", slNet, "slprorationindex", 1, "calamountvalue",
                new BigDecimal("999"), "isnull", false);
        row(ct1, "hsas_caltableentry", "salaryitem", slDays, "slprorationindex", 0, "numvalue", new BigDecimal("21.5"),
                "isnull", false);
        row(ct1, "hsas_calbsentry", "bizitem", bsBonus, "bsprorationindex", 0, "bscalamountvalue", new BigDecimal("100"));
        row(ct1, "hsas_calbsentry", "bizitem", bsBonus, "bsprorationindex", 1, "bscalamountvalue", new BigDecimal("300"));
        DynamicObject ct2 = obj("hsas_caltable");
        row(ct2, "hsas_caltableentry", "salaryitem", slNet, "slprorationindex", 0, "calamountvalue",
                new BigDecimal("2000"), "isnull", false);
        row(ct2, "hsas_caltableentry", "salaryitem", slDays, "slprorationindex", 0, "numvalue", BigDecimal.ZERO,
                "isnull", true);
        row(ct2, "hsas_calbsentry", "bizitem", bsBonus, "bsprorationindex", 0, "bscalamountvalue", new BigDecimal("50"));
        EntityStore.save(ct1);
        EntityStore.save(ct2);
        DynamicObject empgroup = save("hsas_empgroup", "name", "计薪组A");
        p1 = save("hsas_calperson", "caltask", task, "filenumber", "F001", "name", "张三", "empnumber", "E001",
                "calresultid", ct1.getPkValue(), "calstatus", "5", "empgroup", empgroup);
        p2 = save("hsas_calperson", "caltask", task, "filenumber", "F002", "name", "李四", "empnumber", "E002",
                "calresultid", ct2.getPkValue(), "calstatus", "1", "empgroup", empgroup);
        // The back-references can only be set after the persons are saved; the tables are then
        // saved again.
        ct1.set("calpersonid", p1.getPkValue());
        ct2.set("calpersonid", p2.getPkValue());
        EntityStore.save(ct1);
        EntityStore.save(ct2);
        // A single accumulator result is shared by both detail rows; caltask and calpersonid hold
        // raw key values, not objects.
        DynamicObject accResult = save("hsas_accresult", "acc", acYear);
        save("hsas_accdetails", "caltask", task.getPkValue(), "calpersonid", p1.getPkValue(), "accresult", accResult,
                "initvalue", new BigDecimal("100"), "currentvalue", new BigDecimal("50"), "currency", currency);
        save("hsas_accdetails", "caltask", task.getPkValue(), "calpersonid", p2.getPkValue(), "accresult", accResult,
                "initvalue", BigDecimal.ZERO, "currentvalue", new BigDecimal("200"), "currency", currency);
        return this;
    }

    public long taskId() {
        // Unboxes the stored key; before build() task is null and this throws
        // NullPointerException.
        return (Long) task.getPkValue();
    }

    public long tplId() {
        return (Long) tpl.getPkValue();
    }
}
