// Stand-in for the salary base library's permission service: base data usable by an organisation.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    /** Base data created by the organisation, or with no creating organisation (shared by all). */
    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        QFilter filter = new QFilter("createorg.id", "=", orgId);
        filter.or(new QFilter("createorg", "is null"));
        return filter;
    }
}
