// Stand-in for the host platform's typed property: a basedata reference, with its target entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    public BasedataProp() {
    }

    public BasedataProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
