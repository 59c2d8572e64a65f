/*
 * Prepares and runs payroll calculation tasks. It sizes calculation groups from salary parameters,
 * detects formula and data-grade version changes before a run, and hands the run to
 * CalTableCalService. checkCert checks license (cert) occupancy, stopping at the first failure: it
 * picks the tasks with tax calculation on, maps calculation persons to person index IDs and salary
 * files, checks that cert details exist, verifies the cert, then calls the SIT service once per
 * country for persons holding an effective tax file. Warnings from these checks collect in one
 * shared result map, ranked by infoLevelMap, and handlePrompts later shows that map as a notice
 * form. handExceptionData restores earlier statuses, writes failure details, and updates the
 * record, progress and caches inside one transaction.
 */
package kd.swc.hsas.business.cal.helper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsas.business.cal.impl.DefaultCalPersonSplit;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalRequestStatusEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalStatusEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 薪酬计算通用帮助类
 */
@SdkDeprecated
public class CalHelper {

    private static final Log logger = LogFactory.getLog(CalHelper.class);

    /**
     * Fallback group size returned by getSplitCount when the calbatchparam parameter is absent or
     * either of its two factors is empty.
     */
    private static final int DEFAULT_COUNT = 2500;

    // 默认的税款停缴字段的值
    private static final String TAXSTATUS_STOP = "0";

    /**
     * Ranks message severities for compareInfoLevel, where a higher number wins, so FORBIDDEN
     * outranks EXCEED, WARNING and NORMAL. Keys not in this map, including null, count as lowest
     * in compareInfoLevel.
     */
    private static Map<String, Integer> infoLevelMap = new HashMap<>(4);

    /**
     * getBooleanSysTemParamValue accepts only this exact lowercase literal and STR_FALSE; any
     * other stored text falls back to the caller's default.
     */
    public static final String STR_TRUE = "true";

    public static final String STR_FALSE = "false";

    static {
        infoLevelMap.put("FORBIDDEN", 4);// 禁用等级最高
        infoLevelMap.put("EXCEED", 3);
        infoLevelMap.put("WARNING", 2);
        infoLevelMap.put("NORMAL", 1);// 正常等级最底
    }

    /**
     * 计算参数—薪酬计算方面的 计算组数 = 并行度*每批分组数
     *
     * @return 计算组数
     */
    public static int getSplitCount() {
        // A null or empty parameter map means no batch configuration is saved, so the default size
        // applies.
        Map<String, Object> paramDataMap = SWCSalaryParameterServiceHelper.getSalaryParam("calbatchparam");
        if (paramDataMap == null || paramDataMap.size() == 0) {
            return DEFAULT_COUNT;// 每组默认2500人
        }
        // Both factors are stored as strings. Only empty values fall back to the default, because
        // new BigDecimal throws NumberFormatException on non-numeric text.
        String threadDealCount = (String)paramDataMap.get("threadDealCount");
        String batchCount = (String)paramDataMap.get("batchCount");
        if (SWCStringUtils.isEmpty(threadDealCount) || SWCStringUtils.isEmpty(batchCount)) {
            return DEFAULT_COUNT;// 每组默认2500人
        }
        // Example: threadDealCount "4" and batchCount "500" give 2000 persons per group; intValue
        // drops any fraction, so "2.5" and "3" give 7.
        BigDecimal splitCount = new BigDecimal(threadDealCount).multiply(new BigDecimal(batchCount));
        return splitCount.intValue();
    }

    /**
     * 校验改次计算是否存在历史版本，并在缓存中获取历史版本数据
     * 
     * @param calPayRollTask 薪酬（福利）计算任务
     * @param versionData 版本数据
     * @return 消息提醒
     */
    public static String initCalFormulaGradeInfo(CalPayRollTask calPayRollTask, Map<String, Object> versionData) {
        // operationParam must hold calRuleHisId, which is parsed with Long.valueOf and so must be
        // present and numeric, along with calType, startdate, enddate and TAXITEMSCHEMEVID.
        Map<String, String> operationParam = calPayRollTask.getOperationParam();

        // 获取当前计算公式与数据分级版本信息
        CalTableCalService calService = new CalTableCalService();
        // Current formula and data-grade version info for the rule history, calculation type,
        // period and tax item scheme. Every branch below stores this map, in the cache or in
        // versionData.
        Map<String, Object> formulaAndGradeMap = calService.getCalFormulaGradeVInfo(
            Long.valueOf(operationParam.get("calRuleHisId")), operationParam.get("calType"),
            operationParam.get("startdate"), operationParam.get("enddate"), operationParam.get("TAXITEMSCHEMEVID"));
        // An empty version number means the task has no stored calculation version yet.
        String calVersionNo = calService.getTaskCalVersionNo(calPayRollTask.getCalPayRollTaskId());

        // 第一次计算做版本化
        if (SWCStringUtils.isEmpty(calVersionNo)) {
            // On a first run a new version is created from the current info and no confirmation is
            // needed, so the method returns null after caching.
            calVersionNo = CalTableCalHelper.createCalVersion(formulaAndGradeMap);
            formulaAndGradeMap.put("calVersionNo", calVersionNo);
            calService.cacheVersionData(versionData, formulaAndGradeMap, false);
            return null;
        }

        // 比对当前计算与历史计算的版本
        formulaAndGradeMap.put("calVersionNo", calVersionNo);
        // Loads the info frozen under the task's existing version and rebuilds it as a map of the
        // same shape, tagged with the same version number, so the two maps can be compared and
        // either one applied.
        DynamicObjectCollection dynamicObjects = calService.getCalVersionFormulaGradeVInfo(calVersionNo, Long.valueOf(operationParam.get("calRuleHisId")));
        Map<String, Object> calversionDataMap = calService.assembleFormulaGradeByDyObj(dynamicObjects);
        calversionDataMap.put("calVersionNo", calVersionNo);
        // diffMap may carry diffFormula and diffGrade text; an empty map means neither formulas
        // nor grades changed.
        Map<String, String> diffMap = calService.checkCalVersionDiff(dynamicObjects, formulaAndGradeMap);

        // 公式与分级都无更新
        if (diffMap.size() == 0) {
            calService.cacheVersionData(versionData, formulaAndGradeMap, false);
            return null;
        }

        // 构造缓存数据，前端使用
        versionData.put("formula_grade_cachekey", formulaAndGradeMap);
        // Unlike the two branches above, nothing is cached here. Both the current and the old info
        // go into the caller's versionData so the front end can apply either one after the user
        // answers the returned prompt.
        versionData.put("formula_grade_verionold", calversionDataMap);

        // 构造返回前端的提醒信息
        return buildConfirmMessage(diffMap);
    }

