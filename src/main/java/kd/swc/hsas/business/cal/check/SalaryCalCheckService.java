/*
 * Validates a payroll calculation task before the calculation starts, and returns a localized
 * error text or null when it may proceed. Checks run in a fixed order and stop at the first
 * failure: a calculation already running, mutual exclusion with other operations, the calculation
 * rule having valid salary items, and, when tax calculation is on, the tax item setup. The tax
 * check sorts rule items into tax source, tax result and pre-tax and after-tax non-tax groups. It
 * then looks up the tax project mapping scheme version in force for the task's organization,
 * country and end date. On success the operation parameter map is filled for the calculation, and
 * on a mapping mismatch extParmaMap gets the data for a detail form.
 */
package kd.swc.hsas.business.cal.check;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * Holds no state; every method works only on its arguments and on data queried per call.
 */
public class SalaryCalCheckService {
    /**
     * 计算前数据校验
     */
    public String beforeCalCheck(CalPayRollTask calPayRollTask, DynamicObject taskDyObj, Map<String, Object> extParmaMap) {
        // 1.校验核算任务是否存在计算中的记录
        if (CalTableCalHelper.checkIsHasCalingRecord(calPayRollTask.getCalPayRollTaskId(), "1", null)) {
            // The message holds a %s placeholder that String.format fills with the task number.
            String errMsg = ResManager.loadKDString("%s正在计算中，请稍候。", "SalaryCalCheckService_0",
                "swc-hsas-business", new Object[0]);
            return String.format(Locale.ROOT, errMsg, calPayRollTask.getNumber());
        }

        // 2.前置操作
        // 2.1逻辑校验
        String invokeType = (String)extParmaMap.get("invokeType");
        // Calls whose invokeType is "calInterface" skip the mutual-exclusion check. extParmaMap
        // must not be null, because get is called on it directly.
        if (!SWCStringUtils.equals("calInterface", invokeType)) {
            String msg =
                CalPayrollTaskHelper.checkCalTaskIsMutex(calPayRollTask.getCalPayRollTaskId(), CalPersonOperationEnum.OP_CAL);
            if (SWCStringUtils.isNotEmpty(msg)) {
                return msg;
            }
        }
        // 2.2 计算条件校验
        
        return checkCalConditionInvalid(calPayRollTask, taskDyObj, extParmaMap);
    }

