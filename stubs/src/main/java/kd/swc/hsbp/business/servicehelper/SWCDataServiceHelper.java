// Stand-in for the salary base library's data helper for one entity, running on the in-memory store.
package kd.swc.hsbp.business.servicehelper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SWCDataServiceHelper extends HRBaseServiceHelper {

    public SWCDataServiceHelper() {
    }

    public SWCDataServiceHelper(String entityName) {
        super(entityName);
    }
}