    /**
     * Appends difference segments to a fixed lead sentence. When both diffFormula and diffGrade
     * are non-empty, the combined two-argument pattern is used. When only one is set, only its own
     * segment is added. When neither is set, only the lead text is returned. MessageFormat puts
     * the raw diff strings into {0} and {1}.
     */
    private static String buildConfirmMessage(Map<String, String> diffMap) {
        String msg = ResManager.loadKDString("有如下计算元素产生新版本，是否应用新版本参与计算。", "HSASCalTableList_128", "swc-hsas-formplugin", new Object[0]);
        if (SWCStringUtils.isNotEmpty(diffMap.get("diffFormula")) && SWCStringUtils.isNotEmpty(diffMap.get("diffGrade"))) {
            String msg1 = ResManager.loadKDString("计算公式：{0},数据分级：{1}", "CalConfirmPlugin_14", "swc-hsas-formplugin",
                new Object[0]);
            msg += MessageFormat.format(msg1, diffMap.get("diffFormula"), diffMap.get("diffGrade"));
        } else {
            if (SWCStringUtils.isNotEmpty(diffMap.get("diffFormula"))) {
                String msg2 = ResManager.loadKDString("计算公式：{0}", "CalConfirmPlugin_12", "swc-hsas-formplugin", new Object[0]);
                msg += MessageFormat.format(msg2, diffMap.get("diffFormula"));
            }
            if (SWCStringUtils.isNotEmpty(diffMap.get("diffGrade"))) {
                String msg3 = ResManager.loadKDString("数据分级：{0}", "CalConfirmPlugin_13", "swc-hsas-formplugin", new Object[0]);
                msg += MessageFormat.format(msg3, diffMap.get("diffGrade"));
            }
        }
        return msg;
    }

    /**
     * 开始计算，内部调用静默计算
     *
     * @param calPayRollTask 薪酬（福利）计算任务
     * @param versionData 版本数据
     * @param calModeMap 计算模式
     * @param resultCheck 结果检查
     * @param batchnum 计算人员批次
     * @param cacheUUID 缓存参数
     * @return 计算结果
     * @throws Exception
     */
    public static Map<String, Object> startCal(CalPayRollTask calPayRollTask, Map<String, Object> versionData,
        Map<String, String> calModeMap, boolean resultCheck, String batchnum, String cacheUUID)
        throws Exception {
        // Delegates with resetProration set to false.
        return startCal(calPayRollTask, versionData, calModeMap, resultCheck, batchnum, cacheUUID,
            Boolean.FALSE);
    }

    /**
     * 开始计算，内部调用静默计算
     *
     * @param calPayRollTask 薪酬（福利）计算任务
     * @param versionData 版本数据
     * @param calModeMap 计算模式
     * @param resultCheck 结果检查
     * @param batchnum 计算人员批次
     * @param cacheUUID 缓存参数
     * @param resetProration 是否重置折算比例
     * @return 计算结果
     * @throws Exception
     */
    public static Map<String, Object> startCal(CalPayRollTask calPayRollTask, Map<String, Object> versionData,
                                               Map<String, String> calModeMap, boolean resultCheck, String batchnum, String cacheUUID,
                                               boolean resetProration)
            throws Exception {
        // The calculation persons read here are replaced after the run with the list the service
        // actually calculated.
        CalTableCalService calService = new CalTableCalService();
        Long calPayRollTaskId = calPayRollTask.getCalPayRollTaskId();
        List<Long> calPersonIds = calPayRollTask.getCalPersons();
        // A task whose handle-proration flag is "0" never resets proration, whatever the caller
        // passed.
        if ("0".equals(calPayRollTask.getHandleProration())) {
            resetProration = false;
        }
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        // TAXITEMSCHEMEVID is optional and becomes null when absent. salaryItemCount, parsed below
        // with Integer.valueOf, must be present.
        Long taxItemSchemeVid = operationParam.get("TAXITEMSCHEMEVID") == null ? null : Long.valueOf(operationParam.get("TAXITEMSCHEMEVID"));
        // versionData must hold a non-null calVersionNo, or toString throws. Persons are split
        // into batches by the DefaultCalPersonSplit singleton, and batchnum and cacheUUID are
        // passed through to the service.
        Map<String, Object> map = calService.cal(
            calPersonIds,
            calPayRollTaskId,
            operationParam.get("calType"),
            Integer.valueOf(operationParam.get("salaryItemCount")),
            versionData.get("calVersionNo").toString(),
            calModeMap,
            taxItemSchemeVid,
            resultCheck,
            DefaultCalPersonSplit.getInstance(),
            batchnum,
            cacheUUID,
            false,
            null,
            resetProration);

        // 移除真实计算返回的参与计算人员ID
        List<Long> calPersonIdList = (List<Long>)map.remove("calpersonidList");

        // 将参与计算的人员ID重新设置到计算任务
        calPayRollTask.setCalPersons(calPersonIdList);

        // 封装计算结果
        map.put("calTaskId", calPayRollTask.getCalPayRollTaskId());
        // The caller receives the service's result map with the person list removed and task
        // identity added; starttime is stamped after cal has returned.
        map.put("calTaskName", calPayRollTask.getName());
        map.put("starttime", new Date());
        map.put("calType", operationParam.get("calType"));
        return map;
    }

