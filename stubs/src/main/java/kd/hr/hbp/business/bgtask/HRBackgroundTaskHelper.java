// Stand-in for the HR base library's background-task helper: logs the progress fed back for a task.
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
}
