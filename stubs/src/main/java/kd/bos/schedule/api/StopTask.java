// Stand-in for the host platform's scheduler contract for tasks that can be stopped: a marker here, as nothing here stops a task.
package kd.bos.schedule.api;

public interface StopTask {
}