    /**
     * 收集人员主数据ID与计算人员的对应关系，以及需要计算个税的薪酬档案关系
     *
     * @param calPersonIdList 计算人员列表
     * @param salaryFilePersonIndexRelMap 薪酬档案ID与人员主数据ID的映射
     * @param salaryFileCalPersonRelMap 计算人员ID与薪酬档案ID的映射
     * @param needTaxCalIdList 需要计算个税的ID集合
     * @return 人员主数据ID与计算人员的对应关系
     */
    public static Map<Long, DynamicObject> collectPersonInfoMap(List<Long> calPersonIdList,
        Map<Long, Long> salaryFilePersonIndexRelMap, Map<Long, Long> salaryFileCalPersonRelMap,
        List<Long> needTaxCalIdList) {
        // Fills the two relation maps passed in as a side effect and returns calculation persons
        // keyed by person index ID. Empty input or an empty query result returns an empty map and
        // leaves both out-maps untouched.
        logger.info("begin collectPersonInfoMap");
        if (CollectionUtils.isEmpty(calPersonIdList)) {
            return new HashMap<>(0);
        }
        // 查询计算人员及其薪酬档案信息
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // One query loads each calculation person with its salary file, person, pay status,
        // employee number and display name; checkCertDetail later uses the last three to build its
        // message.
        DynamicObjectCollection calPersons = helper.queryOriginalCollection(
                "id,salaryfile.id,salaryfile.person.id,salaryfile.paystatus,salaryfile.employee.empnumber,salaryfile.employee.showname", new QFilter[] {
                        new QFilter("id", "in", calPersonIdList) });
        if (CollectionUtils.isEmpty(calPersons)) {
            return new HashMap<>(0);
        }
        // Person IDs taken from the salary files; hsas_personhr maps them to person index IDs,
        // which are the IDs the cert checks use.
        List<Long> personIdList =
            calPersons.stream().map(calPerson -> calPerson.getLong("salaryfile.person.id")).collect(Collectors.toList());

        // The same helper is pointed at a second entity for the next query.
        helper.setEntityName("hsas_personhr");

        DynamicObjectCollection personhrs =
            helper.queryOriginalCollection("id,personindexid", new QFilter[] {new QFilter("id", "in", personIdList)});
        if (CollectionUtils.isEmpty(personhrs)) {
            return new HashMap<>(0);
        }
        // Lookup from personhr id to personindexid, used for every calculation person below.
        Map<Long, Long> personHrIndexMap = personhrs.stream()
            .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong("personindexid")));
        Map<Long, DynamicObject> personhrMap = new HashMap<>(personhrs.size());
        Long personIndexId = null;
        Long personId = null;
        for (DynamicObject calPerson : calPersons) {
            personId = calPerson.getLong("salaryfile.person.id");
            personIndexId = personHrIndexMap.get(personId);
            // Only the first calculation person per person index ID is kept, so two calculation
            // persons whose salary files share one person index count once in the license check.
            if (!personhrMap.containsKey(personIndexId)) {
                personhrMap.put(personIndexId, calPerson);
            }
            // 如果在需要计算个税的列表中，采集薪酬档案与人员主数据、计算人员的关系
            if (needTaxCalIdList.contains(calPerson.getLong("id"))) {
                // These two relations feed filterNoTaxFileData: salary file to person index ID,
                // and calculation person to salary file.
                salaryFilePersonIndexRelMap.put(calPerson.getLong("salaryfile.id"), personIndexId);
                salaryFileCalPersonRelMap.put(calPerson.getLong("id"), calPerson.getLong("salaryfile.id"));
            }
        }
        logger.info("end collectPersonInfoMap");
        return personhrMap;
    }

    /**
     * Keeps only the tasks whose openTaxCal is "1" and appends all their calculation person IDs to
     * needTaxCalIdList. For those tasks getCalPersons must not be null, because addAll needs a
     * collection.
     */
    private static List<CalPayRollTask> getNeedTaxCalDataMap(List<CalPayRollTask> validDatas,
        List<Long> needTaxCalIdList) {
        List<CalPayRollTask> taxCalTaskDataList = new ArrayList<>(validDatas.size());
        for (CalPayRollTask task : validDatas) {
            if (!"1".equals(task.getOpenTaxCal())) {
                continue;
            }
            taxCalTaskDataList.add(task);
            needTaxCalIdList.addAll(task.getCalPersons());
        }
        return taxCalTaskDataList;
    }

    /**
     * 校验许可
     *
     * @param calPersonIdList 计算人员ID列表
     * @param validDatas 计算任务
     * @return 结果
     */
    public static Map<String, Object> checkCert(List<Long> calPersonIdList, List<CalPayRollTask> validDatas) {
        // Stops at the first failing result. Blocking failures are returned directly. Non-blocking
        // warnings from the cert and SIT checks accumulate in resultMap and are merged into the
        // last successful result at the end. Any exception is logged and turned into an error
        // result instead of being thrown.
        logger.info("begin checkCert");
        Map<String, Object> result;
        try {
            // Sized to the person count because at most one entry per calculation person is added.
            Map<Long, Long> salaryFilePersonIndexRelMap = new HashMap<>(calPersonIdList.size());
            Map<Long, Long> salaryFileCalPersonRelMap = new HashMap<>(calPersonIdList.size());
            List<Long> needTaxCalIdList = new ArrayList<>(16);
            // Must run before collectPersonInfoMap, because that method reads the needTaxCalIdList
            // filled here.
            List<CalPayRollTask> taxCalTaskDataList = getNeedTaxCalDataMap(validDatas, needTaxCalIdList);
            // 查询人员信息
            Map<Long, DynamicObject> personMap =
                collectPersonInfoMap(calPersonIdList, salaryFilePersonIndexRelMap, salaryFileCalPersonRelMap,
                    needTaxCalIdList);

            // Person index IDs after de-duplication; cert detail and cert checks work on these,
            // not on calculation person IDs.
            List<Long> personIndexIdList = new ArrayList<>(personMap.keySet());
            List<Long> existPidList = new ArrayList<>(personIndexIdList.size());
            // 校验人员的许可明细是否存在
            result = checkCertDetail(personMap, personIndexIdList, existPidList);
            if (!Boolean.TRUE.equals(result.get("success"))) {
                return result;
            }
            Map<String, Object> resultMap = new HashMap<>(3);
            // 校验人员许可
            Map<String, Object> calCertResult =
                SWCCertCommonHelper.verifyCert("/UHMBBGZQ65X", "hsas_calpayrolltask", existPidList);
            // Only persons with a cert detail are verified. A forbidden result stops here; shown
            // warnings are merged into resultMap.
            result = handleCheckCertResult(calCertResult, resultMap);
            if (!Boolean.TRUE.equals(result.get("success"))) {
                return result;
            }
            // 未开启个税计算的任务不需要校验个税档案
            if (taxCalTaskDataList.size() > 0) {
                // 过滤无效的个税档案
                // key=>taskId,value=>无个税档案的计算人员
                Map<Long, List<Long>> noTaxFileTaskMap = new HashMap<>(16);
                // key=>taskId,value=>未生效的个税档案的计算人员
                Map<Long, List<Long>> noAuditTaxFileMap = new HashMap<>(16);
                // Returns country ID mapped to the person index IDs that need a tax-side cert
                // check. It also fills, per task, the persons with no usable tax file and those
                // whose tax files are not yet effective.
                Map<Long, List<Long>> countryMap = filterNoTaxFileData(salaryFilePersonIndexRelMap,
                    salaryFileCalPersonRelMap, taxCalTaskDataList, noTaxFileTaskMap, noAuditTaxFileMap);
                Map<String, Object> params = null;
                for (Map.Entry<Long, List<Long>> entry : countryMap.entrySet()) {
                    // 如果没有数据
                    if (entry.getValue().size() == 0) {
                        continue;
                    }
                    // 按地区请求许可校验接口
                    params = new HashMap<>(2);
                    // Each country is checked separately; the request's data entry is that
                    // country's list of person index IDs.
                    params.put("countryid", entry.getKey());
                    params.put("data", entry.getValue());
                    printLog("checkCertInSIT request=>", params);
                    // The response's data map is handed to the same handler as verifyCert's
                    // result, so it must carry the same msg and isforbidden entries.
                    Map<String, Object> taxResult = (Map<String, Object>)SWCMServiceUtils.invokeSITService("sitbs",
                        "ISITBSService", "checkCertInSIT", new Object[] {params});
                    printLog("checkCertInSIT respones=>", taxResult);
                    result = handleCheckCertResult((Map<String, Object>)taxResult.get("data"), resultMap);
                    if (!Boolean.TRUE.equals(result.get("success"))) {
                        return result;
                    }
                }

                // 保存没有个税档案的计算任务信息到缓存
                ISWCAppCache appCache = null;
                List<Long> noTaxFileList = null;
                List<Long> noAuditTaxFileList = null;
                // Each task gets its own app cache keyed by caltask_notaxfile_ and the task ID.
                // Empty lists are not written, so an earlier value under the same key is left in
                // place.
                for (CalPayRollTask task : taxCalTaskDataList) {
                    appCache = SWCAppCache
                        .get(String.format(Locale.ROOT, "caltask_notaxfile_%s", task.getCalPayRollTaskId()));
                    noTaxFileList = noTaxFileTaskMap.get(task.getCalPayRollTaskId());
                    noAuditTaxFileList = noAuditTaxFileMap.get(task.getCalPayRollTaskId());
                    if (!SWCListUtils.isEmpty(noTaxFileList)) {
                        appCache.put("noTaxFileList", noTaxFileList);
                    }
                    if (!SWCListUtils.isEmpty(noAuditTaxFileList)) {
                        appCache.put("noAuditTaxFileList", noAuditTaxFileList);
                    }
                }
            }

            // messageList is present only when some check returned a message to show; otherwise
            // handleFailMessage leaves the result unchanged.
            List<String> messageList = (List)resultMap.get("messageList");
            handleFailMessage(messageList, result, resultMap);
        } catch (Exception exception) {
            logger.error("checkCert error", exception);
            return getExceptionResult(exception);
        }
        logger.info("end checkCert");
        return result;
    }

    /**
     * Joins the messages with <br/> and marks the result for the parent view, since isCurrentView
     * is false. success stays true, so the caller may continue. msgType is "1" when the winning
     * showMessageType is "1", otherwise "2".
     */
    private static void handleFailMessage(List<String> messageList, Map<String, Object> result,
        Map<String, Object> resultMap) {
        // 如果没有失败信息，直接返回
        if (!CollectionUtils.isEmpty(messageList)) {
            StringBuilder sb = new StringBuilder();
            for (String message : messageList) {
                if (sb.length() > 0) {
                    sb.append("<br/>");
                }
                sb.append(message);
            }
            result.put("msg", sb.toString());
            result.put("messageList", messageList);
            result.put("isCurrentView", Boolean.FALSE);
            result.put("msgType", SWCStringUtils.equals((String)resultMap.get("showMessageType"), "1") ? "1" : "2");
            result.put("infoType", resultMap.get("infoType"));
        }
    }

    /**
     * Error result shown on the current view with msgType "1". It uses the exception's message, or
     * a generic localized text when the message is empty.
     */
    private static Map<String, Object> getExceptionResult(Exception exception) {
        Map<String, Object> exceptionResult = new HashMap<>(4);
        String errorMsg = exception.getMessage();
        if (SWCStringUtils.isEmpty(errorMsg)) {
            errorMsg = ResManager.loadKDString("发生未知异常，请联系管理员处理。", "CalHelper_3", "swc-hsas-business", new Object[0]);
        }
        exceptionResult.put("msg", errorMsg);
        exceptionResult.put("msgType", "1");
        exceptionResult.put("success", Boolean.FALSE);
        exceptionResult.put("isCurrentView", Boolean.TRUE);
        return exceptionResult;
    }

    /**
     * Logs obj as JSON. A serialization error is logged rather than thrown, so logging never
     * interrupts the check.
     */
    public static void printLog(String msg, Object obj) {
        try {
            logger.info(msg, SWCJSONUtils.toString(obj));
            logger.info(SWCJSONUtils.toString(obj));
        } catch (Exception e) {
            logger.error(msg, e);
        }
    }

    /**
     * Groups relation rows by salary file. Example: rows (10,100), (10,101) and (11,200) give
     * {10:[100,101], 11:[200]}.
     */
    private static Map<Long, List<Long>> getSalaryTaxFileRelMap(DynamicObjectCollection salaryTaxFileRelList) {
        Map<Long, List<Long>> salaryTaxFileRelMap = new HashMap<>(salaryTaxFileRelList.size());
        List<Long> taxFileIdList = null;
        for (DynamicObject obj : salaryTaxFileRelList) {
            taxFileIdList = salaryTaxFileRelMap.get(obj.getLong("salaryfile.id"));
            if (taxFileIdList == null) {
                taxFileIdList = new ArrayList<>(10);
                salaryTaxFileRelMap.put(obj.getLong("salaryfile.id"), taxFileIdList);
            }
            taxFileIdList.add(Long.valueOf(obj.getLong("taxfile")));
        }
        return salaryTaxFileRelMap;
    }

    /**
     * For each tax-enabled task, every calculation person ends up in exactly one place or none. A
     * person whose salary file has no effective relation goes to the task's no-tax-file list.
     * Otherwise isNeedCheckCert decides between the not-effective list, the no-tax-file list, the
     * country list, or nowhere when all tax files are stopped.
     */
    private static Map<Long, List<Long>> filterNoTaxFileData(Map<Long, Long> salaryFilePersonIndexRelMap,
        Map<Long, Long> salaryFileCalPersonRelMap, List<CalPayRollTask> taxCalTaskDataList,
        Map<Long, List<Long>> noTaxFileTaskMap, Map<Long, List<Long>> noAuditTaxFileMap) {
        // key=>地区ID,value=>人员主数据ID集合
        Map<Long, List<Long>> countryMap = new HashMap<>(16);
        // 查询个税——薪酬档案关系信息
        DynamicObjectCollection salaryTaxFileRelList = getSalaryTaxFileRelData(salaryFilePersonIndexRelMap.keySet());
        // 获取薪酬档案对应的个税档案关系
        Map<Long, List<Long>> salaryTaxFileRelMap = getSalaryTaxFileRelMap(salaryTaxFileRelList);
        // 获取所有的查询参数
        List<Map<String, Object>> dataList =
            getDataList(taxCalTaskDataList, salaryTaxFileRelMap, salaryFileCalPersonRelMap);
        // 查询个税档案指定属性信息
        Map<Long, Map<String, Object>> taxFileMap = queryTaxFileInfo(dataList);
        // Loop variables reused across iterations.
        Long salaryFileId = null;
        List<Long> taxFileIdList = null;
        List<Long> tempList = null;
        List<Long> noTaxFileList = null;
        List<Long> noAuditTaxFileList = null;
        // 按地区过滤出有生效个税档案的人员
        for (CalPayRollTask task : taxCalTaskDataList) {
            // 如果没有计算人员，则跳过
            if (task.getCalPersons() == null) {
                continue;
            }
            // getOrDefault returns a new list when the key is absent, and the list is put back
            // after the inner loop, so tasks of the same country share and extend one person list.
            tempList = countryMap.getOrDefault(task.getCountryId(), new ArrayList<>(10));
            noTaxFileList = noTaxFileTaskMap.getOrDefault(task.getCalPayRollTaskId(), new ArrayList<>(10));
            noAuditTaxFileList = noAuditTaxFileMap.getOrDefault(task.getCalPayRollTaskId(), new ArrayList<>(10));
            for (Long calPersonId : task.getCalPersons()) {
                // 获取薪酬档案ID
                salaryFileId = salaryFileCalPersonRelMap.get(calPersonId);
                // 获取薪酬档案对应的个税档案ID列表
                taxFileIdList = salaryTaxFileRelMap.get(salaryFileId);
                // 如果没个税档案，则不校验
                if (SWCListUtils.isEmpty(taxFileIdList)) {
                    noTaxFileList.add(calPersonId);
                    continue;
                }
                // 如果个税档案不需要校验
                if (!isNeedCheckCert(taxFileIdList, taxFileMap, noAuditTaxFileList, calPersonId, noTaxFileList)) {
                    continue;
                }
                // 将该人员主数据ID加入地区人员列表中
                if (tempList.contains(salaryFilePersonIndexRelMap.get(salaryFileId))) {
                    continue;
                }
                tempList.add(salaryFilePersonIndexRelMap.get(salaryFileId));
            }
            countryMap.put(task.getCountryId(), tempList);
            noTaxFileTaskMap.put(task.getCalPayRollTaskId(), noTaxFileList);
            noAuditTaxFileMap.put(task.getCalPayRollTaskId(), noAuditTaxFileList);
        }
        return countryMap;
    }

    /**
     * Returns true as soon as any of the person's tax files is found, has status "C" and is not
     * stopped. Otherwise the person is recorded at most once, with not-effective taking precedence
     * over not-found. Example: one file missing from taxFileMap and one with a status other than
     * "C" puts the person in noAuditTaxFileList only. If every found file is effective but
     * stopped, nothing is recorded and false is returned.
     */
    private static boolean isNeedCheckCert(List<Long> taxFileIdList, Map<Long, Map<String, Object>> taxFileMap,
        List<Long> noAuditTaxFileList, Long calPersonId, List<Long> noTaxFileList) {
        Map<String, Object> taxFileInfoMap = null;
        boolean isNeedCheck = false;
        boolean isNotAudit = false;
        boolean isNoTaxFile = false;
        for (Long taxFileId : taxFileIdList) {
            taxFileInfoMap = taxFileMap.get(taxFileId);
            // 如果没有查到个税档案，直接跳过
            if (taxFileInfoMap == null) {
                isNoTaxFile = true;
                continue;
            }
            // 如果个税档案未生效
            if (!"C".equals(taxFileInfoMap.get("status"))) {
                isNotAudit = true;
                continue;
            }
            // 如果税款停缴，则不需要校验
            if (TAXSTATUS_STOP.equals(taxFileInfoMap.get("taxstatus"))) {
                continue;
            }
            // 有一个满足就可以
            isNeedCheck = true;
        }
        if (isNeedCheck) {
            return true;
        }
        // 如果有一个未生效
        if (isNotAudit) {
            noAuditTaxFileList.add(calPersonId);
            return false;
        }
        if (isNoTaxFile) {
            noTaxFileList.add(calPersonId);
            return false;
        }
        return false;
    }

    /**
     * One request entry is made per distinct country and tax file pair. The set key joins the two
     * IDs with "@;@", so a tax file shared by persons in one country is queried once.
     */
    private static List<Map<String, Object>> getDataList(List<CalPayRollTask> taxCalTaskDataList,
        Map<Long, List<Long>> salaryTaxFileRelMap, Map<Long, Long> salaryFileCalPersonRelMap) {
        List<Map<String, Object>> dataList = new ArrayList<>(10); // [{regionId:地区ID,taxFileId:个税档案ID},...]
        Long salaryFileId = null;
        List<Long> taxFileIdList = null;
        Map<String, Object> tempMap = null;
        Set<String> countryTaxFileSet = new HashSet<>(16);
        for (CalPayRollTask task : taxCalTaskDataList) {
            // 如果没有计算人员，则跳过
            if (task.getCalPersons() == null) {
                continue;
            }
            for (Long calPersonId : task.getCalPersons()) {
                // 获取薪酬档案ID
                salaryFileId = salaryFileCalPersonRelMap.get(calPersonId);
                // 获取薪酬档案对应的个税档案ID列表
                taxFileIdList = salaryTaxFileRelMap.get(salaryFileId);
                // 如果没个税档案，则不校验
                if (SWCListUtils.isEmpty(taxFileIdList)) {
                    continue;
                }
                for (Long taxFileId : taxFileIdList) {
                    // 如果地区ID+"@;@"+个税档案ID 已存在，则跳过
                    if (!countryTaxFileSet.add(task.getCountryId() + "@;@" + taxFileId)) {
                        continue;
                    }
                    tempMap = new HashMap<>(2);
                    tempMap.put("regionId", task.getCountryId());
                    tempMap.put("taxFileId", taxFileId);
                    dataList.add(tempMap);
                }
            }
        }
        return dataList;
    }

    /**
     * Queries status and taxstatus for every pair through the iit IndividualTaxFileService. A call
     * failure, a null response, success false or a missing data entry all throw KDBizException,
     * which checkCert catches and turns into an error result.
     */
    private static Map<Long, Map<String, Object>> queryTaxFileInfo(List<Map<String, Object>> dataList) {
        if (dataList == null || dataList.size() == 0) {
            return new HashMap<>(0);
        }
        Map<String, Object> request = new HashMap<>(6);
        Set<String> propsSet = new HashSet<>(2);
        propsSet.add("status");// 状态
        propsSet.add("taxstatus");// 税款停缴
        request.put("data", dataList);
        request.put("props", propsSet);
        // includeStop is true, so stopped tax files are returned and isNeedCheckCert can skip
        // them, rather than treating them as missing.
        request.put("includeStop", Boolean.TRUE);
        request.put("useHis", 1);
        request.put("includeAbandon", 0);
        request.put("dataStatus", 0);
        logger.info("findPropOfTaxFile start,request=>{}", request.toString());
        Map<String, Object> response = null;
        try {
            response = (Map<String, Object>)SWCMServiceUtils.invokeSITService("iit", "IndividualTaxFileService",
                "findPropOfTaxFile", new Object[] {request});
        } catch (Exception ex) {
            logger.error("findPropOfTaxFile error.", ex);
            throw new KDBizException(ex, new ErrorCode("",
                ResManager.loadKDString("调用个税档案信息查询接口失败。", "CalHelper_1", "swc-hsas-business", new Object[0])));
        }
        if (response == null) {
            logger.error("findPropOfTaxFile response is null");
            throw new KDBizException(ResManager.loadKDString("调用个税档案信息查询接口返回值为空。", "CalHelper_2", "swc-hsas-business", new Object[0]));
        }
        logger.info("findPropOfTaxFile end,response=>{}", response.toString());
        if (!(boolean)response.get("success")) {
            throw new KDBizException((String)response.get("message"));
        }
        // The data map is read as keyed by tax file ID; isNeedCheckCert looks it up with the Long
        // IDs from the relation table.
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>)response.get("data");
        if (data == null) {
            throw new KDBizException(ResManager.loadKDString("调用个税档案信息查询接口返回值为空。", "CalHelper_2", "swc-hsas-business", new Object[0]));
        }
        return data;
    }

    /**
     * Loads only relations with status "C" for the given salary files, and returns an empty
     * collection instead of null so callers can iterate directly.
     */
    private static DynamicObjectCollection getSalaryTaxFileRelData(Set<Long> fileIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        String fields = "salaryfile.id,taxfile";
        QFilter filter = new QFilter("salaryfile.id", "in", fileIdSet);
        filter.and("status", "=", "C");
        DynamicObjectCollection data = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        if (data == null) {
            return new DynamicObjectCollection();
        }
        return data;
    }

    /**
     * certResult must hold a msg map and an isforbidden flag. Forbidden yields a failed result and
     * keeps the msg map as certVerifyResult so handlePrompts can add a title. Any other result
     * succeeds, and a shown message is merged into resultMap by severity.
     */
    private static Map<String, Object> handleCheckCertResult(Map<String, Object> certResult,
        Map<String, Object> resultMap) {
        Map<String, Object> result = new HashMap<>(4);
        Map<String, Object> msg = (Map<String, Object>)certResult.get("msg");
        Boolean isForbidden = (Boolean)certResult.get("isforbidden");

        // Boolean.parseBoolean is true only for "true", ignoring case; anything else, including
        // null, means no message is kept.
        boolean needShowMessage = Boolean.parseBoolean((String)msg.get("showMessage"));
        String message = (String)msg.get("message");
        String showMessageType = (String)msg.get("showMessageType");
        String infoType = (String)msg.get("infoType");
        if (isForbidden) {
            result.put("msg", message);
            result.put("certVerifyResult", msg);
            result.put("msgType", SWCStringUtils.equals(showMessageType, "1") ? "1" : "2");
            result.put("success", Boolean.FALSE);
            result.put("isCurrentView", Boolean.TRUE);
        } else {
            if (needShowMessage) {
                // A higher incoming level replaces the list, an equal level appends it if it is
                // new, and a lower level is dropped. Example: stored WARNING (2) against incoming
                // EXCEED (3) compares to -1, so EXCEED replaces the list. The first message always
                // replaces, because a null stored infoType compares to -1.
                int compareResult = compareInfoLevel((String)resultMap.get("infoType"), infoType);
                if (compareResult < 0) {
                    // 如果当前校验结果等级比结果集高则覆盖
                    resultMap.put("showMessageType", showMessageType);
                    resultMap.put("infoType", infoType);
                    List<String> messageList = new ArrayList<>(10);
                    messageList.add(message);
                    resultMap.put("messageList", messageList);
                } else if (compareResult == 0) {
                    // 如果当前校验结果等级与结果集相同
                    List<String> messageList = (List<String>)resultMap.getOrDefault("messageList", new ArrayList<>(10));
                    if (!messageList.contains(message)) {
                        messageList.add(message);
                        resultMap.put("messageList", messageList);
                    }
                }
            }
            result.put("success", Boolean.TRUE);
        }
        return result;
    }

    /**
     * Fails for persons that have no cert detail, except those whose salary file pay status is
     * "0". If every person without a detail has pay status "0", errorCount stays 0 and the check
     * succeeds. The message lists the counted persons' names and employee numbers inside a
     * scrollable span.
     */
    private static Map<String, Object> checkCertDetail(Map<Long, DynamicObject> personMap, List<Long> pidList,
        List<Long> existPidList) {
        Map<String, Object> result = new HashMap<>(4);
        logger.info("checkCertDetail begin");
        // 没有许可明细的人员
        List<Long> unExistPidList = new ArrayList<>(pidList);
        // 获取人员的许可明细
        DynamicObject[] certDetails =
            SWCCertCommonHelper.queryCertDetail("/UHMBBGZQ65X", "hsas_calpayrolltask", pidList);
        if (certDetails != null && certDetails.length != 0) {
            existPidList.addAll(
                Arrays.stream(certDetails).map(certDetail -> certDetail.getLong("pid")).collect(Collectors.toList()));
        }
        // pidList is copied first, so removing the persons that have a detail leaves only the
        // missing ones.
        unExistPidList.removeAll(existPidList);
        if (unExistPidList.size() == 0) {
            result.put("success", Boolean.TRUE);
            return result;
        }
        String groupId = HRCertCommonHelper.getGroupIdByBizObjID("/UHMBBGZQ65X", "hsas_calpayrolltask");
        String groupName = HRCertCommonHelper.getGroupName(groupId);
        String msg = ResManager.loadKDString("{0}人 {1}许可校验异常，无法计算，请联系系统管理员确认许可信息：{2}", "CalHelper_0", "swc-hsas-business",
            new Object[0]);
        String msgNumber = ResManager.loadKDString("（{0}）", "CalHelper_4", "swc-hsas-business", new Object[0]);
        String msgSplit = ResManager.loadKDString("、", "PersonImportEntityMapping_8", "swc-hsas-business", new Object[0]);
        String nameSpanBefore =
            "<span style=\"margin-top: 4px;" + "padding: 4px;" + "height: 100px;" + "border: solid 1px #e5e5e5;"
                + "overflow: auto;\">";
        String nameSpanAfter = "</span>";
        int errorCount = 0;
        StringBuilder messageBuilder = new StringBuilder(nameSpanBefore);
        for (Map.Entry<Long, DynamicObject> personEntry : personMap.entrySet()) {
            DynamicObject calPerson = personEntry.getValue();
            if (unExistPidList.contains(personEntry.getKey())
                && !SWCStringUtils.equals("0", calPerson.getString("salaryfile.paystatus"))) {
                errorCount++;
                // The separator is added only after the first name, because the builder grows past
                // the opening span only once something has been appended.
                if (messageBuilder.length() > nameSpanBefore.length()) {
                    messageBuilder.append(msgSplit);
                }
                messageBuilder.append(calPerson.getString("salaryfile.employee.showname"));
                messageBuilder
                    .append(MessageFormat.format(msgNumber, calPerson.getString("salaryfile.employee.empnumber")));
            }
        }

        messageBuilder.append(nameSpanAfter);
        // 错误详情
        msg = MessageFormat.format(msg, errorCount, groupName, messageBuilder.toString());
        // A single missing person uses msgType "1" and several use "3". Both block calculation and
        // are shown on the current view.
        if (errorCount == 0) {
            result.put("success", Boolean.TRUE);
        } else if (errorCount == 1) {
            result.put("msg", msg);
            result.put("msgType", "1");
            result.put("success", Boolean.FALSE);
            result.put("isCurrentView", Boolean.TRUE);
        } else {
            result.put("msg", msg);
            result.put("msgType", "3");
            result.put("success", Boolean.FALSE);
            result.put("isCurrentView", Boolean.TRUE);
        }
        logger.info("checkCertDetail end");
        return result;
    }

    /**
     * Returns -1 when the first type is empty or unknown, even if the second one is unknown too,
     * and 1 when only the second one is. Otherwise the ranks are compared. Example: ("EXCEED",
     * "WARNING") compares 3 with 2 and returns 1.
     */
    public static int compareInfoLevel(String infoType1, String infoType2) {
        Integer infoLevel1 = infoLevelMap.get(infoType1);
        Integer infoLevel2 = infoLevelMap.get(infoType2);
        if (SWCStringUtils.isEmpty(infoType1) || infoLevel1 == null) {
            return -1;
        }
        if (SWCStringUtils.isEmpty(infoType2) || infoLevel2 == null) {
            return 1;
        }
        return infoLevel1.compareTo(infoLevel2);
    }

    /**
     * Fourteen-digit timestamp from year down to second, so two calls within the same second
     * return the same value.
     */
    public static String getReportNum() {
        String reportNum = null;
        Date data = new Date();
        reportNum = DateUtils.formatDate(data, "yyyyMMddHHmmss");
        return reportNum;
    }

    /**
     * 查询计算人员信息
     *
     * @param calPersonIdList 计算人员ID集合
     * @param calTaskId 计算任务ID
     * @param authFilter 查询条件
     * @return 计算人员数据
     */
    @SdkDeprecated
    public static DynamicObjectCollection getCalPersonData(List<Long> calPersonIdList, Long calTaskId,
        QFilter authFilter) {
        // Loads id and calstatus for the task's calculation persons. It narrows to calPersonIdList
        // when that list is non-empty, applies authFilter when given, leaves out stop-pay hold
        // status, and keeps only the eight listed states.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields = "id,calstatus";
        QFilter qFilter = new QFilter("caltask", "=", calTaskId);
        if (!SWCListUtils.isEmpty(calPersonIdList)) {
            qFilter.and("id", "in", calPersonIdList);
        }
        if (authFilter != null) {
            qFilter.and(authFilter);
        }
        qFilter.and("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
        String[] calStatusArray =
            {CalStateEnum.UNCAL.getCode(), CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.PARTIAL_CALED.getCode(),
                CalStateEnum.PUSHTAX_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode(),
                CalStateEnum.PULLTAX_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(),
                CalStateEnum.ALL_CALED.getCode()};
        qFilter.and("calstatus", "in", calStatusArray);
        return calPersonHelper.queryOriginalCollection(fields, new QFilter[] {qFilter});
    }

    /**
     * 将计算人员按照计算状态进行分组
     *
     * @param calPersonDataList 计算人员数据
     * @param operationParam 计算任务参数
     */
    @SdkDeprecated
    public static void groupByCalStatusForCalPerson(DynamicObjectCollection calPersonDataList,
        Map<String, String> operationParam) {
        // Counts each person into one of four buckets. The counts are written to operationParam as
        // strings, replacing any earlier values. A state outside the listed codes is counted
        // nowhere.
        String calState = null;
        int unCalState = 0;
        int partialCaledState = 0;
        int errorState = 0;
        int caledState = 0;
        for (DynamicObject calPerson : calPersonDataList) {
            calState = calPerson.getString("calstatus");
            // 未计算
            if (SWCStringUtils.equals(calState, CalStateEnum.UNCAL.getCode())) {
                unCalState++;
            }
            // 部分计算
            else if (SWCStringUtils.equals(calState, CalStateEnum.PARTIAL_CALED.getCode())) {
                partialCaledState++;
            }
            // 异常状态
            else if (SWCStringUtils.equals(calState, CalStateEnum.PRECAL_ERROR.getCode())
                || SWCStringUtils.equals(calState, CalStateEnum.PUSHTAX_ERROR.getCode())
                || SWCStringUtils.equals(calState, CalStateEnum.TAXCAL_ERROR.getCode())
                || SWCStringUtils.equals(calState, CalStateEnum.PULLTAX_ERROR.getCode())
                || SWCStringUtils.equals(calState, CalStateEnum.AFTERCAL_ERROR.getCode())) {
                errorState++;
            }
            // 已经计算
            else if (SWCStringUtils.equals(calState, CalStateEnum.ALL_CALED.getCode())) {
                caledState++;
            }
        }
        operationParam.put("uncalstate", String.valueOf(unCalState));
        operationParam.put("partialcaledstate", String.valueOf(partialCaledState));
        operationParam.put("errorstate", String.valueOf(errorState));
        operationParam.put("caledstate", String.valueOf(caledState));
    }

    @SdkDeprecated
    public static void handlePrompts(Map<String, Object> result, IFormView view) {
        // A title is set only when certVerifyResult, put there by handleCheckCertResult on a
        // forbidden result, has the FORBIDDEN info type.
        String msg = (String)result.get("msg");
        Object certVerifyResultObj = result.get("certVerifyResult");
        String title = null;
        if (certVerifyResultObj instanceof Map) {
            Map<String, Object> certVerifyResult = (Map<String, Object>)certVerifyResultObj;
            if (StringUtils.equals((String)certVerifyResult.get("infoType"),
                HRCertPromptInfoTypeEnum.FORBIDDEN.getName())) {
                title = ResManager.loadKDString("许可占用数量超出上限", "CalHelper_6", "swc-hsas-business", new Object[0]);
            }
        }
        // 如果有错误信息需要展示
        if (SWCStringUtils.isNotEmpty(msg)) {
            // isCurrentView must be present whenever msg is non-empty, because it is unboxed
            // directly. Every result builder in this class sets it alongside msg.
            boolean isCurrentView = (boolean)result.get("isCurrentView");
            String msgType = (String)result.get("msgType");
            // 消息提示的页面
            IFormView showView = isCurrentView ? view : view.getParentView();
            // msgType "1" and "3" show the encode notice with the optional title, "2" shows the
            // exceed notice without one, and any other value shows nothing.
            if (SWCStringUtils.equals("1", msgType)) {
                String noticeType = HRCertNoticeTypeEnum.ENCODE.getName();
                showView.showForm(HRCertCommonHelper.getFormShowParameter(noticeType, title, msg));
            } else if (SWCStringUtils.equals("2", msgType)) {
                // 超出上限
                String noticeType = HRCertNoticeTypeEnum.EXCEED.getName();
                showView.showForm(HRCertCommonHelper.getFormShowParameter(noticeType, (String)null, msg));
            } else if (SWCStringUtils.equals("3", msgType)) {
                String noticeType = HRCertNoticeTypeEnum.ENCODE.getName();
                showView.showForm(HRCertCommonHelper.getFormShowParameter(noticeType, title, msg));
            }
            // A form shown on the parent view is pushed to the client through the current view.
            if (!isCurrentView) {
                view.sendFormAction(showView);
            }
        }
    }

    /**
     * 生成计算记录表ID
     *
     * @return 计算记录表ID
     */
    public static long getCalRecordPkId() {
        // Generates a new long ID for the calculation record table.
        return DB.genLongId("t_hsas_calrecord");
    }

    /**
     * Adds to a running count of finished persons, kept in a cache scoped to the current user and
     * keyed by cacheUUID. Example: no stored value, then calls with 30 and 20, leave 50. A null
     * cacheUUID does nothing.
     */
    public static void cacheFinishPerson(String cacheUUID, int finishCount) {
        if (cacheUUID == null) {
            return;
        }
        ISWCAppCache appCache = SWCAppCache.get(
            String.format(Locale.ROOT, "SWC_CALCHECK_%s", RequestContext.get().getCurrUserId()));
        String cacheKey = String.format(Locale.ROOT, "finish_cal_check_%s", cacheUUID);
        Integer totalFinishCount = appCache.get(cacheKey, Integer.class);
        if (totalFinishCount == null) {
            totalFinishCount = 0;
        }
        totalFinishCount += finishCount;
        appCache.put(cacheKey, totalFinishCount);
    }

    /**
     * Builds an unsaved failure detail row with status FAIL and type CHECK_FAIL in batch 0.
     * calPerson must carry id and salaryfile.id.
     */
    public static DynamicObject createCalDetailObj(DynamicObjectType type, DynamicObject calPerson, String errorMsg,
        long calRecordId, long calTaskId) {
        DynamicObject calDetail = (DynamicObject)type.createInstance();
        calDetail.set("calpersonid", calPerson.getLong("id"));
        calDetail.set("salaryfile", calPerson.getLong("salaryfile.id"));
        calDetail.set("record", calRecordId);
        calDetail.set("batch", 0L);
        calDetail.set("caltask", calTaskId);
        calDetail.set("calstatus", CalStatusEnum.FAIL.getCode());
        calDetail.set("failtype", FailureTypeEnum.CHECK_FAIL.getCode());
        calDetail.set("failmsg", errorMsg);
        calDetail.set("creator", RequestContext.get().getCurrUserId());
        calDetail.set("createtime", new Date());
        calDetail.set("modifier", RequestContext.get().getCurrUserId());
        calDetail.set("modifytime", new Date());
        return calDetail;
    }

    /**
     * Reverts the listed persons to their previous status and records all of them as failed. The
     * updates, the record counts, the request status, the detail rows, the progress caches and the
     * cache cleanup all run in one transaction. An exception rolls the transaction back and is
     * only logged, never rethrown.
     */
    public static void handExceptionData(ISWCAppCache appCache, List<Long> calPersonIdList, Long recordId,
        Map<String, String> oldCalStatusMap, String errorMsg, Long calTaskId) {
        logger.info("handExceptionData start,calTaskId:{}", calTaskId);
        // Error text is cut to its first 900 characters before being stored in each failure
        // detail.
        if (errorMsg != null && errorMsg.length() > 900) {
            errorMsg = errorMsg.substring(0, 900);
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

        QFilter filter = new QFilter("id", "in", calPersonIdList);
        DynamicObject[] calPersonArray = calPersonHelper.query("id,calstatus,modifytime,salaryfile.id", new QFilter[] {filter});

        // 构造需要更新的数据
        DynamicObjectCollection calDetailList = new DynamicObjectCollection();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_caldetail");
        for (DynamicObject obj : calPersonArray) {
            // oldCalStatusMap is keyed by the person ID as a string; a person missing from it gets
            // a null status.
            obj.set("calstatus", oldCalStatusMap.get(String.valueOf(obj.getLong("id"))));
            obj.set("modifytime", new Date());
            calDetailList.add(createCalDetailObj(type, obj, errorMsg, recordId, calTaskId));
        }
        // TX.required joins the current transaction or starts a new one, and the finally block
        // always closes the handle.
        TXHandle txHandle = TX.required();
        try {
            calPersonHelper.update(calPersonArray);

            // 更新计算记录
            boolean isFinish = updateCalRecordData(calPersonIdList.size(), recordId);
            if (isFinish) {
                CalRequestHelper.updateCalRequest(recordId, CalRequestStatusEnum.FINISHED.getCode());
            }

            // 保存计算明细
            SWCDataServiceHelper calDetailHelper = new SWCDataServiceHelper("hsas_caldetail");
            calDetailHelper.save(calDetailList);
                // The same counts are written to the pretax, tax and record progress keys under
                // the record's progress cache, so the progress display accounts for these persons.
                ISWCAppCache calProgressAppCache =
                        SWCAppCache.get(String.format(Locale.ROOT, "CACHE_SWC_CAL_PROGRESS_KEY_%s", recordId));
                FormulaCacheUtils.updateProgress(calProgressAppCache, 0, calPersonIdList.size(), 0,
                        String.format(Locale.ROOT,"pretax_cal_progress_%s", recordId));
                FormulaCacheUtils.updateProgress(calProgressAppCache, 0, calPersonIdList.size(), 0,
                        String.format(Locale.ROOT,"tax_cal_progress_%s", recordId));
                FormulaCacheUtils.updateProgress(calProgressAppCache, 0, calPersonIdList.size(), 0,
                        String.format(Locale.ROOT,"calrecord_progress_%s", recordId));
            // Clearing the cache is the last step, so it is skipped when any earlier step throws.
            clearCache(recordId, appCache);
        } catch (Exception ex) {
            txHandle.markRollback();
            logger.error("handExceptionData error", ex);
        } finally {
            // 关闭事务
            txHandle.close();
        }
        logger.info("handExceptionData end");
    }

    /**
     * 清除计算相关缓存
     */
    public static void clearCache(Long recordId, ISWCAppCache appCache) {
        appCache.remove("calBatchIdList");
        appCache.remove("calPersonFileRelMap");
        appCache.remove("oldCalStatusMap");

        // 清除计算人员ID缓存
        String cacheKey = String.format(Locale.ROOT, "cache_calPersonIdList_Key_%s", recordId);
        appCache.remove(cacheKey);
    }

    /**
     * 更新计算记录
     *
     * @param failCount 失败人员数
     * @param recordId 计算记录ID
     * @return 是否计算完毕
     */
    private static boolean updateCalRecordData(int failCount, long recordId) {
        // Adds failCount to the stored fail count and marks the record finished, with status "2"
        // and an end time, when failures plus successes equal the total. Example: total 100,
        // success 70, stored fail 5, new 25 gives fail 30 and 100 calculated, so the record is
        // finished. A missing record returns true without any update.
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");

        DynamicObject calRecord = calRecordHelper.queryOne("id,sucesscount,totalcount,failcount,endtime,calstatus,modifytime",
            new QFilter[] {new QFilter("id", "=", recordId)});
        if (calRecord == null) {
            logger.info("not found calRecord,recordId : {}", recordId);
            return true;
        }
        failCount += calRecord.getInt("failcount");
        int caledCount = failCount + calRecord.getInt("sucesscount");

        boolean isFinish = false;
        if (caledCount == calRecord.getInt("totalcount")) {
            calRecord.set("endtime", new Date());
            calRecord.set("calstatus", "2"); // 标识为计算完毕
            isFinish = true;
        }
        calRecord.set("failcount", failCount);
        calRecord.set("modifytime", new Date());

        calRecordHelper.updateOne(calRecord);
        return isFinish;
    }

    /**
     * Reads one custom system parameter from the cache. An absent key yields the default, and so
     * does any value other than exact "true" or "false"; for example "TRUE" returns the default.
     */
    public static boolean getBooleanSysTemParamValue(String key, boolean defaultValue) {
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(key);
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String value = MapUtils.getString(systemParam, key, String.valueOf(defaultValue));
        if (STR_FALSE.equals(value) || STR_TRUE.equals(value)) {
            return Boolean.parseBoolean(value);
        } else {
            return defaultValue;
        }
    }
}
