// Stand-in for the HR base library's query-entity helper: pages and queries the main entity behind a query entity type on the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.QueryEngine;


public class HRQueryEntityHelper {

    private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

    public static HRQueryEntityHelper getInstance() {
        return INSTANCE;
    }

    /** The query entity's records live under its own name in the store. */
    public List<Object> queryAllPkByKSql(QueryEntityType type, QFilter[] filters, String orderBy, int start,
                                         int limit) {
        List<Object> pks = new ArrayList<>();
        // Rows are read straight from the store under the query entity's own name, with no joins,
        // while the platform resolves a query entity over the entities it joins.
        List<DynamicObject> rows = QueryEngine.load(type.getName(), filters, orderBy, 0);
        int end = limit > 0 ? Math.min(rows.size(), start + limit) : rows.size();
        for (int i = Math.max(0, start); i < end; i++) {
            pks.add(rows.get(i).getPkValue());
        }
        return pks;
    }

    public DataSet getQueryDataSet(QueryEntityType type, String selectFields, QFilter[] filters, String orderBy,
                                   boolean isLimit, int start, int limit) {
        DynamicObjectCollection rows = QueryEngine.query(type.getName(), selectFields, filters, orderBy, 0);
        if (isLimit) {
            int end = Math.min(rows.size(), start + limit);
            DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
            for (int i = Math.max(0, start); i < end; i++) {
                page.add(rows.get(i));
            }
            rows = page;
        }
        return DataSet.of(rows);
    }


    public DynamicObjectCollection getQueryDyoColl(QueryEntityType entityType, String selectFields, QFilter[] filters,
                                                   String orderBy) {
        return QueryEngine.query(entityType.getName(), selectFields, filters,
            orderBy == null || orderBy.isEmpty() ? null : orderBy, 0);
    }
}
