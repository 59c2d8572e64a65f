/*
 * Runs as a Callable over one batch of salary file IDs. Unless a cancel flag in the hsas app cache
 * is already set, it loads the files, bank cards, payroll group items, pay rules keyed by org and
 * payroll region, existing payment settings and person-range data into an UpdatePaySettingBuild,
 * then wraps each accepted file in an UpdatePaySettingDTO. DTOs are split into three lists by file
 * status and by whether a setting exists or must be created. UpdateStrategyService then works
 * through each list, and what remains is saved with save or saveafteraudit. Counts and per-file
 * errors go into an UpdatePaySettingResult, which is pushed to the progress cache before the latch
 * is counted down.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting.thread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.updateobject.UpdateStrategyService;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 更新薪酬支付设置
 */
public class UpdatePaySettingThread implements Callable<UpdatePaySettingResult> {
    private static final Log logger = LogFactory.getLog(UpdatePaySettingThread.class);
    /**
     * 保存
     */
    private static final String OP_FORMSAVE = "save";
    /**
     * 保存后审核
     */
    private static final String OP_SAVEAFTERAUDIT = "saveafteraudit";
    /**
     * 请求上下文
     */
    private RequestContext requestContext;
    /**
     * 进度记录ID
     */
    private String recordId;
    /**
     * 计数器
     */
    private CountDownLatch latch;
    /**
     * 薪资档案ID
     */
    private List<Long> salaryFileIdList;
    /**
     * 带提交的，更新完成的薪酬支付设置
     */
    private List<UpdatePaySettingDTO> updatePaySettingAuditList;
    /**
     * 待保存的，更新完成的薪酬支付设置
     */
    private List<UpdatePaySettingDTO> updatePaySettingSaveList;
    /**
     * 待保存审核类型,此类型为没有薪酬支付设置，新建保存的薪资档案
     */
    private List<UpdatePaySettingDTO> updatePaySettingAuditSaveList;
    /**
     * 本次更新中，是否手工修改银行卡
     */
    private Boolean isHandUpdateBankCard;
    /**
     * 当前成功个数
     */
    private Integer successNum;
    /**
     * 失败原因
     */
    private List<UpdateErrorResult> updateErrorResultList;

    /**
     * 更新薪酬支付设置方法
     *
     * @param requestContext     请求上下文
     * @param recordId           进度记录ID
     * @param latch              计数器
     * @param salaryFileIdList   薪资档案ID
     * @param isHandUpdateBankCard 手工修改银行卡
     */
    UpdatePaySettingThread(RequestContext requestContext,
                           String recordId,
                           CountDownLatch latch,
                           List<Long> salaryFileIdList,
                           Boolean isHandUpdateBankCard) {
        // The caller keeps the latch and the ID list; the list's size is always reported as the
        // finish count. The three work lists and the error list start empty and are filled only
        // during call.
        this.requestContext = requestContext;
        this.recordId = recordId;
        this.latch = latch;
        this.salaryFileIdList = salaryFileIdList;
        this.updatePaySettingAuditList = new ArrayList<>(10);
        this.updatePaySettingSaveList = new ArrayList<>(10);
        this.updatePaySettingAuditSaveList = new ArrayList<>(10);
        this.isHandUpdateBankCard = isHandUpdateBankCard;
        // call resets this again before any work, so counts from an earlier run of the same
        // instance are not carried over.
        this.successNum = 0;
        this.updateErrorResultList = new ArrayList<>(10);
    }

