// Stand-in for the host platform's main entity type: the type of a stored entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    private kd.bos.dataentity.entity.LocaleString displayName;

    /** The entity's caption (from its metadata file; null for a schemaless entity). */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }
}
