// Stand-in for the host platform's scheduled task base: the scheduler sets the task id and calls execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    /** Id of the running task; ScheduleServiceHelper.queryTask(taskId) finds its job and schedule. */
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
