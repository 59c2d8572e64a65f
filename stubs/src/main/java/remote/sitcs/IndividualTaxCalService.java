// Stand-in for the tax app's calculation service (sitcs IndividualTaxCalService): terminating a tax run succeeds; data statuses come from the store.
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

    /**
     * The tax data status of each calculation person in request "data": the datastatus of its
     * sitcs_taxdatastatus record (srcdatakey = the person id), "0" when it has none.
     */
    public Map<String, Object> getDataStatus(Map<String, Object> request) {
        Map<String, Object> data = new HashMap<>(16);
        for (Object key : (java.util.Collection<?>) request.get("data")) {
            String srcDataKey = String.valueOf(key);
            java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = kd.bos.orm.store.EntityStore.select("sitcs_taxdatastatus",
                    new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("srcdatakey", "=", srcDataKey)});
            Map<String, Object> status = new HashMap<>(4);
            status.put("srcDataKey", srcDataKey);
            status.put("dataStatus", rows.isEmpty() ? "0" : rows.get(0).getString("datastatus"));
            status.put("success", Boolean.TRUE);
            data.put(srcDataKey, status);
        }
        Map<String, Object> response = new HashMap<>(4);
        response.put("success", Boolean.TRUE);
        response.put("message", "");
        response.put("data", data);
        return response;
    }
}