    /**
     * The cancel flag is read once before any work, so a cancellation set while this batch runs
     * does not stop it. The finally block runs on success, failure and cancellation alike.
     */
    @Override
    public UpdatePaySettingResult call() throws Exception {
        UpdatePaySettingResult result = UpdatePaySettingResult.getInstance();
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        // A missing flag (null) counts as not cancelled.
        Boolean isCancel = appCache.get("isCancelUpdatePaySetting", Boolean.class);
        successNum = 0;
        try {
            if (isCancel == null || !isCancel) {
                // Binds the captured context to this worker thread so that later calls, including
                // RequestContext.get() in setDyObjDefVal for creator and modifier fields, see the
                // submitting user.
                RequestContext.copyAndSet(requestContext);
                //初始化数据
                initData();
                //获取现有策略聚和
                UpdateStrategyService service = new UpdateStrategyService();
                //遍历当前策略集和，落地操作
                updatePaySettingAuditList.removeIf(service::updatePaySetting);
                // Each list is filtered by the same service, and DTOs for which updatePaySetting
                // returns true are dropped; dropped DTOs are never saved and never counted as
                // successes.
                updatePaySettingSaveList.removeIf(service::updatePaySetting);
                updatePaySettingAuditSaveList.removeIf(service::updatePaySetting);
                // Merged only after all three passes. Status errors from queryRecentSalaryFile are
                // already in this list by now.
                updateErrorResultList.addAll(service.getUpdateErrorResultList());
                //落库
                savePaySetting(result);
                // Attached after savePaySetting so that failures added by executeOp during the
                // operations are already in the list.
                result.setErrorList(updateErrorResultList);
            }
        } catch (Exception e) {
            // Any exception in loading, the strategy pass or saving ends up here.
            logger.error("Update PaySetting error :", e);
            // Partial success counts are discarded, so the whole batch is reported as failed.
            successNum = 0;
            // Clears the collected errors and replaces them with one generic error per DTO still
            // queued in the three lists.
            setUpdateErrorResultList();
        } finally {
            // On cancellation only the finish count is set, so the batch counts as finished with
            // no success or failure numbers.
            if(isCancel != null && isCancel){
                result.setFinishNum(salaryFileIdList.size());
            }else{
                result.setSuccessNum(successNum);
                result.setFinishNum(salaryFileIdList.size());
                // Example: 50 IDs and 47 successful operation rows give finish 50 and fail 3. IDs
                // rejected by status, missing from the database or dropped by the strategy also
                // land in the fail count, since they never reach an operation.
                result.setFailNum(salaryFileIdList.size() - successNum);
            }
            // Progress is written to the app cache only when a record ID was given.
            if (SWCStringUtils.isNotEmpty(recordId)) {
                PaySalarySettingHelper.updatePaySettingProgressInfo(appCache, recordId, result);
            }
            // Counted down in finally so that a waiting caller is released even when this batch
            // throws or is cancelled; with a null latch nobody waits.
            if (latch != null) {
                latch.countDown();
            }
        }
        return result;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // The order of the queries matters: salary files fill the file map and org set, pay rules
        // need the org set, payment settings need the file map, and person range needs both the
        // hand-modified map and the pay rules before DTOs can be built.
        UpdatePaySettingBuild paySettingBuild = new UpdatePaySettingBuild();
        //查询薪资档案数据
        queryRecentSalaryFile(paySettingBuild);
        //查询薪资核算规则设置
        queryRecentPaySettingRule(paySettingBuild);
        //查询薪酬支付设置
        queryRecentPaySetting(paySettingBuild);
        //查询人员范围
        queryRecentPaySalaryList(paySettingBuild);
        //更新策略集合
        createUpdateEntity(paySettingBuild);
    }

    /**
     * 遍历薪资档案，构建薪酬支付设置,分类到各个执行方法
     *
     * @param paySettingBuild 更新薪酬支付设置实体类
     */
    private void createUpdateEntity(UpdatePaySettingBuild paySettingBuild) {
        //手工修改银行卡的薪酬支付设置
        Map<Long, DynamicObject> salaryFileMapHandPaySetting = paySettingBuild.getSalaryFileMapHandPaySetting();
        //其他薪酬支付设置
        Map<Long, DynamicObject> salaryFileMapPaySetting = paySettingBuild.getSalaryFileMapPaySetting();
        //组织-国籍 为Key的核算规则
        Map<String, DynamicObject> orgCountryToPayRuleMap = paySettingBuild.getOrgCountryToPayRuleMap();
        //薪资档案Map
        Map<Long, DynamicObject> salaryFileIdToSalaryFileMap = paySettingBuild.getSalaryFileIdToSalaryFileMap();
        //以人为Key的银行卡
        Map<Long, List<DynamicObject>> perBankCardIdMap = paySettingBuild.getPerBankCardIdMap();
        //薪资核算组-已添加的薪资项目
        Map<Long, Set<Long>> payRollGroupAndItemMap = paySettingBuild.getPayRollGroupAndItemMap();
        //人员是否在人员范围之内
        Map<Long, PersonRangeDTO> personFileInfo = paySettingBuild.getSalaryFileMapPersonRange();
        // Only files that passed the status check are in this map, so rejected files get no DTO.
        // Each accepted file ends up in exactly one of the three work lists.
        salaryFileIdToSalaryFileMap.forEach((salaryFileId, salaryFile) -> {
            //薪资档案状态
            String salaryFileStatus = salaryFile.getString("status");
            //人员
            Long personId = salaryFile.getLong("person.id");
            //币别
            DynamicObject calCurrency = salaryFile.getDynamicObject("payrollgroup.currency");
            //组织
            String orgId = salaryFile.getString("org.id");
            //国籍
            String countryId = salaryFile.getString("payrollregion.id");
            //薪资核算组-已经添加的的薪资项目
            Set<Long> salaryItemSet = payRollGroupAndItemMap.get(salaryFile.getLong("payrollgroup.id"));
            //该薪资档案的薪酬核算规则
            DynamicObject payRule = orgCountryToPayRuleMap.get(orgId + "-" + countryId);
            //根据人员ID获取该员工的银行卡
            List<DynamicObject> perBankCardList = perBankCardIdMap.getOrDefault(personId, new ArrayList<>(10));
            //人员是否在人员范围之内
            PersonRangeDTO personRangeDTO = personFileInfo.get(salaryFileId);
            // 更新薪酬支付设置之前的初始值
            UpdatePaySettingDTO dto = null;
            // 手工修改银行卡的薪酬支付设置
            DynamicObject paySettingHand = salaryFileMapHandPaySetting.get(salaryFileId);
            // The hand-modified map is checked first. queryRecentPaySetting puts each setting into
            // only one of the two maps, so the branches cannot both match.
            if (paySettingHand != null) {
                dto = new UpdatePaySettingDTO(Boolean.FALSE, salaryFile, paySettingHand,
                        UpdatePaySettingEnum.UPDATE_ONLY_BANK, payRule, perBankCardList, calCurrency);
                //已存在薪酬支付设置
                addListBySalaryFileStatus(salaryFileStatus, dto);
            } else {
                DynamicObject paySetting = salaryFileMapPaySetting.get(salaryFileId);
                if (paySetting != null) {
                    //已存在薪酬支付设置
                    dto = new UpdatePaySettingDTO(Boolean.FALSE, salaryFile, paySetting,
                            UpdatePaySettingEnum.UPDATE_COVER, payRule, perBankCardList, calCurrency);
                    addListBySalaryFileStatus(salaryFileStatus, dto);
                } else {
                    // With no rule for the org-region key, the new setting gets pay rule 0 and the
                    // DTO carries a null payRule.
                    Long payRuleId = payRule == null ? 0L : payRule.getLong("id");
                    //新增薪酬支付设置
                    paySetting = createPaySettingEntity(salaryFileId,payRuleId);
                    // The new setting takes the file's status, and that same status picks its list
                    // below.
                    paySetting.set("status", salaryFileStatus);
                    dto = new UpdatePaySettingDTO(Boolean.TRUE, salaryFile, paySetting,
                            UpdatePaySettingEnum.UPDATE_COVER, payRule, perBankCardList, calCurrency);
                    //不存在薪酬支付设置
                    addListBySalaryFileStatusNotPaySetting(salaryFileStatus, dto);
                }
            }
            // Set after the DTO is queued; the list holds the same object, so the queued entry
            // sees these values. Files with a hand-modified setting are never passed to the
            // person-range helper in queryRecentPaySalaryList, and the item set is null when the
            // payroll group has no entry.
            dto.setPersonRange(personRangeDTO);
            dto.setSalaryItem(salaryItemSet);
        });
    }

