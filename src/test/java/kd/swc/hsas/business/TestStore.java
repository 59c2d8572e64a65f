package kd.swc.hsas.business;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.store.EntityStore;

/** Test data in the store stand-in: records built from key/value pairs. */
public final class TestStore {

    public static final long USER_ID = 7001L;

    private TestStore() {
    }

    /** Empties the store and sets the current user, as the host does before a call. */
    public static void reset() {
        EntityStore.clear();
        RequestContext context = new RequestContext();
        context.setCurrUserId(USER_ID);
        context.setTraceId("trace-1");
        RequestContext.set(context);
    }

    public static DynamicObject build(String entity, Object... keyValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        return EntityStore.save(build(entity, keyValues));
    }

    /** A new entry row of the collection with these values. */
    public static DynamicObject row(DynamicObjectCollection rows, Object... keyValues) {
        DynamicObject row = rows.addNew();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    public static DynamicObject load(String entity, Object pk) {
        return EntityStore.peek(entity, pk);
    }
}
