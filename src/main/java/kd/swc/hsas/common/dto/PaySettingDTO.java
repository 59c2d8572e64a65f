/*
 * One entry row of a pay setting: the salary item (mark, id, shown text), currency, payment way,
 * scale, amount, subject, type and the bank card.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

public class PaySettingDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String salaryItemMark;

    private Long salaryItemId;

    private String salaryItemName;

    private Long payCurrencyId;

    private String paymentWay;

    private BigDecimal payScale;

    private BigDecimal payAmount;

    private Long paySubjectId;

    private Long payTypeId;

    private Long perBankCardId;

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

    public Long getSalaryItemId() {
        return salaryItemId;
    }

    public BigDecimal getPayScale() {
        return payScale;
    }
}
