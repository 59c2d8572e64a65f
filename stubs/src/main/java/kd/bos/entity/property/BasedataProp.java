// Stand-in for the host platform's base-data property: a reference to a record of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, Object.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The type of the referenced entity. */
    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