    /**
     * 根据薪资档案的状态，分类进不同的更新进本队列
     *
     * @param salaryFileStatus 薪资档案状态
     * @param dto              构建的更新薪酬支付设置实体类
     */
    private void addListBySalaryFileStatus(String salaryFileStatus, UpdatePaySettingDTO dto) {
        // Status A goes to the save-only list. Any other status reaching here goes to the
        // saveafteraudit list, because status E and B files were already rejected in
        // queryRecentSalaryFile.
        if ("A".equals(salaryFileStatus)) {
            updatePaySettingSaveList.add(dto);
        } else {
            updatePaySettingAuditList.add(dto);
        }
    }

    /**
     * 根据薪资档案的状态，分类进不同的更新进本队列，薪资档案不存在薪酬支付设置
     *
     * @param salaryFileStatus 薪资档案状态
     * @param dto              构建的更新薪酬支付设置实体类
     */
    private void addListBySalaryFileStatusNotPaySetting(String salaryFileStatus, UpdatePaySettingDTO dto) {
        // Same split for newly created settings, except that non-A files go to a list saved with
        // plain save plus the audit status option.
        if ("A".equals(salaryFileStatus)) {
            updatePaySettingSaveList.add(dto);
        } else {
            updatePaySettingAuditSaveList.add(dto);
        }
    }

    /**
     * 保存薪酬支付设置
     *
     * @param result 更新结果
     */
    private void savePaySetting(UpdatePaySettingResult result) {
        //已保存的薪酬支付设置
        dealPaySettingData(result, updatePaySettingSaveList, OP_FORMSAVE, Boolean.FALSE);
        //待保存提交并审核通过的薪酬支付设置
        dealPaySettingData(result, updatePaySettingAuditList, OP_SAVEAFTERAUDIT, Boolean.TRUE);
        //待保存提交并审核的薪酬支付设置
        dealPaySettingData(result, updatePaySettingAuditSaveList, OP_FORMSAVE, Boolean.TRUE);
    }

    /**
     * 落地操作方法处理薪酬支付设置数据
     *
     * @param result 更新结果
     * @param updatePaySettingList 更新完成的薪酬支付设置
     * @param opKey 操作编码
     * @param isAudit 是否提交
     */
    private void dealPaySettingData(UpdatePaySettingResult result, List<UpdatePaySettingDTO> updatePaySettingList,
                                    String opKey, boolean isAudit) {
        // Empty lists are skipped, so no operation is ever invoked with an empty array.
        if(!updatePaySettingList.isEmpty()){
            DynamicObjectCollection auditCol = new DynamicObjectCollection();
            // Setting and salary file IDs are recorded as successes for every DTO before the
            // operation runs, whatever its outcome; failures show up only in the error list.
            updatePaySettingList.forEach(dto->{
                auditCol.add(dto.getPaySetting());
                //记录成功的薪酬支付设置ID
                result.addSuccessId(dto.getPaySetting().getLong("id"));
                //记录成功的薪资档案ID
                result.addSuccessSalaryFileId(dto.getSalaryFile().getLong("id"));
            });
            // The DTO list is passed along so that failures the operation reports by primary key
            // can be traced back to their salary files.
            executeOp(opKey, auditCol.toArray(new DynamicObject[0]), result, isAudit, updatePaySettingList);
        }
    }

