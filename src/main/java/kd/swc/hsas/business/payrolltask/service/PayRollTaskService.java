/*
 * Builds, checks and saves payroll calculation tasks (hsas_calpayrolltask), and keeps the task
 * form's dependent fields in step. The form methods copy a chosen period's dates into the model,
 * pick the calculation-rule version and narrow the F7 pickers. addPayrollTask fills a new task
 * from a source object, numbers it, runs checkFieldsBeforeSaveDataAndGetErrMap and saves it in its
 * own transaction. The save check runs in a fixed order: referenced base data, calculation-list
 * view, period, list-rule version, rule version, then the attendance range. It stops at the first
 * failure and reports a mark plus a field key, which the error-message maps use as lookup keys.
 * Instances hold no state; all shared state lives in the database, the form view and its page
 * cache, or the application cache written by checkResultCoverChanged.
 */
package kd.swc.hsas.business.payrolltask.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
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
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.StyleCss;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsas.business.calstep.CalStepHelper;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.constants.CalPayrollTaskConstants;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 提供实体的一些共用方法
 */
public class PayRollTaskService {

    /**
     * The order of these fields sets the order of the name parts in getCalPayRollTaskDefaultName,
     * so the default name always reads group-scene-period.
     */
    private static final String[] PAYROLL_TASK_NAME_PART_ARR =
        new String[] {"payrollgroup", "payrollscene", "period"};

    /**
     * Shared by all instances; it logs the filters and version data used by the F7 filter and the
     * rule-version checks.
     */
    private static final Log logger = LogFactory.getLog(PayRollTaskService.class);

    /**
     * Private, so instances come only from createInstance; each call gives a new object with no
     * fields, so instances can be shared or thrown away freely.
     */
    private PayRollTaskService() {
    }

    /**
     * 创建实例
     * 
     * @return
     */
    @SdkDeprecated
    public static PayRollTaskService createInstance() {
        // Returns a new instance every time and caches nothing, because all the methods work only
        // on their arguments, the database or the form view.
        return new PayRollTaskService();
    }

    /**
     * 获取根据【薪资核算组和生效时间】匹配版本
     * 
     * @param payRollGrpId
     * @param selectedDate
     * @return
     */
    @SdkDeprecated
    public ListShowParameter getPayRollGroupEntityInfoShowParameter(long payRollGrpId, Date selectedDate) {
        // Looks up the payroll-group version that is in force on selectedDate; the list below is
        // limited to that single version id.
        Long payRollGrpVid = PayRollTaskHelper.queryCurrentTimePayRollGrpVId(payRollGrpId, selectedDate);
        // Opens hsas_payrollgrpschis as a list form, not as a single-select form, in a fixed
        // 700x580 inline window.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_payrollgrpschis", false);
        StyleCss css = new StyleCss();
        css.setWidth("700px");
        css.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        // The filter goes straight into the list's QFilter list, so every row shown belongs to the
        // matched group version.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("payrollgroupv", "in", payRollGrpVid));
        // The original group id travels as a custom parameter, so the opened list's plugin can
        // read which group the rows belong to.
        showParameter.setCustomParam("payRollGrpId", payRollGrpId);
        showParameter.setHasRight(true);
        return showParameter;
    }

