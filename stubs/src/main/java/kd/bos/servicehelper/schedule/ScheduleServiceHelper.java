// Stand-in for the host platform's schedule helper: finds registered task runs in memory.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    private ScheduleServiceHelper() {
    }

    /** The task run with this id, or null when the scheduler knows no such task. */
    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    /** Records a task run of the given job and schedule, as the scheduler does before it runs a task. */
    public static TaskInfo registerTask(String taskId, String jobId, String scheduleId) {
        TaskInfo taskInfo = new TaskInfo(taskId, jobId, scheduleId);
        TASKS.put(taskId, taskInfo);
        return taskInfo;
    }
}