    /**
     * 创建薪酬支付设置，并给新建的薪酬支付设置设置默认值
     *
     * @param salaryFileId 薪资档案ID
     * @param payRuleId 薪酬核算组设置ID
     * @return 创建完成的薪酬支付设置
     */
    private DynamicObject createPaySettingEntity(Long salaryFileId, Long payRuleId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysetting");
        DynamicObject paySetting = helper.generateEmptyDynamicObject();
        // The entry collection is read from the empty object and set back unchanged; no entries
        // are added here.
        DynamicObjectCollection paySettingEntryDyCollection = paySetting.getDynamicObjectCollection("entryentity");
        // Reference fields are set through their _id keys with raw IDs. A payRuleId of 0 comes
        // from createUpdateEntity when no rule matched.
        paySetting.set("salaryfile_id"  ,salaryFileId);
        paySetting.set("payrule_id",payRuleId);
        paySetting.set("entryentity",paySettingEntryDyCollection);
        // Fills timestamps, creator, modifier and field defaults on the header after the IDs are
        // set.
        setDyObjDefVal(paySetting, "hsas_paysetting");
        return paySetting;
    }

    /**
     * 给实体设置默认值的方法
     *
     * @param dyobj 被设置实体
     * @param entityId 被设置数据的实体ID
     */
    private void setDyObjDefVal(DynamicObject dyobj, String entityId) {
        // The cast requires the entity ID to resolve to a main entity type.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        // getAllFields also returns fields of the entry, so anything whose parent is entryentity
        // is skipped to keep entry values off the header object.
        allFields.forEach((fieldKey, dp) -> {
            // 子录入单据属性中包含有当前标准单据的字段，需要先过滤掉
            if (!"entryentity".equals(dp.getParent().getName())) {
                // 创建时间/修改时间
                if (dp instanceof CreateDateProp || dp instanceof ModifyDateProp) {
                    // Create and modify dates both get the current time, with a new Date per
                    // field.
                    dyobj.set(fieldKey, new Date());
                } else if (dp instanceof CreaterProp || dp instanceof ModifierProp) {
                    // User fields are set through their _id key with the current user's ID, which
                    // needs the context bound in call.
                    dyobj.set(fieldKey + "_id", RequestContext.get().getCurrUserId());
                } else if (dp instanceof FieldProp) {
                    // Remaining field properties take their metadata default; properties that are
                    // not FieldProp are left as they are.
                    dyobj.set(fieldKey, ((FieldProp) dp).getDefValue());
                }
            }
        });
    }

    /**
     * 代调用业务方法保存
     *
     * @param opName 操作编码
     * @param updatePaySettings 更新完成后的薪酬支付设置
     * @param result 更新结果
     * @param isAudit 是否提交
     * @param updatePaySettingList 更新完成的薪酬支付设置
     */
    public void executeOp(String opName, DynamicObject[] updatePaySettings, UpdatePaySettingResult result, boolean isAudit, List<UpdatePaySettingDTO> updatePaySettingList) {
        // The helper may return a different array and add errors to the shared list. The returned
        // array is what gets saved.
        updatePaySettings = PaySalarySettingHelper.invokeAfterRulePaySetting(updatePaySettings, updateErrorResultList);
        int batchSuccessNum = 0;
        try {
            // The options mark the call as an insert and ask it to skip validators and the
            // data-permission checks.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("opType", "insert");
            operateOption.setVariableValue("ignore_validator", "1");
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("skipCheckDataPermission", "true");
            operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
            // Only audit lists get the status option C, the same status the pay-rule query filters
            // on. The save-only list gets no status option and keeps the status already on each
            // setting.
            if (isAudit) {
                operateOption.setVariableValue("status", "C");
            }
            //通过调用原始接口的方式进行操作
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperationResult operationResult = opImpl.localInvokeOperation(opName, updatePaySettings, operateOption);
            //统计成功人数
            batchSuccessNum = operationResult.getSuccessPkIds().size();
            successNum += batchSuccessNum;
            // Only plain save adds the returned IDs again here; saveafteraudit relies on the IDs
            // already recorded in dealPaySettingData.
            if (OP_FORMSAVE.equals(opName)) {
                //记录保存功能的成功ID
                result.addSuccessIds(operationResult.getSuccessPkIds().stream().map(id -> (Long) id).collect(Collectors.toList()));
            }
            // Errors and validation messages are collected by primary key; a key that is not a
            // Long makes the cast fail, and that failure is handled by the catch below.
            List<IOperateInfo> allErrorOrValidateInfos = operationResult.getAllErrorOrValidateInfo();
            //收集失败的薪酬支付设置
            Map<Long, String> failMap = new HashMap<>(16);
            for (IOperateInfo operateInfo : allErrorOrValidateInfos) {
                String message = operateInfo.getMessage();
                Long pkId = (Long) operateInfo.getPkValue();
                // A later message for the same key overwrites an earlier one, so at most one
                // reason per setting is reported. Keys outside this batch are ignored by
                // setOpResultToList.
                failMap.put(pkId, message);
            }
            //将保存数据转换为返回的错误信息
            setOpResultToList(updatePaySettingList, failMap);
        } catch (Exception e) {
            // Only the message is logged, without the stack trace.
            logger.error("executeOp error, msg: {}", e.getMessage());
            successNum -= batchSuccessNum;
            // Every DTO in this list is reported with the generic error, on top of any error
            // already recorded for it.
            setResultToList(updatePaySettingList);
        }
    }

