// Stand-in for the host platform's base-data service: keeps control-org use ranges of preset data in the store.
package kd.bos.servicehelper.basedata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class BaseDataServiceHelper {

    private static final String USE_RANGE = "bos_basedatausereg";

    /** Replaces the use-range row of each preset record by one for its creating org. */
    public static void presetCtrlOrgUseRangData(String dbKey, String entityId, String tableName,
                                                Map<Long, Long> dataOrgMap, boolean isTreeType) {
        for (Map.Entry<Long, Long> entry : dataOrgMap.entrySet()) {
            EntityStore.delete(USE_RANGE, new QFilter[] {new QFilter("entitynumber", "=", entityId),
                new QFilter("dataid", "=", entry.getKey())});
            DynamicObject useRange = new DynamicObject(EntityMetadataCache.getDataEntityType(USE_RANGE));
            useRange.set("entitynumber", entityId);
            useRange.set("tablename", tableName);
            useRange.set("dataid", entry.getKey());
            useRange.set("useorg", entry.getValue());
            EntityStore.save(useRange);
        }
    }

    /** Records of the entity an org may use: created by it, assigned to it, or in its use range. */
    public static QFilter getBaseDataFilter(String entityId, Long orgId) {
        java.util.List<Object> ids = new java.util.ArrayList<>();
        for (DynamicObject row : EntityStore.select(USE_RANGE, new QFilter[] {
            new QFilter("entitynumber", "=", entityId), new QFilter("useorg", "=", orgId)})) {
            ids.add(row.get("dataid"));
        }
        return new QFilter("createorg.id", "=", orgId).or(new QFilter("useorg.id", "=", orgId))
            .or(new QFilter("id", "in", ids));
    }

    public static kd.bos.dataentity.entity.DynamicObjectCollection queryBaseData(String entityId, Long orgId,
                                                                                 QFilter filter, String selectFields) {
        return kd.bos.orm.store.QueryEngine.query(entityId, selectFields,
            new QFilter[] {filter, getBaseDataFilter(entityId, orgId)}, null, 0);
    }
}
