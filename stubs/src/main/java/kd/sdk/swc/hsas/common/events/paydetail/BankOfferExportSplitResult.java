// Stand-in for the SDK's result of a bank-offer split: which pay details go to which template and bank category.
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.List;

public class BankOfferExportSplitResult {

    private Long bankOfferTplId;
    private List<Long> splitPayDetailIdList;
    private Long bankCgSettingId;
    private String bankOfferDesc;

    public Long getBankOfferTplId() {
        return bankOfferTplId;
    }

    public void setBankOfferTplId(Long bankOfferTplId) {
        this.bankOfferTplId = bankOfferTplId;
    }

    public List<Long> getSplitPayDetailIdList() {
        return splitPayDetailIdList;
    }

    public void setSplitPayDetailIdList(List<Long> splitPayDetailIdList) {
        this.splitPayDetailIdList = splitPayDetailIdList;
    }

    public Long getBankCgSettingId() {
        return bankCgSettingId;
    }

    public void setBankCgSettingId(Long bankCgSettingId) {
        this.bankCgSettingId = bankCgSettingId;
    }

    public String getBankOfferDesc() {
        return bankOfferDesc;
    }

    public void setBankOfferDesc(String bankOfferDesc) {
        this.bankOfferDesc = bankOfferDesc;
    }
}
