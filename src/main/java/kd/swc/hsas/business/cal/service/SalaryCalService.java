/*
 * Runs payroll calculation for one calculation task and a list of person ids, and reports the
 * outcome as plain maps. salaryCal loads the task row and turns it into a CalPayRollTask.
 * beforeCalCheck then runs the mutex, business, status and certificate checks and narrows the
 * persons to those that may be calculated. Next it prepares the formula and grade version, settles
 * the batch number and stores the cache parameters for that batch, and calls
 * CalTableCalService.cal. In async mode it returns the record id; otherwise it collects per-person
 * results from the hscs syncSalaryCal service. calculateForSettlement follows the same calculation
 * path without the pre-checks and keys its result by person id, while cancelCalCheck only runs the
 * mutex check for CANCEL_CAL.
 */
package kd.swc.hsas.business.cal.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.check.SalaryCalCheckService;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.impl.DefaultCalPersonSplit;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

import org.jetbrains.annotations.NotNull;

/**
 * 薪资核算服务
 */
@SuppressWarnings("unchecked")
public class SalaryCalService {
    private static final Log LOGGER = LogFactory.getLog(SalaryCalService.class);

    /**
     * 薪资核算接口
     * @param calTaskId  核算任务id
     * @param calPersonIdList  人员id列表
     * @param isSyncCal   是否同步核算（false 时异步核算，直接返回核算记录）
     */
    public Map<String, Object> salaryCal(Long calTaskId, List<Long> calPersonIdList, boolean isSyncCal){
        // Passes null batch number and cache UUID, which the full overload later replaces with a
        // generated batch number and a random UUID.
        return salaryCal(calTaskId, calPersonIdList, isSyncCal,null, null);
    }

    public Map<String, Object> salaryCal(Long calTaskId, List<Long> calPersonIdList, boolean isSyncCal, String batchNum, String cacheUUID){
        // A null calRecordId means a first calculation: the batch number is not looked up from an
        // earlier request.
        return salaryCal(calTaskId, calPersonIdList, isSyncCal,batchNum, cacheUUID, null);
    }

