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
}
