// Stand-in for the host platform's typed property: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp() {
    }

    public TextProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
