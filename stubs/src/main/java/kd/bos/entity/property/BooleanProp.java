// Stand-in for the host platform's typed property: a check-box field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {

    public BooleanProp() {
    }

    public BooleanProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
