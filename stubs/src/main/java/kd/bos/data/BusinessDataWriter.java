// Stand-in for the host platform's data writer: saves records into the in-memory store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.store.EntityStore;

public class BusinessDataWriter {

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            pks[i] = EntityStore.save((DynamicObject) dataEntities[i]).getPkValue();
        }
        return pks;
    }
}
