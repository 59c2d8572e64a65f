/*
 * Keeps per-salary-file calculation time records for payroll retro calculation, creates and
 * abandons retro events, and builds retro result details with rounding applied. Audit and un-audit
 * move a scene's audit period and current calculation period forward or back. Event creation runs
 * checkAndCreateRetroEvent, then checkCreateRetroEventParam (normalParamCheck,
 * assembleParamDyObjs, paramValidCheck), then createRetroEvent and assembleAndSaveRetroEvent. The
 * instance maps filled during validation are the state the save step reads later, so validation or
 * the setters must run first. The maps are never cleared, so reusing one instance carries entries
 * from earlier calls into later ones.
 */
package kd.swc.hsas.business.cal.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.swc.hsas.business.cal.entity.AbandonRetroEventRequest;
import kd.swc.hsas.business.cal.entity.CreateRetroEventRequest;
import kd.swc.hsas.business.cal.entity.CreateRetroEventResult;
import kd.swc.hsbp.business.formula.enums.SaveDataTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCGrayFeatureListServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.CalConstants;
import kd.swc.hsbp.common.enums.CalRuleDataSourceEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 回溯服务
 */
public class RetroCalService {

    private static final Log logger = LogFactory.getLog(RetroCalService.class);

    private Map<Long, Map<String, List<Long>>> salaryFileSceneMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 回溯原因集合
     * key:回溯原因id
     * value:回溯原因动态对象
     */
    private Map<Long, DynamicObject> retroReasonMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 需要更新动态对象集合
     * key:档案id
     * value:核算时间记录动态对象
     */
    private Map<Long, DynamicObject> needUpdateCalRecordMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 档案核算组关系
     */
    private Map<Long, Long> fileGroupMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 核算组场景关系
     */
    private Map<Long, List<Long>> grpSceneMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 回溯日期集合
     */
    private Map<Long, List<String>> fileRetroDateMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 场景业务事项编码集合
     */
    private Map<Long, Set<String>> sceneBizItemMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 业务事项集合
     */
    private Map<Long, String> bizItemCodeMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 档案-业务事项集合
     */
    private Map<Long, Long> fileBizItemMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 参数唯一标识-可生成回溯事件的核算场景集合
     */
    private Map<String, List<Long>> validParamSceneMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 更新人员档案的核算日期记录
     *
     * @param salaryFileIdList 薪资档案ids
     * @param sceneId 场景id
     * @param periodId 核算期间id
     * @param type "1"审核，其他反审核
     */
    public void updateSalaryFileCalTimeRecordForAudit(List<Long> salaryFileIdList, Long sceneId, Long periodId, String type) {
        // Ids are processed in chunks of at most 2000 so that each IN filter stays bounded. All
        // chunks share the single transaction opened below.
        List<List<Long>> split = SWCListUtils.split(salaryFileIdList, 2000);
        // A new transaction wraps every chunk. The catch below marks it for rollback, so a failure
        // in a later chunk also undoes the earlier chunks' writes. The exception is only logged,
        // and the caller gets no signal that the update failed.
        TXHandle txHandle = TX.requiresNew();
        try {
            for (List<Long> salaryFileIds : split) {
                // Only the exact value "1" takes the audit path. Every other value, whatever it
                // is, runs the un-audit update.
                if (SWCStringUtils.equals("1", type)) {
                    updateCalTimeRecordForAudit(salaryFileIds, sceneId, periodId);
                } else {
                    updateCalTimeRecordForUnAudit(salaryFileIds, sceneId, periodId);
                }
            }
        } catch (Exception exception) {
            logger.error("updateSalaryFileCalTimeRecordForCal_error", exception);
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }
    }

    /**
     * 更新人员档案的核算日期记录(反审核)
     *
     * @param salaryFileIds
     * @param sceneId
     * @param periodId
     */
    private void updateCalTimeRecordForUnAudit(List<Long> salaryFileIds, Long sceneId, Long periodId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltimerecord");
        QFilter filter = new QFilter("salaryfile.id", QCP.in, salaryFileIds);
        // The records are loaded with their scene entries so that the entry for this one scene can
        // be edited in place and written back with a single update call.
        DynamicObject[] calTimeRecordObjs = helper.query("salaryfile.id,sceneentity,sceneentity.payrollscene,sceneentity.auditperiod,sceneentity.curcalperiod", new QFilter[]{filter});

        if (calTimeRecordObjs != null && calTimeRecordObjs.length > 0) {
            // 获取上次审核的核算期间
            Map<Long, Long> filePeriodMap = getSalaryFileLastAuditPeriod("2", salaryFileIds, sceneId, periodId);
            for (DynamicObject calTimeRecordObj : calTimeRecordObjs) {
                Long fileId = calTimeRecordObj.getLong("salaryfile.id");
                // When the file has no other audited period this value is null, so the entry's
                // audit period is cleared.
                Long auditPeriodId = filePeriodMap.get(fileId);
                DynamicObjectCollection sceneEntity = calTimeRecordObj.getDynamicObjectCollection("sceneentity");
                if (!SWCListUtils.isEmpty(sceneEntity)) {
                    // Entries are keyed by scene id. This assumes a record holds at most one entry
                    // per scene, because Collectors.toMap throws on duplicate keys.
                    Map<Long, DynamicObject> sceneMap = sceneEntity.stream().collect(Collectors.toMap(
                            v -> v.getLong("payrollscene.id"), Function.identity()));
                    DynamicObject entryObj = sceneMap.get(sceneId);
                    if (entryObj != null) {
                        // Un-auditing moves the audit marker back to the previous audited period
                        // and makes the un-audited period the current calculation period again.
                        // This reverses what the audit path does.
                        entryObj.set("auditperiod", auditPeriodId);
                        entryObj.set("curcalperiod", periodId);
                    }
                }
            }
            // Every fetched record is written back, including records that had no entry for this
            // scene. Files that have no record at all are left alone: un-auditing never creates
            // records.
            helper.update(calTimeRecordObjs);
        }
    }

    /**
     * Audited calculation persons are matched by scene and by task type "0". Rows come back sorted
     * by period end date, latest first, so the first row seen for each file carries its latest
     * audited period. For example, a file audited in periods ending E1 < E2 gives the rows E2, E1,
     * and the map keeps the period of E2. The shown body always returns a map, which is empty when
     * no rows match.
     */
    @Nullable
    public Map<Long, Long> getSalaryFileLastAuditPeriod(String type, List<Long> salaryFileIds, Long sceneId, Long curPeriodId) {
        // 获取人员薪酬档案上一次审核的核算期间
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calperson");

        QFilter personFilter = new QFilter("salaryfile.id", QCP.in, salaryFileIds);
        personFilter.and("calstatus", QCP.equals, CalStateEnum.AUDIT.getCode());
        personFilter.and("caltask.payrollscene.id", QCP.equals, sceneId);
        personFilter.and("caltask.tasktype", QCP.equals, "0");
        if (SWCStringUtils.equals("2",type)) {
            personFilter.and("caltask.period.id", "!=", curPeriodId);
        }
        DynamicObjectCollection personObjs = taskHelper.queryOriginalCollection("id,salaryfile.id,caltask.period.id,caltask.period.enddate",
                new QFilter[]{personFilter}, "caltask.period.enddate desc");

        Map<Long, Long> filePeriodMap = new HashMap<>(16);
        for (DynamicObject personObj : personObjs) {
            Long fileId = personObj.getLong("salaryfile.id");
            Long periodId = personObj.getLong("caltask.period.id");
            // Later rows for the same file belong to older periods because of the descending sort,
            // so only the first row per file is kept.
            if (!filePeriodMap.containsKey(fileId)) {
                filePeriodMap.put(fileId, periodId);
            }
        }
        return filePeriodMap;
    }

    /**
     * Fills the header fields of a new calculation time record: status "C", enable "1", the
     * current user as creator and modifier, and one timestamp for both times. No retro start date
     * is set here, unlike the three-argument overload.
     */
    public void initCalTimeRecordObj(DynamicObject object, Long salaryFileId) {
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        object.set("status", "C");
        object.set("createtime", nowDate);
        object.set("modifytime", nowDate);
        object.set("creator", userId);
        object.set("modifier", userId);
        object.set("enable", "1");
        object.set("salaryfile", salaryFileId);
    }

    /**
     * 更新人员档案的核算日期记录(正向审核)
     *
     * @param salaryFileIds
     * @param sceneId
     * @param periodId
     */
    public void updateCalTimeRecordForAudit(List<Long> salaryFileIds, Long sceneId, Long periodId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltimerecord");
        QFilter filter = new QFilter("salaryfile.id", QCP.in, salaryFileIds);
        DynamicObject[] calTimeRecordObjs = helper.query("salaryfile.id,sceneentity,sceneentity.payrollscene,sceneentity.auditperiod,sceneentity.curcalperiod", new QFilter[]{filter});

        //保存已存在场景核算日期记录的档案Id
        Set<Long> existSalaryFileIdSet = new HashSet<>(16);

        if (calTimeRecordObjs != null && calTimeRecordObjs.length > 0) {
            // 获取上次审核的核算期间
            Map<Long, Long> filePeriodMap = getSalaryFileLastAuditPeriod("1", salaryFileIds, sceneId, periodId);
            for (DynamicObject calTimeRecordObj : calTimeRecordObjs) {
                Long salaryFileId = calTimeRecordObj.getLong("salaryfile.id");
                // Takes the later of the file's last audited period and the period being audited.
                // Example: previous audit period starting S1 and current period starting S2 > S1
                // gives the current period. A missing previous audit also returns the current one.
                Long auditPeriod = getLastAuditPeriod(filePeriodMap.get(salaryFileId), periodId);
                DynamicObjectCollection sceneEntity = calTimeRecordObj.getDynamicObjectCollection("sceneentity");
                if (sceneEntity != null) {
                    Map<Long, DynamicObject> sceneMap = sceneEntity.stream().collect(Collectors.toMap(
                            v -> v.getLong("payrollscene.id"), Function.identity()));
                    DynamicObject entryObj = sceneMap.get(sceneId);
                    // The scene already has an entry. Its audit period moves forward and its
                    // current calculation period is cleared, because that period is now audited.
                    if (entryObj != null) {
                        entryObj.set("auditperiod", auditPeriod);
                        entryObj.set("curcalperiod", null);
                    } else {
                        // The record exists but has no entry for this scene, so a new entry is
                        // appended. It carries the computed audit period and no current
                        // calculation period.
                        DynamicObjectCollection entryEntity = calTimeRecordObj.getDynamicObjectCollection("sceneentity");
                        DynamicObject entryEntityObj = helper.generateEmptyEntryDynamicObject(calTimeRecordObj, "sceneentity");
                        entryEntityObj.set("payrollscene", sceneId);
                        entryEntityObj.set("auditperiod", auditPeriod);
                        entryEntity.add(entryEntityObj);
                    }
                    //存在场景核算日期记录，则将档案id保存到集合中
                    existSalaryFileIdSet.add(salaryFileId);
                }
            }
            helper.update(calTimeRecordObjs);
        }
        //剔除已更新记录的档案id
        salaryFileIds.removeAll(existSalaryFileIdSet);
        // The removal above changes the list that was passed in, so only files with no usable
        // record are left. When every file was handled above, nothing needs creating.
        if (SWCListUtils.isEmpty(salaryFileIds)) {
            return;
        }
        // Each remaining file gets a new record holding one scene entry. The entry's audit period
        // is periodId directly, because a file with no record has no earlier audit to compare
        // against.
        List<DynamicObject> createRecordObjList = new ArrayList<>(salaryFileIds.size());
        for (Long salaryFileId : salaryFileIds) {
            DynamicObject object = helper.generateEmptyDynamicObject();
            initCalTimeRecordObj(object, salaryFileId);
            // 新增场景核算日期分录
            DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("sceneentity");
            DynamicObject entryEntityObj = helper.generateEmptyEntryDynamicObject(object, "sceneentity");
            entryEntityObj.set("payrollscene", sceneId);
            entryEntityObj.set("auditperiod", periodId);
            entryEntity.add(entryEntityObj);
            createRecordObjList.add(object);
        }
        // New records go through save, while records that were changed earlier went through
        // update.
        helper.save(createRecordObjList.toArray(new DynamicObject[createRecordObjList.size()]));
    }

