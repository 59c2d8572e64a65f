/*
 * Scheduler entry point that hands a new CaltableTransferTask to the cal-table transfer thread
 * pool and returns at once, so the end log marks the hand-off, not the finished transfer.
 */
package kd.swc.hsas.business.trans;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.StopTask;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;

public class CaltableTransferBizTask extends AbstractTask implements StopTask {
    private static final Log LOGGER = LogFactory.getLog(CaltableTransferBizTask.class);
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("CaltableTransferTask execute start");
        // The transfer runs on a pool thread, so its exceptions never reach this execute call.
        SWCThreadPoolFactory.getCalTableTransThreadpool().execute(new CaltableTransferTask());
        LOGGER.info("CaltableTransferTask execute end");
    }
}
