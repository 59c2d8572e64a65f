/*
 * Provides the shared logic behind the payroll-scene forms. It wires F7 listeners and opens modal
 * pop-ups, builds F7 filters from the scene's organisation and country, and collects the invalid
 * references in a scene's border entries as error messages keyed by field. It also locks the
 * organisation, number and country fields on history pages, and queries configuration through
 * two-step lookups that go from a task to the scene version and from the scene to its
 * after-calculation or business-data-generation record. The class holds no state beyond the
 * logger, so any instance can be used, and each lookup returns null as soon as one step finds no
 * row.
 */
package kd.swc.hsas.business.payrollscene.service;

import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.ATTACH_CONDITION;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.CAL_LIST_RULE;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.CAL_LIST_RULE_ID;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.CAL_LIST_VIEW;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.CAL_LIST_VIEW_ID;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.CAL_RULE;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.CAL_RULE_ID;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.COMMA_SEPARATOR;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.COUNTRY;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.COUNTRY_ID;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.ERR_BIZ_DATA;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.GEN_BIZ_DATA_KEY;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.HAS_BIZ_DATA;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.LSSUE_PAY_SLIP;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.MULTI_BIZ_DATA;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.ORG_ID;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.PAY_ROLL_GRP_MUL_SUM;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.PAY_ROLL_SCENE_VERSION;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.PERIOD_TYPE;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.PERIOD_TYPE_ID;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.SALARY_CALC_STYLE;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.SALARY_CALC_STYLE_ID;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.SALARY_CALC_STYLE_NAME;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.SALARY_SLIP_VIEW;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.SALARY_SLIP_VIEW_ID;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.SCHEME_AFTER_CAL_FIELD;
import static kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant.SCHEME_AFTER_CAL_KEY;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsas.business.payrollscene.errorinfo.PayRollSceneErrorInfo;
import kd.swc.hsas.business.payrollscene.helper.SWCPayRollSceneHelper;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCListUtils;

/**
 * @Description 薪资核算场景共通逻辑维护
 */
public class SWCPayRollSceneService {
    private static final Log logger = LogFactory.getLog(SWCPayRollSceneService.class);

    /**
     * 创建实例方法
     *
     * @return
     */
    @SdkDeprecated
    public static SWCPayRollSceneService createInstance() {
        // Returns a new instance on every call. Because the class keeps no state, separate
        // instances behave the same.
        return new SWCPayRollSceneService();
    }

    /**
     * 批量设置监听事件
     */
    @SdkDeprecated
    public void multiSetBeforeF7SelectListener(Object plugin, String... fieldArr) {
        // A null or empty field array skips registration entirely. The filter checks fieldArr
        // itself, which is the same array that arr holds.
        Optional.ofNullable(fieldArr).filter(arr -> !SWCArrayUtils.isEmpty(fieldArr)).ifPresent(arr -> {
            for (String field : arr) {
                // The plugin is cast to AbstractBasePlugIn to look up each control, and then to
                // BeforeF7SelectListener to register itself. It must therefore be both, or the
                // casts fail.
                BasedataEdit baseDataEdit = ((AbstractBasePlugIn) plugin).getControl(field);
                baseDataEdit.addBeforeF7SelectListener((BeforeF7SelectListener) plugin);
            }
        });
    }

    /**
     * 弹出F7页面
     */
    public void openPopupOfF7Name(String f7Name, AbstractFormPlugin formPlugin, Map<String, Object> customParams, boolean needCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Custom parameters are attached only when the map is non-null and non-empty. Otherwise
        // the form opens with none.
        if (customParams != null && customParams.size() > 0) {
            showParameter.setCustomParams(customParams);
        }
        if (needCallBack) {
            // The callback's action id is the form id, so the caller's close handler can tell
            // which pop-up closed. The pop-up's page id is cached under the form id joined to the
            // parent's page id. For example, form "hsas_x" opened from page "p1" is stored under
            // "hsas_xp1", which lets the parent find its child page later.
            showParameter.setCloseCallBack(new CloseCallBack(formPlugin, f7Name));
            formPlugin.getPageCache().put(f7Name + formPlugin.getView().getPageId(), showParameter.getPageId());
        }
        showParameter.setFormId(f7Name);
        formPlugin.getView().showForm(showParameter);
    }

