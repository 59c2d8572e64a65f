/*
 * The detail of a pay-account rule: whether it is the default rule, and its person-range condition
 * (FilterCondition JSON).
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

public class PayRuleDetailDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean isDefault;

    private String ruleContent;

    public PayRuleDetailDTO() {
    }

    public PayRuleDetailDTO(Boolean isDefault, String ruleContent) {
        this.isDefault = isDefault;
        this.ruleContent = ruleContent;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public String getRuleContent() {
        return ruleContent;
    }

    public void setRuleContent(String ruleContent) {
        this.ruleContent = ruleContent;
    }
}