    /**
     * 2.2 计算条件校验
     */
    public String checkCalConditionInvalid(CalPayRollTask calPayRollTaskVo, DynamicObject taskDyObj, Map<String, Object> extParmaMap) {
        // The task must carry its calculation rule reference in calrulev; its id selects the rule
        // whose item entries are loaded below.
        DynamicObject calRuleHisObj = taskDyObj.getDynamicObject("calrulev");
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter qFilter = new QFilter("id", "=", calRuleHisObj.getLong("id"));
        // Because entry fields are selected, the query returns one flattened row per rule entry,
        // and each row also carries the rule id and name.
        DynamicObjectCollection calRuleData =
            calRuleHisHelper.queryOriginalCollection("id,name,calruleitementry.id,"
                    + "calruleitementry.salaryitem.id,calruleitementry.salaryitem.number,"
                    + "calruleitementry.salaryitem.name,calruleitementry.seq,"
                    + "calruleitementry.salaryitem.calblock,calruleitementry.salaryitem.taxtag",
                new QFilter[] {qFilter});
        String errorMsg = checkCalRuleData(calRuleData, calRuleHisObj.getString("name"));
        if (SWCStringUtils.isNotEmpty(errorMsg)) {
            return errorMsg;
        }
        Map<String, String> operationParam = calPayRollTaskVo.getOperationParam();
        // 开启个税计算时校验个税项目
        if (SWCStringUtils.equals("1", calPayRollTaskVo.getOpenTaxCal())) {
            // Only when openTaxCal is "1"; otherwise the tax item grouping and scheme matching are
            // skipped entirely.
            errorMsg = preCalCheck(calRuleData, taskDyObj, operationParam, extParmaMap);
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                return errorMsg;
            }
        }
        // Reached only when every check passed. The row count equals the entry count, so a rule
        // with 12 entries stores "12".
        operationParam.put("salaryItemCount", String.valueOf(calRuleData.size()));
        operationParam.put("calRuleHisId", String.valueOf(calRuleHisObj.getLong("id")));
        return null;
    }

    private String checkCalRuleData(DynamicObjectCollection calRuleData, String calRuleName) {
        String msg;
        // A rule with no entries yields an empty collection; null is treated the same way.
        if (calRuleData == null || calRuleData.size() == 0) {
            msg = ResManager.loadKDString("计算规则“%s”没有维护薪酬项目。", "SalaryCalCheckService_1",
                "swc-hsas-business", new Object[0]);
            return String.format(Locale.ROOT, msg, calRuleName);
        }
        for (DynamicObject entry : calRuleData) {
            // A null item number means the referenced salary item could not be resolved. The check
            // stops at the first such row and reports its seq.
            if (null == entry.getString("calruleitementry.salaryitem.number")) {
                String errorMsg = ResManager.loadKDString(
                    "计算规则“{0}”的第{1}行分录的薪酬项目不存在或已删除，请重新维护计算规则。",
                    "SalaryCalCheckService_2",
                    "swc-hsas-business", new Object[0]);
                return MessageFormat.format(errorMsg, calRuleName, entry.getInt("calruleitementry.seq"));
            }
        }
        return null;
    }

    private String preCalCheck(DynamicObjectCollection calRuleData, DynamicObject task, Map<String, String> operationParam,
        Map<String, Object> extParmaMap) {
        // Items are keyed by salary item id, so duplicate items in the rule collapse into one map
        // entry.
        Map<Long, DynamicObject> taxSourceItemMap = new HashMap<>(16);
        Map<Long, DynamicObject> taxResultItemMap = new HashMap<>(16);
        boolean haveNoItemForPreTax = false;
        boolean haveNoItemForAfterTax = false;
        for (DynamicObject entryObj : calRuleData) {
            // taxtag "1" marks a tax source item and "2" a tax result item. Other items count as
            // pre-tax when calblock is "0", and as after-tax otherwise.
            if (SWCStringUtils.equals(entryObj.getString("calruleitementry.salaryitem.taxtag"), "1")) {
                taxSourceItemMap.put(entryObj.getLong("calruleitementry.salaryitem.id"), entryObj);
            } else if (SWCStringUtils.equals(entryObj.getString("calruleitementry.salaryitem.taxtag"), "2")) {
                taxResultItemMap.put(entryObj.getLong("calruleitementry.salaryitem.id"), entryObj);
            } else if (SWCStringUtils.equals(entryObj.getString("calruleitementry.salaryitem.calblock"), "0")) {
                haveNoItemForPreTax = true;
            } else {
                haveNoItemForAfterTax = true;
            }
        }
        // All four groups must be non-empty. For example, a rule with only tax source and tax
        // result items fails because it has no non-tax items.
        if (!(haveNoItemForPreTax && haveNoItemForAfterTax && taxSourceItemMap.size() != 0 && taxResultItemMap.size() != 0)) {
            return ResManager.loadKDString(
                "计算规则“{0}”中，至少包含一个税前的非个税项目、税前的个税源项目、税后的个税结果项目、税后的非个税项目。",
                "SalaryCalCheckService_3", "swc-hsas-business",
                new Object[] {calRuleData.get(0).getString("name")});
        }

        long taxItemSchemeVid = task.getLong("taxitemschemev.id");
        // A zero id means the task has no scheme version reference; a non-zero id is stored first
        // and is overwritten below when a scheme matches.
        if (taxItemSchemeVid != 0) {
            operationParam.put("TAXITEMSCHEMEVID", String.valueOf(taxItemSchemeVid));
        }
        String msg = checkTaxItemSchema(task, taxSourceItemMap, taxResultItemMap, operationParam, extParmaMap);
        if (SWCStringUtils.isNotEmpty(msg)) {
            return msg;
        }
        
        return null;
    }

    /**
     * 校验核算任务是否匹配个税项目方案
     */
    private String checkTaxItemSchema(DynamicObject task, Map<Long, DynamicObject> taxSourceItemMap,
        Map<Long, DynamicObject> taxResultItemMap, Map<String, String> operationParam, Map<String, Object> extParmaMap) {
        // 获取个税项目映射方案
        DynamicObject taxProjectSchObj = matchTaxProjSchemeHis(task.getLong("org.id"), task.getLong("country.id"), task.getDate("enddate"));
        // No current, enabled, audited scheme for the task's organization and country, or no
        // version in force on or before the end date, gives this error.
        if (taxProjectSchObj == null) {
            return ResManager.loadKDString("当前核算任务无对应个税项目映射方案。", "SalaryCalCheckService_4", "swc-hsas-business",
                new Object[0]);
        }
        DynamicObjectCollection salaryMapEntry = taxProjectSchObj.getDynamicObjectCollection("salarymapentry");
        DynamicObjectCollection taxMapEntry = taxProjectSchObj.getDynamicObjectCollection("taxmapentry");
        // The scheme's salary mapping entries list the allowed tax source items, and its tax
        // mapping entries list the allowed tax result items.
        List<Long> preItemIdList = salaryMapEntry.stream().map(salaryMap -> salaryMap.getLong("presalaryitem.id")).collect(
            Collectors.toList());
        List<Long> afterItemIdList = taxMapEntry.stream().map(salaryMap -> salaryMap.getLong("aftersalaryitem.id"))
            .collect(Collectors.toList());

        boolean isMatch = true;
        List<String> failList = new ArrayList<>(10);
        // Every unmapped item is gathered in the list as "number：name" instead of stopping at the
        // first one, so the user sees all gaps at once.
        for (Map.Entry<Long, DynamicObject> sourceEntry : taxSourceItemMap.entrySet()) {
            if (!preItemIdList.contains(sourceEntry.getKey())) {
                isMatch = false;
                failList.add(sourceEntry.getValue().getString("calruleitementry.salaryitem.number") + "："
                    + sourceEntry.getValue().getString("calruleitementry.salaryitem.name"));
            }
        }
        for (Map.Entry<Long, DynamicObject> resultEntry : taxResultItemMap.entrySet()) {
            if (!afterItemIdList.contains(resultEntry.getKey())) {
                isMatch = false;
                failList.add(resultEntry.getValue().getString("calruleitementry.salaryitem.number") + "："
                    + resultEntry.getValue().getString("calruleitementry.salaryitem.name"));
            }
        }
        if (!isMatch) {
            String title = MessageFormat.format(ResManager.loadKDString(
                "核算任务（{0}）对应的个税项目映射方案“{1}”未包含以下个税源项目/个税结果项目。",
                "SalaryCalCheckService_6", "swc-hsas-business", new Object[0]),
                task.getString("number"), taxProjectSchObj.getString("name"));
            // These entries signal the caller to show a form titled by title that lists failList;
            // the returned text carries the same items inline.
            extParmaMap.put("isShowForm", Boolean.TRUE);
            extParmaMap.put("title", title);
            extParmaMap.put("failList", failList);
            // The set drops duplicate texts, and the order of the joined list is not fixed.
            Set<String> failParamSet = failList.stream().collect(Collectors.toSet());
            return MessageFormat.format(ResManager.loadKDString("核算任务（{0}）"
                    + "对应的个税项目映射方案“{1}”未包含以下个税源项目/个税结果项目:{2}。",
                "SalaryCalCheckService_7", "swc-hsas-business", new Object[] {}),
                task.getString("number"), taxProjectSchObj.getString("name"), SWCListUtils.join(failParamSet, ","));
        } 
        // On a match the matched scheme version id replaces any value taken from the task earlier.
        operationParam.put("TAXITEMSCHEMEVID", String.valueOf(taxProjectSchObj.getLong("id")));
        return null;
    }
    
    private DynamicObject matchTaxProjSchemeHis(long orgId, long countryId, Date endDate) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxprojscheme");
        // First step: find the current scheme record for the organization and country with status
        // "C" and enable "1"; the history current filter limits it to current data.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("country", "=", countryId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        BaseDataHisHelper.addHisCurrFilter(filter);
        DynamicObject[] taxProjSchObjArray = helper.query("id", new QFilter[] {filter});
        if (taxProjSchObjArray.length == 0) {
            return null;
        }
        // When several schemes match, only the first one returned is used.
        DynamicObject taxProjSch = taxProjSchObjArray[0];
        QFilter qFilter = new QFilter("boid", "=", taxProjSch.getLong("id"));
        // Second step: among the history versions of that scheme with a valid data status, keep
        // those whose bsed is on or before the task end date.
        qFilter.and("bsed", "<=", endDate);
        qFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        BaseDataHisHelper.addHisVerFilter(qFilter);
        // Sorting by bsed descending makes the version that started latest on or before the end date
        // come first, and that row is returned.
        return helper.queryOne("id,name,salarymapentry,presalaryitem,taxmapentry,aftersalaryitem", new QFilter[] {qFilter},
            "bsed desc");
    }
}