    /**
     * 查询薪酬核算组设置
     *
     * @param paySettingData 更新薪酬支付设置实体类
     */
    private void queryRecentPaySettingRule(UpdatePaySettingBuild paySettingData) {
        // Only rules with status C and enable 1 are loaded, together with the filter from
        // BaseDataHisHelper.getHisCurrFilter.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
        Set<Long> orgIdSet = paySettingData.getOrgIdSet();
        Map<String, DynamicObject> orgCountryToPayRuleMap = paySettingData.getOrgCountryToPayRuleMap();
        // One query per org with that org's base-data filter, so the number of queries grows with
        // the number of distinct orgs in the batch.
        for(Long orgId : orgIdSet){
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("hsas_payaccountcfg", orgId);
            DynamicObject[] query = serviceHelper.query("id," +
                    "sourcevid," +
                    "name," +
                    "createorg," +
                    "country," +
                    "opsalaryitem," +
                    "opsalaryitemdata," +
                    "oppaymentway," +
                    "oppaytype," +
                    "oppayscale," +
                    "oppayamount," +
                    "oppaycurrency," +
                    "oppaycurrencydata," +
                    "oppaysubject," +
                    "opentryentity.opbankpurpose," +
                    "opbankpurposedata," +
                    "oppayrollacrelation," +
                    "oppayrollacrelationdata," +
                    "rulecontent," +
                    "salaryitem," +
                    "salaryitemdata," +
                    "paycurrency," +
                    "paycurrencydata," +
                    "paymentway," +
                    "payscale," +
                    "payamount," +
                    "paysubject," +
                    "paytype," +
                    "bankpurpose," +
                    "bankpurposedata," +
                    "payrollacrelation," +
                    "payrollacrelationdata",
                    (new QFilter[]{statusFilter, enableFilter, BaseDataHisHelper.getHisCurrFilter(), orgFilter}));
            for(DynamicObject payRule : query){
                String countryId = payRule.getString("country.id");
                // The key is the org ID, a dash and the country ID. For example, org 100 and
                // country 7 give 100-7, the same key createUpdateEntity and
                // queryRecentPaySalaryList build from a file's org and payrollregion. If several
                // rules match one pair, the last one returned is kept.
                orgCountryToPayRuleMap.put(orgId + "-" + countryId,payRule);
            }
        }
        // The map was filled in place, so this sets back the same instance.
        paySettingData.setOrgCountryToPayRuleMap(orgCountryToPayRuleMap);
    }

