/*
 * One payment row of a pay-account rule: for each rule column the mark ("0" all, "1" a chosen
 * record, "2" other), the record id and its display name, plus payment way, scale, amount, subject,
 * type and pay category.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Every field is boxed or a String, so any of them may be null; no setter checks or converts what
 * it is given.
 */
public class PaySalaryDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Mark of the salary-item column; salaryItemId holds the chosen record and salaryName its
     * display name, and the currency, bank-purpose and payrollacRelation columns follow the same
     * mark, id and name pattern.
     */
    private String salaryItem;

    private Long salaryItemId;

    /**
     * Mark of the currency column, paired with payCurrencyId and payCurrencyName.
     */
    private String payCurrency;

    private Long payCurrencyId;

    /**
     * Stored as given; nothing here restricts it to known codes.
     */
    private String paymentWay;

    /**
     * Scale and amount are BigDecimal and stored as given, so no rounding or scale is applied
     * before they are read back.
     */
    private BigDecimal payScale;

    private BigDecimal payAmount;

    /**
     * Payment subject, held only as an id with no mark or name beside it, unlike the four marked
     * columns.
     */
    private Long paySubjectId;

    /**
     * Payment type id; PaySettingDTO names the same value payTypeId, so copying between the two
     * must map the names.
     */
    private Long payType;

    /**
     * Mark of the bank-purpose column, paired with bankPurposeId and bankPurposeName.
     */
    private String bankPurpose;

    private Long bankPurposeId;

    /**
     * Mark of the payrollacRelation column, paired with payrollacRelationId and
     * payrollacRelationName.
     */
    private String payrollacRelation;

    private Long payrollacRelationId;

    /**
     * Pay category id, of the kind listed in PaySalaryAccountConstants.NEEDBANKCARDIDS; it is no
     * constructor parameter, so only setPayCategoryId fills it.
     */
    private Long payCategoryId;

    /**
     * The four display names are likewise outside the constructor and stay null until their
     * setters run.
     */
    private String salaryName;

    private String payCurrencyName;

    private String bankPurposeName;

    private String payrollacRelationName;

    /**
     * Leaves every field null.
     */
    public PaySalaryDTO() {
    }

    /**
     * Takes 13 of the 18 fields; payCategoryId and the four display names are left null.
     */
    public PaySalaryDTO(String salaryItem, Long salaryItemId, String payCurrency, Long payCurrencyId,
        String paymentWay, BigDecimal payScale, BigDecimal payAmount, Long paySubjectId, Long payType,
        String bankPurpose, Long bankPurposeId, String payrollacRelation, Long payrollacRelationId) {
        this.salaryItem = salaryItem;
        this.salaryItemId = salaryItemId;
        this.payCurrency = payCurrency;
        this.payCurrencyId = payCurrencyId;
        this.paymentWay = paymentWay;
        this.payScale = payScale;
        this.payAmount = payAmount;
        this.paySubjectId = paySubjectId;
        this.payType = payType;
        this.bankPurpose = bankPurpose;
        this.bankPurposeId = bankPurposeId;
        this.payrollacRelation = payrollacRelation;
        this.payrollacRelationId = payrollacRelationId;
    }

    public String getSalaryItem() {
        return salaryItem;
    }

    public void setSalaryItem(String salaryItem) {
        this.salaryItem = salaryItem;
    }

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public void setSalaryItemId(Long salaryItemId) {
        this.salaryItemId = salaryItemId;
    }

    public String getPayCurrency() {
        return payCurrency;
    }

    public void setPayCurrency(String payCurrency) {
        this.payCurrency = payCurrency;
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

    public Long getPayType() {
        return payType;
    }

    public void setPayType(Long payType) {
        this.payType = payType;
    }

    public String getBankPurpose() {
        return bankPurpose;
    }

    public void setBankPurpose(String bankPurpose) {
        this.bankPurpose = bankPurpose;
    }

    public Long getBankPurposeId() {
        return bankPurposeId;
    }

    public void setBankPurposeId(Long bankPurposeId) {
        this.bankPurposeId = bankPurposeId;
    }

    public String getPayrollacRelation() {
        return payrollacRelation;
    }

    public void setPayrollacRelation(String payrollacRelation) {
        this.payrollacRelation = payrollacRelation;
    }

    public Long getPayrollacRelationId() {
        return payrollacRelationId;
    }

    public void setPayrollacRelationId(Long payrollacRelationId) {
        this.payrollacRelationId = payrollacRelationId;
    }

    /**
     * Returns null unless setPayCategoryId ran, even after the 13-argument constructor.
     */
    public Long getPayCategoryId() {
        return payCategoryId;
    }

    public void setPayCategoryId(Long payCategoryId) {
        this.payCategoryId = payCategoryId;
    }

    /**
     * Display text only; the salary-item mark is read through getSalaryItem.
     */
    public String getSalaryName() {
        return salaryName;
    }

    public void setSalaryName(String salaryName) {
        this.salaryName = salaryName;
    }

    public String getPayCurrencyName() {
        return payCurrencyName;
    }

    public void setPayCurrencyName(String payCurrencyName) {
        this.payCurrencyName = payCurrencyName;
    }

    public String getBankPurposeName() {
        return bankPurposeName;
    }

    public void setBankPurposeName(String bankPurposeName) {
        this.bankPurposeName = bankPurposeName;
    }

    public String getPayrollacRelationName() {
        return payrollacRelationName;
    }

    public void setPayrollacRelationName(String payrollacRelationName) {
        this.payrollacRelationName = payrollacRelationName;
    }
}