    /**
     * 求比较晚的期间
     *
     * @param auditPeriodId
     * @param curPeriodId
     */
    public Long getLastAuditPeriod(Long auditPeriodId, Long curPeriodId) {
        // A missing or zero audit period means there is nothing to compare, so the current period
        // wins.
        if (auditPeriodId == null || auditPeriodId == 0) {
            return curPeriodId;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiod");
        List<Long> periodIdList = Arrays.asList(auditPeriodId, curPeriodId);
        QFilter filter = new QFilter("id", QCP.in, periodIdList);
        // Both periods are fetched sorted by start date descending, so the first row is the one
        // that starts later. If both ids are equal, the single row returned is that period. If
        // neither period exists, 0 is returned.
        DynamicObjectCollection peroidObjs = helper.queryOriginalCollection("id", filter.toArray(), "startdate desc");
        if (SWCListUtils.isEmpty(peroidObjs)) {
            return 0L;
        }
        return peroidObjs.get(0).getLong("id");
    }

    /**
     * 校验和设置薪资档案的回溯开始日期
     *
     * @param fileFirstBsedMap
     */
    public void checkAndSetSalaryFileRetroDate(Map<Long, Date> fileFirstBsedMap) {
        // Records the first retro start date per file. A file without a record gets a new one
        // holding that date. A record with an empty date is filled. A record that already has a
        // date keeps it, so the earliest value set is never overwritten.
        DynamicObject[] fileTimeRecordObjs = getSalaryFileCalTimeRecordObjs(fileFirstBsedMap.keySet());
        List<DynamicObject> newCalTimeRecordObjList = new ArrayList<>(10);
        List<DynamicObject> updateCalTimeRecordObjList = new ArrayList<>(10);
        SWCDataServiceHelper calTimeRecordHelper = new SWCDataServiceHelper("hsas_caltimerecord");
        Map<Long, DynamicObject> existCalTimeRecordMap = new HashMap<>(16);
        if (fileTimeRecordObjs != null && fileTimeRecordObjs.length > 0) {
            // One record per salary file is assumed here, because a duplicate file id makes
            // Collectors.toMap throw.
            existCalTimeRecordMap = Arrays.stream(fileTimeRecordObjs).collect(
                    Collectors.toMap(v -> v.getLong("salaryfile.id"), Function.identity()));
        }

        for (Entry<Long, Date> fileFirstBsed : fileFirstBsedMap.entrySet()) {
            Long salaryFileId = fileFirstBsed.getKey();
            Date firstBsed = fileFirstBsed.getValue();
            DynamicObject existObj = existCalTimeRecordMap.get(salaryFileId);
            if (existObj == null) {
                DynamicObject object = calTimeRecordHelper.generateEmptyDynamicObject();
                initCalTimeRecordObj(object, salaryFileId, firstBsed);
                newCalTimeRecordObjList.add(object);
            } else {
                Date retroStartDate = existObj.getDate("retrostartdate");
                if (retroStartDate == null) {
                    existObj.set("retrostartdate", firstBsed);
                    updateCalTimeRecordObjList.add(existObj);
                }
            }
        }

        // New and changed records are written in two separate save calls. Either array may be
        // empty when no file fell into that group.
        calTimeRecordHelper.save(newCalTimeRecordObjList.toArray(new DynamicObject[0]));
        calTimeRecordHelper.save(updateCalTimeRecordObjList.toArray(new DynamicObject[0]));

    }

    /**
     * Same header initialisation as the two-argument overload, with the retro start date stored as
     * well.
     */
    public void initCalTimeRecordObj(DynamicObject object, Long salaryFileId, Date firstBsed) {
        Date nowDate = new Date();
        long userId = RequestContext.get().getCurrUserId();
        object.set("status", "C");
        object.set("createtime", nowDate);
        object.set("modifytime", nowDate);
        object.set("creator", userId);
        object.set("modifier", userId);
        object.set("enable", "1");
        object.set("salaryfile", salaryFileId);
        object.set("retrostartdate", firstBsed);
    }

    /**
     * 检查核算任务是否为回溯任务
     *
     * @param taskId
     */
    public boolean checkTaskIsRetroType(Long taskId) {
        // A task that cannot be found counts as not a retro task. Only the exact string "1" in
        // isretrotask returns true.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject taskObj = helper.queryOriginalOne("isretrotask", taskId);
        if (taskObj == null) {
            return false;
        }
        return SWCStringUtils.equals("1", taskObj.getString("isretrotask"));
    }

    /**
     * 初始化参数Map
     *
     * @return
     */
    public Map<String, Object> initResultMap() {
        // Starts every response as a success with an empty message. Failure paths overwrite these
        // keys, and callers add a "data" entry.
        Map<String, Object> result = new HashMap<>(3);
        result.put("success", true);
        result.put("message", "");
        return result;
    }

    /**
     * Replaces the map wholesale, which lets the save step run with a prepared scene list per
     * unionId. The map is used as passed, not copied, so later removals and puts during validation
     * land in the caller's map.
     */
    public void setValidParamSceneMap(Map<String, List<Long>> validParamSceneMap) {
        this.validParamSceneMap = validParamSceneMap;
    }

    /**
     * The map is used as passed. assembleSceneBizItem puts computed entries into it, so those
     * entries become visible to the caller.
     */
    public void setSceneBizItemMap(Map<Long, Set<String>> sceneBizItemMap) {
        this.sceneBizItemMap = sceneBizItemMap;
    }

    /**
     * Each failed unionId becomes one failed result carrying its message. The messages are also
     * appended to the returned builder with no separator between them.
     */
    public StringBuilder genErrResult(List<CreateRetroEventResult> resultList,
            Map<String, CreateRetroEventRequest> paramMap,
            Map<String, String> checkMsgMap) {

        StringBuilder errMsgSb = new StringBuilder();

        for (Entry<String, String> msgEntry : checkMsgMap.entrySet()) {
            String uniqueId = msgEntry.getKey();
            String errMsg = msgEntry.getValue();
            errMsgSb.append(errMsg);
            CreateRetroEventResult errResult = new CreateRetroEventResult(uniqueId, false, errMsg);
            resultList.add(errResult);
        }

        return errMsgSb;

    }

    /**
     * Results are converted one by one. If a conversion throws, the error is logged and the
     * entries converted so far are returned as a shorter list.
     */
    private <T> List<Map<String, Object>> convertToMap(List<T> resultList) {
        List<Map<String, Object>> list = new ArrayList<>(resultList.size());
        try {
            for (T result : resultList) {
                list.add(SWCJSONUtils.convertObjectToMap(result));
            }
        } catch (Exception exception) {
            logger.error("convertToMap error", exception);
        }
        return list;
    }

    /**
     * 创建人员档案回溯事件（审核联动）
     *
     * @param personIdList
     * @param taskId
     */
    public void createRetroEventForAudit(Collection<Long> personIdList, Long taskId) {
        //构建参数体
        List<CreateRetroEventRequest> requestList = new ArrayList<>(personIdList.size());
        // Builds one request per salary file of the given calculation persons. Each request uses
        // the audit retro reason, the task's period start as the retro date, and consume task type
        // "1". The unionId is file_reason_date, for example "1001_R_D" for file 1001, reason R and
        // date D. The results are collected only locally, and the returned map is discarded.
        List<CreateRetroEventResult> resultList = new ArrayList<>(personIdList.size());
        //1.获取人员关联档案集合
        List<Long> salaryFileIdList = querySalaryFileByPersonId(personIdList);
        //2.获取任务核算日期
        DynamicObject taskObj = queryTaskPeriodStartDate(taskId);
        // The task must exist, because queryTaskPeriodStartDate reads the first row of the result
        // without checking it.
        Long sceneId = taskObj.getLong("payrollscene.id");
        // The task start date is formatted in the same yyyy-MM-dd form that normalParamCheck
        // parses and that the duplicate keys use.
        String retroDateStr = SWCDateTimeUtils.format(taskObj.getDate("startdate"), "yyyy-MM-dd");
        //3.遍历人员薪资档案集合，组装入参体
        for (Long salaryFileId : salaryFileIdList) {
            CreateRetroEventRequest request = new CreateRetroEventRequest();
            request.setSalaryFileId(salaryFileId);
            request.setRetroReasonId(CalConstants.RETRO_REASON_FOR_AUDIT);
            request.setRetroDate(retroDateStr);
            request.setConsumeTaskType("1");
            request.setUnionId(String.join("_", salaryFileId + "", CalConstants.RETRO_REASON_FOR_AUDIT + "",
                    retroDateStr));
            requestList.add(request);
        }
        //4.执行生成回溯事件操作
        checkAndCreateRetroEvent(requestList, resultList, "1", true, sceneId);
    }

    public DynamicObject queryTaskPeriodStartDate(Long taskId) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter taskFilter = new QFilter("id", QCP.equals, taskId);
        DynamicObjectCollection taskObjs =
                personHelper.queryOriginalCollection("id,startdate,payrollscene.id", new QFilter[]{taskFilter});
        // An unknown task id gives an empty collection, and get(0) then throws.
        return taskObjs.get(0);
    }

    public List<Long> querySalaryFileByPersonId(Collection<Long> personIdList) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter personFilter = new QFilter("id", QCP.in, personIdList);
        DynamicObjectCollection personObjs =
                personHelper.queryOriginalCollection("id,salaryfile.id", new QFilter[]{personFilter});
        if (SWCListUtils.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        // One file id is returned per calculation person row. Two persons on the same file yield
        // that id twice, and no rows yield an empty list.
        return personObjs.stream().map(single -> single.getLong("salaryfile.id")).collect(Collectors.toList());

    }


