// Stand-in for the host platform's scheduler record of one task run: its id and its job and schedule ids.
package kd.bos.schedule.api;

public class TaskInfo {

    private final String id;
    private final String jobId;
    private final String scheduleId;

    public TaskInfo(String id, String jobId, String scheduleId) {
        this.id = id;
        this.jobId = jobId;
        this.scheduleId = scheduleId;
    }

    public String getJobId() {
        return jobId;
    }

    public String getScheduleId() {
        return scheduleId;
    }
}
