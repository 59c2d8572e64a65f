// Stand-in for the SDK's bank-offer split event: the pay details to export and the split an extension made of them.
package kd.sdk.swc.hsas.common.events.paydetail;

import java.util.List;
import java.util.Map;

public class BankOfferExportSplitEvent {

    private final List<Long> payDetailIds;
    private Boolean successSplit;
    private List<BankOfferExportSplitResult> exportSplitResultList;
    private Map<Long, String> payDetailErrorMap;

    public BankOfferExportSplitEvent(List<Long> payDetailIds) {
        this.payDetailIds = payDetailIds;
    }

    public Boolean getSuccessSplit() {
        return successSplit;
    }

    public List<BankOfferExportSplitResult> getExportSplitResultList() {
        return exportSplitResultList;
    }

    public Map<Long, String> getPayDetailErrorMap() {
        return payDetailErrorMap;
    }
}
