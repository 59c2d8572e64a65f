/*
 * One pay-account rule as the rule pages and the cache hold it: its payment rows and its detail.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PaySalAccountConfigDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<PaySalaryDTO> paySalaryDTOArrayList = new ArrayList<>(10);

    private PayRuleDetailDTO payRuleDetailDTO;

    public List<PaySalaryDTO> getPaySalaryDTOArrayList() {
        return paySalaryDTOArrayList;
    }

    public void setPaySalaryDTOArrayList(List<PaySalaryDTO> paySalaryDTOArrayList) {
        this.paySalaryDTOArrayList = paySalaryDTOArrayList;
    }

    public PayRuleDetailDTO getPayRuleDetailDTO() {
        return payRuleDetailDTO;
    }

    public void setPayRuleDetailDTO(PayRuleDetailDTO payRuleDetailDTO) {
        this.payRuleDetailDTO = payRuleDetailDTO;
    }
}
