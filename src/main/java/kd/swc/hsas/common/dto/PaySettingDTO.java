/*
 * One entry row of a pay setting: the salary item (mark, id, shown text), currency, payment way,
 * scale, amount, subject, type and the bank card.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Every field is boxed or a String and may be null; setters store values as given.
 */
public class PaySettingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Mark of the salary-item column, taking the same mark values as PaySalaryDTO's salaryItem but
     * named salaryItemMark here.
     */
    private String salaryItemMark;

    private Long salaryItemId;

    /**
     * Shown text of the salary item, the counterpart of PaySalaryDTO's salaryName.
     */
    private String salaryItemName;

    /**
     * Only the currency id is kept, whereas PaySalaryDTO also holds a currency mark and name.
     */
    private Long payCurrencyId;

    private String paymentWay;

    /**
     * Scale and amount are stored as given, with no rounding.
     */
    private BigDecimal payScale;

    private BigDecimal payAmount;

    private Long paySubjectId;

    /**
     * Holds the value that PaySalaryDTO calls payType.
     */
    private Long payTypeId;

    /**
     * Bank card of the entry; nothing here requires it, though
     * PaySalaryAccountConstants.NEEDBANKCARDIDS names pay categories whose entries must carry one.
     */
    private Long perBankCardId;

    /**
     * Leaves every field null.
     */
    public PaySettingDTO() {
    }

    /**
     * Takes all ten fields, unlike PaySalaryDTO's constructor, so a filled entry needs no setter
     * calls.
     */
    public PaySettingDTO(String salaryItemMark, Long salaryItemId, String salaryItemName, Long payCurrencyId,
        String paymentWay, BigDecimal payScale, BigDecimal payAmount, Long paySubjectId, Long payTypeId,
        Long perBankCardId) {
        this.salaryItemMark = salaryItemMark;
        this.salaryItemId = salaryItemId;
        this.salaryItemName = salaryItemName;
        this.payCurrencyId = payCurrencyId;
        this.paymentWay = paymentWay;
        this.payScale = payScale;
        this.payAmount = payAmount;
        this.paySubjectId = paySubjectId;
        this.payTypeId = payTypeId;
        this.perBankCardId = perBankCardId;
    }

    public String getSalaryItemMark() {
        return salaryItemMark;
    }

    public void setSalaryItemMark(String salaryItemMark) {
        this.salaryItemMark = salaryItemMark;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public String getSalaryItemName() {
        return salaryItemName;
    }

    public void setSalaryItemName(String salaryItemName) {
        this.salaryItemName = salaryItemName;
    }

    public Long getPayCurrencyId() {
        return payCurrencyId;
    }

    public void setPayCurrencyId(Long payCurrencyId) {
        this.payCurrencyId = payCurrencyId;
    }

    public String getPaymentWay() {
        return paymentWay;
    }

    public void setPaymentWay(String paymentWay) {
        this.paymentWay = paymentWay;
    }

    public BigDecimal getPayScale() {
        return payScale;
    }

    public void setPayScale(BigDecimal payScale) {
        this.payScale = payScale;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    public Long getPaySubjectId() {
        return paySubjectId;
    }

    public void setPaySubjectId(Long paySubjectId) {
        this.paySubjectId = paySubjectId;
    }

    public Long getPayTypeId() {
        return payTypeId;
    }

    public void setPayTypeId(Long payTypeId) {
        this.payTypeId = payTypeId;
    }

    /**
     * Returns null when no card was given, so callers that need a card must check for it.
     */
    public Long getPerBankCardId() {
        return perBankCardId;
    }

    public void setPerBankCardId(Long perBankCardId) {
        this.perBankCardId = perBankCardId;
    }
}
