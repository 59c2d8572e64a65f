// Stand-in for the host platform's Decimal property type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    public DecimalProp() {
    }

    public DecimalProp(String name) {
        super(name, java.math.BigDecimal.class);
    }
}
