// Stand-in for the host platform's property contract: a named property of an entity type.
package kd.bos.dataentity.metadata;


public interface IDataEntityProperty {

    String getName();

    /** The caption of the property; none unless the property class keeps one. */
    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }


    /** The entity type (or entry type) the property belongs to. */
    default kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getParent() {
        return null;
    }
}
