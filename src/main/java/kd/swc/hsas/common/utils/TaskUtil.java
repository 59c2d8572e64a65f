package kd.swc.hsas.common.utils;

import com.alibaba.fastjson.JSON;

import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 后台任务工具
 */
public class TaskUtil {

    /** Cache region of background-task progress, keyed by task id. */
    public static final String TASK_INFO_CACHE_REGION = "hsas_bgtaskinfo";

    /**
     * Fills the progress object and publishes a snapshot of it (JSON) in the background-task
     * cache under the task id, where the task's progress page reads it.
     */
    public static void addTaskInfoToCache(CalTableExportProgressInfo progressInfo, long total, double progress,
            int complete, String taskId) {
        synchronized (progressInfo) {
            progressInfo.setTotal(total);
            progressInfo.setProgress(progress);
            progressInfo.setComplete(complete);
            SWCAppCache.get(TASK_INFO_CACHE_REGION).put(taskId, JSON.toJSONString(progressInfo));
        }
    }
}
