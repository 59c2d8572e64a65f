// Stand-in for the host platform's basedata field contract: a field that refers to records of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;


public interface IBasedataField {

    /** The type of the referenced entity. */
    DynamicObjectType getComplexType();
}
