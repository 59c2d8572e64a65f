// Stand-in for the salary base library's calculation-person helper: cache keys of the person jobs.
package kd.swc.hsbp.business.calperson;

import java.text.MessageFormat;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

public class CalPersonHelper {

    public static String getRefreshPersonProgresKey(Long calTaskId) {
        return "refreshperson_progress_" + calTaskId;
    }


    /** Mutex scope of payroll tasks: "task" (one holder per task) in this stand-in. */
    public static String getCalTaskMutexType() {
        return "task";
    }

    /** Takes the list lock as its task operation; empty text when taken, else the conflict message. */
    public static String tryLock(Long calTaskId, CalPersonLockEnum lockEnum) {
        CalPayRollTaskMutex mutex = PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(calTaskId),
                lockEnum.getOperation().getOperationKey());
        if (mutex == null) {
            return "";
        }
        return MessageFormat.format(ResManager.loadKDString("当前核算任务正在{0}中，无法进行{1}操作。", "CalPersonHelper_0",
                "swc-hsbp-business"), mutex.getCalPersonOperationEnum().getOperationName(),
                lockEnum.getOperation().getOperationName());
    }

    public static void releaseLock(Long calTaskId, String operationKey) {
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), operationKey);
    }

    /**
     * Effective versions of the salary files (boid in fileIds) that the task's list rule admits: here
     * those of the task's payroll group with pay status "1" whose [bsed, bsled] overlaps the task period.
     */
    public static java.util.List<Long> getSalaryFileHisByRule(java.util.Set<Long> fileIds,
            kd.swc.hsbp.common.vo.CalPayRollTaskVO task) {
        kd.bos.orm.query.QFilter filter = new kd.bos.orm.query.QFilter("boid", "in", fileIds);
        filter.and("iscurrentversion", "=", "0");
        filter.and("datastatus", "in", new String[] {"1", "2"});
        filter.and("paystatus", "=", "1");
        filter.and("payrollgroup.id", "=", task.getPayrollgroupId());
        filter.and("bsed", "<=", task.getEnddate());
        java.util.List<Long> ids = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject version : new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper(
                "hsas_salaryfile").queryOriginalCollection("id,bsled", new kd.bos.orm.query.QFilter[] {filter})) {
            java.util.Date bsled = version.getDate("bsled");
            if (bsled == null || !bsled.before(task.getStartdate())) {
                ids.add(version.getLong("id"));
            }
        }
        return ids;
    }

    public static String getDelPersonProgresKey(Long calTaskId) {
        return "delperson_progress_" + calTaskId;
    }

    /** Deletes the proration relations (hsas_calprorationrel) of the calculation persons. */
    public static void deleteProration(java.util.List<Long> calPersonIds) {
        new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calprorationrel").deleteByFilter(
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("calpersonid", "in", calPersonIds)});
    }
}
