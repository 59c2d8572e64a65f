// Stand-in for the host platform's multi-select basedata property: several references to records of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;


public class MulBasedataProp extends DynamicProperty implements IBasedataField {

    private String baseEntityId;

    public MulBasedataProp() {
    }

    @Override
    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }


    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The type of one row: an fbasedataid basedata field referencing the target entity. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        DynamicObjectType itemType = new DynamicObjectType(name);
        itemType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        return itemType;
    }

    /** A multi-select field always reads as its row collection (an empty one when nothing is set). */
    @Override
    public Object getValue(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject) dataEntity).getDynamicObjectCollection(name);
    }
}
