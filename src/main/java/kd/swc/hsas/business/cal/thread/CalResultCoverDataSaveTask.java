/*
 * Saves prepared result-cover rows on a pool thread: hsas_calresultcoverdata rows for the sum
 * cover type "2", hsas_proratecoverdata rows for any other type. Callers delete the old rows
 * first.
 */
package kd.swc.hsas.business.cal.thread;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;

public class CalResultCoverDataSaveTask implements Runnable {

    private static final Log logger = LogFactory.getLog(CalResultCoverDataSaveTask.class);

    private final List<DynamicObject> coverDataList;

    private final String coverType;

    public CalResultCoverDataSaveTask(List<DynamicObject> coverDataList, String coverType) {
        this.coverDataList = coverDataList;
        this.coverType = coverType;
    }

    @Override
    public void run() {
        if (SWCListUtils.isEmpty(coverDataList)) {
            return;
        }
        String entityName = "2".equals(coverType) ? "hsas_calresultcoverdata" : "hsas_proratecoverdata";
        new SWCDataServiceHelper(entityName).save(coverDataList.toArray(new DynamicObject[0]));
        logger.info("CalResultCoverDataSaveTask saved {} rows of {}", coverDataList.size(), entityName);
    }
}
