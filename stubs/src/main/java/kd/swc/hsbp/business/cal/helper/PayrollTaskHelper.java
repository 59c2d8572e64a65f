// Stand-in for the salary base library's payroll-task operation locks: one holding operation per entity and key, in memory.
package kd.swc.hsbp.business.cal.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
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
}