    /**
     * 工资档案生成回溯事件
     *
     * @param requestList        列表
     * @param resultList         结果
     * @param retroEventSource   回溯事件来源
     * @param isAudit
     * @param sceneId
     * @return
     */
    public Map<String, Object> checkAndCreateRetroEvent(List<CreateRetroEventRequest> requestList,
            List<CreateRetroEventResult> resultList,
            String retroEventSource, boolean isAudit, Long sceneId) {

        logger.info("checkAndCreateRetroEvent_params:{}", JSON.toJSONString(requestList));
        Map<String, Object> result = initResultMap();

        // While the retro feature is under gray-box testing the call fails at once with a message.
        // No validation runs, no record is updated and no event is created.
        if (SWCGrayFeatureListServiceHelper.isGrayBoxTesting(SWCGrayFeatureListServiceHelper.FEATURE_NUMBER_RETROCAL)) {
            logger.info("isEnableRetroCal is false");
            result.put("success", false);
            result.put("message", ResManager.loadKDString("回溯计算功能灰度中，请联系管理员。",
                    "RetroCalService_6", "swc-hsas-business"));
            logger.info("checkAndCreateRetroEvent_result:{}", JSON.toJSONString(result));
            return result;
        }
        //1.参数校验
        Map<String, String> checkMsgMap = checkCreateRetroEventParam(requestList, isAudit, sceneId);
        //2.档案/核算任务核算日期变化，更新操作
        if (needUpdateCalRecordMap.size() > 0) {
            // Validation stamped curchangetime on the scene entries of these records. They are
            // persisted here, before the outcome of event creation is known, and also when every
            // request fails.
            updateCalTimeRecord();
        }
        // Built after validation has already removed rejected requests from requestList. A
        // repeated unionId keeps its first request.
        Map<String, CreateRetroEventRequest> paramMap = requestList.stream()
                .collect(Collectors.toMap(CreateRetroEventRequest::getUnionId, Function.identity(), (v1, v2) -> v1));
        if (checkMsgMap.size() > 0) {

            //3.处理校验结果
            genErrResult(resultList, paramMap, checkMsgMap);

            // The checks remove rejected requests from requestList in place. If none remain, only
            // the failure results are returned.
            if (requestList.size() == 0) {
                result.put("data", convertToMap(resultList));
                logger.info("checkAndCreateRetroEvent_result:{}", JSON.toJSONString(result));
                return result;
            }
        }
        //4.批量生成回溯事件
        List<CreateRetroEventResult> results = createRetroEvent(requestList, retroEventSource);
        resultList.addAll(results);
        result.put("data", convertToMap(resultList));
        logger.info("checkAndCreateRetroEvent_result:{}", JSON.toJSONString(result));
        return result;
    }

    /**
     * 更新薪资档案核算时间记录
     */
    private void updateCalTimeRecord() {
        // Writes the records that assembleFileSceneMap queued. The map is keyed by salary file, so
        // each record is written once.
        SWCDataServiceHelper calTimeRecordHelper = new SWCDataServiceHelper("hsas_caltimerecord");
        calTimeRecordHelper.update(needUpdateCalRecordMap.values().toArray(new DynamicObject[needUpdateCalRecordMap.size()]));
    }

    /**
     * 创建回溯事件
     *
     * @param paramList
     * @return
     */
    public List<CreateRetroEventResult> createRetroEvent(List<CreateRetroEventRequest> paramList, String eventSource) {
        List<CreateRetroEventResult> resultList = new ArrayList<>(paramList.size());

        // Collects every salary file in the batch so that existing events can be loaded with one
        // query.
        Set<Long> salaryFileIdSet = paramList.stream().map(single -> single.getSalaryFileId()).collect(Collectors.toSet());
        SWCDataServiceHelper eventHelper = new SWCDataServiceHelper("hsas_retroevent");
        QFilter singleFilter = new QFilter("salaryfile.id", QCP.in, salaryFileIdSet);
        singleFilter.and("refstatus", QCP.equals, "1");
        singleFilter.and("eventstatus", QCP.equals, "1");
        // Only events that are unreferenced (refstatus "1") and still active (eventstatus "1",
        // which abandoning changes to "2") can be reused. Referenced or abandoned events do not
        // block a new event.
        DynamicObjectCollection existEventObjs = eventHelper.queryOriginalCollection("id,salaryfile.id,payrollscene.id,retrodate,consumetasktype", new QFilter[]{singleFilter});
        //唯一键：薪资档案+核算场景+回溯日期+消费任务类型
        Map<String, Long> existEventMap = new HashMap<>(16);
        if (!SWCListUtils.isEmpty(existEventObjs)) {
            for (DynamicObject existEventObj : existEventObjs) {
                // The key must be built exactly like the one in assembleAndSaveRetroEvent, for
                // example "1001_55_D_1" for file 1001, scene 55, date D and type "1". Any
                // difference in format would cause duplicate events.
                String existKeyStr = String.join("_"
                        , existEventObj.getString("salaryfile.id")
                        , existEventObj.getString("payrollscene.id")
                        , SWCDateTimeUtils.format(existEventObj.getDate("retrodate"), "yyyy-MM-dd")
                        , existEventObj.getString("consumetasktype"));
                existEventMap.put(existKeyStr, existEventObj.getLong("id"));
            }
        }

        // An exception is logged, and every request is then reported as failed, because the final
        // save may not have run.
        try {
            assembleAndSaveRetroEvent(paramList, eventSource, resultList, existEventMap, eventHelper);
        } catch (Exception exception) {
            logger.error("createRetroEvent error", exception);
            resultList.clear();
            for (CreateRetroEventRequest param : paramList) {
                resultList.add(new CreateRetroEventResult(param.getUnionId(), false, exception.getMessage()));
            }
        }

        return resultList;
    }

    public void assembleAndSaveRetroEvent(List<CreateRetroEventRequest> paramList, String eventSource, List<CreateRetroEventResult> resultList, Map<String, Long> existEventMap, SWCDataServiceHelper eventHelper) throws ParseException {
        List<DynamicObject> retroEventObjs = new ArrayList<>(10);
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        Set<String> existParamSet = new HashSet<>(16);
        for (CreateRetroEventRequest param : paramList) {

            String unionId = param.getUnionId();

            // Every request gets a success result before any check runs. A request with no valid
            // scene therefore still reports success, with an empty event id list.
            CreateRetroEventResult result = new CreateRetroEventResult(unionId, true, "");
            resultList.add(result);
            List<Long> eventIdList = new ArrayList<>(10);
            result.setRetroEventIdList(eventIdList);

            Long salaryFileId = param.getSalaryFileId();
            // The date is trimmed so that it matches the trimmed form used by the validation keys
            // and the parse below.
            String retroDate = param.getRetroDate().trim();

            //加载业务事项
            String bizItemCode = "";
            Long bizItemId = param.getBizItemId();
            if (bizItemId != null && bizItemId > 0) {
                // The business item code comes from bizItemCodeMap, which assembleParamDyObjs
                // fills. An item id that the lookup did not find has no code here.
                bizItemCode = bizItemCodeMap.get(bizItemId);
            }

            // Only scenes that survived validation, or that a caller set through
            // setValidParamSceneMap, produce events. A request without them is skipped.
            List<Long> validSceneIdList = validParamSceneMap.get(unionId);
            if (SWCListUtils.isEmpty(validSceneIdList)) {
                continue;
            }

            //在持久层取得ID
            long[] eventIds = DB.genLongIds("t_hsas_retroevent", validSceneIdList.size());

            int idIndex = 0;

            for (Long sceneId : validSceneIdList) {
                //判断是否重复生成事件（按唯一键【薪资档案+核算场景+回溯日期+消费任务类型】不允许重复生成回溯事件）
                String uniqueKey = String.join("_"
                        , salaryFileId + ""
                        , sceneId + ""
                        , retroDate
                        , param.getConsumeTaskType());
                // An active event already exists for this file, scene, date and type. Its id is
                // reported instead of creating a duplicate.
                if (existEventMap.containsKey(uniqueKey)) {
                    eventIdList.add(existEventMap.get(uniqueKey));
                    continue;
                }

                // Guards against the same key appearing twice within one call. This can happen
                // when a caller skips normalParamCheck, which otherwise rejects a repeated file,
                // date and type.
                if (!existParamSet.add(uniqueKey)) {
                    //重复数据，防卫
                    continue;
                }

                Set<String> bizItemCodeSet = sceneBizItemMap.get(sceneId);

                // When the request names a business item, a scene qualifies only if its
                // calculation rule formulas depend on that item code. A scene with no code set in
                // sceneBizItemMap is treated as not containing the item.
                if (SWCStringUtils.isNotEmpty(bizItemCode) && (bizItemCodeSet == null || !bizItemCodeSet.contains(bizItemCode))) {
                    //不包含该业务事项，不处理
                    continue;
                }


                DynamicObject retroEventObj = eventHelper.generateEmptyDynamicObject();
                //设置主键ID
                Long id = eventIds[idIndex++];
                retroEventObj.set("id", id);
                retroEventObj.set("salaryfile", salaryFileId);
                // A parse failure here propagates out of this method. The final save is then never
                // reached, so none of the events in the batch are stored.
                retroEventObj.set("retrodate", SWCDateTimeUtils.parseDate(retroDate, "yyyy-MM-dd"));
                retroEventObj.set("retroreason", param.getRetroReasonId());
                retroEventObj.set("payrollscene", sceneId);
                retroEventObj.set("refstatus", "1");
                retroEventObj.set("eventsource", eventSource);
                retroEventObj.set("eventstatus", "1");
                retroEventObj.set("description", param.getDescription());
                retroEventObj.set("consumetasktype", param.getConsumeTaskType());
                retroEventObj.set("creator", currUserId);
                retroEventObj.set("modifier", currUserId);
                retroEventObj.set("createtime", now);
                retroEventObj.set("modifytime", now);
                eventIdList.add(id);
                retroEventObjs.add(retroEventObj);
            }
        }

        // All events that were built are stored in one save call at the end. Nothing is written
        // until every request has been assembled.
        if (!SWCListUtils.isEmpty(retroEventObjs)) {
            eventHelper.save(retroEventObjs.toArray(new DynamicObject[retroEventObjs.size()]));
        }
    }

    /***
     * 回溯事件废弃
     * @param idList
     */
    public void abandonRetroEventById(List<Long> idList) {
        // Abandoning only changes eventstatus to "2" and keeps the rows. Ids that are not found
        // are ignored, and the reference status is not checked.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retroevent");
        QFilter filter = new QFilter("id", QCP.in, idList);
        DynamicObject[] retroEventObjs = helper.query("id,eventstatus", new QFilter[]{filter});
        if (retroEventObjs == null || retroEventObjs.length == 0) {
            return;
        }
        for (DynamicObject retroEventObj : retroEventObjs) {
            retroEventObj.set("eventstatus", "2");
        }
        helper.update(retroEventObjs);
    }

    /**
     * 回溯事件废弃
     *
     * @param salaryFileIdList
     */
    public void abandonRetroEventBySalaryFile(List<Long> salaryFileIdList) {
        // Every event of the given files is marked abandoned, whatever its scene, date or current
        // status.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retroevent");
        QFilter filter = new QFilter("salaryfile.id", QCP.in, salaryFileIdList);
        DynamicObject[] retroEventObjs = helper.query("id,eventstatus", new QFilter[]{filter});
        if (retroEventObjs == null || retroEventObjs.length == 0) {
            return;
        }
        for (DynamicObject retroEventObj : retroEventObjs) {
            retroEventObj.set("eventstatus", "2");
        }
        helper.update(retroEventObjs);
    }


