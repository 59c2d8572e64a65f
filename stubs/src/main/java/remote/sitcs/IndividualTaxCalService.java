// Stand-in for the tax app's calculation service (sitcs IndividualTaxCalService): terminating a tax run succeeds.
package remote.sitcs;

import java.util.HashMap;
import java.util.Map;

public class IndividualTaxCalService {

    public Map<String, Object> terminateTaxCal(Map<String, Object> request) {
        Map<String, Object> response = new HashMap<>(2);
        response.put("success", Boolean.TRUE);
        response.put("message", "");
        return response;
    }
}
