// Stand-in for the host platform's entry property: a collection of rows of their own type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;

    public EntryProp(String name) {
        super(name, Object.class);
        this.itemType = new DynamicObjectType(name);
    }

    /** The type of one row. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
