// Stand-in for the HR base library's licence (certificate) check: no licence is installed, so it always refuses.
package kd.hr.hbp.bussiness.cert;

public class HRCertCommonHelper {

    /** There is no licence group for any business object: always null. */
    public static String getGroupIdByBizObjID(String appId, String bizObjId) {
        return null;
    }
}
