// Stand-in for the host platform's DateTime property type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp() {
    }

    public DateTimeProp(String name) {
        super(name, java.util.Date.class);
    }
}