    /**
     * 查询薪资档案
     *
     * @param paySettingData 更新薪酬支付设置实体类
     */
    private void queryRecentSalaryFile(UpdatePaySettingBuild paySettingData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        String selectProperties = "id,org,status,payrollregion,employee,number,depcytype,"
                + "payrollgroup,empgroup,payrollregion,person,adminorg.name,"
                + "laborrelrecord.lawentity.name";
        // IDs with no matching row produce no DTO but still count toward the finish and fail
        // numbers in call.
        QFilter salaryFileFilter = new QFilter("id", "in", salaryFileIdList);
        QFilter[] filters = new QFilter[]{salaryFileFilter};
        DynamicObject[] query = helper.query(selectProperties, filters);

        Map<Long, DynamicObject> salaryFileIdToSalaryFileMap = paySettingData.getSalaryFileIdToSalaryFileMap();
        Set<Long> salaryFileHandIdSet = paySettingData.getSalaryFileMapHandPaySetting().keySet();
        Set<Long> orgIdSet = paySettingData.getOrgIdSet();
        Set<Long> personIdSet = paySettingData.getPersonIdSet();
        Set<Long> personIdPerBankCardSet = paySettingData.getPersonIdSet();
        Set<Long> payRollGroupIdSet = new HashSet<>(16);
        for(DynamicObject salaryFile : query){
            Long salaryFileId = salaryFile.getLong("id");
            Long personId = salaryFile.getLong("person.id");
            //校验薪资档案状态是否为已作废或已提交
            if (!salaryFileNotPermValidator(salaryFile)) {
                salaryFileIdToSalaryFileMap.put(salaryFileId, salaryFile);
                if(!salaryFileHandIdSet.contains(salaryFileId)){
                    personIdSet.add(personId);
                    orgIdSet.add(salaryFile.getLong("org.id"));
                }
                personIdPerBankCardSet.add(personId);
                // Payroll groups collected here drive the salary item lookup just below.
                payRollGroupIdSet.add(salaryFile.getLong("payrollgroup.id"));
            }
        }
        // Maps each payroll group to its salary item IDs, which createUpdateEntity reads per file
        // through payrollgroup.id.
        paySettingData.setPayRollGroupAndItemMap(PaySalarySettingHelper.getPayRollGroupAndItemMap(payRollGroupIdSet));
        //查询所有人员的银行卡
        helper = new SWCDataServiceHelper("hrpi_perbankcard");
        selectProperties = "id,person.id,accountrelation.id,cardpurpose,sourcevid,boid";
        // Bank cards are limited to the collected persons and to rows with isdelete false, and
        // further narrowed by the history filter.
        QFilter filter = new QFilter("person.id", "in", personIdPerBankCardSet);
        filter.and(new QFilter("isdelete","=",Boolean.FALSE));
        BaseDataHisHelper.addHisCurrFilter(filter);
        filters = new QFilter[]{filter};
        query = helper.query(selectProperties, filters);
        Map<Long, List<DynamicObject>> perBankCardIdMap = paySettingData.getPerBankCardIdMap();
        // Groups cards by person; getOrDefault followed by put creates a person's list on the
        // first card and reuses it for later cards.
        for(DynamicObject perBankCard : query){
            Long personId = perBankCard.getLong("person.id");
            List<DynamicObject> perBankCardList = perBankCardIdMap.getOrDefault(personId,new ArrayList<>(10));
            perBankCardList.add(perBankCard);
            perBankCardIdMap.put(personId,perBankCardList);
        }
        paySettingData.setPerBankCardIdMap(perBankCardIdMap);
        paySettingData.setSalaryFileIdToSalaryFileMap(salaryFileIdToSalaryFileMap);
        paySettingData.setPersonIdSet(personIdSet);
        paySettingData.setOrgIdSet(orgIdSet);
    }

    /**
     * 查询薪酬支付设置
     *
     * @param paySettingData 更新薪酬支付设置实体类
     */
    private void queryRecentPaySetting(UpdatePaySettingBuild paySettingData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysetting");
        // Settings are looked up only for accepted files, with the history filter added to the
        // same condition.
        QFilter salaryFileFilter = new QFilter("salaryfile", "in", paySettingData.getSalaryFileIdToSalaryFileMap().keySet());
        BaseDataHisHelper.addHisCurrFilter(salaryFileFilter);
        QFilter[] filters = new QFilter[]{salaryFileFilter};
        // Full objects are loaded rather than a field subset, because these are the objects the
        // strategy changes and executeOp saves.
        DynamicObject[] query = helper.loadDynamicObjectArray(filters);
        Map<Long, DynamicObject> salaryFileMapPaySetting = paySettingData.getSalaryFileMapPaySetting();
        Map<Long, DynamicObject> salaryFileMapHandPaySetting = paySettingData.getSalaryFileMapHandPaySetting();
        for(DynamicObject paySetting : query){
            boolean isManuallyModify = paySetting.getBoolean("ismanuallymodify");
            // A setting goes to the hand-modified map only when this run was asked to respect
            // manual bank card changes and the setting has ismanuallymodify set; otherwise it is
            // treated as a normal setting. If two settings share a salary file, the later one
            // replaces the earlier.
            if (isHandUpdateBankCard && isManuallyModify){
                salaryFileMapHandPaySetting.put(paySetting.getLong("salaryfile.id"),paySetting);
            }else {
                salaryFileMapPaySetting.put(paySetting.getLong("salaryfile.id"),paySetting);
            }
        }
        paySettingData.setSalaryFileMapPaySetting(salaryFileMapPaySetting);
        paySettingData.setSalaryFileMapHandPaySetting(salaryFileMapHandPaySetting);
    }

    /**
     * 查询人员范围的数据，并按照薪资档案分组
     *
     * @param paySettingBuild 更新薪酬支付设置实体类
     */
    private void queryRecentPaySalaryList(UpdatePaySettingBuild paySettingBuild) {
        //手工修改银行卡的薪酬支付设置
        Map<Long, DynamicObject> salaryFileMapHandPaySetting = paySettingBuild.getSalaryFileMapHandPaySetting();
        //组织-国籍
        Map<String, DynamicObject> orgCountryToPayRuleMap = paySettingBuild.getOrgCountryToPayRuleMap();
        //薪资档案Map
        Map<Long, DynamicObject> salaryFileIdToSalaryFileMap = paySettingBuild.getSalaryFileIdToSalaryFileMap();
        //人员是否在人员范围之内
        Map<Long, PersonRangeDTO> personFileInfo = paySettingBuild.getSalaryFileMapPersonRange();
        //按组织-国籍分组未手工修改银行卡的薪资档案
        Map<String, List<Long>> orgCountryToSalaryFileIdListMap = new HashMap<>(16);
        // Groups files without a hand-modified setting by org-region key. For example, files 1 and
        // 2 in org 100 and region 7 give 100-7 mapped to [1, 2].
        salaryFileIdToSalaryFileMap.forEach((salaryFileId, salaryFile) -> {
            DynamicObject paySettingHand = salaryFileMapHandPaySetting.get(salaryFileId);
            if (paySettingHand == null){
                String orgId = salaryFile.getString("org.id");
                String countryId = salaryFile.getString("payrollregion.id");
                // The char '-' produces the same text as the string dash used in the rule map,
                // because the left operand is already a String.
                List<Long> idList = orgCountryToSalaryFileIdListMap.getOrDefault(orgId + '-' + countryId, new ArrayList<>(10));
                idList.add(salaryFileId);
                orgCountryToSalaryFileIdListMap.put(orgId + '-' + countryId,idList);
            }
        });
        // One helper call per key. payRule is null when no rule exists for that key, and the
        // helper fills personFileInfo, the same map createUpdateEntity reads later.
        orgCountryToSalaryFileIdListMap.forEach((payRuleKey,idList)->{
            DynamicObject payRule = orgCountryToPayRuleMap.get(payRuleKey);
            PaySalarySettingHelper.getSalaryFilePersonRangeRule(payRule, idList, personFileInfo);
        });
    }

