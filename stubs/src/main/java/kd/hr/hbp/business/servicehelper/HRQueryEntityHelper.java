// Stand-in for the HR base library's query-entity helper: pages of a query entity read from the in-memory store.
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

    /** The ids of the matching records, ordered, from row start, at most limit of them (limit <= 0: all). */
    public List<Object> queryAllPkByKSql(QueryEntityType type, QFilter[] filters, String orderBys, int start, int limit) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : page(type, "id", filters, orderBys, true, start, limit)) {
            pks.add(row.get("id"));
        }
        return pks;
    }

    public DataSet getQueryDataSet(QueryEntityType type, String selectProperties, QFilter[] filters, String orderBys,
                                   boolean isLimitCount, int start, int limit) {
        return DataSet.of(page(type, selectProperties, filters, orderBys, isLimitCount, start, limit));
    }

    private static DynamicObjectCollection page(QueryEntityType type, String selectProperties, QFilter[] filters,
                                                String orderBys, boolean isLimitCount, int start, int limit) {
        DynamicObjectCollection rows = QueryEngine.query(type.getName(), selectProperties, filters, orderBys, 0);
        if (!isLimitCount || limit <= 0) {
            return rows;
        }
        int from = Math.min(rows.size(), Math.max(0, start));
        return new DynamicObjectCollection(rows.getDynamicObjectType(), null,
                rows.subList(from, Math.min(rows.size(), from + limit)));
    }
}
