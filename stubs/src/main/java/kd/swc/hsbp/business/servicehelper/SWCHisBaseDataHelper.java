// Stand-in for the salary base library's history base-data helper: the select list of an entity (empty = all properties in this store).
package kd.swc.hsbp.business.servicehelper;

public class SWCHisBaseDataHelper {

    public static String getSelectProperties(String entityNumber) {
        return "";
    }
}
