// Stand-in for the salary base library's data helper for one entity, running on the in-memory store.
package kd.swc.hsbp.business.servicehelper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SWCDataServiceHelper extends HRBaseServiceHelper {

    public SWCDataServiceHelper(String entityName) {
        super(entityName);
    }

    /** The stored record with this id (a copy), or null. */
    public kd.bos.dataentity.entity.DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    /** A new object of this helper's entity holding only the id (a reference, not loaded). */
    public kd.bos.dataentity.entity.DynamicObject generateDynamicObject(Object pk, String selectProperties) {
        return generateDynamicObject(getEntityName(), pk, selectProperties);
    }

    /** A new object of the given entity holding only the id (a reference, not loaded). */
    public kd.bos.dataentity.entity.DynamicObject generateDynamicObject(String entityName, Object pk,
                                                                        String selectProperties) {
        kd.bos.dataentity.entity.DynamicObject object = new kd.bos.dataentity.entity.DynamicObject(
            kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName));
        object.set("id", pk);
        return object;
    }
}
