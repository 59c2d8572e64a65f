/*
 * Validates and carries out requests to create payroll calculation tasks (hsas_calpayrolltask), to
 * add or delete calculation-list persons (hsas_calperson), and to batch-create tasks for
 * calculation or settlement. Each create flow runs in two phases on one instance. First, a check
 * method (checkCreateTaskParams or checkCreateTaskAndPersonParams) loads groups, scenes, periods
 * and salary files into instance maps, validates each request, and stores prepared objects per
 * unionId in paramDyObjMap and reusable task ids in existTaskIdMap. Second, the matching create
 * method processes only the requests that received prepared objects. Adding persons follows the
 * same order: checkPersonParams fills taskPersonCountMap and invalidFileIdMap and prunes each
 * request's file list, and addPerson then reads those results. New tasks are built by
 * fillCalTaskDy, and the actual person insertion is delegated to the hscs ICalPersonService
 * through SWCMServiceUtils.
 */
package kd.swc.hsas.business.calpayrolltask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.calpayrolltask.entity.AddPersonRequest;
import kd.swc.hsas.business.calpayrolltask.entity.AddPersonResult;
import kd.swc.hsas.business.calpayrolltask.entity.CreateAndCalResult;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskAddPersonRequest;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskAddPersonResult;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskRequest;
import kd.swc.hsas.business.calpayrolltask.entity.CreateTaskResult;
import kd.swc.hsas.business.calstep.CalStepHelper;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultMarkListHelper;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonLockEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.ObjectUtils;
import org.jetbrains.annotations.NotNull;

/**
 * All lookup state lives in plain HashMap instance fields that the check methods fill and the
 * create methods read. The check and create calls for one request batch must therefore go to the
 * same instance, and reusing an instance for a second batch carries over the entries that are
 * added to rather than replaced.
 */
public class TaskService {
    private static final Log logger = LogFactory.getLog(TaskService.class);

    /**
     * Prepared objects per request, keyed by unionId. The inner map uses the keys payrollgroup,
     * payrollgroupv, payrollscene, payrollscenev, callistviewv, period and calrulev, which
     * fillCalTaskDy and createTask read back. A unionId with no entry here is skipped by the
     * create methods.
     */
    private Map<String, Map<String, DynamicObject>> paramDyObjMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Salary file version rows grouped by boid. queryParamDyObjs replaces this map only when
     * salary file ids were requested and rows were found; checkSalaryFile copies each list before
     * pruning, so this map stays intact across requests.
     */
    private Map<Long, List<DynamicObject>> salaryFileMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Rows keyed by id. The check flows hold payroll group rows here. The batch flow replaces the
     * map with both group rows and group version rows, because it queries both kinds of id through
     * one id filter.
     */
    private Map<Long, DynamicObject> groupMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Scene rows keyed by id. queryParamDyObjs adds to this map without clearing it.
     * matchCalTaskAndQueryTaskParam replaces it with base and version scene rows.
     */
    private Map<Long, DynamicObject> sceneMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Period rows (hsbs_calperiod) keyed by id. checkValid looks them up, and fillCalTaskDy reads
     * their dates and period date.
     */
    private Map<Long, DynamicObject> periodMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Group id mapped to the scene ids listed in that group's payrollsceneentry. A group with no
     * entries gets no key.
     */
    private Map<Long, List<Long>> groupSceneMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Scene id mapped to the row ids of its periodtype.entryentity. A requested period id must
     * appear in this list, otherwise the request is rejected as a scene/period mismatch.
     */
    private Map<Long, List<Long>> scenePeriodMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Period types keyed by id. It is filled only for the periodtypeid values of the periods that
     * were found, and checkValid rejects a period whose type is absent.
     */
    private Map<Long, DynamicObject> periodTypeMap = Maps.newHashMapWithExpectedSize(16);
    // 期间最大核算次数Map，组+场景+期间+任务类型为key
    private Map<String, Integer> taskMaxCountMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * Resource project name passed to ResManager.loadKDString and MultiLangEnumBridge for every
     * message of this class.
     */
    private static final String SYSTEM_TYPE = "swc-hsas-business";
    /**
     * Compared both with request opType values and with task type values; tasks of type "1" need
     * an existing type "0" task.
     */
    private static final String OPTYPE_CAL = "1";
    /**
     * A task of this type is refused by checkCalTaskData when deleting persons.
     */
    private static final String OPTYPE_SETTLEMENT = "2";

    /**
     * Existing task ids to reuse instead of creating a new task. The two create flows key it by
     * unionId. The batch settlement flow keys it by group version @ scene version @ period, with @
     * calculation rule version appended when opType is "1". Because the two key shapes differ, the
     * flows do not see each other's entries.
     */
    private Map<String, Long> existTaskIdMap = Maps.newHashMapWithExpectedSize(16);

