package kd.swc.hsas.business.onhold.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Net-salary item lookups and amount display of the on-hold entry form.
 */
public class OnHoldDetailHelper {

    private OnHoldDetailHelper() {
    }

    /**
     * The item ids of a rule-to-item map whose values read "itemId||itemName".
     */
    public static Set<Long> getSalaryItemIdSet(Map<String, String> calRuleNetSalaryItemInfoMap) {
        Set<Long> salaryItemIdSet = new HashSet<>(16);
        for (String itemInfo : calRuleNetSalaryItemInfoMap.values()) {
            if (SWCStringUtils.isEmpty(itemInfo)) {
                continue;
            }
            int split = itemInfo.indexOf("||");
            salaryItemIdSet.add(Long.valueOf(split < 0 ? itemInfo : itemInfo.substring(0, split)));
        }
        return salaryItemIdSet;
    }

    /**
     * The precision and rounding of each salary item, keyed by the item id as text.
     */
    public static Map<String, DynamicObject> getSalaryItemDataPrecisionInfoMap(Set<Long> salaryItemIdSet) {
        Map<String, DynamicObject> precisionMap = new HashMap<>(salaryItemIdSet.size());
        if (salaryItemIdSet.isEmpty()) {
            return precisionMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObject[] items = helper.queryOriginalArray("id,dataprecision.scale,dataround.id",
                new QFilter[] {new QFilter("id", "in", salaryItemIdSet)});
        for (DynamicObject item : items) {
            precisionMap.put(item.getString("id"), item);
        }
        return precisionMap;
    }

    /**
     * The net amount for display: the currency sign, then the amount at the item's precision
     * and with the rounding mode of its rounding record; "" when there is no amount.
     */
    public static String getCalPersonAmount(Map<String, String> actualSalaryInfoMap,
                                            Map<String, DynamicObject> salaryItemDataPrecisionInfoMap, String salaryItemId) {
        String calAmount = actualSalaryInfoMap.get("calAmount");
        if (SWCStringUtils.isEmpty(calAmount)) {
            return "";
        }
        BigDecimal amount = new BigDecimal(calAmount);
        DynamicObject precision = salaryItemDataPrecisionInfoMap.get(salaryItemId);
        if (precision != null) {
            RoundingMode mode = ItemDataUtils.getRoundingMode(precision.getLong("dataround.id"));
            amount = amount.setScale(precision.getInt("dataprecision.scale"), mode);
        }
        String sign = actualSalaryInfoMap.get("calcurrencySign");
        return (sign == null ? "" : sign) + amount.toPlainString();
    }
}
