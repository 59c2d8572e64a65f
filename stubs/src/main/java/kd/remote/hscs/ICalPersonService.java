// Stand-in for the calculation app's calculation-person service: records each refresh-list request it is asked to start.
package kd.remote.hscs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ICalPersonService {

    /** Requests received, each as {calTaskId, selected person ids, refresh type}. */
    public static final List<Object[]> REFRESH_REQUESTS = new CopyOnWriteArrayList<>();

    public Object getCalRefreshList(Long calTaskId, List<Long> calPersonIds, String refreshType) {
        REFRESH_REQUESTS.add(new Object[] {calTaskId, calPersonIds, refreshType});
        return null;
    }
}