    /**
     * The response map always carries success, message, calTaskId, calRecordId and data, where
     * data is a list of per-person maps or null on an error. Failures are reported in the map and
     * not thrown, except for errors outside the guarded calls.
     */
    public Map<String, Object> salaryCal(Long calTaskId, List<Long> calPersonIdList, boolean isSyncCal, String batchNum, String cacheUUID, Long calRecordId){
        LOGGER.info("salaryCal-start,calTaskId = {}", calTaskId);
        Map<String,Object> response = new HashMap<>(16);
        DynamicObject calTaskData = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        // A missing task ends at once with an error response; no lock is touched on this path.
        if(calTaskData == null){
            String msg = ResManager.loadKDString("核算任务不存在或已删除。", "SalaryCalService_0", "swc-hsas-business", new Object[0]);
            assembleErrorResponse(response,msg,calTaskId);
            return response;
        }
        //封装参数
        CalPayRollTask calPayRollTask = buildCalPayRollTaskObj(calTaskData);
        //核算前的一些校验
        if(!beforeCalCheck(calPayRollTask,response,calPersonIdList,calTaskData,calRecordId)){
            // beforeCalCheck has already written the error into response, and it has released the
            // OP_CAL lock on every failure except the mutex failure.
            return response;
        }
        // Must run after beforeCalCheck: on success that method puts the status-rejected entries
        // into data, and this call appends to that same list rather than replacing it.
        addCertCheckErrorData(calTaskId,response);

        CalTableCalService calService = new CalTableCalService();
        Map<String,Object> versionDataMap = new HashMap<>(16);
        // 获取公式、档次缓存信息
        String confirmMessage = CalHelper.initCalFormulaGradeInfo(calPayRollTask, versionDataMap);
        // 初始化工资表公式、档等缓存版本信息
        if(SWCStringUtils.isNotEmpty(confirmMessage)){
            // A new calculation version is created and cached only when initCalFormulaGradeInfo
            // returns a non-empty message and left a formula_grade_cachekey entry in
            // versionDataMap.
            Map<String,Object> formulaAndGradeMap = (Map<String, Object>) versionDataMap.get("formula_grade_cachekey");
            if(formulaAndGradeMap!=null){
                String calVersionNo = CalTableCalHelper.createCalVersion(formulaAndGradeMap);                //初始化计算版本
                formulaAndGradeMap.put("calVersionNo", calVersionNo);
                calService.cacheVersionData(versionDataMap, formulaAndGradeMap, false);                //缓存版本数据
            }
        }
        // Tasks whose rule has opentaxcal equal to "1" are calculated as preTaxCal; any other
        // value, including null, gives cal.
        String calType = "cal";
        if(SWCStringUtils.equals("1", calPayRollTask.getOpenTaxCal())){
            calType = "preTaxCal";
        }
        //标准核算，找版本号并计算
        Map<String,Object> dataMap = (Map<String, Object>) versionDataMap.get("formula_grade_verion");
        // The version number is always read from the formula_grade_verion entry of versionDataMap,
        // whether or not a new version was created above.
        String calVersionNo = (String)dataMap.get("calVersionNo");
        // A recalculation looks up the hsas_calrequest row for this record and reuses its
        // batchnum. This overrides any batchNum passed in by the caller.
        if(calRecordId != null){//重算的batchNum要和第一次计算一样
            SWCDataServiceHelper calRequestHelper = new SWCDataServiceHelper("hsas_calrequest");
            DynamicObject calRequest = calRequestHelper.queryOriginalOne("id,batchnum", new QFilter("calrecord", "=", calRecordId).toArray());
            if(calRequest!=null){
                batchNum = calRequest.getString("batchnum");
            }
        }
        // Falls back to a newly issued batch number when none was passed and none was found for
        // the record.
        if(SWCStringUtils.isEmpty(batchNum)){
            batchNum = CalRequestHelper.getBatchNum();
        }
        // The batch-scoped cache cal_request_param_<batchNum> holds cacheUUID and the current
        // trace id under cal_param for this batch.
        ISWCAppCache calRequestCache = SWCAppCache.get(String.format(Locale.ROOT, "cal_request_param_%s", batchNum));
        if(SWCStringUtils.isEmpty(cacheUUID)){
            cacheUUID = UUID.randomUUID().toString();
        }
        Map<String,Object> calRequestParams = new HashMap<>(16);
        calRequestParams.put("cacheUUID",cacheUUID);
        calRequestParams.put("traceId", RequestContext.get().getTraceId());
        calRequestCache.put("cal_param", calRequestParams);


        // uncalstate maps to "4", and partialcaledstate, errorstate and caledstate all map to "3".
        Map<String,String> calModeMap = getCalModeMap();  //核算模式
        Map<String,String> operationParam = calPayRollTask.getOperationParam();
        // The tax item scheme version id is optional and stays null when operationParam has no
        // TAXITEMSCHEMEVID.
        Long taxItemSchemeVid = operationParam.get("TAXITEMSCHEMEVID")==null?null:Long.valueOf(operationParam.get("TAXITEMSCHEMEVID"));
        Map<String,Object> resultMap = null;
        try{
            // Calculates only the persons that beforeCalCheck stored on the task, not the raw
            // calPersonIdList. isSyncCal and calRecordId are passed through unchanged.
            resultMap = calService.cal(calPayRollTask.getCalPersons(), calTaskId, calType,
                    Integer.valueOf(operationParam.get("salaryItemCount")), calVersionNo, calModeMap, taxItemSchemeVid, false,
                    DefaultCalPersonSplit.getInstance(),batchNum, cacheUUID, isSyncCal, calRecordId, false);
        }catch(Exception ex){
            // Any failure of the calculation call overwrites the response with an error, which
            // drops the rejected entries, and releases the task's OP_CAL lock.
            LOGGER.error("SalaryCalService.salaryCal error.", ex );
            assembleErrorResponse(response,ex.getMessage(),calTaskId);
            PayrollTaskHelper.release("hsas_calpayrolltask", calPayRollTask.getCalPayRollTaskId().toString(), CalPersonOperationEnum.OP_CAL.getOperationKey());//释放锁
            return response;
        }
        // From here calRecordId is the one reported by the calculation, which is also the new
        // record on a first run.
        calRecordId = (Long)resultMap.get("calRecordId");
        // In async mode the rejected-person entries already in data stay in the response, and no
        // per-person results are collected.
        if(!isSyncCal){//异步模型直接返回
            response.put("success", true);
            response.put("message", "");
            response.put("calTaskId", calTaskId);
            response.put("calRecordId", calRecordId);
            LOGGER.info("salaryCalForAsync-end,calTaskId = {},calRecordId = {}", calTaskId,calRecordId);
            return response;
        }
        //同步核算
        Boolean isFinish = (Boolean)resultMap.get("isFinish");//核算是否完成
        // hscs results are appended to the list that already holds the status-rejected and
        // certificate-rejected entries.
        List<Map<String, Object>> dataList = (List<Map<String, Object>>)response.get("data");
        if(dataList==null){dataList=new ArrayList<>(10);}
        try{
            // hscs is called only when the in-process calculation reports it has not finished;
            // otherwise data keeps only the rejected entries.
            if(isSyncCal && !isFinish){
                List<Map<String, Object>> calDataList = (List<Map<String, Object>>)SWCMServiceUtils.invokeSWCService("hscs",
                        "IHSCSService", "syncSalaryCal",
                        new Object[]{calTaskId, calRecordId, calType});
                dataList.addAll(calDataList);
                response.put("data", dataList);
            }
        }catch (Exception ex){
            LOGGER.error("invokeSWCService IHSCSService.syncSalaryCal error.", ex);
            assembleErrorResponse(response,ex.getMessage(),calTaskId);
            //更新人员状态，避免一直为正在核算中
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "SWC_CAL_%s", calRecordId));
            List<Long> canCalPersonIdList = (List<Long>) resultMap.get("calpersonidList");
            Map<String,String> oldCalStatusMap = appCache.get("oldCalStatusMap", Map.class);
            CalHelper.handExceptionData(appCache, canCalPersonIdList, calRecordId, oldCalStatusMap, ex.getMessage(), calTaskId);
            return response;
        }
        // Successes are counted over all data entries, and failures are the requested count minus
        // successes. Example: 10 requested, 2 rejected by status, and 8 returned by hscs of which
        // 7 succeeded give the message 10, 7, 3.
        List<Map<String, Object>> successList = dataList.stream().filter(obj -> (Boolean)obj.get("success")).collect(Collectors.toList());
        int failCount = calPersonIdList.size()-successList.size();
        String message = ResManager.loadKDString("薪资计算完成，共{0}人，计算成功{1}人，计算失败{2}人。",
                "SalaryCalService_1", "swc-hsas-business", new Object[0]);
        response.put("success", true);
        response.put("message", MessageFormat.format(message,calPersonIdList.size(),successList.size(),failCount));
        response.put("calTaskId", calTaskId);
        response.put("calRecordId", calRecordId);
        LOGGER.info("salaryCal-end,calTaskId = {}", calTaskId);
        return response;
    }

    /**
     * 把档案关联检查不通过的数据加入返回结果中
     */
    private void addCertCheckErrorData(Long calTaskId, Map<String, Object> response) {
        // The cache is keyed by task id; the two lists hold person ids flagged as having no tax
        // file or an unaudited tax file.
        ISWCAppCache cache = SWCAppCache.get(String.format(Locale.ROOT,"caltask_notaxfile_%s", calTaskId));
        List<Long> noTaxFileIdList = cache.get("noTaxFileList", List.class);
        List<Long> noAuditTaxFileIdList = cache.get("noAuditTaxFileList", List.class);
        List<Map<String, Object>> tempDataList = new ArrayList(10);
        String noTaxFileMsg = ResManager.loadKDString("薪资档案未关联个税档案。", "PreCalCheckService_0", "swc-hsas-business", new Object[]{});
        String noAuditTaxFileMsg = ResManager.loadKDString("个税档案不是已审核，请先提交审核。",
                "PreCalCheckService_1", "swc-hsas-business", new Object[]{});
        // Each flagged id becomes a status-400 failure entry, and a person in both lists gets two
        // entries.
        buildErrorData(noTaxFileIdList,noTaxFileMsg,tempDataList);
        buildErrorData(noAuditTaxFileIdList,noAuditTaxFileMsg,tempDataList);
        List<Map<String, Object>> dataList = (List<Map<String, Object>>)response.get("data");
        // Appends to whatever data is already in the response instead of replacing it.
        if(dataList==null){dataList=new ArrayList(10);}
        dataList.addAll(tempDataList);
        response.put("data",dataList);
    }

    private void buildErrorData(List<Long> calPersonIdList, String msg, List<Map<String, Object>> dataList) {
        // A null or empty list adds nothing.
        if(SWCListUtils.isEmpty(calPersonIdList)){return ;}
        Map<String,Object> tempMap = null;
        for(Long id:calPersonIdList){
            tempMap = new HashMap<>(5);
            tempMap.put("success",false);
            tempMap.put("status",400);
            tempMap.put("message",msg);
            tempMap.put("calPersonId",id);
            tempMap.put("itemList",null);
            dataList.add(tempMap);
        }

    }

    @NotNull
    private Map<String, String> getCalModeMap() {
        // Returns a fresh mutable map on each call, so callers cannot change the mapping seen by a
        // later calculation.
        Map<String,String> calModeMap = new HashMap<>(4 );
        calModeMap.put("uncalstate", "4");
        calModeMap.put("partialcaledstate", "3");
        calModeMap.put("errorstate", "3");
        calModeMap.put("caledstate", "3");
        return calModeMap;
    }

    /**
     * 核算前校验
     */
    private boolean beforeCalCheck(CalPayRollTask calPayRollTask, Map<String, Object> response, List<Long> calPersonIdList, DynamicObject calTaskData, Long calRecordId) {
        //判断互斥锁
        String msg = CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calPayRollTask, CalPersonOperationEnum.OP_CAL);
        // A non-empty mutex message fails the check and returns without calling release, unlike
        // the later failures in this method.
        if(SWCStringUtils.isNotEmpty(msg)){
            assembleErrorResponse(response,msg,calPayRollTask.getCalPayRollTaskId());
            return false;
        }

        SalaryCalCheckService salaryCalCheckService = new SalaryCalCheckService();
        Map<String,Object> extParmaMap = new HashMap<>(16);
        // The business check receives the record id, null on a first run, and the invoke type
        // calInterface.
        extParmaMap.put("calRecordId", calRecordId);
        extParmaMap.put("invokeType", "calInterface");
        //核算前业务校验
        String errorMsg = salaryCalCheckService.beforeCalCheck(calPayRollTask,calTaskData,extParmaMap);
        if(SWCStringUtils.isNotEmpty(errorMsg)){
            assembleErrorResponse(response,errorMsg,calPayRollTask.getCalPayRollTaskId());
            return false;
        }
        //判断核算状态是否正确
        DynamicObjectCollection calPersonDataList = CalHelper.getCalPersonData(calPersonIdList, calPayRollTask.getCalPayRollTaskId(), null);
        String errMsg = ResManager.loadKDString("只有核算状态为未计算、税前计算完成、计算完成、计算失败，且停缓发状态不为终止发放的数据，才能进行计算。",
                "SalaryCalService_2", "swc-hsas-business", new Object[0]);
        // When no requested person passes the status query, the whole call fails and the OP_CAL
        // lock is released.
        if(calPersonDataList==null||calPersonDataList.isEmpty()){
            assembleErrorResponse(response,errMsg,calPayRollTask.getCalPayRollTaskId());
            PayrollTaskHelper.release("hsas_calpayrolltask", calPayRollTask.getCalPayRollTaskId().toString(), CalPersonOperationEnum.OP_CAL.getOperationKey());//释放锁
            return false;
        }
        // The task's person list is replaced with the ids returned by the status query, so the
        // later calculation only sees persons that may be calculated.
        List<Long> canCalPersonIdList = calPersonDataList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        calPayRollTask.setCalPersons(canCalPersonIdList);
        List<Map<String, Object>> dataList =  new ArrayList(10);
        Map<String,Object> tempMap = null;
        // Each requested id missing from the allowed list gets a status-400 entry. Example:
        // request [1,2,3] with allowed [1,3] adds one entry for 2.
        for(Long id : calPersonIdList){
            if(canCalPersonIdList.contains(id)){continue;}
            tempMap = new HashMap<>(5);
            tempMap.put("calPersonId",id);
            tempMap.put("itemList",null);
            tempMap.put("status",400);
            tempMap.put("success",false);
            tempMap.put("message",errMsg);
            dataList.add(tempMap);
        }
        List<CalPayRollTask> validDataList = new ArrayList(1);
        validDataList.add(calPayRollTask);
        //校验薪资档案是否关联个税档案并已审核
        Map<String, Object> result = CalHelper.checkCert(canCalPersonIdList, validDataList);
        // A null success flag from checkCert is treated as a failure.
        Boolean isSuccess = (Boolean)result.get("success");
        if(isSuccess!=null&&isSuccess){
            // The status-rejected entries are stored as data only when the certificate check
            // passes.
            response.put("data",dataList);
        }else{
            // A certificate failure discards the rejected entries, reports the msg from checkCert
            // and releases the OP_CAL lock.
            response.put("success", false);
            response.put("message",result.get("msg"));
            response.put("calTaskId", calPayRollTask.getCalPayRollTaskId());
            response.put("calRecordId", null);
            response.put("data",null);
            PayrollTaskHelper.release("hsas_calpayrolltask", calPayRollTask.getCalPayRollTaskId().toString(), CalPersonOperationEnum.OP_CAL.getOperationKey());//释放锁
            return false;
        }

        return true;
    }

    /**
     * The last parameter is the task id, despite its name.
     */
    private static void assembleErrorResponse(Map<String, Object> response, String errorMsg, Long calPayRollTask) {
        response.put("success", false);
        response.put("message", errorMsg);
        response.put("calTaskId", calPayRollTask);
        response.put("calRecordId", null);
        response.put("data",null);
    }

    /**
     * Dates are formatted as yyyy-MM-dd, and calRuleHisId is the text form of calrulev.id. calType
     * follows the same opentaxcal rule used in salaryCal. salaryItemCount and TAXITEMSCHEMEVID are
     * not set here.
     */
    private CalPayRollTask buildCalPayRollTaskObj(DynamicObject calTaskData){
        CalPayRollTask calPayRollTask = new CalPayRollTask();
        calPayRollTask.setCalPayRollTaskId(calTaskData.getLong("id"));
        calPayRollTask.setNumber(calTaskData.getString("number"));
        calPayRollTask.setName(calTaskData.getString("name"));
        calPayRollTask.setCountryId(calTaskData.getLong("country.id"));
        calPayRollTask.setOpenTaxCal(calTaskData.getString("calrulev.opentaxcal"));
        String calType = "cal";
        if(SWCStringUtils.equals("1", calPayRollTask.getOpenTaxCal())){
            calType = "preTaxCal";
        }
        Map<String,String> operationParam = new HashMap<>(16);
        operationParam.put("enddate", SWCDateTimeUtils.format(calTaskData.getDate("enddate"), "yyyy-MM-dd"));
        operationParam.put("startdate", SWCDateTimeUtils.format(calTaskData.getDate("startdate"), "yyyy-MM-dd"));
        operationParam.put("calType", calType);
        operationParam.put("calRuleHisId", String.valueOf(calTaskData.getLong("calrulev.id")));
        calPayRollTask.setOperationParam(operationParam);
        return calPayRollTask;
    }

    /**
     * 核算人员，并在本方法内同步取回核算结果
     * @param calTaskId 核算任务id
     * @param calPersonIdList 人员id列表
     */
    public Map<Long,Map<String, Object>> calculateForSettlement(Long calTaskId, List<Long> calPersonIdList, String batchNum, Long calRecordId){
        // Always calculates synchronously with no cache UUID and skips the mutex, business, status
        // and certificate checks. Every requested person ends up in the returned map as either an
        // hscs result or a failure entry.
        LOGGER.info("calculateForSettlement start,calTaskId = {}", calTaskId);
        // The map is keyed by person id, so one id listed twice yields one entry.
        Map<Long, Map<String, Object>> response = new HashMap<>(calPersonIdList.size());//reponse key是人员id
        // Stays false if the calculation throws, but that path returns before it is read.
        Boolean isFinished = false;//核算是否完成，如果核算已经完成，就无需调用hscs同步核算结果了
        String calType = "cal";
        List<Long> canCalPersonIdList = null;
        try {
            // Any exception in this block marks every requested person as failed with the
            // exception message.
            DynamicObject calTaskData = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
            //封装参数
            CalPayRollTask calPayRollTask = buildCalPayRollTaskObj(calTaskData);
            calPayRollTask.setCalPersons(calPersonIdList);
            CalTableCalService calService = new CalTableCalService();
            Map<String,Object> versionDataMap = new HashMap<>(16);
            SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
            QFilter qFilter = new QFilter("id", "=", calTaskData.getLong("calrulev.id"));
            DynamicObjectCollection calRuleData = calRuleHisHelper.queryOriginalCollection("id,calruleitementry.id,calruleitementry.salaryitem.id", new QFilter[]{qFilter});
            // salaryItemCount is the number of rows returned by the rule query, which selects
            // entry-level fields of the task's rule version.
            calPayRollTask.getOperationParam().put("salaryItemCount",String.valueOf(calRuleData.size()));
            // 获取公式、档次缓存信息
            String confirmMessage = CalHelper.initCalFormulaGradeInfo(calPayRollTask, versionDataMap);
            // 初始化工资表公式、档等缓存版本信息
            if(SWCStringUtils.isNotEmpty(confirmMessage)){
                Map<String,Object> formulaAndGradeMap = (Map<String, Object>) versionDataMap.get("formula_grade_cachekey");
                if(formulaAndGradeMap!=null){
                    String calVersionNo = CalTableCalHelper.createCalVersion(formulaAndGradeMap);                //初始化计算版本
                    formulaAndGradeMap.put("calVersionNo", calVersionNo);
                    calService.cacheVersionData(versionDataMap, formulaAndGradeMap, false);                //缓存版本数据
                }
            }
            LOGGER.info("calPersonIdList size is {},calTaskId = {}",calPersonIdList.size(),calTaskId);
            Map<String,Object> dataMap = (Map<String, Object>) versionDataMap.get("formula_grade_verion");
            String calVersionNo = (String)dataMap.get("calVersionNo");
            if(SWCStringUtils.equals("1", calPayRollTask.getOpenTaxCal())){
                calType = "preTaxCal";
            }
            Map<String,String> calModeMap = getCalModeMap();  //核算模式
            Map<String,String> operationParam = calPayRollTask.getOperationParam();
            Long taxItemSchemeVid = operationParam.get("TAXITEMSCHEMEVID")==null?null:Long.valueOf(operationParam.get("TAXITEMSCHEMEVID"));

            Map<String, Object> calResultMap = calService.cal(calPayRollTask.getCalPersons(), calTaskId, calType,
                    Integer.valueOf(operationParam.get("salaryItemCount")), calVersionNo, calModeMap, taxItemSchemeVid, false,
                    DefaultCalPersonSplit.getInstance(), batchNum, null, Boolean.TRUE, calRecordId, false);
            isFinished = (Boolean)calResultMap.get("isFinish");
            canCalPersonIdList = (List<Long>) calResultMap.get("calpersonidList");
            // A given calRecordId is kept; otherwise the record created by this calculation is
            // used for the hscs call.
            if(calRecordId==null){
                calRecordId = (Long)calResultMap.get("calRecordId");
            }

        } catch (Exception ex) {
            LOGGER.error("calculateForSettlement error", ex);
            handFailData(calPersonIdList, response, ex.getMessage());
            return response;
        }
        // Requested persons that the calculation did not accept get a status-400 entry with the
        // calculation-status message.
        if(calPersonIdList.size()>canCalPersonIdList.size()){
            Map<String, Object> tempMap = null;
            String errMsg = ResManager.loadKDString("只有核算状态为未计算、税前计算完成、计算完成、计算失败，且停缓发状态不为终止发放的数据，才能进行计算。",
                    "SalaryCalService_2", "swc-hsas-business", new Object[0]);
            for(Long id : calPersonIdList){
                if(canCalPersonIdList.contains(id)){continue;}
                tempMap = new HashMap<>(16);
                tempMap.put("success",Boolean.FALSE);
                tempMap.put("message",errMsg);
                tempMap.put("calPersonId",id);
                tempMap.put("status",400);
                tempMap.put("failType", "");
                tempMap.put("itemList",null);
                response.put(id,tempMap);
            }
        }
        // A finished calculation returns now, so the map holds only the rejected entries.
        if(isFinished!=null&&isFinished){
            return response;
        }
        try {
            List<Map<String, Object>> calDataList = (List<Map<String, Object>>) SWCMServiceUtils.invokeSWCService("hscs",
                "IHSCSService", "syncSalaryCal",
                new Object[]{calTaskId, calRecordId, calType});
            //把hscs返回结果按照人员id存入map中
            LOGGER.info("calDataList size is {},calTaskId = {}",calDataList.size(),calTaskId);
            // The lambda named k1, k2 merges duplicate calPersonId values and keeps the first map;
            // putAll then overwrites any earlier entry for the same id.
            response.putAll(calDataList.stream().collect(Collectors.toMap(obj->(Long)obj.get("calPersonId"), obj->obj, (k1, k2)->k1)));
        }catch (Exception e){
            LOGGER.error("invoke syncSalaryCal error", e);
            // Only the accepted persons are marked failed, so the status-rejected entries stay as
            // they were.
            handFailData(canCalPersonIdList, response, e.getMessage());
        }
        LOGGER.info("calculateForSettlement end,calTaskId = {}", calTaskId);
        return response;
    }

    private void handFailData(List<Long> calPersonIdList, Map<Long, Map<String, Object>> response, String msg) {
        // Leaves the response unchanged for a null or empty list. An existing entry for the same
        // person is overwritten.
        if(SWCListUtils.isEmpty(calPersonIdList)){return;}
        Map<String, Object> tempMap = null;
        for (Long personId : calPersonIdList) {
            tempMap = new HashMap<>(16);
            tempMap.put("success", Boolean.FALSE);
            tempMap.put("message", msg);
            tempMap.put("calPersonId", personId);
            tempMap.put("status", 400);
            tempMap.put("failType", "");
            tempMap.put("itemList", null);
            response.put(personId,tempMap);
        }
    }

    /**
     * 取消核算前校验
     */
    public String cancelCalCheck(long calTaskId){
        // Returns the not-found message for a missing task; otherwise it returns whatever the
        // CANCEL_CAL mutex check returns.
        DynamicObject calTaskData = CalPayrollTaskHelper.queryTaskInfoById(calTaskId);
        if(calTaskData == null){
            return ResManager.loadKDString("核算任务不存在或已删除。", "SalaryCalService_0", "swc-hsas-business", new Object[0]);
        }
        CalPayRollTask calPayRollTask = buildCalPayRollTaskObj(calTaskData);
        return CalPayrollTaskHelper.checkCalPayRollTaskIsMutex(calPayRollTask, CalPersonOperationEnum.CANCEL_CAL);
    }
}
