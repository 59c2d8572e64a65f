/*
 * Rolls back the payroll calculation of chosen calculation persons in one task. Both entry points
 * first run beforeCancelCalDeal. In a new transaction it moves eligible persons to the cancelling
 * state, creates or merges the calculation record and request log, and caches the eligible ids
 * with their previous statuses. It then releases the task lock. Next comes the remote cancel
 * service: calRollBack returns only the record id, while syncCalRollBack returns one result map
 * per person. If the remote call throws, handleExceptionData restores the saved statuses, writes
 * detail rows, closes the record as failed and clears the cached entries.
 */
package kd.swc.hsas.business.cal.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.trans.TransCaltableCommonHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 回退单个或多个薪资核算人员
 */
@SdkDeprecated
public class CalRollBackService {

    private static final Log logger = LogFactory.getLog(CalRollBackService.class);
    private long calTaskId;
    /**
     * Requested person ids, kept by reference; both entry points read its size, so a null list
     * fails before any work is done.
     */
    private List<Long> calPersonIdList;

    /**
     * 可回退数量
     */
    private int canRollBackCount = 0;

    /**
     * Holds the task and person ids for later calls; it does no work and queries no data.
     */
    @SdkDeprecated
    public CalRollBackService(long calTaskId, List<Long> calPersonIdList) {
        super();
        this.calTaskId = calTaskId;
        this.calPersonIdList = calPersonIdList;
    }

    @SdkDeprecated
    public long calRollBack(String cancelType, String batchNum) {
        // A fresh id each call; it keys the calculation record, the request log, the cache entries
        // and any detail rows.
        long calRecordId = CalHelper.getCalRecordPkId();

        logger.info(
                "calRollBack-start,calTaskId = {},calRecordId = {},cancelType = {},calPersonIdList size = {}",
                calTaskId, calRecordId, cancelType, calPersonIdList.size());

        Map<String, String> calPersonStatusMap = new HashMap<String, String>(
                calPersonIdList.size());
        List<Long> canRollBackIdList = new ArrayList<Long>(10);

        // True when there is nothing to cancel: no eligible persons and the record is new or
        // already in status "2". In that case the remote service is never called.
        boolean isFinished = beforeCancelCalDeal(batchNum, calRecordId, canRollBackIdList,
                calPersonStatusMap);

        if (isFinished) {
            logger.info("calRollBack-end,calTaskId = {},calRecordId = {},cancelType = {}"
                            + ",isFinished = {}", calTaskId, calRecordId, cancelType,
                    isFinished);
            return calRecordId;
        }

        boolean isFail = false;
        String errorMsg = null;
        // 调用核算服务，进行相关任务回退
        try {
            // Arguments go in the order task id, record id, eligible ids, cancel type; the
            // ineligible persons are never sent.
            SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService","cancelCal",
                    new Object[] { calTaskId, calRecordId, canRollBackIdList, cancelType });
        } catch (Exception ex) {
            isFail = true;
            logger.error("invoke IHSCSService.cancelCal error.", ex);
            errorMsg = ex.getMessage();
        } finally {
            // The exception is not rethrown, so the caller still gets the record id; the failure
            // is visible only through restored statuses, detail rows and the record's fail count.
            if (isFail) {
                handleExceptionData(calPersonStatusMap, calRecordId, canRollBackIdList, errorMsg);
            }
        }

