// Stand-in for the tax base app's licence check (sitbs ISITBSService): like every licence stand-in, it always refuses.
package remote.sitbs;

import java.util.HashMap;
import java.util.Map;

import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;

public class ISITBSService {

    public Map<String, Object> checkCertInSIT(Map<String, Object> request) {
        Map<String, Object> response = new HashMap<>(2);
        response.put("data", SWCCertCommonHelper.verifyCert("sit", "sitbs", null));
        return response;
    }
}
