// Stand-in for the host platform's load service: whole objects from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.bos.orm.store.QueryEngine;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, 0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, 0);
    }

    /**
     * This stub ignores selectProperties and returns every property of each stored object, whereas
     * the platform's load fills only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int top) {
        return QueryEngine.load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        List<DynamicObject> all = QueryEngine.load(entityName, filters, orderBy, 0);
        int from = Math.min(all.size(), Math.max(0, pageIndex) * pageSize);
        int to = Math.min(all.size(), from + pageSize);
        return all.subList(from, to).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>(pks.length);
        for (Object pk : pks) {
            DynamicObject stored = EntityStore.peek(type.getName(), pk);
            if (stored != null) {
                result.add(stored.copyDeep());
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject stored = EntityStore.peek(entityName, pk);
        return stored == null ? null : stored.copyDeep();
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /** References already hold their objects here, and reads go through to the store. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
    }
}