    /**
     * 获取共通的基础资料F7查询条件
     *
     * @param dataEntity
     * @param orgField   组织字段
     * @param customKey  自定义的Key
     * @return
     */
    public QFilter getCommonQFilter(DynamicObject dataEntity, String orgField, String countryField, String customKey) {

        // Every F7 filter starts by restricting to records that are enabled ("1") and have status
        // "C". The organisation and country conditions below are added to this base with and.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");

        // The organisation condition is applied only when both orgField and customKey are
        // non-null. A customKey that does not appear in the switch leaves entityID null, and then
        // no organisation condition is added.
        if (orgField != null && customKey != null) {
            String entityID = null;
            // 根据自定义Key确定基础资料实体
            switch (customKey) {
                case CAL_RULE:
                    entityID = "hsas_calrule";
                    break;
                case PERIOD_TYPE:
                    entityID = "hsbs_calperiodtype";
                    break;
                case CAL_LIST_VIEW:
                    entityID = "hsas_callistview";
                    break;
                case CAL_LIST_RULE:
                    entityID = "hsas_callistrule";
                    break;
                case MULTI_BIZ_DATA:
                    entityID = "hsbs_bizitem";
                    break;
                case SALARY_CALC_STYLE:
                    entityID = "hsas_salarycalcstyle";
                    break;
                case SALARY_SLIP_VIEW:
                    entityID = "hsbs_salaryslipview";
                    break;
                case PAY_ROLL_GRP_MUL_SUM:
                    entityID = "hsbs_salslipsumview";
                    break;
                case SCHEME_AFTER_CAL_KEY:
                    entityID = "hsas_schemeaftercal";
                    break;
                case GEN_BIZ_DATA_KEY:
                    entityID = "hsas_genbizdata";
                    break;
                default:
                    break;
            }

            if (entityID != null) {
                logger.info("SWCPayRollSceneService.getCommonQFilter: the org id is {}, and entity name is {}", dataEntity.getLong(ORG_ID), entityID);

                // 名单规则直接按组织过滤，其余按基础资料权限过滤
                if ("hsas_callistrule".equals(entityID)) {
                    filter.and("org", "=", dataEntity.getLong(ORG_ID));
                } else {
                    filter.and(SWCPermissionServiceHelper.getBaseDataFilter(entityID, dataEntity.getLong(ORG_ID)));
                }
            }
        }

        // The country id always comes from the country.id field of dataEntity, whatever name is
        // passed in countryField. That parameter only decides whether the country filter is added.
        if (countryField != null) {
            long countryId = dataEntity.getLong(COUNTRY_ID);
            filter.and(AreaHelper.addCountryFilter(countryId));
        }
        return filter;
    }


