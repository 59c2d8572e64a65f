/*
 * Records changes made to bizdata and decides whether those changes should raise retro (补退)
 * events. saveBizDataModifyRec turns entity beans into hsas_bizdatamodifyrecord rows and saves
 * them in one batch. The two retro paths share a flow: keep only records whose bizitem listens for
 * changes, lists the relevant operation code and has usagecount above zero. Each kept record
 * becomes a CreateRetroEventRequest, and all requests go to RetroCalService in a single call.
 * Errors while building or sending the requests are logged, not thrown, so callers carry on.
 */
package kd.swc.hsas.business.bizdata.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.bizdata.entity.BizDataModifyRecEntity;
import kd.swc.hsas.business.cal.entity.CreateRetroEventRequest;
import kd.swc.hsas.business.cal.entity.CreateRetroEventResult;
import kd.swc.hsas.business.cal.service.RetroCalService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 变动数据修改记录
 *
*/
public class BizDataModifyRecHelper {

    private static final Log log = LogFactory.getLog(BizDataModifyRecHelper.class);


    /**
     * 保存变动数据修改记录
     * @param dataModifyRecEntitys 修改记录
     */
    public static void saveBizDataModifyRec(List<BizDataModifyRecEntity> dataModifyRecEntitys){

        SWCDataServiceHelper bizDataRecHelper = new SWCDataServiceHelper("hsas_bizdatamodifyrecord");
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("hsas_bizdatamodifyrecord");

        // Every row in one call gets the same user and timestamp as both creator and modifier. The
        // list must not be null, because its size is read here.
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<DynamicObject> recordList = new ArrayList<>(dataModifyRecEntitys.size());

        for (BizDataModifyRecEntity data : dataModifyRecEntitys) {
            DynamicObject dyn = (DynamicObject) objType.createInstance();
            dyn.set("salaryfile",data.getSalaryFileId());
            dyn.set("bizitemgroup",data.getBizItemGroupId());
            dyn.set("bizdatanum",data.getBizDataNum());
            dyn.set("opbizdatanum",data.getOpBizDataNum());
            dyn.set("bizitem",data.getBizItemId());
            dyn.set("updatefield",data.getUpdateField());
            dyn.set("beforeupdate",data.getBeforeUpdate());
            dyn.set("afterupdate",data.getAfterUpdate());
            dyn.set("description",data.getDescription());
            dyn.set("datasources",data.getDataSources());
            dyn.set("operate",data.getOperate());
            dyn.set("dataid",data.getDataId());
            dyn.set("modeltype",data.getModelType());
            dyn.set("creator",userId);
            dyn.set("createtime",date);
            dyn.set("modifier",userId);
            dyn.set("modifytime",date);
            recordList.add(dyn);
        }

        // All rows are written in one save call rather than once per entity.
        bizDataRecHelper.save(recordList.toArray(new DynamicObject[recordList.size()]));
    }

    /**
     * 更新生效日后，判断当前的业务数据是否需要生成补退事件
     *
     * @param dataEntities
     * @param updatebsledStr update的新的生效起始日
     */
    public static void checkAndCreateRetroEventByUpdateBsled(DynamicObject[] dataEntities, String updatebsledStr) {

        // A null or empty array returns before any metadata or service work is done.
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        // 过滤出业务项设置了开始变动监听以及监听操作类型包含"更新变动"的业务数据（校验是否生成补退事件）
        List<DynamicObject> validDyList = new ArrayList<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            // usagecount is read for every record, but it only matters when change listening is
            // on.
            boolean isChangeListen = dataEntity.getBoolean("bizitem.ischangelisten");
            int usageCount = dataEntity.getInt("usagecount");
            if (isChangeListen) {
                String listenOpTypeStr = dataEntity.getString("bizitem.listenoptype");
                if (!SWCStringUtils.isEmpty(listenOpTypeStr)) {
                    // The first character is dropped before splitting on commas. For example,
                    // ",1,2," becomes "1,2," and splits to [1, 2], which matches "2". Java's split
                    // drops the trailing empty piece.
                    String[] split = listenOpTypeStr.substring(1).split(",");
                    List<String> opType = Arrays.asList(split);
                    if (opType.contains("2") && usageCount > 0) {
                        validDyList.add(dataEntity);
                    }
                }
            }
        }

