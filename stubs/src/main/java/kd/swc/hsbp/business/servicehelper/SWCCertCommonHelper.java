// Stand-in for the salary base library's licence (certificate) service: a licence server that always refuses.
package kd.swc.hsbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SWCCertCommonHelper {

    /** Licence occupancy rows of the given persons: none, as no licence is granted. */
    public static DynamicObject[] queryCertDetail(String appId, String entityNumber, List<Long> personIndexIds) {
        return new DynamicObject[0];
    }

    /** Verifies the licence for the persons: always forbidden. */
    public static Map<String, Object> verifyCert(String appId, String entityNumber, List<Long> personIndexIds) {
        Map<String, Object> msg = new HashMap<>(4);
        msg.put("showMessage", "true");
        msg.put("message", "许可校验未通过，无可用许可。");
        msg.put("showMessageType", "1");
        msg.put("infoType", "FORBIDDEN");
        Map<String, Object> result = new HashMap<>(2);
        result.put("msg", msg);
        result.put("isforbidden", Boolean.TRUE);
        return result;
    }
}
