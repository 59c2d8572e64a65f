// Stand-in for the HR base library's background-task helper: records the floating tasks made for a page.
package kd.hr.hbp.business.bgtask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class HRBackgroundTaskHelper {

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    private final Map<String, String> taskNames = new ConcurrentHashMap<>();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    /** Makes a background task and returns its id. */
    public String createBaskgroundTask(String taskClassKey, String taskName, boolean isFloating, String pageId,
            Map<String, Object> params) {
        String taskId = UUID.randomUUID().toString();
        taskNames.put(taskId, taskName);
        return taskId;
    }
}
