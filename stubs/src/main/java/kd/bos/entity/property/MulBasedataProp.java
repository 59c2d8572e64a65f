// Stand-in for the host platform's multi-select base-data property: rows whose fbasedataid references another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, Object.class);
        this.itemType = new DynamicObjectType(name);
        this.itemType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
    }

    /** The type of one row: an fbasedataid base-data field. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).getDynamicObjectCollection(name);
    }
}
