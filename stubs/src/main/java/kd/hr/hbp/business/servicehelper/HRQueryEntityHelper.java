// Stand-in for the HR base library's query-entity helper: paged id and row queries of a query entity on the in-memory store.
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

    /** Ids of the matching rows in order, from start, at most limit of them (limit <= 0: all). */
    public List<Object> queryAllPkByKSql(QueryEntityType type, QFilter[] filters, String orderBys, int start, int limit) {
        DynamicObjectCollection rows = QueryEngine.query(type.getName(), "id", filters, orderBys, 0);
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : page(rows, true, start, limit)) {
            if (!pks.contains(row.get("id"))) {
                pks.add(row.get("id"));
            }
        }
        return pks;
    }

    public DataSet getQueryDataSet(QueryEntityType type, String selectFields, QFilter[] filters, String orderBys,
                                   boolean isLimitCount, int start, int limit) {
        DynamicObjectCollection rows = QueryEngine.query(type.getName(), selectFields, filters, orderBys, 0);
        return DataSet.of(new DynamicObjectCollection(rows.getDynamicObjectType(), null,
                page(rows, isLimitCount, start, limit)));
    }

    private static List<DynamicObject> page(List<DynamicObject> rows, boolean isLimitCount, int start, int limit) {
        if (!isLimitCount || limit <= 0) {
            return rows;
        }
        int from = Math.min(rows.size(), Math.max(0, start));
        return rows.subList(from, Math.min(rows.size(), from + limit));
    }
}
