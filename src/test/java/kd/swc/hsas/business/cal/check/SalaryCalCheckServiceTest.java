/*
 * SalaryCalCheckService.beforeCalCheck returns null when a payroll task may be calculated and
 * otherwise returns the refusal message. On success it writes calculation parameters into the
 * task's operation map. Each test resets CalFixture and builds four salary items, then a rule and
 * a task over some of them and, where needed, a tax item mapping scheme. The ext map passes the
 * invoke type in and, when the scheme has gaps, receives a form flag and the list of missing
 * items.
 */
package kd.swc.hsas.business.cal.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.CalFixture;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.vo.CalPayRollTask;

class SalaryCalCheckServiceTest {

    /**
     * The rule-D failure below shows that the check wants one item of each of four kinds. These
     * four items differ only in number, name and the last two arguments of CalFixture.item, and
     * together they pass.
     */
    private long source;
    private long result;
    private long preTax;
    private long afterTax;

    @BeforeEach
    void setUp() {
        CalFixture.reset();
        source = CalFixture.item("S001", "应发", "0", "1");
        result = CalFixture.item("S002", "个税", "1", "2");
        preTax = CalFixture.item("S003", "基本工资", "0", "0");
        afterTax = CalFixture.item("S004", "实发", "1", "0");
    }

    /** The tax scheme of org 100 / country 1000001 with a version mapping the given items. */
    private long scheme(long preItem, long afterItem) {
        long schemeId = CalFixture.save("hsbs_taxprojscheme", "org", CalFixture.ref("bos_org", 100L),
                "country", CalFixture.ref("bd_country", 1000001L), "status", "C", "enable", "1",
                "iscurrentversion", "1").getLong("id");
        // The version points at the saved scheme through boid and maps preItem as a pre-tax entry
        // and afterItem as an after-tax entry. Its id is what the check reports as
        // TAXITEMSCHEMEVID.
        DynamicObject version = CalFixture.obj("hsbs_taxprojscheme", "boid", schemeId, "name", "方案一",
                "bsed", CalFixture.date("2025-01-01"), "datastatus", "1", "iscurrentversion", "0");
        version.getDynamicObjectCollection("salarymapentry").addNew()
                .set("presalaryitem", CalFixture.ref("hsbs_salaryitem", preItem));
        version.getDynamicObjectCollection("taxmapentry").addNew()
                .set("aftersalaryitem", CalFixture.ref("hsbs_salaryitem", afterItem));
        return EntityStore.save(version).getLong("id");
    }

    /**
     * The operation map starts empty and mutable so the check can fill it; "T001" is the number
     * the refusal messages quote.
     */
    private static CalPayRollTask vo(long taskId, String openTaxCal) {
        CalPayRollTask task = new CalPayRollTask();
        task.setCalPayRollTaskId(taskId);
        task.setNumber("T001");
        task.setOpenTaxCal(openTaxCal);
        task.setOperationParam(new HashMap<>());
        return task;
    }

    private static String check(long taskId, String openTaxCal, Map<String, Object> ext) {
        return new SalaryCalCheckService().beforeCalCheck(vo(taskId, openTaxCal),
                CalPayrollTaskHelper.queryTaskInfoById(taskId), ext);
    }

    private static Map<String, Object> calInterface() {
        Map<String, Object> ext = new HashMap<>();
        ext.put("invokeType", "calInterface");
        return ext;
    }

    // A task whose rule and tax scheme fit passes and gets its calculation parameters.
    @Test
    void beforeCalCheckPassesAndFillsParams() {
        // The scheme maps exactly the rule's source and result items, so the scheme check finds
        // nothing missing.
        long schemeVid = scheme(source, result);
        long ruleVid = CalFixture.rule("规则A", "1", source, result, preTax, afterTax);
        long taskId = CalFixture.task(ruleVid, "2");
        CalPayRollTask task = vo(taskId, "1");

        assertNull(new SalaryCalCheckService().beforeCalCheck(task, CalPayrollTaskHelper.queryTaskInfoById(taskId),
                calInterface()));

        // Four rule items give "4", and every parameter is stored as a string.
        assertEquals("4", task.getOperationParam().get("salaryItemCount"));
        assertEquals(String.valueOf(ruleVid), task.getOperationParam().get("calRuleHisId"));
        assertEquals(String.valueOf(schemeVid), task.getOperationParam().get("TAXITEMSCHEMEVID"));
    }

    @Test
    void runningCalculationAndMutexAreRefused() {
        long taskId = CalFixture.task(CalFixture.rule("规则A", "0", preTax), "2");
        // The "cancelcal" lock refuses a plain call but not one marked calInterface, which passes
        // while the lock is still held.
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(taskId), "cancelcal");
        assertEquals("当前核算任务正在计算回滚中，无法进行计算操作。", check(taskId, "0", new HashMap<>()));
        assertNull(check(taskId, "0", calInterface()));

        // A calculation record of the task with optype "1" and calstatus "1" then refuses even the
        // calInterface call.
        CalFixture.save("hsas_calrecord", "caltask", taskId, "optype", "1", "calstatus", "1");
        assertEquals("T001正在计算中，请稍候。", check(taskId, "0", calInterface()));
    }

    @Test
    void ruleItemErrors() {
        // The unsaved id sits in the second rule entry, so the message names row 2, counting from
        // 1.
        long missingItem = EntityStore.nextId();
        long broken = CalFixture.task(CalFixture.rule("规则B", "0", preTax, missingItem), "2");
        assertEquals("计算规则“规则B”的第2行分录的薪酬项目不存在或已删除，请重新维护计算规则。", check(broken, "0", calInterface()));

        // The rule is a bare reference carrying only a name, so it has no item rows at all.
        DynamicObject ruleWithoutRows = CalFixture.ref("hsas_calrule", EntityStore.nextId());
        ruleWithoutRows.set("name", "规则C");
        long empty = CalFixture.save("hsas_calpayrolltask", "number", "T002", "calrulev", ruleWithoutRows).getLong("id");
        assertEquals("计算规则“规则C”没有维护薪酬项目。", check(empty, "0", calInterface()));

        // With tax calculation on ("1"), a rule lacking an after-tax non-tax item is refused.
        long noAfterTax = CalFixture.task(CalFixture.rule("规则D", "1", source, result, preTax), "2");
        assertEquals("计算规则“规则D”中，至少包含一个税前的非个税项目、税前的个税源项目、税后的个税结果项目、税后的非个税项目。",
                check(noAfterTax, "1", calInterface()));
    }

    @Test
    void taxSchemeErrors() {
        long taskId = CalFixture.task(CalFixture.rule("规则A", "1", source, result, preTax, afterTax), "2");
        // With tax calculation on and no scheme saved for org 100 and country 1000001, the check
        // gives this refusal.
        assertEquals("当前核算任务无对应个税项目映射方案。", check(taskId, "1", calInterface()));

        // Mapping preTax instead of source leaves S001 uncovered; the message lists it as number,
        // full-width colon, name.
        scheme(preTax, result);
        Map<String, Object> ext = calInterface();
        assertEquals("核算任务（T001）对应的个税项目映射方案“方案一”未包含以下个税源项目/个税结果项目:S001：应发。",
                check(taskId, "1", ext));
        // The check writes the form flag and the list of missing items back into the caller's ext
        // map.
        assertEquals(Boolean.TRUE, ext.get("isShowForm"));
        assertEquals(Collections.singletonList("S001：应发"), ext.get("failList"));
    }
}
