/*
 * Checks the payroll-task helper against a fixture store that is reseeded before every test with
 * one organization, one rule version and one task row. The tests read that row back through the id
 * lookups, drive the per-prefix serial counter, and use the task locks that the mutex checks and
 * cancelCalCheck take and release. They also build the calc-person list parameters and open that
 * list through a form plugin. Lock state carries over between calls within a test, so the order of
 * calls in the mutex test matters.
 */
package kd.swc.hsas.business.calpayrolltask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.CalFixture;
import kd.swc.hsas.business.cal.service.SalaryCalService;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

class CalPayrollTaskHelperTest {

    /**
     * Id of the task created in setUp; each test reads and locks only this task.
     */
    private long taskId;

    @BeforeEach
    void setUp() {
        // Runs before every test, so every test starts from the same seeded rows and no lock or
        // serial is left over from another test.
        CalFixture.reset();
        CalFixture.save("bos_org", "id", 100L, "name", "总部");
        // The rule version id is used twice: to create the task and as the target of its calrulev
        // reference.
        long ruleVid = CalFixture.rule("规则A", "0");
        taskId = CalFixture.task(ruleVid, "2");
        // Saved under the id returned by CalFixture.task; taskLookups reads these values back, for
        // example number T001, org 100, calcount 2, calpersoncount 7, period 88, scene version 66
        // and country 1000001.
        CalFixture.save("hsas_calpayrolltask", "id", taskId, "number", "T001", "name", "一月工资", "taskstatus", "2",
                "tasktype", "0", "calcount", 2, "calpersoncount", 7, "org", CalFixture.ref("bos_org", 100L),
                "calrule", CalFixture.ref("hsas_calrule", 77L), "calrulev", CalFixture.ref("hsas_calrule", ruleVid),
                "country", CalFixture.ref("bd_country", 1000001L), "period", CalFixture.ref("hsas_calperiod", 88L),
                "payrollscenev", CalFixture.ref("hsas_payrollscene", 66L), "startdate", CalFixture.date("2026-01-01"));
    }

    // Task lookups by id.
    @Test
    void taskLookups() {
        // getTaskInfo turns references and numbers into strings: the org reference to id 100 comes
        // back as "100", the name is read from the bos_org row, and calcount 2 becomes "2".
        Map<String, String> info = CalPayrollTaskHelper.getTaskInfo(taskId);
        assertEquals("T001", info.get("payrolltaskdatanumber"));
        assertEquals("100", info.get("orgId"));
        assertEquals("总部", info.get("orgName"));
        assertEquals("2", info.get("calCount"));
        assertEquals("88", info.get("calPeriodVId"));
        assertEquals("66", info.get("payRollSceneVId"));
        assertEquals("1000001", info.get("countryId"));

        // Unlike getTaskInfo, getStatusMap keeps calpersoncount as the integer 7.
        Map<String, Object> status = CalPayrollTaskHelper.getStatusMap(taskId);
        assertEquals(7, status.get("calpersoncount"));
        assertEquals("0", status.get("taskType"));
        assertEquals("2", CalPayrollTaskHelper.queryTaskInfoById(taskId).getString("taskstatus"));

        // An id that was never saved makes both lookups return null instead of throwing.
        long missing = EntityStore.nextId();
        assertNull(CalPayrollTaskHelper.queryTaskInfoById(missing));
        assertNull(CalPayrollTaskHelper.getTaskInfo(missing));

        // checkHasRetro turns true once any hsas_retrotaskref row names the task as its srctask.
        assertFalse(CalPayrollTaskHelper.checkHasRetro(taskId));
        CalFixture.save("hsas_retrotaskref", "srctask", CalFixture.ref("hsas_calpayrolltask", taskId));
        assertTrue(CalPayrollTaskHelper.checkHasRetro(taskId));
    }

