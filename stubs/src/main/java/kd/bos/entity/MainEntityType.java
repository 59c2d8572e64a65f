// Stand-in for the host platform's main entity type: the type of a stored entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** Every property of the type by name (typed ones where a metadata file gives them). */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : getProperties()) {
            fields.put(property.getName(), property);
        }
        return fields;
    }
}
