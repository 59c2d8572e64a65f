// Stand-in for the host platform's delete service: removes stored records by filter.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return EntityStore.delete(entityName, filters);
    }
}
