// Stand-in for the host platform's query service: flat rows from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.QueryEngine;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryEngine.query(entityName, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy) {
        return QueryEngine.query(entityName, selectFields, filters, orderBy, 0);
    }
}
