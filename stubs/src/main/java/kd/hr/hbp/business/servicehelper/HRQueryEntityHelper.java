// Stand-in for the HR base library's query-entity helper: a query entity's rows are stored under its own number.
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.QueryEngine;

public class HRQueryEntityHelper {

    private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

    public static HRQueryEntityHelper getInstance() {
        return INSTANCE;
    }

    public DynamicObjectCollection getQueryDyoColl(QueryEntityType entityType, String selectFields, QFilter[] filters,
                                                   String orderBy) {
        return QueryEngine.query(entityType.getName(), selectFields, filters,
            orderBy == null || orderBy.isEmpty() ? null : orderBy, 0);
    }
}
