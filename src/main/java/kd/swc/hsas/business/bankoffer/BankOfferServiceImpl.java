/*
 * Default implementation of the bank-offer extension point: it makes no split, so the export
 * uses the templates the user selected for all pay details.
 */
package kd.swc.hsas.business.bankoffer;

import kd.sdk.swc.hsas.business.extpoint.paydetail.IBankOfferExtService;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferExportSplitEvent;

/**
 * 报盘扩展默认实现
 */
public class BankOfferServiceImpl implements IBankOfferExtService {

    @Override
    public void beforeBankOfferSplit(BankOfferExportSplitEvent event) {
        // 标准产品不拆分
    }
}
