/*
 * Localized texts of the payroll-scene checks, keyed by the marks the scene service and forms
 * use; "CommaSeparator" is the separator that joins the names in one message.
 */
package kd.swc.hsas.business.payrollscene.errorinfo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 薪资核算场景错误提示
 */
public class PayRollSceneErrorInfo {

    private PayRollSceneErrorInfo() {
    }

    public static Map<String, String> getErrMsgMap() {
        Map<String, String> errMsgMap = new HashMap<>(8);
        errMsgMap.put("CommaSeparator", ResManager.loadKDString("、", "PayRollSceneErrorInfo_0", "swc-hsas-business"));
        errMsgMap.put("calbordermulbd", ResManager.loadKDString("第{0}行附加条件为“有业务数据”时，业务数据不能为空。",
                "PayRollSceneErrorInfo_1", "swc-hsas-business"));
        errMsgMap.put("salarycalcstyle.id", ResManager.loadKDString("计薪方式{0}不可用，请重新选择。",
                "PayRollSceneErrorInfo_2", "swc-hsas-business"));
        errMsgMap.put("errMulBd", ResManager.loadKDString("业务数据{0}不可用，请重新选择。",
                "PayRollSceneErrorInfo_3", "swc-hsas-business"));
        return errMsgMap;
    }
}
