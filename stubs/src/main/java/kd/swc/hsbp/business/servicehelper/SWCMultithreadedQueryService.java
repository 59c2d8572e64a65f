// Stand-in for the salary base library's batched query service: loads whole records from the in-memory store.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.QueryEngine;

public class SWCMultithreadedQueryService {

    private static final SWCMultithreadedQueryService INSTANCE = new SWCMultithreadedQueryService();

    public static SWCMultithreadedQueryService getInstance() {
        return INSTANCE;
    }

    /**
     * The records matching the filters, ordered, with their entry rows. The host splits the work
     * into batches of batchSize on worker threads; the in-memory store answers in one go.
     */
    public DynamicObject[] getData(String entityName, String selectFields, QFilter[] filters, String orderBy,
                                   int batchSize) throws InterruptedException {
        return QueryEngine.load(entityName, filters, orderBy, 0).toArray(new DynamicObject[0]);
    }
}