        if (SWCListUtils.isEmpty(validDyList)) {
            return;
        }
        List<CreateRetroEventRequest> requestList = new ArrayList<>(validDyList.size());
        List<CreateRetroEventResult> resultList = new ArrayList<>(validDyList.size());
        RetroCalService retroCalService = new RetroCalService();
        // The date null check comes after filtering, so a null date still costs one scan of the
        // records and then returns without sending any request.
        if (updatebsledStr == null) {
            return;
        }
        try {
            // A date string that cannot be parsed goes to the catch below and is logged. No
            // request is sent in that case.
            Date newBsled = SWCDateTimeUtils.parseDate(updatebsledStr, "yyyy-MM-dd");
            for (DynamicObject bizDataObj : validDyList) {
                Long salaryFileId = bizDataObj.getLong("salaryfile.id");
                Long retroReasonId = bizDataObj.getLong("bizitem.retroreason.id");
                Date oldbsled = bizDataObj.getDate("bsled");
                String retroDateStr;
                // The retro date is the day after the earlier of the old and new bsled. If there
                // is no old bsled, the new one is used. For example, an old bsled on day 10 and a
                // new one on day 20 give day 11. A new bsled on day 5 gives day 6. Equal dates
                // take the else branch and produce the same result.
                if (oldbsled == null) {
                    retroDateStr = SWCDateTimeUtils.format(SWCDateTimeUtils.addDay(newBsled, 1L), "yyyy-MM-dd");
                } else {
                    if (newBsled.after(oldbsled)) {
                        retroDateStr = SWCDateTimeUtils.format(SWCDateTimeUtils.addDay(oldbsled, 1L), "yyyy-MM-dd");
                    } else {
                        retroDateStr = SWCDateTimeUtils.format(SWCDateTimeUtils.addDay(newBsled, 1L), "yyyy-MM-dd");
                    }
                }
                CreateRetroEventRequest request = new CreateRetroEventRequest();
                Long itemId = bizDataObj.getLong("bizitem.id");
                request.setBizItemId(itemId);
                request.setSalaryFileId(salaryFileId);
                request.setRetroReasonId(retroReasonId);
                request.setRetroDate(retroDateStr);
                request.setConsumeTaskType(bizDataObj.getString("bizitem.consumetasktype"));
                // 设置唯一标识
                request.setUnionId(String.join("_", salaryFileId + "", retroReasonId + "", retroDateStr, itemId + ""));
                requestList.add(request);
            }
            // All requests go out in one call, and resultList is filled by the service. The method
            // never reads resultList afterwards.
            retroCalService.checkAndCreateRetroEvent(requestList, resultList, "1", false, 0L);
        } catch (Exception exception) {
            // 异常不影响上层逻辑
            log.error("BizDataUpdateBsledOp_checkAndCreateRetroEvent_error", exception);
        }
    }

    /**
     * 方法名：bizDataRecordAbandon
     * 功能描述：校验并创造补退事件
     *
     * @param dataEntities 作废的变动数据
     */
    public static void bizDataRecordAbandon(DynamicObject[] dataEntities) {
        // 获取所有作废变动数据的id
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        // Only the ids of the abandoned records are taken. The fields needed for the retro check
        // are reloaded by getBizDataByRecordIdList.
        List<Long> recordIdList = Lists.newArrayListWithCapacity(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            recordIdList.add(dataEntity.getLong("id"));
        }
        // 根据记录id获取变动数据列表
        RetroCalService retroCalService = new RetroCalService();
        List<DynamicObject> bizDataByRecordIdList = retroCalService.getBizDataByRecordIdList(recordIdList);
        // 校验并创建补退事件
        bizDataRecordAbandonCore(bizDataByRecordIdList);
    }

    /**
     * 方法名：bizDataRecordAbandonCore
     * 功能描述：校验并创建补退事件
     *
     * @param bizDataByRecordIdList 业务数据
     */
    public static void bizDataRecordAbandonCore(List<DynamicObject> bizDataByRecordIdList) {
        // 过滤出业务项设置了变动监听以及监听操作类型包含"变动作废"的业务数据
        List<DynamicObject> validDyList = new ArrayList<>(10);
        // The list must not be null. Unlike the other entry points, there is no empty-input guard
        // here. This filter loop runs outside the try block, so exceptions raised here reach the
        // caller.
        for (DynamicObject dataEntity : bizDataByRecordIdList) {
            boolean isChangeListen = dataEntity.getBoolean("bizitem.ischangelisten");
            int usageCount = dataEntity.getInt("usagecount");
            if (isChangeListen) {
                String listenOpTypeStr = dataEntity.getString("bizitem.listenoptype");
                if (!SWCStringUtils.isEmpty(listenOpTypeStr)) {
                    String[] split = listenOpTypeStr.substring(1).split(",");
                    List<String> opType = Arrays.asList(split);
                    // This is the same filter as the bsled update path, except it matches
                    // operation code "3".
                    if (opType.contains("3") && usageCount > 0) {
                        validDyList.add(dataEntity);
                    }
                }
            }
        }
        if (SWCListUtils.isEmpty(validDyList)) {
            return;
        }
        List<CreateRetroEventRequest> requestList = new ArrayList<>(validDyList.size());
        List<CreateRetroEventResult> resultList = new ArrayList<>(validDyList.size());
        try {
            for (DynamicObject bizDataObj : validDyList) {
                Long salaryFileId = bizDataObj.getLong("salaryfile.id");
                Long retroReasonId = bizDataObj.getLong("bizitem.retroreason.id");
                // Unlike the update path, the retro date here is the record's own bsed, formatted
                // as-is with no day added.
                String retroDateStr = SWCDateTimeUtils.format(bizDataObj.getDate("bsed"), "yyyy-MM-dd");
                CreateRetroEventRequest request = new CreateRetroEventRequest();
                Long itemId = bizDataObj.getLong("bizitem.id");
                request.setBizItemId(itemId);
                request.setSalaryFileId(salaryFileId);
                request.setRetroReasonId(retroReasonId);
                request.setRetroDate(retroDateStr);
                request.setConsumeTaskType(bizDataObj.getString("bizitem.consumetasktype"));
                // 设置唯一标识
                request.setUnionId(String.join("_", salaryFileId + "", retroReasonId + "", retroDateStr, itemId + ""));
                requestList.add(request);
            }
            // Only request building and this call are covered by the catch, so failures here are
            // logged and the caller is not interrupted.
            RetroCalService retroCalService = new RetroCalService();
            retroCalService.checkAndCreateRetroEvent(requestList, resultList, "1", false, 0L);
        } catch (Exception exception) {
            // 异常不影响上层逻辑
            log.error("BizDataRecordAbandonOp_checkAndCreateRetroEvent_error", exception);
        }


    }
}
