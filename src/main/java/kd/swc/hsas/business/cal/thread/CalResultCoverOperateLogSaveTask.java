/*
 * Saves result-cover operation log rows (hsas_resultcoveroplog) on a pool thread.
 */
package kd.swc.hsas.business.cal.thread;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * Each instance saves one batch of log rows handed over at construction; the list is kept as
 * given, not copied.
 */
public class CalResultCoverOperateLogSaveTask implements Runnable {

    private static final Log logger = LogFactory.getLog(CalResultCoverOperateLogSaveTask.class);

    private final List<DynamicObject> coverLogDataList;

    public CalResultCoverOperateLogSaveTask(List<DynamicObject> coverLogDataList) {
        this.coverLogDataList = coverLogDataList;
    }

    @Override
    public void run() {
        // A null or empty list returns before any save, so no log line is written either.
        if (SWCListUtils.isEmpty(coverLogDataList)) {
            return;
        }
        // All rows go to the service in one save call; the logged count is the list size.
        new SWCDataServiceHelper("hsas_resultcoveroplog").save(coverLogDataList.toArray(new DynamicObject[0]));
        logger.info("CalResultCoverOperateLogSaveTask saved {} log rows", coverLogDataList.size());
    }
}
