/*
 * Holds the outcome of paying one entry of an agent pay bill, plus whether that outcome was
 * written back. Callers fill it through setters or the four-argument constructor. Write-back
 * status starts as success. It turns to failure only through writeBackFail, which also collects
 * the failure messages. toString dumps every field for logging.
 */
package kd.swc.hsas.business.agencypay.payresult.vo;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;

/**
 * @class: AgentPayResult
 * @description: 代理代发支付结果VO类
 */
public class AgentPayResult {

    /**
     * AgentPayBill的单据主键id
     */
    private long payBillId;

    /**
     * AgentPayBill单据支付明细id
     */
    private long payBillEntryId;

    /**
     * 是否支付成功
     */
    private boolean isPaySuccess;

    /**
     * 支付失败原因
     */
    private String failReason;

    /**
     * 不同支付主体分组的AgentPayBillDetail主键id
     */
    private long detailId;

    /**
     * 支付状态
     */
    private String payState;

    /**
     * 是否回写成功
     */
    private boolean isWriteBackSuccess = true;

    /**
     * 回写失败原因
     */
    private String backFailReason;

    /**
     * 支付单据分配明细id
     */
    private Long casAgentBillEntryId;

    /**
     * 个薪档案userId
     */
    private Long userId;

    /**
     * 员工id
     */
    private Long employeeId;

    /**
     * 付款金额
     */
    private BigDecimal payAmount;

    /**
     * 付款币别
     */
    private Long payCurrencyId;

    /**
     * Leaves ids at 0, pay success false, write-back success true, and all object fields,
     * including payAmount and the boxed ids, null.
     */
    public AgentPayResult() {

    }

    /**
     * Sets only the bill id, entry id, pay outcome and failure reason. detailId stays 0, payState
     * stays null, and write-back stays successful until later calls change them.
     */
    public AgentPayResult(long payBillId, long payBillEntryId, boolean isSuccess, String failReason) {
        this.payBillId = payBillId;
        this.payBillEntryId = payBillEntryId;
        this.isPaySuccess = isSuccess;
        this.failReason = failReason;
    }

    public long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(long payBillId) {
        this.payBillId = payBillId;
    }

    public long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }

    public boolean isPaySuccess() {
        return isPaySuccess;
    }

    public void setPaySuccess(boolean paySuccess) {
        isPaySuccess = paySuccess;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public long getDetailId() {
        return detailId;
    }

    public void setDetailId(long detailId) {
        this.detailId = detailId;
    }

    public String getPayState() {
        return payState;
    }

    public void setPayState(String payState) {
        this.payState = payState;
    }

    public boolean isWriteBackSuccess() {
        return isWriteBackSuccess;
    }

    /**
     * Only flips the flag. Setting it back to true keeps any backFailReason text already collected
     * by writeBackFail.
     */
    public void setWriteBackSuccess(boolean writeBackSuccess) {
        isWriteBackSuccess = writeBackSuccess;
    }

    /**
     * Returns null until writeBackFail has run at least once, since no other member of this class
     * assigns backFailReason.
     */
    public String getBackFailReason() {
        return backFailReason;
    }

    public Long getCasAgentBillEntryId() {
        return casAgentBillEntryId;
    }

    public void setCasAgentBillEntryId(Long casAgentBillEntryId) {
        this.casAgentBillEntryId = casAgentBillEntryId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    public void setPayCurrencyId(Long payCurrencyId) {
        this.payCurrencyId = payCurrencyId;
    }

    /**
     * Marks write-back failed and keeps every message rather than only the latest. For example,
     * writeBackFail("A") then writeBackFail("B") leaves backFailReason as "A;B".
     */
    public void writeBackFail(String msg) {
        this.isWriteBackSuccess = false;
        // The first message is stored as given, so the text never starts with a stray separator.
        if (StringUtils.isEmpty(backFailReason)) {
            backFailReason = msg;
        } else {
            // String concatenation turns a null msg into the text "null", so a later null message
            // appends ";null".
            backFailReason += ";" + msg;
        }
    }

    @Override
    public String toString() {
        // Null fields, such as an unset payAmount or backFailReason, print as the text null. Text
        // fields are wrapped in single quotes.
        return "AgentPayResult{" + "payBillId=" + payBillId + ", payBillEntryId=" + payBillEntryId + ", isPaySuccess="
            + isPaySuccess + ", failReason='" + failReason + '\'' + ", detailId=" + detailId + ", payState='"
            + payState + '\'' + ", isWriteBackSuccess=" + isWriteBackSuccess + ", backFailReason='" + backFailReason
            + '\'' + ", casAgentBillEntryId=" + casAgentBillEntryId + ", userId=" + userId + ", employeeId="
            + employeeId + ", payAmount=" + payAmount + ", payCurrencyId=" + payCurrencyId + '}';
    }
}
