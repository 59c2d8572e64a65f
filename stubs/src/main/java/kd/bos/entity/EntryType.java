// Stand-in for the host platform's entry entity type: the row type of an entry, with the properties registered on it.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
