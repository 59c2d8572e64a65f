// Stand-in for the host platform's typed property: a decimal field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    public DecimalProp() {
    }

    public DecimalProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