    /**
     * 校验薪资档案的状态
     *
     * @return 薪资档案是否为无权数据
     */
    private boolean salaryFileNotPermValidator(DynamicObject salaryFile) {
        // Returns true to reject the file, adding an error entry first; any status other than E or
        // B is accepted.
        String salaryFileStatus = salaryFile.getString("status");
        if ("E".equals(salaryFileStatus)) {
            setSalaryFilePermError(salaryFile, UpdatePaySettingErrorEnum.SALARY_FILE_ABANDON);
            return true;
        }
        if ("B".equals(salaryFileStatus)) {
            setSalaryFilePermError(salaryFile, UpdatePaySettingErrorEnum.SALARY_FILE_SUBMIT);
            return true;
        }
        return false;
    }

    /**
     * Adds one error-level entry per rejected file, using the enum's description as the reason.
     */
    private void setSalaryFilePermError(DynamicObject salaryFile, UpdatePaySettingErrorEnum errorEnum) {
        Long id = salaryFile.getLong("id");
        String number = salaryFile.getString("number");
        String personNumber = salaryFile.getString("person.number");
        String personName = salaryFile.getString("person.name");
        UpdateErrorResult result = new UpdateErrorResult(id, number, personName, personNumber);
        result.setErrorLevel(ErrorLevel.Error);
        result.setErrorReason(errorEnum.getDesc());
        result.setErrorEnum(errorEnum);
        updateErrorResultList.add(result);
    }

    /**
     * 所有检测到可以更新的更新异常信息
     */
    private void setUpdateErrorResultList() {
        // Clearing first makes the rebuilt list hold exactly one generic error per DTO still
        // queued; DTOs dropped by the strategy pass are not included.
        updateErrorResultList.clear();
        setResultToList(updatePaySettingAuditList);
        setResultToList(updatePaySettingSaveList);
        setResultToList(updatePaySettingAuditSaveList);
    }

    /**
     * 设置整队薪酬支付设置错误
     *
     * @param updatePaySettingSaveList 薪资档案
     */
    private void setResultToList(List<UpdatePaySettingDTO> updatePaySettingSaveList) {
        // Every DTO in the given list gets the same ERROR_ENUM reason, whatever actually failed.
        updatePaySettingSaveList.forEach(dto ->{
            DynamicObject salaryFile = dto.getSalaryFile();
            Long id = salaryFile.getLong("id");
            String number = salaryFile.getString("number");
            String personNumber = salaryFile.getString("person.number");
            String personName = salaryFile.getString("person.name");
            UpdateErrorResult result = new UpdateErrorResult(id, number, personName, personNumber);
            result.setErrorLevel(ErrorLevel.Error);
            result.setErrorReason(UpdatePaySettingErrorEnum.ERROR_ENUM.getDesc());
            result.setErrorEnum(UpdatePaySettingErrorEnum.ERROR_ENUM);
            updateErrorResultList.add(result);
        });
    }

    /**
     * 设置部分薪酬支付设置错误
     *
     * @param updatePaySettingSaveList 待校验薪酬支付设置
     * @param failMap 失败信息
     */
    private void setOpResultToList(List<UpdatePaySettingDTO> updatePaySettingSaveList, Map<Long, String> failMap) {
        updatePaySettingSaveList.forEach(dto -> {
            Long paySettingId = dto.getPaySetting().getLong("id");
            // A setting with no entry in the map, or with an empty message, counts as saved and
            // adds nothing.
            String errorMsg = failMap.get(paySettingId);
            if(SWCStringUtils.isNotEmpty(errorMsg)){
                DynamicObject salaryFile = dto.getSalaryFile();
                Long id = salaryFile.getLong("id");
                String number = salaryFile.getString("number");
                String personNumber = salaryFile.getString("person.number");
                String personName = salaryFile.getString("person.name");
                UpdateErrorResult result = new UpdateErrorResult(id, number, personName, personNumber);
                result.setErrorLevel(ErrorLevel.Error);
                result.setErrorReason(errorMsg);
                // The reason is the operation's own message, tagged SAVE_DATA.
                result.setErrorEnum(UpdatePaySettingErrorEnum.SAVE_DATA);
                updateErrorResultList.add(result);
            }
        });
    }

