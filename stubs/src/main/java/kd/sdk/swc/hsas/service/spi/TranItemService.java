// Stand-in for the SDK's transfer-item service: reads item values of calculation results (hsas_caltable) into transfer rows.
package kd.sdk.swc.hsas.service.spi;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public interface TranItemService {

    static TranItemService getInstance(String itemType) {
        return new TranItemService() {
        };
    }

    /** Item id to its details, read from the salary item base data. */
    default Map<Long, Map<String, Object>> getItemInfo(Set<Long> itemIds) {
        Map<Long, Map<String, Object>> info = new HashMap<>(itemIds.size());
        for (Long itemId : itemIds) {
            Map<String, Object> detail = new HashMap<>(4);
            DynamicObject item = EntityStore.peek("hsbs_salaryitem", itemId);
            detail.put("id", itemId);
            detail.put("number", item == null ? String.valueOf(itemId) : item.getString("number"));
            info.put(itemId, detail);
        }
        return info;
    }

    /**
     * Sets each item's calculated amount on the person's row, in the column named by the item
     * number, and marks the persons that got a value.
     */
    default void setItemData(Map<Long, DynamicObject> tableMap, Map<Long, DynamicObject> itemEntrys,
                             DynamicObject caltask, Map<Long, Map<String, Object>> itemDetailMap, Set<Long> filledIds) {
        QFilter filter = new QFilter("calpersonid", "in", tableMap.keySet());
        for (DynamicObject calTable : EntityStore.select("hsas_caltable", new QFilter[] {filter})) {
            DynamicObject row = tableMap.get(calTable.getLong("calpersonid"));
            for (DynamicObject entry : calTable.getDynamicObjectCollection("hsas_caltableentry")) {
                long itemId = entry.getLong("salaryitem.id");
                if (itemEntrys.containsKey(itemId)) {
                    Map<String, Object> detail = itemDetailMap == null ? null : itemDetailMap.get(itemId);
                    String column = detail == null ? String.valueOf(itemId) : String.valueOf(detail.get("number"));
                    row.set(column, entry.get("calamountvalue"));
                    filledIds.add(row.getLong("calpersonid"));
                }
            }
        }
    }
}