    /**
     * 生成回溯事件时必填项校验
     *
     * @param param      入参
     * @param resultList 结果
     * @return
     */
    public boolean checkCreateRetroEventParamEmpty(Map<String, Object> param
            , List<CreateRetroEventResult> resultList) {
        // Works on the raw parameter map, before any request object is built. All four keys must
        // be non-empty for the check to pass.
        Object unionId = param.get("unionId");
        Object salaryFileId = param.get("salaryFileId");
        Object retroDate = param.get("retroDate");
        Object retroReasonId = param.get("retroReasonId");

        if (!ObjectUtils.isEmpty(unionId)
                && !ObjectUtils.isEmpty(salaryFileId)
                && !ObjectUtils.isEmpty(retroDate)
                && !ObjectUtils.isEmpty(retroReasonId)) {
            return true;
        }

        // A missing unionId is concatenated as "null", so the failure result still carries an
        // identifier.
        CreateRetroEventResult retroEventResult = new CreateRetroEventResult(unionId + "", false, ResManager.loadKDString(
                "必填数据存在空值，请重新填写。"
                , "RetroCalService_0", "swc-hsas-business"));
        resultList.add(retroEventResult);
        return false;
    }

    /**
     * 生成回溯事件参数校验
     *
     * @param requestList
     * @param isAudit 是否审核联动（核算日期为审核日期）
     * @return
     */
    public Map<String, String> checkCreateRetroEventParam(List<CreateRetroEventRequest> requestList, boolean isAudit, Long sceneId) {
        // The order of steps matters. normalParamCheck removes malformed dates before
        // assembleFileSceneMap parses them, and assembleParamDyObjs fills the maps that
        // paramValidCheck reads. Every step removes rejected requests from requestList in place.
        Map<String, String> checkMsgMap = new HashMap<>(16);
        //1.初步校验：日期格式，消费任务类型，数据重复
        normalParamCheck(requestList, checkMsgMap);
        //2.入参为空 即可返回
        if (SWCListUtils.isEmpty(requestList)) {
            // Either the input was empty or every request failed the basic checks, so no lookups
            // are needed.
            return checkMsgMap;
        }
        //3.组装参数对应的动态对象
        assembleParamDyObjs(requestList, isAudit, sceneId);
        logger.info("checkCreateRetroEventParam_assembleParamDyObjs_finish");

        //4.根据动态对象数据校验参数
        paramValidCheck(requestList, checkMsgMap);
        logger.info("checkCreateRetroEventParam_checkMsgMap:{}", checkMsgMap.toString());
        return checkMsgMap;
    }

    /**
     * 根据动态对象、核算日期等数据校验参数合法性
     *
     * @param requestList 入参体
     * @param checkMsgMap 校验结果集合
     */
    public void paramValidCheck(List<CreateRetroEventRequest> requestList, Map<String, String> checkMsgMap) {
        //校验回溯原因、可用核算场景和描述长度，不合法的参数移出列表
        for (Iterator<CreateRetroEventRequest> iterator = requestList.iterator(); iterator.hasNext(); ) {
            CreateRetroEventRequest next = iterator.next();
            String unionId = next.getUnionId();
            Long retroReasonId = next.getRetroReasonId();
            // retroReasonMap holds only reasons that were found with status "C" and enable "1". An
            // unknown or disabled reason is therefore rejected here.
            DynamicObject retroReasonObj = retroReasonMap.get(retroReasonId);
            if (retroReasonObj == null) {
                checkMsgMap.put(unionId, ResManager.loadKDString("薪资回溯原因不可用或不存在。", "RetroCalService_2", "swc-hsas-business"));
                iterator.remove();
                continue;
            }
            // An empty list means no scene is left for this request. Causes include a file that
            // failed the filter, a group with no retro-enabled scene, a missing calculation record
            // or retro start date, or a retro date before the start date. The scene filters in
            // assembleFileSceneMap can also empty the list.
            List<Long> validSceneIdList = validParamSceneMap.get(unionId);
            if (SWCListUtils.isEmpty(validSceneIdList)) {
                // The message names the requested scene ids when the caller gave any. Otherwise it
                // reports that no usable scene exists at all.
                List<Long> sceneIdList = next.getSceneIdList();
                if (!SWCListUtils.isEmpty(sceneIdList)) {
                    List<String> tempIdList = sceneIdList.stream().map(single -> single + "").collect(Collectors.toList());
                    String joinStr = String.join(",", tempIdList);
                    checkMsgMap.put(unionId, ResManager.loadKDString("{0}薪资核算场景不可为当前档案生成回溯事件，请重新填写。", "RetroCalService_9", "swc-hsas-business", joinStr));
                } else {
                    checkMsgMap.put(unionId, ResManager.loadKDString("薪资档案创建薪资回溯事件可用的薪资核算场景为空。", "RetroCalService_3", "swc-hsas-business"));
                }
                iterator.remove();
                continue;
            }
            String description = next.getDescription();
            // The limit counts characters in the Java string. A description of exactly 255
            // characters is accepted.
            if (SWCStringUtils.isNotEmpty(description) && description.length() > 255) {
                checkMsgMap.put(unionId, ResManager.loadKDString("描述字段长度不能超过255。", "RetroCalService_8",
                        "swc-hsas-business"));
                iterator.remove();
            }
        }
    }

    public void normalParamCheck(List<CreateRetroEventRequest> requestList, Map<String, String> checkMsgMap) {
        // The checks run in a fixed order: repeated unionId, date format, consume task type, then
        // a repeated file, date and type. The first failing check records its message and removes
        // the request, and later checks are skipped for it.
        Iterator<CreateRetroEventRequest> repeatIterator = requestList.iterator();
        Set<String> existParams = new HashSet<>(16);
        Set<String> existUnions = new HashSet<>(16);
        while (repeatIterator.hasNext()) {
            CreateRetroEventRequest next = repeatIterator.next();
            String uniqueId = next.getUnionId();
            // The later request with a repeated unionId is removed, and its message is stored
            // under that shared id.
            if (!existUnions.add(uniqueId)) {
                checkMsgMap.put(uniqueId, ResManager.loadKDString("唯一标识参数重复，请检查后重试。", "RetroCalService_10",
                        "swc-hsas-business"));
                repeatIterator.remove();
                continue;
            }
            // The retro date must not be null, since it is trimmed before parsing.
            String retroDate = next.getRetroDate().trim();
            Long salaryFileId = next.getSalaryFileId();
            try {
                // The parsed value is discarded. This call only checks that the date is in
                // yyyy-MM-dd form.
                SWCDateTimeUtils.parseDate(retroDate, "yyyy-MM-dd");
            } catch (ParseException exception) {
                logger.error("checkCreateRetroEventParam parse date error", exception);
                checkMsgMap.put(uniqueId, ResManager.loadKDString("回溯日期参数值格式有误。", "RetroCalService_4",
                        "swc-hsas-business"));
                repeatIterator.remove();
                continue;
            }
            // Only the consume task types "1", "2" and "3" are accepted.
            if (!"1".equals(next.getConsumeTaskType())
                    && !"3".equals(next.getConsumeTaskType())
                    && !"2".equals(next.getConsumeTaskType())) {
                checkMsgMap.put(uniqueId, ResManager.loadKDString("消费任务类型参数值非法，请重新填写。", "RetroCalService_11",
                        "swc-hsas-business"));
                repeatIterator.remove();
                continue;
            }

            // Example key: "1001_D_1". A second request with the same file, date and type is
            // rejected even when its unionId or reason differs.
            String existKey = String.join("_", salaryFileId + "", retroDate, next.getConsumeTaskType());
            if (!existParams.add(existKey)) {
                checkMsgMap.put(uniqueId, ResManager.loadKDString("人员薪资档案和回溯日期参数重复，请检查后重试。", "RetroCalService_7",
                        "swc-hsas-business"));
                repeatIterator.remove();
            }
        }
    }

