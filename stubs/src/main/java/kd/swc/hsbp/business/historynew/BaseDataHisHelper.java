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

    /** Narrows a filter to the history versions of records (not the current master record). */
    public static QFilter addHisVerFilter(QFilter filter) {
        return filter.and(new QFilter("iscurrentversion", "=", "0"));
    }

    /** A history page is opened with the custom parameter "ishis" = true. */
    public static boolean isHisPage(kd.bos.form.IFormView view) {
        Object flag = view.getFormShowParameter().getCustomParams().get("ishis");
        return Boolean.TRUE.equals(flag) || "true".equals(String.valueOf(flag));
    }
}
