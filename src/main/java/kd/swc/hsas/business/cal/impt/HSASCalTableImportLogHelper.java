/*
 * Finishes the import log record of a result-cover import: the JSON summary of the run and its
 * row counts are written to hsas_caltableimportlog under the log id the import was started with.
 */
package kd.swc.hsas.business.cal.impt;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HSASCalTableImportLogHelper {

    private static final Log logger = LogFactory.getLog(HSASCalTableImportLogHelper.class);

    private HSASCalTableImportLogHelper() {
    }

    /**
     * Marks the log record finished with the summary text, the number of uploaded rows and the
     * number that failed; the record is made when it does not exist yet. A null log id writes
     * nothing.
     */
    public static void logAll(Object logId, String info, int totalCount, int failCount) {
        if (logId == null) {
            return;
        }
        Long id = Long.valueOf(String.valueOf(logId));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltableimportlog");
        DynamicObject log = helper.queryOne(id);
        if (log == null) {
            log = helper.generateEmptyDynamicObject();
            log.set("id", id);
        }
        log.set("info", info);
        log.set("totalcount", totalCount);
        log.set("failcount", failCount);
        log.set("successcount", totalCount - failCount);
        log.set("status", "1");
        log.set("modifytime", new Date());
        helper.saveOne(log);
        logger.info("HSASCalTableImportLogHelper.logAll logId:{}, total:{}, fail:{}", id, totalCount, failCount);
    }
}
