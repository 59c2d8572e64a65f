// Stand-in for the salary base library's history-version helper: filters on the current version of a record.
package kd.swc.hsbp.business.historynew;

import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {

    /** Current versions of every record, whatever their data status. */
    public static QFilter getAllHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /** Current versions of records in effect (data status "1"). */
    public static QFilter getHisCurrFilter() {
        return new QFilter("iscurrentversion", "=", "1").and(new QFilter("datastatus", "=", "1"));
    }
}
