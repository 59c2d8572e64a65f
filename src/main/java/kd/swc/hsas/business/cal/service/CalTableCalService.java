/*
 * Runs and terminates payroll calculation requests for a calculation task, and assembles the
 * formula and data-grade version data those runs depend on. cal narrows the selected persons to
 * the statuses enabled in the mode map and runs the pre-tax checks. In one new transaction it then
 * writes the record, request, batch and detail rows, and it caches per-record state in an
 * SWCAppCache keyed by the record id. Only after that commit does it hand off to the remote hscs
 * calculate service. cancelCal reads the cached person ids back, marks their details terminated in
 * chunks, recounts the record and asks hscs to cancel. The formula and grade helpers build maps
 * that checkCalVersionDiff compares and cacheVersionData flattens.
 */
package kd.swc.hsas.business.cal.service;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.api.CalPersonSplit;
import kd.swc.hsas.business.cal.check.PreCalCheckService;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDbUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds no instance state besides the static logger: every method creates its own data helpers.
 * State shared between cal, cancelCal and later stages travels through SWCAppCache entries keyed
 * by the record id.
 */
public class CalTableCalService {

    private static final Log logger = LogFactory.getLog(CalTableCalService.class);

    /**
     * Operation type written on the hsas_caloperation row for a termination, as opposed to "1",
     * which saveCalOperationData writes for a calculation.
     */
    private static final String OPERATIONTYPE_CANCEL = "7";

    /**
     * 核算计算方法
     *
     * @param calPersonIdList  人员计算id列表
     * @param calTaskId        薪资核算任务id
     * @param calType          计算类型
     * @param salaryItemCount  薪酬项个数
     * @param calVersionNo     计算方案版本号
     * @param calModeMap       计算模式选项
     * @param taxItemSchemeVid 个税项目方案版本VID
     * @param resultCheck      计算是否结果核对
     * @param split            拆单信息
     * @param batchnum         批次号
     * @param cacheUUID        缓存UUID
     * @return
     * @throws Exception
     */
    public Map<String, Object> cal(List<Long> calPersonIdList, Long calTaskId, String calType,
                                   Integer salaryItemCount, String calVersionNo,
                                   Map<String, String> calModeMap, Long taxItemSchemeVid,
                                   boolean resultCheck, CalPersonSplit split, String batchnum, String cacheUUID, boolean isSyncCal) throws Exception {
        // Passes a null record id, so the full overload generates a fresh record, and passes
        // resetProration as false.
        return cal(calPersonIdList, calTaskId, calType, salaryItemCount, calVersionNo, calModeMap, taxItemSchemeVid, resultCheck, split, batchnum, cacheUUID, isSyncCal, null, false);
    }