    /**
     * 构建薪酬支付设置
     */
    static class UpdatePaySettingBuild {
        /** 薪资档案ID为Key的薪资档案*/
        private Map<Long, DynamicObject> salaryFileIdToSalaryFileMap = new HashMap<>(16);
        /** 薪资核算组ID为Key的薪资项目 */
        private Map<Long, Set<Long>> payRollGroupAndItemMap = new HashMap<>(16);
        /** 已有薪资档案的人员 */
        private Set<Long> personIdSet = new HashSet<>(16);
        /** 薪资档案所属的组织 */
        private Set<Long> orgIdSet = new HashSet<>(16);
        /** 以组织-国籍为KEY的核算规则 */
        private Map<String,DynamicObject> orgCountryToPayRuleMap = new HashMap<>(16);
        /** 薪资档案ID为key的，薪资档案是否在人员范围之内 */
        private Map<Long,PersonRangeDTO> salaryFileMapPersonRange;
        /** 薪资档案ID为key的，薪酬支付设置 */
        private Map<Long, DynamicObject> salaryFileMapPaySetting = new HashMap<>(16);
        /** 薪资档案ID为key的，手动修改银行卡的薪酬支付设置 */
        private Map<Long, DynamicObject> salaryFileMapHandPaySetting = new HashMap<>(16);
        /** 人员ID为key的，银行卡 */
        private Map<Long, List<DynamicObject>> perBankCardIdMap = new HashMap<>(16);

        public UpdatePaySettingBuild() {
            // Every map starts empty, and the query methods fill these instances in place.
            salaryFileMapPersonRange = new HashMap<>(16);
        }

        //-------------------------get and set method start-------------------
        private Map<String, DynamicObject> getOrgCountryToPayRuleMap() {
            return orgCountryToPayRuleMap;
        }

        /**
         * The query methods pass back the instances they got from the getters, so these setters do
         * not change which map is shared.
         */
        public void setOrgCountryToPayRuleMap(Map<String, DynamicObject> orgCountryToPayRuleMap) {
            this.orgCountryToPayRuleMap = orgCountryToPayRuleMap;
        }

        public Map<Long, DynamicObject> getSalaryFileIdToSalaryFileMap() {
            return salaryFileIdToSalaryFileMap;
        }

        public void setSalaryFileIdToSalaryFileMap(Map<Long, DynamicObject> salaryFileIdToSalaryFileMap) {
            this.salaryFileIdToSalaryFileMap = salaryFileIdToSalaryFileMap;
        }

        public Map<Long, DynamicObject> getSalaryFileMapPaySetting() {
            return salaryFileMapPaySetting;
        }

        public void setSalaryFileMapPaySetting(Map<Long, DynamicObject> salaryFileMapPaySetting) {
            this.salaryFileMapPaySetting = salaryFileMapPaySetting;
        }

        public Map<Long, DynamicObject> getSalaryFileMapHandPaySetting() {
            return salaryFileMapHandPaySetting;
        }

        public void setSalaryFileMapHandPaySetting(Map<Long, DynamicObject> salaryFileMapHandPaySetting) {
            this.salaryFileMapHandPaySetting = salaryFileMapHandPaySetting;
        }

        public Set<Long> getPersonIdSet() {
            return personIdSet;
        }

        public void setPersonIdSet(Set<Long> personIdSet) {
            this.personIdSet = personIdSet;
        }

        public Set<Long> getOrgIdSet() {
            return orgIdSet;
        }

        public void setOrgIdSet(Set<Long> orgIdSet) {
            this.orgIdSet = orgIdSet;
        }

        public Map<Long, List<DynamicObject>> getPerBankCardIdMap() {
            return perBankCardIdMap;
        }

        public void setPerBankCardIdMap(Map<Long, List<DynamicObject>> perBankCardIdMap) {
            this.perBankCardIdMap = perBankCardIdMap;
        }

        public Map<Long, Set<Long>> getPayRollGroupAndItemMap() {
            return payRollGroupAndItemMap;
        }

        public void setPayRollGroupAndItemMap(Map<Long, Set<Long>> payRollGroupAndItemMap) {
            this.payRollGroupAndItemMap = payRollGroupAndItemMap;
        }

        /**
         * Shared with the person-range helper, which fills it in place and is then read by
         * createUpdateEntity.
         */
        public Map<Long, PersonRangeDTO> getSalaryFileMapPersonRange() {
            return salaryFileMapPersonRange;
        }

        public void setSalaryFileMapPersonRange(Map<Long, PersonRangeDTO> salaryFileMapPersonRange) {
            this.salaryFileMapPersonRange = salaryFileMapPersonRange;
        }
        //-------------------------get and set method   end-------------------

    }
}
