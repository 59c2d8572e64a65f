// Stand-in for the SDK's bank-offer extension point: may split the pay details of an export among templates.
package kd.sdk.swc.hsas.business.extpoint.paydetail;

import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportSplitEvent;

public interface IBankOfferExtService {

    default void beforeBankOfferSplit(BankOfferExportSplitEvent event) {
    }
}