    // The serial for a prefix reads stored + 1 and is written only by saveSerialNumber.
    @Test
    void serialNumberCounter() {
        // Trace: nothing stored gives 1; after storing 1 the result is 2; after storing 5 it is 6.
        // The stored value is replaced, not added to.
        assertEquals(1, CalPayrollTaskHelper.getSerialIndex("CT2026"));
        CalPayrollTaskHelper.saveSerialNumber(1, "CT2026", "hsas_calpayrolltask");
        assertEquals(2, CalPayrollTaskHelper.getSerialIndex("CT2026"));
        CalPayrollTaskHelper.saveSerialNumber(5, "CT2026", "hsas_calpayrolltask");
        assertEquals(6, CalPayrollTaskHelper.getSerialIndex("CT2026"));
        // Repeated saves for one prefix update a single row rather than adding rows.
        assertEquals(1, EntityStore.select("hsas_serialnumber", new QFilter[] {new QFilter("prefixserial", "=", "CT2026")}).size());
    }

    // The locking check takes the task for its operation; other operations are then refused.
    @Test
    void mutexChecksTakeAndReportTheTaskLock() {
        CalPayRollTask task = new CalPayRollTask();
        task.setCalPayRollTaskId(taskId);
        task.setNumber("T001");
        // A null result means no conflict; this call also holds the task for the calc operation,
        // which the checks below then see.
        assertNull(CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(task, CalPersonOperationEnum.OP_CAL));

        assertEquals("当前核算任务正在计算中，无法进行计算回滚操作。",
                CalPayrollTaskHelper.checkCalTaskIsMutex(taskId, CalPersonOperationEnum.CANCEL_CAL));
        // Asking again for the operation that already holds the task is not refused.
        assertNull(CalPayrollTaskHelper.checkCalTaskIsMutex(taskId, CalPersonOperationEnum.OP_CAL));
        assertEquals("当前核算任务正在计算中，无法进行计算回滚操作。", new SalaryCalService().cancelCalCheck(taskId));
        assertEquals("当前核算任务正在计算中，无法进行计算回滚操作。",
                CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(task, CalPersonOperationEnum.CANCEL_CAL));
        // The task-object variant also sets a per-task message built from the task number, here
        // T001.
        assertEquals("编码为T001的核算任务：正在计算中，无法计算回滚。", task.getCalPayRollTaskValidatorErrorMsg());

        // Once the calc lock is released, cancelCalCheck succeeds and itself holds the task for
        // calc rollback, so a following calc request is refused with the rollback message.
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), "cal");
        assertNull(new SalaryCalService().cancelCalCheck(taskId));
        assertEquals("当前核算任务正在计算回滚中，无法进行计算操作。",
                CalPayrollTaskHelper.checkCalTaskIsMutex(taskId, CalPersonOperationEnum.OP_CAL));
        // An id with no stored task gives the not-found message, not a lock message.
        assertEquals("核算任务不存在或已删除。", new SalaryCalService().cancelCalCheck(EntityStore.nextId()));
    }

    // The calc-person list of a task opens in a new main tab with the task's parameters.
    @Test
    void openCalPersonListOfTask() {
        // The page id is the caller's page id, then "bill", then the task id, for example P1bill
        // plus taskId.
        ListShowParameter parameter = CalPayrollTaskHelper.getCalTableListForm("P1", taskId);
        // The custom parameters come from the task info map: org "100", period "88" and calcount
        // "2"; isEdit is false and isSplitPage is true.
        CalPayrollTaskHelper.addCalPersonCustomParam(taskId, CalPayrollTaskHelper.getTaskInfo(taskId), parameter);
        assertEquals("P1bill" + taskId, parameter.getPageId());
        assertEquals(ShowType.MainNewTabPage, parameter.getOpenStyle().getShowType());
        assertEquals("hsas_calperson", parameter.getBillFormId());
        assertEquals("hsas_calpersonlist", parameter.getFormId());
        assertEquals("100", parameter.getCustomParam("org"));
        assertEquals("88", parameter.getCustomParam("calPeriodId"));
        assertEquals("2", parameter.getCustomParam("calTimes"));
        assertEquals(Boolean.FALSE, parameter.getCustomParam("isEdit"));
        assertEquals(Boolean.TRUE, parameter.getCustomParam("isSplitPage"));

        // openCalPersonListView takes its page id prefix from the plugin's view, here P2, and
        // shows the list form in that view.
        FormView view = new FormView("P2");
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        plugin.setView(view);
        CalPayrollTaskHelper.openCalPersonListView(plugin, taskId);
        assertEquals("P2bill" + taskId, view.getShownForms().get(0).getPageId());
    }
}
