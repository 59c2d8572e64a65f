// Stand-in for the host platform's entity type: a name and its properties, growing as values are set.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;


public class DynamicObjectType {

    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }

    public String getName() {
        return name;
    }

    /**
     * Returns a copy in this stub, so adding to the result leaves the type unchanged.
     */
    public DataEntityPropertyCollection getProperties() {
        synchronized (properties) {
            DataEntityPropertyCollection copy = new DataEntityPropertyCollection();
            copy.addAll(properties);
            return copy;
        }
    }

    public DynamicProperty getProperty(String propertyName) {
        synchronized (properties) {
            IDataEntityProperty property = properties.get(propertyName);
            return property instanceof DynamicProperty ? (DynamicProperty) property : null;
        }
    }

    public void addProperty(IDataEntityProperty property) {
        synchronized (properties) {
            if (properties.get(property.getName()) == null) {
                properties.add(property);
                if (property instanceof DynamicProperty) {
                    ((DynamicProperty) property).setParent(this);
                }
            }
        }
    }

    /** Schemaless entities gain a plain property the first time a value is set under its name. */
    public void ensureProperty(String propertyName) {
        synchronized (properties) {
            if (properties.get(propertyName) == null) {
                DynamicProperty property = new DynamicProperty(propertyName, Object.class);
                property.setParent(this);
                properties.add(property);
            }
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
