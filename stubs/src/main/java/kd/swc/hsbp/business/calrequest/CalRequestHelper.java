// Stand-in for the salary base library's calculation-request log: rows of hsas_calrequest in the store.
package kd.swc.hsbp.business.calrequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CalRequestHelper {

    private static final AtomicLong BATCH_SEQUENCE = new AtomicLong();

    /** Saves a new request row for the record. */
    public static void saveCalRequest(Long calTaskId, int count, String requestType, String runStatus,
                                      Long calRecordId, String batchNum) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrequest");
        DynamicObject request = helper.generateEmptyDynamicObject();
        Date now = new Date();
        request.set("caltask", calTaskId);
        request.set("count", count);
        request.set("requesttype", requestType);
        request.set("runstatus", runStatus);
        request.set("calrecord", calRecordId);
        request.set("batchnum", batchNum);
        request.set("creator", RequestContext.get().getCurrUserId());
        request.set("createtime", now);
        request.set("modifytime", now);
        helper.saveOne(request);
    }

    /** Sets the run status of the record's request rows. */
    public static void updateCalRequest(Long calRecordId, String runStatus) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrequest");
        for (DynamicObject request : helper.query("id,runstatus", new QFilter[] {new QFilter("calrecord", "=", calRecordId)})) {
            request.set("runstatus", runStatus);
            request.set("modifytime", new Date());
            helper.updateOne(request);
        }
    }

    /** A new batch number: time stamp plus a sequence. */
    public static String getBatchNum() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + BATCH_SEQUENCE.incrementAndGet();
    }
}
