/*
 * Runs pending salary-result transfer tasks one at a time. It loads tasks with transtatus "0" and
 * tries to lock each one on its calc-task and scheme pair. The first task it locks is marked "1",
 * then transferred, or passed status "3" with the error if the transfer fails. It then reloads the
 * list and repeats, stopping only after a pass where no task could be locked.
 */
package kd.swc.hsas.business.trans;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * caltabletranstask
 */
public class CaltableTransferTask implements Runnable {
    
    private static final Log LOGGER = LogFactory.getLog(CaltableTransferTask.class);
    
    @Override
    public void run() {
        try {
            // 每处理完一个任务后重新查询待迁移任务，直到没有可加锁的任务
            outer:
            while (true) {
                Map<String, DynamicObject> transTaskMap = getTransMap();
                for (DynamicObject transTask : transTaskMap.values()) {
                    //判断计算任务是否被锁
                    long calTaskId = transTask.getLong("caltask.id");
                    long caltabletranschId = transTask.getLong("caltabletransch.id");
                    // The key leaves out method, so tasks for the same calc task and scheme share
                    // a lock.
                    String key = calTaskId + "-translock-" + caltabletranschId;
                    boolean isLockOk = checkIsLockOk(transTask, key, calTaskId, caltabletranschId);
                    if (isLockOk) {
                        try {
                            //开始处理迁移
                            TransSalaryResultHelper.transSalaryResult(transTask);
                        } catch (Exception e) {
                            LOGGER.error("transfer error", e);
                            // 迁移失败
                            TransSalaryResultHelper.updateTranTask(transTask, null, null, null, "3", e.toString());
                        }
                        // Restarts from a fresh query, because the statuses just written change
                        // which rows are pending.
                        continue outer;
                    }
                }
                // Reached only when the list is empty or every task failed the lock check.
                break;
            }
        } catch (Exception e) {
            LOGGER.error("transfer job error", e);
            throw e;
        }
    }
    
    /**
     * tryLock waits up to 300000 ms. The lock is released when the try block closes, so it covers
     * only the check and the status update, not the transfer. A newer running task for the same
     * pair blocks a takeover; for example, one last modified at 10:00 blocks until after 10:30.
     * Errors are logged and return false.
     */
    private static boolean checkIsLockOk(DynamicObject transTask, String key, long calTaskId, long caltabletranschId) {
        boolean isLockOk = false;
        try (DLock lock = DLock.create(key)) {
            if (lock.tryLock(300000)) {
                //判断是否有正在执行的任务
                Date lockTime = getRunningTaskModifyTime(calTaskId, caltabletranschId);
                //判断锁超时
                if (lockTime == null || new Date().after(SWCDateTimeUtils.addMinute(lockTime, 30))) {
                    // 设置为执行中状态
                    TransSalaryResultHelper.updateTranTask(transTask, null, null, null, "1", null);
                    isLockOk = true;
                }
            }
        } catch (Exception e) {
            LOGGER.error("获取超时", e);
        }
        
        return isLockOk;
    }
    
    /**
     * 获取正在执行任务的最近修改时间
     */
    @Nullable
    private static Date getRunningTaskModifyTime(long calTaskId, long caltabletranschId) {
        SWCDataServiceHelper transTaskHelper = new SWCDataServiceHelper("hsas_caltabletranstask");
        QFilter filter = new QFilter("transtatus","=","1");
        filter.and("caltask","=",calTaskId);
        filter.and("caltabletransch","=",caltabletranschId);
        // Descending modifytime makes queryOne return the most recently touched running task.
        DynamicObject runningTask = transTaskHelper.queryOne("id,modifytime",filter.toArray(),"modifytime desc");
        Date lockTime = null;
        if (runningTask != null) {
            lockTime = runningTask.getDate("modifytime");
        }
        return lockTime;
    }
    
    /**
     * 获取所有等待迁移的任务
     */
    @NotNull
    private static Map<String,DynamicObject> getTransMap() {
        // 获取待迁移的任务 
        SWCDataServiceHelper transTaskHelper = new SWCDataServiceHelper("hsas_caltabletranstask");
        // Pending rows are those with transtatus "0" and a calc task that is neither 0 nor null.
        QFilter filter = new QFilter("transtatus","=","0");
        filter.and("caltask","!=",0L);
        filter.and("caltask","is not null",null);
        DynamicObject[] transTasks = transTaskHelper.query("id,caltask.id,caltabletransch.id,starttime,endtime,transnum,transtatus,parentid,createtime,method,deletenum,caltabletranschv.id",
                filter.toArray(),"createtime desc");
        Map<String, DynamicObject> transTaskMap = new LinkedHashMap<String, DynamicObject>(16);
        for (DynamicObject transTask : transTasks) {
            long calTaskId = transTask.getLong("caltask.id");
            long caltabletranschId = transTask.getLong("caltabletransch.id");
            // 同一计算任务、方法和方案只保留一条
            String method = transTask.getString("method");
            String key = calTaskId + method + caltabletranschId;
            // Rows arrive newest first, and put overwrites the value but keeps the key's first
            // position. For example, with newer A and older B sharing a key, the map holds B in
            // A's place.
            transTaskMap.put(key, transTask);
        }
        return transTaskMap;
    }
    
}
