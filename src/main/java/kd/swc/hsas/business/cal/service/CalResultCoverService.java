/*
 * Task-level settings that result cover needs: the salary items of the task's calculation rule
 * (keyed by item name, as the Excel titles name them), the calculation parameters for a
 * recalculation, and the order in which persons are listed.
 */
package kd.swc.hsas.business.cal.service;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalResultCoverService {

    private static final Log logger = LogFactory.getLog(CalResultCoverService.class);

    /**
     * The person sort columns of the task, keyed by priority ("1", "2", …) with values
     * "column|asc" or "column|desc". No per-task setting is kept, so persons are listed by file
     * number ascending. The map is mutable: callers add their own keys.
     */
    public Map<String, String> getPersonSortColumnInfo(Long calTaskId) {
        Map<String, String> sortColumnMap = new LinkedHashMap<>(8);
        sortColumnMap.put("1", "filenumber|asc");
        return sortColumnMap;
    }

    /**
     * The parameters of a recalculation: "calType" as given, "taxitemschemev" (the task's tax item
     * scheme version id as a string, or null when it has none) and "salaryItemCount" (the number
     * of salary item entries of the task's calculation rule version).
     */
    public Map<String, Object> assembleCalParamMap(String calType, List<Long> personIdList, Long taskId) {
        Map<String, Object> calParamMap = new HashMap<>(4);
        calParamMap.put("calType", calType);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,taxitemschemev.id,calrulev.id", taskId);
        long taxItemSchemeVid = task == null ? 0L : task.getLong("taxitemschemev.id");
        calParamMap.put("taxitemschemev", taxItemSchemeVid == 0L ? null : String.valueOf(taxItemSchemeVid));
        int salaryItemCount = 0;
        if (task != null) {
            DynamicObject calRule = new SWCDataServiceHelper("hsas_calrule").queryOne(task.getLong("calrulev.id"));
            if (calRule != null) {
                salaryItemCount = calRule.getDynamicObjectCollection("calruleitementry").size();
            }
        }
        calParamMap.put("salaryItemCount", salaryItemCount);
        logger.info("assembleCalParamMap taskId:{}, persons:{}, params:{}", taskId,
                personIdList == null ? 0 : personIdList.size(), calParamMap);
        return calParamMap;
    }

    /**
     * The salary items of the task's calculation rule version, keyed by item name, in rule order.
     * Each value holds itemid, itemname and allowresultcover ("1" when the rule lets the item be
     * covered), and from the item itself calblock, datatype (its storage type), scale, outscale,
     * datalength and dataround. Items that the salary-item extension point excludes are left out.
     * An unknown task or rule gives an empty map.
     */
    public Map<String, Map<String, String>> getTaskRuleSalaryItemInfo(Long calTaskId) {
        Map<String, Map<String, String>> salaryItemMap = new LinkedHashMap<>(16);
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("id,calrulev.id", calTaskId);
        if (task == null) {
            return salaryItemMap;
        }
        DynamicObject calRule = new SWCDataServiceHelper("hsas_calrule").queryOne(task.getLong("calrulev.id"));
        if (calRule == null) {
            return salaryItemMap;
        }
        DynamicObjectCollection entries = calRule.getDynamicObjectCollection("calruleitementry");
        if (SWCListUtils.isEmpty(entries)) {
            return salaryItemMap;
        }
        List<Long> excludeItemIdList = CalResultCoverHelper.invokeResultCoverSalaryItemExtPoint(calTaskId);
        Map<Long, Map<String, String>> itemIdMap = new LinkedHashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            long itemId = entry.getLong("salaryitem.id");
            if (itemId == 0L || (excludeItemIdList != null && excludeItemIdList.contains(itemId))) {
                continue;
            }
            Map<String, String> itemMap = new HashMap<>(16);
            itemMap.put("itemid", String.valueOf(itemId));
            itemMap.put("itemname", entry.getString("salaryitem.name"));
            itemMap.put("allowresultcover", SWCStringUtils.equals("1", entry.getString("allowresultcover")) ? "1" : "0");
            itemIdMap.put(itemId, itemMap);
        }
        if (itemIdMap.isEmpty()) {
            return salaryItemMap;
        }
        CalResultCoverHelper.assembleSalaryItemData(itemIdMap);
        for (Map<String, String> itemMap : itemIdMap.values()) {
            salaryItemMap.put(itemMap.get("itemname"), itemMap);
        }
        return salaryItemMap;
    }
}