    /**
     * 核算计算方法，可指定核算记录id
     *
     * @param calPersonIdList  人员计算id列表
     * @param calTaskId        薪资核算任务id
     * @param calType          计算类型
     * @param salaryItemCount  薪酬项个数
     * @param calVersionNo     计算方案版本号
     * @param calModeMap       计算模式选项
     * @param taxItemSchemeVid 个税项目方案版本VID
     * @param resultCheck      计算是否结果核对
     * @param split            拆单信息
     * @param batchnum         批次号
     * @param cacheUUID        缓存UUID
     * @return
     * @throws Exception
     */
    public Map<String, Object> cal(List<Long> calPersonIdList, Long calTaskId, String calType,
                                   Integer salaryItemCount, String calVersionNo,
                                   Map<String, String> calModeMap, Long taxItemSchemeVid,
                                   boolean resultCheck, CalPersonSplit split, String batchnum, String cacheUUID, boolean isSyncCal, Long recordId, boolean resetProration) throws Exception {
        logger.info("CalTableCalService.cal begin,calTaskId = {}", calTaskId);

        Map<String, Object> calMap = new HashMap<>(6);

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        // The id filter is narrowed by addQFilter to the statuses enabled in calModeMap. Persons
        // in other statuses are dropped without notice, so calCount can be smaller than
        // calPersonIdList.size().
        QFilter qFilter = new QFilter("id", "in", calPersonIdList);
        addQFilter(qFilter, calModeMap);
        // The same array is passed to handlePreTaxCal and is later written back through
        // calPersonHelper.update, so only these three fields are available on it.
        DynamicObject[] calPersonArray = calPersonHelper.query("id,calstatus,salaryfile.id", new QFilter[]{qFilter});

        DynamicObject calTaskInfo = getCalTaskInfo(calTaskId);
        // Without a caller-supplied id a new record id is generated. With an existing id,
        // saveCalRecordData adds to that record's totals instead of creating a new record.
        if (null == recordId) {
            recordId = CalHelper.getCalRecordPkId();
        }

        // Both caches are keyed by the record id. The SWC_CAL_ cache carries state that cancelCal
        // and the failure handling read back; the progress cache carries the progress counters.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", recordId));
        ISWCAppCache calProgressAppCache = SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));

        // Snapshot of each person's status and salary file taken before the run, keyed by the id
        // as a string. On a failed hand-off, handExceptionData receives oldCalStatusMap.
        Map<String, String> oldCalStatusMap = new HashMap<>(calPersonArray.length);
        Map<String, Long> calPersonFileRelMap = new HashMap<>(calPersonArray.length);
        List<Long> canCalPersonIdList = new ArrayList<>(calPersonArray.length);
        for (DynamicObject obj : calPersonArray) {
            oldCalStatusMap.put(String.valueOf(obj.getLong("id")), obj.getString("calstatus"));
            calPersonFileRelMap.put(String.valueOf(obj.getLong("id")), obj.getLong("salaryfile.id"));
            canCalPersonIdList.add(obj.getLong("id"));
        }

        // The task's tax-calculation switch decides whether the tax progress counter is seeded
        // below.
        boolean openTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByTask(calTaskInfo);
        PreCalCheckService checkService = new PreCalCheckService(calTaskId, recordId);
        // The code expects the returned map to hold calBatchDataList, calBatchIdList and
        // calDetailList; a missing entry would fail at the casts or at size().
        Map<String, Object> resultMap = checkService.handlePreTaxCal(calPersonArray, calModeMap, openTaxCal, split);

        DynamicObjectCollection calBatchDataList = (DynamicObjectCollection) resultMap.get("calBatchDataList");
        List<String> calBatchIdList = (List<String>) resultMap.get("calBatchIdList");
        DynamicObjectCollection calDetailList = (DynamicObjectCollection) resultMap.get("calDetailList");
        // Detail rows produced before calculation count as failures. If every selected person
        // yields one here, saveCalRecordData creates the record as finished and no calculation is
        // invoked.
        int failCount = calDetailList.size();

        // 预算进度
        FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0, String.format(Locale.ROOT, "pretax_cal_progress_%s", recordId));
        if (openTaxCal) {
            // 个税计算进度
            FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0, String.format(Locale.ROOT, "tax_cal_progress_%s", recordId));
        }
        // 核算记录进度
        FormulaCacheUtils.updateProgress(calProgressAppCache, 0, failCount, 0, String.format(Locale.ROOT, "calrecord_progress_%s", recordId));

        // calMap is filled before the transaction so that the early return for a finished record
        // still reports ids, count and record id.
        calMap.put("calpersonidList", canCalPersonIdList);
        calMap.put("calCount", calPersonArray.length);
        calMap.put("calRecordId", recordId);
        // A new transaction independent of any caller transaction: everything written in the try
        // block commits or rolls back together.
        TXHandle txHandle = TX.requiresNew();
        try {
            logger.info("begin save data");
            // Must run first, because its result decides whether anything beyond the batch and
            // detail rows is written.
            boolean isFinish = saveCalRecordData(calTaskId, recordId, calPersonArray.length, salaryItemCount, failCount,
                    calVersionNo, batchnum, resultCheck);

            // 保存核算批次和核算详情信息
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calbatch");
            // Each save is skipped for an empty collection. The same helper is re-pointed to
            // another entity name instead of creating a new one.
            if (calBatchDataList.size() > 0) {
                helper.save(calBatchDataList);
            }
            if (calDetailList.size() > 0) {
                helper.setEntityName("hsas_caldetail");
                helper.save(calDetailList);
            }
            calMap.put("isFinish", isFinish);
            // On the finished path the method returns early. Persons, task, operation row and
            // cache entries are not written and the remote calculation is not called; the finally
            // block still closes the transaction and releases the task lock.
            if (isFinish) {
                CalHelper.cacheFinishPerson(cacheUUID, calPersonIdList.size());// 缓存流程结束状态
                return calMap;
            }

            // 更新核算人员数据
            calPersonHelper.update(calPersonArray);
            // The task keeps the version number used for this run. Its tax item scheme is
            // overwritten only when a non-null vid was passed.
            helper.setEntityName("hsas_calpayrolltask");
            calTaskInfo.set("calversionno", calVersionNo);
            if (taxItemSchemeVid != null) {
                calTaskInfo.set("taxitemschemev", taxItemSchemeVid);
            }
            helper.updateOne(calTaskInfo);
            // 保存核算记录操作信息
            saveCalOperationData(recordId);
            //保存 calPersonId,fileId关系
            appCache.put("calPersonFileRelMap", calPersonFileRelMap);
            appCache.put("oldCalStatusMap", oldCalStatusMap);
            appCache.put("calBatchIdList", calBatchIdList);
            appCache.put("resetProration", resetProration);
            appCache.put(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId), canCalPersonIdList);
            logger.info("end save data");
        } catch (Exception e) {
            logger.error("cal fail", e);
            txHandle.markRollback();
            CalHelper.clearCache(recordId, appCache);
            throw new Exception(e);
        } finally {
            // close commits unless rollback was marked. The OP_CAL task lock is released in both
            // outcomes, so it covers only this save phase and not the remote calculation.
            txHandle.close();
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_CAL.getOperationKey());
        }

        boolean isFail = false;
        String errorMsg = null;
        try {
            // With isSyncCal set, the remote calculate call is skipped and only the finish count
            // is cached.
            if (!isSyncCal) {
                SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "calculate", new Object[]{calTaskId, recordId, calType, resultCheck});
            }
            CalHelper.cacheFinishPerson(cacheUUID, calPersonIdList.size());
        } catch (Exception ex) {
            isFail = true;
            logger.error("invoke IHSCSService.calculate fail", ex);
            errorMsg = ex.getMessage();
        } finally {
            // 核算时出现异常，则处理数据后返回错误
            if (isFail) {
                CalHelper.handExceptionData(appCache, canCalPersonIdList, recordId, oldCalStatusMap, errorMsg, calTaskId);
            }
        }

        logger.info("CalTableCalService.cal end,calTaskId = {}", calTaskId);
        return calMap;
    }

    /**
     * Field list covers what cal and cancelCal read or change on the task: version number, tax
     * scheme, the tax switch on the rule and the country.
     */
    private DynamicObject getCalTaskInfo(Long calTaskId) {
        SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,number,name,startdate,enddate,country.id,paydate,payrollgroupv.currency.id,taxitemschemev,calversionno,calrulev.opentaxcal";
        return calPayrollHelper.queryOne(fields, calTaskId);
    }

    /**
     * Each status group is included unless its calModeMap value is exactly "0". For example,
     * errorstate "0" with the other three at "1" gives UNCAL, PARTIAL_CALED and ALL_CALED.
     * calModeMap must not be null.
     */
    private void addQFilter(QFilter qFilter, Map<String, String> calModeMap) {
        List<String> calStatusList = new ArrayList<>(10);
        if (!SWCStringUtils.equals("0", calModeMap.get("uncalstate"))) {
            calStatusList.add(CalStateEnum.UNCAL.getCode());// 未核算
        }

        if (!SWCStringUtils.equals("0", calModeMap.get("partialcaledstate"))) {
            calStatusList.add(CalStateEnum.PARTIAL_CALED.getCode());// 部分核算
        }

        if (!SWCStringUtils.equals("0", calModeMap.get("errorstate"))) {
            calStatusList.add(CalStateEnum.PRECAL_ERROR.getCode());// 预算错误
            calStatusList.add(CalStateEnum.PUSHTAX_ERROR.getCode());// 推送错误
            calStatusList.add(CalStateEnum.TAXCAL_ERROR.getCode());// 个税错误
            calStatusList.add(CalStateEnum.PULLTAX_ERROR.getCode());// 回调错误
            calStatusList.add(CalStateEnum.AFTERCAL_ERROR.getCode());// 后算错误
        }

        if (!SWCStringUtils.equals("0", calModeMap.get("caledstate"))) {
            calStatusList.add(CalStateEnum.ALL_CALED.getCode());// 已核算
        }
        qFilter.and("calstatus", "in", calStatusList);
    }

    /**
     * Creates or extends the record and its request and returns whether the record counts as
     * finished. An existing record gets totalCount added to totalcount and status "1", and its
     * failcount is left unchanged. A new record is created as finished (status "2") when
     * totalCount equals failCount.
     */
    private boolean saveCalRecordData(Long calTaskId, Long calRecordId, int totalCount, Integer salaryItemCount,
                                      int failCount, String calVersionNo, String batchnum, boolean resultCheck) {
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        boolean isFinish = false;
        DynamicObject calRecord = calRecordHelper.queryOne("id,totalcount,calstatus,modifytime", new QFilter[]{new QFilter("id", "=", calRecordId)});
        if (calRecord != null) {
            // An empty follow-up batch therefore adds nothing to an existing record or to its
            // request.
            if (totalCount == 0) { //计算人数为0时不修改核算记录，直接返回是否已完成
                isFinish = "2".equals(calRecord.getString("calstatus"));
                return isFinish;
            }
            // Example: an existing totalcount of 200 plus a batch of 50 stores 250. isFinish stays
            // false on this path.
            int allCount = calRecord.getInt("totalcount") + totalCount;
            calRecord.set("totalcount", allCount);
            calRecord.set("calstatus", "1");
            calRecord.set("modifytime", nowDate);
            calRecordHelper.updateOne(calRecord);
        } else {
            // 保存核算记录信息
            calRecord = calRecordHelper.generateEmptyDynamicObject();
            calRecord.set("id", calRecordId);
            calRecord.set("caltask", calTaskId);
            calRecord.set("totalcount", totalCount);
            calRecord.set("failcount", failCount);
            calRecord.set("starttime", nowDate);
            // Also true for an empty first batch, since 0 equals 0, so a record with no persons is
            // created already finished.
            if (totalCount == failCount) {
                calRecord.set("calstatus", "2");
                isFinish = true;
            } else {
                calRecord.set("calstatus", "1");
            }
            calRecord.set("salaryitemcount", salaryItemCount);
            calRecord.set("createtime", nowDate);
            calRecord.set("modifytime", nowDate);
            calRecord.set("creator", userId);
            calRecord.set("modifier", userId);
            calRecord.set("reportnum", CalHelper.getReportNum());
            calRecord.set("optype", "1");
            calRecord.set("calversionno", calVersionNo);
            calRecord.set("containretrocal", "0");// 不含补算
            calRecord.set("isresultcheck", resultCheck);
            calRecordHelper.saveOne(calRecord);
        }

        // runStatus is used only when a request already exists. A new request starts as QUEUING
        // instead of DOING when not finished.
        String runStatus = CalRequestStatusEnum.DOING.getCode();
        if (isFinish) {
            runStatus = CalRequestStatusEnum.FINISHED.getCode();
        }
        SWCDataServiceHelper calRequestHelper = new SWCDataServiceHelper("hsas_calrequest");
        DynamicObject calRequest = calRequestHelper.queryOne("id,runstatus,modifytime,count", new QFilter("calrecord", "=", calRecordId).toArray());
        if (calRequest != null) {
            // The request count grows by the batch size in the same way as the record's
            // totalcount, for example 200 plus 50 giving 250.
            int count = calRequest.getInt("count") + totalCount;
            calRequest.set("runstatus", runStatus);
            calRequest.set("modifytime", new Date());
            calRequest.set("count", count);
            calRequestHelper.updateOne(calRequest);
        } else {
            CalRequestHelper.saveCalRequest(calTaskId, totalCount, "cal", isFinish ? CalRequestStatusEnum.FINISHED.getCode() : CalRequestStatusEnum.QUEUING.getCode(), calRecordId, batchnum);
        }
        return isFinish;
    }

    /**
     * Writes a calculation operation row (optype "1") for the record, with start and end both set
     * to the save time and the current user as creator and modifier.
     */
    private void saveCalOperationData(Long recordId) {
        SWCDataServiceHelper calOperationHelper = new SWCDataServiceHelper("hsas_caloperation");
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject operationObj = calOperationHelper.generateEmptyDynamicObject();
        operationObj.set("record", recordId);
        operationObj.set("optype", "1");
        operationObj.set("endtime", new Date());
        operationObj.set("starttime", new Date());
        operationObj.set("createtime", new Date());
        operationObj.set("modifytime", new Date());
        operationObj.set("creator", userId);
        operationObj.set("modifier", userId);
        calOperationHelper.saveOne(operationObj);
    }

    /**
     * Chooses which persons a termination applies to, always within the task. For optype "2" these
     * are persons in CANCELCALING, narrowed to the given ids if any. Otherwise a missing id list
     * falls back to the record's detail rows. Still empty means all task persons in CALING,
     * PRECAL_CALED or TAX_CALED; else the given ids in a wider set that also includes error,
     * partial and calculated statuses.
     */
    private List<Long> getCalPersonIdListByRecord(Long calTaskId, DynamicObject calRecord, List<Long> calPersonIdList) {
        List<Long> tempIdList = null;

        if ("2".equals(calRecord.getString("optype"))) {
            QFilter qFilter = new QFilter("caltask.id", "=", calTaskId);
            qFilter.and("calstatus", "=", CalStateEnum.CANCELCALING.getCode());// 终止核算中
            if (!SWCListUtils.isEmpty(calPersonIdList)) {
                qFilter.and(new QFilter("id", "in", calPersonIdList));
            }
            tempIdList = getCalPersonIdList(qFilter);
        } else {
            if (SWCListUtils.isEmpty(calPersonIdList)) {
                // calPersonIdList is replaced here, so the emptiness check below sees the
                // detail-based list.
                calPersonIdList = getCaPersonIdListFromCalDetail(calTaskId, calRecord.getLong("id"));
            }

            QFilter filter = new QFilter("caltask.id", "=", calTaskId);
            if (SWCListUtils.isEmpty(calPersonIdList)) {
                filter.and(new QFilter("calstatus", "in", new String[]{CalStateEnum.CALING.getCode(), // 核算中
                        CalStateEnum.PRECAL_CALED.getCode(), // 预算处理完成
                        CalStateEnum.TAX_CALED.getCode()/*个税计算完成*/}));
            } else {
                filter.and(new QFilter("id", "in", calPersonIdList));
                List<String> calStatusList = new ArrayList<>(10);
                calStatusList.add(CalStateEnum.CALING.getCode());// 核算中
                calStatusList.add(CalStateEnum.PRECAL_CALED.getCode());// 预算处理完成
                calStatusList.add(CalStateEnum.TAX_CALED.getCode());// 个税计算完成
                calStatusList.add(CalStateEnum.PRECAL_ERROR.getCode());// 预算错误
                calStatusList.add(CalStateEnum.PARTIAL_CALED.getCode());// 部分核算
                calStatusList.add(CalStateEnum.PUSHTAX_ERROR.getCode());// 推送错误
                calStatusList.add(CalStateEnum.TAXCAL_ERROR.getCode());// 个税错误
                calStatusList.add(CalStateEnum.PULLTAX_ERROR.getCode());// 回调错误
                calStatusList.add(CalStateEnum.AFTERCAL_ERROR.getCode());// 后算错误
                calStatusList.add(CalStateEnum.ALL_CALED.getCode());// 已核算
                filter.and(new QFilter("calstatus", "in", calStatusList));

            }
            tempIdList = getCalPersonIdList(filter);
        }

        return tempIdList;
    }

    @NotNull
    private static List<Long> getCalPersonIdList(QFilter qFilter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection calPersonData = helper.queryOriginalCollection("id", new QFilter[]{qFilter});
        return calPersonData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }

    @NotNull
    private List<Long> getCaPersonIdListFromCalDetail(Long calTaskId, Long calRecordId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caldetail");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and("record.id", "=", calRecordId);
        DynamicObjectCollection calDetailList = helper.queryOriginalCollection("id,calpersonid", new QFilter[]{filter});
        return calDetailList.stream().map(obj -> obj.getLong("calpersonid")).collect(Collectors.toList());
    }

    /**
     * Returns true when a termination for this record was already started within the last 300000
     * ms (5 minutes). It waits up to 60 s for a per-record distributed lock. The first call stores
     * the current time and returns false. Example: a second call 120 s later gives a difference of
     * 120000, below 300000, so it returns true. A stale or future timestamp is replaced. Lock
     * timeout or an error returns false, letting the termination proceed.
     */
    private boolean checkIsRepeatClick(Long calRecordId, ISWCAppCache appCache) {

        String lockKey = "_checkIsRepeatClick_" + calRecordId;
        Date nowDate = new Date();
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock(60000L)) {
                Long cacheStopTime = appCache.get("firstOperateStopCal", Long.class);
                if (cacheStopTime == null) {
                    appCache.put("firstOperateStopCal", nowDate.getTime());
                } else {
                    long differTime = nowDate.getTime() - cacheStopTime;
                    if (differTime > 300000L || differTime < 0) {
                        //已过期或无效
                        appCache.put("firstOperateStopCal", nowDate.getTime());
                    } else {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("batchExtractTask create dlock error", e);
        }
        return false;
    }

    /**
     * Terminates a running calculation. The record must exist, since its optype and totalcount are
     * read without a null check. Failures inside the transaction come back as a map with msg and
     * level; success returns an empty map.
     */
    public Map<String, String> cancelCal(Long calRecordId, Long calTaskId) {
        logger.info("CalTableCalService.cancelCal start,calRecordId = {}", calRecordId);
        Date startDate = new Date();
        Map<String, String> resultMap = new HashMap<>(16);
        DynamicObject calRecord = getCalRecordObj(calRecordId);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
        // The repeat check happens before any lock, service or data change.
        if (checkIsRepeatClick(calRecordId, appCache)) {
            resultMap.put("msg", ResManager.loadKDString("终止失败，对于同一个计算请求5分钟内仅允许终止一次。", "CalTableCalService_0", "swc-hsas-business", new Object[0]));
            resultMap.put("level", String.valueOf(ErrorLevel.Warning.getValue()));
            return resultMap;
        }

        // For a record created by cal (optype "1"), the calculation lock on the task is swapped
        // for the cancel lock. The finally block below releases the cancel lock whatever the
        // optype.
        if ("1".equals(calRecord.getString("optype"))) {
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_CAL.getOperationKey());
            PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
        }

        // 查询薪资核算任务
        DynamicObject calTask = getCalTaskInfo(calTaskId);
        // 开启个税，先终止个税计算
        if (SWCStringUtils.equals("1", calTask.getString("calrulev.opentaxcal"))) {
            invokeTerminateTaxCal(String.valueOf(calRecordId), calTask.getLong("country.id"));
        }

        // 生成核算操作数据
        SWCDataServiceHelper calOperationHelper = new SWCDataServiceHelper("hsas_caloperation");
        // Built now with the method's start time but saved only at the end of the transaction.
        DynamicObject operationObj = assembleOperationObj(calRecordId, calOperationHelper, startDate);

        //缓存中获取核算人员id
        List<Long> calPersonIdList = appCache.get(String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", calRecordId), List.class);
        calPersonIdList = getCalPersonIdListByRecord(calTaskId, calRecord, calPersonIdList);

        // The cancel flag is set before the database updates and removed again in the catch block
        // if they fail.
        appCache.put(String.format(Locale.ROOT, "isCancel_%s", calRecordId), Boolean.TRUE);

        TXHandle txHandle = TX.requiresNew();
        try {
            //查询是否有补算记录
            queryRefRetroRecordAndMarkCancel(calRecordId);
            // Chunks of at most 30000 ids, because each id becomes a SQL placeholder. Example:
            // 70000 ids give chunks of 30000, 30000 and 10000.
            List<List<Long>> spliteCalPersonList = SWCListUtils.split(calPersonIdList, 30000);
            Map<String, Integer> countMap = new HashMap<>(16);
            boolean isAllCancel = false;
            // When the list covers the record's whole totalcount, per-status counting is skipped
            // and assembleRecordObj zeroes both counts.
            if (calPersonIdList.size() == calRecord.getInt("totalcount")) {
                isAllCancel = true;
            }
            for (List<Long> tempIdList : spliteCalPersonList) {
                //CalDetail更新成4-终止
                batchUpdateCalDetail(tempIdList, calRecordId);

                if (!isAllCancel && spliteCalPersonList.size() == 1) {
                    // Adds, per detail status, the record's detail rows whose person is not in
                    // this chunk.
                    countNotCancelCalData(tempIdList, calRecordId, countMap);
                }
            }
            if (!isAllCancel && spliteCalPersonList.size() > 1) {
                // With several chunks: all of the record's detail rows per status, minus the rows
                // of each chunk's persons.
                addCalDetailCount(null, calRecordId, countMap, 1);
                for (List<Long> tempIdList : spliteCalPersonList) {
                    addCalDetailCount(tempIdList, calRecordId, countMap, -1);
                }
            }

            // The request is marked STOPPED, then the record counts and the operation row are
            // written, all inside the same transaction.
            CalRequestHelper.updateCalRequest(calRecordId, CalRequestStatusEnum.STOPPED.getCode());
            updateCalRecordData(calRecordId, isAllCancel, calPersonIdList, countMap);
            calOperationHelper.saveOne(operationObj);
        } catch (Exception e) {
            logger.error("cancelCal error", e);
            appCache.remove(String.format(Locale.ROOT, "isCancel_%s", calRecordId));
            appCache.remove("firstOperateStopCal");
            txHandle.markRollback();
            resultMap.put("msg", String.format(Locale.ROOT, ResManager.loadKDString("终止计算失败，错误原因为%s。", "CalTableCalService_3", "swc-hsas-business", new Object[0]), e.getMessage()));
            resultMap.put("level", String.valueOf(ErrorLevel.Error.getValue()));
            return resultMap;
        } finally {
            txHandle.close();
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
        }

        // The remote cancel runs only after the local transaction has closed, with the final id
        // list. An empty list skips it.
        if (!SWCListUtils.isEmpty(calPersonIdList)) {
            logger.info("invokeSWCService  IHSCSService cancelCal");
            SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "cancelCal", new Object[]{calTaskId, calRecordId, calPersonIdList, "stopcal"});
        } else {
            logger.info("calPersonIdList is empty");
        }

        logger.info("CalTableCalService.cancelCal end,calRecordId = {}", calRecordId);

        return resultMap;
    }

    /**
     * Asks the tax service to terminate the calculation identified by the record id, passed as
     * operateKey. A null response throws. An explicit success of false throws with the service's
     * message. A response without a success entry counts as success.
     */
    private void invokeTerminateTaxCal(String operateKey, Long country) {
        logger.info("invokeTerminateTaxCal start");
        Map<String, Object> request = new HashMap<>(16);
        request.put("srcType", "1");
        request.put("operateKey", operateKey);
        request.put("country", country);
        request.put("operator", RequestContext.get().getCurrUserId());
        request.put("langCode", Lang.get().getLangTag());

        Map<String, Object> response = (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "terminateTaxCal", new Object[]{request});
        // 服务返回为Map，不为空先认为是成功的
        if (response == null) {
            throw new KDBizException(ResManager.loadKDString("终止个税计算接口返回结果对象为空。", "CalTableCalService_4", "swc-hsas-business", new Object[0]));
        }

        // 解析response返回
        Boolean success = (Boolean) response.get("success");
        if (success != null && !success) {
            String msg = (String) response.get("message");
            throw new KDBizException(msg);
        }
        logger.info("invokeTerminateTaxCal end");
    }

    /**
     * Sets the isCancel flag in the cache of every retro record linked to this record, each under
     * its own SWC_CAL_ key. No database rows change here.
     */
    private void queryRefRetroRecordAndMarkCancel(Long calRecordId) {
        // 找出关联的补算核算记录的ID
        SWCDataServiceHelper recordRefHelper = new SWCDataServiceHelper("hsas_retrorecordref");
        DynamicObjectCollection refRecordObjs = recordRefHelper.queryOriginalCollection("retrorecord.id", new QFilter[]{new QFilter("calrecord.id", "=", calRecordId)});

        if (SWCListUtils.isEmpty(refRecordObjs)) {
            return;
        }

        for (DynamicObject refRecordObj : refRecordObjs) {
            Long retroRecordId = refRecordObj.getLong("retrorecord.id");
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", retroRecordId));
            appCache.put(String.format(Locale.ROOT, "isCancel_%s", retroRecordId), Boolean.TRUE);
            logger.info("queryRefRetroRecordAndMarkCancel:{}", retroRecordId);
        }


    }

    /**
     * Waits up to 120 s for a per-record distributed lock and re-reads the record inside it, so
     * counts are computed on the current row. On lock timeout it only logs and skips the record
     * update; the surrounding transaction still proceeds.
     */
    private void updateCalRecordData(Long calRecordId, boolean isAllCancel, List<Long> calPersonIdList, Map<String, Integer> countMap) {
        logger.info("updateCalRecordData start");
        String lockKey = "_updateCalRecordCount_" + calRecordId;
        DLock lock = DLock.create(lockKey);
        try {
            if (lock.tryLock(120000L)) {
                DynamicObject calRecord = getCalRecordObj(calRecordId);
                assembleRecordObj(calRecord, isAllCancel, calPersonIdList, countMap);

                SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
                calRecordHelper.updateOne(calRecord);
            } else {
                logger.error("updateCalRecord tryLock fail,recordId={}", calRecordId);
            }
        } finally {
            lock.unlock();
        }
        logger.info("updateCalRecordData end");
    }


    /**
     * Adds into countMap the detail counts per FCALSTATUS for this record, excluding the given
     * persons, and accumulates across calls. Example: a first call returning {"1":5} and a second
     * returning {"1":3} leave {"1":8}. The person ids are bound to placeholders in order.
     */
    private void countNotCancelCalData(List<Long> calPersonIdList, Long calRecordId, Map<String, Integer> countMap) {
        String sqlString = "SELECT FCALSTATUS,COUNT(1) NUM FROM T_HSAS_CALDETAIL WHERE  FRECORDID = " +
                calRecordId + " AND FCALPERSONID NOT IN (" + buildSqlParamReplaceChar(calPersonIdList) + ") GROUP BY FCALSTATUS";
        Object[] params = new Object[calPersonIdList.size()];
        calPersonIdList.toArray(params);
        try (DataSet dateSet = SWCDbUtil.queryDataSet("queryCalDetailSize", SWCConstants.SWC_ROUETE, sqlString, params)) {
            while (dateSet.hasNext()) {
                Row row = dateSet.next();
                String status = row.getString("FCALSTATUS");
                int count = row.getInteger("NUM");
                Integer num = countMap.get(status);
                if (num == null) {
                    num = count;
                } else {
                    num = num + count;
                }
                countMap.put(status, num);
            }
        }
    }

    /**
     * Adds sign times the detail counts per FCALSTATUS for this record into countMap, limited to
     * the given persons unless the list is null.
     */
    private void addCalDetailCount(List<Long> calPersonIdList, Long calRecordId, Map<String, Integer> countMap, int sign) {
        String sqlString = "SELECT FCALSTATUS,COUNT(1) NUM FROM T_HSAS_CALDETAIL WHERE  FRECORDID = ?";
        List<Object> params = new ArrayList<>();
        params.add(calRecordId);
        if (calPersonIdList != null) {
            sqlString += " AND FCALPERSONID IN (" + buildSqlParamReplaceChar(calPersonIdList) + ")";
            params.addAll(calPersonIdList);
        }
        sqlString += " GROUP BY FCALSTATUS";
        try (DataSet dataSet = SWCDbUtil.queryDataSet("queryCalDetailSize", SWCConstants.SWC_ROUETE, sqlString, params.toArray())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                countMap.merge(row.getString("FCALSTATUS"), sign * row.getInteger("NUM"), Integer::sum);
            }
        }
    }

    /**
     * Moves this record's details for the given persons from status '1' or '2' to '4' and blanks
     * the failure columns with a single space. Rows in other statuses are left as they are.
     */
    private void batchUpdateCalDetail(List<Long> calPersonIdList, Long calRecordId) {
        String calDetailSql = "UPDATE T_HSAS_CALDETAIL SET FCALSTATUS = '4',FFAILTYPE = ' ',FFAILMSG = ' ',FERRORELEMENT = ' ' WHERE  FRECORDID = " +
                calRecordId + " AND FCALPERSONID IN (" + buildSqlParamReplaceChar(calPersonIdList) + ") AND FCALSTATUS IN ('1','2')";
        Object[] params = null;
        // buildSqlParamReplaceChar emits one placeholder for an empty list, so a single 0L is
        // bound to it.
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            params = new Object[]{0L};
        } else {
            params = new Object[calPersonIdList.size()];
            calPersonIdList.toArray(params);
        }

        SWCDbUtil.execute(SWCConstants.SWC_ROUETE, calDetailSql, params);
    }

    /**
     * Returns one "?" per id joined by commas, for example three ids give "?,?,?"; an empty or
     * null list gives a single "?". The trailing comma is cut by the substring.
     */
    private String buildSqlParamReplaceChar(List<Long> calPersonIdList) {
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            return "?";
        }

        StringBuilder param = new StringBuilder();
        for (Long id : calPersonIdList) {
            param.append('?').append(',');
        }

        return param.substring(0, param.length() - 1);
    }

    /**
     * Flattens formulaAndGradeMap into three id lists plus the version number under
     * "formula_grade_verion" in versionData, and returns the same map. With isCache true, the
     * formula base ids arrive as string keys and are parsed, for example {"101":1,"102":2} giving
     * [101, 102]. Grade vids from all formulas are concatenated with duplicates kept.
     */
    public Map<String, Object> cacheVersionData(Map<String, Object> versionData,
                                                Map<String, Object> formulaAndGradeMap, boolean isCache) {
        Map<String, Object> data = new HashMap<>(4);
        List<Long> formulaBaseIdList = new ArrayList<>(10);
        List<Long> dataGradeVidList = new ArrayList<>(10);
        if (isCache) {
            Map<String, Integer> formulabaseMap = (Map<String, Integer>) formulaAndGradeMap.get("formulabaseMap");
            for (Map.Entry<String, Integer> entry : formulabaseMap.entrySet()) {
                formulaBaseIdList.add(Long.valueOf(entry.getKey()));
            }

            Map<String, List<Long>> formulaVidAndGradeVidMap = (Map<String, List<Long>>) formulaAndGradeMap.get("formulaVidAndGradeVidMap");
            for (Map.Entry<String, List<Long>> gradeEntry : formulaVidAndGradeVidMap.entrySet()) {
                dataGradeVidList.addAll(gradeEntry.getValue());
            }
        } else {
            Map<Long, Integer> formulabaseMap = (Map<Long, Integer>) formulaAndGradeMap.get("formulabaseMap");
            for (Map.Entry<Long, Integer> entry : formulabaseMap.entrySet()) {
                formulaBaseIdList.add(entry.getKey());
            }

            Map<Long, List<Long>> formulaVidAndGradeVidMap = (Map<Long, List<Long>>) formulaAndGradeMap.get("formulaVidAndGradeVidMap");
            for (Map.Entry<Long, List<Long>> gradeEntry : formulaVidAndGradeVidMap.entrySet()) {
                dataGradeVidList.addAll(gradeEntry.getValue());
            }
        }

        Map<String, Object> formulaDataMap = (Map<String, Object>) formulaAndGradeMap.get("formulaMap");
        List<Long> formulaVidList = (List<Long>) formulaDataMap.get("formulaVidList");

        data.put("formulaBaseIdList", formulaBaseIdList);
        data.put("dataGradeVidList", dataGradeVidList);
        data.put("formulaVidList", formulaVidList);
        data.put("calVersionNo", formulaAndGradeMap.get("calVersionNo"));
        versionData.put("formula_grade_verion", data);

        return versionData;
    }

    /**
     * 查询薪资核算任务的计算版本号
     *
     * @param calTaskId 薪资核算任务id
     * @return
     */
    public String getTaskCalVersionNo(Long calTaskId) {
        // Returns the version number stored on the task. The task must exist, since the result is
        // used without a null check.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        return task.getString("calversionno");
    }

    /**
     * Builds the version inputs for a rule and period. It collects formula base ids from the rule,
     * then formula versions in the date range, then resolves their grade unicodes to grade
     * versions and maps each formula vid to its grade vids. checkCalVersionDiff reads formulaMap
     * and dataGradeVMap; cacheVersionData reads formulabaseMap, formulaVidAndGradeVidMap and
     * formulaMap.
     */
    public Map<String, Object> getCalFormulaGradeVInfo(Long calRuleVid, String calType, String startDate, String endDate, String taxItemSchemeVid) {

        logger.info("getCalFormulaGradeVInfo_param:calRuleVid:{},calType:{},startDate:{},endDate:{},taxItemSchemeVid:{}", calRuleVid, calType, startDate, endDate, taxItemSchemeVid);

        Map<String, Object> dataMap = new HashMap<>(4);
        Map<Long, Integer> formulabaseMap = assembleFormulaBaseIdList(calRuleVid);
        List<Long> formulabaseIdList = formulabaseMap.keySet().stream().collect(Collectors.toList());
        Map<String, Object> formulaMap = assembleFormulaVidList(formulabaseIdList, startDate, endDate);

        List<String> gradeUnicodeList = (List<String>) formulaMap.get("dataGradeMap");
        List<Map<String, Object>> formulaDataList = (List<Map<String, Object>>) formulaMap.get("formulaDataList");

        Map<String, Map<String, Object>> dataGradeVMap = new HashMap<>(16);
        Map<Long, List<Long>> formulaVidAndGradeVidMap = new HashMap<>(16);

        // When no formula depends on a grade, dataGradeVMap and formulaVidAndGradeVidMap stay
        // empty.
        if (gradeUnicodeList.size() > 0) {
            try {
                // A date parse failure is only logged: dataGradeVMap stays empty and every formula
                // then gets an empty grade vid list.
                dataGradeVMap = CalTableCalHelper.getGradeVidMap(gradeUnicodeList, SWCDateTimeUtils.parseDate(startDate), SWCDateTimeUtils.parseDate(endDate));
            } catch (ParseException e) {

                logger.error("assembleGradeVidList_error");
            }

            for (Map<String, Object> formulaMapTemp : formulaDataList) {
                // Concatenation turns a null into the text "null". That finds no entry in
                // dataGradeVMap and adds no vid.
                String gradeunicode = formulaMapTemp.get("dependondatagrade") + "";
                List<Long> gradevidList = new ArrayList<>(10);
                if (!SWCStringUtils.isEmpty(gradeunicode)) {
                    // Example: "G1,G2" gives two lookups, and a unicode with no matching grade
                    // version is skipped.
                    List<String> split = Arrays.asList(gradeunicode.split(","));
                    for (String singleunicode : split) {
                        Map<String, Object> map = dataGradeVMap.get(singleunicode);
                        if (map != null && map.size() > 0) {
                            gradevidList.add(Long.parseLong(map.get("id").toString()));
                        }
                    }
                }
                // Every formula version gets an entry, possibly an empty list.
                formulaVidAndGradeVidMap.put(Long.parseLong(formulaMapTemp.get("id").toString()), gradevidList);
            }
        }

        dataMap.put("formulabaseMap", formulabaseMap);
        dataMap.put("formulaMap", formulaMap);
        dataMap.put("calRuleHisVid", calRuleVid);
        dataMap.put("dataGradeVMap", dataGradeVMap);
        dataMap.put("formulaVidAndGradeVidMap", formulaVidAndGradeVidMap);
        dataMap.put("taxItemSchVMap", getTaxItemSchemeVersionDataMap(taxItemSchemeVid));

        logger.info("getCalFormulaGradeVInfo_result:{}", dataMap.toString());
        return dataMap;
    }


    /**
     * Returns id, name and the bsed date formatted as yyyyMMdd for a tax item scheme version. A
     * null or "0" vid returns an empty map without a query.
     */
    public Map<String, String> getTaxItemSchemeVersionDataMap(String taxItemSchemeVid) {
        Map<String, String> taxItemSchMap = new HashMap<>(16);
        if (taxItemSchemeVid == null || "0".equals(taxItemSchemeVid)) {
            return taxItemSchMap;
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxprojscheme");
        DynamicObject taxItem = helper.queryOne("id,name,bsed", Long.valueOf(taxItemSchemeVid));
        taxItemSchMap.put("id", taxItemSchemeVid);
        taxItemSchMap.put("name", taxItem.getString("name"));
        taxItemSchMap.put("bsed", SWCDateTimeUtils.format(taxItem.getDate("bsed"), "yyyyMMdd"));
        return taxItemSchMap;
    }

    /**
     * Reads formula versions for the given base ids and period. It returns their vids, a
     * per-version map of fields, and under "dataGradeMap" the list of all grade unicodes split on
     * commas, with duplicates kept. On a date parse failure all three lists are empty.
     */
    private Map<String, Object> assembleFormulaVidList(List<Long> formulaBoIdList, String startDate, String endDate) {
        Map<String, Object> map = new HashMap<>(3);
        List<Long> formulaVidList = new ArrayList<>(10);
        List<String> dataGradeList = new ArrayList<>(10);
        List<DynamicObject> formulaVData = new ArrayList<>(10);
        try {
            formulaVData = CalTableCalHelper.getFormulaGradeData(SWCDateTimeUtils.parseDate(startDate), SWCDateTimeUtils.parseDate(endDate), formulaBoIdList);
        } catch (ParseException e) {
            logger.error("assembleFormulaVidList_error", e);
        }

        List<Map<String, Object>> formulaVDataList = new ArrayList<>(formulaVData.size());
        for (DynamicObject obj : formulaVData) {
            Map<String, Object> single = new HashMap<>(16);
            single.put("id", obj.getLong("id"));
            single.put("originalexp", obj.getString("originalexp"));
            single.put("boid", obj.getLong("boid"));
            single.put("name", obj.getString("name"));
            single.put("number", obj.getString("number"));
            single.put("salaryitem.name", obj.getString("salaryitem.name"));
            single.put("dependondatagrade", obj.getString("dependondatagrade"));
            single.put("bsed", obj.getDate("bsed"));
            formulaVDataList.add(single);

            formulaVidList.add(obj.getLong("id"));
            String dependondatagrade = obj.getString("dependondatagrade");
            if (SWCStringUtils.isNotEmpty(dependondatagrade)) {
                List<String> split = Arrays.asList(dependondatagrade.split(","));
                dataGradeList.addAll(split);
            }
        }
        map.put("formulaVidList", formulaVidList);
        map.put("dataGradeMap", dataGradeList);
        map.put("formulaDataList", formulaVDataList);
        return map;
    }

    /**
     * Maps each formula id referenced by the rule's item entries to the entry's seq. Entries with
     * formula id 0 are skipped, and a repeated formula id keeps the last seq seen.
     */
    private Map<Long, Integer> assembleFormulaBaseIdList(Long calRuleHisVid) {

        Map<Long, Integer> formulaBaseMap = new HashMap<>(16);

        DynamicObjectCollection calRuleHisData = CalTableCalHelper.getCalRuleFormula(calRuleHisVid);
        for (DynamicObject entry : calRuleHisData) {
            if (entry.getLong("calruleitementry.formula.id") != 0) {
                formulaBaseMap.put(entry.getLong("calruleitementry.formula.id"), entry.getInt("calruleitementry.seq"));
            }
        }

        return formulaBaseMap;
    }

    /**
     * Delegates to CalTableCalHelper for the version rows saved under a version number and rule
     * vid.
     */
    public DynamicObjectCollection getCalVersionFormulaGradeVInfo(String calVersionNo, Long calRuleVid) {
        return CalTableCalHelper.getCalVersionData(calVersionNo, calRuleVid);
    }

    /**
     * Builds the same three lists as cacheVersionData from saved version rows. Grade vid 0 is
     * skipped, and base ids are looked up from the collected formula vids.
     */
    public Map<String, Object> assembleFormulaGradeByDyObj(DynamicObjectCollection dynamicObjects) {
        Map<String, Object> versionData = new HashMap<>(3);
        List<Long> dataGradeVidList = new ArrayList<>(10);
        List<Long> formulaVidList = new ArrayList<>(10);
        for (DynamicObject obj : dynamicObjects) {
            formulaVidList.add(obj.getLong("formulav.id"));
            long gradeVid = obj.getLong("datagradev.id");
            if (gradeVid != 0) {
                dataGradeVidList.add(gradeVid);
            }
        }
        List<Long> formulaBaseIdList = CalTableCalHelper.getFormulaBaseIdByVid(formulaVidList);
        versionData.put("formulaBaseIdList", formulaBaseIdList);
        versionData.put("dataGradeVidList", dataGradeVidList);
        versionData.put("formulaVidList", formulaVidList);
        return versionData;
    }

    /**
     * Lists by name the current formulas and grades whose vid is absent from the saved version
     * rows. Row datatype "1" supplies formula vids and "2" supplies grade vids. Saved items
     * missing from the current data are not reported. The map is empty when nothing differs;
     * otherwise both keys are present.
     */
    public Map<String, String> checkCalVersionDiff(DynamicObjectCollection calVersionData, Map<String, Object> formulaAndGradeMap) {
        Map<String, String> diffData = new HashMap<>(16);

        List<String> diffFormula = new ArrayList<>(10);
        List<String> diffGrade = new ArrayList<>(10);

        List<Long> formulaVids = new ArrayList<>(10);
        List<Long> gradeVids = new ArrayList<>(10);

        for (DynamicObject dyObj : calVersionData) {
            if (SWCStringUtils.equals("1", dyObj.getString("datatype"))) {
                formulaVids.add(dyObj.getLong("formulav.id"));
            }
            if (SWCStringUtils.equals("2", dyObj.getString("datatype"))) {
                gradeVids.add(dyObj.getLong("datagradev.id"));
            }
        }

        Map<String, Object> formulaMap = (Map<String, Object>) formulaAndGradeMap.get("formulaMap");
        List<Map<String, Object>> formulaDataList = (List<Map<String, Object>>) formulaMap.get("formulaDataList");
        Map<String, Map<String, Object>> dataGradeVMap = (Map<String, Map<String, Object>>) formulaAndGradeMap.get("dataGradeVMap");
        List<Map<String, Object>> gradeList = dataGradeVMap.values().stream().collect(Collectors.toList());

        for (Map<String, Object> formula : formulaDataList) {
            if (!formulaVids.contains(Long.valueOf(formula.get("id").toString()))) {
                diffFormula.add(formula.get("name").toString());
            }
        }

        for (Map<String, Object> grade : gradeList) {
            if (!gradeVids.contains(Long.valueOf(grade.get("id").toString()))) {
                diffGrade.add(grade.get("name").toString());
            }
        }

        if (CollectionUtils.isNotEmpty(diffFormula) || CollectionUtils.isNotEmpty(diffGrade)) {
            // Each list is joined with commas over its full range. An empty list yields an empty
            // string, for example when only grades differ.
            String diffFormulaNames = StringUtils.join(diffFormula, ',', 0, diffFormula.size());
            String diffGradeNames = StringUtils.join(diffGrade, ',', 0, diffGrade.size());

            diffData.put("diffFormula", diffFormulaNames);
            diffData.put("diffGrade", diffGradeNames);
        }

        return diffData;
    }

    /**
     * Sets modifier and modify time. With no persons the status becomes "3" and counts are
     * untouched. Otherwise success and fail counts come from countMap, missing ones as 0.
     * totalcount is raised only if smaller than their sum plus the cancelled persons. Example:
     * totalcount 100, success 40, fail 10, 60 cancelled gives 110, which is stored.
     */
    @NotNull
    private void assembleRecordObj(DynamicObject calRecord, boolean isAllCancel, List<Long> calPersonIdList,
                                   Map<String, Integer> countMap) {
        calRecord.set("modifytime", new Date());
        calRecord.set("modifier", RequestContext.get().getCurrUserId());
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            calRecord.set("calstatus", "3");
            return;
        }

        if (isAllCancel) {
            calRecord.set("sucesscount", 0);
            calRecord.set("failcount", 0);
        } else {
            Integer successCount = countMap.get(CalStatusEnum.SUCCESS.getCode());
            Integer failCount = countMap.get(CalStatusEnum.FAIL.getCode());
            if (successCount == null) {
                successCount = 0;
            }
            if (failCount == null) {
                failCount = 0;
            }
            int totalCount = calRecord.getInt("totalcount");
            int allCount = successCount + failCount + calPersonIdList.size();
            if (totalCount < allCount) {
                calRecord.set("totalcount", allCount);
            }

            calRecord.set("sucesscount", successCount);
            calRecord.set("failcount", failCount);
        }

    }

    /**
     * Loads the record fields that cancelCal reads and assembleRecordObj changes.
     */
    private DynamicObject getCalRecordObj(long calRecordId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        String fields = "id,optype,calstatus,totalcount,sucesscount,failcount,modifytime,modifier";
        return helper.queryOne(fields, Long.valueOf(calRecordId));
    }

    /**
     * Prepares, without saving, a cancel operation row whose start is the termination's start time
     * and whose end is the time of assembly.
     */
    private DynamicObject assembleOperationObj(Long calRecordId, SWCDataServiceHelper calOperationHelper, Date startDate) {
        DynamicObject operationObj = calOperationHelper.generateEmptyDynamicObject();
        operationObj.set("record", calRecordId);
        operationObj.set("optype", OPERATIONTYPE_CANCEL);
        operationObj.set("endtime", new Date());
        operationObj.set("starttime", startDate);
        operationObj.set("createtime", new Date());
        operationObj.set("modifytime", new Date());
        operationObj.set("creator", RequestContext.get().getCurrUserId());
        operationObj.set("modifier", RequestContext.get().getCurrUserId());
        return operationObj;
    }
}
