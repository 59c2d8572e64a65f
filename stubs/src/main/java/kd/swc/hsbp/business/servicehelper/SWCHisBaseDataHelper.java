// Stand-in for the salary base library's history basedata helper: the select list of an entity's versioned records.
package kd.swc.hsbp.business.servicehelper;

public class SWCHisBaseDataHelper {

    /** Every stored property is loaded by the in-memory store, so the common version fields are enough here. */
    public static String getSelectProperties(String entityName) {
        return "id,number,name,boid,iscurrentversion,datastatus,bsed,bsled,enable,status";
    }
}
