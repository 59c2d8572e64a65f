// Stand-in for the HR base library's background-task helper: logs the tasks made and the progress fed back for them.
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HRBackgroundTaskHelper {

    private static final Log LOGGER = LogFactory.getLog(HRBackgroundTaskHelper.class);
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public void feedbackProgress(String taskId, int percent, String description, Map<String, Object> data) {
        LOGGER.info("background task {} progress {}% {}", taskId, percent, description);
    }

    /** Makes a background task for the page and returns its id. */
    public String createBaskgroundTask(String taskClassKey, String taskName, boolean isFloating, String pageId,
            Map<String, Object> params) {
        String taskId = java.util.UUID.randomUUID().toString();
        LOGGER.info("background task {} created: {}", taskId, taskName);
        return taskId;
    }
}