    /**
     * 判断计算规则版本中是否存在发放项目
     * 
     * @param calRuleVObj
     * @return
     */
    public boolean verifyHasPayoutItem(DynamicObject calRuleVObj) {
        // A null version gives false, and so does a version whose entry list has no payout item.
        if (calRuleVObj != null) {
            // Scans the entries in order and returns at the first entry with ispayoutitem set, so
            // the entries after it are never read.
            DynamicObjectCollection calRuleVEnt = calRuleVObj.getDynamicObjectCollection("calruleitementry");
            for (DynamicObject ent : calRuleVEnt) {
                boolean isPayOutItem = ent.getBoolean("ispayoutitem");
                if (isPayOutItem) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 校验期间类型是否可用，可用时返回其下属期间的ID列表，禁用时返回提示信息
     * 
     * @param periodTypeDyObj
     * @return
     */
    public Object checkPeriodTypeAndGetPeriodPkIdList(DynamicObject periodTypeDyObj) {
        // Three possible return types: null when there is no period type, a String message when it
        // is disabled, and a List<Long> of period ids otherwise;
        // checkPeriodTypeInfoAndSetFilterForPeriod branches on that type.
        if (SWCObjectUtils.isEmpty(periodTypeDyObj)) {
            return null;
        }
        // The enable flag is read as a string, and only the exact value "0" counts as disabled;
        // any other value, empty included, goes on to collect the periods.
        if ("0".equals(periodTypeDyObj.getString("enable"))) {
            String format =
                ResManager.loadKDString("“期间类型”：%s被禁用，无法使用期间数据。", "PayRollTaskService_0", "swc-hsas-business", new Object[0]);
            // Locale.ROOT keeps the formatting independent of the server locale; %s takes the
            // period type's name.
            return String.format(Locale.ROOT, format, periodTypeDyObj.getString("name"));
        }
        // 收集期间ID
        DynamicObjectCollection periodInfos = periodTypeDyObj.getDynamicObjectCollection("entryentity");
        // The list is sized to the entry count; an empty entry collection gives an empty list, not
        // null, so the caller still applies a filter.
        List<Long> periodInfoIds = Lists.newArrayListWithExpectedSize(periodInfos.size());
        for (DynamicObject periodInfo : periodInfos) {
            // Each entry's primary key is cast to Long, so the period entries must use Long keys.
            periodInfoIds.add((Long)periodInfo.getPkValue());
        }
        // The id list is the result the caller turns into an "id in" filter on the period F7.
        return periodInfoIds;
    }

    /**
     * 校验核算名单规则在薪资结束日期前是否存在可用版本
     * 
     * @param calListRuleID
     * @param endDate
     * @return
     */
    @SdkDeprecated
    public String checkCalListRuleV(Long calListRuleID, Date endDate) {
        // A count of zero means no usable list-rule version on or before endDate; any positive
        // count returns null, which callers read as no problem.
        if (PayRollTaskHelper.queryCalListRuleVCount(calListRuleID, endDate) == 0) {
            return ResManager.loadKDString(
                "该薪资核算场景上的核算名单规则无可用版本，请重新选择薪资核算场景或联系管理员进行修改。", "PayRollTaskService_1", "swc-hsas-business", new Object[0]);
        }
        return null;
    }

    /**
     * 设置期间类型对应的期间数据
     * 
     * @param currView
     * @param periodInfo
     * @param calRuleId
     */
    public void setDateAboutPeriodAndCalRuleV(IFormView currView, DynamicObject periodInfo, long calRuleId) {
        // Pairs of form field key and period field key, in that order; the loop copies each date
        // from the period into the form model.
        String[][] dateKeyValueArr =
            {{"payrollyearshow", "periodyear"}, {"payrolldate", "perioddate"}, {"STARTDATE", "startdate"},
                {"ENDDATE", "enddate"}, {"exratedate", "ratedate"}, {"paydate", "paydate"}};
        // Names the two columns of each pair so that the loop body reads as target and source.
        int currIndex = 0;
        int valueIndex = 1;// 需要设置的值在期间F7中的索引
        IDataModel dataModel = currView.getModel();
        // The six dates are written before anything else because the calls below read endDate and
        // perioddate from the same period.
        for (int i = 0; i < dateKeyValueArr.length; i++) {
            dataModel.setValue(dateKeyValueArr[i][currIndex], periodInfo.getDate(dateKeyValueArr[i][valueIndex]));
        }
        // The period's end date drives the rule-version lookup, its F7 filter and the
        // group-version warning, so all three use the same cutoff.
        Date endDate = periodInfo.getDate("enddate");
        // 设置薪资年份、薪资月份
        setPayrollYearAndMonth(dataModel, periodInfo.getDate("perioddate"));
        // Sets the rule-version value before the F7 filter is narrowed, so the chosen value and
        // the later picker list use the same endDate.
        setCalRuleV(currView, calRuleId, endDate);
        setCalRuleVF7Filter(currView, calRuleId, endDate);
        // Runs last and only warns; it reads payrollgroupv from the model, so the group version
        // must already be set on the form.
        verifyPayrollGrpV(currView, endDate);
    }

    /**
     * 设置薪资年份、薪资月份
     * 
     * @param dataModel
     * @param payRollDate
     */
    private void setPayrollYearAndMonth(IDataModel dataModel, Date payRollDate) {
        // A null payroll date clears both year and month with empty strings, so no old values are
        // left behind when the period is cleared.
        if (payRollDate != null) {
            // Year and month come from the shared date helpers; month is treated as 1-based, which
            // is why month - 1 is passed to Calendar.
            int year = SWCDateTimeUtils.getYear(payRollDate);
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            dataModel.setValue("payrollyear", year);
            Calendar calendar = Calendar.getInstance();
            // The calendar built here is never written back to the model; only year and month are
            // stored.
            calendar.set(year, month - 1, 1);
            dataModel.setValue("payrollmonth", month);
        } else {
            dataModel.setValue("payrollyear", "");
            dataModel.setValue("payrollmonth", "");
        }
    }

    /**
     * 设置计算规则版本信息
     * 
     * @param currView
     * @param calRuleId
     * @param endDate
     */
    public void setCalRuleV(IFormView currView, long calRuleId, Date endDate) {
        // 设置计算规则版本信息
        IDataModel model = currView.getModel();
        // A zero rule id means no rule is selected: the version field is locked and cleared so
        // that no old version stays on the form.
        if (calRuleId == 0L) {
            // 计算规则版本信息不可用
            currView.setEnable(Boolean.FALSE, "calrulev");
            model.setValue("calrulev", null);
        } else {
            // 计算规则版本信息可用，计算该计算规则有效版本信息（根据薪资核算结束时间）
            DynamicObject[] calRuleVersionArr = PayrollTaskHelper.queryCalRuleVersionArr(calRuleId, endDate);
            // Takes the first version returned by the helper for the cutoff date; a null or empty
            // result leads to the error branch.
            if (calRuleVersionArr != null && calRuleVersionArr.length > 0) {
                // 设置计算规则版本
                currView.getModel().setValue("calrulev", calRuleVersionArr[0].getLong("id"));
            } else {
                // 请先维护计算规则的版本信息
                model.setValue("calrulev", null);
                // The page-cache flag records that no version was found; this method sets it only
                // in this branch and never clears it.
                currView.getPageCache().put("isCalRuleVF7Null", "true");
                currView.showTipNotification(ResManager.loadKDString("计算规则在薪资结束日期前不存在已生效的数据版本，请新增计算规则版本信息或更改期间。",
                    "PayRollTaskService_2", "swc-hsas-business", new Object[0]));
            }
            // The field is unlocked in both cases, so the user can pick a version by hand even
            // when none was found automatically.
            currView.setEnable(Boolean.TRUE, "calrulev");// 设置此控件为可用
        }
    }

    /**
     * 设置计算规则版本F7过滤【根据薪资核算组对应的计算规则和薪资核算结束时间】
     * 
     * @param currView
     * @param calRuleId
     * @param endDate
     */
    public void setCalRuleVF7Filter(IFormView currView, long calRuleId, Date endDate) {
        // Cast to BasedataEdit, so "calrulev" must be a base-data field on the form for setQFilter
        // to work.
        BasedataEdit calRuleVF7 = (BasedataEdit)currView.getControl("calrulev");
        // When calRuleId is 0 the picker keeps whatever filter it already had; only a real rule id
        // replaces it.
        if (calRuleId != 0L) {
            logger.info("PayRollTaskService.setCalRuleVF7Filter,calRuleId = {}", calRuleId);
            // Starts from the valid history data statuses, then limits to versions of this rule
            // (boid) and to the history-version filter added by BaseDataHisHelper.
            QFilter qFilter = new QFilter("datastatus", "in", SWCHisBaseConstants.getValidStatus());
            qFilter.and(new QFilter("boid", "=", calRuleId));
            BaseDataHisHelper.addHisVerFilter(qFilter);
            // Without an end date there is no effective-date cap; with one, only versions whose
            // bsed is on or before endDate can be picked.
            if (null != endDate) {
                qFilter.and(new QFilter("bsed", "<=", endDate));
            }
            // Replaces the picker's whole filter rather than adding to it, so calling this twice
            // with different rules leaves only the last rule's versions.
            calRuleVF7.setQFilter(qFilter);
            logger.info("PayRollTaskService.setCalRuleVF7Filter,qFilter = {}", qFilter);
        }
    }

    /**
     * 
     * 校验薪资核算组版本
     * 
     * @param currView
     * @param endDate
     */
    @SdkDeprecated
    public void verifyPayrollGrpV(IFormView currView, Date endDate) {
        // Reads the group version from the data entity, not from the method's arguments, so it
        // sees whatever value the form holds at call time.
        IDataModel dataModel = currView.getModel();
        DynamicObject dataEntity = (DynamicObject)dataModel.getDataEntity();
        DynamicObject payrollGrpV = dataEntity.getDynamicObject("payrollgroupv");
        // An empty group version, an empty end date or an empty effective date all return with no
        // message.
        if (SWCObjectUtils.isEmpty(payrollGrpV)) {
            return;
        }
        // bsed is the group version's effective date, compared against the period's end date
        // below.
        Date bsed = payrollGrpV.getDate("bsed"); // 薪资组版本对应的生效日期
        if (endDate == null || bsed == null) {
            return;
        }
        // The end date is moved to 23:59:59 and then passed through getDateWithoutMinTs before the
        // compare, so the time part of the period end does not decide the outcome on its own.
        endDate = HandleProrationHelper.replaceDateTime(endDate, "23:59:59");
        // 薪资结束日期
        endDate = SWCDateTimeUtils.getDateWithoutMinTs(endDate);
        // Strictly after, so a version that takes effect within the end date as adjusted above
        // raises no tip; the tip only warns and does not block saving.
        if (bsed.after(endDate)) {
            currView.showTipNotification(
                ResManager.loadKDString("所选薪资核算组版本在薪资起止日期范围内无效，可能会出现错误数据，建议重新维护薪资核算组版本或选择其他期间。",
                    "PayRollTaskService_3", "swc-hsas-business", new Object[0]));
        }
    }

    /**
     * 根据薪资核算组ID，检查该条数据在新增前是否可用，不可用时返回错误信息列表，可用时返回校验数据
     * 
     * @param pkId
     * @return
     */
    @SdkDeprecated
    public static Object checkAndGetPayRollGroupInfo(Long pkId) {
        // Four kinds of result: null for a null id or an empty lookup, a List<String> of messages
        // when something is missing, or the lookup map itself when all checks pass.
        if (pkId != null) {
            // The helper returns ids keyed by field name, plus calListViewLocation, which says
            // whether the list view came from the group's scene entry or from the scene.
            Map<String, Long> resultMap = PayRollTaskHelper.querySceneAndGroupDetailInfoMap(pkId);
            if (resultMap.isEmpty()) {
                return null;
            }
            List<String> errMsgList = new ArrayList<>(2);
            String errMsg = null;
            // Checks are not chained: every missing scene, list view and list rule adds its own
            // message, so the list can hold up to three entries.
            if (resultMap.get("payrollscene") == null) {
                errMsgList.add(getFieldErrMsgWhenSaveMap(false).get("payrollscene.id"));
            }
            if (resultMap.get("callistviewv") == null) {
                // The message depends on where the list view was looked up, so the user is sent to
                // the group entry or to the scene.
                if (CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.equals(resultMap.get("calListViewLocation"))) {
                    errMsg = ResManager.loadKDString("该薪资核算组的薪资核算场景分录上核算名单显示方案不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                        "PayRollTaskService_4", "swc-hsas-business", new Object[0]);
                } else {
                    errMsg = ResManager.loadKDString("该薪资核算场景上的核算名单显示方案不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                        "PayRollTaskService_5", "swc-hsas-business", new Object[0]);
                }
                errMsgList.add(errMsg);
            }
            if (resultMap.get("callistrule") == null) {
                errMsg =
                    ResManager.loadKDString("该薪资核算场景上的核算名单规则不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                        "PayRollTaskService_11", "swc-hsas-business", new Object[0]);
                errMsgList.add(errMsg);
            }
            // Any message means failure; the map is returned only when all three references exist.
            if (!errMsgList.isEmpty()) {
                return errMsgList;
            }
            // 不返回多余键值对
            resultMap.remove("callistrule");
            // These two keys are only needed for the checks above, so callers get back just the
            // ids they can use.
            resultMap.remove("calListViewLocation");
            return resultMap;
        }
        return null;
    }

    /**
     * 从DynamicObject数据对象中，根据指定字段获取主键ID
     *
     * @param dyObj DynamicObject数据对象
     * @return 主键ID或null
     */
    public Long getDyObjFieldId(DynamicObject dyObj, String proName) {
        // Reads proName + ".id"; a missing reference yields 0 there, and this method turns 0 into
        // null, so callers test only for null.
        if (dyObj != null) {
            // Example: proName "period" on an object whose period has id 123 gives 123; with no
            // period set, getLong returns 0 and the method returns null.
            Long pkId = dyObj.getLong(proName + ".id");
            if (pkId != 0L) {
                return pkId;
            }
        }
        return null;
    }

    /**
     * 从DynamicObject数据对象中非FK字段获取主键ID
     * 
     * @param dyObj DynamicObject数据对象
     * @return 主键ID或null
     */
    @SdkDeprecated
    public Long getFieldPkId(DynamicObject dyObj) {
        // The same 0-to-null rule as getDyObjFieldId, but on the object's own id field rather than
        // on a reference.
        if (dyObj != null) {
            Long pkId = dyObj.getLong("id");
            if (pkId != 0L) {
                return pkId;
            }
        }
        return null;
    }

    /**
     * 由Long或Integer类型入参，返回Long类型的pkID
     * 
     * @param pkId 主键ID
     * @return 主键ID或null
     */
    public Long getPkId(Object pkId) {
        // Only Long and Integer are accepted; any other type, a String key for example, gives
        // null, just like null or zero does.
        Long currPkId = null;
        if (pkId == null) {
            return null;
        }
        // The assignment inside the condition stores the value and tests it for zero at once;
        // Integer 5 becomes 5L, and Integer 0 falls through to null.
        if (pkId instanceof Long && (currPkId = ((Long)pkId)) != 0L) {
            return currPkId;
        } else if (pkId instanceof Integer && (currPkId = ((Integer)pkId).longValue()) != 0L) {
            return currPkId;
        }
        return null;
    }

    /**
     * 检查任务是否可修改
     * 
     * @param taskPkId 任务PKID
     * @param pagetaskStatus 页面上的任务状态
     * @return 错误信息
     */
    public String checkAllowModified(Long taskPkId, String pagetaskStatus) {
        // The status is read fresh from the database and compared with the status the page loaded
        // with.
        String taskStatus = PayRollTaskHelper.queryTaskStatusByTaskId(taskPkId);
        // A null status means no stored task was found, for example one not saved yet, so there is
        // nothing to compare and edits are allowed.
        if (taskStatus == null) {
            return null;
        }
        // Any difference means the task changed since the page opened; the message asks the user
        // to reopen the page instead of saving over it.
        if (!SWCStringUtils.equals(pagetaskStatus, taskStatus)) {
            return ResManager.loadKDString("当前薪资核算任务已进行过核算名单操作，请退出当前页面后重新进入。", "PayRollTaskService_6",
                "swc-hsas-business", new Object[0]);
        }
        return null;
    }

    /**
     * 校验期间类型，可用时为期间F7设置过滤
     * 
     * @param plugIn 表单插件
     * @param periodTypeId 期间类型ID
     * @return 期间F7过滤设置成功时返回false，否则返回true
     */
    @SdkDeprecated
    public boolean checkPeriodTypeInfoAndSetFilterForPeriod(AbstractFormPlugin plugIn, Long periodTypeId) {
        // The period type is loaded by id, then checked by checkPeriodTypeAndGetPeriodPkIdList,
        // whose return type decides the branch below.
        DynamicObject periodTypeInfo = PayRollTaskHelper.queryPeriodTypeInfo(periodTypeId);
        Object result = checkPeriodTypeAndGetPeriodPkIdList(periodTypeInfo);
        // The boolean is inverted: true means the filter was not set (no period type, disabled
        // type, or an unexpected result), and false means success.
        if (result == null) {
            return true;
        }
        if (result instanceof String) {
            // A disabled period type shows the message built by
            // checkPeriodTypeAndGetPeriodPkIdList as an error and leaves the period F7 filter as
            // it was.
            plugIn.getView().showErrorNotification((String)result);
            return true;
        }
        if (result instanceof List) {
            // Only the periods of this period type can be picked; an empty id list gives an "in"
            // filter with no ids.
            QFilter qFilter = new QFilter("id", "in", result);
            BasedataEdit periodEditF7 = (BasedataEdit)plugIn.getControl("period");
            periodEditF7.setQFilter(qFilter);
            return false;
        }
        return true;
    }

    /**
     * 根据当前记录的，各个字段的值获取 核算次数
     * 
     * @return
     */
    public String getCalCount(DynamicObject dataEntity) {
        // Passing null for the task type counts tasks of every type that share the same group,
        // scene and period.
        QFilter filter = getGrpSceneAndPeriodFilter(dataEntity, null);
        if (filter != null) {
            // The helper returns the current highest count for matching tasks; disused and hidden
            // tasks are left out by the filter.
            int maxCount = PayRollTaskHelper.queryTotalCalCount(filter);
            // The next count is the maximum plus one, returned as a string: a maximum of 2 gives
            // "3".
            return maxCount + 1 + "";
        }
        return null;
    }

    /**
     * 本方法,获取【薪资核算组】、【薪资核算场景】、【期间】相同的【薪资核算任务】内部过滤方法
     * 
     * @param taskType 任务类型，当任务类型为null 不使用 【任务类型】过滤
     * @return
     */
    private QFilter getGrpSceneAndPeriodFilter(DynamicObject dataEntity, String taskType) {
        // The ids start at 0 and are only assigned through the short-circuit conditions below, so
        // a zero group stops the check before scene and period are read.
        long payRollGroupId = 0L;
        long payRollSceneId = 0L;
        long payPeriodId = 0L;
        // All three of group, scene and period must be non-zero; if any is zero there is no filter
        // and the method returns null.
        if ((payRollGroupId = dataEntity.getLong("payrollgroup.id")) != 0
            && (payRollSceneId = dataEntity.getLong("payrollscene.id")) != 0
            && (payPeriodId = dataEntity.getLong("period.id")) != 0) {
            // Delegates to the static overload, so the entity-based and the id-based callers
            // always build the same filter.
            return getGrpSceneAndPeriodFilter(payRollGroupId, payRollSceneId, payPeriodId, taskType);
        }
        return null;
    }

    /**
     * 本方法,获取【薪资核算组】、【薪资核算场景】、【期间】相同的【薪资核算任务】内部过滤方法
     * 
     * @param taskType 任务类型，当任务类型为null 不使用 【任务类型】过滤
     * @return
     */
    public static QFilter getGrpSceneAndPeriodFilter(long payRollGroupId, long payRollSceneId, long payPeriodId,
        String taskType) {
        // Group, scene and period must all be equal; the same ids always give the same filter.
        QFilter filter = new QFilter("payrollgroup", "=", payRollGroupId);
        filter.and("payrollscene", "=", payRollSceneId);
        filter.and(new QFilter("period", "=", payPeriodId));
        // A null taskType matches all task types; any other value, even an empty string, adds an
        // equality condition.
        if (taskType != null) {
            filter.and("tasktype", "=", taskType);
        }
        // Disused tasks never count as existing tasks; hidden tasks are left out by the next
        // condition.
        filter.and("taskstatus", "!=", CalPayrollTaskStateEnum.DISUSED.getCode());
        // 不取隐藏任务
        filter.and("hide", "=", Boolean.FALSE);
        // Every condition was added with and, so a task must meet all of them to match.
        return filter;
    }

    /**
     * 使用当前期间段数据，添加到薪资核算任务
     * 
     * @param srcTaskInfoDyObj 需要新增的薪资核算任务信息
     * @return
     */
    @SdkDeprecated
    public Map<String, String> addPayrollTask(DynamicObject srcTaskInfoDyObj) {
        // The helper saves the new task; the entity type supplies a blank instance that
        // fillCalTaskDy then fills.
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        // The new object starts with no values; every field the save and the checks need is set
        // below.
        DynamicObject calTask = (DynamicObject)type.createInstance();

        // 设置核算任务各个字段的值
        fillCalTaskDy(srcTaskInfoDyObj, calTask);

        // 填充核算次数
        String calCount = getCalCount(srcTaskInfoDyObj);
        // getCalCount returns null when group, scene or period is missing; the task then falls
        // back to count "1".
        if (calCount == null) {
            calCount = "1";
        }
        // The count is stored as a string, matching what getCalCount returns.
        calTask.set("calcount", calCount);

        // 填充编号
        String number = CodeRuleHelper.getNumber(calTask, null);
        // The code rule runs after the other fields are filled, so a number rule built from field
        // values sees them set.
        calTask.set("number", number);

        // 填充主键ID
        long payrollTaskId = DB.genLongId("hsas_calpayrolltask");
        // One generated id is used both as masterid and as id, so the new task is its own master
        // record.
        calTask.set("masterid", payrollTaskId);
        calTask.set("id", payrollTaskId);

        // 顺延信息
        calTask.set("isenableretro", srcTaskInfoDyObj.getBoolean("isenableretro"));
        // The retro settings come straight from the source object, with no check.
        calTask.set("retrodate", srcTaskInfoDyObj.getDate("retrodate"));
        calTask.set("retrotasktype", srcTaskInfoDyObj.getString("retrotasktype"));

        // 保存前数据校验
        List<String> orderFieldList =
            Arrays.asList("payrollgroup.id", "payrollscene.id", "calrule.id", "periodtype.id", "callistrule.id");
        // The field order matters: checkFieldValid returns the index of the first failure, and
        // index 0 (the group) gets its own error mark.
        Map<String, String> resultMap = checkFieldsBeforeSaveDataAndGetErrMap(calTask, orderFieldList);
        // 校验通过后保存
        if (resultMap.isEmpty()) {
            // Step configuration is written onto the task from the group version and scene before
            // the save, so it is stored together with the task.
            long groupVid = calTask.getLong("payrollgroupv.id");
            long sceneId = calTask.getLong("payrollscene.id");
            CalStepHelper.setCalStepCfg(calTask, groupVid, sceneId);
            // The save runs in a new transaction, which commits or rolls back apart from any
            // transaction the caller has open.
            TXHandle txHandle = TX.requiresNew();
            // Only the save is inside the transaction; the number and the id were taken before it
            // started.
            try {
                calTaskHelper.saveOne(calTask);
            } catch (Exception e) {
                // Marking rollback before the rethrow stops a partial save from committing when
                // close() ends the handle.
                txHandle.markRollback();
                logger.error("PayRollTaskService.addPayrollTask error: ", e);
                throw new KDBizException(e, new ErrorCode("", e.toString()));
            } finally {
                // The handle is closed on every path, success or failure, which ends the new
                // transaction.
                txHandle.close();
            }
            // On success the validation map, empty until now, is reused to carry the saved task's
            // name and id back to the caller.
            resultMap.put("name", calTask.getString("name"));
            resultMap.put("id", payrollTaskId + "");
            return resultMap;
        }
        return resultMap;
    }

    /**
     * 填写核算任务信息
     * 
     * @param srcTaskInfoDyObj 源核算任务信息
     * @param calTask 新增的核算任务信息
     */
    private void fillCalTaskDy(DynamicObject srcTaskInfoDyObj, DynamicObject calTask) {
        // Counters and flags for a new task start at fixed values: no short name, zero persons,
        // handlestate "0" and viewdetailfield "0".
        calTask.set("name", srcTaskInfoDyObj.getString("name"));
        calTask.set("simplename", "");
        calTask.set("calpersoncount", 0);
        calTask.set("handlestate", "0");
        calTask.set("viewdetailfield", "0");
        // 任务类型
        String tasktype = srcTaskInfoDyObj.getString("tasktype");
        // The task type also decides islimitadd below, so it is read once and reused.
        calTask.set("tasktype", tasktype);
        // 薪资核算组
        DynamicObject payrollGroupInfo = srcTaskInfoDyObj.getDynamicObject("payrollgroup");
        DynamicObject payrollGroupVInfo = srcTaskInfoDyObj.getDynamicObject("payrollgroupv");
        calTask.set("payrollgroup", payrollGroupInfo);
        // The country comes from the group version, not from the group, so it follows the chosen
        // version.
        calTask.set("country", payrollGroupVInfo.getLong("country.id"));
        // 薪资核算场景
        DynamicObject payrollSceneInfo = srcTaskInfoDyObj.getDynamicObject("payrollscene");
        DynamicObject payrollSceneVInfo = srcTaskInfoDyObj.getDynamicObject("payrollscenev");
        calTask.set("payrollscene", payrollSceneInfo);
        // 任务类型为1时取薪资核算场景上的islimitadd，否则为false
        calTask.set("islimitadd", Boolean.FALSE);
        // islimitadd starts as false and is taken from the scene only when the task type is
        // exactly "1".
        if (SWCStringUtils.equals(tasktype, "1")) {
            calTask.set("islimitadd", payrollSceneInfo.get("islimitadd"));
        }
        // Both the scene and its version are kept on the task; later checks read calrule,
        // periodtype and callistrule from the version.
        calTask.set("payrollscenev", payrollSceneVInfo);
        calTask.set("callistviewv", srcTaskInfoDyObj.getDynamicObject("callistviewv"));
        // 期间信息
        DynamicObject periodInfo = srcTaskInfoDyObj.getDynamicObject("period");
        // The period supplies the calculation frequency and all the payroll dates set below.
        calTask.set("period", periodInfo);
        // 自动新增人员
        calTask.set("isautoaddperson", srcTaskInfoDyObj.getBoolean("isautoaddperson"));
        // 跟踪人
        copyMulBaseDataField(srcTaskInfoDyObj, calTask, "tracker");
        // 描述
        calTask.set("description", srcTaskInfoDyObj.getString("description"));
        // 计算规则、计算规则版本、期间类型、计算频率、薪资起止日期、汇率日期、发薪日期、薪资日期、薪资年份、薪资月份
        calTask.set("calrule", payrollSceneVInfo.getDynamicObject("calrule"));
        // The rule comes from the scene version, but the rule version comes from the source
        // object, so the two are taken from different places.
        calTask.set("calrulev", srcTaskInfoDyObj.getDynamicObject("calrulev"));
        // The period type from the scene version is also passed to getAttDateRange when attendance
        // is enabled.
        DynamicObject periodTypeInfo = payrollSceneVInfo.getDynamicObject("periodtype");
        calTask.set("periodtype", periodTypeInfo);
        // The frequency is stored as an id read from the period's periodcalfrequency reference.
        calTask.set("calfrequency", periodInfo.getLong("periodcalfrequency.id"));
        calTask.set("STARTDATE", periodInfo.getDate("startdate"));
        calTask.set("ENDDATE", periodInfo.getDate("enddate"));
        calTask.set("exratedate", periodInfo.getDate("ratedate"));
        calTask.set("paydate", periodInfo.getDate("paydate"));

        // With no period date, payrollyear, payrollmonth, payrolldate and payrollyearshow stay
        // unset on the new task.
        Date payRollDate = periodInfo.getDate("perioddate");
        if (payRollDate != null) {
            // Year and month are split from the period date; month is treated as 1-based, hence
            // month - 1 for Calendar.
            int payrollYear = SWCDateTimeUtils.getYear(payRollDate);
            int month = SWCDateTimeUtils.getMonth(payRollDate);
            calTask.set("payrollyear", payrollYear);
            // Calendar.getInstance starts at the current moment, and set(year, month, day) keeps
            // that time of day, so payrollyearshow carries the current clock time.
            Calendar calendar = Calendar.getInstance();
            // Example: a period date in month 3 of a year gives payrollmonth 3 and a
            // payrollyearshow on day 1 of month 3 of that year.
            calendar.set(payrollYear, month - 1, 1);
            calTask.set("payrollmonth", month);
            calTask.set("payrolldate", payRollDate);
            // A zero year leaves payrollyearshow unset; setting YEAR again here writes the same
            // year the calendar already holds.
            if (payrollYear != 0) {
                calendar.set(Calendar.YEAR, payrollYear);
                calTask.set("payrollyearshow", calendar.getTime());
            }
        }
        // 薪资核算组版本
        calTask.set("payrollgroupv", payrollGroupVInfo);
        // The organisation comes from the group version; setOrgAuthorFilter later filters tasks by
        // this org field.
        calTask.set("org", payrollGroupVInfo.getDynamicObject("org"));
        calTask.set("aftercal", payrollSceneVInfo.getString("aftercal"));
        calTask.set("tasknewmethod", "1");
        calTask.set("tasknewtplhis", null);
        // 任务状态、创建日期、创建人、修改时间、修改人、数据状态、禁用人、禁用日期、有效、序号
        calTask.set("taskstatus", CalPayrollTaskStateEnum.CREATE.getCode());
        // Audit fields describe a new record: creator is the current user, and the modifier,
        // disabler and their dates are empty.
        calTask.set("createtime", new Date());
        calTask.set("creator", RequestContext.get().getCurrUserId());
        calTask.set("modifytime", null);
        calTask.set("modifier", 0L);
        calTask.set("status", "A");
        calTask.set("disabler", 0L);
        calTask.set("disabledate", null);
        calTask.set("enable", "1");
        calTask.set("index", 0);
        calTask.set("issyspreset", "0");

        // 设置考勤日期范围
        if (payrollSceneVInfo.getBoolean("isenableatt")) {
            // Only scenes with attendance enabled get attendance dates; a missing target period
            // leaves them null, and verifyAttDateRange then reports it.
            DynamicObject calPeriodObj = getAttDateRange(payrollSceneVInfo, periodInfo, periodTypeInfo);
            // The target period's STARTDATE and ENDDATE become the task's attendance range.
            if (!SWCObjectUtils.isEmpty(calPeriodObj)) {
                calTask.set("ATTSTARTDATE", calPeriodObj.getDate("STARTDATE"));
                calTask.set("ATTENDDATE", calPeriodObj.getDate("ENDDATE"));
            }
        }

        // 是否做折算 打标记
        calTask.set("ishandleproration",
            PayRollTaskHelper.getProrationCalValue(payrollGroupVInfo.getLong("id"), payrollSceneInfo.getLong("id")));
    }

    /**
     * 根据匹配考勤期间类型及场景期间算得考勤及日期
     * 
     * @param payrollSceneInfo
     * @param calTaskPeriod
     * @param calTaskPeriodType
     * @return
     */
    public DynamicObject getAttDateRange(DynamicObject payrollSceneInfo, DynamicObject calTaskPeriod,
        DynamicObject calTaskPeriodType) {
        // Stays null when either input is empty, when the current period is not in the list, or
        // when the offset goes before the first period.
        DynamicObject targetCalPeriod = null;
        // Both the task's period and its period type must be present; otherwise no query runs and
        // null is returned.
        if (!SWCObjectUtils.isEmpty(calTaskPeriod) && !SWCObjectUtils.isEmpty(calTaskPeriodType)) {
            Long calTaskPeriodId = calTaskPeriod.getLong("id");
            Long calTaskPeriodTypeId = calTaskPeriodType.getLong("id");
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiod");
            // Loads every period of the period type sorted by start date, so list positions follow
            // time and index - 1 is the period just before.
            DynamicObjectCollection calPeriods = helper.queryOriginalCollection("id,periodtypeid,startdate,enddate",
                new QFilter[] {new QFilter("periodtypeid", "=", calTaskPeriodTypeId)}, "startdate asc");
            // matchattperiod "0" keeps the current period, "1" steps back one, and any other value
            // steps back two.
            String matchAttPeriod = payrollSceneInfo.getString("matchattperiod");
            int index = 0;
            // Walks the list until the current period's id is found; the index counts only the
            // periods skipped before the match.
            while (index < calPeriods.size()) {
                DynamicObject calPeriod = calPeriods.get(index);
                // Ids are compared as longs, so the boxed Long is unboxed before the compare.
                if (calPeriod.getLong("id") != calTaskPeriodId.longValue()) {
                    index++;
                    continue;
                }
                if ("0".equals(matchAttPeriod)) {
                    targetCalPeriod = calPeriod;
                } else {
                    int targetIndex;
                    // Example: the current period at index 3 with "1" gives index 2, and with any
                    // value other than "0" or "1" gives index 1.
                    if ("1".equals(matchAttPeriod)) {
                        targetIndex = index - 1;
                    } else {
                        targetIndex = index - 2;
                    }
                    // A negative target, for example the first period with "1", leaves the result
                    // null instead of reading out of range.
                    if (targetIndex >= 0) {
                        targetCalPeriod = calPeriods.get(targetIndex);
                    }
                }
                // Stops after the first match whether or not a target was found, so later periods
                // are never read.
                break;
            }
        }
        return targetCalPeriod;
    }

    /**
     * 拷贝多选基础资料字段
     * 
     * @param srcTaskInfoDyObj 原数据
     * @param targetCalTask 新数据
     * @param mulBaseDataField 多选基础资料字段
     */
    public void copyMulBaseDataField(DynamicObject srcTaskInfoDyObj, DynamicObject targetCalTask,
        String mulBaseDataField) {
        // An empty or null source collection returns at once and leaves the target's collection
        // untouched.
        DynamicObjectCollection multiDataColl = srcTaskInfoDyObj.getDynamicObjectCollection(mulBaseDataField);
        if (SWCListUtils.isEmpty(multiDataColl)) {
            // 原数据字段为空，无需拷贝
            return;
        }
        // The target field must be a multi-select base-data property whose row type holds an
        // fbasedataid base-data field.
        MulBasedataProp mulBasedataProp =
            (MulBasedataProp)targetCalTask.getDataEntityType().getProperties().get(mulBaseDataField);
        DynamicObjectType subEntityType = mulBasedataProp.getDynamicCollectionItemPropertyType();
        BasedataProp baseDataProp = (BasedataProp)subEntityType.getProperties().get("fbasedataid");
        // New rows are added to the target's existing collection, so rows already there are kept
        // and a second copy adds duplicates.
        DynamicObjectCollection rows = (DynamicObjectCollection)mulBasedataProp.getValue(targetCalTask);
        // Each source row gives one target row; rows are matched only by the primary key of their
        // fbasedataid object.
        for (DynamicObject dataDyObj : multiDataColl) {
            DynamicObject baseDataObj = dataDyObj.getDynamicObject("fbasedataid");
            // Each source row must have fbasedataid set and a Long primary key, because this line
            // casts the key to Long.
            Long currentUserId = (Long)baseDataObj.getPkValue();
            DynamicObject newRow = new DynamicObject(subEntityType);
            // The row is added before its value is set; the value is set on the same object
            // reference, so the order does not change the result.
            rows.add(newRow);
            // The base-data object is reloaded from the cache by key instead of reusing the source
            // object, so the target row holds an object of its own property's type.
            DynamicObject newBaseDataObj = BusinessDataServiceHelper.loadSingleFromCache(currentUserId,
                baseDataProp.getDynamicComplexPropertyType());
            baseDataProp.setValue(newRow, newBaseDataObj);
        }
    }

    /**
     * 自动新增人员
     * 
     * @param calTaskId
     */
    @SdkDeprecated
    public String autoAddCalPerson(Long calTaskId) {
        // Calls the hscs service's addCalPersonWhenCreateTask with the task id; the call is remote
        // and its result is whatever that service returns.
        Object errorInfo = SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService",
            "addCalPersonWhenCreateTask", new Object[] {calTaskId});
        // The result is cast to String; a null result passes through as null.
        return (String)errorInfo;
    }

    /**
     * 判断指定字段非空数据校验
     * 
     * @param fieldObj
     * @return
     */
    @SdkDeprecated
    public static Map<String, Object> checkFieldsMustInput(Object fieldObj) {
        // An empty input gives an empty map; any non-empty input gets the name message and a field
        // tip for "name".
        if (SWCObjectUtils.isEmpty(fieldObj)) {
            return new HashMap<>(0);
        }
        Map<String, Object> resultMap = new HashMap<>(2);
        StringBuilder tipHead = new StringBuilder();
        // The tip is built for the "name" field, so the form marks that field.
        FieldTip nameTip = getFieldTip(Boolean.FALSE, "name");
        tipHead.append(ResManager.loadKDString("请按要求填写“名称”。", "PayRollTaskService_8", "swc-hsas-business", new Object[0]));
        // The caller reads the two fixed keys errMsg and FieldTip from the map.
        resultMap.put("errMsg", tipHead.toString());
        resultMap.put("FieldTip", nameTip);
        return resultMap;
    }

    /**
     * 返回字段有误时所需信息
     * 
     * @param isHide 是否隐藏字段
     * @param fieldName 字段名
     * @return 异常提示
     */
    private static FieldTip getFieldTip(Boolean isHide, String fieldName) {
        // The tip is an Info-level tip of type others on the named field, with a "data already
        // exists" message.
        FieldTip fieldTip =
            new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, fieldName,
                ResManager.loadKDString("数据已存在", "PayRollTaskService_9", "swc-hsas-business", new Object[0]));
        // setSuccess(false) marks the tip as a failure tip.
        fieldTip.setSuccess(false);
        DeleteRule deleteRule = new DeleteRule();
        // The delete rule uses action isChange and applies only to the same field the tip is
        // attached to.
        deleteRule.setAction("isChange");
        deleteRule.setFields(Collections.singletonList(fieldName));
        fieldTip.setDeleteRule(deleteRule);
        return fieldTip;
    }

    /**
     * 保存数据前，对各个字段进行校验，校验值是否存在且可用，存在不可用时返回错误标记，校验正常则返回空Map.
     * 
     * @param calTaskDy 待校验的核算任务对象
     * @param orderFieldList 需要校验的字段key，需要按照依赖顺序排列
     * @return 错误标记放在 isSaveErrorMark 中，出错的字段放在 SaveErrorField 中
     */
    public Map<String, String> checkFieldsBeforeSaveDataAndGetErrMap(DynamicObject calTaskDy,
        List<String> orderFieldList) {
        // Empty on success; on failure it holds isSaveErrorMark and, when a field is known,
        // SaveErrorField.
        Map<String, String> errFieldMap = new HashMap<>(16);
        // With no fields to check or no task, nothing is checked and the empty map means pass.
        if (SWCListUtils.isEmpty(orderFieldList) || calTaskDy == null) {
            return errFieldMap;
        }
        // The two list-view keys are added after the caller's fields, so checkCalListViewValid's
        // result (size or size + 1) indexes straight into them.
        List<String> allOrderFieldList = new ArrayList<>(orderFieldList);
        allOrderFieldList.addAll(Arrays.asList(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.toString(),
            CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE.toString()));
        // The payroll end date is read once and shared by the list-rule and rule-version checks.
        Date endDate = calTaskDy.getDate("ENDDATE"); // 薪资结束日期
        String errField = null;
        // checkFieldValid returns -1 when every listed field is valid, or the index of the first
        // field that fails.
        int errorIndex = checkFieldValid(orderFieldList, calTaskDy);
        // The list-view check runs only when every listed field passed; its result replaces
        // errorIndex, so the else branch handles both kinds of failure.
        if (errorIndex < 0 && (errorIndex = checkCalListViewValid(calTaskDy, orderFieldList.size())) < 0) {
            // Later checks run in order and stop at the first hit: the period exists, the list
            // rule has a version, the rule version is valid, then the attendance range.
            if (checkPeriodExist(calTaskDy)) {
                errFieldMap.put("isSaveErrorMark", "period");
                errField = "period.id";
            } else if (verifyCalListRuleV(calTaskDy, endDate)) {
                // A missing list-rule version sets the period mark, while SaveErrorField names
                // callistrulev.id so the right message can be found.
                errFieldMap.put("isSaveErrorMark", "period"); // 核算名单规则无可用版本，标记为period
                errField = "callistrulev.id";
            } else if (verifyCalRuleV(calTaskDy, endDate)) {
                errFieldMap.put("isSaveErrorMark", "calrulev");
                errField = "calrulev.id";
            } else if (verifyAttDateRange(calTaskDy, errFieldMap)) {
                // verifyAttDateRange has already written its own mark; that mark is reused as the
                // error field.
                errField = errFieldMap.get("isSaveErrorMark");
            }
        } else {
            // Only index 0, the first field, is marked payrollgroup; any other index, list-view
            // indexes included, is marked payrollscene.
            if (errorIndex == 0) {
                errFieldMap.put("isSaveErrorMark", "payrollgroup");
            } else {
                // 其余字段的问题统一以payrollscene标记
                errFieldMap.put("isSaveErrorMark", "payrollscene");
            }
            // Example: with addPayrollTask's five fields, index 2 gives calrule.id, 5 gives the
            // in-group list-view key and 6 the in-scene key.
            errField = allOrderFieldList.get(errorIndex);
        }
        // SaveErrorField is added only when a field was found, so a failure map without it does
        // not occur from these branches.
        if (errField != null) {
            errFieldMap.put("SaveErrorField", errField);
        }
        return errFieldMap;
    }

    /**
     * 开启考勤时校验考勤起止日期是否已生成，未生成时写入错误标记
     */
    private boolean verifyAttDateRange(DynamicObject calTaskDy, Map<String, String> errFieldMap) {
        // The scene version is read without a null check, so the task must carry one.
        DynamicObject payrollSceneVInfo = calTaskDy.getDynamicObject("payrollscenev");
        // Scenes without attendance always pass this check.
        if (!payrollSceneVInfo.getBoolean("isenableatt")) {
            return false;
        }
        // A missing attendance start date means getAttDateRange found no target period when the
        // task was filled.
        Date startDate = calTaskDy.getDate("ATTSTARTDATE");
        if (startDate == null) {
            String matchAttPeriod = payrollSceneVInfo.getString("matchattperiod");
            // Only "1" maps to matchLastPeriod; every other value maps to matchBeforeLastPeriod.
            if ("1".equals(matchAttPeriod)) {
                errFieldMap.put("isSaveErrorMark", "matchLastPeriod");
            } else {
                errFieldMap.put("isSaveErrorMark", "matchBeforeLastPeriod");
            }
            // true tells the caller that a mark was written to errFieldMap.
            return true;
        }
        // An attendance start date that is already set passes without a check on the end date.
        return false;
    }

    /**
     * 核算任务关联的期间数据是否已被删除
     * 
     * @param payrollTask 待检查的薪资核算任务
     * @return true: 期间数据不存在；false: 期间数据存在
     */
    private boolean checkPeriodExist(DynamicObject payrollTask) {
        // The task's period reference must be set, because its primary key is read directly.
        DynamicObject period = payrollTask.getDynamicObject("period");
        Object pkValue = period.getPkValue();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_calperiod");
        // true means the period row no longer exists in hsbs_calperiod.
        return !helper.isExists(pkValue);
    }

    /**
     * 检查核算任务对应场景的核算名单规则在薪资结束日期前是否无可用版本
     * 
     * @param calTaskDy 待检查的核算任务
     * @param endDate 薪资结束日期
     * @return true: 无可用版本；false: 存在可用版本或无需检查
     */
    private boolean verifyCalListRuleV(DynamicObject calTaskDy, Date endDate) {
        // Returns false, meaning no problem, when there is no scene version or it has no list
        // rule; only a real rule id is counted.
        DynamicObject payRollSceneVInfo = calTaskDy.getDynamicObject("payrollscenev");
        Long calListRuleID;
        // The assignment inside the condition reads the rule id only when the scene version
        // exists.
        if (SWCObjectUtils.isEmpty(payRollSceneVInfo)
            || (calListRuleID = payRollSceneVInfo.getLong("callistrule.id")) == 0L) {
            return false;
        }
        // Uses the same count helper as checkCalListRuleV, so both report the same cutoff
        // behaviour for endDate.
        return PayRollTaskHelper.queryCalListRuleVCount(calListRuleID, endDate) == 0;
    }

    /**
     * 检查当前核算任务中关联的计算规则版本是否无效：版本为空、生效日期晚于薪资结束日期或版本未生效时视为无效
     * 
     * @param payrollTaskObj 待检查的核算任务
     * @param endDate 薪资核算结束日期
     * @return true 核算任务的计算规则版本无效 false 核算任务的计算规则版本有效
     */
    public boolean verifyCalRuleV(DynamicObject payrollTaskObj, Date endDate) {
        // An empty rule version is always invalid, so the save is blocked before any date compare.
        DynamicObject calRuleVObj = payrollTaskObj.getDynamicObject("calrulev");
        if (SWCObjectUtils.isEmpty(calRuleVObj)) {
            logger.info("PayRollTaskHelper.verifyCalRuleV,calRuleVId is empty.");
            return true;
        }
        // The version's effective date is compared against the payroll end date below.
        Date bsed = calRuleVObj.getDate("bsed");
        // 判断当前版本是不是生效的
        boolean isCurrEntityEffective =
            PayRollTaskHelper.isCurrEntityEffective("hsas_calrule", payrollTaskObj.getLong("calrulev.id"));
        // Logs the inputs of the decision so a rejected save can be traced to the date compare or
        // to the effectiveness flag.
        logger.info(
            "PayRollTaskHelper.verifyCalRuleV,calRuleVId = {}, endDate = {}, bsed = {}, isCurrEntityEffective={}",
            calRuleVObj.get("id"), endDate, bsed, isCurrEntityEffective);
        // Invalid when the end date falls before bsed (both known) or when the version is not
        // effective; a missing date skips only the date part.
        return (endDate != null && bsed != null && endDate.before(bsed)) || !isCurrEntityEffective;
    }

    /**
     * 批量检查字段是否可用，返回最早出现错误的字段索引号。
     * <p>
     * 以v.id结尾的字段检查版本是否生效；callistrule.id从薪资核算场景版本上取值后检查是否已审核且可用；其余字段检查是否已审核且可用
     * 
     * @param orderFieldList 依次检查的字段
     * @param dataEntity 数据实体
     * @return 最早出现错误的字段索引号，-1代表无错误
     */
    public int checkFieldValid(List<String> orderFieldList, DynamicObject dataEntity) {
        // An empty or null field list passes with -1.
        if (SWCListUtils.isEmpty(orderFieldList)) {
            return -1;
        }
        // The map turns a field key into its entity name; version keys share their base entity's
        // name.
        Map<String, String> fieldAndEntityMap = getFieldAndEntityMap();
        int i = 0;
        // Fields are checked in list order and the method returns at the first failure, so later
        // fields are not checked.
        for (; i < orderFieldList.size(); i++) {
            String fieldName = orderFieldList.get(i);
            String entityName = fieldAndEntityMap.get(fieldName);
            // Any key ending in "v.id" is a version and is checked only for effectiveness, not for
            // audit or enable state.
            if (fieldName.endsWith("v.id")) {
                // 版本字段，检查是否生效
                if (!PayRollTaskHelper.isCurrEntityEffective(entityName, dataEntity.getLong(fieldName))) {
                    // The returned index is the position in orderFieldList; the caller turns index
                    // 0 into the payrollgroup mark.
                    return i;
                }
            } else if ("callistrule.id".equals(fieldName)) {
                // 从payrollscenev上取值
                long fieldNameId = getFieldNameIdFromSceneV(dataEntity, fieldName);
                // The list rule is read from the scene version; a zero id (no scene version or no
                // rule) is skipped rather than treated as an error.
                if (fieldNameId != 0L) {
                    if (!PayRollTaskHelper.isCurrEntityAuditedAndEnable(entityName, fieldNameId)) {
                        return i;
                    }
                }
            } else if (!PayRollTaskHelper.isCurrEntityAuditedAndEnable(entityName, dataEntity.getLong(fieldName))) {
                // All other keys must point at a record that is both audited and enabled; a zero
                // id is passed to the helper as it is.
                return i;
            }
        }
        // -1 means every listed field passed.
        return -1;
    }

    /**
     * Returns 0 instead of throwing when the task has no scene version, and checkFieldValid treats
     * that 0 as nothing to check.
     */
    private long getFieldNameIdFromSceneV(DynamicObject dataEntity, String fieldNameId) {
        DynamicObject payRollSceneVInfo = dataEntity.getDynamicObject("payrollscenev");
        if (SWCObjectUtils.isEmpty(payRollSceneVInfo)) {
            return 0L;
        }
        return payRollSceneVInfo.getLong(fieldNameId);
    }

    /**
     * 对核算名单显示方案进行校验；<br/>
     * 先取薪资核算组中薪资核算场景分录上的，若为空，则取薪资核算场景版本上的
     * 
     * @param dataEntity 数据实体
     * @param size 前置依赖字段的总数
     * @return 出错字段的索引号，-1代表无错误
     */
    public int checkCalListViewValid(DynamicObject dataEntity, int size) {
        // -1 means valid; otherwise the index points past the caller's fields, into the two
        // list-view keys.
        int errIndex = -1;
        // Looks in the group version's entry for this scene first; a non-zero id there means the
        // view comes from the group.
        long payRollGrpVId = dataEntity.getLong("payrollgroupv.id");
        long payRollSceneId = dataEntity.getLong("payrollscene.id");
        long calListViewId = PayRollTaskHelper.queryCalListViewInPayRollGrpScV(payRollGrpVId, payRollSceneId);
        boolean isCalListViewInGrp = calListViewId != 0L;
        // The assignment in the second operand runs only when the group had no view, and then
        // takes the scene version's view instead.
        boolean isCalListViewValid =
            calListViewId != 0L || (calListViewId = dataEntity.getDynamicObject("payrollscenev").getLong("callistview.id")) != 0L;
        // Fails when there is no view id, the view is not audited and enabled, or the task's
        // stored callistviewv is not effective.
        if (!isCalListViewValid || !PayRollTaskHelper.isCurrEntityAuditedAndEnable("hsas_callistview", calListViewId)
            || !PayRollTaskHelper.isCurrEntityEffective("hsas_callistview", dataEntity.getLong("callistviewv.id"))) {
            // The index says where the bad view came from: size for the group entry, size + 1 for
            // the scene version.
            if (isCalListViewInGrp) {
                // Example: with five caller fields, a bad group-entry view returns 5 and a bad
                // scene view returns 6.
                errIndex = size;
            } else {
                errIndex = size + 1;
            }
        }
        return errIndex;
    }

    /**
     * 获取存放有版本有 fieldName 与EntityName 对应的 map集合
     *
     * @return map
     */
    public Map<String, String> getFieldAndEntityMap() {
        // Built fresh on each call; callers may change their copy without affecting later calls.
        Map<String, String> fieldAndEntityMap = new HashMap<>(16);
        fieldAndEntityMap.put("payrollgroup.id", "hsas_payrollgrp");
        // Version keys map to their base entity, so the effectiveness helper is called with the
        // base entity and the version id.
        fieldAndEntityMap.put("payrollgroupv.id", "hsas_payrollgrp");
        fieldAndEntityMap.put("payrollscene.id", "hsas_payrollscene");
        fieldAndEntityMap.put("payrollscenev.id", "hsas_payrollscene");
        fieldAndEntityMap.put("calrule.id", "hsas_calrule");
        fieldAndEntityMap.put("periodtype.id", "hsbs_calperiodtype");
        fieldAndEntityMap.put("callistrule.id", "hsas_callistrule");
        fieldAndEntityMap.put("callistview.id", "hsas_callistview");
        fieldAndEntityMap.put("salaryslipview.id", "hsbs_salaryslipview");
        return fieldAndEntityMap;
    }

    /**
     * 复制时，各个字段的错误提示
     * 
     * @return
     */
    public Map<String, String> getFieldErrMsgWhenCopyMap() {
        // Keys match SaveErrorField values and the list-view keys, so a copy failure finds its
        // message by that key.
        Map<String, String> fieldErrMsgWhenCopyMap = new HashMap<>(16);
        fieldErrMsgWhenCopyMap.put("payrollgroup.id", ResManager.loadKDString("被复制的核算任务的“薪资核算组”不可用，请重新选择。",
            "PayRollTaskService_12", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("payrollgroupv.id", ResManager.loadKDString("被复制的核算任务的“薪资核算组”版本已删除，请重新选择。",
            "PayRollTaskService_13", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("payrollscene.id", ResManager.loadKDString("被复制的核算任务的“薪资核算场景”不可用，请重新选择。",
            "PayRollTaskService_14", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("payrollscenev.id", ResManager.loadKDString("被复制的核算任务的“薪资核算场景”版本已删除，请重新选择。",
            "PayRollTaskService_15", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("calrule.id", ResManager.loadKDString("被复制的核算任务的“计算规则”不可用，请重新选择。", "PayRollTaskService_16",
            "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("periodtype.id", ResManager.loadKDString("被复制的核算任务的“期间类型”不可用，请重新选择。",
            "PayRollTaskService_17", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("callistrule.id", ResManager.loadKDString("被复制的核算任务的“薪资核算场景”上的“核算名单规则”不可用，请重新选择薪资核算场景或联系管理员进行修改。",
            "PayRollTaskService_18", "swc-hsas-business", new Object[0]));
        // The list-view keys use toString() so they are the same strings
        // checkFieldsBeforeSaveDataAndGetErrMap appends to its field list.
        fieldErrMsgWhenCopyMap.put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.toString(),
            ResManager.loadKDString("被复制的核算任务的“薪资核算组”不可用，请重新选择。", "PayRollTaskService_19", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE.toString(), ResManager
            .loadKDString("被复制的核算任务的“薪资核算场景”上的“核算名单显示方案”不可用，请重新选择薪资核算场景或联系管理员进行修改。",
                "PayRollTaskService_20", "swc-hsas-business", new Object[0]));

        return fieldErrMsgWhenCopyMap;
    }

    /**
     * 保存数据时，各个字段的错误提示
     * 
     * @param isQuicklyCreate 是否快速新建
     * @return
     */
    @SdkDeprecated
    public static Map<String, String> getFieldErrMsgWhenSaveMap(boolean isQuicklyCreate) {
        // Keys match SaveErrorField values plus extra confirmation and attendance keys; the map is
        // rebuilt on every call.
        Map<String, String> fieldErrMsgWhenCopyMap = new HashMap<>(16);
        // The group, scene-version and scene messages are the same for both creation modes.
        fieldErrMsgWhenCopyMap.put("payrollgroup.id",
            ResManager.loadKDString("薪资核算组不可用。", "PayRollTaskService_21", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("payrollscenev.id",
            ResManager.loadKDString("薪资核算场景版本已删除，请重新选择。", "PayRollTaskService_22", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("payrollscene.id",
            ResManager.loadKDString("薪资核算场景不可用。", "PayRollTaskService_23", "swc-hsas-business", new Object[0]));
        // Quick create words the period-type, rule and rule-version messages as coming from the
        // scene, and adds no group-version message.
        if (isQuicklyCreate) {
            fieldErrMsgWhenCopyMap.put("periodtype.id",
                ResManager.loadKDString("薪资核算场景上的期间类型不可用。", "PayRollTaskService_24", "swc-hsas-business", new Object[0]));
            fieldErrMsgWhenCopyMap.put("calrule.id",
                ResManager.loadKDString("薪资核算场景上的计算规则不可用。", "PayRollTaskService_25", "swc-hsas-business", new Object[0]));
            fieldErrMsgWhenCopyMap.put("calrulev.id",
                ResManager.loadKDString("薪资核算场景上的计算规则在薪资截止日期前不存在已生效的数据版本，建议重新配置计算规则版本信息或更改期间。",
                    "PayRollTaskService_26", "swc-hsas-business", new Object[0]));
        } else {
            // Only the normal mode adds group-version and partmodify messages; partmodify shares
            // the rule-version wording.
            fieldErrMsgWhenCopyMap.put("payrollgroupv.id",
                ResManager.loadKDString("薪资核算组版本已删除，请重新选择。", "PayRollTaskService_27", "swc-hsas-business", new Object[0]));
            fieldErrMsgWhenCopyMap.put("periodtype.id",
                ResManager.loadKDString("期间类型不可用。", "PayRollTaskService_28", "swc-hsas-business", new Object[0]));
            fieldErrMsgWhenCopyMap.put("calrule.id",
                ResManager.loadKDString("计算规则不可用。", "PayRollTaskService_29", "swc-hsas-business", new Object[0]));
            fieldErrMsgWhenCopyMap.put("calrulev.id",
                ResManager.loadKDString("计算规则在薪资结束日期前不存在已生效的数据版本，请新增计算规则版本信息或更改期间。", "PayRollTaskService_30",
                    "swc-hsas-business", new Object[0]));
            fieldErrMsgWhenCopyMap.put("partmodify", ResManager.loadKDString(
                "计算规则在薪资结束日期前不存在已生效的数据版本，请新增计算规则版本信息或更改期间。", "PayRollTaskService_36", "swc-hsas-business", new Object[0]));
        }

        // period.id and callistrulev.id match the error fields written when the period is gone or
        // the list rule has no version.
        fieldErrMsgWhenCopyMap.put("period.id",
            ResManager.loadKDString("所选的期间已被删除，请重新选择期间。", "PayRollTaskService_31", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("callistrule.id", ResManager.loadKDString("薪资核算场景上的核算名单规则不可用，请重新选择薪资核算场景或联系管理员进行修改。",
            "PayRollTaskService_32", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("callistrulev.id", ResManager.loadKDString("薪资核算场景上的核算名单规则无可用版本，请重新选择薪资核算场景或联系管理员进行修改。",
            "PayRollTaskService_33", "swc-hsas-business", new Object[0]));
        // The two list-view keys match the extra entries appended in
        // checkFieldsBeforeSaveDataAndGetErrMap.
        fieldErrMsgWhenCopyMap.put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_GROUP.toString(), ResManager.loadKDString(
            "薪资核算组的薪资核算场景分录中，核算名单显示方案不可用。请重新选择薪资核算场景，或联系管理员进行修改。", "PayRollTaskService_34",
            "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put(CalPayrollTaskConstants.CAL_LIST_VIEW_IN_SCENE.toString(), ResManager.loadKDString(
            "薪资核算场景上的核算名单显示方案不可用，请重新选择薪资核算场景或联系管理员进行修改。", "PayRollTaskService_35", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("SaveErrorForTaskAdd", ResManager.loadKDString(
            "请先创建该薪资核算组、薪资核算场景、期间的常规薪资核算任务。", "PayRollTaskService_37", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("comfirm_before_save_common_task", ResManager.loadKDString(
            "已存在相同薪资核算组、薪资核算场景、期间的常规薪资核算任务。该任务中的核算人员不可添加到新核算任务中，确定继续？",
            "PayRollTaskService_38", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("comfirm_before_save_common_task_tpl",
            ResManager.loadKDString("已存在相同薪资核算组、薪资核算场景的核算任务模板，若继续新建则可能重复创建核算任务，确定继续？",
                "PayRollTaskService_39", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("task_names_before_save_common_task",
            ResManager.loadKDString("已存在的常规核算任务如下：", "PayRollTaskService_40", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap.put("task_tpl_names_before_save_common_task_tpl",
            ResManager.loadKDString("已存在的核算任务模板如下：", "PayRollTaskService_41", "swc-hsas-business", new Object[0]));
        // The attendance keys add "Fail" to the marks that verifyAttDateRange writes.
        fieldErrMsgWhenCopyMap.put("matchLastPeriodFail", ResManager.loadKDString(
            "当前薪资期间无可用的“上个期间”，考勤起止日期生成失败。", "PayRollTaskService_43", "swc-hsas-business", new Object[0]));
        fieldErrMsgWhenCopyMap
            .put("matchBeforeLastPeriodFail", ResManager.loadKDString("当前薪资期间无可用的“上上个期间”，考勤起止日期生成失败。",
                "PayRollTaskService_44", "swc-hsas-business", new Object[0]));

        // Despite the variable's name, this is the save-time message map.
        return fieldErrMsgWhenCopyMap;
    }

    /**
     * 获取默认的薪资核算任务名称
     * 
     * @param dataEntity 数据实体
     * @return 薪资核算任务名称
     */
    @SdkDeprecated
    public String getCalPayRollTaskDefaultName(DynamicObject dataEntity) {
        // Joins with "-"; parts that are missing or empty are skipped, so no doubled or trailing
        // dash appears.
        StringJoiner defaultPayRollTaskNameSJ = new StringJoiner("-");
        // Each part is the name of the group, scene or period object; a missing object adds
        // nothing.
        for (String field : PAYROLL_TASK_NAME_PART_ARR) {
            DynamicObject dynamicObject = dataEntity.getDynamicObject(field);
            // Example: group "G", no scene, period "P" gives "G-P".
            if (!SWCObjectUtils.isEmpty(dynamicObject)) {
                defaultPayRollTaskNameSJ.add(dynamicObject.getString("name"));
            }
        }
        String defaultPayRollTaskName = defaultPayRollTaskNameSJ.toString();
        // An empty join becomes an explicit empty string.
        if (SWCStringUtils.isEmpty(defaultPayRollTaskName)) {
            defaultPayRollTaskName = "";
        } else {
            // 若字符长度超过50，直接截取
            if (defaultPayRollTaskName.length() > 50) {
                // Names longer than 50 characters are cut at character 50, which may end mid-word.
                defaultPayRollTaskName = defaultPayRollTaskName.substring(0, 50);
            }
        }
        // Never returns null.
        return defaultPayRollTaskName;
    }

    /**
     *
     * 获取薪资核算组、薪资核算场景、期间三个键值的拼接
     *
     * @param calTaskDyObj 核算任务DY
     * @return 组、场景、期间三个键值的拼接
     */
    public String getPayRollGrpSceneAndPeriodKey(DynamicObject calTaskDyObj) {
        // The ids are assigned only inside the short-circuit condition, so a later id is read only
        // if the earlier ones are non-zero.
        long payrollGrpId;
        long payrollSceneId;
        long periodId;
        String key = null;
        // An empty task or any zero id gives null rather than a partial key.
        if (!SWCObjectUtils.isEmpty(calTaskDyObj) && (payrollGrpId = calTaskDyObj.getLong("payrollgroup.id")) != 0L
            && (payrollSceneId = calTaskDyObj.getLong("payrollscene.id")) != 0L
            && (periodId = calTaskDyObj.getLong("period.id")) != 0L) {
            // Example: group 1, scene 2, period 3 give the key "1,2,3".
            key = payrollGrpId + "," + payrollSceneId + "," + periodId;
        }
        return key;
    }

    /**
     * 
     * 自动添加组织权限控制
     * 
     * @param qFilters
     */
    @SdkDeprecated
    public static void setOrgAuthorFilter(List<QFilter> qFilters) {
        // 添加权限控制
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29",
            "/UHMBBGZQ65X", "hsas_calpayrolltask", "47150e89000000ac");
        // A null permission result adds no filter.
        if (permOrgs != null) {
            // 存在权限控制，需要进行过滤
            if (!permOrgs.hasAllOrgPerm()) {
                // With all-org permission no filter is added; otherwise only the listed orgs may
                // match.
                List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                logger.info("PayRollTaskService.setOrgAuthorFilter: hasPermOrgs is {}", JSON.toJSONString(hasPermOrgs));
                QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
                // Adds to the caller's list in place, so the caller's later query includes the org
                // filter.
                qFilters.add(permFilter);
            }
        }
    }

    /**
     * 判断当前计算结果覆盖更改项是否从不允许覆盖修改为可以覆盖
     * 
     * @param calTaskId
     * @param calRuleVid
     * @return
     */
    public boolean checkResultCoverChanged(long calTaskId, long calRuleVid) {
        // Compares the task's stored rule version with the one given, so it must run before the
        // new version is saved onto the task.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        // Only calrulev.id is read from the task; a missing task returns false.
        DynamicObject taskObj = helper.queryOne("calrulev.id", new QFilter[] {taskFilter});
        if (taskObj == null) {
            return false;
        }
        // The old version id is the one currently stored on the task.
        long oldCalRuleVid = taskObj.getLong("calrulev.id");

        // Both versions are read from hsas_calrule with the same fields, so their item entries can
        // be compared by salary item.
        helper = new SWCDataServiceHelper("hsas_calrule");
        QFilter filterv = new QFilter("id", "=", oldCalRuleVid);
        QFilter filter = new QFilter("id", "=", calRuleVid);
        DynamicObject[] ruleVObjs =
            helper.query("id,calruleitementry,calruleitementry.salaryitem,calruleitementry.allowresultcover",
                new QFilter[] {filterv}, "modifytime desc");
        DynamicObject[] ruleObjs =
            helper.query("id,calruleitementry,calruleitementry.salaryitem,calruleitementry.allowresultcover",
                new QFilter[] {filter});
        // If either version is missing, nothing is compared and false is returned.
        if (ruleVObjs.length == 0 || ruleObjs.length == 0) {
            // 计算规则版本不存在
            return false;
        } else {
            DynamicObjectCollection calRuleVItemEntry = ruleVObjs[0].getDynamicObjectCollection("calruleitementry");
            DynamicObjectCollection calRuleItemEntry = ruleObjs[0].getDynamicObjectCollection("calruleitementry");
            // Either version having no items returns false.
            if (calRuleVItemEntry.size() == 0 || calRuleItemEntry.size() == 0) {
                // 没有计算项
                return false;
            } else {
                // Items are keyed by salary item id; two entries with the same salary item in one
                // version make toMap throw IllegalStateException.
                Map<Long, String> allowResultCoverVMap =
                    calRuleVItemEntry.stream().collect(Collectors.toMap(key -> key.getLong("salaryitem.id"),
                        value -> value.getString("allowresultcover")));
                Map<Long, String> allowResultCoverMap = calRuleItemEntry.stream()
                    .collect(Collectors.toMap(key -> key.getLong("salaryitem.id"), value -> value.getString(
                        "allowresultcover")));
                List<Long> itemIdList = new ArrayList<>(10);
                // Iterates the old version's items and looks each one up in the new version; items
                // only in the new version are ignored.
                for (Map.Entry<Long, String> entry : allowResultCoverVMap.entrySet()) {
                    String curValue = allowResultCoverMap.get(entry.getKey());
                    // Items missing from the new version, or with an empty value there, are
                    // skipped.
                    if (!SWCStringUtils.isEmpty(curValue)) {
                        // Collects items whose allowresultcover is "1" in the old version and "0"
                        // in the new one; any other pair is not recorded.
                        if (SWCStringUtils.equals("1", entry.getValue()) && SWCStringUtils.equals("0", curValue)) {
                            // 说明存在从不允许变为允许的改变逻辑
                            itemIdList.add(entry.getKey());
                        }
                    }
                    
                }
                // When at least one item matches, the ids are cached per task and true is
                // returned.
                if (itemIdList.size() > 0) {
                    // 放到缓存中
                    ISWCAppCache appCache = SWCAppCache.get(
                        String.format(Locale.ROOT, "cal_task_check_value_cache_key_%s", calTaskId));
                    // Both the cache name and the key include the task id, so each task's list is
                    // stored apart.
                    String cacheKey = String.format(Locale.ROOT, "cal_task_check_cache_key_%s", calTaskId);
                    // A later call for the same task with matches replaces the list under the same
                    // key.
                    appCache.put(cacheKey, itemIdList);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * 清理历史的覆盖数据
     * 
     * @param calTaskId
     * @param itemIdList
     */
    public void deleteItemCoverData(long calTaskId, List<Long> itemIdList) {
        // First finds every calculation person of the task, because the cover rows are keyed by
        // person, not by task.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        DynamicObject[] persons = helper.queryOriginalArray("id", new QFilter[]{filter});
        // A task with no persons stops here without any delete.
        if (persons.length == 0) {
            // 说明暂无核算人员
            return;
        }
        // Collects the person ids for the "in" filter below.
        List<Long> perosnIdList = Arrays.stream(persons)
            .map(single -> single.getLong("id"))
            .collect(Collectors.toList());
        
        // 删除结果覆盖
        helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        // Deletes only rows for this task's persons and for the given salary items.
        filter = new QFilter("calperson", "in", perosnIdList);
        filter.and("salaryitem.id", "in", itemIdList);
        // Result-cover rows are deleted before proration-cover rows, each in its own call.
        helper.deleteByFilter(new QFilter[] {filter});
        
        // 删除折算
        helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        // Reuses the same filter, so hsas_proratecoverdata is filtered on the same calperson and
        // salaryitem.id fields.
        helper.deleteByFilter(new QFilter[] {filter});
    }

    /**
     * 判断用户是否权限操作
     *
     * @param pkId 主键id
     * @param opKey 权限操作id
     * @return 是否有权限操作
     */
    public static boolean checkDataPermission(Object pkId, String opKey) {
        // Starts from the single task id; the permission rules are added to this filter.
        QFilter filter = new QFilter("id", "=", pkId);
        List<QFilter> authorizedDataRuleQFilter =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey("/UHMBBGZQ65X",
                "hsas_calpayrolltask", opKey);

        // A null rule list adds 1 != 1, so the query matches nothing and the method returns false.
        if (authorizedDataRuleQFilter == null) {
            filter.and(new QFilter("1", "!=", 1));
        } else {
            // Every rule is joined with and, so the task must meet all of them.
            authorizedDataRuleQFilter.forEach(filter::and);
        }
        // true only when the task exists and passes every permission rule.
        return new SWCDataServiceHelper("hsas_calpayrolltask").isExists(filter.toArray());
    }

    /**
     * 更新源核算任务对应的顺延任务的计算规则版本
     *
     * @param calRuleVId 计算规则版本Id
     * @param calTaskId 源核算任务id
     */
    public void updateRetroTaskCalRuleV(long calRuleVId, long calTaskId) {
        // The retro-reference entity links a source task to its retro tasks.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retrotaskref");
        QFilter filter = new QFilter("srctask.id", "=", calTaskId);
        DynamicObjectCollection retroTaskObjs =  helper.queryOriginalCollection("retrotask.id", filter.toArray());
        // A task with no retro tasks returns without touching any data.
        if (SWCListUtils.isEmpty(retroTaskObjs)) {
            return;
        }

        // A set removes duplicate retro task ids before the "in" query.
        Set<Long> retroTaskIdSet = retroTaskObjs.stream()
            .map(single -> single.getLong("retrotask.id"))
            .collect(Collectors.toSet());

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter taskFilter = new QFilter("id", "in", retroTaskIdSet);
        // Loads only id, calrulev and modifytime, the fields written back below.
        DynamicObject[] taskObjs = taskHelper.query("id,calrulev,modifytime", taskFilter.toArray());
        // One timestamp is shared, so all retro tasks updated in one call carry the same modify
        // time.
        Date now = new Date();
        for (DynamicObject taskObj : taskObjs) {
            // Only the retro tasks are changed; the source task's own rule version is not updated
            // here.
            taskObj.set("calrulev", calRuleVId);
            taskObj.set("modifytime", now);
        }

        // 保存
        taskHelper.update(taskObjs);
    }

}
