// Stand-in for the host platform's data reader: loads a stored record by id from the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.store.EntityStore;

public class BusinessDataReader {

    /** A copy of the stored record, or null when there is none. */
    public static Object loadSingle(Object pk, DynamicObjectType type) {
        kd.bos.dataentity.entity.DynamicObject stored = EntityStore.peek(type.getName(), pk);
        return stored == null ? null : stored.copyDeep();
    }
}