        logger.info("calRollBack-end,calTaskId = {},calRecordId = {},cancelType = {}", calTaskId,
                calRecordId, cancelType);
        return calRecordId;
    }

    /**
     * A caller-supplied record id is reused, so saveCalRecordData adds this batch's count to that
     * record's totalcount instead of creating a new record.
     */
    public List<Map<String, Object>> syncCalRollBack(String cancelType, String batchNum, Long calRecordId) {
        boolean isFail = false;
        calRecordId = calRecordId != null ? calRecordId : CalHelper.getCalRecordPkId();
        List<Map<String, Object>> response = new ArrayList<>(10);

        Map<String, String> calPersonStatusMap = new HashMap<>(calPersonIdList.size());
        List<Long> canRollBackIdList = new ArrayList<>(10);

        boolean isFinished = false;
        try {
            // If preparation throws, every requested person is reported as failed with that
            // message. Nothing needs restoring, because beforeCancelCalDeal has already rolled
            // back its own transaction.
            isFinished = beforeCancelCalDeal(batchNum, calRecordId, canRollBackIdList, calPersonStatusMap);
        } catch (Exception ex) {
            logger.error("beforeCancelCalDeal error", ex);
            dealFailData(calPersonIdList, response, ex.getMessage());
            return response;
        }

        String msg = ResManager.loadKDString("核算名单正在处理中/未计算/已审核，无法计算回滚。",
                "CalRollBackService_0", "swc-hsas-business", new Object[0]);
        // Finished means no person qualified, so each requested id gets the generic failure
        // message and the remote service is skipped.
        if (isFinished) {
            logger.info("calRollBack-end,calTaskId = {},calRecordId = {},cancelType = {}"
                    + ",isFinished = {}", calTaskId, calRecordId, cancelType,
                    isFinished);
            dealFailData(calPersonIdList, response, msg);
            return response;
        }

        // Adds failure maps only for ids the status filter dropped. For example, with 5 requested
        // and 3 eligible, 2 maps come first and the remote results are appended after them.
        // contains is a linear scan of the list.
        if (calPersonIdList.size() > canRollBackIdList.size()) {
            Map<String, Object> tempMap = null;
            for (Long personId : calPersonIdList) {
                // 只记录不可回退的人员
                if(canRollBackIdList.contains(personId)) {
                    continue;
                }
                tempMap = new HashMap<>(4);
                tempMap.put("calPersonId", personId);
                tempMap.put("success", Boolean.FALSE);
                tempMap.put("message", msg);
                response.add(tempMap);
            }
        }

        String errorMsg = null;
        try {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> result = (List<Map<String, Object>>)  SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService","syncCancelCal",
                    new Object[] { calTaskId, calRecordId, canRollBackIdList, cancelType });
            // The remote call returns a list of per-person result maps, and those are appended
            // after the ineligible entries.
            response.addAll(result);
        }catch (Exception ex){
            isFail = true;
            errorMsg = ex.getMessage();
            logger.error("invoke IHSCSService.syncCancelCal error.", ex);
        }
        finally {
            // On remote failure each eligible id also gets a failure map, so the response still
            // holds one entry per requested person.
            if (isFail && calPersonStatusMap != null) {
                handleExceptionData(calPersonStatusMap, calRecordId, canRollBackIdList, errorMsg);
                dealFailData(canRollBackIdList, response, errorMsg);
            }
        }
        return response;
    }

    /**
     * 通用异常错误处理
     */
    private void dealFailData(List<Long> calPersonIdList, List<Map<String, Object>> response, String msg) {
        // A null or empty list adds nothing to the response.
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return;
        }
        Map<String, Object> tempMap = null;
        for (Long personId : calPersonIdList) {
            tempMap = new HashMap<>(4);
            tempMap.put("calPersonId", personId);
            tempMap.put("success", Boolean.FALSE);
            tempMap.put("message", msg);
            response.add(tempMap);
        }
    }

    /**
     * 回退前的相关业务数据处理逻辑：核算名单状态调整为回退中、保存核算记录、保存写日志作业记录
     */
    private boolean beforeCancelCalDeal(String batchNum, long calRecordId,
            List<Long> canRollBackIdList, Map<String, String> calPersonStatusMap) {

        int salaryItemCount = assembleSalaryItemCount();

        // 将可回退状态的核算名单改为回退中
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // Only persons in these calculated or error states may be rolled back; persons in any
        // other state are dropped here without an error.
        QFilter filter = new QFilter("calstatus", "in", new String[] {
                CalStateEnum.PULLTAX_ERROR.getCode(),
                CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.ALL_CALED.getCode(),
                CalStateEnum.CANCELCAL_ERROR.getCode(),
                CalStateEnum.PRECAL_ERROR.getCode(),
                CalStateEnum.PARTIAL_CALED.getCode(),
                CalStateEnum.PUSHTAX_ERROR.getCode(),
                CalStateEnum.TAXCAL_ERROR.getCode() });

        DynamicObject[] calPersons = getCalPersonData(calPersonIdList, filter);
        // The previous status is saved under the id as a string so handleExceptionData can restore
        // it. The status change itself is only in memory until the update further down.
        for (DynamicObject calPerson : calPersons) {
            calPersonStatusMap.put(String.valueOf(calPerson.getLong("id")),
                    calPerson.getString("calstatus"));
            calPerson.set("calstatus", CalStateEnum.CANCELCALING.getCode());
            calPerson.set("modifytime", new Date());
            calPerson.set("modifier", RequestContext.get().getCurrUserId());
            canRollBackIdList.add(calPerson.getLong("id"));
        }
        // canRollBackCount is overwritten on each call, so it reflects only the latest batch.
        setCanRollBackCount(canRollBackIdList.size());
        logger.info("can roll back count is {}", canRollBackIdList.size());

        boolean isFinished = false;
        // 保存核算记录相关数据
        TXHandle txHandle = kd.bos.db.tx.TX.requiresNew();
        try {

            isFinished = saveCalRecordData(canRollBackIdList.size(), salaryItemCount,
                    calRecordId);

            String runStatus = CalRequestStatusEnum.DOING.getCode();
            if (isFinished) {
                runStatus = CalRequestStatusEnum.FINISHED.getCode();
            }

            SWCDataServiceHelper calRequestHelper = new SWCDataServiceHelper("hsas_calrequest");
            // The request log is looked up by record id. For an existing log its count grows by
            // this batch, e.g. 3 plus 2 eligible gives 5, and its run status is replaced.
            DynamicObject calRequest = calRequestHelper.queryOne("id,runstatus,modifytime,count", new QFilter("calrecord", "=", calRecordId).toArray());

            // 保存回退任务日志
            if (calRequest != null) {
                int count = calRequest.getInt("count");
                count += canRollBackIdList.size();
                calRequest.set("runstatus", runStatus);
                calRequest.set("count", count);
                calRequest.set("modifytime", new Date());
                calRequestHelper.updateOne(calRequest);
            } else {
                // With no existing log, a new "uncal" request is created for this record and batch
                // number.
                CalRequestHelper.saveCalRequest(calTaskId, canRollBackIdList.size(), "uncal",
                        runStatus, calRecordId, batchNum);
            }

            // 更新核算名单
            if (!isFinished) {
                // Both cache entries are keyed by record id and are removed again in
                // handleExceptionData.
                ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
                appCache.put(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", calRecordId), canRollBackIdList);
                calPersonHelper.update(calPersons);
                // 存放核算回滚恢复数据
                appCache.put(String.format(Locale.ROOT, "RECOVER_CALSTATUS_%s", calRecordId), calPersonStatusMap);
            }
        } catch (Exception ex) {
            // Rolls back the record, the log and the person updates, then rethrows wrapped in
            // KDBizException. The finally block closes the transaction and releases the task's
            // cancel lock on success, on finish and on error alike.
            txHandle.markRollback();
            logger.error("calRollBack error.", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            txHandle.close();
            // 作业任务操作释放锁
            PayrollTaskHelper.release("hsas_calpayrolltask",
                    String.valueOf(calTaskId), CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
        }
        return isFinished;
    }

    /**
     * Filters by the given ids, AND-ed with otherFilter when one is passed.
     */
    private DynamicObject[] getCalPersonData(List<Long> idList, QFilter otherFilter) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", idList);
        if (null != otherFilter) {
            filter.and(otherFilter);
        }
        return calPersonHelper.query(
                "id,calstatus,modifytime,modifier,salaryfile.id", new QFilter[] { filter });
    }
    
    /**
     * 处理核算回滚异常，包括：回滚核算名单、核算记录、写入核算明细
     */
    private void handleExceptionData(Map<String, String> calPersonStatusMap, long calRecordId,
            List<Long> canRollBackIdList, String errorMsg) {
        logger.info("handleExceptionData start");
        // Reloads by id without a status filter, so it covers every eligible person whatever its
        // current state.
        DynamicObject[] calPersons = getCalPersonData(canRollBackIdList, null);
        // The message is cut to its first 900 characters before it goes into the detail rows.
        if (errorMsg != null && errorMsg.length() > 900) {
            errorMsg = errorMsg.substring(0, 900);
        }
        String calStatus = null;
        DynamicObjectCollection calDetailList = new DynamicObjectCollection();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        for (DynamicObject calPerson : calPersons) {
            calStatus = calPersonStatusMap.get(String.valueOf(calPerson.getLong("id")));
            // Only persons with a saved previous status are reset to it; every reloaded person
            // gets a detail row carrying the error message either way.
            if (SWCStringUtils.isNotEmpty(calStatus)) {
                calPerson.set("calstatus", calStatus);
                calPerson.set("modifytime", new Date());
                calPerson.set("modifier", RequestContext.get().getCurrUserId());
            }
            // 构造核算名单明细数据
            calDetailList.add(
                    CalHelper.createCalDetailObj(type, calPerson, errorMsg, calRecordId, calTaskId));
        }

        // A new transaction. An exception here is logged and swallowed after rollback, so the
        // caller is never told that restoring failed.
        TXHandle txHandle = kd.bos.db.tx.TX.requiresNew();
        try {
            SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
            calPersonHelper.update(calPersons);
            // 更改核算记录失败人数
            updateCalRecord(calRecordId, canRollBackIdList.size());

            CalRequestHelper.updateCalRequest(calRecordId, CalRequestStatusEnum.FINISHED.getCode());

            // 触发转数据
            TransCaltableCommonHelper.addTransTask(calTaskId, "cal");

            // 新增核算名单明细数据
            SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
            calDetailHelper.save(calDetailList);

            // Drops the cached id list and saved statuses written during preparation for this
            // record.
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
            appCache.remove(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", calRecordId));
            appCache.remove(String.format(Locale.ROOT, "RECOVER_CALSTATUS_%s", calRecordId));

            // 向缓存中记录成功人数、失败人数
            ISWCAppCache progressAppCache = SWCAppCache.get("SWC_CAL");
            // The progress entry reports 0 successes and all eligible persons as failures.
            String cacheKey = MessageFormat.format("tax_record_progress_{0}", String.valueOf(calRecordId));
            Map<String, Object> result = new HashMap<String, Object>(2);
            result.put("successcount", 0);
            result.put("failcount", canRollBackIdList.size());
            progressAppCache.put(cacheKey, result);
        } catch (Exception ex) {
            txHandle.markRollback();
            logger.error("handleExceptionData error.", ex);
        } finally {
            txHandle.close();
        }
        logger.info("handleExceptionData end");
    }

    /**
     * 更新核算记录失败人数
     */
    private void updateCalRecord(long calRecordId, int failCount) {
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        // Loads by primary key and expects the record to exist, as saveCalRecordData created or
        // updated it; a missing record throws.
        DynamicObject calRecord = calRecordHelper.queryOne("id,failcount,endtime,calstatus,modifytime", calRecordId);
        // Adds to the stored fail count, e.g. 2 stored plus 3 now gives 5.
        failCount += calRecord.getInt("failcount");
        calRecord.set("failcount", failCount);
        calRecord.set("endtime", new Date());
        // "2" is the same value saveCalRecordData reads as finished.
        calRecord.set("calstatus", "2");
        calRecord.set("modifytime", new Date());
        calRecordHelper.updateOne(calRecord);
    }

    /**
     * 根据核算任务的计算规则查询其中包含的薪资项数量
     */
    private int assembleSalaryItemCount() {
        // Reads the task's rule version reference, then queries that rule in the history table.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=", calRuleHisObj.getLong("id"));
        BaseDataHisHelper.addHisVerFilter(qFilter);// 历史表获取数据
        DynamicObjectCollection calRuleData = calRuleHisHelper.queryOriginalCollection("id,name,calruleitementry.id", new QFilter[] { qFilter });

        // Returns the number of rows the rule query yields, with the rule entry ids selected
        // alongside the rule.
        return calRuleData.size();
    }

    /**
     * Returns whether the rollback is already finished. For an existing record, 0 persons means
     * finished only if its status is "2", and nothing is written. Otherwise the count is merged,
     * e.g. totalcount 4 plus 3 gives 7, and the status becomes "1". A new record with 0 persons is
     * saved as status "2" and reported finished.
     */
    private boolean saveCalRecordData(int totalCount, Integer salaryItemCount, long calRecordId) {
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper(
                "hsas_calrecord");
        Date nowDate = new Date();

        boolean isFinished = false;

        long userId = RequestContext.get().getCurrUserId();
        // 核算记录已存在时合并更新，否则新建
        DynamicObject calRecord = calRecordHelper.queryOne("id,totalcount,calstatus,modifytime",
                new QFilter[] { new QFilter("id", "=", calRecordId) });
        if (calRecord != null) {
            // 0人时按记录状态判断是否结束
            if(totalCount == 0){
                isFinished = "2".equals(calRecord.getString("calstatus"));
                return isFinished;
            }
            // Merging lets repeated calls with one record id add up their totals.
            totalCount += calRecord.getInt("totalcount");
            calRecord.set("totalcount", totalCount);
            calRecord.set("calstatus", "1");
            calRecord.set("modifytime", nowDate);
            isFinished = false;
            calRecordHelper.updateOne(calRecord);
        } else {
            // The new record takes the preallocated id, so later lookups by that id find it.
            calRecord = calRecordHelper.generateEmptyDynamicObject();
            calRecord.set("id", calRecordId);
            calRecord.set("caltask", calTaskId);
            calRecord.set("totalcount", totalCount);
            calRecord.set("starttime", nowDate);
            if(totalCount == 0) {
                isFinished = true;
                calRecord.set("calstatus", "2");
            }
            else {
                calRecord.set("calstatus", "1");
            }
            calRecord.set("salaryitemcount",salaryItemCount);
            calRecord.set("createtime", nowDate);
            calRecord.set("modifytime", nowDate);
            calRecord.set("creator",userId);
            calRecord.set("modifier", userId);
            calRecord.set("reportnum", CalHelper.getReportNum());
            calRecord.set("optype", "2");
            calRecord.set("containretrocal", "0");
            calRecord.set("isresultcheck", false);
            calRecordHelper.saveOne(calRecord);
        }

        return isFinished;
    }

    /**
     * Meaningful only after a rollback call has run preparation; before that it is 0.
     */
    public int getCanRollBackCount() {
        return canRollBackCount;
    }

    /**
     * Set from beforeCancelCalDeal with the number of eligible persons.
     */
    public void setCanRollBackCount(int canRollBackCount) {
        this.canRollBackCount = canRollBackCount;
    }
}
