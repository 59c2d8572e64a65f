package kd.swc.hsas.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.store.EntityStore;

/** Builds records for tests: key/value pairs, an id from the store's sequence unless "id" is given. */
public final class StoreRows {

    private StoreRows() {
    }

    public static DynamicObject rec(String entity, Object... keyValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        object.set("id", EntityStore.nextId());
        return fill(object, keyValues);
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        return EntityStore.save(rec(entity, keyValues));
    }

    /** A reference to a record of an entity: only its id, reads go to the stored record. */
    public static DynamicObject ref(String entity, Object id) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        object.set("id", id);
        return object;
    }

    public static DynamicObject ref(DynamicObject stored) {
        return ref(stored.getDataEntityType().getName(), stored.getPkValue());
    }

    public static DynamicObject row(DynamicObject parent, String entry, Object... keyValues) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        row.set("id", EntityStore.nextId());
        return fill(row, keyValues);
    }

    private static DynamicObject fill(DynamicObject object, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }
}
