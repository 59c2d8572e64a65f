// Stand-in for the host platform's property contract: a named property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    Class<?> getPropertyType();

    default kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return null;
    }
}