    /**
     * 组装参数对应的动态对象
     *
     * @param requestList
     */
    private void assembleParamDyObjs(List<CreateRetroEventRequest> requestList, boolean isAudit, Long curSceneId) {
        Set<Long> salaryFileIdSet = new HashSet<>(16);
        Set<Long> retroReasonIdSet = new HashSet<>(16);
        Set<Long> bizItemIdSet = new HashSet<>(16);
        // 回溯档案范围集合
        for (CreateRetroEventRequest request : requestList) {
            Long salaryFileId = request.getSalaryFileId();
            Long retroReasonId = request.getRetroReasonId();
            Long bizItemId = request.getBizItemId();
            String retroDate = request.getRetroDate().trim();
            // Only positive ids are collected. Requests with a missing file id therefore fail
            // later for lack of scenes.
            if (salaryFileId != null && salaryFileId > 0) {
                salaryFileIdSet.add(salaryFileId);
                List<String> retroDates = fileRetroDateMap.computeIfAbsent(salaryFileId, single -> new ArrayList<>(0));
                retroDates.add(retroDate);
            }
            if (retroReasonId != null && retroReasonId > 0) {
                retroReasonIdSet.add(retroReasonId);
            }
            if (bizItemId != null && bizItemId > 0) {
                bizItemIdSet.add(bizItemId);
            }
            fileBizItemMap.put(salaryFileId, bizItemId);
        }
        //压入业务事项
        if (bizItemIdSet.size() > 0) {
            assembleBizItemCode(bizItemIdSet);
        }
        // The same status "C" and enable "1" filter is reused for salary files, payroll groups and
        // retro reasons.
        QFilter validFilter = new QFilter("status", QCP.equals, "C");
        validFilter.and("enable", QCP.equals, "1");
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Files must have paystatus "1", a valid data status and a payroll group with retro
        // enabled. Only files that pass enter fileGroupMap and can receive scenes.
        QFilter salaryFileFilter = getSalaryFileFilter(salaryFileIdSet);
        DynamicObjectCollection salaryFileObjs = salaryFileHelper.queryOriginalCollection("id,payrollgroup.id,bsed,bsled", new QFilter[]{validFilter, salaryFileFilter});
        // If no file passes, no scene map is built. Every request then fails the scene check,
        // while retro reasons are still loaded.
        if (!SWCListUtils.isEmpty(salaryFileObjs)) {
            // Replaces fileGroupMap with the files that passed in this call, mapping each file id
            // to its payroll group id.
            fileGroupMap = salaryFileObjs.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getLong("payrollgroup.id")));
            //装配档案核算场景关系集合
            assembleFileSceneMap(validFilter, isAudit, curSceneId, requestList);
        }
        //装配回溯原因集合
        assembleRetroReasonMap(retroReasonIdSet, validFilter);
    }

    /**
     * Maps each business item id to its unique code, which is later compared with the codes that
     * formulas depend on. Ids that are not found get no entry.
     */
    private void assembleBizItemCode(Set<Long> bizItemIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("id", QCP.in, bizItemIdSet);
        DynamicObjectCollection bizItemObjs = helper.queryOriginalCollection("id,uniquecode", filter.toArray());
        for (DynamicObject bizItemObj : bizItemObjs) {
            bizItemCodeMap.put(bizItemObj.getLong("id"), bizItemObj.getString("uniquecode"));
        }
    }

    @NotNull
    private QFilter getSalaryFileFilter(Set<Long> salaryFileIdSet) {
        // Restricts a salary file to active pay status, a valid history data status and a payroll
        // group with retro enabled.
        QFilter salaryFileFilter = new QFilter("id", QCP.in, salaryFileIdSet);
        salaryFileFilter.and("paystatus", QCP.equals, "1");
        salaryFileFilter.and("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus());
        salaryFileFilter.and("payrollgroup.isenableretro", QCP.equals, true);
        return salaryFileFilter;
    }

    /**
     * Each reason is stored under its own id. Reasons filtered out by the status and enable checks
     * stay absent, and paramValidCheck rejects them.
     */
    private void assembleRetroReasonMap(Set<Long> retroReasonIdSet, QFilter validFilter) {
        SWCDataServiceHelper retroReasonHelper = new SWCDataServiceHelper("hsas_retroreason");
        QFilter retroReasonFilter = new QFilter("id", QCP.in, retroReasonIdSet);
        DynamicObject[] retroReasonDyObjs = retroReasonHelper.query("id,name", new QFilter[]{validFilter, retroReasonFilter});
        if (retroReasonDyObjs != null && retroReasonDyObjs.length > 0) {
            for (DynamicObject sceneDyObj : retroReasonDyObjs) {
                Long sceneId = sceneDyObj.getLong("id");
                retroReasonMap.put(sceneId, sceneDyObj);
            }
        }
    }

    /**
     * 组装薪资档案-核算场景集合（薪资档案-人员回溯计算信息对应动态对象）
     *
     */
    private void assembleFileSceneMap(QFilter validFilter, boolean isAudit, Long curSceneId, List<CreateRetroEventRequest> requestList) {
        SWCDataServiceHelper groupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        // Groups are read for the files that passed the filter, together with their scene entries.
        QFilter groupFilter = new QFilter("id", QCP.in, fileGroupMap.values());
        DynamicObject[] groupDyObjs = groupHelper.query("id,name,payrollsceneentry,payrollsceneentry.payrollscene", new QFilter[]{validFilter, groupFilter});

        if (groupDyObjs == null || groupDyObjs.length == 0) {
            return;
        }

        // Must run before initSalaryFileSceneMap, which intersects each request with the group
        // scenes built here.
        assembleGroupSceneMap(isAudit, curSceneId, groupDyObjs);

        this.initSalaryFileSceneMap(requestList);

        if (validParamSceneMap.size() == 0) {
            return;
        }

        logger.info("init validParamSceneMap:{}", validParamSceneMap);

        // Records are loaded for every file that passed, including their scene entries and change
        // time, because those entries may be stamped and saved.
        DynamicObject[] calTimeRecordObjs = getFileCalTimeRecordObjs(fileGroupMap.keySet());

        // Without any calculation record no request can proceed, so the candidate map is replaced
        // by an empty one.
        if (calTimeRecordObjs == null || calTimeRecordObjs.length == 0) {
            this.validParamSceneMap = new HashMap<>(0);
            return;
        }

        // A file with several records keeps the first one.
        Map<Long, DynamicObject> fileCalTimeRecordMap = Arrays.stream(calTimeRecordObjs).collect(
                Collectors.toMap(v -> v.getLong("salaryfile.id"), Function.identity(), (a,
                        b) -> a));

        // Any exception in the filtering is logged, and the candidate map is then replaced by an
        // empty one.
        try {

            //填充场景计算规则其包含的业务事项
            assembleSceneBizItem();

            // The same timestamp serves as the change time stamped on entries and as the cut-off
            // for future retro dates.
            Date now = new Date();

            for (CreateRetroEventRequest request : requestList) {

                Long salaryFileId = request.getSalaryFileId();

                String temRetroDateStr = request.getRetroDate();

                Date retroDate = SWCDateTimeUtils.parseDate(temRetroDateStr, "yyyy-MM-dd");

                DynamicObject calTimeRecordObj = fileCalTimeRecordMap.get(salaryFileId);

                // Missing record, missing retro start date and a retro date earlier than that
                // start date each remove every scene of the request. Example: start date S and a
                // request dated before S is rejected.
                if (calTimeRecordObj == null) {
                    //没有核算日期记录，不允许发起回溯事件
                    this.validParamSceneMap.remove(request.getUnionId());
                    continue;
                }

                Date retroStartDate = calTimeRecordObj.getDate("retrostartdate");

                boolean needUpdate = false;

                DynamicObjectCollection sceneEntitys = calTimeRecordObj.getDynamicObjectCollection("sceneentity");

                if (retroStartDate == null) {
                    //没有回溯时间，不允许发起回溯事件
                    this.validParamSceneMap.remove(request.getUnionId());
                    continue;
                }

                if (retroDate.compareTo(retroStartDate) < 0) {
                    //回溯日期早于回溯开始日期，不允许发起回溯事件
                    this.validParamSceneMap.remove(request.getUnionId());
                    continue;
                }

                String bizItemCode = "";

                Long bizItemId = request.getBizItemId();

                if (bizItemId != null && bizItemId > 0) {
                    bizItemCode = bizItemCodeMap.get(bizItemId);
                }


                //核算场景集合
                List<Long> validSceneIdList = this.validParamSceneMap.get(request.getUnionId());

                if (SWCListUtils.isEmpty(validSceneIdList)) {
                    continue;
                }

                //已存在于计算日期列表的场景列表
                List<Long> existEntitySceneList = new ArrayList<>(10);

                for (DynamicObject sceneEntity : sceneEntitys) {

                    //审核日期
                    Date endDate = sceneEntity.getDate("auditperiod.enddate");
                    //当前核算（生成或者修改）期起始和截止日期
                    Date calStartDate = sceneEntity.getDate("curcalperiod.startdate");
                    Date calEndDate = sceneEntity.getDate("curcalperiod.enddate");

                    Long singleSceneId = sceneEntity.getLong("payrollscene.id");
                    existEntitySceneList.add(singleSceneId);

                    if (!validSceneIdList.contains(singleSceneId)) {
                        //场景不在有效场景集合中，跳过
                        validSceneIdList.remove(singleSceneId);
                        continue;
                    }


                    logger.info("endDate:{},retroDate:{}", endDate, retroDate);
                    // Outside audit mode a scene stays only if it has been audited and its last
                    // audited period ends after the retro date. Example: audited through E, a
                    // retro date on E or later drops the scene. In audit mode this check is
                    // skipped.
                    if (!isAudit && (endDate == null || endDate.compareTo(retroDate) <= 0)) {
                        //回溯日期需要早于已审核日期，否则不参与回溯
                        validSceneIdList.remove(singleSceneId);
                    }

                    //场景业务事项编码集合
                    Set<String> bizItemSet = this.sceneBizItemMap.get(singleSceneId);


                    // The second condition always holds at this point, because requests dated
                    // before the retro start date were removed above.
                    if (!isAudit && retroStartDate.compareTo(retroDate) <= 0) {
                        // curchangetime is stamped only when the business item is empty or listed
                        // for the scene, the current period is known, and the retro date lies
                        // within that period, both ends included. Example: period from day 1 to
                        // day 31 and a retro date on day 15 stamps the entry.
                        if ((SWCStringUtils.isEmpty(bizItemCode) || (CollectionUtils.isNotEmpty(bizItemSet) && bizItemSet.contains(bizItemCode))) && calStartDate != null && calEndDate != null) {
                            //业务事项没填就更新，填了检测到在场景业务事项中也更新，检查回溯日期是否在核算期间内，在则变更时间，否则不变更
                            if (retroDate.compareTo(calStartDate) >= 0 && retroDate.compareTo(calEndDate) <= 0) {
                                //更新变更时间
                                sceneEntity.set("curchangetime", now);
                                needUpdate = true;
                            }
                        }
                    }

                }
                // For a retro date at or after now, scenes with no entry in the file's record are
                // dropped. Example: candidates {A, B} with only an entry for A leaves {A}. Past
                // dates keep scenes that have no entry.
                if (retroDate.compareTo(now) >= 0) {
                    //获取没有数据的场景id
                    List<Long> noEntitySceneList = new ArrayList<>(validSceneIdList);
                    noEntitySceneList.removeAll(existEntitySceneList);
                    //除去没有数据的场景
                    validSceneIdList.removeAll(noEntitySceneList);
                }

                // The record is queued once per file. checkAndCreateRetroEvent writes it before
                // the events are created.
                if (needUpdate) {
                    this.needUpdateCalRecordMap.put(salaryFileId, calTimeRecordObj);
                }

            }
            logger.info("filtered validParamSceneMap:{}", this.validParamSceneMap);
        } catch (Exception exception) {
            logger.error("assembleFileSceneMap error", exception);
            this.validParamSceneMap = new HashMap<>(0);
        }
    }

    /**
     * 填充场景包含的业务事项
     */
    private void assembleSceneBizItem() {

        // Collects every candidate scene, so the chain from scene to rule to formula to business
        // items is resolved with one query per entity.
        Set<Long> sceneIdSet = new HashSet<>(16);

        for (Entry<String, List<Long>> entry : this.validParamSceneMap.entrySet()) {
            List<Long> sceneIds = entry.getValue();
            if (SWCListUtils.isEmpty(sceneIds)) {
                continue;
            }
            sceneIdSet.addAll(sceneIds);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");

        QFilter filter = new QFilter("id", QCP.in, sceneIdSet);

        DynamicObjectCollection sceneRuleObjs = helper.queryOriginalCollection("id,calrule.id", filter.toArray());

        // Each scene maps to the id of its calculation rule.
        Map<Long, Long> sceneRuleMap = sceneRuleObjs.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v.getLong("calrule.id")));

        if (MapUtils.isEmpty(sceneRuleMap)) {
            return;
        }

        SWCDataServiceHelper ruleHelper = new SWCDataServiceHelper("hsas_calrule");

        QFilter ruleFilter = new QFilter("id", QCP.in, sceneRuleMap.values());
        // Only rule item entries whose data source is a formula count. Each matching entry yields
        // one row, and the rows are grouped by rule id.
        ruleFilter.and("calruleitementry.datasource", QCP.equals, CalRuleDataSourceEnum.FORMULA.getCode());

        //核算规则-公式 集合
        DynamicObjectCollection ruleObjs = ruleHelper.queryOriginalCollection("id,calruleitementry.formula.id", ruleFilter.toArray());

        Map<Long, List<Long>> ruleFormulaMap = ruleObjs.stream().collect(Collectors.groupingBy(single -> single.getLong("id"),
                Collectors.mapping(obj -> obj.getLong("calruleitementry.formula.id"), Collectors.toList())));

        Set<Long> formulaIdSet = new HashSet<>(16);

        for (List<Long> formulas : ruleFormulaMap.values()) {
            formulaIdSet.addAll(formulas);
        }

        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");

        QFilter formulaFilter = new QFilter("id", QCP.in, formulaIdSet);

        DynamicObjectCollection formulaObjs = formulaHelper.queryOriginalCollection("id,dependonbsitem", formulaFilter.toArray());

        //公式 业务事项编码集合
        Map<Long, List<String>> formulaBizItemMap = new HashMap<>(16);

        for (DynamicObject formulaObj : formulaObjs) {
            Long formulaId = formulaObj.getLong("id");
            String dependonBsItem = formulaObj.getString("dependonbsitem");
            if (SWCStringUtils.isEmpty(dependonBsItem)) {
                continue;
            }
            // dependonbsitem is a comma-separated list of codes, and the parts are kept untrimmed.
            // Example: "A,B" gives [A, B].
            String[] split = dependonBsItem.split(",");
            List<String> bizItemCodeList = Arrays.stream(split).collect(Collectors.toList());
            formulaBizItemMap.put(formulaId, bizItemCodeList);
        }

        for (Entry<Long, Long> scene : sceneRuleMap.entrySet()) {

            Long sceneId = scene.getKey();
            Long ruleId = scene.getValue();

            List<Long> formulaList = ruleFormulaMap.get(ruleId);

            // A scene whose rule has no formula entries gets no set at all. Requests that name a
            // business item then skip that scene.
            if (SWCListUtils.isEmpty(formulaList)) {
                continue;
            }

            Set<String> bizItemCodeSet = new HashSet<>(16);

            for (Long formulaId : formulaList) {
                List<String> bizItemCodeList = formulaBizItemMap.get(formulaId);
                if (SWCListUtils.isEmpty(bizItemCodeList)) {
                    continue;
                }
                bizItemCodeSet.addAll(bizItemCodeList);
            }
            // The set is the union of the codes from all formulas of the rule, and it stays empty
            // when no formula declares any.
            sceneBizItemMap.put(sceneId, bizItemCodeSet);


        }

    }


    /**
     * 获取档案核算日期记录
     *
     * @param fileIdList
     * @return
     */
    public DynamicObject[] getFileCalTimeRecordObjs(Collection<Long> fileIdList) {
        // Loads the full record with entries, periods and change time. The filter step reads the
        // periods, and the entries may be changed and written back.
        SWCDataServiceHelper calTimeHelper = new SWCDataServiceHelper("hsas_caltimerecord");
        QFilter calTimeFilter = new QFilter("salaryfile.id", QCP.in, fileIdList);
        return calTimeHelper.query("salaryfile.id,retrostartdate,sceneentity,sceneentity.payrollscene,sceneentity.auditperiod,sceneentity.curcalperiod,curchangetime", new QFilter[]{calTimeFilter});
    }

    /**
     * 获取档案核算日期记录
     *
     * @param salaryFileIdList
     * @return
     */
    public DynamicObject[] getSalaryFileCalTimeRecordObjs(Collection<Long> salaryFileIdList) {
        // Lighter load with only the retro start date, used when setting that date.
        SWCDataServiceHelper calTimeHelper = new SWCDataServiceHelper("hsas_caltimerecord");
        QFilter calTimeFilter = new QFilter("salaryfile.id", QCP.in, salaryFileIdList);
        return calTimeHelper.query("salaryfile.id,retrostartdate", new QFilter[]{calTimeFilter});
    }

    /**
     * 初始化有效的薪资档案回溯场景集合
     */
    private void initSalaryFileSceneMap(List<CreateRetroEventRequest> requestList) {

        for (CreateRetroEventRequest request : requestList) {

            String unionId = request.getUnionId();

            Long salaryFileId = request.getSalaryFileId();

            List<Long> sceneIdList = request.getSceneIdList();

            // A file that failed the filter has no group here, so it gets no candidate scenes and
            // is later rejected.
            Long groupId = fileGroupMap.get(salaryFileId);

            List<Long> grpSceneIdList = grpSceneMap.get(groupId);

            if (SWCListUtils.isEmpty(grpSceneIdList)) {
                continue;
            }

            if (!SWCListUtils.isEmpty(sceneIdList)) {

                // Works on a copy so that the request's own scene list is not changed. Example:
                // group scenes [10, 20] and requested [20, 30] give [20], while requested [30]
                // alone gives no entry.
                List<Long> fileSceneIds = new ArrayList<>(sceneIdList);

                fileSceneIds.retainAll(grpSceneIdList);

                if (!SWCListUtils.isEmpty(fileSceneIds)) {
                    //在入参中，有效回溯事件（存在于核算组启用回溯的场景）
                    validParamSceneMap.put(unionId, fileSceneIds);
                }

                continue;
            }

            // Without requested scenes, every retro-enabled group scene is a candidate. A copy is
            // stored so that later removals leave grpSceneMap unchanged.
            validParamSceneMap.put(unionId, new ArrayList<>(grpSceneIdList));

        }

    }

    /**
     * 组装核算组-启用回溯的核算场景关系集合
     *
     * @param isAudit   是否审核生成回溯事件操作
     * @param curSceneId 当前核算场景Id
     * @param groupDyObjs
     */
    private void assembleGroupSceneMap(boolean isAudit, Long curSceneId, DynamicObject[] groupDyObjs) {
        for (DynamicObject groupDyObj : groupDyObjs) {
            Long groupId = groupDyObj.getLong("id");
            DynamicObjectCollection sceneEntry = groupDyObj.getDynamicObjectCollection("payrollsceneentry");
            if (SWCListUtils.isEmpty(sceneEntry)) {
                continue;
            }
            // The group's list is created even when none of its scenes is retro-enabled, and it
            // stays empty in that case. Calling this method again appends to the lists that
            // already exist.
            List<Long> sceneIdList = grpSceneMap.computeIfAbsent(groupId, single -> new ArrayList<>(10));
            for (DynamicObject sceneObj : sceneEntry) {
                //启用回溯的场景才纳入考虑
                boolean sceneRetro = sceneObj.getBoolean("payrollscene.isenableretro");
                if (!sceneRetro) {
                    continue;
                }

                Long sceneId = sceneObj.getLong("payrollscene.id");

                // In audit mode only the scene being audited can receive an event, so curSceneId
                // must be set there.
                if (isAudit) {
                    if (sceneId.compareTo(curSceneId) == 0) {
                        sceneIdList.add(sceneId);
                    }

                } else {
                    sceneIdList.add(sceneId);
                }

            }

        }

    }


    /**
     * 废弃回溯事件必填项校验
     * @param param
     * @return
     */
    public String checkAbandonRetroEventParamEmpty(Map<String, Object> param) {
        Object type = param.get("type");
        Object retroEventIdList = param.get("retroEventIdList");
        Object salaryFileIdList = param.get("salaryFileIdList");

        // The type is compared through its string form, so a numeric 1 or 2 is also accepted. Type
        // "1" needs event ids and type "2" needs salary file ids.
        if (ObjectUtils.isEmpty(type)
                || (SWCStringUtils.equals("1",type+"") && ObjectUtils.isEmpty(retroEventIdList))
                || (SWCStringUtils.equals("2",type+"") && ObjectUtils.isEmpty(salaryFileIdList))) {
            return ResManager.loadKDString(
                            "必填数据存在空值，请重新填写。"
                    , "RetroCalService_0", "swc-hsas-business");
        }

        // Reached when the required list is present or the type is neither value. Example: type 3
        // passes the first check and is rejected here.
        if (!SWCStringUtils.equals("1",type+"") && !SWCStringUtils.equals("2",type+"") ) {
            return ResManager.loadKDString(
                            "参数“type”值非法，请重新填写。"
                    , "RetroCalService_5", "swc-hsas-business");
        }

        return "";
    }

    public void abandonRetroEvent(AbandonRetroEventRequest request) {
        String type = request.getType();
        // Any type other than "1" abandons by salary file. The check above limits valid input to
        // "1" or "2".
        if (SWCStringUtils.equals("1",type)) {
            abandonRetroEventById(request.getRetroEventIdList());
        } else {
            abandonRetroEventBySalaryFile(request.getSalaryFileIdList());
        }
    }

    public List<DynamicObject> getBizDataByRecordIdList(List<Long> recordIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_nonrecurbizdata");

        QFilter filter = new QFilter("bizdatarecord",QCP.in,recordIdList);

        // Reads the non-recurring business data rows for the given records, including the business
        // item settings and the retro reason linked to the item.
        DynamicObjectCollection bizDataObjs = helper.queryOriginalCollection("bizitem.consumetasktype,bizitem.ischangelisten,usagecount,bizitem.listenoptype,salaryfile.id,bizitem.retroreason.id,bsed,bizitem.id",new QFilter[]{filter});

        if(SWCListUtils.isEmpty(bizDataObjs)) {
            return new ArrayList<>(0);
        }

        return bizDataObjs.stream().collect(Collectors.toList());

    }

    /**
     * 检验人员核算结果是否发生变更
     * @param calPayRollTaskId
     * @param personIdList
     * @return 人员id 档案编号
     */
    public Map<Long,String> checkPersonHasCalRecordChange(Long calPayRollTaskId,List<Long> personIdList) {

        // Among the fully calculated persons of the task, this finds those whose record for the
        // task's scene has a change time. It then validates them in audit mode and returns person
        // id to file number for the ones that pass.
        Map<Long, String> personFileNumberMap = new HashMap<>(16);
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject taskObj = taskHelper.queryOriginalOne("id,startdate,payrollscene.id", calPayRollTaskId);

        if(taskObj == null) {
            return personFileNumberMap;
        }
        Long sceneId = taskObj.getLong("payrollscene.id");
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter personFilter;
        // With no person ids given, every person of the task is checked.
        if (SWCListUtils.isEmpty(personIdList)) {
            personFilter = new QFilter("caltask.id", QCP.equals, calPayRollTaskId);
        } else {
            personFilter = new QFilter("id", QCP.in, personIdList);
        }
        personFilter.and("calstatus", QCP.equals, CalStateEnum.ALL_CALED.getCode());

        DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id,salaryfile.id,filenumber", new QFilter[]{personFilter});

        if(SWCListUtils.isEmpty(personObjs)) {
            return personFileNumberMap;
        }

        // These maps assume one person per file and one file number per person, because
        // Collectors.toMap throws on repeated keys.
        Map<Long, String> fileNumberMap = personObjs.stream().collect(Collectors.toMap(v -> v.getLong("salaryfile.id"),v -> v.getString("filenumber")));

        Map<String,Long> personNumberMap = personObjs.stream().collect(Collectors.toMap(v->v.getString("filenumber"),v -> v.getLong("id")));

        SWCDataServiceHelper timeRecordHelper = new SWCDataServiceHelper("hsas_caltimerecord");

        QFilter calTimeFilter = new QFilter("salaryfile.id",QCP.in,fileNumberMap.keySet());

        DynamicObject[] timeRecordObjs = timeRecordHelper.query("salaryfile.id,sceneentity,sceneentity.payrollscene,sceneentity.curchangetime", new QFilter[]{calTimeFilter});

        if(timeRecordObjs == null || timeRecordObjs.length == 0) {
            return personFileNumberMap;
        }

        Map<String,Long> fileNumberPersonMap = new HashMap<>(16);

        for(DynamicObject timeRecordObj :timeRecordObjs) {
            Long fileId = timeRecordObj.getLong("salaryfile.id");
            DynamicObjectCollection sceneEntitys = timeRecordObj.getDynamicObjectCollection("sceneentity");
            if (SWCListUtils.isEmpty(sceneEntitys)) {
                continue;
            }

            for(DynamicObject sceneEntity :sceneEntitys) {
                Long singleSceneId = sceneEntity.getLong("payrollscene.id");
                Date curChangeTime = sceneEntity.getDate("curchangetime");
                // Only entries for the task's scene with curchangetime set are selected.
                // assembleFileSceneMap stamps that time.
                if(singleSceneId !=null && singleSceneId.compareTo(sceneId) == 0 && curChangeTime !=null) {
                    String fileNumber = fileNumberMap.get(fileId);
                    fileNumberPersonMap.put(fileNumber,personNumberMap.get(fileNumber));
                }
            }
        }

        List<Long> salaryFileIdList = querySalaryFileByPersonId(fileNumberPersonMap.values());

        String retroDateStr = SWCDateTimeUtils.format(taskObj.getDate("startdate"), "yyyy-MM-dd");
        //构建参数体
        List<CreateRetroEventRequest> requestList = new ArrayList<>(fileNumberPersonMap.size());
        //遍历人员薪资档案集合，组装入参体
        for (Long salaryFileId : salaryFileIdList) {
            CreateRetroEventRequest request = new CreateRetroEventRequest();
            request.setSalaryFileId(salaryFileId);
            request.setRetroReasonId(CalConstants.RETRO_REASON_FOR_AUDIT);
            request.setRetroDate(retroDateStr);
            request.setConsumeTaskType("1");
            request.setUnionId(String.join("_", salaryFileId + "", CalConstants.RETRO_REASON_FOR_AUDIT + "",
                    retroDateStr));
            requestList.add(request);
        }

        //参数校验
        Map<String, String> checkMsgMap = checkCreateRetroEventParam(requestList, true, sceneId);

        // Requests the checks did not already remove but that still have a message under their
        // unionId are dropped as well.
        if (checkMsgMap.size() > 0) {
            //剔除校验不通过的参数
            for (Iterator<CreateRetroEventRequest> iterator = requestList.iterator(); iterator.hasNext(); ) {
                CreateRetroEventRequest next = iterator.next();
                String unionId = next.getUnionId();
                if(checkMsgMap.containsKey(unionId)) {
                    iterator.remove();
                }
            }


        }

        if (SWCListUtils.isEmpty(requestList)) {
            return personFileNumberMap;
        }

        // Maps each remaining file back to its person through the file number.
        for(CreateRetroEventRequest request :requestList) {
            Long salaryFileId = request.getSalaryFileId();
            String fileNumber = fileNumberMap.get(salaryFileId);
            personFileNumberMap.put(personNumberMap.get(fileNumber),fileNumber);
        }

        return personFileNumberMap;

    }


    /**
     * 删除由审核产生的回溯事件
     * @param salaryFileIdList
     * @param sceneId
     * @param startdate
     */
    public void deleteRetroEventCreatedByAudit(List<Long> salaryFileIdList, Long sceneId, Date startdate) {
        // Matches the events that createRetroEventForAudit builds: the audit reason constant, the
        // task's scene and a retro date equal to the period start. The rows are deleted rather
        // than abandoned, whatever their reference status.
        SWCDataServiceHelper eventHelper = new SWCDataServiceHelper("hsas_retroevent");
        QFilter eventFilter = new QFilter("salaryfile.id",QCP.in,salaryFileIdList);
        eventFilter.and("payrollscene.id",QCP.equals,sceneId);
        eventFilter.and("retrodate",QCP.equals,startdate);
        eventFilter.and("retroreason.id",QCP.equals,CalConstants.RETRO_REASON_FOR_AUDIT);
        eventHelper.deleteByFilter(new QFilter[]{eventFilter});
    }

    /**
     * 获取回溯数据明细
     * @param calTaskId
     * @param calPersonId
     * @param salaryItemId
     * @return
     */
    public List<Map<String, Object>> getRetroEntryDetail(Long calTaskId, Long calPersonId, Long salaryItemId) {

        List<Map<String, Object>> retroEntryDetails = new ArrayList<>(10);

        SWCDataServiceHelper retroResultHelper = new SWCDataServiceHelper("hsas_retroresult");
        QFilter filter = new QFilter("curtask.id", "=" , calTaskId);
        filter.and("curpersonid","=",calPersonId);
        filter.and("retroresultent.item.id","=",salaryItemId);
        String fields = "curtask,curpersonid,srcpersonid,retropersonid,retroresultent,item.id,srcitem.id,retroreason.id,srccalvalue,retrocalvalue,diffvalue";
        // Reads the retro result rows of one calculation person in one task for one salary item,
        // together with their entries.
        DynamicObject[] retroDetailObjs = retroResultHelper.query(fields, new QFilter[]{filter});

        if(retroDetailObjs == null || retroDetailObjs.length == 0) {
            return retroEntryDetails;
        }
        DynamicObject salaryItemObj = querySalaryItemById(salaryItemId);
        Map<Long, String> dataTypeMap = getDataTypeMap();
        Map<Long, Integer> dataPrecisionMap = instanceDataPrecisionMap();
        int calCurrency = getPayrollgrpCurrency(calTaskId);
        // Maps each source person to its retro person. When a source person repeats, the later
        // pair wins.
        Map<Long, Long> personIdMap = Arrays.stream(retroDetailObjs).collect(Collectors.toMap(v -> v.getLong("srcpersonid"),v -> v.getLong("retropersonid"), ( o1,  o2) -> o2));
        // Looks up the calculation task of both source and retro persons, so each detail row can
        // show both tasks.
        Map<Long, Long> personTaskMap = assemblePersonTaskInfo(personIdMap);
        Map<Long, DynamicObject> retroResultMap = Arrays.stream(retroDetailObjs).collect(Collectors.toMap(v -> v.getLong("retropersonid"),Function.identity()));

        //按回溯人员所在核算期间的开始日期排序
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter personFilter = new QFilter("id","in",personIdMap.values());
        // The default ascending sort makes the details come out in the order of the retro persons'
        // period start dates.
        DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id", personFilter.toArray(),
                "caltask.period.startdate");

        for (DynamicObject personObj:personObjs){
            Long retroPersonId = personObj.getLong("id");
            DynamicObject retroDetail = retroResultMap.get(retroPersonId);
            DynamicObjectCollection retroresultent = retroDetail.getDynamicObjectCollection("retroresultent");
            for (DynamicObject detailObj :retroresultent){
                Long targetItemId = detailObj.getLong("item.id");
                // Only entries for the requested salary item become detail rows.
                if(salaryItemId.compareTo(targetItemId) != 0) {
                    continue;
                }
                Map<String, Object> entryDataMap = new HashMap<>(16);
                entryDataMap.put("salaryitem", detailObj.getLong("srcitem.id"));
                entryDataMap.put("retroreason", detailObj.getLong("retroreason.id"));
                entryDataMap.put("retrotask", personTaskMap.get(retroDetail.getLong("retropersonid")));
                // The values are returned as strings rounded according to the item's data type.
                // Types other than number or amount yield an empty string.
                entryDataMap.put("diffvalue",getRoundResult(dataTypeMap,salaryItemObj,dataPrecisionMap,calCurrency,detailObj.getBigDecimal("diffvalue")));
                entryDataMap.put("retrocalvalue",getRoundResult(dataTypeMap,salaryItemObj,dataPrecisionMap,calCurrency,detailObj.getBigDecimal("retrocalvalue")));

                entryDataMap.put("srccalvalue",getRoundResult(dataTypeMap,salaryItemObj,dataPrecisionMap,calCurrency,detailObj.getBigDecimal("srccalvalue")));
                entryDataMap.put("srctask", personTaskMap.get(retroDetail.getLong("srcpersonid")));
                entryDataMap.put("srcpersonid",retroDetail.getLong("srcpersonid"));
                entryDataMap.put("retropersonid",retroDetail.getLong("retropersonid"));
                retroEntryDetails.add(entryDataMap);
            }
        }

        return retroEntryDetails;

    }

    /** 获取数据类型集合，主要是为了取得该数据类型的数值类型
     * @return
     */
    public Map<Long, String> getDataTypeMap() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_datatype");
        QFilter filter = new QFilter("enable", QCP.equals, "1");
        filter.and(new QFilter("status",QCP.equals,"C"));
        // Only data types with enable "1" and status "C" are mapped. showtype is what
        // SaveDataTypeEnum resolves.
        DynamicObject[] query = helper.query("id,showtype", new QFilter[]{filter});

        Map<Long, String> dataMap = new HashMap<>(16);
        for (DynamicObject data: query) {
            Long id = data.getLong("id");
            String showType = data.getString("showtype");
            dataMap.put(id,showType);
        }
        return dataMap;
    }

    /** 根据目标薪酬类型获取结果处理方式
     * @param dataTypeMap
     * @param salaryItemObj
     * @param dataPrecisionMap
     * @param calCurrency
     * @param result
     * @return
     */
    private String getRoundResult(Map<Long,String> dataTypeMap, DynamicObject salaryItemObj, Map<Long, Integer> dataPrecisionMap, int calCurrency, BigDecimal result){
        // 取出当前目标薪酬项的数据类型
        Long dataTypeId = salaryItemObj.getLong("datatype.id");
        // Number items round to the scale of their own precision setting with their own rounding
        // mode. Amounts round to the group currency precision using HALF_UP. Example: 12.345 at
        // scale 2 gives "12.35" with HALF_UP and "12.34" with DOWN.
        String showType = dataTypeMap.get(dataTypeId);
        SaveDataTypeEnum dataTypeEnum = SaveDataTypeEnum.getDataType(showType);
        String value = "";

        switch (dataTypeEnum) {
            case NUM: {
                // 获取薪酬项的精度
                Long id = salaryItemObj.getLong("dataprecision.id");
                Integer scale = dataPrecisionMap.get(id);
                // 获取取整方式
                Long dataRoundId = salaryItemObj.getLong("dataround.id");
                // 根据精度去做取值
                BigDecimal bigDecimal = result.setScale(scale, this.getRoundingMode(dataRoundId));
                // toPlainString keeps the text free of exponent notation.
                value = bigDecimal.toPlainString();
                break;
            }
            case AMOUNT: {
                // 获取核算组精度
                value = result.setScale(calCurrency, RoundingMode.HALF_UP).toPlainString();
                break;
            }
            default:{
                break;
            }
        }

        return value;
    }

    /** 获取当前核算的核算组精度
     * @param calTaskId
     * @return
     */
    public int getPayrollgrpCurrency(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject taskObj = helper.queryOriginalOne("payrollgroupv.currency.amtprecision", calTaskId);

        // The task must exist, because the result object is read without a null check.
        return taskObj.getInt("payrollgroupv.currency.amtprecision");
    }

    /** 根据id查询薪酬项
     * @param salaryItemId
     * @return
     */
    public DynamicObject querySalaryItemById(Long salaryItemId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        return helper.queryOriginalOne("datatype.id,dataround.id,dataprecision.id", salaryItemId);
    }

    /** 判断数值精度
     * @return
     */
    public Map<Long, Integer> instanceDataPrecisionMap() {
        // Precisions with enable "1" and with "0" are both loaded, so items that point to a
        // disabled precision still get a scale.
        Map<Long,Integer> dataprecisionMap = new HashMap<>(16) ;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        QFilter filter = new QFilter("enable", QCP.in, new String[]{"1", "0"});
        DynamicObject[] objects = helper.query("id,scale", new QFilter[]{filter});
        for (DynamicObject dynamicObject:objects) {
            dataprecisionMap.put(dynamicObject.getLong("id"), dynamicObject.getInt("scale"));
        }
        return dataprecisionMap;
    }

    /** 四舍五入配置匹配
     * @param dataRoundId
     * @return
     */
    public RoundingMode getRoundingMode(long dataRoundId) {

        // The ids 1010, 1020 and 1030 map to HALF_UP, DOWN and UP. Any other id falls back to
        // HALF_UP.
        if (dataRoundId == 1010L) {
            return RoundingMode.HALF_UP;
        }else if (dataRoundId == 1020L) {
            return RoundingMode.DOWN;
        } else if (dataRoundId == 1030L) {
            return RoundingMode.UP;
        }

        return RoundingMode.HALF_UP;
    }

    /** 组装人员任务
     * @param personIdMap
     * @return
     */
    public Map<Long,Long> assemblePersonTaskInfo(Map<Long,Long> personIdMap) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        Set<Long> personIdSet = new HashSet<>(16);

        // Source and retro person ids are merged, so one query returns the task of every person on
        // either side.
        personIdSet.addAll(personIdMap.keySet());

        personIdSet.addAll(personIdMap.values());

        QFilter filter = new QFilter("id", QCP.in, personIdSet);

        DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id,caltask.id", new QFilter[]{filter});

        if (SWCListUtils.isEmpty(personObjs)) {
            return new HashMap<>(16);
        }

        return personObjs.stream().collect(Collectors.toMap(v->v.getLong("id"),v->v.getLong("caltask.id")));


    }

    /** 获取人员任务集合
     * @param taskIdList
     * @return
     */
    public Map<Long,List<Long>> getTaskPersonMap(List<Long> taskIdList) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");

        QFilter filter = new QFilter("caltask.id",QCP.in,taskIdList);

        DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id,caltask.id", new QFilter[]{filter});

        if (SWCListUtils.isEmpty(personObjs)) {
            return new HashMap<>(16);
        }

        // Person ids are grouped by their task. Tasks that have no persons are absent from the
        // map.
        return personObjs.stream().collect(Collectors.groupingBy(single -> single.getLong("caltask.id"),Collectors.mapping(obj -> obj.getLong("id"),Collectors.toList())));

    }

    /**
     * 回溯事件是否存在
     * @param eventId
     * @return
     */
    public boolean checkRetroEventExist(Long eventId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retroevent");
        QFilter filter = new QFilter("id", QCP.equals, eventId);
        // True when at least one event with this id exists, whatever its status.
        return helper.count(filter.toArray()) > 0;
    }

    /**
     *  回溯事件是否被引用
     * @param eventId
     * @return Map<String,String>{
     *     "refStatus":"1/2",   参照状态“1”未参照 "2"已参照
     *     "refTask":"",   参照任务编码
     *     "eventSource":"" 事件来源
     * }
     */
    public Map<String, String> getRetroEventRefInfo(Long eventId) {
        Map<String, String> eventRefMap = new HashMap<>(16);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retroevent");

        // The event must exist, because its fields are read without a null check.
        DynamicObject eventObj = helper.queryOne(eventId);

        String eventSource = eventObj.getString("eventsource");

        String refStatus = eventObj.getString("refstatus");

        eventRefMap.put("eventSource", eventSource);
        eventRefMap.put("refStatus", refStatus);

        // Only referenced events (refstatus "2") look up a referencing task. The first reference
        // row found supplies the task number.
        if (SWCStringUtils.equals("2", refStatus)) {

            SWCDataServiceHelper eventRefHelper = new SWCDataServiceHelper("hsas_eventtaskref");


            QFilter refFilter = new QFilter("mulretroevent.fbasedataid_id", QCP.equals, eventId);

            DynamicObject[] eventRefObjs = eventRefHelper.query("curtask.number", new QFilter[]{refFilter});

            if (eventRefObjs != null && eventRefObjs.length > 0) {

                eventRefMap.put("refTask", eventRefObjs[0].getString("curtask.number"));

            }

        }

        return eventRefMap;
    }

    /**
     * 回溯配置是否被引用
     *
     * @param retroCfgId
     * @return
     */
    public Boolean checkRetroCfgRefed(Long retroCfgId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("retrocfg.id", QCP.equals, retroCfgId);
        filter.and("status", QCP.equals, "C");
        filter.and("enable", QCP.equals, "1");

        // Only payroll groups with status "C" and enable "1" count as references to the
        // configuration.
        int count = helper.count(new QFilter[]{filter});

        return count > 0;
    }

    /** 根据期间类型、当前期间日期和向前期间数计算回溯日期
     * @param periodType
     * @param curPeriodDate
     * @param prePeriodCount
     * @return
     * @throws ParseException
     */
    public Date assembleRetroDate(Long periodType, Date curPeriodDate, Integer prePeriodCount) throws ParseException {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiodtype");
        QFilter filter = new QFilter("id", QCP.equals, periodType);
        DynamicObject object = helper.queryOne("id,entryentity,entrytity.startdate,entrytity.enddate", new QFilter[]
                {filter});
        // The time part is stripped, so the lookup key matches the date-only keys built in
        // assembleDateCollectionMap.
        Date tmpStartDate = SWCDateTimeUtils.parseDate(SWCDateTimeUtils.format(curPeriodDate, "yyyy-MM-dd"), "yyyy-MM-dd");
        if (null == object) {
            return null;
        }

        DynamicObjectCollection collection = object.getDynamicObjectCollection("entryentity");
        if (null == collection || collection.size() == 0) {
            return null;
        }

        Map<Integer, Map<String, Date>> dateMap1 = new HashMap<>(16);
        Map<Date, Integer> dateMap2 = new HashMap<>(16);
        assembleDateCollectionMap(collection, dateMap1, dateMap2);
        // Periods are numbered from 1, newest first. The current start must match one of them,
        // because an absent key makes this unboxing throw. Example: starts P3 > P2 > P1 are
        // numbered 1, 2, 3. Current P3 with one period back gives P2's start, and five back falls
        // through to P1's start.
        int index = dateMap2.get(tmpStartDate);
        Map<String, Date> startMap = dateMap1.get(index + prePeriodCount);
        if (null == startMap || startMap.size() == 0) {
            // The highest index is the oldest period, so going too far back stops at the earliest
            // period.
            startMap = dateMap1.get(dateMap1.size());
        }
        return startMap.get("startdate");
    }

    /** 组装日期集合
     * @param collection
     * @param dateMap1
     * @param dateMap2
     * @throws ParseException
     */
    private static void assembleDateCollectionMap(DynamicObjectCollection collection, Map<Integer, Map<String, Date>> dateMap1, Map<Date, Integer> dateMap2) throws ParseException {
        List<Long> ids = collection.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiod");
        QFilter filter = new QFilter("id", QCP.in, ids);
        // The descending start date sort decides the numbering: index 1 is the latest period.
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("id,startdate,enddate", new QFilter[]{filter}, "startdate desc");
        for (int i = 0; i < dynamicObjects.size(); i++) {
            Date startDate = dynamicObjects.get(i).getDate("startdate");
            Date endDate = dynamicObjects.get(i).getDate("enddate");
            dateMap2.put(SWCDateTimeUtils.formatDateToDate(startDate, "yyyy-MM-dd"), i + 1);
            Map<String, Date> singleMap = new HashMap<>(2);
            singleMap.put("startdate", startDate);
            singleMap.put("enddate", endDate);
            dateMap1.put(i + 1, singleMap);
        }
    }

    /** 获取任务关联的回溯事件
     * @param taskId
     * @param salaryFileId
     * @return
     */
    public List<Long> getTaskFileRetroEvent(Long taskId, Long salaryFileId) {
        List<Long> refRetroEventIdList= new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_eventtaskref");
        QFilter filter = new QFilter("curtask.id", QCP.equals, taskId);
        filter.and("salaryfile.id",QCP.equals,salaryFileId);
        DynamicObject[] taskEventRefObjs = helper.query("id,curtask.id,mulretroevent,mulretroevent.basedata", new QFilter[]{filter});
        if(taskEventRefObjs == null || taskEventRefObjs.length ==0) {
            return refRetroEventIdList;
        }
        for(DynamicObject taskEventRefObj :taskEventRefObjs) {
            DynamicObjectCollection mulRetroEventObjs = taskEventRefObj.getDynamicObjectCollection("mulretroevent");
            for (DynamicObject obj :mulRetroEventObjs){
                // Each entry of the multi-select field holds a referenced event, and its primary
                // key is read as a Long.
                refRetroEventIdList.add((Long)obj.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        return refRetroEventIdList;
    }

    /** 转换成组织对象
     * @param numberList
     * @param entity
     * @return
     */
    public Map<String, Pair<Long, String>> queryRelatedOrg(List<String> numberList, String entity) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);

        QFilter filter = new QFilter("number", QCP.in, numberList);
        // Only current versions are matched. A number found more than once keeps the last
        // organisation read.
        filter.and("iscurrentversion",QCP.equals,"1");

        DynamicObjectCollection salaryFileObjs = helper.queryOriginalCollection("number,org.id,org.number", filter.toArray());
        if(SWCListUtils.isEmpty(salaryFileObjs)) {
            return new HashMap<>(0);
        }
        Map<String, Pair<Long, String>> salaryFileOrgMap = new HashMap<>(16);
        for (DynamicObject salaryFileObj : salaryFileObjs) {
            String number = salaryFileObj.getString("number");
            Long orgId = salaryFileObj.getLong("org.id");
            String orgNumber = salaryFileObj.getString("org.number");
            salaryFileOrgMap.put(number,new Pair<>(orgId,orgNumber));
        }
        return salaryFileOrgMap;
    }

    public Map<String,Map<String,String>> querySalaryItemByNumber(Set<String> salaryItemNumberSet,Long orgId) {
        Map<String,Map<String,String>> resultMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter filter = new QFilter("number",QCP.in,salaryItemNumberSet);

        List<QFilter> filterList = new ArrayList<>(10);
        String pageId = "/UHMBBGZQ65X";
        String entityName = "hsbs_salaryitem";
        String vObjId = "47150e89000000ac";

        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(pageId, entityName, vObjId);

        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            // Without any granted data rule, a filter that no row satisfies is added, so no salary
            // item is returned.
            filterList.add(new QFilter("1", "!=", 1));
        }
        //使用组织
        QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityName,orgId);
        if(useOrgFilter !=null) {
            filter.and(useOrgFilter);
        }

        filterList.add(filter);

        DynamicObjectCollection itemObjs = helper.queryOriginalCollection("number,name,datatype.id,areatype,country.id", filterList.toArray(new QFilter[filterList.size()]));

        if(SWCListUtils.isEmpty(itemObjs)) {
            return resultMap;
        }

        for (DynamicObject itemObj : itemObjs) {
            String number = itemObj.getString("number");
            String name = itemObj.getString("name");
            String dataTypeId = itemObj.getString("datatype.id");
            String areaType = itemObj.getString("areatype");
            String countryId = itemObj.getString("country.id");
            // A number found more than once has its fields overwritten by the last row.
            Map<String, String> itemMap = resultMap.computeIfAbsent(number, single -> new HashMap<>(4));
            itemMap.put("name", name);
            itemMap.put("number", number);
            itemMap.put("dataTypeId", dataTypeId);
            itemMap.put("areaType", areaType);
            itemMap.put("countryId", countryId);
        }

        return resultMap;

    }
    public void deleteRetroCalTask(List<Long> taskIdList) {
        SWCDataServiceHelper taskRefHelper = new SWCDataServiceHelper("hsas_retrotaskref");

        QFilter refFilter = new QFilter("curtask.id",QCP.in,taskIdList);

        // The retro tasks are read from the link rows before those rows are deleted, because the
        // link rows are the only source of their ids.
        DynamicObjectCollection taskRefObjs = taskRefHelper.queryOriginalCollection("retrotask.id", new QFilter[]{refFilter});

        if(SWCListUtils.isEmpty(taskRefObjs)) {
            return;
        }

        List<Long> retroTaskIdList = taskRefObjs.stream().map(single->single.getLong("retrotask.id")).collect(Collectors.toList());

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The linked retro tasks are deleted first and the link rows after them. No transaction is
        // opened in this method.
        taskHelper.delete(retroTaskIdList.toArray());

        taskRefHelper.deleteByFilter(new QFilter[]{refFilter});
    }
}
