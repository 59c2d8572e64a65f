// Stand-in for the host platform's delete service: removes stored records by id or filter.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        EntityStore.delete(type.getName(), Arrays.asList(pks));
    }
}
