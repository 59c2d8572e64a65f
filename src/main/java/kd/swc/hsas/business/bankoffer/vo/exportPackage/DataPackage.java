/*
 * Everything one export batch needs to write its file: the request context of the user who
 * started it, the batch, the template with its head fields and columns, and the selected template.
 */
package kd.swc.hsas.business.bankoffer.vo.exportPackage;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;

/**
 * 报盘导出数据包
 */
public class DataPackage {

    private final RequestContext requestContext;
    private final BankOfferBatchExportDTO batchExportDTO;
    private final DynamicObject bankOfferTpl;
    private final Set<String> headFields;
    private final BankOfferSelectTplDTO selectTpl;
    private final List<BankOfferExportFiledDTO> exportFields;

    public DataPackage(RequestContext requestContext, BankOfferBatchExportDTO batchExportDTO,
            DynamicObject bankOfferTpl, Set<String> headFields, BankOfferSelectTplDTO selectTpl,
            List<BankOfferExportFiledDTO> exportFields) {
        this.requestContext = requestContext;
        this.batchExportDTO = batchExportDTO;
        this.bankOfferTpl = bankOfferTpl;
        this.headFields = headFields;
        this.selectTpl = selectTpl;
        this.exportFields = exportFields;
    }

    public BankOfferBatchExportDTO getBatchExportDTO() {
        return batchExportDTO;
    }

    public DynamicObject getBankOfferTpl() {
        return bankOfferTpl;
    }

    public Set<String> getHeadFields() {
        return headFields;
    }

    public List<BankOfferExportFiledDTO> getExportFields() {
        return exportFields;
    }
}