    /**
     * 校验创建任务参数
     *
     * @param params
     * @return
     */
    public Map<String, String> checkCreateTaskAndPersonParams(List<CreateTaskAddPersonRequest> params) {
        // Validates each CreateTaskAddPersonRequest in list order and returns unionId mapped to an
        // error message; requests absent from the result passed. Passing requests get their
        // prepared objects in paramDyObjMap, and checkTaskType may rename them. All rows are
        // loaded in one batch first, so later checks are map lookups. Checks run in this order:
        // unique code, parameter combination, required fields, validity, group/scene,
        // scene/period, task type and name, rule version, attendance range.
        Map<String, String> checkMsgMap = new HashMap<>(params.size());

        List<Long> payrollGrpIds = Lists.newArrayListWithCapacity(10);
        List<Long> payrollSceneIds = Lists.newArrayListWithCapacity(10);
        List<Long> periodIds = Lists.newArrayListWithCapacity(10);
        // Only ids greater than zero are collected. No salary file ids are collected here, so
        // queryParamDyObjs receives null and skips the salary file query.
        assembleParamsIds(params, payrollGrpIds, payrollSceneIds, periodIds);
        queryParamDyObjs(null, payrollGrpIds, payrollSceneIds, periodIds);
        List<String> existUniqueCodeList = new ArrayList<>(10);
        List<String> existTaskIdStrList = new ArrayList<>(10);
        List<String> existTaskNameList = new ArrayList<>(10);

        // A unionId and its parameter combination are recorded before the later checks run. A
        // second request repeating either is therefore rejected as a duplicate even when the first
        // request failed validation.
        for (CreateTaskAddPersonRequest param : params) {
            String uniqueCode = param.getUnionId();
            if (existUniqueCodeList.contains(uniqueCode)) {
                checkMsgMap.put(uniqueCode, ResManager.loadKDString("该组唯一编码参数重复。",
                        "TaskService_9", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            existUniqueCodeList.add(uniqueCode);
            Long payrollGroupId = param.getPayrollGroupId();
            Long payrollSceneId = param.getPayrollSceneId();
            Long periodId = param.getPeriodId();
            String taskType = param.getTaskType();
            // The key joins group, scene, period and task type with "-", for example 10-20-30-0.
            // Two requests differing only in task name or tracker count as duplicates.
            String taskParamStr = getTaskParamStr(payrollGroupId + "", payrollSceneId + "",
                    periodId + "", taskType);
            if (existTaskIdStrList.contains(taskParamStr)) {
                checkMsgMap.put(uniqueCode, ResManager.loadKDString("该组参数重复。",
                        "TaskService_10", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            existTaskIdStrList.add(taskParamStr);
            // 必填项校验
            boolean emptyCheck = checkMustInputParam(param);
            if (emptyCheck) {
                checkMsgMap.put(uniqueCode, ResManager.loadKDString("创建任务失败，必填字段为空。",
                        "TaskService_0", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 无效数据校验
            String validCheckMsg = checkValid(param.getPayrollGroupId(), param.getPayrollSceneId(), param.getPeriodId());
            if (SWCStringUtils.isNotEmpty(validCheckMsg)) {
                checkMsgMap.put(uniqueCode, validCheckMsg);
                continue;
            }
            // 满足数据有效性校验
            // 组与场景匹配
            List<Long> sceneIdList = groupSceneMap.get(payrollGroupId);
            if (sceneIdList == null || !sceneIdList.contains(param.getPayrollSceneId())) {
                checkMsgMap.put(uniqueCode, ResManager.loadKDString("薪资核算组与薪资核算场景不匹配。",
                        "TaskService_5", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 场景与期间匹配
            List<Long> periodIdList = scenePeriodMap.get(payrollSceneId);
            if (SWCListUtils.isEmpty(periodIdList) || !periodIdList.contains(periodId)) {
                checkMsgMap.put(uniqueCode, ResManager.loadKDString("薪资核算场景与薪资期间不匹配。",
                        "TaskService_12", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 核算任务名称校验
            String taskTypeCheckMsg = checkTaskType(param, existTaskNameList);
            if (SWCStringUtils.isNotEmpty(taskTypeCheckMsg)) {
                checkMsgMap.put(uniqueCode, taskTypeCheckMsg);
                continue;
            }
            // 核算规则、核算规则版本校验
            DynamicObject sceneDyObj = sceneMap.get(payrollSceneId);
            DynamicObject periodDyObj = periodMap.get(periodId);
            Date endDate = periodDyObj.getDate("enddate");
            // The rule version is chosen by the period end date. A missing version, or a first
            // entry whose id is 0, rejects the request before any version rows are queried.
            DynamicObject[] calRuleVArr = PayrollTaskHelper.queryCalRuleVersionArr(sceneDyObj.getLong("calrule.id"),
                    endDate);
            if (calRuleVArr.length == 0 || calRuleVArr[0].getLong("id") == 0) {
                checkMsgMap.put(param.getUnionId(), ResManager.loadKDString("任务创建失败。薪资核算场景未关联计算规则版本。",
                        "TaskService_6", SYSTEM_TYPE, new Object[0]));
                continue;
            } else {
                // 核算任务数据准备
                Map<String, DynamicObject> singleParamDyObjMap = Maps.newHashMapWithExpectedSize(16);
                // Loads the current version of the scene by boid. Its calrule, callistview,
                // periodtype, aftercal, isenableatt and islimitadd fields are later copied onto
                // the task by fillCalTaskDy.
                DynamicObject sceneVObj = queryDyVObjById(payrollSceneId, "hsas_payrollscene",
                        "id,callistview.id,periodtype.id,calrule.id,callistrule.id,aftercal, isenableatt, matchattperiod,islimitadd");
                // 薪资期间映射到考勤周期，是否可用上个期间和上上个期间
                // 校验是否可用，则查询考勤日期，以及同步考勤数据，可用时查询考勤同步状态及参数赋值
                if (sceneVObj.getBoolean("isenableatt")) {
                    PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                    DynamicObject attPeriodObj = payRollTaskService.getAttDateRange(sceneVObj,
                            periodDyObj, sceneVObj.getDynamicObject("periodtype"));
                    if (SWCObjectUtils.isEmpty(attPeriodObj)) {
                        checkMsgMap.put(param.getUnionId(), ResManager.loadKDString("任务创建失败。当前薪资期间无可用的“上个期间”或“上上个期间”。考勤起止日期生成失败。",
                                "TaskService_24", SYSTEM_TYPE, new Object[0]));
                        continue;
                    }
                }

                DynamicObject grpVObj = queryDyVObjById(payrollGroupId, "hsas_payrollgrp",
                        "id,name,org,country.id");
                // The rule version row's boid identifies the rule whose current version is stored
                // as calrulev. createTask then writes that version's id into the task.
                DynamicObject ruleVObj = queryDyVObjById(calRuleVArr[0].getLong("boid"), "hsas_calrule",
                        "id,name");
                long calListViewId = sceneVObj.getLong("callistview.id");
                DynamicObject calListViewVObj = queryDyObjById(calListViewId, "hsas_callistview",
                        "id,name");

                singleParamDyObjMap.put("payrollgroup", groupMap.get(payrollGroupId));
                singleParamDyObjMap.put("payrollgroupv", grpVObj);
                singleParamDyObjMap.put("payrollscene", sceneDyObj);
                singleParamDyObjMap.put("payrollscenev", sceneVObj);
                singleParamDyObjMap.put("callistviewv", calListViewVObj);
                singleParamDyObjMap.put("period", periodDyObj);
                singleParamDyObjMap.put("calrulev", ruleVObj);
                // Only passing requests reach this line, so the presence of a map in paramDyObjMap
                // is what later marks a request as creatable.
                paramDyObjMap.put(uniqueCode, singleParamDyObjMap);
            }
        }

        return checkMsgMap;
    }

    /**
     * Same validation chain as checkCreateTaskAndPersonParams, adapted to CreateTaskRequest. It
     * adds a salary file check, and its task type check decides which existing task to reuse and
     * may rewrite the request's salary file list. Results are keyed by unionId; passing requests
     * get prepared objects in paramDyObjMap.
     */
    public Map<String, String> checkCreateTaskParams(List<CreateTaskRequest> params) {
        Map<String, String> checkMsgMap = new HashMap<>(params.size());

        List<Long> salaryFileIds = Lists.newArrayListWithCapacity(10);
        List<Long> payrollGrpIds = Lists.newArrayListWithCapacity(10);
        List<Long> payrollSceneIds = Lists.newArrayListWithCapacity(10);
        List<Long> periodIds = Lists.newArrayListWithCapacity(10);
        assembleParamsIdList(params, salaryFileIds, payrollGrpIds, payrollSceneIds, periodIds);
        // Salary file ids from all requests are queried together, so salaryFileMap holds the rows
        // for every request. checkSalaryFile then filters those rows per request.
        queryParamDyObjs(salaryFileIds, payrollGrpIds, payrollSceneIds, periodIds);
        List<String> existUniqueCodeList = new ArrayList<>(10);
        List<String> existTaskIdStrList = new ArrayList<>(10);

        for (CreateTaskRequest param : params) {
            String uniqueCode = param.getUnionId();
            if (existUniqueCodeList.contains(uniqueCode)) {
                checkMsgMap.put(uniqueCode, ResManager.loadKDString("该组唯一编码参数重复。",
                        "TaskService_9", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            existUniqueCodeList.add(uniqueCode);
            Long payrollGroupId = param.getPayrollGroupId();
            Long payrollSceneId = param.getPayrollSceneId();
            Long periodId = param.getPeriodId();
            String taskType = param.getTaskType();
            String taskParamStr = getTaskParamStr(payrollGroupId + "", payrollSceneId + "",
                    periodId + "", taskType);
            if (existTaskIdStrList.contains(taskParamStr)) {
                checkMsgMap.put(uniqueCode, ResManager.loadKDString("该组参数重复。",
                        "TaskService_10", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            existTaskIdStrList.add(taskParamStr);
            // 必填项校验
            boolean emptyCheck = checkMustInputParam(param);
            if (emptyCheck) {
                checkMsgMap.put(uniqueCode, ResManager.loadKDString("创建任务失败，必填字段为空。",
                        "TaskService_0", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 无效数据校验
            String validCheckMsg = checkValid(param.getPayrollGroupId(), param.getPayrollSceneId(), param.getPeriodId());
            if (SWCStringUtils.isNotEmpty(validCheckMsg)) {
                checkMsgMap.put(uniqueCode, validCheckMsg);
                continue;
            }
            // 满足数据有效性校验
            // 组与场景匹配
            List<Long> sceneIdList = groupSceneMap.get(payrollGroupId);
            if (sceneIdList == null || !sceneIdList.contains(param.getPayrollSceneId())) {
                checkMsgMap.put(uniqueCode, ResManager.loadKDString("薪资核算组与薪资核算场景不匹配。",
                        "TaskService_5", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 场景与期间匹配
            List<Long> periodIdList = scenePeriodMap.get(payrollSceneId);
            if (SWCListUtils.isEmpty(periodIdList) || !periodIdList.contains(periodId)) {
                checkMsgMap.put(uniqueCode, ResManager.loadKDString("薪资核算场景与薪资期间不匹配。",
                        "TaskService_12", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 核算任务名称校验
            String taskTypeCheckMsg = checkTaskType(param);
            if (SWCStringUtils.isNotEmpty(taskTypeCheckMsg)) {
                checkMsgMap.put(uniqueCode, taskTypeCheckMsg);
                continue;
            }
            // 核算规则、核算规则版本校验
            DynamicObject sceneDyObj = sceneMap.get(payrollSceneId);
            DynamicObject periodDyObj = periodMap.get(periodId);
            Date endDate = periodDyObj.getDate("enddate");
            Date startDate = periodDyObj.getDate("startdate");
            DynamicObject[] calRuleVArr = PayrollTaskHelper.queryCalRuleVersionArr(sceneDyObj.getLong("calrule.id"),
                    endDate);
            if (calRuleVArr.length == 0 || calRuleVArr[0].getLong("id") == 0) {
                checkMsgMap.put(param.getUnionId(), ResManager.loadKDString("任务创建失败。薪资核算场景未关联计算规则版本。",
                        "TaskService_6", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 薪资档案校验
            String salaryFileCheckMsg = checkSalaryFile(param, startDate, endDate);
            if (SWCStringUtils.isNotEmpty(salaryFileCheckMsg)) {
                checkMsgMap.put(uniqueCode, salaryFileCheckMsg);
                continue;
            }

            // 核算任务数据准备
            Map<String, DynamicObject> singleParamDyObjMap = Maps.newHashMapWithExpectedSize(16);
            // The attendance check sits after the salary file check here, so a request may lose
            // salary file ids and still be rejected for its attendance range.
            DynamicObject sceneVObj = queryDyVObjById(payrollSceneId, "hsas_payrollscene",
                    "id,callistview.id,periodtype.id,calrule.id,callistrule.id,aftercal, isenableatt, matchattperiod,islimitadd");

            // 薪资期间映射到考勤周期，是否可用上个期间和上上个期间
            // 校验是否可用，则查询考勤日期，以及同步考勤数据，可用时查询考勤同步状态及参数赋值
            if (sceneVObj.getBoolean("isenableatt")) {
                PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                DynamicObject attPeriodObj = payRollTaskService.getAttDateRange(sceneVObj,
                        periodDyObj, sceneVObj.getDynamicObject("periodtype"));
                if (SWCObjectUtils.isEmpty(attPeriodObj)) {
                    checkMsgMap.put(param.getUnionId(), ResManager.loadKDString("任务创建失败。当前薪资期间无可用的“上个期间”或“上上个期间”。考勤起止日期生成失败。",
                            "TaskService_24", SYSTEM_TYPE, new Object[0]));
                    continue;
                }
            }

            DynamicObject grpVObj = queryDyVObjById(payrollGroupId, "hsas_payrollgrp",
                    "id,name,org,country.id");
            DynamicObject ruleVObj = queryDyVObjById(calRuleVArr[0].getLong("boid"), "hsas_calrule",
                    "id,name");
            long calListViewId = sceneVObj.getLong("callistview.id");
            DynamicObject calListViewVObj = queryDyObjById(calListViewId, "hsas_callistview",
                    "id,name");

            singleParamDyObjMap.put("payrollgroup", groupMap.get(payrollGroupId));
            singleParamDyObjMap.put("payrollgroupv", grpVObj);
            singleParamDyObjMap.put("payrollscene", sceneDyObj);
            singleParamDyObjMap.put("payrollscenev", sceneVObj);
            singleParamDyObjMap.put("callistviewv", calListViewVObj);
            singleParamDyObjMap.put("period", periodDyObj);
            singleParamDyObjMap.put("calrulev", ruleVObj);
            paramDyObjMap.put(uniqueCode, singleParamDyObjMap);
        }

        return checkMsgMap;
    }

    /**
     * Keeps only salary file ids that have at least one version row of the request's payroll group
     * whose bsed to bsled range overlaps the period. Non-matching ids are removed from the
     * request's own list through its iterator. An error is returned only when no id survives.
     */
    private String checkSalaryFile(CreateTaskRequest param, Date startDate, Date endDate) {
        List<Long> salaryFileIdList = param.getSalaryFileIdList();
        Iterator<Long> iterator = salaryFileIdList.iterator();
        // The lists are copied one level deep because the removals below would otherwise delete
        // rows from the shared salaryFileMap and affect later requests.
        Map<Long, List<DynamicObject>> salaryFileMapTemp = new HashMap<>(salaryFileMap.size());

        for (Map.Entry<Long, List<DynamicObject>> entry : salaryFileMap.entrySet()) {
            List<DynamicObject> tempList = new ArrayList<>(10);
            tempList.addAll(entry.getValue());
            salaryFileMapTemp.put(entry.getKey(), tempList);
        }

        while (iterator.hasNext()) {
            Long salaryFileId = iterator.next();
            // An id with no rows was not returned by queryParamDyObjs, so it did not meet that
            // query's status, payment and version filters.
            List<DynamicObject> salaryFileObjs = salaryFileMapTemp.get(salaryFileId);
            // 无满足条件的薪资档案
            if (SWCListUtils.isEmpty(salaryFileObjs)) {
                iterator.remove();
                continue;
            }
            // 非本系统数据删除
            Iterator<DynamicObject> fileIterator = salaryFileObjs.iterator();
            while (fileIterator.hasNext()) {
                DynamicObject salaryFileObj = fileIterator.next();
                long tempGrpId = salaryFileObj.getLong("payrollgroup.id");
                Date bsed = salaryFileObj.getDate("bsed");
                Date bsled = salaryFileObj.getDate("bsled");
                // 时间与组匹配，不在范围内
                if ((param.getPayrollGroupId() - tempGrpId != 0)
                        || bsed.after(endDate) || bsled.before(startDate)) {
                    // Example with a period of 1 to 31 January: a row with bsed 1 February lies
                    // after endDate and is dropped. A row with bsled 15 January overlaps and is
                    // kept, provided its payrollgroup.id equals the request's group.
                    fileIterator.remove();
                }
            }
            // 无满足条件的薪资档案
            if (salaryFileObjs.size() == 0) {
                // The id is removed only when none of its version rows survived the group and date
                // filter.
                iterator.remove();
            }
        }
        // Empty only when every requested id was removed, because checkMustInputParam has already
        // rejected an empty list.
        if (salaryFileIdList.size() == 0) {
            return ResManager.loadKDString("薪资档案与薪资核算组不匹配，或者薪资档案生失效日期与期间无交集。",
                    "TaskService_8", SYSTEM_TYPE, new Object[0]);
        }
        return "";
    }

    /**
     * Accepts only task type "1" or "0". When repeat is false and a visible task with the same
     * group, scene, period and type exists, it returns an error listing every such task id.
     * Otherwise it picks a name, taking the default group-scene-period name when none was given,
     * and checkAndSetTaskName makes that name unique.
     */
    private String checkTaskType(CreateTaskAddPersonRequest param, List<String> existTaskNameList) {
        String msg = "";
        String taskType = param.getTaskType();
        if (!SWCStringUtils.equals(OPTYPE_CAL, taskType)
                && !SWCStringUtils.equals("0", taskType)) {
            return ResManager.loadKDString("入参字段“任务类型”值非法。",
                    "TaskService_11", SYSTEM_TYPE, new Object[0]);
        }
        // 是否允许重复创建
        Boolean repeat = param.getRepeat();
        // The Boolean is unboxed here; checkMustInputParam has already rejected a null repeat.
        if (!repeat) {
            String uniqueCode = param.getUnionId();
            // 查询同组、场景、期间下完全相同的核算任务
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
            QFilter filter = new QFilter("payrollgroup.id", "=", param.getPayrollGroupId());
            filter.and("payrollscene.id", "=", param.getPayrollSceneId());
            filter.and("period.id", "=", param.getPeriodId());
            filter.and("tasktype", "=", param.getTaskType());
            filter.and("hide", "!=", true); // 过滤隐藏
            DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id", new QFilter[]{filter});
            // 存在相同任务时返回已有任务ID
            if (!SWCListUtils.isEmpty(taskObjs)) {
                // Only the first matching task id is stored, while the message lists all of them
                // joined with commas.
                existTaskIdMap.put(uniqueCode, taskObjs.get(0).getLong("id"));
                StringJoiner joiner = new StringJoiner(",");
                for (DynamicObject taskObj : taskObjs) {
                    joiner.add(taskObj.getLong("id") + "");
                }
                return ResManager.loadKDString("已存在相同薪资核算组、薪资核算场景、期间、任务类型的核算任务，任务ID：{0}。",
                        "TaskService_15", SYSTEM_TYPE, new Object[]{joiner.toString()});
            }
        }
        // 校验任务名称
        String taskName = param.getTaskName();
        // The default name is built from group, scene and period names and cut to 96 characters,
        // which leaves room for a "-nnn" suffix within the limit of 100 applied below.
        if (SWCStringUtils.isEmpty(taskName)) {
            taskName = getCalPayRollTaskDefaultName(groupMap.get(param.getPayrollGroupId()).getString("name"),
                    sceneMap.get(param.getPayrollSceneId()).getString("name"),
                    periodMap.get(param.getPeriodId()).getString("name"),
                    "");
        }
        // The chosen name is written into the request by checkAndSetTaskName, and fillCalTaskDy
        // later uses it as the task name.
        checkAndSetTaskName(taskName, param, existTaskNameList, false);
        return msg;
    }

    /**
     * 校验重复任务名称，如果重复，重新设置任务名称
     *
     * @param taskName
     * @param param
     * @param inner:true-内部调用
     */
    private void checkAndSetTaskName(String taskName, CreateTaskAddPersonRequest param, List<String> existTaskNameList, boolean inner) {
        // Makes taskName unique against both the names already used in this batch
        // (existTaskNameList) and the names stored in hsas_calpayrolltask. On a clash it appends
        // or replaces a three-digit suffix and calls itself with inner true until a free name is
        // found. The name is cut to 100 characters first.
        if (taskName.length() > 100) {
            taskName = taskName.substring(0, 100);
        }
        int index = 0;
        // Batch clash: the list is sorted and its last (lexically largest) name supplies the next
        // number. If that name ends in "-" plus three digits the number is incremented, otherwise
        // numbering starts at 1.
        if (existTaskNameList.contains(taskName)) {
            Collections.sort(existTaskNameList);
            String tempTaskName = existTaskNameList.get(existTaskNameList.size() - 1);
            boolean isLastThreeDigits = tempTaskName.matches(".*\\d{3}$");
            String[] split = tempTaskName.split("-");
            // Example: the largest name "G-S-P-002" matches the three-digit pattern and its last
            // dash-separated part is "002", so index becomes 3. A largest name "G-S-P" gives index
            // 1.
            if (isLastThreeDigits && split.length > 1 && split[split.length - 1].length() == 3) {
                index = Integer.parseInt(split[split.length - 1]) + 1;
            } else {
                index = 1;
            }
        } else {
            // Recorded before the database query, so even a name that turns out to be free counts
            // as taken for the rest of the batch.
            existTaskNameList.add(taskName);
            // 查询相似名称的所有记录，按名称倒序排序，第一条即为序号最大的名称
            QFilter nameFilter = new QFilter("name", "like", taskName + "%");
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
            // The like filter also matches longer names sharing the prefix. Sorting by name
            // descending puts the lexically largest match first, and that match supplies the next
            // number.
            DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id,name", new QFilter[]{nameFilter}, "name desc");
            // 是否为空
            if (SWCListUtils.isEmpty(taskObjs)) {
                param.setTaskName(taskName);
                return;
            } else {
                List<String> taskNameList = taskObjs.stream().map(single -> single.getString("name")).collect(Collectors.toList());
                // A prefix match alone is not a clash. The exact name must be among the results,
                // otherwise the name is accepted as it is.
                if (taskNameList.contains(taskName)) {
                    String maxName = taskNameList.get(0);
                    boolean isLastThreeDigits = maxName.matches(".*\\d{3}$");
                    String[] split = maxName.split("-");
                    if (isLastThreeDigits && split.length > 1 && split[split.length - 1].length() == 3) {
                        index = Integer.parseInt(split[split.length - 1]) + 1;
                    } else {
                        index = 1;
                    }
                } else {
                    param.setTaskName(taskName);
                    return;
                }
            }
        }
        // A retried name always moves past its own number.
        if (inner) {
            String currentSuffix = taskName.substring(taskName.lastIndexOf('-') + 1);
            index = Math.max(index, Integer.parseInt(currentSuffix) + 1);
        }
        // Example: index 3 formats as "003". With inner false, "G-S-P" becomes "G-S-P-003". With
        // inner true, "G-S-P-003" has its last "-" part replaced, becoming "G-S-P-004" when index
        // is 4.
        String indexStr = String.format(Locale.ROOT, "%03d", index);
        // 名称截取到96位，拼接序号后总长度不超过100
        if (taskName.length() > 96) {
            // Cutting to 96 characters keeps name, dash and three digits within 100 characters.
            taskName = taskName.substring(0, 96);
        }
        if (inner) {
            taskName = taskName.substring(0, taskName.lastIndexOf('-')) + "-" + indexStr;
        } else {
            taskName = taskName + "-" + indexStr;
        }
        param.setTaskName(taskName);
        // The recursive call checks the suffixed name again. It stops only when the name is
        // neither in the batch list nor stored in the database.
        checkAndSetTaskName(taskName, param, existTaskNameList, true);
    }

    /**
     * 校验任务类型逻辑
     *
     * @param param
     * @return
     */
    private String checkTaskType(CreateTaskRequest param) {
        // Decides, for a CreateTaskRequest, whether an existing task of the same group, scene and
        // period is reused (recorded in existTaskIdMap) or a new one is created. For type "1" it
        // also requires a regular type "0" task and may narrow the salary file list. A non-empty
        // return is an error. Finally, a given name that already exists is replaced by the default
        // name.
        String msg = "";
        String taskType = param.getTaskType();
        if (!SWCStringUtils.equals(OPTYPE_CAL, taskType)
                && !SWCStringUtils.equals("0", taskType)) {
            return ResManager.loadKDString("入参字段“任务类型”值非法。",
                    "TaskService_11", SYSTEM_TYPE, new Object[0]);
        }
        String uniqueCode = param.getUnionId();
        // 查询同组、场景、期间下的核算任务
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("payrollgroup.id", "=", param.getPayrollGroupId());
        filter.and("payrollscene.id", "=", param.getPayrollSceneId());
        filter.and("period.id", "=", param.getPeriodId());
        // Hidden and visible tasks of every type are fetched together and then sorted into the
        // lists below by tasktype and hide.
        DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id,tasktype,hide", new QFilter[]{filter});
        // 不存在于其中，直接新增
        if (SWCListUtils.isEmpty(taskObjs)) {
            // With no task at all for the combination, type "0" passes and a new task is created.
            // Type "1" fails, because it depends on an existing regular task.
            if (SWCStringUtils.equals(OPTYPE_CAL, taskType)) {
                msg = ResManager.loadKDString("任务创建失败。无法找到“薪资核算组”、“薪资核算场景”和“期间”对应的常规任务。",
                        "TaskService_7", SYSTEM_TYPE, new Object[0]);
            }
        } else {
            // existCommonObjs holds every type "0" task. existHideCommonObjs holds the type "0"
            // tasks whose hide flag equals the request's hide. existAddObjs holds the hidden type
            // "1" tasks.
            List<DynamicObject> existCommonObjs = new ArrayList<>(10);
            List<DynamicObject> existHideCommonObjs = new ArrayList<>(10);
            List<DynamicObject> existAddObjs = new ArrayList<>(10);
            Boolean paramHide = param.getHide();
            for (DynamicObject taskObj : taskObjs) {
                boolean hide = taskObj.getBoolean("hide");
                String type = taskObj.getString("tasktype");
                if (SWCStringUtils.equals("0", type)) {
                    existCommonObjs.add(taskObj);
                    // Boolean.compare returns 0 only when both flags are equal, so with hide true
                    // this list keeps only hidden regular tasks.
                    if (Boolean.compare(hide, paramHide) == 0) {
                        existHideCommonObjs.add(taskObj);
                    }
                } else if (SWCStringUtils.equals(OPTYPE_CAL, type) && hide) {
                    existAddObjs.add(taskObj);
                }
            }
            List<Long> salaryFileIdList = param.getSalaryFileIdList();
            // 常规任务ID集合
            List<Long> existTaskIdList = existCommonObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
            existTaskIdList.addAll(existHideCommonObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList()));
            // 查询核算名单对应的条目
            helper = new SWCDataServiceHelper("hsas_calperson");
            // Finds calculation persons of the requested salary files that already sit in a
            // regular task. These rows decide reuse for type "0" and the allowed files for type
            // "1".
            QFilter personFilter = new QFilter("caltask.id", "in", existTaskIdList);
            personFilter.and("salaryfile.id", "in", salaryFileIdList);
            DynamicObjectCollection personObjs = helper.queryOriginalCollection("salaryfile.id,caltask.id," +
                    "caltask.hide", new QFilter[]{personFilter});
            if (SWCStringUtils.equals("0", taskType)) {
                if (paramHide) {
                    // A hidden type "0" request reuses the task of the first person found in a
                    // hidden task. If none of the requested files is in a hidden task, a new
                    // hidden task is created.
                    if (!SWCListUtils.isEmpty(existHideCommonObjs) && !SWCListUtils.isEmpty(personObjs)) {
                        List<DynamicObject> existHideTasks = personObjs.stream().filter(val -> val.getBoolean("caltask.hide")).collect(Collectors.toList());
                        if (!SWCListUtils.isEmpty(existHideTasks)) {
                            List<Long> existTaskIds = existHideTasks.stream().map(single -> single.getLong("caltask.id")).collect(Collectors.toList());
                            existTaskIdMap.put(uniqueCode, existTaskIds.get(0));
                        }
                    }
                } else {
                    // A visible type "0" request reuses the task of the first person found in any
                    // regular task, hidden or not.
                    if (!SWCListUtils.isEmpty(existCommonObjs) && !SWCListUtils.isEmpty(personObjs)) {
                        List<Long> existTaskIds = personObjs.stream().map(single -> single.getLong("caltask.id")).collect(Collectors.toList());
                        existTaskIdMap.put(uniqueCode, existTaskIds.get(0));
                    }
                }
            } else {
                // A type "1" request needs at least one regular task for the combination.
                // Otherwise the error is returned and no task is created.
                if (SWCListUtils.isEmpty(existCommonObjs)) {
                    msg = ResManager.loadKDString("任务创建失败。无法找到“薪资核算组”、“薪资核算场景”和“期间”对应的常规任务。",
                            "TaskService_7", SYSTEM_TYPE, new Object[0]);
                } else {
                    // An existing hidden type "1" task is reused, whichever files are requested.
                    if (!SWCListUtils.isEmpty(existAddObjs)) {
                        existTaskIdMap.put(uniqueCode, existAddObjs.get(0).getLong("id"));
                    }
                    // 控制档案重复添加
                    if (SWCListUtils.isEmpty(personObjs)) {
                        // No requested file is in any regular task. This is an error only when the
                        // scene's current version has islimitadd set; otherwise the original file
                        // list is kept.
                        DynamicObject sceneVObj = queryDyVObjById(param.getPayrollSceneId(), "hsas_payrollscene",
                                "id,islimitadd");
                        boolean isLimitAdd = sceneVObj.getBoolean("islimitadd");
                        if (isLimitAdd) {
                            msg = ResManager.loadKDString("任务创建失败。档案不存在于常规任务中。", "TaskService_13", SYSTEM_TYPE, new Object[0]);
                        }
                    } else {
                        // The request's files are replaced by the salary file ids of the matching
                        // person rows, so only files already in a regular task are added.
                        List<Long> validSalaryFielIdList = personObjs.stream().map(single -> single.getLong("salaryfile.id")).collect(Collectors.toList());
                        param.setSalaryFileIdList(validSalaryFielIdList);
                    }
                }
            }
        }
        // 校验任务名称
        String taskName = param.getTaskName();
        // Unlike the other flow, a clashing name is not suffixed. It is replaced by the default
        // group-scene-period name, which is not checked for uniqueness again.
        if (SWCStringUtils.isNotEmpty(taskName)) {
            helper = new SWCDataServiceHelper("hsas_calpayrolltask");
            QFilter nameFilter = new QFilter("name", "=", taskName);
            boolean exists = helper.isExists(new QFilter[]{nameFilter});
            if (exists) {
                String defaultName = getCalPayRollTaskDefaultName(groupMap.get(param.getPayrollGroupId()),
                        sceneMap.get(param.getPayrollSceneId()),
                        periodMap.get(param.getPeriodId()));
                param.setTaskName(defaultName);
            }
        }

        return msg;
    }

    /**
     * 使用boid+entity查询当前版本的单个对象
     *
     * @param objVid
     * @param entity
     * @param queryProperty
     * @return
     */
    private DynamicObject queryDyVObjById(Long objVid, String entity, String queryProperty) {
        // Returns the single row whose boid equals the given id, restricted to datastatus "1" and
        // the history-version filter added by BaseDataHisHelper. Callers use it to fetch the
        // current version of a group, scene or rule.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        QFilter filterId = new QFilter("boid", "=", objVid);
        QFilter validFilter = new QFilter("datastatus", "=", "1");
        BaseDataHisHelper.addHisVerFilter(validFilter);
        return helper.queryOne(queryProperty, new QFilter[]{filterId, validFilter});
    }

    /**
     * 获取byid
     *
     * @param objId
     * @param entity
     * @param queryProperty
     * @return
     */
    private DynamicObject queryDyObjById(Long objId, String entity, String queryProperty) {
        // Plain lookup by primary id with no status or version filter; used for the calculation
        // list view.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        QFilter filterId = new QFilter("id", "=", objId);
        return helper.queryOne(queryProperty, new QFilter[]{filterId});
    }

    /**
     * 数据有效性校验
     *
     * @param payrollGroupId
     * @param payrollSceneId
     * @param periodId
     * @return
     */
    private String checkValid(Long payrollGroupId, Long payrollSceneId, Long periodId) {
        // The maps hold only rows that passed queryParamDyObjs' status "C" and enable "1" filter.
        // A missing entry therefore means the id was not found under that filter, and the first
        // missing object decides the message.
        if (groupMap.get(payrollGroupId) == null) {
            return ResManager.loadKDString("薪资核算组不为已审核或不可用。",
                    "TaskService_2", SYSTEM_TYPE, new Object[0]);
        }
        if (sceneMap.get(payrollSceneId) == null) {
            return ResManager.loadKDString("薪资核算场景不为已审核或不可用。",
                    "TaskService_3", SYSTEM_TYPE, new Object[0]);
        }
        DynamicObject periodObj = periodMap.get(periodId);
        if (periodObj == null) {
            return ResManager.loadKDString("薪资期间不为已审核或不可用。",
                    "TaskService_4", SYSTEM_TYPE, new Object[0]);
        }
        // The period type is looked up through the period's periodtypeid, so this check only runs
        // after the period itself was found.
        long periodTypeId = periodObj.getLong("periodtypeid");
        DynamicObject periodTypeObj = periodTypeMap.get(periodTypeId);
        if (periodTypeObj == null) {
            return ResManager.loadKDString("薪资期间类型不为已审核或不可用。",
                    "TaskService_14", SYSTEM_TYPE, new Object[0]);
        }
        return "";
    }

    /**
     * Loads every object the checks need in one query per entity and fills the instance maps. The
     * same status "C", enable "1" filter is applied to salary files, groups, scenes, periods and
     * period types. groupMap, periodMap, periodTypeMap and salaryFileMap are replaced when rows
     * are found, while sceneMap, groupSceneMap and scenePeriodMap are only added to.
     */
    private void queryParamDyObjs(List<Long> salaryFileIdList, List<Long> payrollGrpIdList, List<Long> payrollSceneIdList, List<Long> periodIdList) {
        QFilter validFilter = new QFilter("status", "=", "C");
        validFilter.and("enable", "=", "1");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // The salary file query is skipped for a null or empty list, which is how the auto-add
        // flow, passing null, avoids it.
        if (!SWCListUtils.isEmpty(salaryFileIdList)) {
            // 薪资档案查询
            QFilter salaryFileFilter = new QFilter("boid", "in", salaryFileIdList);
            salaryFileFilter.and("paystatus", "=", "1");
            salaryFileFilter.and("salaryfile.status", "!=", "E");
            BaseDataHisHelper.addHisVerFilter(salaryFileFilter);
            salaryFileFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
            DynamicObjectCollection salaryFileObjs = helper.queryOriginalCollection("id,boid," +
                            "payrollgroup.id,bsed,bsled",
                    new QFilter[]{validFilter, salaryFileFilter});
            if (!SWCListUtils.isEmpty(salaryFileObjs)) {
                // Grouping by boid keeps every matching version row of a file, so checkSalaryFile
                // can test each version's group and date range.
                salaryFileMap = salaryFileObjs.stream().collect(Collectors.groupingBy(file -> file.getLong("boid")));
            }
        }

        // 薪资核算组查询
        helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter grpFilter = new QFilter("id", "in", payrollGrpIdList);
        DynamicObject[] grpDyObjs = helper.query(
                "id,name,bsed,bsled,payrollsceneentry.payrollscene",
                new QFilter[]{validFilter, grpFilter});
        if (grpDyObjs != null && grpDyObjs.length > 0) {
            // toMap would throw on a duplicate id; the query selects by id, so each key appears
            // once.
            groupMap = Arrays.stream(grpDyObjs).collect(Collectors.toMap(grp -> grp.getLong("id"), Function.identity()));
            for (DynamicObject grpDyObj : grpDyObjs) {
                long groupId = grpDyObj.getLong("id");
                DynamicObjectCollection groupSceneObjs = grpDyObj.getDynamicObjectCollection("payrollsceneentry");
                if (!SWCListUtils.isEmpty(groupSceneObjs)) {
                    // These are the scene ids listed on the group's scene entries, which the
                    // group/scene match check reads.
                    List<Long> sceneIdList = groupSceneObjs.stream().map(single -> single.getLong("payrollscene.id")).collect(Collectors.toList());
                    groupSceneMap.put(groupId, sceneIdList);
                }
            }
        }

        // 薪资核算场景查询
        helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter sceneFilter = new QFilter("id", "in", payrollSceneIdList);
        DynamicObject[] sceneDyObjs = helper.query(
                "id,name,calrule,periodtype.entryentity",
                new QFilter[]{validFilter, sceneFilter});
        if (sceneDyObjs != null && sceneDyObjs.length > 0) {
            for (DynamicObject sceneDyObj : sceneDyObjs) {
                long sceneId = sceneDyObj.getLong("id");
                sceneMap.put(sceneId, sceneDyObj);
                DynamicObjectCollection periodObjs = sceneDyObj.getDynamicObjectCollection("periodtype.entryentity");
                if (!SWCListUtils.isEmpty(periodObjs)) {
                    // Stores the ids of the scene's period type entry rows; the scene/period check
                    // compares the requested period id against them.
                    scenePeriodMap.put(sceneId, periodObjs.stream()
                            .map(single -> single.getLong("id")).collect(Collectors.toList()));
                }
            }
        }

        // 期间查询
        helper = new SWCDataServiceHelper("hsbs_calperiod");
        QFilter periodFilter = new QFilter("id", "in", periodIdList);
        DynamicObjectCollection periodDyObjs = helper.queryOriginalCollection(
                "id,name,periodcalfrequency.id,startdate,enddate,ratedate,paydate," +
                        "perioddate,periodtypeid", new QFilter[]{validFilter, periodFilter});
        if (!SWCListUtils.isEmpty(periodDyObjs)) {
            // The period type query below runs only when periods were found, so periodTypeMap
            // keeps its previous content when none were.
            periodMap = periodDyObjs.stream().collect(Collectors.
                    toMap(period -> period.getLong("id"), Function.identity()));
            Set<Long> peroidTypeIdSet = periodDyObjs.stream().
                    map(single -> single.getLong("periodtypeid")).collect(Collectors.toSet());
            // 期间类型查询
            helper = new SWCDataServiceHelper("hsbs_calperiodtype");
            QFilter typeIdFilter = new QFilter("id", "in", peroidTypeIdSet);
            DynamicObjectCollection periodTypeDyObjs = helper.queryOriginalCollection(
                    "id,name", new QFilter[]{validFilter, typeIdFilter});
            if (!SWCListUtils.isEmpty(periodTypeDyObjs)) {
                periodTypeMap = periodTypeDyObjs.stream().collect(Collectors.toMap(single -> single.getLong("id"), Function.identity()));
            }
        }
    }

    /**
     * 组装查询对象ID集合
     *
     * @param params
     * @param payrollGrpIdList
     * @param payrollSceneIdList
     * @param periodIdList
     */
    private void assembleParamsIdList(List<CreateTaskRequest> params,
                                      List<Long> salaryFileIdList, List<Long> payrollGrpIdList,
                                      List<Long> payrollSceneIdList, List<Long> periodIdList) {
        // Collects ids for the batch queries. Null or non-positive group, scene and period ids are
        // left out, and they later fail checkMustInputParam or checkValid.
        for (CreateTaskRequest param : params) {
            List<Long> fileIdList = param.getSalaryFileIdList();
            Long grpId = param.getPayrollGroupId();
            Long sceneId = param.getPayrollSceneId();
            Long periodId = param.getPeriodId();
            if (!SWCListUtils.isEmpty(fileIdList)) {
                salaryFileIdList.addAll(fileIdList);
            }
            if (grpId != null && grpId > 0) {
                payrollGrpIdList.add(grpId);
            }
            if (sceneId != null && sceneId > 0) {
                payrollSceneIdList.add(sceneId);
            }
            if (periodId != null && periodId > 0) {
                periodIdList.add(periodId);
            }
        }
    }

    /**
     * 组装查询对象ID集合
     *
     * @param params
     * @param payrollGrpIdList
     * @param payrollSceneIdList
     * @param periodIdList
     */
    private void assembleParamsIds(List<CreateTaskAddPersonRequest> params,
                                   List<Long> payrollGrpIdList,
                                   List<Long> payrollSceneIdList, List<Long> periodIdList) {
        // Same collection as assembleParamsIdList without salary files; duplicate ids are kept and
        // simply repeat in the in filters.
        for (CreateTaskAddPersonRequest param : params) {
            Long grpId = param.getPayrollGroupId();
            Long sceneId = param.getPayrollSceneId();
            Long periodId = param.getPeriodId();
            if (grpId != null && grpId > 0) {
                payrollGrpIdList.add(grpId);
            }
            if (sceneId != null && sceneId > 0) {
                payrollSceneIdList.add(sceneId);
            }
            if (periodId != null && periodId > 0) {
                periodIdList.add(periodId);
            }
        }
    }

    /**
     * 校验必填项
     *
     * @param param
     * @return
     */
    private boolean checkMustInputParam(CreateTaskRequest param) {
        // Returns true when any required value is missing. Null group, scene and period ids are
        // replaced with 0 so that a single comparison covers both null and zero. An empty salary
        // file list also counts as missing.
        String taskType = param.getTaskType();
        String uniqueCode = param.getUnionId();
        Long payrollGroupId = (Long) ObjectUtils.defaultIfNull(param.getPayrollGroupId(), 0L);
        Long payrollSceneId = (Long) ObjectUtils.defaultIfNull(param.getPayrollSceneId(), 0L);
        List<Long> salaryFileIdList = param.getSalaryFileIdList();
        Long periodId = (Long) ObjectUtils.defaultIfNull(param.getPeriodId(), 0L);
        Boolean hide = param.getHide();
        // hide is required here because later code unboxes it in checkTaskType and
        // createTaskAndAddPerson.
        return hide == null
                || SWCStringUtils.isEmpty(uniqueCode)
                || SWCStringUtils.isEmpty(taskType)
                || payrollGroupId == 0L
                || payrollSceneId == 0L
                || periodId == 0L
                || SWCListUtils.isEmpty(salaryFileIdList);
    }

    /**
     * 校验必填项
     *
     * @param param
     * @return
     */
    private boolean checkMustInputParam(CreateTaskAddPersonRequest param) {
        // Required fields for the auto-add flow are the same ids plus autoAddPerson and repeat,
        // both of which are unboxed later. Salary files are not needed, because persons are added
        // automatically.
        String taskType = param.getTaskType();
        String uniqueCode = param.getUnionId();
        Long payrollGroupId = (Long) ObjectUtils.defaultIfNull(param.getPayrollGroupId(), 0L);
        Long payrollSceneId = (Long) ObjectUtils.defaultIfNull(param.getPayrollSceneId(), 0L);
        Long periodId = (Long) ObjectUtils.defaultIfNull(param.getPeriodId(), 0L);
        Boolean autoAddPerson = param.getAutoAddPerson();
        Boolean repeat = param.getRepeat();
        return autoAddPerson == null
                || SWCStringUtils.isEmpty(uniqueCode)
                || SWCStringUtils.isEmpty(taskType)
                || payrollGroupId == 0L
                || payrollSceneId == 0L
                || periodId == 0L
                || repeat == null;
    }

    /**
     * 创建核算任务
     */
    public List<CreateTaskResult> createTaskAndAddPerson(List<CreateTaskRequest> params) {
        // Second phase for CreateTaskRequest. It must run after checkCreateTaskParams on the same
        // instance, since it reads paramDyObjMap and existTaskIdMap. Each request either reuses a
        // recorded task or creates a new hidden task. Its pruned salary files are then added
        // through the hscs service and the task's person count is refreshed. Failed requests get
        // no result entry.
        List<CreateTaskResult> resultList = new ArrayList<>(params.size());
        logger.info("existTaskIdMap:{}", existTaskIdMap.toString());
        for (CreateTaskRequest param : params) {
            String uniqueCode = param.getUnionId();
            // A request that failed checkCreateTaskParams has no prepared objects and is skipped,
            // so the result list can be shorter than params.
            Map<String, DynamicObject> paramObjsMap = paramDyObjMap.get(uniqueCode);
            if (paramObjsMap == null || paramObjsMap.size() == 0) {
                logger.info("paramObjsMap is null,unionId:{},paramDyObjMap.keyset:{}", uniqueCode, paramDyObjMap.keySet());
                continue;
            }
            Long existTaskId = existTaskIdMap.get(uniqueCode);
            CreateTaskResult ret = new CreateTaskResult(uniqueCode);
            // 核算任务生成与保存
            Long taskId;
            // A task recorded by checkTaskType is reused without checking its name or state again.
            if (existTaskId != null) {
                taskId = existTaskId;
            } else {
                // Every task created by this flow is saved with hide TRUE, whatever the request's
                // hide flag says.
                taskId = createTask(param.getUnionId(), param.getTaskType(),
                        param.getTaskName(), param.getTracker(), Boolean.TRUE);
                logger.info("createTask finish taskId:{}", taskId);
            }
            ret.setTaskId(taskId);
            // createTask returns 0 only when prepared objects are missing. In that case no persons
            // are added and the result carries an empty list.
            if (taskId == 0L) {
                ret.setPersonIdList(new ArrayList<>(0));
            } else {
                Boolean updateExistPerson = param.getUpdateExistPerson() == null ? Boolean.FALSE : param.getUpdateExistPerson();
                Boolean excAdd = param.getExcAdd() == null ? Boolean.FALSE : param.getExcAdd();
                //隐藏常规更新一致
                Boolean updatePerson = param.getHide() && updateExistPerson;
                List<Long> personIdList = addCalPerson(param.getSalaryFileIdList(),
                        taskId, updatePerson, excAdd);
                logger.info("addCalPerson personIdList:{}", personIdList);
                ret.setPersonIdList(personIdList);
                // Run after adding persons so the stored person count reflects the new list.
                PayrollTaskHelper.updateCalpayrollTaskPersonCount(taskId);
            }
            resultList.add(ret);
        }
        return resultList;
    }

    /**
     * 创建核算任务
     */
    public List<CreateTaskAddPersonResult> createTaskAndAddPersonAuto(List<CreateTaskAddPersonRequest> params) {
        // Second phase for CreateTaskAddPersonRequest, run after checkCreateTaskAndPersonParams. A
        // recorded task is reused only when repeat is false; otherwise a visible task is created.
        // Successful tasks optionally get persons added by PayRollTaskService.autoAddCalPerson,
        // and an operation log entry is written for each task.
        List<CreateTaskAddPersonResult> resultList = new ArrayList<>(params.size());
        logger.info("existTaskIdMap:{}", existTaskIdMap.toString());
        for (CreateTaskAddPersonRequest param : params) {
            String unionId = param.getUnionId();
            Map<String, DynamicObject> paramObjsMap = paramDyObjMap.get(unionId);
            if (paramObjsMap == null || paramObjsMap.size() == 0) {
                logger.info("paramObjsMap is null,unionId:{},paramDyObjMap.keyset:{}", unionId, paramDyObjMap.keySet());
                continue;
            }
            Long existTaskId = existTaskIdMap.get(unionId);
            CreateTaskAddPersonResult ret = new CreateTaskAddPersonResult(unionId);
            // 核算任务生成与保存
            Long taskId;
            if (!param.getRepeat() && existTaskId != null) {
                taskId = existTaskId;
            } else {
                taskId = createTask(param.getUnionId(), param.getTaskType(),
                        param.getTaskName(), param.getTracker(), Boolean.FALSE);
            }
            logger.info("createTask finish taskId:{}", taskId);
            // Only tasks with an id above 0 get a message and a log entry. A result with id 0 is
            // still added to the list.
            ret.setTaskId(taskId);
            // success
            if (taskId > 0) {
                // 异步添加名单任务
                MultiLangEnumBridge opDescBridge;
                if (param.getAutoAddPerson()) {
                    // 写入返回结果
                    PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
                    // A non-empty return from autoAddCalPerson is taken as an error message, and
                    // the log description becomes the save-failed text; the task itself stays
                    // saved.
                    String errorCode = payRollTaskService.autoAddCalPerson(taskId);
                    if (SWCStringUtils.isNotEmpty(errorCode)) {
                        ret.setMessage(errorCode);
                        opDescBridge = new MultiLangEnumBridge("保存失败。", "TaskService_23", SYSTEM_TYPE);
                    } else {
                        opDescBridge = new MultiLangEnumBridge("保存成功。", "TaskService_22", SYSTEM_TYPE);
                        ret.setMessage(String.format(Locale.ROOT, ResManager
                                .loadKDString("任务创建成功，核算人员添加中，任务ID：%s。", "TaskService_18", SYSTEM_TYPE, new Object[0]), taskId));
                    }
                } else {
                    opDescBridge = new MultiLangEnumBridge("保存成功。", "TaskService_22", SYSTEM_TYPE);
                    ret.setMessage(String.format(Locale.ROOT, ResManager
                            .loadKDString("任务创建成功，任务ID：%s。", "TaskService_19", SYSTEM_TYPE, new Object[0]), taskId));
                }
                MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("保存", "TaskService_21", SYSTEM_TYPE);
                // One operation log entry is written per created or reused task, under the
                // hsas_calpayrolltask entity with the save operation.
                SWCOpLogServiceHelper.addOpLog("/UHMBBGZQ65X", "hsas_calpayrolltask", "save", opNameBridge, null, opDescBridge, null);
            }
            resultList.add(ret);
        }
        return resultList;
    }

    /**
     * Public wrapper that returns the next calculation count as text. Calling it also raises the
     * instance counter, so a later fillCalTaskDy for the same group, scene and period gets a
     * higher count.
     */
    public String getCalCount(Long payRollGroupId, Long payRollSceneId, Long payPeriodId, String taskType) {
        return String.valueOf(getMaxCalCount(payRollGroupId, payRollSceneId, payPeriodId, taskType));
    }

    /**
     * 计算核算次数
     *
     * @param payRollGroupId
     * @param payRollSceneId
     * @param payPeriodId
     * @return
     */
    private int getMaxCalCount(Long payRollGroupId, Long payRollSceneId, Long payPeriodId, String taskType) {
        // Counts non-disused tasks of the same type for the group, scene and period through
        // PayRollTaskHelper.queryTotalCalCount.
        QFilter filter = new QFilter("payrollgroup", "=", payRollGroupId);
        filter.and("payrollscene", "=", payRollSceneId);
        filter.and("period", "=", payPeriodId);
        filter.and("tasktype", "=", taskType);
        filter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        int count = PayRollTaskHelper.queryTotalCalCount(filter);
        // The cache key includes the task type, as the query filters on it, so tasks of
        // different types in one instance keep separate counters.
        String key = payRollGroupId + "@" + payRollSceneId + "@" + payPeriodId + "@" + taskType;
        Integer existCount = taskMaxCountMap.get(key);
        if (existCount == null) {
            existCount = 0;
        }
        int maxCount = 0;
        // Returns one more than the larger of the stored count and the cached value. Example: a
        // stored count of 2 and no cache gives 3. A second call before that task is saved still
        // sees 2 against a cached 3 and gives 4.
        if (count > existCount) {
            maxCount = count + 1;
        } else {
            maxCount = existCount + 1;
        }
        taskMaxCountMap.put(key, maxCount);
        return maxCount;
    }

    /**
     * 创建核算名单
     *
     * @param salaryFileIdList
     * @param taskId
     * @return
     */
    private List<Long> addCalPerson(List<Long> salaryFileIdList, Long taskId, Boolean updatePerson, Boolean excAdd) {
        // Remote call to the hscs ICalPersonService method addCalPersonForApi. The returned object
        // is cast to a list of person ids and is not checked for null here.
        return (List<Long>) SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService",
                "addCalPersonForApi", new Object[]{taskId, salaryFileIdList, updatePerson, excAdd});
    }

    /**
     * 创建任务核心逻辑
     *
     * @param taskType
     * @param tracker
     * @param hide:是否隐藏
     * @return
     */
    private Long createTask(String unionId, String taskType, String taskName,
                            List<Long> tracker, Boolean hide) {
        // Builds a new task from the prepared objects of the unionId, numbers it with
        // CodeRuleHelper and saves it in its own new transaction. It returns the id assigned in
        // fillCalTaskDy, or 0 when no prepared objects exist.
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        DynamicObject calTask = (DynamicObject) type.createInstance();
        Map<String, DynamicObject> paramObjsMap = paramDyObjMap.get(unionId);
        if (paramObjsMap == null || paramObjsMap.size() == 0) {
            logger.info("createTask.paramObjsMap is null ");
            return 0L;
        }
        DynamicObject calRuleVInfo = paramObjsMap.get("calrulev");
        // fillCalTaskDy also raises the calculation count and assigns the id. It reads the
        // calrulev entry's id as the rule version, so a prepared map without calrulev would fail
        // here.
        Long payrollTaskId = fillCalTaskDy(paramObjsMap, taskType, taskName, tracker, calTask, hide,
                calRuleVInfo.getLong("id"));

        // The number is generated after all fields are filled, so a code rule that depends on task
        // fields sees their final values.
        String number = CodeRuleHelper.getNumber(calTask, null);
        calTask.set("number", number);

        // requiresNew commits the save independently of any surrounding transaction, so a created
        // task stays saved even if a later step of the caller fails.
        TXHandle txHandle = TX.requiresNew();
        try {
            calTaskHelper.saveOne(calTask);
        } catch (Exception e) {
            // On failure the new transaction is marked for rollback, and the error is rethrown as
            // KDBizException carrying the exception text, which stops the whole batch loop.
            txHandle.markRollback();
            logger.error("TaskService.createTask error: ", e);
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        } finally {
            txHandle.close();
        }

        return payrollTaskId;
    }

    /**
     * 核算任务单填充
     *
     * @param paramObjsMap
     * @param taskType
     * @param taskName
     * @param tracker
     * @param calTask
     * @param hide
     * @return
     */
    private Long fillCalTaskDy(Map<String, DynamicObject> paramObjsMap, String taskType, String taskName,
                               List<Long> tracker, DynamicObject calTask,
                               Boolean hide, Long calRuleVid) {
        // Fills every field of a new task from the prepared objects and returns its newly
        // generated id. The entries payrollgroup, payrollgroupv, payrollscene, payrollscenev and
        // period must be present; the batch flow does not supply callistviewv or calrulev, and the
        // rule version comes in as calRuleVid instead.
        DynamicObject payrollGroupInfo = paramObjsMap.get("payrollgroup");
        DynamicObject payrollGroupVInfo = paramObjsMap.get("payrollgroupv");
        DynamicObject payrollSceneInfo = paramObjsMap.get("payrollscene");
        DynamicObject payrollSceneVInfo = paramObjsMap.get("payrollscenev");
        DynamicObject periodInfo = paramObjsMap.get("period");

        // 核算次数
        Long payrollGroupId = payrollGroupInfo.getLong("id");
        Long payrollSceneId = payrollSceneInfo.getLong("id");
        Long periodId = periodInfo.getLong("id");
        // Called with the base group, scene and period ids, so the count is per combination and
        // type. Each call raises the instance counter, so it must run once per task.
        int calCount = getMaxCalCount(payrollGroupId,
                payrollSceneId, periodId, taskType);
        calTask.set("calcount", calCount);
        // The generated id serves both as id and masterid, and the caller returns it as the task
        // id.
        long payrollTaskId = DB.genLongId("hsas_calpayrolltask");
        calTask.set("masterid", payrollTaskId);
        // 核算任务名称
        calTask.set("id", payrollTaskId);
        // A null or empty name falls back to the default group-scene-period name, capped at 251
        // characters and with no uniqueness suffix.
        if (SWCStringUtils.isNotEmpty(taskName)) {
            calTask.set("name", taskName);
        } else {
            calTask.set("name", getCalPayRollTaskDefaultName(payrollGroupInfo,
                    payrollSceneInfo, periodInfo));
        }
        // 是否隐藏
        calTask.set("hide", hide);

        calTask.set("simplename", "");
        calTask.set("calpersoncount", 0);
        calTask.set("handlestate", "0");
        calTask.set("viewdetailfield", "0");
        calTask.set("handlestate", "0");

        // 核算任务类型
        calTask.set("tasktype", taskType);
        // 薪资核算组
        calTask.set("payrollgroup", payrollGroupInfo.getLong("id"));
        // 国家信息
        calTask.set("country", payrollGroupVInfo.getLong("country.id"));
        // 核算场景
        calTask.set("payrollscene", payrollSceneInfo.getLong("id"));
        calTask.set("payrollscenev", payrollSceneVInfo);
        calTask.set("callistviewv", payrollSceneVInfo.getLong("callistview.id"));
        // 薪资期间
        calTask.set("period", periodInfo.getLong("id"));
        // 自动增减人员设置，创建时为否
        calTask.set("isautoaddperson", false);
        // 跟踪人
        if (!SWCListUtils.isEmpty(tracker)) {
            copyMulBaseDataField(tracker, calTask);
        }
        // islimitadd is false for type "0" and copied from the scene version for type "1"; any
        // other type leaves it unset.
        if (SWCStringUtils.equals("0", taskType)) {
            // 是否限制为该档案添加核算名单
            calTask.set("islimitadd", Boolean.FALSE);
        } else if (SWCStringUtils.equals(OPTYPE_CAL, taskType)) {
            calTask.set("islimitadd", payrollSceneVInfo.getBoolean("islimitadd"));
        }
        // 核算步骤
        CalStepHelper.setCalStepCfg(calTask, payrollGroupVInfo.getLong("id"), payrollSceneInfo.getLong("id"));
        // 任务描述
        calTask.set("description", "");
        // 核算规则
        calTask.set("calrule", payrollSceneVInfo.getDynamicObject("calrule"));
        // 核算规则版本
        calTask.set("calrulev", calRuleVid);
        // The period type comes from the scene version, not from the period, and is also passed to
        // the attendance range lookup below.
        DynamicObject periodTypeInfo = payrollSceneVInfo.getDynamicObject("periodtype");
        calTask.set("periodtype", periodTypeInfo);
        calTask.set("calfrequency", periodInfo.getLong("periodcalfrequency.id"));
        calTask.set("STARTDATE", periodInfo.getDate("startdate"));
        calTask.set("ENDDATE", periodInfo.getDate("enddate"));
        calTask.set("exratedate", periodInfo.getDate("ratedate"));
        calTask.set("paydate", periodInfo.getDate("paydate"));

        // The payroll year, month and dates are set only when the period has a period date.
        Date payRollDate = periodInfo.getDate("perioddate");
        if (payRollDate != null) {
            int payrollYear = SWCDateTimeUtils.getYear(payRollDate);
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            calTask.set("payrollyear", payrollYear);

            Calendar calendar = Calendar.getInstance();
            // The month is reduced by one because Calendar months start at 0, while the month
            // stored in payrollmonth is used as read. The calendar keeps the current time of day,
            // and payrollyearshow becomes the first day of the payroll month.
            calendar.set(payrollYear, month - 1, 1);
            // 核算月份
            calTask.set("payrollmonth", month);
            // 薪资日期
            calTask.set("payrolldate", payRollDate);

            // 核算年份
            if (payrollYear != 0) {
                calendar.set(Calendar.YEAR, payrollYear);
                calTask.set("payrollyearshow", calendar.getTime());
            }
        }

        // 核算组版本
        calTask.set("payrollgroupv", payrollGroupVInfo);
        // 组织信息
        calTask.set("org", payrollGroupVInfo.getDynamicObject("org"));
        // 计算后操作
        calTask.set("aftercal", payrollSceneVInfo.getString("aftercal"));

        calTask.set("tasknewmethod", "1");
        calTask.set("tasknewtplhis", null);

        // 核算状态
        calTask.set("taskstatus", CalPayrollTaskStateEnum.CREATE.getCode());

        // 创建人创建时间
        calTask.set("createtime", new Date());
        calTask.set("creator", RequestContext.get().getCurrUserId());

        calTask.set("modifytime", null);
        calTask.set("modifier", 0L);

        // 数据状态
        calTask.set("status", "A");
        calTask.set("disabler", 0L);
        calTask.set("disabledate", null);

        // 启用标志-默认启用
        calTask.set("enable", "1");

        // 序号
        calTask.set("index", 0);
        // 是否系统预置
        calTask.set("issyspreset", "0");
        calTask.set("ishandleproration", PayRollTaskHelper.getProrationCalValue(payrollGroupVInfo.getLong("id"),
                payrollSceneInfo.getLong("id")));
        // 考勤期间
        PayRollTaskService payRollTaskService = PayRollTaskService.createInstance();
        // Attendance dates are written only when the scene version enables attendance and a range
        // is found; otherwise ATTSTARTDATE and ATTENDDATE stay unset.
        if (payrollSceneVInfo.getBoolean("isenableatt")) {
            DynamicObject calPeriodObj = payRollTaskService.getAttDateRange(payrollSceneVInfo, periodInfo, periodTypeInfo);
            if (!SWCObjectUtils.isEmpty(calPeriodObj)) {
                calTask.set("ATTSTARTDATE", calPeriodObj.getDate("STARTDATE"));
                calTask.set("ATTENDDATE", calPeriodObj.getDate("ENDDATE"));
            }
        }
        calTask.set("ishandleproration", PayRollTaskHelper.getProrationCalValue(payrollGroupVInfo.getLong("id"),
                payrollSceneInfo.getLong("id")));
        // The id is returned before the task is saved; callers save the object themselves.
        return payrollTaskId;
    }


    /**
     * 拷贝多值基础字段
     *
     * @param tracker
     * @param calTask
     */
    private void copyMulBaseDataField(List<Long> tracker, DynamicObject calTask) {
        // 获取多值基础明细字段
        MulBasedataProp mulBasedataProp = (MulBasedataProp) calTask.getDataEntityType().getProperties().get("tracker");
        // tracker is a multi-value base data field. Each value is a row of the item type whose
        // fbasedataid property holds the referenced object.
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp baseDataProp = (BasedataProp) subEntityType.getProperties().get("fbasedataid");
        // 获取单据体对象集合,即单据体行数据
        DynamicObjectCollection rows = (DynamicObjectCollection) mulBasedataProp.getValue(calTask);
        // One row is added per user id, in list order, and duplicate ids give duplicate rows.
        for (Long userId : tracker) {
            // 创建一行新数据
            DynamicObject newRow = new DynamicObject(subEntityType);
            // add to entrys
            rows.add(newRow);
            // new data
            DynamicObject newBaseDataObj = BusinessDataServiceHelper.loadSingleFromCache(userId, baseDataProp.getDynamicComplexPropertyType());
            // The referenced object is loaded from cache by id using the property's complex type,
            // and then set on the new row.
            baseDataProp.setValue(newRow, newBaseDataObj);
        }
    }

    /**
     * 使用核算组、核算场景、期间的名称生成核算任务名称
     *
     * @param payrollGroupInfo
     * @param payrollSceneInfo
     * @param periodInfo
     * @return
     */
    private String getCalPayRollTaskDefaultName(DynamicObject payrollGroupInfo,
                                                DynamicObject payrollSceneInfo,
                                                DynamicObject periodInfo) {
        // Joins the three names with "-", for example Group-Scene-Period, and cuts the result to
        // 251 characters without adding a suffix.
        StringJoiner taskName = new StringJoiner("-");
        taskName.add(payrollGroupInfo.getString("name"));
        taskName.add(payrollSceneInfo.getString("name"));
        taskName.add(periodInfo.getString("name"));
        return taskName.toString().length() > 251 ? taskName.toString().substring(0, 251) : taskName.toString();
    }

    /**
     * 使用名称、核算序列生成核算任务名称
     *
     * @param groupName
     * @param sceneName
     * @param periodName
     * @param index
     * @return
     */
    private String getCalPayRollTaskDefaultName(String groupName, String sceneName,
                                                String periodName, String index) {
        // Joins the names with "-" and appends index only when it is non-empty.
        StringJoiner taskName = new StringJoiner("-");
        taskName.add(groupName);
        taskName.add(sceneName);
        taskName.add(periodName);
        // Cutting to 96 characters leaves four characters for a "-nnn" suffix added later by
        // checkAndSetTaskName.
        if (SWCStringUtils.isNotEmpty(index)) {
            taskName.add(index);
        }
        // 核算任务名最大长度为100
        return taskName.toString().length() > 96 ? taskName.toString().substring(0, 96) : taskName.toString();
    }

    /**
     * 拼接任务参数标识
     *
     * @param groupIdStr
     * @param sceneIdStr
     * @param periodIdStr
     * @param taskType
     * @return
     */
    private String getTaskParamStr(String groupIdStr, String sceneIdStr, String periodIdStr, String taskType) {
        // Builds a duplicate-detection key from the ids and type. Null ids arrive as the text
        // "null" because callers concatenate them with "".
        StringJoiner taskParamStr = new StringJoiner("-");
        taskParamStr.add(groupIdStr);
        taskParamStr.add(sceneIdStr);
        taskParamStr.add(periodIdStr);
        taskParamStr.add(taskType);
        return taskParamStr.toString();
    }

    /**
     * 删除隐藏常规任务
     *
     * @param taskIdSet
     */
    public void delHideCommonTask(Set<Long> taskIdSet) {
        // Deletes the tasks first and then every calculation person whose caltask is among them;
        // the two deletes are not wrapped in a transaction here.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "in", taskIdSet);
        helper.deleteByFilter(new QFilter[]{filter});

        helper = new SWCDataServiceHelper("hsas_calperson");
        filter = new QFilter("caltask.id", "in", taskIdSet);
        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * 校验参数类型是否正确
     *
     * @param param
     * @param resultList
     * @return
     */
    public boolean checkCreateParamType(Map<String, Object> param,
                                        List<CreateAndCalResult> resultList) {
        // Checks the raw map before it is converted to a request object. It stops at the first
        // wrong type and adds one error result. A missing unionId becomes the text "null".
        String unionId = String.valueOf(param.get("unionId"));
        Object updateExistPerson = param.get("updateExistPerson");
        Object isExcAdd = param.get("isExcAdd");
        Object hide = param.get("hide");
        List<Object> tracker = (List<Object>) param.get("tracker");
        // updateExistPerson and isExcAdd may be absent, but when present they must be Boolean.
        if (updateExistPerson != null && !(updateExistPerson instanceof Boolean)) {
            CreateAndCalResult errResult = new CreateAndCalResult(unionId, null,
                    ResManager.loadKDString("入参字段“更新已存在的名单”值非法。",
                            "TaskService_32", SYSTEM_TYPE, new Object[0]));
            resultList.add(errResult);
            return false;
        }
        if (isExcAdd != null && !(isExcAdd instanceof Boolean)) {
            CreateAndCalResult errResult = new CreateAndCalResult(unionId, null,
                    ResManager.loadKDString("入参字段“是否例外添加”值非法。",
                            "TaskService_38", SYSTEM_TYPE, new Object[0]));
            resultList.add(errResult);
            return false;
        }
        // hide must be present and Boolean; null fails because instanceof is false for null.
        if (!(hide instanceof Boolean)) {
            CreateAndCalResult errResult = new CreateAndCalResult(unionId, null,
                    ResManager.loadKDString("入参字段“是否隐藏”值非法。",
                            "TaskService_33", SYSTEM_TYPE, new Object[0]));
            resultList.add(errResult);
            return false;
        }
        // Every tracker entry must be a Long or an Integer; one entry of another type fails the
        // whole request.
        if (!SWCListUtils.isEmpty(tracker)) {
            for (Object val : tracker) {
                if (!(val instanceof Long) && !(val instanceof Integer)) {
                    CreateAndCalResult errResult = new CreateAndCalResult(unionId, null,
                            ResManager.loadKDString("跟踪人字段值类型错误。",
                                    "TaskService_20", SYSTEM_TYPE, new Object[0]));
                    resultList.add(errResult);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验参数类型是否正确
     *
     * @param param
     * @param resultList
     * @return
     */
    public boolean checkParamType(Map<String, Object> param,
                                  List<CreateTaskAddPersonResult> resultList) {
        // Type checks for the auto-add request map: autoAddPerson and repeat must both be present
        // and Boolean, and tracker entries must be Long or Integer. The first failure adds one
        // error result and returns false.
        String unionId = String.valueOf(param.get("unionId"));
        Object autoAddPerson = param.get("autoAddPerson");
        Object repeat = param.get("repeat");
        List<Object> tracker = (List<Object>) param.get("tracker");
        if (!(autoAddPerson instanceof Boolean)) {
            CreateTaskAddPersonResult errResult = new CreateTaskAddPersonResult(unionId, null,
                    ResManager.loadKDString("自动添加名单字段值类型错误。",
                            "TaskService_16", SYSTEM_TYPE, new Object[0]));
            resultList.add(errResult);
            return false;
        }
        if (!(repeat instanceof Boolean)) {
            CreateTaskAddPersonResult errResult = new CreateTaskAddPersonResult(unionId, null,
                    ResManager.loadKDString("“允许重复创建字段值”类型错误。",
                            "TaskService_17", SYSTEM_TYPE, new Object[0]));
            resultList.add(errResult);
            return false;
        }
        if (!SWCListUtils.isEmpty(tracker)) {
            for (Object val : tracker) {
                if (!(val instanceof Long) && !(val instanceof Integer)) {
                    CreateTaskAddPersonResult errResult = new CreateTaskAddPersonResult(unionId, null,
                            ResManager.loadKDString("跟踪人字段值类型错误。",
                                    "TaskService_20", SYSTEM_TYPE, new Object[0]));
                    resultList.add(errResult);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验添加人员参数
     *
     * @param paramList
     * @param taskPersonCountMap
     * @param invalidFileIdMap:    无效名单
     * @return
     */
    public Map<String, String> checkPersonParams(List<AddPersonRequest> paramList,
                                                 Map<Long, Integer> taskPersonCountMap,
                                                 Map<String, List<Long>> invalidFileIdMap) {
        // Validates AddPersonRequest entries and prepares state for addPerson. It records each
        // task's requested file count in taskPersonCountMap and collects the ids without a valid
        // version in invalidFileIdMap. It also removes files from each request's salaryFiles
        // according to the task type rules. The returned map holds unionId to error message.
        Map<String, String> checkMsgMap = new HashMap<>(16);
        Set<Long> taskIdSet = new HashSet<>(16);
        Set<Long> salaryFileIdSet = new HashSet<>(16);
        List<String> existUniqueIdList = new ArrayList<>(10);
        // The preliminary pass rejects missing fields and repeated unionIds, and gathers task and
        // file ids for the two batch queries below.
        assembleParamsIds(paramList, checkMsgMap, taskIdSet, salaryFileIdSet, existUniqueIdList);
        // 初步校验拦截
        if (checkMsgMap.size() == paramList.size()) {
            // When every request already failed, the task and salary file queries are skipped.
            return checkMsgMap;
        }
        // Tasks in status "4" or "6" are refused below.
        List<String> invalidStatusList = Arrays.asList("4", "6");
        // Only tasks with enable "1" are returned, so a disabled task is reported as not existing.
        Map<Long, Map<String, Object>> validTaskIdMap = assembleValidTaskObjs(taskIdSet);
        Map<Long, List<Long>> validSalaryFileMap = assembleValidSalaryFileMap(salaryFileIdSet);

        for (AddPersonRequest param : paramList) {
            String unionId = param.getUnionId();
            Long taskId = param.getTaskId();
            // 查询核算任务
            Map<String, Object> taskMap = validTaskIdMap.get(taskId);
            if (taskMap == null) {
                checkMsgMap.put(unionId, ResManager.loadKDString("入参字段核算任务不存在。",
                        "TaskService_31", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 任务状态已审核和已废弃时，不支持添加人员
            String taskStatus = (String) taskMap.get("taskStatus");
            // Status codes are compared as text, so taskstatus must be stored as exactly "4" or
            // "6" to be refused.
            if (invalidStatusList.contains(taskStatus)) {
                checkMsgMap.put(unionId, ResManager.loadKDString("薪资核算任务状态为“审批通过”或“已废弃”，不可以添加核算人员。",
                        "TaskService_26", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 查询核算名单
            List<Long> salaryFiles = param.getSalaryFiles();
            if (SWCListUtils.isEmpty(salaryFiles)) {
                checkMsgMap.put(unionId, ResManager.loadKDString("薪资档案不能为空。",
                        "TaskService_28", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // fileList collects valid version ids only to tell whether any requested file is
            // valid; its contents are not used further.
            List<Long> fileList = new ArrayList<>(salaryFiles.size());
            // The list is created even when every file turns out to be valid, so addPerson always
            // finds an entry for a unionId that reached this point.
            List<Long> invalidFiles = invalidFileIdMap.computeIfAbsent(unionId, single -> new ArrayList<>(10));
            for (Long salaryFile : salaryFiles) {
                List<Long> personIdList = validSalaryFileMap.get(salaryFile);
                if (!SWCListUtils.isEmpty(personIdList)) {
                    fileList.addAll(personIdList);
                } else {
                    invalidFiles.add(salaryFile);
                }
            }
            // The count of requested files is stored before any removal and becomes the total in
            // addPerson's message. A task named by several requests keeps the count of the last
            // one.
            taskPersonCountMap.put(taskId, salaryFiles.size());
            // Reached only when none of the requested files has a valid version; with some valid
            // and some invalid files the request continues.
            if (SWCListUtils.isEmpty(fileList)) {
                checkMsgMap.put(unionId, ResManager.loadKDString("薪资档案不存在或不是“已审核”。",
                        "TaskService_27", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 控制档案重复添加
            String taskType = (String) taskMap.get("taskType");
            Long payrollGroupId = (Long) taskMap.get("payrollGroupId");
            Long payrollSceneId = (Long) taskMap.get("payrollSceneId");
            Long periodId = (Long) taskMap.get("periodId");
            Boolean isLimitAdd = taskMap.get("isLimitAdd") == null ? Boolean.FALSE : (Boolean) taskMap.get("isLimitAdd");
            // Looks in the other regular tasks of the same group, scene and period; the request's
            // own task is excluded.
            Set<Long> existFileSet = queryExistFile(taskId, payrollGroupId, payrollSceneId, periodId);
            // 是否限制添加
            if (SWCStringUtils.equals("0", taskType)) {
                // A regular task may not take files already listed in another regular task of the
                // same combination. The removal edits the request's own list, which addPerson
                // sends to the service.
                salaryFiles.removeIf(single -> existFileSet.contains(single));
                if (SWCListUtils.isEmpty(salaryFiles)) {
                    checkMsgMap.put(unionId, ResManager.loadKDString("不符合核算名单添加条件。",
                            "TaskService_34", SYSTEM_TYPE, new Object[0]));
                    continue;
                }
            }
            // 是否限制添加
            if (SWCStringUtils.equals(OPTYPE_CAL, taskType) && isLimitAdd) {
                // A limited type "1" task keeps only files already listed in a regular task of the
                // same combination.
                salaryFiles.removeIf(single -> !existFileSet.contains(single));
                if (SWCListUtils.isEmpty(salaryFiles)) {
                    checkMsgMap.put(unionId, ResManager.loadKDString("不符合核算名单添加条件。",
                            "TaskService_34", SYSTEM_TYPE, new Object[0]));
                }
            }
        }
        return checkMsgMap;
    }

    /**
     * 查询已存在名单的薪资档案
     *
     * @param taskId
     * @param payrollGroupId
     * @param payrollSceneId
     * @param periodId
     * @return
     */
    private Set<Long> queryExistFile(Long taskId, Long payrollGroupId, Long payrollSceneId, Long periodId) {
        // Returns the salary file ids listed in all type "0" tasks of the given group, scene and
        // period other than taskId, or an empty set when there are none.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "!=", taskId);
        filter.and("payrollgroup.id", "=", payrollGroupId);
        filter.and("payrollscene.id", "=", payrollSceneId);
        filter.and("period.id", "=", periodId);
        filter.and("tasktype", "=", "0");
        DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id",
                new QFilter[]{filter});
        if (SWCListUtils.isEmpty(taskObjs)) {
            return new HashSet<>(0);
        }
        List<Long> existTaskIds = taskObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        // 查询名单
        helper = new SWCDataServiceHelper("hsas_calperson");
        filter = new QFilter("caltask.id", "in", existTaskIds);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("salaryfile.id",
                new QFilter[]{filter});
        if (SWCListUtils.isEmpty(personObjs)) {
            return new HashSet<>(0);
        }
        // Collected into a set, so a file listed in several tasks appears once.
        return personObjs.stream().map(single -> single.getLong("salaryfile.id")).collect(Collectors.toSet());
    }

    /**
     * 组装已审核且启用的薪资档案Map，防止有未审核的档案
     *
     * @param salaryFileIdSet
     * @return
     */
    private Map<Long, List<Long>> assembleValidSalaryFileMap(Set<Long> salaryFileIdSet) {
        // Maps each salary file boid to the ids of its version rows that pass the status, enable,
        // payment, history-version and data status filters. A boid with no such row has no key.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter validFilter = new QFilter("status", "=", "C");
        validFilter.and("enable", "=", "1");
        validFilter.and("paystatus", "=", "1");
        validFilter.and("salaryfile.status", "!=", "E");
        QFilter filter3 = new QFilter("boid", "in", salaryFileIdSet);
        BaseDataHisHelper.addHisVerFilter(filter3);
        filter3.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        DynamicObjectCollection salaryfileObjs = helper.queryOriginalCollection("id,boid",
                new QFilter[]{filter3, validFilter});
        if (SWCListUtils.isEmpty(salaryfileObjs)) {
            return new HashMap<>(0);
        }
        // Grouping keeps every qualifying version id of a file; checkPersonParams only tests
        // whether the list is empty.
        return salaryfileObjs.stream().
                collect(Collectors.groupingBy(single -> single.getLong("boid"),
                        Collectors.mapping(obj -> obj.getLong("id"), Collectors.toList())));
    }

    /**
     * 组装任务Map，任务为已审核和已废弃时，不允许添加人员
     *
     * @param taskIdSet
     * @return
     */
    private Map<Long, Map<String, Object>> assembleValidTaskObjs(Set<Long> taskIdSet) {
        // Returns task id mapped to a small map with taskStatus, taskType, payrollGroupId,
        // payrollSceneId, periodId and isLimitAdd. Tasks whose enable is not "1" are left out.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter validFilter = new QFilter("enable", "=", "1");
        QFilter filter = new QFilter("id", "in", taskIdSet);
        DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id, taskstatus," +
                "tasktype, payrollgroup.id,payrollscene.id,period.id,islimitadd", new QFilter[]{filter, validFilter});
        if (SWCListUtils.isEmpty(taskObjs)) {
            return new HashMap<>(0);
        }
        Map<Long, Map<String, Object>> taskMap = new HashMap<>(16);
        for (DynamicObject taskObj : taskObjs) {
            Long taskId = taskObj.getLong("id");
            // computeIfAbsent merges rows sharing an id, with later rows overwriting the values.
            Map<String, Object> singleMap = taskMap.computeIfAbsent(taskId, single -> new HashMap<>(16));
            singleMap.put("taskStatus", taskObj.getString("taskstatus"));
            singleMap.put("taskType", taskObj.getString("tasktype"));
            singleMap.put("payrollGroupId", taskObj.getLong("payrollgroup.id"));
            singleMap.put("payrollSceneId", taskObj.getLong("payrollscene.id"));
            singleMap.put("periodId", taskObj.getLong("period.id"));
            singleMap.put("isLimitAdd", taskObj.getBoolean("islimitadd"));
        }
        return taskMap;
    }


    /**
     * 初步校验拦截
     *
     * @param paramList
     * @param checkMsgMap
     * @param taskIdSet
     * @param salaryfileIdSet
     */
    private void assembleParamsIds(List<AddPersonRequest> paramList, Map<String, String> checkMsgMap,
                                   Set<Long> taskIdSet, Set<Long> salaryfileIdSet,
                                   List<String> existUniqueIdList) {
        for (AddPersonRequest request : paramList) {
            String unionId = request.getUnionId();
            Long taskId = request.getTaskId();
            List<Long> salaryFiles = request.getSalaryFiles();
            // A request with missing fields is stored under its unionId even when that is null or
            // empty, so such requests all share one error key.
            if (SWCStringUtils.isEmpty(unionId) || taskId == null || SWCListUtils.isEmpty(salaryFiles)) {
                checkMsgMap.put(unionId, ResManager.loadKDString("必填数据存在空值，请重新填写。",
                        "TaskService_25", SYSTEM_TYPE, new Object[0]));
            } else if (existUniqueIdList.contains(unionId)) {
                // A repeated unionId is rejected while the first occurrence stays valid; only
                // accepted requests contribute task and file ids.
                checkMsgMap.put(unionId, ResManager.loadKDString("该组唯一编码参数重复。",
                        "TaskService_9", SYSTEM_TYPE, new Object[0]));
            } else {
                existUniqueIdList.add(unionId);
                taskIdSet.add(taskId);
                salaryfileIdSet.addAll(salaryFiles);
            }
        }
    }

    /**
     * 添加人员
     *
     * @param paramList
     * @param taskPersonCountMap
     * @param invalidFileIdMap   无效档案
     * @return
     */
    public List<AddPersonResult> addPerson(List<AddPersonRequest> paramList,
                                           Map<Long, Integer> taskPersonCountMap,
                                           Map<String, List<Long>> invalidFileIdMap) {
        // Sends each request's pruned salary files to the hscs ICalPersonService method addPerson
        // and builds a message with total, success and failure counts plus the failed file ids. It
        // must run after checkPersonParams, because it reads taskPersonCountMap and
        // invalidFileIdMap for each request. One operation log entry is written after the loop.
        List<AddPersonResult> resultList = Lists.newArrayListWithExpectedSize(paramList.size());
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("添加成功。",
                "TaskService_37", SYSTEM_TYPE);
        for (AddPersonRequest param : paramList) {
            Long taskId = param.getTaskId();
            String unionId = param.getUnionId();
            List<Long> salaryFiles = param.getSalaryFiles();
            // 用于查询失败明细
            List<Long> totalFilesList = new ArrayList<>(salaryFiles.size());
            // The copy is taken before the remote call, so the failure list starts from the files
            // actually sent.
            totalFilesList.addAll(salaryFiles);
            List<Long> personIdList = new ArrayList<>(10);
            // A failing service call is logged, and personIdList stays empty, so every file of the
            // request is reported as failed.
            try {
                personIdList = (List<Long>) SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService",
                        "addPerson", new Object[]{taskId, salaryFiles});
            } catch (Exception exception) {
                logger.error("addPerson error", exception);
            }
            // 总人数
            Integer total = taskPersonCountMap.get(taskId);
            // Example: a total of 3 with 2 persons added gives success 2 and failure 1; the total
            // is the count of requested files recorded before pruning.
            String message = ResManager.loadKDString("人员添加完成，共{0}人，添加成功{1}人，失败{2}人。",
                    "TaskService_29", SYSTEM_TYPE, new Object[]{total, personIdList.size(),
                            total - personIdList.size()});
            // 失败明细
            List<Long> succSalaryFileList = new ArrayList<>(10);
            if (!SWCListUtils.isEmpty(personIdList)) {
                // Success is measured by salary file ids, found by reading back the calperson rows
                // of the returned person ids.
                succSalaryFileList = assembleSuccFileId(personIdList);
            }
            // Example: files [A, B, C] sent and persons added for A and C leave [B]; the invalid
            // files recorded by checkPersonParams are then appended to the failure details.
            totalFilesList.removeAll(succSalaryFileList);

            List<Long> invalidFiles = invalidFileIdMap.get(unionId);
            totalFilesList.removeAll(invalidFiles);
            totalFilesList.addAll(invalidFiles);
            String msg = "";
            if (!SWCListUtils.isEmpty(totalFilesList)) {
                List<String> salaryFileIdStrList = totalFilesList.stream().map(single -> single + "").collect(Collectors.toList());
                String fileIdStr = String.join(",", salaryFileIdStrList);
                msg = ResManager.loadKDString("失败原因：“不符合核算名单添加条件”，失败明细：{0}",
                        "TaskService_30", SYSTEM_TYPE, new Object[]{fileIdStr});
                // opDescBridge is overwritten on every iteration, so the single log entry written
                // after the loop describes only the last request.
                opDescBridge = new MultiLangEnumBridge("添加失败。",
                        "TaskService_36", SYSTEM_TYPE);
            } else {
                opDescBridge = new MultiLangEnumBridge("添加成功。",
                        "TaskService_37", SYSTEM_TYPE);
            }
            // The two message parts are always joined with "，", so a fully successful request ends
            // with that separator and an empty detail.
            AddPersonResult result = new AddPersonResult(unionId, message + "，" + msg, personIdList);
            resultList.add(result);
        }
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("添加人员",
                "TaskService_35", SYSTEM_TYPE);
        // The log uses the hsas_calperson entity and the save operation key.
        SWCOpLogServiceHelper.addOpLog("/UHMBBGZQ65X", "hsas_calperson",
                "save", opNameBridge, null, opDescBridge, null);
        return resultList;
    }

    /**
     * 查询添加成功的核算人员对应的薪资档案
     *
     * @param personIdList
     * @return
     */
    private List<Long> assembleSuccFileId(List<Long> personIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,salaryfile.id",
                new QFilter[]{filter});
        if (SWCListUtils.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(single -> single.getLong("salaryfile.id")).collect(Collectors.toList());
    }

    /**
     * 核算结算批量创建核算任务
     * @param creatTaskParamMap 创建核算任务参数，不可能为null
     * @param opType 核算结算类型 1-核算 2-结算
     * @return Key：unionId；Value：核算任务id
     */
    public Map<String, Long> batchCreateCalTaskForSettlement(
            Map<String, Map<String, Object>> creatTaskParamMap, String opType) {

        // 开始时间
        logger.info("batchCreateCalTaskForSettlement start");

        // Creates missing tasks for settlement or calculation in one batch. Existing non-disused
        // tasks matching group version, scene version, period and, for opType "1", rule version
        // are reused. New tasks are type "0", visible, tracked by the current user and given
        // unique names before a single save. The result maps each unionId to its task id.
        Map<String, Long> resultMap = new HashMap<>(creatTaskParamMap.size());
        if (creatTaskParamMap.size() == 0) {
            return resultMap;
        }

        // 跟踪人
        List<Long> taskTracer = new ArrayList<>(1);
        // The current user is the only tracker on every new task.
        taskTracer.add(RequestContext.get().getCurrUserId());

        // 匹配核算任务信息和查询基础信息
        matchCalTaskAndQueryTaskParam(new ArrayList<>(creatTaskParamMap.values()), opType);

        // Besides matching existing tasks, the earlier call replaces groupMap, sceneMap and
        // periodMap with rows for both base ids and version ids, which the lookups below depend
        // on.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        DynamicObject calTask = null;
        DynamicObjectCollection saveCalTaskList = new DynamicObjectCollection();

        Map<String, Object> tempMap = null;
        Long calTaskId = null;
        Map<String, DynamicObject> paramObjsMap = null;
        Map<String, List<DynamicObject>> calTaskNameMap = new HashMap<>(16);
        List<DynamicObject> tempList = null;
        StringBuilder key = new StringBuilder();
        for (Map.Entry<String, Map<String, Object>> entry : creatTaskParamMap.entrySet()) {
            tempMap = entry.getValue();
            key.setLength(0);
            // The key must be built exactly as in matchCalTask, for example 11@22@33 or
            // 11@22@33@44 when opType is "1", or no existing task will be found.
            key.append(tempMap.get("payrollGroupVid")).append('@').append(tempMap.get("payrollSceneVid"))
                .append('@').append(tempMap.get("periodId"));
            if (OPTYPE_CAL.equals(opType)) {
                key.append('@').append(tempMap.get("calRuleVid"));
            }
            // New tasks are not added to existTaskIdMap, so two entries with the same key that
            // found no task each get their own new task.
            calTaskId = existTaskIdMap.get(key.toString());
            if (calTaskId != null) {
                resultMap.put(entry.getKey(), calTaskId);
            } else {
                calTask = (DynamicObject) type.createInstance();

                // The version rows are looked up in groupMap and sceneMap by version id, which
                // works because matchCalTaskAndQueryTaskParam loaded them into the same maps as
                // the base rows.
                paramObjsMap = new HashMap<>(16);
                paramObjsMap.put("payrollgroup", groupMap.get(tempMap.get("payrollGroupId")));
                paramObjsMap.put("payrollgroupv", groupMap.get(tempMap.get("payrollGroupVid")));
                paramObjsMap.put("payrollscene", sceneMap.get(tempMap.get("payrollSceneId")));
                paramObjsMap.put("payrollscenev", sceneMap.get(tempMap.get("payrollSceneVid")));
                paramObjsMap.put("period", periodMap.get(tempMap.get("periodId")));

                // The name argument is null, so each new task gets the default group-scene-period
                // name and is grouped by it for renaming below.
                calTaskId = fillCalTaskDy(paramObjsMap, "0", null, taskTracer, calTask, Boolean.FALSE,
                    (Long) tempMap.get("calRuleVid"));

                // 重新编码和设置名称后进行保存
                String number = CodeRuleHelper.getNumber(calTask, null);
                calTask.set("number", number);

                // 核算任务Id
                resultMap.put(entry.getKey(), calTaskId);

                // Tasks are grouped by name so that checkTaskNameRepeat can give suffixes to every
                // task sharing one name.
                tempList = calTaskNameMap.get(calTask.getString("name"));
                if (tempList == null) {
                    tempList = new ArrayList<>(10);
                    calTaskNameMap.put(calTask.getString("name"), tempList);
                }
                tempList.add(calTask);

                saveCalTaskList.add(calTask);
            }
        }

        // 校验和修改核算任务名称重复后再保存
        checkTaskNameRepeat(calTaskNameMap);

        // Names are fixed in memory before this single save; the save happens outside the
        // requiresNew transaction pattern used by createTask.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        logger.info("saveCalTaskList size is {}", saveCalTaskList.size());
        if (saveCalTaskList.size() > 0) {
            helper.save(saveCalTaskList);
        }

        // 结束时间
        logger.info("batchCreateCalTaskForSettlement end");

        return resultMap;
    }

    /**
     * 校验核算任务名称重复并重新设置
     * @param calTaskNameMap
     */
    private void checkTaskNameRepeat(Map<String, List<DynamicObject>> calTaskNameMap) {
        // For each distinct new name, it checks whether any stored task already uses exactly that
        // name and renames the group of new tasks accordingly.
        if (calTaskNameMap.size() == 0) {
            return;
        }

        // 查询核算任务标识
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Matches exact names only. A name counts as existing only if a stored task has precisely
        // that name.
        QFilter filter = new QFilter("name", "in", calTaskNameMap.keySet());
        DynamicObjectCollection calTaskList = helper.queryOriginalCollection("id,name", new QFilter[] {filter});
        Set<String> calTaskNameSet = calTaskList.stream().map(obj -> obj.getString("name")).collect(Collectors.toSet());
        for (Map.Entry<String, List<DynamicObject>> entry : calTaskNameMap.entrySet()) {
            if (!calTaskNameSet.contains(entry.getKey())) {
                setCalTaskName(entry.getValue(), Boolean.FALSE, entry.getKey());
            }else {
                setCalTaskName(entry.getValue(), Boolean.TRUE, entry.getKey());
            }
        }

    }

    /**
     * Applies suffixes to one group of new tasks that share calTaskName.
     */
    private void setCalTaskName(List<DynamicObject> calTaskList, Boolean isExistDb, String calTaskName) {
        if (!isExistDb) {
            // A single new task with a name not yet stored keeps its name unchanged.
            if (calTaskList.size() == 1) {
                return;
            }
            DynamicObject calTask = null;
            String indexStr;
            int count = calTaskList.size();
            // Starting at index 1 leaves the first task with the plain name. Example: three tasks
            // named X become X, X-001 and X-002.
            for (int index = 1; index < count; index++) {
                indexStr = String.format(Locale.ROOT, "%03d", index);
                calTask = calTaskList.get(index);
                calTask.set("name", calTaskName + '-' + indexStr);
            }
        } else {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
            // The like filter counts every stored name starting with calTaskName, including longer
            // unrelated names sharing the prefix.
            QFilter nameFilter = new QFilter("name", "like", calTaskName + "%");
            DynamicObjectCollection taskObjs = helper.queryOriginalCollection("id,name",
                new QFilter[] {nameFilter}, "name desc");
            // Numbering starts after the highest stored suffix of calTaskName. Example: stored X and X-001 give
            // index 2, so two new tasks become X-002 and X-003, and all of them get a suffix.
            int index = 1;
            String prefix = calTaskName + '-';
            for (DynamicObject taskObj : taskObjs) {
                String storedName = taskObj.getString("name");
                if (storedName != null && storedName.startsWith(prefix)
                        && storedName.substring(prefix.length()).matches("\\d{3,9}")) {
                    index = Math.max(index, Integer.parseInt(storedName.substring(prefix.length())) + 1);
                }
            }
            String indexStr;
            for (DynamicObject obj : calTaskList) {
                indexStr = String.format(Locale.ROOT, "%03d", index++);
                obj.set("name", calTaskName + '-' + indexStr);
            }
        }
    }

    /**
     * 匹配核算任务和查询基础信息
     * @param createTaskParamList
     * @param opType 核算、结算
     */
    private void matchCalTaskAndQueryTaskParam(List<Map<String, Object>> createTaskParamList, String opType) {

        // 开始时间
        logger.info("matchCalTask begin");

        // The first four sets feed task matching and the last two feed the base data queries. Base
        // and version ids go into the same group and scene sets.
        Set<Long> payRollGroupVidSet = new HashSet<>(16), payRollSceneVidSet = new HashSet<>(16),
            calRuleVidSet = new HashSet<>(16), periodIdSet = new HashSet<>(16);
        Set<Long> allPayRollGroupIdSet = new HashSet<>(16), allPayRollSceneIdSet = new HashSet<>(16);
        for (Map<String, Object> tempMap : createTaskParamList) {
            allPayRollGroupIdSet.add((Long) tempMap.get("payrollGroupId"));
            allPayRollSceneIdSet.add((Long) tempMap.get("payrollSceneId"));
            allPayRollGroupIdSet.add((Long) tempMap.get("payrollGroupVid"));
            allPayRollSceneIdSet.add((Long) tempMap.get("payrollSceneVid"));
            periodIdSet.add((Long) tempMap.get("periodId"));
            // Entries with repeat true still contribute their ids to the base data queries but not
            // to task matching, so they always get a new task. repeat must be present, because it
            // is cast and unboxed.
            if ((Boolean) tempMap.get("repeat")) {
                continue;
            }
            payRollGroupVidSet.add((Long) tempMap.get("payrollGroupVid"));
            payRollSceneVidSet.add((Long) tempMap.get("payrollSceneVid"));
            calRuleVidSet.add((Long) tempMap.get("calRuleVid"));
        }

        // 匹配核算任务
        if (payRollGroupVidSet.size() > 0) {
            // Matching is skipped when every entry allows repeats.
            matchCalTask(opType, payRollGroupVidSet, payRollSceneVidSet, calRuleVidSet, periodIdSet);
        }

        // 查询基础数据
        DynamicObject[] payRollGroupArr = getEntityDataByIds(allPayRollGroupIdSet, "hsas_payrollgrp", "id,name,org,country");
        DynamicObject[] payRollSceneArr = getEntityDataByIds(allPayRollSceneIdSet, "hsas_payrollscene", "id,name,callistview,periodtype,calrule,callistrule,aftercal, isenableatt, matchattperiod");
        DynamicObject[] periodArr = getEntityDataByIds(periodIdSet, "hsbs_calperiod", "id,name,periodcalfrequency.id,startdate,enddate,ratedate,paydate,perioddate,periodtypeid");

        // These assignments replace the maps entirely, so any earlier content from a check flow on
        // this instance is dropped.
        groupMap = Arrays.asList(payRollGroupArr).stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        sceneMap = Arrays.asList(payRollSceneArr).stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));
        periodMap = Arrays.asList(periodArr).stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj));

        // 结束时间
        logger.info("matchCalTask end");
    }

    /**
     * 匹配核算任务
     * @param opType
     * @param payRollGroupVidSet
     * @param payRollSceneVidSet
     * @param calRuleVidSet
     * @param periodIdSet
     */
    private void matchCalTask(String opType, Set<Long> payRollGroupVidSet, Set<Long> payRollSceneVidSet, Set<Long> calRuleVidSet,
                              Set<Long> periodIdSet) {

        // Loads existing non-disused tasks whose group version, scene version and period (and, for
        // opType "1", rule version) are among the requested ones, and records one task id per
        // combination in existTaskIdMap.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String
            fields = "id,payrollgroupv.id,payrollscenev.id,period.id,calrulev.id";
        // The in filters are applied separately, so a task may match values that come from
        // different request entries. Only tasks whose full key equals an entry's key are used by
        // the caller.
        QFilter filter = new QFilter("payrollgroupv", "in", payRollGroupVidSet);
        filter.and("payrollscenev", "in", payRollSceneVidSet);
        filter.and("period", "in", periodIdSet);
        // 不包含已废弃的任务
        filter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        if (OPTYPE_CAL.equals(opType)) {
            filter.and("calrulev", "in", calRuleVidSet);
        }
        // Sorting by calcount descending and keeping the first id per key means the task with the
        // highest calculation count wins.
        DynamicObjectCollection calTaskList = helper.queryOriginalCollection(fields, new QFilter[] {filter},
            "calcount desc");
        StringBuilder key = new StringBuilder();
        for (DynamicObject obj : calTaskList) {
            key.setLength(0);
            key.append(obj.getLong("payrollgroupv.id")).append('@').append(obj.getLong("payrollscenev.id"));
            key.append('@').append(obj.getLong("period.id"));
            if (OPTYPE_CAL.equals(opType)) {
                key.append('@').append(obj.getLong("calrulev.id"));
            }
            // An id already recorded for a key is never overwritten, which preserves both the
            // highest-count choice and any earlier entry.
            if (!existTaskIdMap.containsKey(key.toString())) {
                existTaskIdMap.put(key.toString(), obj.getLong("id"));
            }
        }
    }

    /**
     * 根据ID集合及表名称查询基础信息
     * @param idSet
     * @param entity
     * @param fields
     * @return
     */
    private DynamicObject[] getEntityDataByIds(Set<Long> idSet, String entity, String fields) {
        // Plain id lookup with no status or version filter, so disabled rows are returned as well.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        QFilter filter = new QFilter("id", "in", idSet);
        return helper.query(fields, new QFilter[] {filter});
    }

    /**
     * 核算任务添加人员
     * @param calTaskId 核算任务，不可能为null
     * @param salaryFileIdList 薪资档案Id，不可能为null或长度为0
     * @return Key：核算人员Id；Value：薪资档案Id
     */
    public Map<Long, Long> addCalPersonForSettlement(Long calTaskId, List<Long> salaryFileIdList) {

        // 参数校验
        if (calTaskId == null || SWCListUtils.isEmpty(salaryFileIdList)) {
            // Returns an empty map for a null task or an empty file list without calling the
            // service.
            logger.info("addCalPersonForSettlement param is null or empty");
            return new HashMap<>(0);
        }

        // 开始时间
        logger.info("addCalPersonForSettlement begin,calTaskId = {},salaryFileIdList size is {}", calTaskId,
            salaryFileIdList.size());

        try {
            // A copy is passed to the service call, and the original list is used for the
            // follow-up person query.
            List<Long> fileIdList = new ArrayList<>(salaryFileIdList);
            SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService", "addPerson",
                new Object[] {calTaskId, fileIdList});

            // The service's return value is not used. The persons are read back from
            // hsas_calperson for this task and these files, so files listed in the task before the
            // call are returned as well.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            QFilter filter = new QFilter("salaryfile.id", "in", salaryFileIdList);
            filter.and("caltask.id", "=", calTaskId);
            DynamicObjectCollection calPersonList = helper.queryOriginalCollection("id,salaryfile.id", new QFilter[] {filter});

            // 结束时间
            logger.info("addCalPersonForSettlement end,calTaskId = {},calPersonList size is {}", calTaskId,
                calPersonList.size());

            // Add failures are only logged from the progress entry cached under
            // cache_addperson_key_ plus the task id; they do not change the result.
            CalPersonAddProgressInfo progress =
                SWCAppCache.get("hsas").get(String.format(Locale.ROOT, "cache_addperson_key_%s", calTaskId), CalPersonAddProgressInfo.class);
            if (progress != null) {
                Map<Long, String> failMap = progress.getFailMap();
                if (failMap != null && failMap.size() > 0) {
                    logger.info("addCalPerson error msg,calTaskId = {},failMap = {}", calTaskId, failMap.toString());
                }
            }
            // Maps person id to salary file id, keeping the first value if an id repeats.
            return calPersonList.stream().collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong("salaryfile.id"), (k1, k2) -> k1));
        } catch (Exception ex) {
            // Any failure of the call or the queries is logged, and an empty map is returned.
            logger.error("addCalPersonForSettlement error", ex);
        }
        return new HashMap<>(0);
    }

    /**
     * 删除核算名单
     * @param calTaskId 核算任务Id，不可能为null
     * @param salaryFileIdList 薪资档案Id，不可能为null
     * @return 操作结果，不可能为null
     */
    public Map<String, Object> deleteCalPerson(Long calTaskId, List<Long> salaryFileIdList) {
        // 开始时间
        logger.info("deleteCalPerson begin,calTaskId = {},salaryFileIdList size is {}", calTaskId,
            salaryFileIdList.size());

        // 核算任务数据校验
        String msg = checkCalTaskData(calTaskId);
        // deleteCalPerson checks the task, sorts the requested files into deletable persons and
        // per-file failures, deletes the deletable ones, and returns success, message, calTaskId
        // and per-file data. A refused task gives success FALSE with null data. Otherwise success
        // is TRUE even when nothing was deleted, and the per-file results carry the failures.
        if (SWCStringUtils.isNotEmpty(msg)) {
            return assembleResultMap(Boolean.FALSE, msg, calTaskId, null);
        }

        // dataList is filled by checkSalaryFileData and doDeletePerson with one map per file
        // outcome, holding success, message and salaryFileId.
        List<Map<String, Object>> dataList = new ArrayList<>(salaryFileIdList.size());
        Map<Long, Long> calPersonRelMap = checkSalaryFileData(salaryFileIdList, dataList, calTaskId);

        Map<String, Object> resultMap;
        String message = ResManager.loadKDString("删除人员完成，共{0}人，删除成功{1}人，删除失败{2}人。",
            "TaskService_45", SYSTEM_TYPE, new Object[0]);
        // The message template keeps its {0} {1} {2} placeholders from loadKDString and is filled
        // here with MessageFormat. Example: 4 requested files, none deletable, gives total 4,
        // success 0, failure 4.
        if (calPersonRelMap.isEmpty()) {
            resultMap =
                assembleResultMap(Boolean.TRUE, MessageFormat.format(message, salaryFileIdList.size(), 0, salaryFileIdList.size()), calTaskId, dataList);
            return resultMap;
        }

        // Example: 5 requested files with 3 deletable persons give total 5, success 3 and failure
        // 2 when the delete succeeds.
        message = doDeletePerson(calTaskId, salaryFileIdList, calPersonRelMap, dataList, message);
        resultMap = assembleResultMap(Boolean.TRUE, message, calTaskId, dataList);

        // 结束时间
        logger.info("deleteCalPerson end,calTaskId = {},salaryFileIdList size is {}", calTaskId,
            salaryFileIdList.size());

        return resultMap;
    }

    /**
     * Builds the four-key result map; data may be null when the task check failed.
     */
    private Map<String, Object> assembleResultMap(Boolean success, String msg, Long calTaskId,
        List<Map<String, Object>> dataList) {
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("success", success);
        resultMap.put("message", msg);
        resultMap.put("calTaskId", calTaskId);
        resultMap.put("data", dataList);
        return resultMap;
    }

    @NotNull
    private String doDeletePerson(Long calTaskId, List<Long> salaryFileIdList,
        Map<Long, Long> calPersonRelMap, List<Map<String, Object>> dataList, String message) {
        // Deletes the persons and their dependent data inside one new transaction, then records
        // success or failure for every file of calPersonRelMap and fills the message counts. The
        // operation log entry is written in finally, so it is added whether or not the delete
        // succeeded.
        TXHandle txHandle = TX.requiresNew();
        try {
            // The calculation persons are deleted first, then their marks, proration and cover
            // data, and then the task's person count and status are refreshed.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            helper.delete(calPersonRelMap.keySet().toArray(new Long[] {}));
            SalaryDetailResultMarkListHelper salaryDetailHelper = new SalaryDetailResultMarkListHelper();
            salaryDetailHelper.delCalPersonAndDelCalPersonMark(calTaskId, calPersonRelMap.keySet());
            List<Long> calPersonIdList = new ArrayList<>(calPersonRelMap.keySet());
            CalPersonHelper.deleteProration(calPersonIdList);
            CalResultCoverHelper.cleanPersonCoverData(calPersonIdList);
            // The count and status updates run after the deletions so they see the reduced person
            // list.
            CalPersonListHelper.updatePersonCount(calTaskId);
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);

            // Success entries are keyed by the salary file ids, the values of calPersonRelMap, not
            // the person ids.
            handleResult(calPersonRelMap.values(), dataList, Boolean.TRUE, null);
            message = MessageFormat.format(message, salaryFileIdList.size(), calPersonRelMap.size(),
                salaryFileIdList.size() - calPersonRelMap.size());
        } catch (Exception ex) {
            // On any failure every deletable file is reported as failed with the exception text,
            // and the success count in the message is 0.
            txHandle.markRollback();
            logger.error("deleteCalPerson error", ex);
            handleResult(calPersonRelMap.values(), dataList, Boolean.FALSE, ex.getMessage());
            message = MessageFormat.format(message, salaryFileIdList.size(), 0, salaryFileIdList.size());
        } finally {
            // The transaction is closed in every case; only the log line below follows it.
            txHandle.close();
            String opKey = CalPersonOperationEnum.OP_DELCALPERSON.getOperationKey();
            MultiLangEnumBridge bridge = new MultiLangEnumBridge("删除核算人员成功。",
                "CalPersonOperateList_12", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_calperson", opKey, "", bridge, new String[] {});
        }
        return message;
    }

    /**
     * Adds one result map per file id with the same success flag and message.
     */
    private void handleResult(Collection<Long> fileIds, List<Map<String, Object>> dataList,
        boolean isSuccess, String message) {
        Map<String, Object> tempMap = null;
        for (Long fileId : fileIds) {
            tempMap = new HashMap<>(4);
            tempMap.put("success", isSuccess);
            tempMap.put("message", message);
            tempMap.put("salaryFileId", fileId);
            dataList.add(tempMap);
        }
    }

    /**
     * Sorts the requested salary file ids into deletable calculation persons of the task, returned
     * as person id to salary file id. Every rejected file gets a failure entry in dataList. A
     * repeated id is reported as failed for each extra occurrence. Files that do not exist, are
     * not in the task, fall outside the data permission, or whose person is not uncalculated are
     * reported with their own messages.
     */
    private Map<Long, Long> checkSalaryFileData(List<Long> salaryFileIdList,
        List<Map<String, Object>> dataList, Long calTaskId) {
        Set<Long> fileIdSet = new HashSet<>(salaryFileIdList.size());
        Map<String, Object> tempMap = null;
        String repeatMsg = ResManager
            .loadKDString("{0}重复，删除失败。", "TaskService_42", SYSTEM_TYPE, new Object[0]);
        // Set.add returns false for an id already seen, so the first occurrence goes on and each
        // repeat is reported once.
        for (Long fileId : salaryFileIdList) {
            if (!fileIdSet.add(fileId)) {
                tempMap = new HashMap<>(4);
                tempMap.put("success", Boolean.FALSE);
                tempMap.put("message", MessageFormat.format(repeatMsg, fileId));
                tempMap.put("salaryFileId", fileId);
                dataList.add(tempMap);
            }
        }
        if (fileIdSet.isEmpty()) {
            return new HashMap<>(0);
        }

        // Existence is checked by version id with the current-history filter from
        // BaseDataHisHelper, unlike the boid lookups used when adding persons.
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter fileFilter = new QFilter("id", "in", fileIdSet);
        // Found ids move from fileIdSet to existFileIdSet, so whatever remains in fileIdSet
        // afterwards was not found.
        fileFilter.and(BaseDataHisHelper.getAllHisCurrFilter());
        DynamicObjectCollection fileDataList =
            fileHelper.queryOriginalCollection("id", new QFilter[] {fileFilter});
        Set<Long> existFileIdSet = new HashSet<>(fileDataList.size());
        for (DynamicObject object : fileDataList) {
            existFileIdSet.add(object.getLong("id"));
            fileIdSet.remove(object.getLong("id"));
        }
        if (!fileIdSet.isEmpty()) {
            String fileNotExistMsg = ResManager.loadKDString("删除失败，人员薪资档案数据不存在。",
                "TaskService_47", SYSTEM_TYPE, new Object[0]);
            for (Long fileId : fileIdSet) {
                tempMap = new HashMap<>(4);
                tempMap.put("success", Boolean.FALSE);
                tempMap.put("message", fileNotExistMsg);
                tempMap.put("salaryFileId", fileId);
                dataList.add(tempMap);
            }
        }
        if (existFileIdSet.isEmpty()) {
            return new HashMap<>(0);
        }

        // Looks up the task's persons for the found files; a found file with no person row in this
        // task is reported as not in the task.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter1 = new QFilter("caltask", "=", calTaskId);
        filter1.and(new QFilter("salaryfile", "in", existFileIdSet));
        DynamicObjectCollection calPersonDataList = helper.queryOriginalCollection("id,salaryfile.id",
            new QFilter[] {filter1});

        String notExistMsg = ResManager.loadKDString(
            "{0}：删除失败，该人员薪资档案不在薪资核算任务{1}中。", "TaskService_43", SYSTEM_TYPE, new Object[0]);
        Map<Long, Long> calPersonRelMap = new HashMap<>(calPersonDataList.size());
        // If one file had several person rows, each row is kept in the map, since the key is the
        // person id.
        for (DynamicObject obj : calPersonDataList) {
            calPersonRelMap.put(obj.getLong("id"), obj.getLong("salaryfile.id"));
            existFileIdSet.remove(obj.getLong("salaryfile.id"));
        }
        if (!existFileIdSet.isEmpty()) {
            for (Long fileId : existFileIdSet) {
                tempMap = new HashMap<>(4);
                tempMap.put("success", Boolean.FALSE);
                tempMap.put("message", MessageFormat.format(notExistMsg, fileId, calTaskId));
                tempMap.put("salaryFileId", fileId);
                dataList.add(tempMap);
            }
        }
        if (calPersonRelMap.isEmpty()) {
            return new HashMap<>(0);
        }

        // The second query re-reads the candidate persons through the data permission rules for
        // the delete permission; persons the rules filter out stay in calPersonRelMap.
        filter1 = new QFilter("id", "in", calPersonRelMap.keySet());
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
            .getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson",
                CalPersonOperationEnum.OP_DELCALPERSON.getPermission());
        // With no permission rules returned, the always-false condition 1 != 1 is added, so every
        // candidate is reported as outside the permission scope.
        if (SWCListUtils.isEmpty(authorizedDataRuleQFilter)) {
            filter1.and("1", "!=", 1);
        } else {
            for (QFilter tempFilter : authorizedDataRuleQFilter) {
                filter1.and(tempFilter);
            }
        }
        // Only persons returned by this filtered query are considered further.
        calPersonDataList =
            helper.queryOriginalCollection("id,salaryfile.id,calstatus", new QFilter[] {filter1});
        Map<Long, Long> calPersonMap = new HashMap<>(calPersonDataList.size());
        String notPermsMsg = ResManager.loadKDString("{0}：删除失败，该人员薪资档案不在权限范围内。",
            "TaskService_44", SYSTEM_TYPE, new Object[0]);
        String statusErrorMsg = ResManager.loadKDString("{0}：删除失败，只可对核算状态为“未计算”的核算人员记录操作删除。",
            "TaskService_46", SYSTEM_TYPE, new Object[0]);
        // Each permitted person is removed from calPersonRelMap. Uncalculated ones become
        // deletable and the rest are reported as having the wrong calculation status.
        for (DynamicObject obj : calPersonDataList) {
            calPersonRelMap.remove(obj.getLong("id"));
            if (CalStateEnum.UNCAL.getCode().equals(obj.getString("calstatus"))) {
                calPersonMap.put(obj.getLong("id"), obj.getLong("salaryfile.id"));
            } else {
                tempMap = new HashMap<>(4);
                tempMap.put("success", Boolean.FALSE);
                tempMap.put("message", MessageFormat.format(statusErrorMsg, obj.getLong("salaryfile.id")));
                tempMap.put("salaryFileId", obj.getLong("salaryfile.id"));
                dataList.add(tempMap);
            }
        }
        // What is left in calPersonRelMap are persons the permission filter hid, and their files
        // get the no-permission message.
        for (Long fileId : calPersonRelMap.values()) {
            tempMap = new HashMap<>(4);
            tempMap.put("success", Boolean.FALSE);
            tempMap.put("message", MessageFormat.format(notPermsMsg, fileId));
            tempMap.put("salaryFileId", fileId);
            dataList.add(tempMap);
        }

        return calPersonMap;
    }

    /**
     * Returns an empty string when the task may have persons deleted, otherwise a message. The
     * task must exist, must not be of type "2", and must be in the uncalculated or processing
     * state. Finally, a delete lock is taken through CalPersonHelper.tryLock.
     */
    private String checkCalTaskData(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,tasktype,taskstatus";
        DynamicObject calTask = helper.queryOriginalOne(fields, calTaskId);
        if (calTask == null) {
            return ResManager.loadKDString("薪资核算任务不存在或已删除。", "TaskService_39", SYSTEM_TYPE,
                new Object[0]);
        }
        String taskType = calTask.getString("tasktype");
        String taskStatus = calTask.getString("taskstatus");
        // Type "2" (OPTYPE_SETTLEMENT) tasks are refused before the status check.
        if (OPTYPE_SETTLEMENT.equals(taskType)) {
            return ResManager.loadKDString("薪资核算任务类型为“历史数据导入”，不允许删除核算名单。",
                "TaskService_40", SYSTEM_TYPE, new Object[0]);
        } else if (!CalPayrollTaskStateEnum.UNCAL.getCode().equals(taskStatus)
            && !CalPayrollTaskStateEnum.CALPROCESSING.getCode().equals(taskStatus)) {
            return ResManager.loadKDString("薪资核算任务状态为“未计算”或“处理中”时，才允许删除核算名单。",
                "TaskService_41", SYSTEM_TYPE, new Object[0]);
        }

        // The lock is tried last, so no lock is taken for a task that fails the earlier checks. A
        // non-empty message from tryLock is treated as a refusal by deleteCalPerson.
        return CalPersonHelper.tryLock(calTaskId, CalPersonLockEnum.DELETE);
    }
}
