// Stand-in for the host platform's Text property type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    public TextProp() {
    }

    public TextProp(String name) {
        super(name, String.class);
    }
}
