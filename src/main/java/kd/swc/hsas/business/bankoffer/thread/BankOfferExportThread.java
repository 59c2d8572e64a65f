/*
 * Runs a bank offer export on a worker thread: it restores the request context it was given,
 * bundles its constructor inputs into a DataPackage, and passes that to a text or Excel export
 * service chosen by the template's filetype. Pay detail locks named in the DTO are released
 * through PayDetailLockHelper once the export ends, whether it succeeded or failed.
 */
package kd.swc.hsas.business.bankoffer.thread;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.business.bankoffer.BaseExportService;
import kd.swc.hsas.business.bankoffer.strategy.ExcelExportService;
import kd.swc.hsas.business.bankoffer.strategy.TextExportService;
import kd.swc.hsas.business.bankoffer.vo.exportPackage.DataPackage;
import kd.swc.hsas.common.dto.BankOfferBatchExportDTO;
import kd.swc.hsas.common.dto.BankOfferExportFiledDTO;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;

/**
 * 文件生成thread类
 *
*/
public class BankOfferExportThread implements Runnable {

    private static final Log logger = LogFactory.getLog(BankOfferExportThread.class);

    private Set<String> fileTableHeadSet;

    private BankOfferBatchExportDTO dto;

    private DynamicObject bankOfferTpl;

    private BankOfferSelectTplDTO selectTpl;

    private RequestContext requestContext;

    private List<BankOfferExportFiledDTO> exportFileDTO;

    public BankOfferExportThread(Set<String> fileTableHeadSet, BankOfferBatchExportDTO dto,
                                 DynamicObject bankOfferTpl, RequestContext requestContext,
                                 BankOfferSelectTplDTO selectTpl, List<BankOfferExportFiledDTO> exportFileDTO) {

        this.fileTableHeadSet = fileTableHeadSet;
        this.dto = dto;
        this.bankOfferTpl = bankOfferTpl;
        this.requestContext = requestContext;
        this.selectTpl = selectTpl;
        this.exportFileDTO =exportFileDTO;

    }

    @Override
    public void run(){
        // This call comes before the DataPackage is built so that the packaging and the export
        // both run under the request context the caller passed in.
        RequestContext.copyAndSet(requestContext);
        String fileType = this.bankOfferTpl.getString("filetype");
        // 数据打包
        DataPackage dataPackage = new DataPackage(this.requestContext, this.dto, this.bankOfferTpl, this.fileTableHeadSet,this.selectTpl,this.exportFileDTO);

        try{
            // 文件处理(文本&Excel)，"2"为文本
            BaseExportService exportService;
            // Any other filetype value, including null, falls through to the Excel service.
            if ("2".equals(fileType)) {
                exportService = new TextExportService(dataPackage);
            } else {
                exportService = new ExcelExportService(dataPackage);
            }
            exportService.handleExport();
        }catch (Exception e){
            logger.error("BankOfferExportThread handleExport error", e);
					// On failure the full locked id set from the DTO is released. The exception is
					// not rethrown, so run never propagates it to the executor.
					PayDetailLockHelper.unlockData(this.dto.getLockUuid(), this.dto.getOperate(), this.dto.getLockDataIds());
        }finally {
            //任务完成后 解锁错误数据
					PayDetailLockHelper.unlockData(this.dto.getLockUuid(), this.dto.getOperate(), this.dto.getErrorIds());
        }

    }
}
