// Stand-in for the salary base library's payroll-task operation locks: one holding operation per entity and key, in memory.
package kd.swc.hsbp.business.cal.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;


public class PayrollTaskHelper {

    private static final Map<String, String> HOLDERS = new ConcurrentHashMap<>();

    /**
     * Takes the task for the operation when it is free (or already held by the same operation) and
     * returns null; otherwise returns the operation that holds it and takes nothing.
     */
    public static CalPayRollTaskMutex tryLock(String entityNumber, String pkId, String operationKey) {
        String key = entityNumber + "#" + pkId;
        String holder = HOLDERS.putIfAbsent(key, operationKey);
        if (holder == null || holder.equals(operationKey)) {
            return null;
        }
        return new CalPayRollTaskMutex(pkId, CalPersonOperationEnum.getByOperationKey(holder));
    }

    /** Frees the task when the given operation holds it. */
    public static void release(String entityNumber, String pkId, String operationKey) {
        HOLDERS.remove(entityNumber + "#" + pkId, operationKey);
    }

    /**
     * The operation holding the task when it would block the given one (another operation holds
     * it); null otherwise. Takes nothing.
     */
    public static CalPayRollTaskMutex getExsitCalPayRollTaskMutex(String entityNumber, String pkId, String operationKey) {
        String holder = HOLDERS.get(entityNumber + "#" + pkId);
        if (holder == null || holder.equals(operationKey)) {
            return null;
        }
        return new CalPayRollTaskMutex(pkId, CalPersonOperationEnum.getByOperationKey(holder));
    }


    /** Effective versions (boid = calRuleId, not the current record) valid on endDate, latest first. */
    public static DynamicObject[] queryCalRuleVersionArr(long calRuleId, Date endDate) {
        QFilter filter = new QFilter("boid", "=", calRuleId);
        filter.and(new QFilter("iscurrentversion", "=", "0"));
        filter.and(new QFilter("datastatus", "in", new String[] {"1", "2"}));
        if (endDate != null) {
            filter.and(new QFilter("bsed", "<=", endDate));
        }
        return new SWCDataServiceHelper("hsas_calrule").query("id,boid,bsed", new QFilter[] {filter}, "bsed desc");
    }

    /**
     * Works out the task's taskstatus from its persons' calstatus and stores it: not calculated when
     * it has no persons or all are not calculated; calculated, audited or approved when all persons
     * are; otherwise in process.
     */
    public static void updateCalPayRollTaskStatus(Long taskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("id,taskstatus", taskId);
        if (task == null) {
            return;
        }
        Set<String> states = new HashSet<>();
        for (DynamicObject person : new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("calstatus",
                new QFilter[] {new QFilter("caltask.id", "=", taskId)})) {
            states.add(person.getString("calstatus"));
        }
        String only = states.size() == 1 ? states.iterator().next() : null;
        String status = CalPayrollTaskStateEnum.CALPROCESSING.getCode();
        if (states.isEmpty() || CalStateEnum.UNCAL.getCode().equals(only)) {
            status = CalPayrollTaskStateEnum.UNCAL.getCode();
        } else if (CalStateEnum.ALL_CALED.getCode().equals(only)) {
            status = CalPayrollTaskStateEnum.CALED.getCode();
        } else if (CalStateEnum.AUDIT.getCode().equals(only)) {
            status = CalPayrollTaskStateEnum.AUDIT.getCode();
        } else if (CalStateEnum.APPROVALED.getCode().equals(only)) {
            status = CalPayrollTaskStateEnum.APPROVALED.getCode();
        }
        task.set("taskstatus", status);
        taskHelper.updateOne(task);
    }

    /** Stores the number of the task's hsas_calperson rows in its calpersoncount. */
    public static void updateCalpayrollTaskPersonCount(Long calTaskId) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("id,calpersoncount", calTaskId);
        if (task == null) {
            return;
        }
        task.set("calpersoncount", new SWCDataServiceHelper("hsas_calperson").count(
                new QFilter[] {new QFilter("caltask.id", "=", calTaskId)}));
        taskHelper.updateOne(task);
    }
}
