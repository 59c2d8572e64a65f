// Stand-in for the host platform's typed property: a date-time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp() {
    }

    public DateTimeProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
