/*
 * Static helpers that move pay-account rule rows between form entries, DTOs and database queries
 * for the hsas_payaccountcfg configuration and the related pay settings. Rule rows go one way
 * through createDefaultRuleData or createSpecialRuleData into a PaySalAccountConfigDTO. They come
 * back the other way through setSpecialRuleDataToPage or setSpecialRuleDataToSubEntry, whose
 * TableValueSetter field lists must line up position by position with their addRow arguments.
 * Query helpers read configs, salary files, bank cards, payroll groups and calculation rules
 * through SWCDataServiceHelper, and getPayRollGroupAndItemMap chains two of them through a shared
 * id set. updatePaySettingProgressInfo adds batch results into an app-cache progress entry keyed
 * by record id, and invokeAfterRulePaySetting runs extension plugins and then rebuilds the
 * caller's error list from what they leave behind.
 */
package kd.swc.hsas.business.paysalarysetting;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.sdk.swc.hsas.business.extpoint.salaryfile.IPaySettingValueExtPlugin;
import kd.sdk.swc.hsas.common.events.salaryfile.AfterBuildPaySettingEventArgs;
import kd.sdk.swc.hsas.common.events.salaryfile.BuildPaySettingError;
import kd.swc.hsas.business.paysalarysetting.paysetting.PaySettingExtService;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.PaySettingUpdateProgressInfo;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingErrorEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingResult;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsas.common.dto.PayRuleDetailDTO;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsas.common.dto.PaySalaryDTO;
import kd.swc.hsas.common.dto.PaySettingDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class PaySalarySettingHelper {
    /**
     * Mark value that getSalaryItem turns into the localized text for all; a salary item mark
     * equal to it is shown as that text instead of a record name.
     */
    private static final String UNLIMITED = "0";

    private static final String ALL = "0";

    /**
     * Mark value that getSalaryItem turns into the localized text for other.
     */
    private static final String OTHER = "2";

    private static final String BASE_DATA = "data";
    /**
     * Property paths read by getSalaryItemName, so any row passed there must carry the entryentity
     * salary item reference and its mark under these exact paths.
     */
    private static final String KEY_SALARYITEM = "entryentity.salaryitem";
    private static final String KEY_SALARYITEMMark = "entryentity.salaryitemmark";

    /**
     * Shared static logger; updatePaySettingProgressInfo uses it to log list sizes after each
     * merge.
     */
    public static final Log logger = LogFactory.getLog(PaySalarySettingHelper.class);

    public static DynamicObject[] queryBankCardAllInfoById(Long personId) {
        return null;
    }
    /**
     * Enables or disables whole business objects of hsas_payaccountcfg through the history-model
     * controller: disabled true disables the given ids, false enables them. All ids go in one
     * HisEnableParamBo, so they are handled in a single controller call.
     */
    public static void disableOrEnableBo(List<Long> boIdList, boolean disabled) {
        IHisModelController hisModelController = new HisModelController();
        HisEnableParamBo hisEnableParamBo = new HisEnableParamBo();
        HisBaseBo hisBaseBo = new HisBaseBo();
        hisBaseBo.setEntityNumber("hsas_payaccountcfg");
        hisBaseBo.setBoIdList(boIdList);
        hisEnableParamBo.setHisBaseBo(hisBaseBo);
        hisEnableParamBo.setDisabled(disabled);
        hisModelController.disableOrEnableBo(hisEnableParamBo);
    }
    /**
     * 工资支付账号获取
     */
    public static List<DynamicObject> queryBankCardAllInfoByPersonId(Long personId) {
        // Loads every bank card of one person that is not flagged deleted, with its account
        // relation, card purpose and source version id.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_perbankcard");
        String selectProperties = "id,person.id,accountrelation.id,cardpurpose,sourcevid";
        QFilter filter = new QFilter("person.id", QCP.equals, personId);
        filter.and("isdelete", QCP.equals, Boolean.FALSE);
        // addHisCurrFilter changes filter in place (its return value is not used), so it must run
        // before the filter is wrapped into the array below.
        BaseDataHisHelper.addHisCurrFilter(filter);
        QFilter[] filters = new QFilter[] {filter};
        // Arrays.asList returns a fixed-size view of the query array, so callers that try add or
        // remove on the result get UnsupportedOperationException.
        return Arrays.asList(helper.query(selectProperties, filters));
    }

    /**
     * Fills the display text of entry rows whose salary item mark is "1" but which have no salary
     * item record, using whatever text the page cache holds under the key salaryitemmark.
     */
    public static void rebuildData(IFormView view) {
        DynamicObjectCollection entryentities = view.getModel().getEntryEntity("entryentity");
        for (int index = 0; index < entryentities.size(); index++) {
            DynamicObject dynamicObject = entryentities.get(index);
            String salaryItemMark = dynamicObject.getString("salaryitemmark");
            Long salaryitemId = dynamicObject.getLong("salaryitem.id");
            // Only rows marked "1" with no item id (0 when the reference is empty) are touched;
            // for example mark "1" with item 0 takes the cached text, while mark "0" or a row with
            // item 123 keeps its text.
            if ("1".equals(salaryItemMark) && salaryitemId == 0L) {
                dynamicObject.set("salaryitemshow", view.getPageCache().get("salaryitemmark"));
            }
        }
        // The entry is changed directly on its DynamicObjects, so the grid is refreshed explicitly
        // afterwards to show the new text.
        view.updateView("entryentity");
    }

    /**
     * Turns a mark into display text: "0" becomes the localized text for all, "2" the localized
     * text for other, and any other value, including "1" or null, comes back unchanged.
     */
    public static String getSalaryItem(String salaryItemMark) {
        if (UNLIMITED.equals(salaryItemMark)) {
            salaryItemMark = ResManager.loadKDString("全部", "PaySalarySettingHelper_5", "swc-hsas-business");
        } else if (OTHER.equals(salaryItemMark)) {
            salaryItemMark = ResManager.loadKDString("其他", "PaySalarySettingHelper_6", "swc-hsas-business");
        }
        return salaryItemMark;
    }

    /**
     * Builds a config DTO from the op-prefixed default rule rows of a page, paired with the given
     * rule content and a FALSE flag in the rule detail.
     */
    public static PaySalAccountConfigDTO getSpecialRuleDataFormPage(DynamicObjectCollection collection,
        String ruleContent) {
        //定义返回对象
        PaySalAccountConfigDTO configDto = new PaySalAccountConfigDTO();
        //获取list
        List<PaySalaryDTO> list = PaySalarySettingHelper.createDefaultRuleData(collection);
        configDto.setPaySalaryDTOArrayList(list);
        //是否启用
        PayRuleDetailDTO ruleDetailDTO = new PayRuleDetailDTO(Boolean.FALSE, ruleContent);
        configDto.setPayRuleDetailDTO(ruleDetailDTO);
        return configDto;
    }

    /**
     * Converts op-prefixed entry rows into PaySalaryDTOs, one per row and in row order. Each
     * base-data column is read as a mark plus an id plus a display name; for an empty collection
     * the result is an empty list.
     */
    public static List<PaySalaryDTO> createDefaultRuleData(DynamicObjectCollection collection) {
        List<PaySalaryDTO> list = new ArrayList<>(10);
        for (DynamicObject subData : collection) {
            //薪酬项目
            Long salaryItemId = getBaseDataId(subData, "opsalaryitemdata");
            // The mark stays as stored only when it is in NOTTARGET and no record is chosen,
            // otherwise it becomes "1". A NOTTARGET mark then doubles as the display name, and any
            // other mark takes the name of the chosen record.
            String salaryItem = getBaseDataMark(subData.getString("opsalaryitem"), salaryItemId);
            String salaryItemName = salaryItem;
            if (!PaySalaryAccountConstants.NOTTARGET.contains(salaryItem)) {
                salaryItemName = getBaseDataName(subData, "opsalaryitemdata");
            }

            //薪酬币种
            Long payCurrencyId = getBaseDataId(subData, "oppaycurrencydata");
            String payCurrency = getBaseDataMark(subData.getString("oppaycurrency"), payCurrencyId);
            String payCurrencyName =  payCurrency;
            if (!PaySalaryAccountConstants.NOTTARGET.contains(payCurrency)) {
                payCurrencyName = getBaseDataName(subData, "oppaycurrencydata");
            }

            //支付方式
            String paymentWay = subData.getString("oppaymentway");
            //支付比例
            BigDecimal payScale = subData.getBigDecimal("oppayscale");
            //支付金额
            BigDecimal payAmount = subData.getBigDecimal("oppayamount");
            //支付科目
            Long paySubjectId = subData.getLong("oppaysubject.id");
            //工资类别
            Long payType = subData.getLong("oppaytype.id");
            //工资类别大类 id
            Long payCategoryId = subData.getLong("oppaytype.paycategory.id");
            //账户用途信息
            Long bankPurposeId = getBaseDataId(subData, "opbankpurposedata");
            String bankPurpose = getBaseDataMark(subData.getString("opbankpurpose"), bankPurposeId);
            String bankPurposeName =  bankPurpose;
            if (!PaySalaryAccountConstants.NOTTARGET.contains(bankPurpose)) {
                bankPurposeName = getBaseDataName(subData, "opbankpurposedata");
            }

            //发薪账户用途信息
            Long payrollacRelationId = getBaseDataId(subData, "oppayrollacrelationdata");
            String payrollacRelation = getBaseDataMark(subData.getString("oppayrollacrelation"), payrollacRelationId);
            String payrollacRelationName =  payrollacRelation;
            if (!PaySalaryAccountConstants.NOTTARGET.contains(payrollacRelation)) {
                payrollacRelationName = getBaseDataName(subData, "oppayrollacrelationdata");
            }

            // The constructor takes positional arguments, so the order of ids and marks here must
            // match PaySalaryDTO's parameter list.
            PaySalaryDTO paySalary = new PaySalaryDTO(salaryItem, salaryItemId, payCurrency,
                payCurrencyId, paymentWay, payScale, payAmount, paySubjectId, payType, bankPurpose, bankPurposeId,
                payrollacRelation, payrollacRelationId);
            // Category id and the four display names are not constructor parameters and are set
            // afterwards; setSpecialRuleDataToPage reads these names back.
            paySalary.setPayCategoryId(payCategoryId);
            paySalary.setSalaryName(salaryItemName);
            paySalary.setPayCurrencyName(payCurrencyName);
            paySalary.setBankPurposeName(bankPurposeName);
            paySalary.setPayrollacRelationName(payrollacRelationName);
            //添加Dto
            list.add(paySalary);
        }
        return list;
    }


    /**
     * Same result as getSpecialRuleDataFormPage but built from the unprefixed fields of saved
     * special rule rows, so the same rule content can be cached and rendered again.
     */
    public static PaySalAccountConfigDTO getSpecialRuleDataToCache(DynamicObjectCollection collection,
        String ruleContent) {
        //获取list
        List<PaySalaryDTO> list = PaySalarySettingHelper.createSpecialRuleData(collection);
        //拼装对象传递到前台页面进行渲染
        PaySalAccountConfigDTO configDto = new PaySalAccountConfigDTO();
        configDto.setPaySalaryDTOArrayList(list);
        PayRuleDetailDTO ruleDetailDTO = new PayRuleDetailDTO(Boolean.FALSE, ruleContent);
        configDto.setPayRuleDetailDTO(ruleDetailDTO);
        return configDto;
    }

    /**
     * Mirror of createDefaultRuleData for rows whose fields carry no op prefix, such as the
     * subentries of a special rule. Mark, id and name resolution is the same.
     */
    public static List<PaySalaryDTO> createSpecialRuleData(DynamicObjectCollection collection) {
        List<PaySalaryDTO> list = new ArrayList<>(10);
        for (DynamicObject subData : collection) {
            //薪酬项目
            Long salaryItemId = getBaseDataId(subData, "salaryitemdata");
            String salaryItem = getBaseDataMark(subData.getString("salaryitem"), salaryItemId);
            String salaryItemName =  salaryItem;
            if (!PaySalaryAccountConstants.NOTTARGET.contains(salaryItem)) {
                salaryItemName = getBaseDataName(subData, "salaryitemdata");
            }

            //薪酬币种
            Long payCurrencyId = getBaseDataId(subData, "paycurrencydata");
            String payCurrency = getBaseDataMark(subData.getString("paycurrency"), payCurrencyId);
            String payCurrencyName = payCurrency;
            if (!PaySalaryAccountConstants.NOTTARGET.contains(payCurrency)) {
                payCurrencyName = getBaseDataName(subData, "paycurrencydata");
            }

            //支付方式
            String paymentWay = subData.getString("paymentway");
            //支付比例
            BigDecimal payScale = subData.getBigDecimal("payscale");
            //支付金额
            BigDecimal payAmount = subData.getBigDecimal("payamount");
            //支付科目
            Long paySubjectId = subData.getLong("paysubject.id");
            //工资类别
            Long payType = subData.getLong("paytype.id");
            //工资类别大类 id
            Long payCategoryId = subData.getLong("paytype.paycategory.id");
            //账户用途信息
            Long bankPurposeId = getBaseDataId(subData, "bankpurposedata");
            String bankPurpose = getBaseDataMark(subData.getString("bankpurpose"), bankPurposeId);
            String bankPurposeName =  bankPurpose;
            if (!PaySalaryAccountConstants.NOTTARGET.contains(bankPurpose)) {
                bankPurposeName = getBaseDataName(subData, "bankpurposedata");
            }

            //发薪账户用途信息
            Long payrollacRelationId = getBaseDataId(subData, "payrollacrelationdata");
            String payrollacRelation = getBaseDataMark(subData.getString("payrollacrelation"), payrollacRelationId);
            String payrollacRelationName = payrollacRelation;
            if (!PaySalaryAccountConstants.NOTTARGET.contains(payrollacRelation)) {
                payrollacRelationName = getBaseDataName(subData, "payrollacrelationdata");
            }

            PaySalaryDTO paySalary =
                new PaySalaryDTO(salaryItem, salaryItemId, payCurrency, payCurrencyId, paymentWay, payScale, payAmount,
                    paySubjectId, payType, bankPurpose, bankPurposeId, payrollacRelation,
                    payrollacRelationId);
            paySalary.setPayCategoryId(payCategoryId);
            paySalary.setSalaryName(salaryItemName);
            paySalary.setPayCurrencyName(payCurrencyName);
            paySalary.setBankPurposeName(bankPurposeName);
            paySalary.setPayrollacRelationName(payrollacRelationName);
            //添加Dto
            list.add(paySalary);
        }
        return list;
    }

    /**
     * Appends one row per DTO to opentryentity, filling the display name, mark and id of each
     * base-data column.
     */
    public static void setSpecialRuleDataToPage(PaySalAccountConfigDTO dto, IFormView view) {
        TableValueSetter setter = new TableValueSetter();
        // createTableSetter fixes the seventeen target fields in order; addRow below is
        // positional, so a field added or moved there must be matched here.
        setter = PaySalarySettingHelper.createTableSetter(setter);
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();

        List<PaySalaryDTO> paySalaryDTOList = dto.getPaySalaryDTOArrayList();

        model.beginInit();
        for (PaySalaryDTO paySalaryDTO : paySalaryDTOList) {
            // Arguments run in the same order as createTableSetter: salary item name, mark and id,
            // then currency, payment way, scale, amount, subject, type, bank purpose and payroll
            // account relation.
            setter.addRow(paySalaryDTO.getSalaryName(), paySalaryDTO.getSalaryItem(), paySalaryDTO.getSalaryItemId(),
                paySalaryDTO.getPayCurrencyName(), paySalaryDTO.getPayCurrency(), paySalaryDTO.getPayCurrencyId(),
                paySalaryDTO.getPaymentWay(), paySalaryDTO.getPayScale(), paySalaryDTO.getPayAmount(),
                paySalaryDTO.getPaySubjectId(), paySalaryDTO.getPayType(),
                paySalaryDTO.getBankPurposeName(), paySalaryDTO.getBankPurpose(), paySalaryDTO.getBankPurposeId(),
                paySalaryDTO.getPayrollacRelationName(), paySalaryDTO.getPayrollacRelation(),
                paySalaryDTO.getPayrollacRelationId());
        }
        // Rows are created in one batch between beginInit and endInit; existing rows of
        // opentryentity are not removed first, so new rows are appended after them.
        model.batchCreateNewEntryRow("opentryentity", setter);
        model.endInit();

        //显示数据
        view.updateView("opentryentity");
    }

    /**
     * Replaces the subentries under row seq of specialentryentity with the DTO rows, using the
     * thirteen unprefixed fields of createSaveTableSetter, which carry no display-name columns.
     */
    public static void setSpecialRuleDataToSubEntry(int seq, PaySalAccountConfigDTO dto, IFormView view) {
        TableValueSetter setter = new TableValueSetter();
        setter = PaySalarySettingHelper.createSaveTableSetter(setter);
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();

        List<PaySalaryDTO> paySalaryDTOList = dto.getPaySalaryDTOArrayList();

        //选中分录位置
        IEntryOperate entryOperate = (IEntryOperate) model;
        //先清空数据
        entryOperate.setEntryCurrentRowIndex("specialentryentity", seq);
        // Clearing first makes this a replacement; without it the rows would pile up on every
        // save.
        entryOperate.deleteEntryData("subentryentity");
        model.beginInit();

        for (PaySalaryDTO paySalaryDTO : paySalaryDTOList) {
            // Positional values in createSaveTableSetter order, with no display names because that
            // setter has no show fields.
            setter.addRow(paySalaryDTO.getSalaryItem(), paySalaryDTO.getSalaryItemId(), paySalaryDTO.getPayCurrency(),
                paySalaryDTO.getPayCurrencyId(), paySalaryDTO.getPaymentWay(), paySalaryDTO.getPayScale(),
                paySalaryDTO.getPayAmount(), paySalaryDTO.getPaySubjectId(), paySalaryDTO.getPayType(),
                paySalaryDTO.getBankPurpose(), paySalaryDTO.getBankPurposeId(), paySalaryDTO.getPayrollacRelation(),
                paySalaryDTO.getPayrollacRelationId());
        }
        model.batchCreateNewEntryRow("subentryentity", setter);
        model.endInit();

        //显示数据
        view.updateView("subentryentity");
    }

    /**
     * Loads one hsas_payaccountcfg record with status "C" and enable "1" for the country, narrowed
     * by the org base-data filter and the current-history filter. It loads the default op fields
     * and the special rule fields together.
     */
    public static DynamicObject getAuditAndEnableData(Long useOrgID, Long countryId) {
        // 这里是 查询 已生效 分新度、数据状态 正常 的工资支付账户
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("hsas_payaccountcfg", useOrgID);

        QFilter countryFilter = new QFilter("country.id", QCP.equals, countryId);
        // The org filter may come back null; then only the country filter applies, with no org
        // narrowing.
        if (orgFilter!=null){
            countryFilter.and(orgFilter);
        }

        QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
        // The select list must name every field that createDefaultRuleData and
        // createSpecialRuleData read from the result, or those reads find no value.
        String selectFields =
            "id,sourcevid,name,createorg,country,opsalaryitem,opsalaryitemdata,oppaymentway,oppaytype,oppayscale,oppayamount,oppaycurrency,oppaycurrencydata,oppaysubject,"
                + "opentryentity.opbankpurpose,opbankpurposedata,oppayrollacrelation,oppayrollacrelationdata,rulecontent,salaryitem,salaryitemdata,paycurrency,paycurrencydata,"
                + "paymentway,payscale,payamount,paysubject,paytype,bankpurpose,bankpurposedata,payrollacrelation,payrollacrelationdata";
        return serviceHelper.queryOne(selectFields, new QFilter[]{statusFilter, enableFilter, countryFilter, hisCurrFilter});
    }

    /**
     * 获取指定薪资发放组的薪资计算币种
     *
     * @param payRollGroupId 薪资发放组ID
     * @return 薪资计算币种对象
     */
    public static DynamicObject getSalaryFileCalCurrency(Long payRollGroupId) {
        // Reads the currency of the current version of a payroll group, with its name and amount
        // precision.
        SWCDataServiceHelper payRollGroupHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter payRollGroupFilter = new QFilter("id", QCP.equals, payRollGroupId);
        payRollGroupFilter.and("iscurrentversion", QCP.equals, "1");
        // The result is the currency reference itself, not the payroll group row.
        return payRollGroupHelper.queryOne("currency.id,currency.name,currency.amtprecision", new QFilter[]{payRollGroupFilter}).getDynamicObject("currency");
    }

    /**
     * Loads header fields of one salary file: org, payroll region, number, person, admin org,
     * payroll group and a few related names.
     */
    public static DynamicObject querySalaryFileInfoById(long salaryFileId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter qFilter = new QFilter("id", QCP.equals, salaryFileId);
        String selectFields= "org,payrollregion,number,person,adminorg,depcytype.name,empgroup.name,payrollgroup,laborrelrecord.lawentity.name";
        return serviceHelper.queryOne(selectFields, new QFilter[]{qFilter});
    }

    /**
     * Overload that lets the caller supply every filter; only id, name, createorg and country are
     * loaded.
     */
    public static DynamicObject getAuditAndEnableData(QFilter[] qFilters) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_payaccountcfg");
        String selectFields="id,name,createorg,country";
        return serviceHelper.queryOne(selectFields, qFilters);
    }

    /**
     * Display text of a salary item: the item record's name when one is set, otherwise the mark
     * turned into text by getSalaryItem. For example no item and mark "2" give the localized text
     * for other.
     */
    public static String getSalaryItemName(DynamicObject row) {
        row.getDynamicObject(KEY_SALARYITEM);
        String salaryItemMark = row.getString(KEY_SALARYITEMMark);
        String salaryItemShow =
            row.getDynamicObject(KEY_SALARYITEM) == null ? PaySalarySettingHelper.getSalaryItem(salaryItemMark)
                : row.getDynamicObject(KEY_SALARYITEM).getString("name");
        return salaryItemShow;
    }

    /**
     * Returns the condition of the filtergridap control as JSON, or an empty string when it has no
     * filter rows. This JSON is the form that getSalaryFilePersonRangeRule reads back as a
     * FilterCondition.
     */
    public static String getFilterGridap(IFormView view) {
        FilterGrid filterGrid = (FilterGrid) view.getControl("filtergridap");
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        FilterCondition condition = filterGridState.getFilterCondition();
        List<SimpleFilterRow> relFilters = condition.getFilterRow();
        String data = "";
        // A condition with no rows yields an empty string instead of a serialized empty condition.
        if (relFilters != null && relFilters.size() > 0) {
            data = SerializationUtils.toJsonString(condition);
        }
        return data;
    }

    /**
     * 获取服务条件对应的业务数据信息
     *
     * @param payRule 工资支付账户
     * @param salaryFileIdList 发放结果人员列表
     * @param personFileInfo 人员档案信息
     */
    public static void getSalaryFilePersonRangeRule(DynamicObject payRule, List<Long> salaryFileIdList,
        Map<Long, PersonRangeDTO> personFileInfo) {
        // Fills personFileInfo with, for each salary file, the values of every person field that
        // any special rule filters on. The caller's map is written to, and entries with the same
        // salary file id are overwritten.
        if (CollectionUtils.isEmpty(salaryFileIdList) || payRule == null) {
            return;
        }

        Set<String> fieldSet = new HashSet<>(16);
        DynamicObjectCollection specialEntityCol = payRule.getDynamicObjectCollection("specialentryentity");
        // A rule with no special entries needs no person data, so nothing is queried.
        if (CollectionUtils.isEmpty(specialEntityCol)) {
            return;
        }

        //获取支付规则中需要查询的人员档案字段
        for (DynamicObject specialEntity : specialEntityCol) {
            // Each rulecontent is parsed as FilterCondition JSON, the format produced by
            // getFilterGridap; the HashSet keeps a field used by several rules only once.
            String ruleContent = specialEntity.getString("rulecontent");
            FilterCondition filterCondition = SerializationUtils.fromJsonString(ruleContent,FilterCondition.class);
            for (SimpleFilterRow row : filterCondition.getFilterRow()) {
                fieldSet.add(row.getFieldName());
            }
        }

        //通过薪资档案实体获取人员档案的信息
        QFilter filter = new QFilter("id", "in", salaryFileIdList);
        // The query entity hsas_payaccountpersonquery is queried by salary file id and returns the
        // id plus all collected fields in one round trip, for all files at once.
        QueryEntityType entityType = (QueryEntityType) EntityMetadataCache
            .getDataEntityType("hsas_payaccountpersonquery");
        DynamicObjectCollection dyoColl = HRQueryEntityHelper.getInstance()
            .getQueryDyoColl(entityType, "id," + String.join(",",fieldSet), new QFilter[] {filter}, "");

        // For each salary file one PersonRangeDTO maps every collected field name to its queried
        // value, ready for matching against the rule filters.
        for (DynamicObject dy : dyoColl) {
            Long salaryFileId = dy.getLong("id");
            PersonRangeDTO personRange = new PersonRangeDTO();
            fieldSet.forEach(field -> {
                personRange.addDtoNameLangMap(field, dy.get(field));
            });
            personFileInfo.put(salaryFileId, personRange);
        }
    }

    /**
     * Converts pay setting entry rows into PaySettingDTOs. Unlike the rule converters it resolves
     * no names and takes the stored mark and display text as they are.
     */
    public static List<PaySettingDTO> createPaySettingData(DynamicObjectCollection collection) {
        List<PaySettingDTO> list = new ArrayList<>(10);
        for (DynamicObject subData : collection) {
            //薪酬项目
            Long salaryItemId = subData.getLong("salaryitem.id");
            String salaryItem = subData.getString("salaryitemmark");
            String salaryItemName =  subData.getString("salaryitemshow");

            //薪酬币种
            Long payCurrencyId = subData.getLong("currency.id");

            // 支付方式
            String paymentWay = subData.getString("paymentway");
            // 支付比例
            BigDecimal payScale = subData.getBigDecimal("payrate");
            // 支付金额
            BigDecimal payAmount = subData.getBigDecimal("payamount");
            // 支付科目
            Long paySubjectId = subData.getLong("paysubject.id");
            // 工资类别
            Long payType = subData.getLong("paytype.id");
            // 发薪账户
            Long perBankCardId = subData.getLong("perbankcard.id");
            // The scale is read from the payrate column, and the bank card id from perbankcard,
            // before being passed positionally to the constructor.
            PaySettingDTO paySetting = new PaySettingDTO(salaryItem, salaryItemId,salaryItemName,payCurrencyId,
                paymentWay,payScale,payAmount,paySubjectId,payType,perBankCardId);

            //添加Dto
            list.add(paySetting);
        }
        return list;
    }

    /**
     * Registers the seventeen op-prefixed fields in the order that setSpecialRuleDataToPage passes
     * values; each base-data column has a show, a mark and a data field.
     */
    public static TableValueSetter createTableSetter(TableValueSetter setter) {
        setter.addField("opsalaryitemshow");
        setter.addField("opsalaryitem");
        setter.addField("opsalaryitemdata");

        setter.addField("oppaycurrencyshow");
        setter.addField("oppaycurrency");
        setter.addField("oppaycurrencydata");

        setter.addField("oppaymentway");
        setter.addField("oppayscale");
        setter.addField("oppayamount");
        setter.addField("oppaysubject");
        setter.addField("oppaytype");

        setter.addField("opbankpurposeshow");
        setter.addField("opbankpurpose");
        setter.addField("opbankpurposedata");

        setter.addField("oppayrollacrelationshow");
        setter.addField("oppayrollacrelation");
        setter.addField("oppayrollacrelationdata");
        return setter;
    }

    /**
     * Registers the thirteen unprefixed subentry fields in the order that
     * setSpecialRuleDataToSubEntry passes values; there are no show fields.
     */
    public static TableValueSetter createSaveTableSetter(TableValueSetter setter) {
        setter.addField("salaryitem");
        setter.addField("salaryitemdata");

        setter.addField("paycurrency");
        setter.addField("paycurrencydata");

        setter.addField("paymentway");
        setter.addField("payscale");
        setter.addField("payamount");
        setter.addField("paysubject");
        setter.addField("paytype");

        setter.addField("bankpurpose");
        setter.addField("bankpurposedata");

        setter.addField("payrollacrelation");
        setter.addField("payrollacrelationdata");
        return setter;
    }

    /**
     * Returns the indexes 0 to deleteNum minus one, for example 3 gives {0, 1, 2} and 0 gives an
     * empty array. A negative count makes Java throw NegativeArraySizeException.
     */
    public static int[] getDeleteRowIndexes(int deleteNum) {
        int[] deleteIndexes = new int[deleteNum];
        for (int i = 0; i < deleteNum; i++) {
            deleteIndexes[i] = i;
        }
        return deleteIndexes;
    }

    /**
     * Returns the id of the referenced record, or 0 when the reference under key is empty, so
     * callers can test for 0 rather than null.
     */
    public static Long getBaseDataId(DynamicObject paySalary, String key) {
        Long baseDataId = 0L;
        if (paySalary.get(key) != null) {
            baseDataId = paySalary.getLong(key + ".id");
        }
        return baseDataId;
    }

    /**
     * Keeps a NOTTARGET mark only when no record is chosen (id 0); in every other case it returns
     * "1". For example, if "0" is a NOTTARGET mark, mark "0" with id 0 stays "0", while mark "0"
     * with id 55 becomes "1".
     */
    private static String getBaseDataMark(String mark, Long baseDataId) {
        if (PaySalaryAccountConstants.NOTTARGET.contains(mark) && baseDataId == 0) {
            return mark;
        }
        return "1";
    }

    /**
     * Returns the name of the referenced record, or null when the reference under key is empty.
     */
    public static String getBaseDataName(DynamicObject paySalary, String key) {
        String baseDataName = null;
        if (paySalary.get(key) != null) {
            baseDataName = paySalary.getString(key + ".name");
        }
        return baseDataName;
    }

    /**
     * 更新工资支付进度缓存信息
     * @param appCache 缓存对象
     * @param recordId 进度记录id
     * @param result 更新结果
     *
     */
    public static synchronized void updatePaySettingProgressInfo(ISWCAppCache appCache, String recordId,
        UpdatePaySettingResult result) {
        // Is synchronized on the class so that concurrent callers in this JVM do not interleave
        // the read, add and write of the shared cache entry. The entry key is
        // paySettingUpdateProgress_ followed by the record id.
        String format = String.format(Locale.ROOT,"paySettingUpdateProgress_%s", recordId);
        PaySettingUpdateProgressInfo progressInfo =
            appCache.get(format, PaySettingUpdateProgressInfo.class);
        // With no progress entry cached for this record, the result is dropped and no progress is
        // reported.
        if (progressInfo == null) {
            return;
        }

        // 读取缓存信息进行数据更新 完成/成功/失败数量
        int finishCount = progressInfo.getFinish();
        int fail = progressInfo.getFail();
        int success = progressInfo.getSuccess();

        // 插件更新成功数量
        int successSize = result.getSuccessNum();
        int finishNum = result.getFinishNum();
        int failNum = result.getFailNum();

        // 更新总计：完成个数、成功个数、失败个数
        progressInfo.setFinish(finishCount + finishNum);
        progressInfo.setSuccess(success + successSize);
        progressInfo.setFail(fail + failNum);

        // 读取缓存信息进行数据更新 成功dataid/失败异常
        List<Long> dataIds = progressInfo.getSuccessIdList();
        List<UpdateErrorResult> errorList = progressInfo.getErrorResultList();

        // 初始化数据信息
        dataIds = SWCListUtils.isEmpty(dataIds) ? new ArrayList<>() : dataIds;
        errorList = SWCListUtils.isEmpty(errorList) ? new ArrayList<>() : errorList;

        // 更新dataIds异常信息
        dataIds.addAll(result.getSuccessIdList());
        errorList.addAll(result.getErrorList());
        progressInfo.setSuccessIdList(dataIds);
        progressInfo.setErrorResultList(errorList);

        logger.info("ErrorResultListSize：{}",errorList.size());
        logger.info("SuccessIdListSize：{}",dataIds.size());

        // 更新缓存进度状态 全部完成 = 2 、 未完成 = 1
        int status = progressInfo.getTotal() == progressInfo.getFinish() ? 2 : 1;
        progressInfo.setStatus(status);
        appCache.put(format, progressInfo);

        // 反馈后台进度
        String floatingTaskId = appCache
            .get(String.format(Locale.ROOT,"paySettingUpdateJob_%s", recordId),String.class);
        // Percent uses success plus fail with integer division; for example 53 plus 7 out of a
        // total of 100 reports 60, and 10 out of 30 reports 33.
        HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId,
            (progressInfo.getSuccess() + progressInfo.getFail()) * 100 / progressInfo.getTotal(),
            "", null);
    }

    /**
     * 获取薪资发放组及对应的发放薪酬项目
     * @param payRollGroupIdList 发放组id集
     * @return 薪资发放组及对应的薪酬项目
     */
    public static Map<Long, Set<Long>> getPayRollGroupAndItemMap(Set<Long> payRollGroupIdList) {
        // 计算规则id集合
        Set<Long> calRuleIdSet = new HashSet<>(16);

        // 获取薪资组和对应的计算规则
        Map<Long, Set<Long>> payRollGroupAndCalRuleMap = getCalRuleByGroup(payRollGroupIdList, calRuleIdSet);

        // 获取计算规则下的发放薪酬项目
        return getSalaryItemIdByCalRule(payRollGroupAndCalRuleMap, calRuleIdSet);
    }

    /**
     * 获取薪资组和对应的计算规则
     * @param payRollGroupIdList 薪资发放组id集
     * @param calRuleAllIdSet 需要去计算的薪资计算规则id
     * @return 薪资组id和对应的计算规则集合
     */
    private static Map<Long, Set<Long>> getCalRuleByGroup(Set<Long> payRollGroupIdList,
        Set<Long> calRuleAllIdSet) {
        // Maps each payroll group to the calculation rule ids of its scenes, and also adds every
        // rule id to calRuleAllIdSet so the caller can query all rules at once. Groups not found
        // in the query are absent from the map.
        Map<Long, Set<Long>> payRollGroupAndCalRuleMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(payRollGroupIdList)) {
            return payRollGroupAndCalRuleMap;
        }

        // 获取薪资发放组中的所有对应的计算规则
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter idQFilter = new QFilter("id", QCP.in, payRollGroupIdList);
        DynamicObject[] payRollSceneDyArray =
            helper.query("id,payrollsceneentry,payrollsceneentry.payrollscene",
                new QFilter[] {idQFilter});
        // No matching groups means no rules, so the map and calRuleAllIdSet stay empty.
        if (payRollSceneDyArray.length == 0) {
            return payRollGroupAndCalRuleMap;
        }

        for (DynamicObject dy : payRollSceneDyArray) {
            // Each group gets its own set; a group whose scene entry is empty maps to an empty
            // set.
            Set<Long> calRuleIdSet = new HashSet<>(16);
            long payRollGroupId = dy.getLong("id");
            DynamicObjectCollection payRollSceneEntry = dy.getDynamicObjectCollection(
                "payrollsceneentry");
            for (DynamicObject entry : payRollSceneEntry) {
                // 场景下对应的计算规则
                long payRollSceneId = entry.getLong("payrollscene.calrule.id");
                calRuleIdSet.add(payRollSceneId);
                calRuleAllIdSet.add(payRollSceneId);
            }
            payRollGroupAndCalRuleMap.put(payRollGroupId, calRuleIdSet);
        }

        return payRollGroupAndCalRuleMap;
    }

    /**
     * 获取计算规则对应的发放薪酬项目id
     * @param payRollGroupAndCalRuleMap 发放组和计算规则map
     * @param calRuleAllIdSet 计算规则id集
     * @return 薪资发放组和薪资项目Map
     */
    public static Map<Long, Set<Long>> getSalaryItemIdByCalRule(
        Map<Long, Set<Long>> payRollGroupAndCalRuleMap, Set<Long> calRuleAllIdSet) {
        // Maps each payroll group to the payout salary item ids of all its rules. Rules are
        // matched on boid, so the ids passed in are used as business object ids.
        Map<Long, Set<Long>> payRollGroupAndSalaryItemMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(payRollGroupAndCalRuleMap)) {
            return payRollGroupAndSalaryItemMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        // One query covers every rule id collected by getCalRuleByGroup.
        QFilter idQFilter = new QFilter("boid", QCP.in, calRuleAllIdSet);
        DynamicObject[] calRuleDyArray = helper.query(
            "id,boid,calruleitementry,calruleitementry.salaryitem,calruleitementry.ispayoutitem",
            new QFilter[] {idQFilter});

        // Several hsas_calrule rows can share one boid; getOrDefault lets their payout items go
        // into one set per boid.
        Map<Long, Set<Long>> calRuleAndSalaryItemMap = new HashMap<>(calRuleDyArray.length);

        for (DynamicObject calRule : calRuleDyArray) {
            Long calRuleId = calRule.getLong("boid");
            Set<Long> salaryIdSet = calRuleAndSalaryItemMap.getOrDefault(calRuleId, new HashSet<>(16));
            DynamicObjectCollection calRuleEntryColl =
                calRule.getDynamicObjectCollection("calruleitementry");
            for (DynamicObject calRuleEntryDy : calRuleEntryColl) {
                String isPayOutItem =
                    calRuleEntryDy.getString("ispayoutitem");
                // Only entries whose ispayoutitem is "1" count, so items that are only calculated
                // are left out.
                if (SWCStringUtils.equals(isPayOutItem, "1")) {
                    long salaryId = calRuleEntryDy.getLong("salaryitem.id");
                    salaryIdSet.add(salaryId);
                }
            }
            calRuleAndSalaryItemMap.put(calRuleId, salaryIdSet);
        }
        // Unions the item sets of each group's rules. For example group 10 with rules A and B,
        // where A has items {1, 2} and B has {2, 3}, gives {1, 2, 3}; a group with an empty rule
        // set puts nothing and is absent from the result.
        payRollGroupAndCalRuleMap.forEach((groupId, ruleIdSet) -> {
            ruleIdSet.forEach(ruleId -> {
                Set<Long> salaryIdGroupSet = payRollGroupAndSalaryItemMap.getOrDefault(groupId, new HashSet<>(16));
                salaryIdGroupSet.addAll(calRuleAndSalaryItemMap.getOrDefault(ruleId, new HashSet<>(0)));
                payRollGroupAndSalaryItemMap.put(groupId, salaryIdGroupSet);
            });
        });

        return payRollGroupAndSalaryItemMap;
    }

    /**
     * 触发发放设置生成后的插件接口
     * @param updatePaySettings 刷新的生成记录
     * @return 更新后的发放范围
     */
    public static DynamicObject[] invokeAfterRulePaySetting(
        DynamicObject[] updatePaySettings, List<UpdateErrorResult> errorList) {
        // Loads the references of the pay setting objects against the hsas_paysetting metadata so
        // that plugins see filled reference properties.
        MainEntityType entityType = EntityMetadataCache
            .getDataEntityType("hsas_paysetting");
        BusinessDataServiceHelper.loadRefence(updatePaySettings, entityType);
        // errorMap is what plugins receive and updateErrorMap keeps the original results; both are
        // keyed by salary file id, so for duplicate ids the last error wins.
        Map<Long, BuildPaySettingError> errorMap = new HashMap<>(errorList.size());
        Map<Long, UpdateErrorResult> updateErrorMap = new HashMap<>(errorList.size());
        for (UpdateErrorResult updateErrorResult : errorList) {
            BuildPaySettingError error = new BuildPaySettingError(updateErrorResult.getSalaryFileId(),
                updateErrorResult.getSalaryFileNumber(), updateErrorResult.getPersonName(),
                updateErrorResult.getPersonNumber(), updateErrorResult.getErrorLevel(),
                updateErrorResult.getErrorReason());
            errorMap.put(updateErrorResult.getSalaryFileId(), error);
            updateErrorMap.put(updateErrorResult.getSalaryFileId(), updateErrorResult);
        }
        // 调用插件
        AfterBuildPaySettingEventArgs event = new AfterBuildPaySettingEventArgs(updatePaySettings, errorMap);
        // The proxy is built around a PaySettingExtService instance for the
        // IPaySettingValueExtPlugin extension point, and afterBuildPaySetting receives the shared
        // event object.
        IPaySettingValueExtPlugin paySettingExtService = new PaySettingExtService();
        HRPluginProxy<IPaySettingValueExtPlugin> hrPluginProxy =
            HRPlugInProxyFactory.create(paySettingExtService, IPaySettingValueExtPlugin.class,
                "kd.sdk.swc.hsas.business.extpoint.salaryfile.IPaySettingValueExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.afterBuildPaySetting(event);
            return null;
        });

        // 处理不同errorLevel的异常
        updatePaySettings = event.getPaySettingArray();
        // The array is taken back from the event rather than the local variable, so whatever array
        // the event holds after the plugins run is the one checked here and returned.
        for (DynamicObject row : updatePaySettings) {
            Long salaryFileId = row.getLong("salaryfile.id");
            BuildPaySettingError error = errorMap.get(salaryFileId);
            UpdateErrorResult result = updateErrorMap.get(salaryFileId);
            if (error != null) {
                // For a returned row, a Warning error becomes an EXTRA_DATA result with its level
                // and reason, built fresh when no original result exists.
                if (ErrorLevel.Warning == error.getErrorLevel()) {
                    if (result == null) {
                        result = new UpdateErrorResult(error.getSalaryFileId(), error.getSalaryFileNumber(),
                            error.getPersonName(), error.getPersonNumber());
                    }
                    result.setErrorLevel(error.getErrorLevel());
                    result.setErrorReason(error.getErrorReason());
                    result.setErrorEnum(UpdatePaySettingErrorEnum.EXTRA_DATA);
                    updateErrorMap.put(salaryFileId, result);
                } else {
                    // A non-warning error on a row that is still returned is dropped and is not
                    // reported.
                    errorMap.remove(salaryFileId);
                }
            }
        }

        // 更新errorlist
        errorList.clear();
            // errorList is cleared and rebuilt from what is left in errorMap, so the caller's list
            // must be mutable. For example errors for files 1 (Warning), 2 (Error) and 3 (Error),
            // with rows returned only for 1 and 2, leave files 1 and 3 in the list.
            errorMap.forEach((salaryFileId, error) -> {
                UpdateErrorResult result = updateErrorMap.get(salaryFileId);
                if (result == null) {
                    result = new UpdateErrorResult(error.getSalaryFileId(), error.getSalaryFileNumber(),
                        error.getPersonName(), error.getPersonNumber());
                }
                result.setErrorLevel(error.getErrorLevel());
                result.setErrorReason(error.getErrorReason());
                result.setErrorEnum(UpdatePaySettingErrorEnum.EXTRA_DATA);
                errorList.add(result);
            });

        // Returns the event's array, the same one checked above, which may differ from the array
        // passed in.
        return event.getPaySettingArray();
    }

}
