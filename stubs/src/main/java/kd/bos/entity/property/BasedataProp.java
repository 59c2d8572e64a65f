// Stand-in for the host platform's basedata property: a reference to a record of another entity, whose type comes from the metadata cache.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;


public class BasedataProp extends FieldProp implements IBasedataField {

    private String baseEntityId;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        super(name, Object.class);
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }


    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of the referenced entity (the same as getComplexType). */
    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }
}
