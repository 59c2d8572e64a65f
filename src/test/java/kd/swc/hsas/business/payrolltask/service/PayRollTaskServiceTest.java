/*
 * Covers PayRollTaskService's non-form logic: creating and numbering tasks, checks run before
 * saving, version and period look-ups, permissions, result-cover comparison and clean-up,
 * retro-task updates and adding calculation persons. Every test starts from a cleared store,
 * current user 31 and a fresh fixture. Most build a draft from the fixture, call the service, and
 * then read rows back through SWCDataServiceHelper to see what was stored or counted.
 */
package kd.swc.hsas.business.payrolltask.service;

import static kd.swc.hsas.business.payrolltask.service.PayRollTaskFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

class PayRollTaskServiceTest {

    /**
     * One helper on the task entity serves both the key look-ups and the row counts used before
     * and after service calls.
     */
    private final SWCDataServiceHelper tasks = new SWCDataServiceHelper("hsas_calpayrolltask");
    private final PayRollTaskService service = PayRollTaskService.createInstance();
    private PayRollTaskFixture data;

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        // User 31 is the expected creator of saved tasks and the user the permission rows in
        // modifiabilityAndPermissions are granted to.
        RequestContext.get().setCurrUserId(31L);
        data = new PayRollTaskFixture();
    }

    @Test
    void addPayrollTaskSavesTask() {
        // The tracker user is stored as a multi-base-data row under fbasedataid and is expected to
        // survive the save.
        DynamicObject user = save("bos_user", "name", "Ann");
        DynamicObject src = data.source();
        src.getDynamicObjectCollection("tracker").addNew().set("fbasedataid", user);
        // An earlier task for the same group, scene and period with calcount 2 makes the new
        // task's calcount 3, one more than the stored count.
        save("hsas_calpayrolltask", "payrollgroup", data.group.getPkValue(), "payrollscene", data.scene.getPkValue(),
                "period", data.period.getPkValue(), "calcount", 2, "taskstatus", "1", "hide", Boolean.FALSE);

        // The result map returns the new key as a string and the task name; the key is parsed back
        // to read the stored row.
        Map<String, String> result = service.addPayrollTask(src);
        DynamicObject task = tasks.queryOne(Long.valueOf(result.get("id")));
        assertEquals("Jan payroll", result.get("name"));
        assertEquals("3", task.getString("calcount"));
        // A newly created task is its own master, so masterid equals its id.
        assertEquals(task.getLong("id"), task.getLong("masterid"));
        // Country 86, islimitadd and ishandleproration are set in the fixture only on the group
        // version, the scene and the group's scene entry respectively, so these values show they
        // were copied from there.
        assertEquals(Arrays.asList("1", "A", "1", 31L, 86L, Boolean.TRUE, "1"),
                Arrays.asList(task.getString("taskstatus"), task.getString("status"), task.getString("enable"),
                        task.getLong("creator"), task.getLong("country"), task.get("islimitadd"),
                        task.get("ishandleproration")));
        // The draft sets only calrulev, so calrule must come from that version's boid, which holds
        // the base rule key.
        assertEquals(data.rule.getPkValue(), task.getLong("calrule.id"));
        assertEquals(data.jan31, task.getDate("ENDDATE"));
        assertEquals(Arrays.asList(2026, 1), Arrays.asList(task.getInt("payrollyear"), task.getInt("payrollmonth")));
        assertTrue(task.getString("number").startsWith("HSAS_CALPAYROLLTASK-"));
        assertEquals(user.getPkValue(), task.getDynamicObjectCollection("tracker").get(0).getLong("fbasedataid.id"));
    }

    @Test
    void addPayrollTaskRefusesDisabledGroup() {
        // A disabled group stops the save with mark payrollgroup and field payrollgroup.id, and
        // the unchanged count shows no task row was written.
        DynamicObject group = data.group;
        group.set("enable", "0");
        EntityStore.save(group);
        int before = tasks.count(null);
        Map<String, String> result = service.addPayrollTask(data.source());
        assertEquals("payrollgroup", result.get("isSaveErrorMark"));
        assertEquals("payrollgroup.id", result.get("SaveErrorField"));
        assertEquals(before, tasks.count(null));
    }

    /**
     * Adds the end date, rule and period type that the pre-save checks read on top of the plain
     * draft.
     */
    private DynamicObject task() {
        DynamicObject task = data.source();
        task.set("ENDDATE", data.jan31);
        task.set("calrule", data.rule);
        task.set("periodtype", data.periodType);
        return task;
    }

    /**
     * The order of these fields matters, because the map reports a single failing field per call.
     */
    private static final List<String> FIELDS =
            Arrays.asList("payrollgroup.id", "payrollscene.id", "calrule.id", "periodtype.id", "callistrule.id");

    @Test
    void saveCheckOrderAndMarks() {
        assertTrue(service.checkFieldsBeforeSaveDataAndGetErrMap(task(), FIELDS).isEmpty());
        // A null task gives an empty map rather than an error.
        assertTrue(service.checkFieldsBeforeSaveDataAndGetErrMap(null, FIELDS).isEmpty());

        DynamicObject disabledRule = task();
        // With the rule at status B the mark is payrollscene and the field is calrule.id; the rule
        // is restored straight after, because later checks in this test share it.
        data.rule.set("status", "B");
        EntityStore.save(data.rule);
        Map<String, String> marks = service.checkFieldsBeforeSaveDataAndGetErrMap(disabledRule, FIELDS);
        assertEquals(Arrays.asList("payrollscene", "calrule.id"),
                Arrays.asList(marks.get("isSaveErrorMark"), marks.get("SaveErrorField")));
        data.rule.set("status", "C");
        EntityStore.save(data.rule);

        DynamicObject lateRule = task();
        // An end date before the list rule version's bsed of jan1 makes callistrulev.id the
        // failing field.
        lateRule.set("ENDDATE", SWCDateTimeUtils.parseDate((Object) "2025-06-30"));
        marks = service.checkFieldsBeforeSaveDataAndGetErrMap(lateRule, FIELDS);
        assertEquals("callistrulev.id", marks.get("SaveErrorField"));

        DynamicObject badView = task();
        // Putting a rule version where the list view version belongs yields the field key 2, which
        // the copy message map checked below also covers.
        badView.set("callistviewv", data.ruleV);
        assertEquals("2",
                service.checkFieldsBeforeSaveDataAndGetErrMap(badView, FIELDS).get("SaveErrorField"));

        // Deleting the stored period makes period.id the failing field, even though the draft
        // still holds the period object.
        EntityStore.delete("hsbs_calperiod", Collections.singletonList(data.period.getPkValue()));
        assertEquals("period.id", service.checkFieldsBeforeSaveDataAndGetErrMap(task(), FIELDS).get("SaveErrorField"));
        assertNotNull(PayRollTaskService.getFieldErrMsgWhenSaveMap(false).get("calrulev.id"));
        assertNotNull(service.getFieldErrMsgWhenCopyMap().get("2"));
    }

    @Test
    void ruleVersionAfterEndDateIsInvalid() {
        DynamicObject task = task();
        // verifyCalRuleV is true only when the version's bsed (jan1) is after the given date:
        // false at jan31, true for the day before jan1, and true when the task has no calrulev.
        assertFalse(service.verifyCalRuleV(task, data.jan31));
        assertTrue(service.verifyCalRuleV(task, SWCDateTimeUtils.parseDate((Object) "2025-12-31")));
        task.set("calrulev", null);
        assertTrue(service.verifyCalRuleV(task, data.jan31));
    }

    @Test
    void preChecksForAddingTask() {
        // For a usable group the result is a map of keys that includes the scene and the current
        // list view version but not callistrule; a null id gives null, and a disabled list rule
        // turns the result into a one-message list.
        @SuppressWarnings("unchecked")
        Map<String, Long> info = (Map<String, Long>) PayRollTaskService.checkAndGetPayRollGroupInfo((Long) data.group.getPkValue());
        assertEquals(data.scene.getPkValue(), info.get("payrollscene"));
        assertEquals(data.viewV.getPkValue(), info.get("callistviewv"));
        assertFalse(info.containsKey("callistrule"));
        assertNull(PayRollTaskService.checkAndGetPayRollGroupInfo(null));
        data.listRule.set("enable", "0");
        EntityStore.save(data.listRule);
        assertEquals(Collections.singletonList("该薪资核算场景上的核算名单规则不可用，请重新选择薪资核算场景或联系管理员进行修改。"),
                PayRollTaskService.checkAndGetPayRollGroupInfo((Long) data.group.getPkValue()));

        // A date the list rule version covers gives null; a date before its bsed gives a non-null
        // result.
        assertNull(service.checkCalListRuleV((Long) data.listRule.getPkValue(), data.jan31));
        assertNotNull(service.checkCalListRuleV((Long) data.listRule.getPkValue(), SWCDateTimeUtils.parseDate((Object) "2025-01-01")));

        // A disabled type yields a message string naming it; once enabled, the result is the list
        // of entry keys, here just 5.
        DynamicObject type = save("hsbs_calperiodtype", "name", "Weekly", "enable", "0");
        assertEquals("“期间类型”：Weekly被禁用，无法使用期间数据。", service.checkPeriodTypeAndGetPeriodPkIdList(type));
        type.set("enable", "1");
        type.getDynamicObjectCollection("entryentity").addNew().setPkValue(5L);
        assertEquals(Collections.singletonList(5L), service.checkPeriodTypeAndGetPeriodPkIdList(type));

        // The result turns true as soon as any item row has ispayoutitem true; a single false row
        // is not enough.
        DynamicObject ruleV = new DynamicObject();
        ruleV.getDynamicObjectCollection("calruleitementry").addNew().set("ispayoutitem", Boolean.FALSE);
        assertFalse(service.verifyHasPayoutItem(ruleV));
        ruleV.getDynamicObjectCollection("calruleitementry").addNew().set("ispayoutitem", Boolean.TRUE);
        assertTrue(service.verifyHasPayoutItem(ruleV));

        // A null value gives an empty map; the value x gives an error message and a FieldTip on
        // the name field.
        assertTrue(PayRollTaskService.checkFieldsMustInput(null).isEmpty());
        Map<String, Object> tip = PayRollTaskService.checkFieldsMustInput("x");
        assertEquals("请按要求填写“名称”。", tip.get("errMsg"));
        assertEquals("name", ((kd.bos.form.FieldTip) tip.get("FieldTip")).getFieldKey());
    }

    @Test
    void attendancePeriodBeforeTaskPeriod() {
        // matchattperiod 1 gives the period before the task's (dec), 0 the task's own period, and
        // 2 or a null period give null.
        assertEquals(data.dec.getPkValue(), service.getAttDateRange(data.sceneV, data.period, data.periodType).getPkValue());
        data.sceneV.set("matchattperiod", "0");
        assertEquals(data.period.getPkValue(), service.getAttDateRange(data.sceneV, data.period, data.periodType).getPkValue());
        data.sceneV.set("matchattperiod", "2");
        assertNull(service.getAttDateRange(data.sceneV, data.period, data.periodType));
        assertNull(service.getAttDateRange(data.sceneV, null, data.periodType));
    }

    @Test
    void taskIdentityHelpers() {
        // With no stored tasks the count is 1; the key joins group, scene and period keys with
        // commas, and the default name joins group, scene and period names with hyphens.
        DynamicObject task = task();
        assertEquals("1", service.getCalCount(task));
        assertEquals(data.group.getPkValue() + "," + data.scene.getPkValue() + "," + data.period.getPkValue(),
                service.getPayRollGrpSceneAndPeriodKey(task));
        assertEquals("Staff-Normal-2026-01", service.getCalPayRollTaskDefaultName(task));
        // Without a period neither the count nor the key can be formed, so both are null.
        task.set("period", null);
        assertNull(service.getCalCount(task));
        assertNull(service.getPayRollGrpSceneAndPeriodKey(task));
        // Zero is treated as no key and gives null; any other value is returned boxed.
        assertEquals(Long.valueOf(7L), service.getPkId(7L));
        assertNull(service.getPkId(0L));
        assertNull(service.getDyObjFieldId(task, "period"));
        // A task with taskstatus 4 on group 1, scene 2 and period 3 is not matched by the filter
        // built for that same group, scene, period and task type 1.
        save("hsas_calpayrolltask", "payrollgroup", 1L, "payrollscene", 2L, "period", 3L, "tasktype", "1",
                "taskstatus", "4", "hide", Boolean.FALSE);
        assertEquals(0, tasks.count(new QFilter[] {PayRollTaskService.getGrpSceneAndPeriodFilter(1L, 2L, 3L, "1")}));
    }

    @Test
    void modifiabilityAndPermissions() {
        // Null means the stored status equals the expected one or the id is unknown; a status
        // mismatch gives a non-null result.
        DynamicObject stored = save("hsas_calpayrolltask", "taskstatus", "2", "org", 5L);
        long id = (Long) stored.getPkValue();
        assertNull(service.checkAllowModified(id, "2"));
        assertNotNull(service.checkAllowModified(id, "1"));
        assertNull(service.checkAllowModified(-1L, "1"));

        // Permission appears only after a data rule for user 31, this entity and opkey modify is
        // saved with org = 5, which the task's org matches.
        assertFalse(PayRollTaskService.checkDataPermission(id, "modify"));
        save("perm_datarule", "user", 31L, "entity", "hsas_calpayrolltask", "opkey", "modify", "rule", "org = 5");
        assertTrue(PayRollTaskService.checkDataPermission(id, "modify"));

        List<QFilter> filters = new ArrayList<>();
        // With no org grants the list gets no filter; after granting org 6 the added filter
        // matches no task, since none belongs to org 6.
        PayRollTaskService.setOrgAuthorFilter(filters);
        assertTrue(filters.isEmpty());
        save("perm_org", "user", 31L, "org", 6L);
        PayRollTaskService.setOrgAuthorFilter(filters);
        assertEquals(0, tasks.count(filters.toArray(new QFilter[0])));
    }

    /**
     * Item rows get salary items 500, 501 and so on, in argument order, with the given
     * allowresultcover flags.
     */
    private DynamicObject ruleWithItems(String... allow) {
        DynamicObject rule = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType("hsas_calrule"));
        for (int i = 0; i < allow.length; i++) {
            DynamicObject row = rule.getDynamicObjectCollection("calruleitementry").addNew();
            row.set("salaryitem", 500L + i);
            row.set("allowresultcover", allow[i]);
        }
        return EntityStore.save(rule);
    }

    @Test
    void resultCoverChangeAndCleanup() {
        // Both items allow cover in the old version, and the new one withdraws it from item 500,
        // so the change is detected and [500] is cached under keys built from the task id; the
        // same version or an unknown task gives false.
        DynamicObject oldV = ruleWithItems("1", "1");
        DynamicObject newV = ruleWithItems("0", "1");
        long taskId = (Long) save("hsas_calpayrolltask", "calrulev", oldV.getPkValue()).getPkValue();
        assertTrue(service.checkResultCoverChanged(taskId, (Long) newV.getPkValue()));
        assertEquals(Collections.singletonList(500L), SWCAppCache.get("cal_task_check_value_cache_key_" + taskId)
                .get("cal_task_check_cache_key_" + taskId, List.class));
        assertFalse(service.checkResultCoverChanged(taskId, (Long) oldV.getPkValue()));
        assertFalse(service.checkResultCoverChanged(-1L, (Long) newV.getPkValue()));

        // Cover rows are reached through the calculation person of the task; deleting item 500
        // removes its result-cover and prorate rows and leaves only the 501 row.
        long person = (Long) save("hsas_calperson", "caltask", taskId).getPkValue();
        save("hsas_calresultcoverdata", "calperson", person, "salaryitem", 500L);
        save("hsas_calresultcoverdata", "calperson", person, "salaryitem", 501L);
        save("hsas_proratecoverdata", "calperson", person, "salaryitem", 500L);
        service.deleteItemCoverData(taskId, Collections.singletonList(500L));
        assertEquals(1, new SWCDataServiceHelper("hsas_calresultcoverdata").count(null));
        assertEquals(0, new SWCDataServiceHelper("hsas_proratecoverdata").count(null));
    }

    @Test
    void ruleVersionGoesToRetroTasks() {
        // Only the task linked as retrotask of src gets rule version 99 and a modify time; src
        // keeps version 1.
        long src = (Long) save("hsas_calpayrolltask", "calrulev", 1L).getPkValue();
        long retro = (Long) save("hsas_calpayrolltask", "calrulev", 1L).getPkValue();
        save("hsas_retrotaskref", "srctask", src, "retrotask", retro);
        service.updateRetroTaskCalRuleV(99L, src);
        assertEquals(99L, tasks.queryOne(retro).getLong("calrulev"));
        assertNotNull(tasks.queryOne(retro).getDate("modifytime"));
        assertEquals(1L, tasks.queryOne(src).getLong("calrulev"));
    }

    @Test
    void autoAddCalPersonThroughCalculationApp() {
        // Two salary files belong to the fixture group and one to group 1; the first call adds two
        // persons and sets calpersoncount 2, a repeat call leaves the count at 2, and an unknown
        // task id gives a non-null result.
        save("hsas_salaryfile", "payrollgroup", data.group.getPkValue());
        save("hsas_salaryfile", "payrollgroup", data.group.getPkValue());
        save("hsas_salaryfile", "payrollgroup", 1L);
        long taskId = (Long) save("hsas_calpayrolltask", "payrollgroup", data.group.getPkValue()).getPkValue();
        assertNull(service.autoAddCalPerson(taskId));
        assertEquals(2, new SWCDataServiceHelper("hsas_calperson").count(
                new QFilter[] {new QFilter("caltask.id", "=", taskId)}));
        assertEquals(2, tasks.queryOne(taskId).getInt("calpersoncount"));
        assertNull(service.autoAddCalPerson(taskId));
        assertEquals(2, tasks.queryOne(taskId).getInt("calpersoncount"));
        assertNotNull(service.autoAddCalPerson(-1L));
    }
}
