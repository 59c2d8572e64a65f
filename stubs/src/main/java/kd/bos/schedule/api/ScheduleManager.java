// Stand-in for the host platform's schedule manager: records disabled job and schedule ids in memory.
package kd.bos.schedule.api;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class ScheduleManager {

    private final Set<String> disabledJobIds = Collections.synchronizedSet(new LinkedHashSet<String>());
    private final Set<String> disabledScheduleIds = Collections.synchronizedSet(new LinkedHashSet<String>());

    public void disableJob(String jobId) {
        disabledJobIds.add(jobId);
    }

    public void disableSchedule(String scheduleId) {
        disabledScheduleIds.add(scheduleId);
    }

    /** A snapshot of the disabled job ids, in the order they were disabled. */
    public Set<String> getDisabledJobIds() {
        synchronized (disabledJobIds) {
            return new LinkedHashSet<>(disabledJobIds);
        }
    }

    /** A snapshot of the disabled schedule ids, in the order they were disabled. */
    public Set<String> getDisabledScheduleIds() {
        synchronized (disabledScheduleIds) {
            return new LinkedHashSet<>(disabledScheduleIds);
        }
    }
}