    /**
     * 获取单元格错误值
     *
     * @param calBorderEntryEntity
     * @return
     */
    public Map<String, String> getErrMarkAndInfoMap(DynamicObjectCollection calBorderEntryEntity) {

        // 获取所有序号
        List<String> errSeqList = new ArrayList<>(10);
        // An empty or null collection returns an empty map at once, with no queries run.
        if (SWCListUtils.isEmpty(calBorderEntryEntity)) {
            return new HashMap<>(0);
        }
        // Keyed by id, so a business item that appears on several border rows is collected once
        // and checked once.
        Map<Long, String> sumBizDataIdAndNameMap = new HashMap<>(16);

        Map<Long, String> sumSalaryCalStyleIdAndNameMap = new HashMap<>(calBorderEntryEntity.size());
        for (DynamicObject calBorderDyObj : calBorderEntryEntity) {

            DynamicObjectCollection multiBizData = calBorderDyObj.getDynamicObjectCollection(MULTI_BIZ_DATA);
            Integer seq = calBorderDyObj.getInt("seq");

            // Only rows whose attachcondition is "1" must carry business data. Such a row with
            // none has its seq recorded as an error. Business data on rows with other
            // attachcondition values is never collected or checked.
            if (HAS_BIZ_DATA.equals(calBorderDyObj.getString(ATTACH_CONDITION))) {
                if (SWCListUtils.isEmpty(multiBizData)) {
                    errSeqList.add(String.valueOf(seq));
                } else {
                    for (DynamicObject bizDataDyObj : multiBizData) {
                        DynamicObject bizData = bizDataDyObj.getDynamicObject("fbasedataid");
                        // Empty references in the multi-select are skipped, so they never reach
                        // the audit query.
                        if (!HRObjectUtils.isEmpty(bizData)) {
                            sumBizDataIdAndNameMap.put((Long) bizData.getPkValue(), bizData.getString("name"));
                        }
                    }
                }
            }

            // Every row's calculation style is collected whatever its attachcondition. When rows
            // share a style id, the last row's name is the one kept.
            sumSalaryCalStyleIdAndNameMap.put(calBorderDyObj.getLong(SALARY_CALC_STYLE_ID), calBorderDyObj.getString(SALARY_CALC_STYLE_NAME));
        }

        Map<String, String> errMarkAndInfoMap = new HashMap<>(16);
        // 批量查询出未审核或者不可用的数据，转化为对应提示框展示
        Set<Long> salaryCalStyleAuditedAndEnabledIdSet = SWCPayRollSceneHelper.queryAuditedAndEnableIds("hsas_salarycalcstyle", sumSalaryCalStyleIdAndNameMap.keySet());
        Set<Long> bizItemDataAuditedAndEnabledIdSet = SWCPayRollSceneHelper.queryAuditedAndEnableIds("hsbs_bizitem", sumBizDataIdAndNameMap.keySet());
        sumSalaryCalStyleIdAndNameMap.keySet().removeAll(salaryCalStyleAuditedAndEnabledIdSet);
        sumBizDataIdAndNameMap.keySet().removeAll(bizItemDataAuditedAndEnabledIdSet);
        // Example: suppose row 1 has attachcondition "1" and no business data, and row 2 uses
        // style 5, named "A", which is not audited. The result is then {calbordermulbd: "1",
        // salarycalcstyle.id: "A"}. A category with no errors gets no entry.
        getErrorNames(errMarkAndInfoMap, errSeqList, MULTI_BIZ_DATA);
        getErrorNames(errMarkAndInfoMap, sumSalaryCalStyleIdAndNameMap.values(), SALARY_CALC_STYLE_ID);
        getErrorNames(errMarkAndInfoMap, sumBizDataIdAndNameMap.values(), ERR_BIZ_DATA);
        return errMarkAndInfoMap;
    }

    // 获取单据不可用和审核的单据
    private void getErrorNames(Map<String, String> errMarkAndInfoMap, Collection<String> errInfos, String errMarkName) {

        // Nothing is added when the error-message map or its comma-separator label is null. That
        // label is used as the delimiter, so the names X and Y become X<label>Y.
        Map<String, String> errMsgMap;
        if ((errMsgMap = PayRollSceneErrorInfo.getErrMsgMap()) != null) {
            String commaLabel;
            if ((commaLabel = errMsgMap.get(COMMA_SEPARATOR)) != null) {
                StringJoiner errSj = new StringJoiner(commaLabel);
                errInfos.forEach(errSj::add);
                // An empty collection leaves the joiner at length zero, and no key is written, so
                // callers see errors only under the marks that actually have them.
                if (errSj.length() > 0) {
                    errMarkAndInfoMap.put(errMarkName, errSj.toString());
                }
            }
        }
    }

