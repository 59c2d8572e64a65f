/*
 * Answers whether an approve-bill template is a pay-detail approval by reading its ispaydetail
 * flag; a null template counts as no.
 */
package kd.swc.hsas.business.approve;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 审批单服务
 */
public class ApproveBillService {

    private ApproveBillService() {
    }

    /**
     * 审批单模板是否为发放明细审批（字段 ispaydetail）；模板不存在为否
     */
    public static Boolean isPayDetail(DynamicObject approveBillTpl) {
        return approveBillTpl != null && approveBillTpl.getBoolean("ispaydetail");
    }
}
