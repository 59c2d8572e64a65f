// Stand-in for the host platform's query service: flat rows from the in-memory store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.orm.store.QueryEngine;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryEngine.query(entityName, selectFields, filters, null, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy) {
        return QueryEngine.query(entityName, selectFields, filters, orderBy, 0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        return QueryEngine.query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = QueryEngine.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !EntityStore.select(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return EntityStore.peek(entityName, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        return DataSet.of(QueryEngine.query(entityName, selectFields, filters, orderBy, 0));
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy, int top) {
        return DataSet.of(QueryEngine.query(entityName, selectFields, filters, orderBy, top));
    }
}
