// Stand-in for the host platform's main entity type: the type of a stored entity.
package kd.bos.entity;


public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The property of this name, or null. */
    public kd.bos.dataentity.metadata.IDataEntityProperty findProperty(String propertyName) {
        return getProperty(propertyName);
    }

    /** Every property of this type by name. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : getProperties()) {
            fields.put(property.getName(), property);
        }
        return fields;
    }


    private kd.bos.dataentity.entity.LocaleString displayName;

    /** The entity's caption (from its metadata file; null for a schemaless entity). */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    /** This type under its own name and the row type of each entry (from its metadata file), by name. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> entities = new java.util.LinkedHashMap<>();
        entities.put(getName(), this);
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : getProperties()) {
            if (property instanceof kd.bos.entity.property.EntryProp) {
                entities.put(property.getName(),
                        (EntityType) ((kd.bos.entity.property.EntryProp) property).getDynamicCollectionItemPropertyType());
            }
        }
        return entities;
    }
}
