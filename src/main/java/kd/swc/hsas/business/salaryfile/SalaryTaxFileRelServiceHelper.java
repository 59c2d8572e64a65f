/*
 * Links employees' salary files to individual tax files held by the remote "iit"
 * IndividualTaxFileService, and pushes tax-file drafts to that service. Drafts are built from
 * salary data and kept in the temporary entity. They are sent through saveTaxFiles; each success
 * becomes a relation row, and failures are retried on a small background pool with growing delays.
 * Single and batch methods create, re-point or abandon relation rows after checking person,
 * payroll region, abandoned status and overlap between tax and salary periods. Every path that
 * changes relations ends in afterSaveSalTaxFileRel, so extension plugins see both the new rows and
 * the abandoned ones.
 */
package kd.swc.hsas.business.salaryfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryTaxFileRelExtPlugin;
import kd.sdk.swc.hsas.common.enums.TaxMatchSalFileErrorEnums;
import kd.sdk.swc.hsas.common.events.salaryfile.SalTaxFileRelEvent;
import kd.swc.hsas.business.bankoffer.vo.BaseDataConverter;
import kd.swc.hsas.business.utils.DynamicObjectHelper;
import kd.swc.hsas.common.enums.ResultStatusEnum;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsas.common.utils.BatchResult;
import kd.swc.hsas.common.utils.HsasDateUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.enums.DataStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 人员薪资档案与个税档案关联服务类
 */
public class SalaryTaxFileRelServiceHelper {

    /**
     * Records push replies and the save failures that are caught and swallowed below.
     */
    private static final Log LOGGER = LogFactory.getLog(SalaryTaxFileRelServiceHelper.class);

    /**
     * Resource project name passed to most ResManager.loadKDString calls in this class. A few
     * calls pass a literal project name instead.
     */
    public static final String SWC_HSAS_BUSINESS = "swc-hsas-business";

    /**
     * Entity that holds tax-file drafts waiting to be pushed. pushTaxFileFormTemp, the
     * backUpForPushTaxFail methods and the retry pool read it and write it.
     */
    public static final String HSAS_TAX_FILE_TMP = "hsas_taxfiletmp";

    /**
     * Relation entity. Each row ties one salary file to one tax file for a person and carries a
     * status; the queries here read status "C" as live and "E" as abandoned.
     */
    public static final String HSAS_SALARY_TAX_FILE_REL = "hsas_salarytaxfilerel";

    /**
     * Tax file entity that getPersonToTaxBoidToBsedMap reads locally. Every other tax-file read
     * goes through the remote service.
     */
    public static final String ITC_TAX_FILE = "itc_taxfile";

    /**
     * pushTaxFileFormTemp only picks drafts whose failreason is below this value. failreason holds
     * the status returned for a failed item, or 0 when none came back. A draft stored with 0 is
     * therefore retried, and one stored with 500 is not.
     */
    public static final int FAIL_REASON_CEIL_FOR_DEAL = 200;
    /**
     * Drafts whose pushcount has reached this value are no longer picked by pushTaxFileFormTemp.
     * packageDefaultFailInfo adds one to pushcount on every failed item.
     */
    public static final int MAX_PUSH_TIMES = 10;
    public static final int MAX_MSG_LENGTH = 254;

    /**
     * Property keys for the start and end dates in tax-file maps returned by the service. They
     * hold the same strings as the salary-file keys, so hasOverLapTax can read either kind of map
     * with them.
     */
    public static final String ITC_TAX_FILE_BSED = "bsed";

    public static final String ITC_TAX_FILE_BSLED = "bsled";

    /**
     * Property keys for the start and end dates of a salary file, read with DynamicObject.getDate
     * in the overlap checks.
     */
    public static final String SALARY_FILE_BSED = "bsed";

    public static final String SALARY_FILE_BSLED = "bsled";

    protected final static Date MIN_DATE = new Date(0);

    protected final static Date MAX_DATE = new Date(Long.MAX_VALUE);

    /**
     * 从人员薪资档案属性复制到个税档案临时数据
     * @param dataServiceHelper 数据服务
     * @param salaryModel 人员薪资档案
     * @param taxEntity 个税档案
     * @param salaryFileId 薪资档案ID
     * @param taxFileTmpId 个税档案临时数据ID
     * @return 个税档案临时数据
     */
    public static DynamicObject copySalaryPropToTax(SWCDataServiceHelper dataServiceHelper, DynamicObject salaryModel, DynamicObject taxEntity,
                                                    long salaryFileId, long taxFileTmpId) {
        // An existing draft row is loaded so that the later save updates it instead of inserting a
        // second row with the same id.
        DynamicObject taxFileTmp;
        if (dataServiceHelper.isExists(taxFileTmpId)) {
            taxFileTmp = dataServiceHelper.loadSingle(taxFileTmpId);
        } else {
            taxFileTmp = dataServiceHelper.generateEmptyDynamicObject();
        }

        // Every property of taxEntity is copied over the loaded or empty draft, so the incoming
        // values win over stored ones. The id is forced right after because the copy may bring
        // taxEntity's own id.
        HRDynamicObjectUtils.copy(taxEntity, taxFileTmp);

        // Keeping the draft under the caller's id matters because pushTaxFilesToItc sends that id
        // as tmpid and matches the service reply back by it.
        taxFileTmp.set("id", taxFileTmpId);

        SWCDataServiceHelper perServiceHelper = new SWCDataServiceHelper("hrpi_person");
        // Only a reference holding the person id is built from the salary model's
        // employee.person.id. No other person data is loaded here.
        DynamicObject person = perServiceHelper.generateDynamicObject(salaryModel.get("employee.person.id"), "id");
        taxFileTmp.set("person", person);

        // 判断个税档案关联字段是否保存薪资档案
        if (salaryFileId != 0 && SWCObjectUtils.isEmpty(taxFileTmp.get("salaryfile"))) {
            // A real hsas_salaryfile model is attached as it is. For any other entity type, a stub
            // salary file holding only id and empposinfo is built, and empposinfo is taken from
            // the model's empposorgrel.
            if ("hsas_salaryfile".equals(salaryModel.getDataEntityType().getName())) {
                taxFileTmp.set("salaryfile", salaryModel);
            } else {
                DynamicObject salaryFileEntity = dataServiceHelper.generateDynamicObject("hsas_salaryfile",
                        salaryFileId, "id,empposinfo");
                salaryFileEntity.set("empposinfo", salaryModel.get("empposorgrel"));
                taxFileTmp.set("salaryfile", salaryFileEntity);
            }
        }

        // Employment comes from the attached salary file's empposinfo. An id of 0 means nothing
        // was found on that path, so employment keeps whatever the copy set.
        long empId = taxFileTmp.getLong("salaryfile.empposinfo.id");
        if (empId != 0L) {
            SWCDataServiceHelper empServiceHelper = new SWCDataServiceHelper("hrpi_empposorgrel");
            DynamicObject employment = empServiceHelper.generateDynamicObject(taxFileTmp.get("salaryfile.empposinfo.id"), "id");
            taxFileTmp.set("employment", employment);
        }

        // The retry counter restarts at zero each time a draft is rebuilt, so pushTaxFileFormTemp
        // again allows up to MAX_PUSH_TIMES attempts.
        taxFileTmp.set("pushcount", 0);
        assignSystemFieldValue(taxFileTmp);
        return taxFileTmp;
    }

    /**
     * 下推一条个税档案到iit服务
     * @param taxEntity 个税档案
     * @param todoType 操作类型
     * @return 操作结果
     */
    public static BaseResult<DynamicObject> pushTaxFileToItc(DynamicObject taxEntity, int todoType) {
        BatchResult<DynamicObject> result = pushTaxFilesToItc(Collections.singletonList(taxEntity), "0", todoType + "");
        boolean success = true;
        List<DynamicObject> successResult = result.getSuccessResult();
        List<DynamicObject> failResult = result.getFailResult();
        DynamicObject data;
        // The single entity is read from the success list when that list has it, and from the fail
        // list otherwise.
        if (CollectionUtils.isEmpty(successResult)) {
            success = false;
            data = failResult.get(0);
        } else {
            data = successResult.get(0);
        }
        // The item's own failmsg is preferred. If it is blank, the batch message is used instead;
        // this happens for a success item, or when the whole call failed and
        // packageDefaultFailInfo never ran.
        String message = data.getString("failmsg");
        message = StringUtils.isEmpty(message) ? result.getMessage() : message;
        BaseResult<DynamicObject> res = new BaseResult(success, data, message);
        // The call-level status is copied onto the single result, so the caller sees the service
        // status even when the item itself succeeded.
        return res.ofStatus(result.getStatus());
    }

    /**
     * 下推多条个税档案到iit服务
     * @param taxEntities 个税档案
     * @param actionWay 操作方式
     * @param action 操作类型
     * @return 操作结果
     */
    public static BatchResult<DynamicObject> pushTaxFilesToItc(List<DynamicObject> taxEntities, String actionWay, String action) {
        // Each entity becomes a request map. objMap indexes the entities by id so the reply rows,
        // which echo that id as tmpid, can be matched back. If two entities share an id, the last
        // one is kept.
        List<Map<String, Object>> params = Lists.newArrayListWithCapacity(taxEntities.size());
        Map<Long, DynamicObject> objMap = Maps.newHashMapWithExpectedSize(taxEntities.size());
        for (DynamicObject taxEntity : taxEntities) {
            params.add(convertTaxDynamicObjToMap(taxEntity));
            objMap.put(taxEntity.getLong("id"), taxEntity);
        }

        // The reply is read as a map with the keys success, data (a list of per-item maps), status
        // and message.
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService(
                "iit", "IndividualTaxFileService",
                "saveTaxFiles", new Object[]{params, actionWay, action});

        LOGGER.info("by jdoe pushTaxFilesToItc result = " + result);
        // A missing or unconvertible success flag counts as false.
        Boolean success = BaseDataConverter.convert(result.get("success"), Boolean.class, Boolean.FALSE);
        LOGGER.info("by jdoe pushTaxFilesToItc success = " + success + " result = " + result);

        BatchResult<DynamicObject> res;
        // When the whole call fails, no per-item work is done. Entities keep their pushcount and
        // failmsg unchanged and are all reported as failed.
        if (!success) {
            res = new BatchResult<>(false, taxEntities);
        } else {
            res = new BatchResult<>(true, Lists.newArrayListWithCapacity(taxEntities.size()));
            // On success, each reply item is matched to its entity through tmpid. The matching
            // works only when the echoed tmpid is a Long equal to the id that was sent, because
            // objMap is keyed by Long.
            List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("data");
            for (Map<String, Object> datum : data) {
                DynamicObject object = objMap.get(datum.get("tmpid"));
                // The id the service returns is the created tax file. It is stored in the entity's
                // taxfile field, which dealSuccessRecords later uses to build the relation.
                Long taxFileId = BaseDataConverter.convert(datum.get("id"), Long.class, 0L);
                Boolean successData = BaseDataConverter.convert(datum.get("success"), Boolean.class, Boolean.FALSE);
                LOGGER.info("by jdoe pushTaxFilesToItc taxFileId = " + taxFileId + "object = " + object);
                // A missing per-item success flag is treated as failure.
                if (successData != null && successData) {
                    object.set("taxfile", taxFileId);
                    res.addSuccessItem(object);
                } else {
                    // A failed item gets its pushcount raised and its message and status written
                    // onto the entity. The retry loop then saves these values back to the draft
                    // table.
                    packageDefaultFailInfo(datum, object);
                    res.addFailItem(object, MapUtils.getString(datum, "message"));
                }
            }
            LOGGER.info("by jdoe pushTaxFilesToItc objMap = " + objMap);
        }
        // The status defaults to 200 when the reply has none.
        Integer status = BaseDataConverter.convert(result.get("status"), Integer.class, 200);
        return res.ofMessage(String.valueOf(result.get("message"))).ofStatus(status);
    }

