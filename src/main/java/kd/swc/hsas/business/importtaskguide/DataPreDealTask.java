/*
 * Runs one batch of the guided import's data pre-processing as a Callable on a worker thread. call
 * installs the submitter's RequestContext, stops early if the pre-deal for this verify record was
 * cancelled, and passes the temporary-data ids to DataPreDealService, using the common or the
 * default path depending on writeTaskType. The success and fail counts then go to the verify
 * record's progress, which may close the import task. If the service throws, the whole batch
 * counts as failed and one detail row is saved per record.
 */
package kd.swc.hsas.business.importtaskguide;

import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.importtaskguide.utils.ImportTaskUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;

/**
 * @Description 引导式导入预处理数据线程任务
 */
public class DataPreDealTask implements Callable<String> {
    private static final Log logger = LogFactory.getLog(DataPreDealTask.class);

    /**
     * Ids of the hsas_temporarydata rows this batch handles; their count becomes the fail count
     * when the batch errors.
     */
    private List<Long> temporaryIdList;
    private Long creator;
    private RequestContext rc;
    // 导入任务id
    private Long importTaskId;
    // 校验批次
    private Long verifyRecordId;
    // 引导式导入写入类型
    private String writeTaskType;
    // 薪资核算组名称
    private String empGroupName;
    // 是否同一期间多次
    private boolean isMulTimeOnePeriod;

    public DataPreDealTask(List<Long> temporaryIdList, Long creator, RequestContext rc,
                           Long importTaskId, Long verifyRecordId, String writeTaskType, String empGroupName) {
        this.temporaryIdList = temporaryIdList;
        this.creator = creator;
        this.rc = rc;
        this.importTaskId = importTaskId;
        this.verifyRecordId = verifyRecordId;
        this.writeTaskType = writeTaskType;
        this.empGroupName = empGroupName;
        // The shorter constructor always leaves isMulTimeOnePeriod false.
        this.isMulTimeOnePeriod = false;
    }

    public DataPreDealTask(List<Long> temporaryIdList, Long creator, RequestContext rc,
                           Long importTaskId, Long verifyRecordId, String writeTaskType, String empGroupName
    , boolean isMulTimeOnePeriod) {
        this.temporaryIdList = temporaryIdList;
        this.creator = creator;
        this.rc = rc;
        this.importTaskId = importTaskId;
        this.verifyRecordId = verifyRecordId;
        this.writeTaskType = writeTaskType;
        this.empGroupName = empGroupName;
        this.isMulTimeOnePeriod = isMulTimeOnePeriod;
    }

    @Override
    public String call() throws Exception {
        // The task runs on another thread, so the caller's context is copied onto it before any
        // logging or service call.
        RequestContext.copyAndSet(rc);
        logger.info("DataPreDealTask.call start");
        // A cancelled pre-deal returns before any progress update, so this batch adds nothing;
        // call always returns null.
        if (ImportTaskUtils.isCancelPreDeal(verifyRecordId)) {
            return null;
        }
        try {
            DataPreDealService preDealService = new DataPreDealService(importTaskId, verifyRecordId,
                    isMulTimeOnePeriod);
            if(WriteTaskTypeEnum.COMMON.getCode().equals(writeTaskType)) {
                preDealService.dataPreDealForCommon(temporaryIdList);
            }else {
                preDealService.dataPreDeal(temporaryIdList, creator, empGroupName);
            }
            updateProgress(preDealService.getSuccessCount(), preDealService.getFailCount());
        } catch (Exception e) {
            logger.error("preDealService.dataPreDeal error,", e);
            // Example: a batch of 50 ids that throws reports 0 succeeded and 50 failed, whatever
            // the service had counted before failing.
            updateProgress(0, temporaryIdList.size());
            saveErrorVerifyDetailData();
        }
        logger.info("DataPreDealTask.call end");
        return null;
    }


    /**
     * Queries the batch's temporary rows and saves one hsas_verifydetail row for each, with fail
     * type "3" and the undefined-exception message, under the current verify record.
     */
    private void saveErrorVerifyDetailData() {
        DynamicObjectCollection list = new DynamicObjectCollection();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_temporarydata");
        DynamicObjectCollection result
                = helper.queryOriginalCollection("id,empname,filenumber,caltaskname", new QFilter[]{new QFilter("id", "in", temporaryIdList)});
        String FAILTYPE_NULL = "3";
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_verifydetail");
        for (DynamicObject temp : result) {
            list.add(ImportTaskUtils.getVerifyDetailObj(type, temp, FAILTYPE_NULL,
                    ImportTaskFailMsgEnum.UNDEFINE_EXCEPTION, verifyRecordId));
        }
        // The same helper is switched from the queried entity to hsas_verifydetail so the save
        // goes to the detail entity.
        helper.setEntityName("hsas_verifydetail");
        helper.save(list);
    }


    /**
     * Passes this batch's counts to the verify record's pre-deal progress; only when that call
     * reports the pre-deal finished is the import task's status set to "1".
     */
    private void updateProgress(int successCount, int failCount) {
        boolean isFinsh = ImportTaskUtils.updatePreDaalProgress(successCount,
                failCount, verifyRecordId);
        if (isFinsh) {
            ImportTaskUtils.updateImportTaskStatus(importTaskId, "1");
        }
    }
}
