// Stand-in for the salary base library's permission helper: base data usable by an org is the data whose use org it is.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("useorg.id", "=", orgId);
    }
}
