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

    public List<Long> getSplitPayDetailIdList() {
        return splitPayDetailIdList;
    }

    public Long getBankCgSettingId() {
        return bankCgSettingId;
    }

    public String getBankOfferDesc() {
        return bankOfferDesc;
    }
}
