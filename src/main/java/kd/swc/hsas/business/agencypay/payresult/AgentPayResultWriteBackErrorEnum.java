/*
 * Failure texts of the agent-pay result write-back: one constant per check that a returned
 * payment result can fail, each giving its localized message.
 */
package kd.swc.hsas.business.agencypay.payresult;

import kd.bos.dataentity.resource.ResManager;

/**
 * 代发结果回写失败原因
 */
public enum AgentPayResultWriteBackErrorEnum {
    COMMON_DATANOTEXIST("薪资代发单数据不存在。", "AgentPayResultWriteBackErrorEnum_0"),
    SAVE_PAYINFO_REPEAT("薪资代发单分录已回写过支付结果，不能重复回写。", "AgentPayResultWriteBackErrorEnum_1"),
    SAVE_PAYINFO_ERROR("付款信息与薪资代发单不一致。", "AgentPayResultWriteBackErrorEnum_2"),
    CANCELRENOTE_PAYSTATUS("薪资代发单分录的发放状态不是发放失败，不能取消重新通知。", "AgentPayResultWriteBackErrorEnum_3"),
    CANCELRENOTE_DETAIL("发放明细不存在。", "AgentPayResultWriteBackErrorEnum_4"),
    CANCELRENOTE_DETAILSTATUS("发放明细状态已变化，不能取消重新通知。", "AgentPayResultWriteBackErrorEnum_5");

    private final String msg;
    private final String resourceId;

    AgentPayResultWriteBackErrorEnum(String msg, String resourceId) {
        this.msg = msg;
        this.resourceId = resourceId;
    }

    public String getErrorMsg() {
        return ResManager.loadKDString(msg, resourceId, "swc-hsas-business");
    }
}