    /**
     * 查询个税档案数据,返回的个税档案是DynamicObject模拟的
     * @param regionId 管理属地ID
     * @param taxFileIds 个税档案ID
     * @param props 查询属性
     * @param isShowStopTax 是否包含停缴状态
     * @param useHis 是否查询历史数据
     * @return 个税档案数据
     */
    public static Map<Long, DynamicObject> findTaxFiles(long regionId, List<Long> taxFileIds, Set<String> props,
                                                        boolean isShowStopTax, boolean useHis) {
        // id is always requested because findTaxFiles keys its result by id. When the caller
        // passes a set, that set itself gets id added.
        if (props == null) {
            props = Sets.newHashSet("id");
        } else {
            props.add("id");
        }
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService(
                "iit", "IndividualTaxFileService",
                "findTaxFiles", new Object[]{regionId, taxFileIds, props, isShowStopTax, useHis});

        // A failed call gives an empty list and so an empty map. If two returned objects share an
        // id, the first one is kept.
        return packageTaxFileFromApi(result, props).stream()
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (k1, k2) -> k1));
    }

    /**
     * 查询人员所有个税档案
     * @param regionId 管理属地ID
     * @param personId 人员ID
     * @param props 查询属性
     * @param excludeTaxFileIds 排除的个税档案
     * @return 个税档案
     */
    public static List<DynamicObject> findTaxFilesOfPerson(long regionId, long personId, Set<String> props,
                                                           Set<Long> excludeTaxFileIds) {
        // Unlike findTaxFiles, the props set is passed as given, and Boolean.TRUE always fills the
        // fourth argument. The tax files listed in excludeTaxFileIds are passed for the service to
        // leave out.
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService(
                "iit", "IndividualTaxFileService",
                "findTaxFilesOfPerson", new Object[]{regionId, personId, props, Boolean.TRUE, excludeTaxFileIds});

        return packageTaxFileFromApi(result, props);
    }

    /**
     * 将个税档案转换为map
     * @param taxEntity 个税档案
     * @return 个税档案map
     */
    public static Map<String, Object> convertTaxDynamicObjToMap(DynamicObject taxEntity) {
        // The helper gets id, boid and multilanguagetext as its named set. The draft id is then
        // sent separately as tmpid, which is the key the reply uses to identify the item.
        Map<String, Object> map = DynamicObjectHelper.dynmicObjectToMap(taxEntity, Sets.newHashSet("id", "boid", "multilanguagetext"));
        map.put("tmpid", taxEntity.get("id"));
        // The salary file is sent as a plain id so the service does not need the nested object.
        map.put("salaryfileid", taxEntity.get("salaryfile.id"));
        // isdeductexps defaults to true when the draft has no value for it.
        map.put("isdeductexps", taxEntity.get("isdeductexps") == null ? Boolean.TRUE : taxEntity.get("isdeductexps"));
        return map;
    }

    /**
     * 处理下推成功的记录
     * @param tempDataServiceHelper 个税档案临时数据服务
     * @param successResult 成功的记录
     */
    public static void dealSuccessRecords(SWCDataServiceHelper tempDataServiceHelper, List<DynamicObject> successResult) {
        SWCDataServiceHelper relDataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        // pkIds and relations are filled in the same order, one entry per successful draft.
        Object[] pkIds = new Object[successResult.size()];
        List<DynamicObject> relations = new ArrayList<>(pkIds.length);

        for (int i = 0; i < pkIds.length; i++) {
            DynamicObject taxEntity = successResult.get(i);
            pkIds[i] = taxEntity.get("id");
            // convertTaxFileTempToRel returns an existing relation for the same tax file and
            // salary file. Because of that, pushing the same draft successfully twice does not add
            // a second relation.
            relations.add(convertTaxFileTempToRel(relDataServiceHelper, taxEntity));
        }

        // The relations are saved before the drafts are deleted. If the save throws, the delete is
        // skipped, so the drafts stay in the temporary table for a later pushTaxFileFormTemp. The
        // exception is only logged.
        try {
            relDataServiceHelper.save(relations.toArray(new DynamicObject[0]));
            // 删除临时表中推送成功的数据
            tempDataServiceHelper.delete(pkIds);
        } catch (Exception e) {
            LOGGER.error("Error occurs when relate salary and tax files", e);
            return;
        }

        // The hook runs only when the save succeeded. It receives every built relation as new and
        // nothing as abandoned.
        afterSaveSalTaxFileRel(relations, null);
    }

    /**
     * 为推送失败的个税档案临时数据设置默认的失败信息
     * @param res 失败信息
     * @param taxEntity 个税档案临时数据
     */
    public static void packageDefaultFailInfo(Map<String, Object> res, DynamicObject taxEntity) {
        // Each failed push raises the count that MAX_PUSH_TIMES limits.
        taxEntity.set("pushcount", taxEntity.getInt("pushcount") + 1);
        // A missing message falls back to the localized network-timeout text.
        String message = MapUtils.getString(res, "message", ResManager.loadKDString("网络超时", "SalaryFileTaxAddNewPlugin_9", "swc-hsas-business"));
        // Long messages are cut to their first 254 characters. For example, a 300-character
        // message keeps characters 0 to 253.
        if (message.length() > 254) {
            message = message.substring(0, 254);
        }
        taxEntity.set("failmsg", message);
        // A missing status is stored as 0. That is below FAIL_REASON_CEIL_FOR_DEAL, so such drafts
        // stay eligible for pushTaxFileFormTemp.
        taxEntity.set("failreason", MapUtils.getInteger(res, "status", 0));
    }

    /**
     * 将个税档案临时数据转换为个薪关联关系
     * @param relDataServiceHelper 个薪关联表服务
     * @param taxEntity 个税档案临时数据
     * @return 个薪关联关系
     */
    private static DynamicObject convertTaxFileTempToRel(SWCDataServiceHelper relDataServiceHelper, DynamicObject taxEntity) {
        QFilter taxFileId = new QFilter("taxfile", "=", taxEntity.get("taxfile"));
        QFilter salaryFileId = new QFilter("salaryfile.id", "=", taxEntity.get("salaryfile.id"));
        // The lookup matches on tax file and salary file only, whatever the relation's status. A
        // match is returned holding just its id, so saving it rewrites the existing row instead of
        // adding one.
        DynamicObject relEntity = relDataServiceHelper.queryOne("id", new QFilter[]{taxFileId, salaryFileId});
        if (relEntity != null) {
            return relEntity;
        }
        // A new relation copies creator and modifier from the draft, but its times are set to now.
        relEntity = relDataServiceHelper.generateEmptyDynamicObject();
        relEntity.set("creator", taxEntity.get("creator"));
        relEntity.set("createtime", new Date());
        relEntity.set("modifier", taxEntity.get("modifier"));
        relEntity.set("modifytime", new Date());
        relEntity.set("status", "C");
        relEntity.set("person", taxEntity.get("person"));
        relEntity.set("salaryfile", taxEntity.get("salaryfile"));
        relEntity.set("taxfile", taxEntity.get("taxfile"));
        return relEntity;
    }

    /**
     * 保存人员薪资档案与个税档案关系
     * @param cond 参数
     *   oldRelId:旧关系ID
     *   salaryFile:薪资档案ID
     *   taxFile:个税档案ID
     * @param fromTax 是否为个税档案提交
     * @return 操作结果
     */
    public static Map<String, Object> saveOrUpdateSalaryTaxFileRel(Map<String, Object> cond, boolean fromTax) {
        Long salaryFile = MapUtils.getLong(cond, "salaryFile");
        Long taxFile = MapUtils.getLong(cond, "taxFile");
        Long oldRelId = MapUtils.getLong(cond, "oldRelId");
        // Requests missing either id are rejected before any query.
        if (SWCObjectUtils.isEmpty(salaryFile) || SWCObjectUtils.isEmpty(taxFile)) {
            String msg = ResManager.loadKDString("参数不完整。", "HSASService_03", "swc-hsas-mservice");
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
        }
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Loads only what validateRel needs: boid for the period check, payrollregion for the
        // service calls and the person for the new row.
        DynamicObject salaryFileObj = salaryFileHelper.queryOne("id,bsed,bsled,payrollregion,employee.person.id,boid", salaryFile);
        if (salaryFileObj == null) {
            String msg = ResManager.loadKDString("人员薪资档案参数错误。", "HSASService_04", "swc-hsas-mservice");
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
        }
        // Delegates to the object-based overload and turns its BaseResult into the map form with
        // toMap(false).
        return saveOrUpdateSalaryTaxFileRel(taxFile, salaryFileObj,
                salaryFileObj.getDynamicObject("employee.person"), oldRelId,
                fromTax).toMap(false);
    }

    /**
     * 建立（或修改）薪资档案与税务档案的关联关系。
     * @param taxFile 税务档案id
     * @param salaryFile 薪资档案id
     * @param oldRelId 旧关系id
     * @return 操作结果
     */
    public static BaseResult<?> relateSalaryWithTaxFile(Long taxFile, Long salaryFile, Long oldRelId) {
        // Wraps one request into the batch shape, a data list holding a single {taxFileId,
        // salaryFileId, oldRelId} map.
        List<Map<String, Object>> data = Lists.newArrayListWithExpectedSize(1);
        Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
        item.put("taxFileId", taxFile);
        item.put("salaryFileId", salaryFile);
        item.put("oldRelId", oldRelId);
        data.add(item);
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(2);
        param.put("data", data);
        Map<String, Object> map = relateSalaryWithTaxFile(param);
        // A missing top-level success flag counts as true. The batch method sets it only on its
        // early parameter errors, so normally only the per-item flag decides.
        boolean success = MapUtils.getBooleanValue(map, "success", true);
        if (!success) {
            return BaseResult.fail(MapUtils.getString(map, "message"));
        }
        data = (List<Map<String, Object>>) map.get("data");
        // If the batch returns no items, the original request map is returned as the success data,
        // with no newRelId in it.
        if (CollectionUtils.isEmpty(data)) {
            return BaseResult.success(item);
        }
        // With one input, the first item is the outcome for it. On success it carries newRelId.
        item = data.get(0);
        success = MapUtils.getBooleanValue(item, "success", true);
        if (!success) {
            return BaseResult.fail(MapUtils.getString(item, "message"));
        }
        return BaseResult.success(item);
    }

    /**
     * 批量建立（或修改）薪资档案与税务档案的关联关系。
     * @param params 参数
     * @return 操作结果 data:list
     */
    public static Map<String, Object> relateSalaryWithTaxFile(Map<String, Object> params) {
        // Localized message used for both a missing parameter map and rows without ids.
        String paramNotComplete = ResManager.loadKDString("参数不完整。", "SalaryTaxFileRelServiceHelper_11", SWC_HSAS_BUSINESS);
        if (params == null) {
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), paramNotComplete, null);
        }

        // Each row needs salaryFileId and taxFileId. salaryFileId is matched against the boid of
        // salary files, so it is the id shared by all versions of one file.
        List<Map<String, Object>> data = (List<Map<String, Object>>) params.get("data");
        if (data == null) {
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), paramNotComplete, null);
        }
        List<Map<String, Object>> successParams = Lists.newArrayListWithCapacity(data.size());
        List<Map<String, Object>> failParams = Lists.newArrayListWithCapacity(data.size());
        Set<Long> salaryFileIds = Sets.newHashSetWithExpectedSize(data.size());
        // First pass. Rows whose ids are null or 0 go to failParams. Every row is copied with
        // Maps.newHashMap, so the later puts never change the caller's maps.
        for (Map<String, Object> datum : data) {
            Long salaryFile = MapUtils.getLong(datum, "salaryFileId");
            Long taxFile = MapUtils.getLong(datum, "taxFileId");
            if (salaryFile == null || salaryFile == 0 || taxFile == null || taxFile == 0) {
                Map<String, Object> failItem = Maps.newHashMap(datum);
                failItem.put("message", paramNotComplete);
                failItem.put("success", Boolean.FALSE);
                failParams.add(failItem);
                continue;
            }
            successParams.add(Maps.newHashMap(datum));
            salaryFileIds.add(salaryFile);
        }

        // When every row fails at this point, the result holds only data. The row counters are
        // added only by the later exits.
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        if (CollectionUtils.isEmpty(successParams)) {
            result.put("data", failParams);
            return result;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsas_salaryfile");
        // Every version sharing the requested boids is loaded, except deleted data states.
        QFilter idFilter = new QFilter("boid", "in", salaryFileIds);
        QFilter dataStatusFilter = new QFilter("datastatus", "not in", new String[]{DataStatusEnum.DELETE.getCode(), "-1"});
        DynamicObject[] salaryFiles = serviceHelper.query(
                "id,boid,number,payrollregion.id,employee.person.id,employee.person.name,bsed,bsled,paystatus,iscurrentversion,status",
                new QFilter[]{idFilter, dataStatusFilter});
        String salaryFileNotExist = ResManager.loadKDString("人员薪资档案不存在。", "SalaryTaxFileRelServiceHelper_12", SWC_HSAS_BUSINESS);
        // If no salary file is found at all, every remaining row fails with the not-exist message.
        if (ArrayUtils.isEmpty(salaryFiles)) {
            for (Map<String, Object> param : successParams) {
                param.put("message", salaryFileNotExist);
                param.put("success", Boolean.FALSE);
            }
            failParams.addAll(successParams);
            result.put("data", failParams);
            return result;
        }

        Map<Long, Long> taxFileIds = Maps.newHashMapWithExpectedSize(data.size());

        // Groups the versions by boid, so each list holds all surviving versions of one salary
        // file.
        Map<Long, List<DynamicObject>> salaryFilesGroupByBoId = Arrays.stream(salaryFiles)
                .collect(Collectors.groupingBy(e -> e.getLong("boid")));

        String salaryFileAbd = ResManager.loadKDString("个税人员{0}的薪资档案为已废弃，无法关联。", "SalaryTaxFileRelServiceHelper_13", SWC_HSAS_BUSINESS);
        // Second pass. It drops rows whose salary file is missing or whose current version is
        // abandoned. Surviving rows record their tax file's payroll region for the lookup and
        // their person id for the new relation. If two rows name the same tax file, the region of
        // the last one is kept.
        Iterator<Map<String, Object>> iterator = successParams.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> next = iterator.next();
            Long salaryFile = MapUtils.getLong(next, "salaryFileId");
            List<DynamicObject> objects = salaryFilesGroupByBoId.get(salaryFile);
            if (CollectionUtils.isEmpty(objects)) {
                iterator.remove();
                next.put("success", Boolean.FALSE);
                next.put("message", salaryFileNotExist);
                failParams.add(next);
            } else if (isSalaryFileAbandon(objects)) {
                iterator.remove();
                next.put("success", Boolean.FALSE);
                next.put("message", MessageFormat.format(salaryFileAbd, objects.get(0).getString("employee.person.name")));
                failParams.add(next);
            } else {
                Long taxFile = MapUtils.getLong(next, "taxFileId");
                taxFileIds.put(taxFile, objects.get(0).getLong("payrollregion.id"));
                next.put("personId", objects.get(0).getLong("employee.person.id"));
            }
        }
        if (CollectionUtils.isEmpty(successParams)) {
            result.put("data", failParams);
            return result;
        }
        // Builds one lookup entry per distinct tax file, paired with its region, for
        // findPropOfTaxFile.
        List<Map<String, Object>> iitParamsData = Lists.newArrayListWithExpectedSize(taxFileIds.size());
        for (Map.Entry<Long, Long> entry : taxFileIds.entrySet()) {
            Map<String, Object> item = Maps.newLinkedHashMapWithExpectedSize(2);
            item.put("taxFileId", entry.getKey());
            item.put("regionId", entry.getValue());
            iitParamsData.add(item);
        }
        Map<String, Object> iitParams = Maps.newHashMapWithExpectedSize(2);
        iitParams.put("data", iitParamsData);
        // Asks for boid, number, person, period and status fields. includeStop and includeAbandon
        // are turned on so stopped and abandoned tax files come back and can get their own
        // messages instead of a not-found.
        iitParams.put("props", Sets.newHashSet("id", "boid", "number", "person.id", ITC_TAX_FILE_BSED, ITC_TAX_FILE_BSLED, "status", "taxstatus"));
        iitParams.put("useHis", 0);
        iitParams.put("dataStatus", 2);
        iitParams.put("includeStop", Boolean.TRUE);
        iitParams.put("includeAbandon", 1);

        Map<String, Object> iitResult = (Map<String, Object>) SWCMServiceUtils.invokeSITService(
                "iit", "IndividualTaxFileService", "findPropOfTaxFile",
                new Object[]{iitParams});
        String taxFileNotExist = ResManager.loadKDString("个税档案不存在。", "SalaryTaxFileRelServiceHelper_14", SWC_HSAS_BUSINESS);
        // If the service call fails, every remaining row fails with the service message, or with
        // the not-exist message when there is none.
        if (iitResult == null || !MapUtils.getBooleanValue(iitResult, "success", false)) {
            String failMsg = MapUtils.getString(iitResult, "message", taxFileNotExist);
            for (Map<String, Object> param : successParams) {
                param.put("success", Boolean.FALSE);
                param.put("message", failMsg);
                failParams.add(param);
            }
            result.put("data", failParams);
            return result;
        }
        // The reply data is keyed by id and holds property maps. It is regrouped by boid so all
        // versions of one tax file sit together; a map without boid falls back to its key.
        Map<Long, Map<String, Object>> iitResultData = (Map<Long, Map<String, Object>>) iitResult.get("data");
        if (CollectionUtils.isEmpty(iitResultData)) {
            for (Map<String, Object> param : successParams) {
                param.put("success", Boolean.FALSE);
                param.put("message", taxFileNotExist);
                failParams.add(param);
            }
            result.put("data", failParams);
            return result;
        }
        Map<Long, List<Map<String, Object>>> taxFileGroupByBoId = Maps.newHashMapWithExpectedSize(taxFileIds.size());
        for (Map.Entry<Long, Map<String, Object>> entry : iitResultData.entrySet()) {
            Map<String, Object> datum = entry.getValue();
            Long boId = MapUtils.getLong(datum, "boid");
            if (boId == null) {
                boId = entry.getKey();
            }
            List<Map<String, Object>> mapList = taxFileGroupByBoId.computeIfAbsent(boId,
                    ky -> Lists.newArrayListWithExpectedSize(4));
            mapList.add(datum);
        }

        // salaryFileIds is cleared and reused to collect only the salary files whose rows pass the
        // third pass. It drives the relation query that follows.
        salaryFileIds.clear();
        iterator = successParams.iterator();
        String taxFileAbd = ResManager.loadKDString("人员个税档案状态为已废弃，无法关联人员薪资档案。",
                "SalaryTaxFileRelServiceHelper_10", SWC_HSAS_BUSINESS);

        String personNotSame = ResManager.loadKDString("人员个税档案与人员薪资档案的人员不一致，无法关联。",
                "SalaryTaxFileRelServiceHelper_6", SWC_HSAS_BUSINESS);
        String dateOverLap1 = ResManager.loadKDString("人员个税档案{0}正常算税时间段内，薪资档案{1}不是正常算薪，无法关联。",
                "SalaryTaxFileRelServiceHelper_7", SWC_HSAS_BUSINESS);

        String dateOverLap2 = ResManager.loadKDString("人员个税档案{0}正常算税时间段内，薪资档案{1}不是正常算薪，无法关联。",
                "SalaryTaxFileRelServiceHelper_8", SWC_HSAS_BUSINESS);

        String dateOverLap3 = ResManager.loadKDString("人员个税档案{0}正常算税时间段内，薪资档案{1}不是正常算薪，无法关联。",
                "SalaryTaxFileRelServiceHelper_9", SWC_HSAS_BUSINESS);
        // Maps the code returned by hasOverLapTaxSalary (1, 2 or 3) to the text shown to the user.
        Map<Integer, String> dateOverLapMsg = Maps.newHashMapWithExpectedSize(3);
        dateOverLapMsg.put(1, dateOverLap1);
        dateOverLapMsg.put(2, dateOverLap2);
        dateOverLapMsg.put(3, dateOverLap3);
        // Third pass. In order, it checks that the tax file came back, that the service did not
        // flag it, that it is not abandoned, that it belongs to the same person and that the
        // periods fit. A row leaves at its first failed check.
        while (iterator.hasNext()) {
            Map<String, Object> param = iterator.next();
            Long taxFile = MapUtils.getLong(param, "taxFileId");
            List<Map<String, Object>> taxFiles = taxFileGroupByBoId.get(taxFile);
            if (taxFiles == null) {
                param.put("success", Boolean.FALSE);
                param.put("message", taxFileNotExist);
                failParams.add(param);
                iterator.remove();
                continue;
            }
            // 只有一条结果时，检查个税服务是否返回查询失败
            if (taxFiles.size() == 1) {
                Map<String, Object> taxFileMap = taxFiles.get(0);
                boolean success = MapUtils.getBooleanValue(taxFileMap, "success", true);
                if (!success) {
                    param.put("success", Boolean.FALSE);
                    param.put("message", MapUtils.getString(taxFileMap, "message", taxFileNotExist));
                    failParams.add(param);
                    iterator.remove();
                    continue;
                }
            }
            // The first version stands for the whole tax file in the status and person checks.
            Map<String, Object> taxFileMap = taxFiles.get(0);
            if ("E".equals(MapUtils.getString(taxFileMap, "status"))) {
                param.put("success", Boolean.FALSE);
                param.put("message", taxFileAbd);
                failParams.add(param);
                iterator.remove();
                continue;
            }

            Long salaryFile = MapUtils.getLong(param, "salaryFileId");
            List<DynamicObject> salaryFileList = salaryFilesGroupByBoId.get(salaryFile);
            // The person of the first salary version must equal the tax file's person.id. A
            // missing person.id reads as 0, so the row fails.
            if (salaryFileList.get(0).getLong("employee.person.id") != MapUtils.getLongValue(taxFileMap, "person.id", 0)) {
                param.put("success", Boolean.FALSE);
                param.put("message", personNotSame);
                failParams.add(param);
                iterator.remove();
                continue;
            }
            // A failed overlap check returns a code that selects the message. The message is
            // formatted with the tax file number and the salary file number.
            BaseResult<Integer> baseResult = hasOverLapTaxSalary(taxFiles, salaryFileList);
            if (!baseResult.isSuccess()) {
                param.put("success", Boolean.FALSE);
                param.put("message", MessageFormat.format(dateOverLapMsg.get(baseResult.getData()),
                        MapUtils.getString(taxFileMap, "number"), salaryFileList.get(0).getString("number")));
                failParams.add(param);
                iterator.remove();
                continue;
            }
            salaryFileIds.add(salaryFile);
        }
        // 查询薪资档案已有的关联关系
        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter salaryFileFilter = new QFilter("salaryfile.id", "in", salaryFileIds);
        HRBaseServiceHelper relServiceHelper = new HRBaseServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        DynamicObject[] relQuery = relServiceHelper.query(
                "id,salaryfile,taxfile,person,status", new QFilter[]{salaryFileFilter, statusFilter});

        // reRelateNum counts rows already linked to the requested tax file. They sit in failParams
        // with success true, so the counters move them over. For example, with 3 rows where 1 is
        // already linked, 1 is invalid and 1 is new, successRows is 1+1=2 and failRows is 2-1=1.
        int reRelateNum = 0;
        List<DynamicObject> deleteRel = Lists.newArrayListWithExpectedSize(salaryFileIds.size());
        if (!ArrayUtils.isEmpty(relQuery)) {
            // 已关联关系
            Map<Long, Map<Long, Long>> taxFileOfSalaryFile = Maps.newHashMapWithExpectedSize(relQuery.length);
            Map<Long, Set<Long>> oldRelIdOfSalaryFile = Maps.newHashMapWithExpectedSize(relQuery.length);
            Map<Long, DynamicObject> oldRelMap = Maps.newHashMapWithExpectedSize(relQuery.length);
            for (DynamicObject object : relQuery) {
                long salaryFileId = object.getLong("salaryfile.id");
                long taxFileId = object.getLong("taxfile");
                long id = object.getLong("id");
                oldRelMap.put(id, object);
                Set<Long> oldRelIds = oldRelIdOfSalaryFile.computeIfAbsent(salaryFileId, ky -> Sets.newHashSetWithExpectedSize(4));
                oldRelIds.add(id);
                Map<Long, Long> oldTaxFileIds = taxFileOfSalaryFile.computeIfAbsent(salaryFileId,
                        ky -> Maps.newHashMapWithExpectedSize(4));
                oldTaxFileIds.put(taxFileId, id);
            }
            List<Map<String, Object>> iitParamsData2 = Lists.newArrayListWithExpectedSize(relQuery.length);
            iterator = successParams.iterator();
            // Fourth pass. A row whose pair already exists ends with success and its existing
            // relation id. Other rows that have old relations add each old tax file, with the
            // salary file's region, to a second service lookup.
            while (iterator.hasNext()) {
                Map<String, Object> next = iterator.next();
                Long salaryFileId = MapUtils.getLong(next, "salaryFileId");
                Long taxFileId = MapUtils.getLong(next, "taxFileId");
                Map<Long, Long> taxFileIdOld = taxFileOfSalaryFile.get(salaryFileId);
                if (taxFileIdOld == null) {
                    continue;
                }
                Long oldRelId = taxFileIdOld.get(taxFileId);
                if (oldRelId != null) {
                    next.put("success", Boolean.TRUE);
                    next.put("newRelId", oldRelId);
                    failParams.add(next);
                    iterator.remove();
                    // Both indexes for this salary file are dropped, so a later row for the same
                    // salary file skips the old-relation checks.
                    oldRelIdOfSalaryFile.remove(salaryFileId);
                    taxFileOfSalaryFile.remove(salaryFileId);
                    reRelateNum++;
                    continue;
                }
                long regionId = salaryFilesGroupByBoId.get(salaryFileId).get(0).getLong("payrollregion.id");
                for (Map.Entry<Long, Long> entry : taxFileIdOld.entrySet()) {
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(2);
                    item.put("taxFileId", entry.getKey());
                    item.put("regionId", regionId);
                    iitParamsData2.add(item);
                }
            }
            // Exits with counters when every row has been settled by existing relations.
            if (CollectionUtils.isEmpty(successParams)) {
                result.put("data", failParams);
                result.put("successRows", successParams.size() + reRelateNum);
                result.put("failRows", failParams.size() - reRelateNum);
                result.put("waitDealRows", 0);
                return result;
            }
            // The second lookup leaves out stopped and abandoned tax files, so only old tax files
            // still in normal effect can block a new link.
            iitParams.put("includeStop", Boolean.FALSE);
            iitParams.put("includeAbandon", 0);
            iitParams.put("data", iitParamsData2);
            iitResult = (Map<String, Object>) SWCMServiceUtils.invokeSITService(
                    "iit", "IndividualTaxFileService", "findPropOfTaxFile",
                    new Object[]{iitParams});
            // If the second lookup fails, the overlap checks are skipped. Rows then go on to save,
            // and no old relation is abandoned.
            if (iitResult != null && MapUtils.getBooleanValue(iitResult, "success", false)) {
                Map<Long, Map<String, Object>> iitResultData2 = (Map<Long, Map<String, Object>>) iitResult.get("data");

                // Groups the old tax-file versions by boid. Unlike the first grouping, there is no
                // fallback to the map key here.
                Map<Long, List<Map<String, Object>>> taxFileGroupByBoId2 = Maps.newHashMapWithExpectedSize(taxFileIds.size());
                for (Map.Entry<Long, Map<String, Object>> entry : iitResultData2.entrySet()) {
                    Map<String, Object> datum = entry.getValue();
                    Long boId = MapUtils.getLong(datum, "boid");
                    List<Map<String, Object>> mapList = taxFileGroupByBoId2.computeIfAbsent(boId,
                            ky -> Lists.newArrayListWithExpectedSize(4));
                    mapList.add(datum);
                }
                String oldRelDateOverlap = ResManager.loadKDString("关联失败，人员薪资档案{0}在生效日期范围内已关联人员个税档案{1}，需要确保人员薪资档案与人员个税档案的关联关系在一个时间段内唯一对应。",
                        "SalaryTaxFileRelServiceHelper_15", SWC_HSAS_BUSINESS);
                iterator = successParams.iterator();
                // Fifth pass. A row fails when any old tax file still linked to its salary file
                // has periods overlapping the new tax file's periods. Otherwise the relation named
                // by oldRelId is marked for abandonment.
                while (iterator.hasNext()) {
                    Map<String, Object> next = iterator.next();
                    Long salaryFile = MapUtils.getLong(next, "salaryFileId");
                    Long taxFile = MapUtils.getLong(next, "taxFileId");
                    Long relId = MapUtils.getLong(next, "oldRelId");
                    Map<Long, Long> oldTaxFileId = taxFileOfSalaryFile.get(salaryFile);
                    if (oldTaxFileId == null) {
                        continue;
                    }
                    Long oldRelId = oldTaxFileId.get(taxFile);
                    if (oldRelId != null) {
                        // 第一步已校验
                        next.put("success", Boolean.TRUE);
                        next.put("newRelId", oldRelId);
                        failParams.add(next);
                        iterator.remove();
                        reRelateNum++;
                        continue;
                    }
                    List<Map<String, Object>> oldTaxFiles = Lists.newArrayListWithExpectedSize(oldTaxFileId.size());
                    for (Map.Entry<Long, Long> entry : oldTaxFileId.entrySet()) {
                        // The relation being replaced is left out of the comparison, so moving a
                        // salary file from tax file A to B is not blocked by A itself.
                        if (entry.getValue().equals(relId)) {
                            continue;
                        }
                        List<Map<String, Object>> maps = taxFileGroupByBoId2.get(entry.getKey());
                        if (maps != null) {
                            oldTaxFiles.addAll(maps);
                        }
                    }
                    List<Map<String, Object>> newFiles = taxFileGroupByBoId.get(taxFile);
                    // The new tax file's versions come from the first lookup, which included
                    // stopped files. Both lists are read with the bsed and bsled keys.
                    if (hasOverLapTax(oldTaxFiles, newFiles)) {
                        List<DynamicObject> salaryFileList = salaryFilesGroupByBoId.get(salaryFile);
                        next.put("success", Boolean.FALSE);
                        next.put("message", MessageFormat.format(oldRelDateOverlap, salaryFileList.get(0).getString("number"),
                                MapUtils.getString(oldTaxFiles.get(0), "number")));
                        failParams.add(next);
                        iterator.remove();
                        continue;
                    }
                    // Only an oldRelId that belongs to this salary file is abandoned; any other id
                    // is ignored. The set always exists here because it is filled and removed
                    // together with taxFileOfSalaryFile.
                    Set<Long> oldRelIds = oldRelIdOfSalaryFile.get(salaryFile);
                    if (oldRelIds.contains(relId)) {
                        DynamicObject dynamicObject = oldRelMap.get(relId);
                        dynamicObject.set("status", "E");
                        deleteRel.add(dynamicObject);
                    }
                }
            }
        }
        // Exits with counters when no row is left to save.
        if (CollectionUtils.isEmpty(successParams)) {
            result.put("data", failParams);
            result.put("successRows", successParams.size() + reRelateNum);
            result.put("failRows", failParams.size() - reRelateNum);
            result.put("waitDealRows", 0);
            return result;
        }

        // 批量保存关联关系
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        Map<DynamicObject, Map<String, Object>> mapping = Maps.newHashMapWithExpectedSize(successParams.size());
        List<DynamicObject> newRelList = Lists.newArrayListWithExpectedSize(successParams.size());
        for (Map<String, Object> param : successParams) {
            DynamicObject object = relServiceHelper.generateEmptyDynamicObject();
            newRelList.add(object);
            object.set("person", MapUtils.getLong(param, "personId"));
            object.set("salaryfile", MapUtils.getLong(param, "salaryFileId"));
            object.set("taxfile", MapUtils.getLong(param, "taxFileId"));
            object.set("status", "C");
            object.set("creator", userId);
            object.set("modifier", userId);
            object.set("createtime", now);
            object.set("modifytime", now);
            mapping.put(object, param);
        }
        // The new rows are saved and the replaced rows are updated inside one transaction. Any
        // exception marks it for rollback.
        TXHandle required = TX.required();
        try {
            relServiceHelper.save(newRelList.toArray(new DynamicObject[0]));
            for (DynamicObject object : newRelList) {
                mapping.get(object).put("newRelId", object.getLong("id"));
            }
            if (!CollectionUtils.isEmpty(deleteRel)) {
                relServiceHelper.update(deleteRel.toArray(new DynamicObject[0]));
            }
            required.commit();
        } catch (Exception ex) {
            LOGGER.error("Error occurs when relate salary and tax files", ex);
            required.markRollback();
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据保存失败", "SalaryFileTaxAddNewPlugin_18", SWC_HSAS_BUSINESS), null);
        } finally {
            required.close();
        }
        // Plugins see the new relations together with the relations this request abandoned.
        afterSaveSalTaxFileRel(newRelList, deleteRel);

        result.put("successRows", successParams.size() + reRelateNum);
        result.put("failRows", failParams.size() - reRelateNum);
        result.put("waitDealRows", 0);
        // Successful rows come first in data, followed by failures and the rows that were already
        // linked.
        successParams.addAll(failParams);
        result.put("data", successParams);
        return result;
    }

    /**
     * 检查人员薪资档案是否存在状态为废弃的版本
     * @param salaryFiles 同一boid下面的人员薪资档案
     * @return 是否存在状态为废弃的版本
     */
    public static boolean isSalaryFileAbandon(List<DynamicObject> salaryFiles) {
        // Only the current version decides. An abandoned older version does not mark the file as
        // abandoned.
        for (DynamicObject salaryFile : salaryFiles) {
            if (salaryFile.getBoolean("iscurrentversion") && "E".equals(salaryFile.getString("status"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查所有个税档案标准时间与所有人员薪资档案生效日期内是个否重叠
     * @param taxFiles 个税档案化信息
     * @param salaryFileList 薪资档案
     * @return 是否重叠
     */
    private static BaseResult<Integer> hasOverLapTaxSalary(List<Map<String, Object>> taxFiles, List<DynamicObject> salaryFileList) {
        // resData starts at 3, which stands for no usable overlap. It drops to 1 when a normal tax
        // version overlaps a stopped salary version, and to 2 when a stopped tax version overlaps
        // a normal salary version. For example, a normal tax period overlapping only a stopped pay
        // period hits the !taxStop branch and ends with code 1.
        int resData = 3;
        // With the parameter on, the first tax version that is not stopped ends the check with
        // success, and no dates are compared.
        boolean relStopSalFile = isRelStopSalFile();
        for (Map<String, Object> taxFile : taxFiles) {
            Date taxFileEffect = BaseDataConverter.convert(taxFile.get(ITC_TAX_FILE_BSED), Date.class);
            Date taxFileExpire = BaseDataConverter.convert(taxFile.get(ITC_TAX_FILE_BSLED), Date.class);
            // Here a taxstatus of "0" counts as stopped, and a salary paystatus of "0" counts as
            // stopped.
            boolean taxStop = "0".equals(BaseDataConverter.convert(taxFile.get("taxstatus"), String.class));
            if (relStopSalFile && !taxStop) {
                return BaseResult.success(0);
            }
            for (DynamicObject object : salaryFileList) {
                Date salaryFileEffect = object.getDate(SALARY_FILE_BSED);
                Date salaryFileExpire = object.getDate(SALARY_FILE_BSLED);
                boolean salaryStop = "0".equals(object.getString("paystatus"));
                if (HsasDateUtil.isDateRangeOverlap(taxFileEffect, taxFileExpire, salaryFileEffect, salaryFileExpire)) {
                    if (!taxStop && !salaryStop) {
                        // One overlap between a normal tax version and a normal salary version is
                        // enough to pass.
                        return BaseResult.success(0);
                    } else if (!taxStop && resData > 1) {
                        resData = 1;
                    } else if (!salaryStop && resData > 2) {
                        resData = 2;
                    }
                }
            }
        }
        // The failure carries the code both as its message text and as its data. The caller reads
        // the data to pick the localized message.
        BaseResult<Integer> result = BaseResult.fail(resData + "");
        result.setData(resData);
        return result;
    }

    /**
     * 检查个税档案标准时间与所有人员薪资档案生效日期内是个否重叠
     * @param taxFiles 个税档案化信息
     * @param salaryFiles 薪资档案
     * @return 是否重叠
     */
    private static boolean hasOverLapTax(List<Map<String, Object>> taxFiles, List<Map<String, Object>> salaryFiles) {
        // Returns true on the first overlapping pair. If either list is empty, there is nothing to
        // compare and the result is false.
        for (Map<String, Object> taxFile : taxFiles) {
            for (Map<String, Object> salaryFile : salaryFiles) {
                Date taxFileEffect = BaseDataConverter.convert(taxFile.get(ITC_TAX_FILE_BSED), Date.class);
                Date taxFileExpire = BaseDataConverter.convert(taxFile.get(ITC_TAX_FILE_BSLED), Date.class);
                Date salaryFileEffect = BaseDataConverter.convert(salaryFile.get(SALARY_FILE_BSED), Date.class);
                Date salaryFileExpire = BaseDataConverter.convert(salaryFile.get(SALARY_FILE_BSLED), Date.class);
                if (HsasDateUtil.isDateRangeOverlap(taxFileEffect, taxFileExpire, salaryFileEffect, salaryFileExpire)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据个税档案归属人员及正常算薪状态匹配人员薪资档案
     * @param cond
     *             <p>taxfileinfo:Map, key:人员id, value:个税档案id</p>
     * @return 匹配结果，
     *  key:data, value: list, 匹配结果
     *      key:person, value: Long, 人员id
     *      key:salfile, value: Long, 人员薪资档案id
     *      key:taxfile, value: Long, 个税档案id
     *      key:success, value: Boolean, 匹配结果
     *      key:message,value: String, 错误消息
     *      key:status, value: Integer, 错误状态
     */
    public static Map<String, Object> matchSalaryFileByTaxFile(Map<String, Object> cond) {
        // Copies taxfileinfo into data, the key the shared method reads. With isSaveRel set to
        // false, matches are only checked and reported, never saved.
        if (cond != null) {
            cond.put("data", MapUtils.getObject(cond, "taxfileinfo"));
        }
        return batchRelateSalaryTaxFile(cond, false);
    }

    /**
     * 检查并批量保存关联关系
     * @param cond
     *             <p>data:Map, key:人员id, value:个税档案id</p>
     *             <p>dateMap:Map, key:个税档案id, value: Map</p>
     *                  <p>key: Date, 生效日期</p>
     *                  <p>value: Date, 失效日期</p>
     *             <p>region: long 管理属地id</p>
     * @return 匹配结果，
     *   key:data, value: list,匹配结果，
     *   key:person, value: Long, 个税人员id
     *   key:salfile, value: Long, 人员薪资档案id
     *   key:taxfile, value: Long, 个税档案id
     *   key:success, value: Boolean, 匹配结果
     *   key:message,value: String, 错误消息
     *   key:status, value: Integer, 错误状态
     */
    public static Map<String, Object> batchRelateSalaryTaxFile(Map<String, Object> cond) {
        // Same checks as matchSalaryFileByTaxFile, but the resulting relations are saved.
        return batchRelateSalaryTaxFile(cond, true);
    }

    private static Map<String, Object> batchRelateSalaryTaxFile(Map<String, Object> cond, boolean isSaveRel) {
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(4);
        // Needs a non-zero region and a person-to-tax-file map in data. Without them the whole
        // call fails with the no-match message.
        Long regionId = BaseDataConverter.convert(cond.get("region"), Long.class);
        Map<Long, Long> taxFileOfPerson = (Map<Long, Long>) cond.get("data");

        String noMatchSalaryFiles = ResManager.loadKDString("个税人员无法匹配到可用的人员薪资档案。",
                "SalaryTaxFileRelServiceHelper_1", SWC_HSAS_BUSINESS);
        if (regionId == null || regionId == 0 || CollectionUtils.isEmpty(taxFileOfPerson)) {
            result.put("success", Boolean.FALSE);
            result.put("message", noMatchSalaryFiles);
            return result;
        }
        // Loads every salary version of the listed persons that is not abandoned and not in a
        // deleted data state.
        QFilter personFilter = new QFilter("person.id", "in", taxFileOfPerson.keySet());
        QFilter statusFilter = new QFilter("status", "!=", "E");
        QFilter dataStatusFilter = new QFilter("datastatus", "not in", new String[]{DataStatusEnum.DELETE.getCode(), "-1"});
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hsas_salaryfile");
        DynamicObject[] salaryFiles = serviceHelper.query(
                "id,boid,number,payrollregion.id,employee.person.id,bsed,bsled,paystatus,iscurrentversion",
                new QFilter[]{personFilter, statusFilter, dataStatusFilter});

        if (ArrayUtils.isEmpty(salaryFiles)) {
            result.put("success", Boolean.FALSE);
            result.put("message", noMatchSalaryFiles);
            return result;
        }
        // Only salary files that have a current version are considered. Versions of a boid without
        // a current version are skipped below.
        Set<Long> salaryFileBoIds = Sets.newHashSetWithExpectedSize(salaryFiles.length / 2);
        for (DynamicObject salaryFile : salaryFiles) {
            if (salaryFile.getBoolean("iscurrentversion")) {
                salaryFileBoIds.add(salaryFile.getLong("boid"));
            }
        }
        Map<Long, Long> salaryFileOfPerson = Maps.newHashMapWithExpectedSize(taxFileOfPerson.size());
        Set<Long> failPersonIds = Sets.newHashSetWithExpectedSize(taxFileOfPerson.size());
        Map<Long, DynamicObject> diffRegionPersonIds = Maps.newHashMapWithExpectedSize(taxFileOfPerson.size());
        Set<Long> notOverlapPersons = Sets.newHashSetWithExpectedSize(taxFileOfPerson.size());
        boolean relStopSalFile = isRelStopSalFile();
        Map<Long, Map<Date, Date>> dateMap = (Map<Long, Map<Date, Date>>) cond.get("dateMap");
        Map<Long, Map<Long, Date>> personSalFileDateInfo = Maps.newHashMapWithExpectedSize(salaryFiles.length);
        // Each version is sorted. A different region records the first such version per person for
        // the message. The same region needs periods in dateMap for the person's tax file; without
        // them the person is marked as not overlapping.
        for (DynamicObject salaryFile : salaryFiles) {
            if (salaryFileBoIds.contains(salaryFile.getLong("boid"))) {
                long regionIdSalary = salaryFile.getLong("payrollregion.id");
                long personId = salaryFile.getLong("employee.person.id");
                if (regionId != regionIdSalary) {
                    diffRegionPersonIds.putIfAbsent(personId, salaryFile);
                } else {
                    Long taxFileId = taxFileOfPerson.get(personId);
                    Map<Date, Date> taxDates;
                    if (dateMap != null && ((taxDates = dateMap.get(taxFileId)) != null)) {
                        Date salFileBsed = salaryFile.getDate("bsed");
                        // With the parameter off, a version counts only if its paystatus is "1"
                        // and its period overlaps one of the tax periods. A version that fails
                        // marks the person, but another version can still match them, because the
                        // mark is read only when no match exists.
                        if (!relStopSalFile) {
                            boolean overlap = false;
                            for (Map.Entry<Date, Date> dateEntry : taxDates.entrySet()) {
                                if ("1".equals(salaryFile.getString("paystatus"))
                                        && HsasDateUtil.isDateRangeOverlap(dateEntry.getKey(), dateEntry.getValue(), salFileBsed, salaryFile.getDate("bsled"))) {
                                    overlap = true;
                                    break;
                                }
                            }
                            if (!overlap) {
                                notOverlapPersons.add(personId);
                                continue;
                            }
                        }
                        // The candidate is the salary file's boid. A second, different boid for
                        // the same person marks that person as ambiguous; for example, matching
                        // versions of boids 11 and 12 both land here.
                        long salaryFileId = salaryFile.getLong("boid");
                        Long oldSalaryFile = salaryFileOfPerson.putIfAbsent(personId, salaryFileId);
                        if (oldSalaryFile != null && oldSalaryFile.longValue() != salaryFileId) {
                            failPersonIds.add(personId);
                        }
                        // Keeps the earliest start date per boid. It is reported as
                        // salfiledateinfo when a person matches several salary files.
                        Map<Long, Date> salFileDateInfo = personSalFileDateInfo.
                                computeIfAbsent(personId, key -> Maps.newHashMapWithExpectedSize(12));
                        Date lastBsed = salFileDateInfo.get(salaryFileId);
                        if (lastBsed == null || salFileBsed.before(lastBsed)) {
                            salFileDateInfo.put(salaryFileId, salFileBsed);
                        }
                    } else {
                        notOverlapPersons.add(personId);
                    }
                }
            }
        }
        List<Map<String, Object>> data = Lists.newArrayListWithCapacity(taxFileOfPerson.size());
        result.put("data", data);
        String repeatMatchSalaryFiles = ResManager.loadKDString("同一管理属地下，个税人员{0}存在多个人员薪资档案，无法批量关联人员个税档案。",
                "SalaryTaxFileRelServiceHelper_2", SWC_HSAS_BUSINESS);
        String regionNotMatchSalaryFiles = ResManager.loadKDString("个税人员{0}的人员个税档案{1}与人员薪资档案{2}不是同一管理属地，无法关联。",
                "SalaryTaxFileRelServiceHelper_3", SWC_HSAS_BUSINESS);
        String notOverlapFiles = ResManager.loadKDString("个税人员{0}的人员个税档案{1}正常算税时间段内，不存在正常算薪的人员薪资档案，无法关联。",
                "SalaryTaxFileRelServiceHelper_5", SWC_HSAS_BUSINESS);
        // Classifies each person. With no match, a region mismatch takes priority over the date
        // and missing-file messages. Several matches give MUL_SALFILES, and the person is removed
        // from the candidates.
        for (Map.Entry<Long, Long> entry : taxFileOfPerson.entrySet()) {
            if (!salaryFileOfPerson.containsKey(entry.getKey())) {
                DynamicObject salaryFile;
                if ((salaryFile = diffRegionPersonIds.get(entry.getKey())) != null) {
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                    item.put("person", entry.getKey());
                    item.put("success", Boolean.FALSE);
                    // The {0} and {1} placeholders are passed back as literal text, so only the
                    // salary file number is filled in here. The caller is left to fill the rest.
                    item.put("message", MessageFormat.format(regionNotMatchSalaryFiles, "{0}",
                            "{1}", salaryFile.getString("number")));
                    item.put("status", TaxMatchSalFileErrorEnums.NO_SAME_REGION.getCode());
                    data.add(item);
                } else {
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                    item.put("person", entry.getKey());
                    item.put("success", Boolean.FALSE);
                    data.add(item);
                    if (notOverlapPersons.contains(entry.getKey())) {
                        item.put("message", notOverlapFiles);
                        item.put("status", TaxMatchSalFileErrorEnums.DATE_NO_OVERLAP.getCode());
                    } else {
                        item.put("message", noMatchSalaryFiles);
                        item.put("status", TaxMatchSalFileErrorEnums.NO_SALFILE.getCode());
                    }
                }
            } else if (failPersonIds.contains(entry.getKey())) {
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                item.put("person", entry.getKey());
                item.put("success", Boolean.FALSE);
                item.put("message", repeatMatchSalaryFiles);
                item.put("salfiledateinfo", personSalFileDateInfo.get(entry.getKey()));
                item.put("status", TaxMatchSalFileErrorEnums.MUL_SALFILES.getCode());
                data.add(item);
                salaryFileOfPerson.remove(entry.getKey());
            }
        }

        // Looks up the existing relations of the matched salary files, using the same status
        // filter (not "E") as the salary query.
        QFilter salaryFileFilter = new QFilter("salaryfile.id", "in", salaryFileOfPerson.values());

        HRBaseServiceHelper relServiceHelper = new HRBaseServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        DynamicObject[] relQuery = relServiceHelper.query(
                "id,salaryfile,taxfile,person,status", new QFilter[]{salaryFileFilter, statusFilter});

        List<DynamicObject> newRelList = Lists.newArrayListWithExpectedSize(salaryFileOfPerson.size());
        List<DynamicObject> delRelList = Lists.newArrayListWithExpectedSize(salaryFileOfPerson.size());
        // Collects the conflicts: the requested tax file mapped to the old relations whose tax
        // file is still in normal effect and overlaps it.
        Map<Long, List<DynamicObject>> taxFileIdToOldRelDynMap = Maps.newHashMapWithExpectedSize(relQuery.length);
        if (!ArrayUtils.isEmpty(relQuery)) {
            // Reads the normal-tax periods of all listed persons straight from itc_taxfile,
            // grouped by person and then by tax file boid.
            Map<Long, Map<Long, Map<Date, Date>>> personToTaxBoidToBsedMap = getPersonToTaxBoidToBsedMap(taxFileOfPerson);

            String relatedMsg = ResManager.loadKDString("个税人员{0}的人员个税档案{1}已关联人员薪资档案{2}。",
                    "SalaryTaxFileRelServiceHelper_4", SWC_HSAS_BUSINESS);
            /*
             * 旧个税档案仍有正常算税时间段且与新个税档案时间重叠时，记为冲突；
             * 否则，废弃旧关联。
             */
            // 已经关联的新的薪资档案和旧个税档案之间的关联信息
            Map<Long, Map<Long, DynamicObject>> salToTaxIdToRelDynMap = Maps.newHashMapWithExpectedSize(salaryFileOfPerson.size());
            Map<Long, Long> salFileIdToPersonIdMap = Maps.newHashMapWithExpectedSize(relQuery.length);

            // Indexes the old relations by salary file and then by old tax file, and remembers
            // each salary file's person.
            for (DynamicObject object : relQuery) {
                long personId = object.getLong("person.id");
                long oldTaxFileId = object.getLong("taxfile");
                long salFileId = object.getLong("salaryfile.id");
                Long taxFileId = taxFileOfPerson.get(personId);

                salFileIdToPersonIdMap.put(salFileId, personId);

                Map<Long, DynamicObject> oldTaxIdToRelDynMap = salToTaxIdToRelDynMap.computeIfAbsent(salFileId, (obj) -> Maps.newHashMapWithExpectedSize(16));
                oldTaxIdToRelDynMap.put(oldTaxFileId, object);
            }

            for (Map.Entry<Long, Map<Long, DynamicObject>> entry : salToTaxIdToRelDynMap.entrySet()) {
                // 要重新建立关联的数据
                Long salFileId = entry.getKey(); // 待关联的人员薪资档案
                Map<Long, DynamicObject> oldTaxIdToRelDynMap = entry.getValue();

                Long personId = salFileIdToPersonIdMap.get(salFileId);
                Long needRelTaxFileId = taxFileOfPerson.get(personId); // 待关联的个税档案

                // A salary file already linked to the requested tax file is reported as RELED and
                // dropped from the candidates.
                DynamicObject sameTaxFileRelDyn = oldTaxIdToRelDynMap.get(needRelTaxFileId);
                if (sameTaxFileRelDyn != null) { // 新的个税档案和薪资档案已经存在关联了
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                    item.put("person", personId);
                    item.put("success", Boolean.FALSE);
                    item.put("message", MessageFormat.format(relatedMsg, "{0}", "{1}", sameTaxFileRelDyn.getString("salaryfile.number")));
                    item.put("status", TaxMatchSalFileErrorEnums.RELED.getCode());
                    data.add(item);
                    salaryFileOfPerson.remove(personId);
                    continue;
                }

                for (Map.Entry<Long, DynamicObject> oldTaxIdToRelDynEntry : oldTaxIdToRelDynMap.entrySet()) {
                    // 可能不止一条旧关联数据
                    Long oldTaxFileId = oldTaxIdToRelDynEntry.getKey();
                    DynamicObject oldRelDyn = oldTaxIdToRelDynEntry.getValue();

                    Map<Long, Map<Date, Date>> taxBoidToBsedMap = personToTaxBoidToBsedMap.get(personId); // 人员正常算税的个税档案

                    // An old tax file that still has normal periods conflicts only when its
                    // periods overlap the requested file's periods. Old relations that do not
                    // overlap are left as they are, neither abandoned nor reported.
                    if (taxBoidToBsedMap != null && taxBoidToBsedMap.containsKey(oldTaxFileId)) {
                        // 旧个税档案仍有正常算税时间段，判断时间是否重叠
                        Map<Date, Date> oldRelTaxDateMap = taxBoidToBsedMap.get(oldTaxFileId);
                        Map<Date, Date> needRelTaxDateMap = taxBoidToBsedMap.get(needRelTaxFileId);

                        if (overlapDate(oldRelTaxDateMap, needRelTaxDateMap)) {
                            List<DynamicObject> oldRelDyns = taxFileIdToOldRelDynMap.computeIfAbsent(needRelTaxFileId,
                                    (obj) -> Lists.newArrayListWithExpectedSize(6));
                            oldRelDyns.add(oldRelDyn);
                        }
                    } else {
                        // 旧个税档案没有正常算税的时间段，废弃之前的关联数据
                        oldRelDyn.set("status", "E");
                        delRelList.add(oldRelDyn);
                    }
                }
            }
        }

        // One conflict item is built per requested tax file. The first old relation supplies the
        // person and salary file, and every conflicting relation is listed under repeatrels.
        if (!CollectionUtils.isEmpty(taxFileIdToOldRelDynMap)) {
            String msgPersonRepeat = ResManager.loadKDString("{0}人员薪资档案已经与其他个税档案关联，无法关联。", "SalaryTaxFileRelServiceHelper_18", SWC_HSAS_BUSINESS);

            for (Map.Entry<Long, List<DynamicObject>> entry : taxFileIdToOldRelDynMap.entrySet()) {
                Long taxFileId = entry.getKey();
                List<DynamicObject> oldRelDyns = entry.getValue();

                DynamicObject oldRel = oldRelDyns.get(0);

                long personId = oldRel.getLong("person.id");
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                item.put("person", personId);
                item.put("success", Boolean.FALSE);
                item.put("message", MessageFormat.format(msgPersonRepeat, oldRel.getString("salaryfile.number")));
                item.put("taxfile", taxFileId);
                item.put("salfile", oldRel.getLong("salaryfile.id"));
                item.put("status", TaxMatchSalFileErrorEnums.REL_OTHER_TAXFILE.getCode());

                List<Map<String, Object>> repeatRels = Lists.newArrayListWithCapacity(oldRelDyns.size());
                for (DynamicObject oldRelDyn : oldRelDyns) {
                    Map<String, Object> repeatRel = Maps.newHashMapWithExpectedSize(3);
                    repeatRel.put("relid", oldRelDyn.getLong("id"));
                    repeatRel.put("oldtaxfile", oldRelDyn.getLong("taxfile"));
                    repeatRel.put("salfile", oldRelDyn.getLong("salaryfile.id"));
                    repeatRels.add(repeatRel);
                }
                item.put("repeatrels", repeatRels);

                data.add(item);
                salaryFileOfPerson.remove(personId);
            }
        }

        // Every person still holding a candidate gets a new relation. In match mode they are also
        // reported as SUCCESS, with their tax file and salary file.
        if (!CollectionUtils.isEmpty(salaryFileOfPerson)) {
            Long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            for (Map.Entry<Long, Long> entry : salaryFileOfPerson.entrySet()) {
                DynamicObject object = relServiceHelper.generateEmptyDynamicObject();
                newRelList.add(object);
                object.set("person", entry.getKey());
                object.set("status", "C");
                object.set("salaryfile", entry.getValue());
                object.set("taxfile", taxFileOfPerson.get(entry.getKey()));
                object.set("creator", userId);
                object.set("modifier", userId);
                object.set("createtime", now);
                object.set("modifytime", now);
                if (!isSaveRel) {
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                    item.put("person", entry.getKey());
                    item.put("success", Boolean.TRUE);
                    item.put("status", TaxMatchSalFileErrorEnums.SUCCESS.getCode());
                    item.put("taxfile", taxFileOfPerson.get(entry.getKey()));
                    item.put("salfile", entry.getValue());
                    data.add(item);
                }
            }
        }
        // Match mode returns before the transaction, so the status changes on the relation rows
        // stay in memory only.
        if (!isSaveRel) {
            result.put("success", Boolean.TRUE);
            return result;
        }
        // Saves the full relation query, which carries the "E" statuses set above, together with
        // the new rows in one transaction. An exception rolls back and reports the no-match
        // message.
        TXHandle required = TX.required();
        try {
            if (!ArrayUtils.isEmpty(relQuery)) {
                relServiceHelper.save(relQuery);
            }
            if (!CollectionUtils.isEmpty(newRelList)) {
                relServiceHelper.save(newRelList.toArray(new DynamicObject[0]));
            }
            result.put("success", Boolean.TRUE);
        } catch (Exception e) {
            LOGGER.error("Error occurs when batchRelateSalaryTaxFile By Robin", e);
            result.put("success", Boolean.FALSE);
            result.put("message", noMatchSalaryFiles);
            required.markRollback();
        } finally {
            required.close();
        }
        // The hook runs after the transaction, whatever its outcome.
        afterSaveSalTaxFileRel(newRelList, delRelList);
        return result;
    }

    private static Map<Long, Map<Long, Map<Date, Date>>> getPersonToTaxBoidToBsedMap(Map<Long, Long> taxFileOfPerson) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ITC_TAX_FILE);
        QFilter personFilter = new QFilter("person.id", "in", taxFileOfPerson.keySet());
        // Only normal-tax versions of tax files count, excluding the listed data states and
        // abandoned rows.
        QFilter taxStatusFilter = new QFilter("taxstatus", "=", "1");
        QFilter dataStatusFilter = new QFilter("datastatus", "not in", new String[]{"-1", "-2"});
        QFilter statusFilter = new QFilter("status", "!=", "E");
        DynamicObject[] query = serviceHelper.query("person.id,boid,bsed,bsled",
                new QFilter[]{personFilter, taxStatusFilter, dataStatusFilter, statusFilter});

        Map<Long, Map<Long, Map<Date, Date>>> personToTaxBoidToBsedMap = Maps.newHashMapWithExpectedSize(taxFileOfPerson.size());
        if (!ArrayUtils.isEmpty(query)) {
            for (DynamicObject object : query) {
                long personId = object.getLong("person.id");
                long boid = object.getLong("boid");

                Map<Long, Map<Date, Date>> taxBesdMap = personToTaxBoidToBsedMap.computeIfAbsent(personId, (obj) -> Maps.newHashMapWithExpectedSize(4));
                Map<Date, Date> bsedDateMap = taxBesdMap.computeIfAbsent(boid, (obj) -> Maps.newHashMapWithExpectedSize(6));
                // Dates are keyed by start date, so two versions of one tax file with the same
                // start date collapse into the last one read.
                bsedDateMap.put(object.getDate("bsed"), object.getDate("bsled"));
            }
        }
        return personToTaxBoidToBsedMap;
    }

    /**
     * 保存人员薪资档案个税档案关系
     * @param fromTax 是否为个税档案提交
     */
    public static BaseResult<Object> saveOrUpdateSalaryTaxFileRel(Long taxFile, DynamicObject salaryFile, DynamicObject person,
                                                                    Long oldRelId, boolean fromTax) {
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        // Runs the full validation with bothAdd false and no start date, so both the period check
        // and the service conflict check apply.
        BaseResult<Object> result = validateRel(salaryFile, oldRelId, false, taxFile, null, dataServiceHelper, fromTax);
        if (!result.isSuccess()) {
            return result;
        }

        DynamicObject dynamicObjectRel = dataServiceHelper.generateEmptyDynamicObject();
        dynamicObjectRel.set("salaryFile", salaryFile);
        dynamicObjectRel.set("taxFile", taxFile);
        dynamicObjectRel.set("person", person);
        dynamicObjectRel.set("status", "C");
        assignSystemFieldValue(dynamicObjectRel);

        // The new row is saved and the old one abandoned in one transaction, so a failed
        // abandonment also removes the new row through rollback.
        TXHandle required = TX.required();
        Object pk;
        try {
            pk = dataServiceHelper.saveOne(dynamicObjectRel);
            // A null or 0 oldRelId means a plain insert with nothing to replace.
            if (oldRelId != null && !Long.valueOf(0).equals(oldRelId)) {
                // 修改
                if (!doDeleteSalaryTaxFileRel(Collections.singletonList(oldRelId)).isSuccess()) {
                    throw new KDBizException("Data delete failed");
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error occurs when save or update salary tax file relation", e);
            required.markRollback();
            return BaseResult.fail(ResManager.loadKDString("数据保存失败", "SalaryFileTaxAddNewPlugin_18", SWC_HSAS_BUSINESS));
        } finally {
            required.close();
        }
        // The hook reloads the replaced relation by id and reports it as abandoned, next to the
        // new row.
        afterSaveSalTaxFileRelById(Lists.newArrayList(dynamicObjectRel), Lists.newArrayList(oldRelId));
        return BaseResult.success(pk);
    }

    /**
     * 校验薪资档案重复
     * @param fromTax 是否为个税档案提交
     */
    public static BaseResult<Object> validateRel(DynamicObject salaryFile, Long oldRelId, boolean bothAdd,
                                                 Long taxFile, Date taxBsed, SWCDataServiceHelper dataServiceHelper, boolean fromTax) {
        // When both sides are being added together, every check is skipped.
        if (bothAdd) {
            return BaseResult.success(null);
        }
        // 校验薪资档案与个税档案标准时间是否重叠
        BaseResult<Object> validateDateRangeResult = validateSalaryFileAndTaXfileDateRange(salaryFile, taxFile, taxBsed, fromTax);
        if (!validateDateRangeResult.isSuccess()) {
            return validateDateRangeResult;
        }

        // Finds the other live relations of this salary file, leaving out the one being replaced.
        // If there are none, there is nothing to conflict with.
        List<QFilter> filters = Lists.newArrayListWithCapacity(4);
        long salaryId = salaryFile.getLong("id");
        filters.add(new QFilter("salaryFile.id", "=", salaryId));
        filters.add(new QFilter("status", "=", "C"));
        if (oldRelId != null && oldRelId != 0) {
            filters.add(new QFilter("id", "!=", oldRelId));
        }
        DynamicObject[] query = dataServiceHelper.query("id,taxFile", filters.toArray(new QFilter[0]));
        if (ArrayUtils.isEmpty(query)) {
            return BaseResult.success(null);
        }
        Map<String, Object> params = new HashMap<>(16);
        // Sends the old tax file ids along with either the new tax file id or, when there is no
        // id, its start date. The service decides about conflicts, and its message is passed back
        // on failure.
        params.put("oldTaxFileIds", Arrays.stream(query).map(e -> e.getLong("taxfile")).collect(Collectors.toSet()));
        if (taxFile != null && taxFile != 0) {
            params.put("newTaxFileId", taxFile);
        } else {
            params.put("newTaxFileBsed", taxBsed);
        }
        Map<String, Object> result = (Map<String, Object>) SWCMServiceUtils.invokeSITService(
                "iit", "IndividualTaxFileService", "validateSalaryTaxFileRel",
                new Object[]{salaryFile.getLong("payrollregion.id"), params});
        boolean success = BaseDataConverter.convert(result.get("success"), Boolean.class, Boolean.FALSE);
        if (success) {
            return BaseResult.success(null);
        }
        return BaseResult.fail((String) result.get("message"));
    }

    /**
     * 校验薪资档案与个税档案的生效时间段是否重叠
     * @param salaryFile 薪资档案
     * @param taxFile 个税档案ID
     * @param taxBsed 个税档案生效日期
     * @param fromTax 是否从个税档案新增关联
     * @return 操作结果
     */
    private static BaseResult<Object> validateSalaryFileAndTaXfileDateRange(DynamicObject salaryFile, Long taxFile, Date taxBsed, boolean fromTax) {
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // With neither a tax file id nor a start date there is nothing to compare, so the check
        // passes.
        if ((null == taxFile || 0 == taxFile) && null == taxBsed) {
            return BaseResult.success(null);
        }
        List<QFilter> salaryFilters = Lists.newArrayListWithCapacity(4);
        // Only normal-pay versions (paystatus "1") of this salary file's boid, not abandoned and
        // not deleted, can satisfy the check.
        salaryFilters.add(new QFilter("boid", "=", salaryFile.getLong("boid")));
        salaryFilters.add(new QFilter("status", "!=", "E"));
        salaryFilters.add(new QFilter("datastatus", "not in", new String[]{DataStatusEnum.DELETE.getCode(), "-1"}));
        salaryFilters.add(new QFilter("paystatus", "=", "1"));
        DynamicObject[] salaryFiles = salaryFileHelper.query("bsed,bsled", salaryFilters.toArray(new QFilter[0]));
        String msg;
        // The message wording depends on which side started the link: the tax file or the salary
        // file.
        if (fromTax) {
            // 个税档案提交过滤时的提示
            msg = ResManager.loadKDString("当前人员个税档案正常算税时间段内，无正常算薪人员薪资档案。",
                    "SalaryTaxFileRelServiceHelper_16", SWC_HSAS_BUSINESS);
        } else {
            // 人员薪资提交档案过滤时的提示
            msg = ResManager.loadKDString("当前人员薪资档案正常算薪时间段内，没有正常算税的人员个税档案。",
                    "SalaryTaxFileRelServiceHelper_17", SWC_HSAS_BUSINESS);
        }
        boolean relStopSalFile = isRelStopSalFile();
        boolean isOverlap = false;
        // With a start date, the tax side is treated as open-ended, from taxBsed up to the maximum
        // lose-effect date. Any salary version overlapping it passes, and the parameter being on
        // passes at once.
        if (taxBsed != null) {
            if (!relStopSalFile) {
                for (DynamicObject file : salaryFiles) {
                    Date bsled = file.getDate(SALARY_FILE_BSLED);
                    Date bsed = file.getDate(SALARY_FILE_BSED);
                    // 薪资档案时间段与个税档案生效日期之后的时间段是否重叠
                    if (HsasDateUtil.isDateRangeOverlap(bsed, bsled, taxBsed, SWCBaseUtils.getMaxLoseEffectDate())) {
                        isOverlap = true;
                        break;
                    }
                }
            } else {
                isOverlap = true;
            }
        }
        if (null != taxFile && 0 != taxFile) {
            // Fetches the tax file's start and end dates. The reply data is keyed by tax file id
            // and then holds one map per version.
            Map<String, Object> taxFileInfos = (Map<String, Object>) SWCMServiceUtils.invokeSITService(
                    "iit", "IndividualTaxFileService",
                    "findTaxFile", new Object[]{salaryFile.getLong("payrollregion.id"), taxFile, Sets.newHashSet("datastatus", "taxstatus", ITC_TAX_FILE_BSED, ITC_TAX_FILE_BSLED, "boid"),
                    false});

            boolean success = BaseDataConverter.convert(taxFileInfos.get("success"), Boolean.class, Boolean.FALSE);
            if (!success) {
                return BaseResult.fail((String)taxFileInfos.get("message"));
            }
            Map<Long, Object> datas = (Map<Long, Object>) taxFileInfos.get("data");
            if (CollectionUtils.isEmpty(datas)) {
                return BaseResult.fail(ResManager.loadKDString("个税人员无法匹配到可用的人员薪资档案。",
                        "SalaryTaxFileRelServiceHelper_1", SWC_HSAS_BUSINESS));
            }
            Map<Long, Map<String, Object>> taxFiles = (Map<Long, Map<String, Object>>) datas.get(taxFile);
            // With the parameter on, the id path passes without comparing dates.
            if (relStopSalFile) {
                isOverlap = true;
            } else {
                for (DynamicObject file : salaryFiles) {
                    Date bsled = file.getDate(SALARY_FILE_BSLED);
                    Date bsed = file.getDate(SALARY_FILE_BSED);
                    for (Map.Entry<Long, Map<String, Object>> entry : taxFiles.entrySet()) {
                        Map<String, Object> value = entry.getValue();
                        Date taxFileBsed = (Date) value.get(ITC_TAX_FILE_BSED);
                        Date taxFileBsled = (Date) value.get(ITC_TAX_FILE_BSLED);
                        // The break leaves only the inner loop, but isOverlap already stays true,
                        // so the outcome does not change.
                        if (HsasDateUtil.isDateRangeOverlap(bsed, bsled, taxFileBsed, taxFileBsled)) {
                            isOverlap = true;
                            break;
                        }
                    }
                }
            }
        }
        // The two paths are combined as OR. An overlap found by either one passes.
        if (!isOverlap) {
            return BaseResult.fail(msg);
        }
        return BaseResult.success(null);
    }

    /**
     * @param ids 个税档案关系数据Id
     */
    public static BaseResult<Object> deleteSalaryTaxFileRel(List<Long> ids) {
        // Abandons the rows first and then reports them to plugins by id.
        BaseResult<Object> result = doDeleteSalaryTaxFileRel(ids);
        afterSaveSalTaxFileRelById(null, ids);
        return result;
    }

    /**
     * @param ids 个税档案关系数据Id
     */
    private static BaseResult<Object> doDeleteSalaryTaxFileRel(List<Long> ids) {
        // Soft delete: matching rows get status "E". Unknown ids are ignored, and the result is
        // always success.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        QFilter qFilter = new QFilter("id", "in", ids.toArray());
        DynamicObject[] query = dataServiceHelper.query("id,status", new QFilter[]{qFilter});
        if (!SWCArrayUtils.isEmpty(query)) {
            for (DynamicObject obj : query) {
                obj.set("status", "E");
            }
            dataServiceHelper.save(query);
        }
        return BaseResult.success(null);
    }

    /**
     * 根据个税档案删除关联关系
     * @param ids 个税档案Id
     */
    public static BaseResult<Object> deleteSalaryTaxFileRelByTax(List<Long> ids) {
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        QFilter qFilter = new QFilter("taxfile", "in", ids.toArray());
        // Abandons every relation of the given tax files, whatever its current status. Plugins are
        // called only when rows were found.
        DynamicObject[] query = dataServiceHelper.query("id,status,salaryfile,taxfile,person", new QFilter[]{qFilter});
        if (!SWCArrayUtils.isEmpty(query)) {
            for (DynamicObject obj : query) {
                obj.set("status", "E");
            }
            dataServiceHelper.save(query);
            afterSaveSalTaxFileRel(null, Lists.newArrayList(query));
        }
        return BaseResult.success(null);
    }

    /**
     * 从临时表中获取数据，重新提交到个税服务
     */
    public static void pushTaxFileFormTemp() {
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        // Picks drafts that are still under the retry limit and whose stored failure status is
        // below the ceiling.
        QFilter filterCount = new QFilter("pushcount", "<", MAX_PUSH_TIMES);
        QFilter filterReason = new QFilter("failreason", "<", FAIL_REASON_CEIL_FOR_DEAL);
        DynamicObject[] taxEntities = dataServiceHelper.query("id,person,org,taxregion,depcytype,adminorg,attachadminorg,"
                        + "empgroup,taxunit,starttaxdate,bsed,bsled,isescrowstaff,salaryfile,taxappnumber,"
                        + "taxfile,pushcount,failreason,failmsg,creator,createtime,modifier,modifytime",
                new QFilter[]{filterCount, filterReason});
        if (SWCArrayUtils.isEmpty(taxEntities)) {
            return;
        }

        // Starts at attempt 0, which has no delay, so the pushes start as soon as a pool thread is
        // free.
        ScheduledThreadPoolHolder.pushTaxFileAndCycle(0, Lists.newArrayList(taxEntities), "0", null, dataServiceHelper);
    }

    /**
     * 处理推个税推送失败数据
     *
     * @param taxEntity 推送失败的个税档案临时数据
     */
    public static void backUpForPushTaxFail(DynamicObject taxEntity) {
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        // The draft is saved first, so it exists in the temporary table for dealSuccessRecords to
        // delete or for the retry loop to update. Attempt 1 waits one minute.
        dataServiceHelper.saveOne(taxEntity);
        ScheduledThreadPoolHolder.pushTaxFileAndCycle(1, Collections.singletonList(taxEntity), "0", null, dataServiceHelper);
    }

    /**
     * 批量定时任务补偿重推功能
     *
     * @param taxEntities 补偿数据
     */
    public static void backUpForPushTaxFail(List<DynamicObject> taxEntities, String actionWay, String action) {
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        // Batch form of the single-draft retry. All drafts are saved, then retried with the given
        // actionWay and action, starting at attempt 1.
        dataServiceHelper.save(taxEntities.toArray(new DynamicObject[0]));
        ScheduledThreadPoolHolder.pushTaxFileAndCycle(1, taxEntities, actionWay, action, dataServiceHelper);
    }

    /**
     * 为对象的创建者、修改者、创建时间、修改时间进行赋值
     *
     * @param object 待赋值的对象
     */
    private static void assignSystemFieldValue(DynamicObject object) {
        // Creator and modifier are set to the current user, and both times to the same instant.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        object.set("creator", userId);
        object.set("modifier", userId);
        object.set("createtime", now);
        object.set("modifytime", now);
    }

    /**
     * 根据调用接口返回的数据，封装成个税档案
     *
     * @param result 个税档案
     * @param props  个税档案属性
     */
    private static List<DynamicObject> packageTaxFileFromApi(Map<String, Object> result, Set<String> props) {
        // A failed call gives an empty list. On success, each returned entry becomes a draft
        // object used only as a property carrier, and it is never saved.
        boolean success = BaseDataConverter.convert(result.get("success"), Boolean.class, Boolean.FALSE);
        if (!success) {
            return Lists.newArrayList();
        }
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        Map<Long, Map<String, Object>> data = (Map<Long, Map<String, Object>>) result.get("data");
        List<DynamicObject> res = Lists.newArrayListWithCapacity(data.size());
        for (Map.Entry<Long, Map<String, Object>> datum : data.entrySet()) {
            DynamicObject object = dataServiceHelper.generateEmptyDynamicObject();
            for (String prop : props) {
                // Each requested property is copied from the reply. A property the reply lacks is
                // set to null.
                object.set(prop, datum.getValue().get(prop));
            }
            res.add(object);
        }
        return res;
    }

    /**
     * 根据人员薪资档案id查询关联的个税档案
     * @param salaryFileIds 人员薪资档案id
     * @return key:人员薪资档案id, value: 个税档案
     */
    public static Map<Long, List<DynamicObject>> findSalaryTaxFileRel(Set<Long> salaryFileIds, Set<String> props) {
        // Returns null, not an empty map, when no ids are given or no live relation exists.
        if (CollectionUtils.isEmpty(salaryFileIds)) {
            return null;
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        QFilter filter = new QFilter("salaryFile.id", "in", salaryFileIds);
        filter.and(new QFilter("status", "=", "C"));
        DynamicObject[] query = serviceHelper.query("id,taxFile,salaryFile.id,salaryFile.payrollregion.id",
                new QFilter[]{filter});
        if (ArrayUtils.isEmpty(query)) {
            return null;
        }
        // Groups tax file ids by the salary file's payroll region, since findTaxFiles queries one
        // region at a time. taxSalaryFileIds maps each tax file to its salary file; if one tax
        // file is linked to several, the last one wins.
        Map<Long, List<Long>> regionTaxFileIds = Maps.newHashMapWithExpectedSize(4);
        Map<Long, Long> taxSalaryFileIds = Maps.newHashMapWithExpectedSize(salaryFileIds.size());
        for (DynamicObject rel : query) {
            List<Long> taxFileIds = regionTaxFileIds.computeIfAbsent(rel.getLong("salaryFile.payrollregion.id"),
                    k -> Lists.newArrayListWithCapacity(query.length));
            taxFileIds.add(rel.getLong("taxfile"));
            taxSalaryFileIds.put(rel.getLong("taxfile"), rel.getLong("salaryFile.id"));
        }
        Map<Long, List<DynamicObject>> salaryTaxFileMap = Maps.newHashMapWithExpectedSize(salaryFileIds.size());
        for (Map.Entry<Long, List<Long>> regionEntry : regionTaxFileIds.entrySet()) {
            // Asks for history but leaves out stopped tax files.
            Map<Long, DynamicObject> taxFileMap = findTaxFiles(regionEntry.getKey(), regionEntry.getValue(),
                    props, false, true);
            if (CollectionUtils.isEmpty(taxFileMap)) {
                continue;
            }
            for (Map.Entry<Long, DynamicObject> entry : taxFileMap.entrySet()) {
                DynamicObject taxFile = entry.getValue();
                // The returned tax file's boid is used to find its salary file, so props should
                // include boid.
                List<DynamicObject> taxFiles = salaryTaxFileMap.computeIfAbsent(
                        taxSalaryFileIds.get(taxFile.getLong("boid")),
                        k -> Lists.newArrayListWithCapacity(10));
                taxFiles.add(taxFile);
            }
        }
        return salaryTaxFileMap;
    }

    public static boolean isRelStopSalFile() {
        // Reads one salary parameter by a fixed id. An empty or missing parameter means false.
        // When it is true, the pay-status and period checks are bypassed in hasOverLapTaxSalary,
        // in batch matching and in validateSalaryFileAndTaXfileDateRange.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam(2058142751748456448L);
        if (paramMap == null || paramMap.size() == 0) {
            return false;
        }
        return MapUtils.getBooleanValue(paramMap, "isrelstopsalfile");
    }

    /**
     * 根据关联关系ID处理保存后逻辑
     * @param newRelDyns 新建的关联关系
     * @param delRelIds 废弃的关联关系IDs
     */
    public static void afterSaveSalTaxFileRelById(List<DynamicObject> newRelDyns, List<Long> delRelIds) {
        List<DynamicObject> delRelDyns = null;
        if (!CollectionUtils.isEmpty(delRelIds)) {
            HRBaseServiceHelper relServiceHelper = new HRBaseServiceHelper(HSAS_SALARY_TAX_FILE_REL);
            // Loads the full rows of the abandoned ids, so plugins receive objects instead of ids.
            DynamicObject[] relQuery = relServiceHelper.loadDynamicObjectArray(delRelIds.toArray(new Object[0]));
            delRelDyns = Lists.newArrayList(relQuery);
        }
        afterSaveSalTaxFileRel(newRelDyns, delRelDyns);
    }

    /**
     * 保存薪资和个税档案关联关系后处理
     * @param newRelDyns 新建的关联关系
     * @param delRelDyns 废弃的关联关系
     */
    public static void afterSaveSalTaxFileRel(List<DynamicObject> newRelDyns, List<DynamicObject> delRelDyns) {
        // With nothing new and nothing abandoned, no plugin is called.
        if (CollectionUtils.isEmpty(newRelDyns) && CollectionUtils.isEmpty(delRelDyns)) {
            return;
        }
        try {
            SalTaxFileRelEvent salTaxFileRelEvent = new SalTaxFileRelEvent(newRelDyns, delRelDyns);
            ISalaryTaxFileRelExtPlugin extPlugin = new SalaryTaxFileRelExtPlugin();
            // The built-in SalaryTaxFileRelExtPlugin is the default. The proxy replaces it when an
            // extension is registered at the named extension point.
            HRPluginProxy<ISalaryTaxFileRelExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(
                    extPlugin, ISalaryTaxFileRelExtPlugin.class,
                    "kd.sdk.swc.hsas.business.extpoint.salaryfile.ISalaryTaxFileRelExtPlugin#afterSaveSalTaxFileRel", null);
            hrPluginProxy.callReplaceIfPresent(proxy -> {
                proxy.afterSaveSalTaxFileRel(salTaxFileRelEvent);
                return null;
            });
        } catch (Exception e) {
            // The exception is logged and rethrown. Callers run this after their transaction, so
            // the stored changes remain even when a plugin fails.
            LOGGER.info("SalaryTaxFileRelServiceHelper afterSaveSalaryTaxFileRel error:{}", e);
            throw e;
        }

    }

    private static boolean overlapDate(Map<Date, Date> oldRelTaxDateMap, Map<Date, Date> needRelTaxDateMap) {
        // An empty map on either side means there is nothing to compare, so the result is false.
        if (CollectionUtils.isEmpty(oldRelTaxDateMap) || CollectionUtils.isEmpty(needRelTaxDateMap)) {
            return false;
        }
        for (Map.Entry<Date, Date> oldDateEntry : oldRelTaxDateMap.entrySet()) {
            // Each map holds start to end date pairs. Any overlapping pair makes the result true.
            for (Map.Entry<Date, Date> needDateEntry : needRelTaxDateMap.entrySet()) {
                if (SWCDateTimeUtils.isDateRangeOverlap(oldDateEntry.getKey(), oldDateEntry.getValue(),
                        needDateEntry.getKey(), needDateEntry.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps the retry pool in a nested class, so the pool is created only when the first push is
     * scheduled.
     */
    private static class ScheduledThreadPoolHolder {

        /**
         * Delay in minutes before each attempt, indexed by count: 0, 1, 10, 20, then 30. Count 5
         * stops, so pushTaxFileFormTemp allows up to five attempts and the backUp methods up to
         * four.
         */
        private static final long[] JOB_EXEC_INTERVAL = {0, 1, 10, 20, 30};

        /**
         * Two shared threads. A task sleeps on its thread while it waits, so two pending retries
         * can hold both threads and make new pushes queue.
         */
        private static final ThreadPool EXECUTOR = ThreadPools.newFixedThreadPool("swc-hsas-salary-tax", 2);

        /**
         * @param count            执行次数
         * @param taxEntities 待执行的任务数据
         * @param actionWay        操作方式
         * @param action           执行的任务内容
         */
        public static void pushTaxFileAndCycle(int count, List<DynamicObject> taxEntities, String actionWay, String action,
                                               SWCDataServiceHelper dataServiceHelper) {
            // Once every delay slot is used, the remaining failures simply stay in the temporary
            // table.
            if (count >= JOB_EXEC_INTERVAL.length) {
                return;
            }
            // The caller's request context is captured here and set on the pool thread after the
            // wait. pushTaxFilesToItc and the saves need it there.
            RequestContext ctx = RequestContext.get();
            EXECUTOR.execute(() -> {
                try {
                    TimeUnit.MINUTES.sleep(JOB_EXEC_INTERVAL[count]);
                } catch (InterruptedException e) {
                    // An interrupt restores the flag and lets the push go ahead at once, without
                    // the full delay.
                    Thread.currentThread().interrupt();
                }
                RequestContext.copyAndSet(ctx);
                BatchResult<DynamicObject> result = pushTaxFilesToItc(taxEntities, actionWay, action);
                List<DynamicObject> successResult = result.getSuccessResult();
                if (!SWCListUtils.isEmpty(successResult)) {
                    // Successful drafts become relations and are removed from the temporary table.
                    dealSuccessRecords(dataServiceHelper, successResult);
                }

                List<DynamicObject> failResult = result.getFailResult();
                if (!SWCListUtils.isEmpty(failResult)) {
                    try {
                        // Failed drafts are saved with their updated pushcount and message. A
                        // failure here is only logged, so the next attempt is still scheduled.
                        dataServiceHelper.save(failResult.toArray(new DynamicObject[0]));
                    } catch (Exception e) {
                        LOGGER.error("Error occurs when update tax file temp data", e);
                    }
                    // Only the failed drafts move on to the next, longer delay.
                    pushTaxFileAndCycle(count + 1, failResult, actionWay, action, dataServiceHelper);
                }
            }, ctx);
        }
    }
}
