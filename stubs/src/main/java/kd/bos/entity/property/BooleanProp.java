// Stand-in for the host platform's Boolean property type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    public BooleanProp() {
    }

    public BooleanProp(String name) {
        super(name, Boolean.class);
    }
}