    /**
     * 校验特定字段是否均未审核或者不可用
     *
     * @param dataEntity
     * @return
     */
    public List<String> checkFieldsAuditAndEnable(DynamicObject dataEntity) {
        // A mutable copy is needed because the iterator below removes entries. The four reference
        // paths are always checked.
        List<String> fields = new ArrayList<>(Arrays.asList(PERIOD_TYPE_ID, CAL_RULE_ID, CAL_LIST_VIEW_ID, CAL_LIST_RULE_ID));

        // The salary slip view is checked only when payslip issuing is switched on.
        if(dataEntity.getBoolean(LSSUE_PAY_SLIP)){
            fields.add(SALARY_SLIP_VIEW_ID);
        }

        Map<String, String> fieldAndEntityMap = PayRollTaskService.createInstance().getFieldAndEntityMap();
        Iterator<String> iterator = fields.iterator();
        while (iterator.hasNext()) {
            String field = iterator.next();
            long pKId;
            String entityName;
            // A field is kept only when its id is non-zero, a target entity is mapped for it, and
            // that record is not both audited and enabled. An empty reference (id 0) or an
            // unmapped field is removed. The result therefore lists only the fields that point to
            // invalid records.
            if ((pKId = dataEntity.getLong(field)) != 0 && fieldAndEntityMap != null && (entityName = fieldAndEntityMap.get(field)) != null
                    && !PayRollTaskHelper.isCurrEntityAuditedAndEnable(entityName, pKId)) {
                continue;
            }
            iterator.remove();
        }
        return fields;
    }

    /**
     * <p>[共通-主数据的共通控住锁死显示逻辑（组织，核算项编码，国家地区）]</p>
     *
     * @param iFormView
     */
    public void lockCommonFields(IFormView iFormView) {
        // Does nothing for a null view, and locks nothing outside history pages.
        if (iFormView != null) {
            // 查询是否是历史参数显示页面
            boolean isHisPage = BaseDataHisHelper.isHisPage(iFormView);
            if (isHisPage) {
                // 组织
                MainOrgEdit orgEdit = iFormView.getControl("org");
                if (orgEdit != null) {
                    // Each control is disabled only if the form contains it, so forms that lack
                    // the organisation, number or country field are handled without error.
                    orgEdit.setEnable(null, false, 0);
                }
                // 编码
                TextEdit numberEdit = iFormView.getControl("number");
                if (numberEdit != null) {
                    numberEdit.setEnable(null, false, 0);
                }
                // 国家地区
                BasedataEdit basedataEdit = iFormView.getControl(COUNTRY);
                if (basedataEdit != null) {
                    basedataEdit.setEnable(null, false, 0);
                }
            }
        }
    }

