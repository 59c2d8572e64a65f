// Stand-in for the host platform's main entity type: the type of a stored entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }
}
