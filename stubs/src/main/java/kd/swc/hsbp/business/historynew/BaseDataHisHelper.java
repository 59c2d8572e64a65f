// Stand-in for the salary base library's history-version helper: filters on the current version of a record.
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {

    /** Current versions of every record, whatever their data status. */
    public static QFilter getAllHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /** Current versions of every record. */
    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /** Narrows the filter, in place, to current versions. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(getHisCurrFilter());
    }
}
