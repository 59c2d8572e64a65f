// Stand-in for the host platform's BooleanProp: a typed field of an entity, as read from entity metadata.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BooleanProp extends DynamicProperty {
}
