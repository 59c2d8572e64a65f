package kd.swc.hsas.common.utils;

import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Task-centre cache of background export progress, keyed by the download task id.
 */
public class TaskUtil {

    /**
     * App-cache region that holds the progress of each download task.
     */
    public static final String EXPORT_TASK_CACHE = "hsas_exporttask_progress";

    public static void addTaskInfoToCache(CalTableExportProgressInfo progressInfo, long total, double progress,
                                          int complete, String taskId) {
        progressInfo.setTotal(total);
        progressInfo.setProgress(progress);
        progressInfo.setComplete(complete);
        SWCAppCache.get(EXPORT_TASK_CACHE).put(taskId, progressInfo);
    }
}