    /**
     * 获取核算后操作实体信息
     *
     * @param id
     * @return
     */
    public DynamicObject getSchemeAfterCalObjById(Long id) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_schemeaftercal");
        QFilter filter = new QFilter("id", "=", id);
        String fields = "number,calapprove,costallot,genbizdata,nocountbizdata,nocountsinsur,nocountatt";
        // Only the listed fields are fetched. The first row is returned, or null when no record
        // has this id.
        DynamicObjectCollection schemeAfterCalObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if(SWCListUtils.isEmpty(schemeAfterCalObjs)){
            return null;
        }
        return schemeAfterCalObjs.get(0);
    }

    /**
     * 通过场景Id获取场景中配置的核算后操作实体信息
     *
     * @param sceneId
     * @return
     */
    public DynamicObject getSceneSchemeAfterCalObj(Long sceneId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter filter = new QFilter("id", "=", sceneId);
        // The first step reads only the scene's after-calculation scheme id. A missing scene
        // returns null before the second query runs.
        DynamicObject sceneObj = helper.queryOne(SCHEME_AFTER_CAL_FIELD, new QFilter[]{filter});
        if(sceneObj == null) {
            return null;
        }

        long schemeAfterCalId = sceneObj.getLong(SCHEME_AFTER_CAL_FIELD);
        helper = new SWCDataServiceHelper("hsas_schemeaftercal");
        filter = new QFilter("id", "=", schemeAfterCalId);

        // Unlike getSchemeAfterCalObjById, this field list includes id, so callers of this method
        // can read the scheme's id from the result.
        String fields = "id,number,calapprove,costallot,genbizdata,nocountbizdata,nocountsinsur,nocountatt";
        DynamicObjectCollection schemeAfterCalObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        // A scheme id with no matching record, including a scene with no scheme set, ends with
        // null.
        if(SWCListUtils.isEmpty(schemeAfterCalObjs)){
            return null;
        }
        return schemeAfterCalObjs.get(0);

    }

    /**
     * 通过场景Id获取自动生成业务数据的配置信息
     *
     * @param sceneId 场景Id
     * @return 配置信息
     */
    public DynamicObject getGenBizDataConfBySceneId(Long sceneId) {
        // 1.根据场景Id获取自动生成业务数据的配置
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
        QFilter filter = new QFilter("id", "=", sceneId);
        // The same "genbizdata.id" path serves as the selected field and as the key that reads the
        // value back from the scene row.
        String fields = GEN_BIZ_DATA_KEY +".id";
        DynamicObject sceneObj = helper.queryOne(fields, new QFilter[]{filter});
        if(sceneObj == null) {
            return null;
        }

        long genBizDataConfId = sceneObj.getLong(fields);
        // 2.根据自动生成业务数据的配置Id获取配置信息
        helper = new SWCDataServiceHelper("hsas_genbizdata");
        filter = new QFilter("id", "=", genBizDataConfId);
        fields = "isautogenbsed,basedatetype,month,datetype";
        // The configuration is read as raw fields from hsas_genbizdata. A configuration id with no
        // matching row returns null.
        DynamicObjectCollection genBizDataConfObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if(SWCListUtils.isEmpty(genBizDataConfObjs)) {
            return null;
        }
        return genBizDataConfObjs.get(0);
    }

    /**
     * 通过核算任务Id获取自动生成业务数据的配置信息
     *
     * @param taskId 核算任务Id
     * @return 配置信息
     */
    public DynamicObject getGenBizDataConfByTaskId(Long taskId) {
        // 1.根据核算任务Id获取薪资核算场景版本Id
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject taskObj = helper.queryOne(PAY_ROLL_SCENE_VERSION +".id", new QFilter[]{filter});
        if(taskObj == null) {
            return null;
        }
        // The task's payrollscenev.id value is passed straight on as the id to look up in
        // hsas_payrollscene.
        Long sceneId = taskObj.getLong(PAY_ROLL_SCENE_VERSION +".id");

        // The result is null if the task, the scene or its configuration is missing.
        return this.getGenBizDataConfBySceneId(sceneId);
    }

    /**
     * 通过核算任务Id获取核算后操作
     *
     * @param taskId 核算任务Id
     * @return 核算后操作实体信息
     */
    public DynamicObject getAfterCalObjByTask(Long taskId) {
        // 1.根据核算任务Id获取薪资核算场景版本Id
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject taskObj = helper.queryOne(PAY_ROLL_SCENE_VERSION +".id", new QFilter[]{filter});
        if(taskObj == null) {
            return null;
        }
        Long sceneId = taskObj.getLong(PAY_ROLL_SCENE_VERSION +".id");
        // Follows the same task-to-scene path as getGenBizDataConfByTaskId, but then resolves the
        // after-calculation scheme. Null at any step is returned.
        return this.getSceneSchemeAfterCalObj(sceneId);
    }


    /**
     * 通过核算任务Id获取核算任务业务日期信息
     * @param taskId
     * @return
     */
    public DynamicObject getTaskDateInfo(Long taskId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        // Returns only startdate, enddate and paydate. When no task has this id, callers should
        // expect null, as the other queryOne lookups here do.
        return helper.queryOne("startdate,enddate,paydate", new QFilter[]{filter});
    }
}
