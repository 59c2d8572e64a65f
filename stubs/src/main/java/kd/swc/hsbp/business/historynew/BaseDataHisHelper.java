// Stand-in for the salary base library's history-version helper: filters on the current version of a record.
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {

    /** Current versions of every record, whatever their data status. */
    public static QFilter getAllHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /** Current versions whose data is not deleted (data status other than "-1"). */
    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1").and(new QFilter("datastatus", "!=", "-1"));
    }

    /** ANDs the current-version condition onto the given filter and returns it. */
    public static QFilter addHisCurrFilter(QFilter filter) {
        return filter.and(getHisCurrFilter());
    }
}
