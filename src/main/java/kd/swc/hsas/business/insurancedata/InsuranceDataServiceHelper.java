/*
 * Handles an insurance-data message pushed by the insurance side: the Vietnam social-insurance
 * records of employees, in the params shape of VnInsuInfoServiceHelper.synVnInsuInfo (operateKey,
 * datasource, batchKey, dealWay, data). The message is handed to synVnInsuInfo; when its result is
 * not successful, a KDBizException carrying the result's message is thrown.
 */
package kd.swc.hsas.business.insurancedata;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.vninsuinfo.VnInsuInfoServiceHelper;

import org.apache.commons.collections.MapUtils;

public class InsuranceDataServiceHelper {

    private static final Log log = LogFactory.getLog(InsuranceDataServiceHelper.class);

    public void dealInsuranceMsg(Map<String, Object> msg) {
        log.info("InsuranceDataServiceHelper.dealInsuranceMsg batchKey: {}", MapUtils.getString(msg, "batchKey"));
        Map<String, Object> result = VnInsuInfoServiceHelper.synVnInsuInfo(msg);
        if (result == null || !Boolean.TRUE.equals(result.get("success"))) {
            String message = result == null ? null : MapUtils.getString(result, "message");
            throw new KDBizException(ResManager.loadKDString("越南社保信息同步失败：{0}", "InsuranceDataServiceHelper_0",
                    "swc-hsas-business", message == null ? "" : message));
        }
        log.info("InsuranceDataServiceHelper.dealInsuranceMsg end, result: {}", result.get("data"));
    }
}
