// Stand-in for the host platform's AdminDivisionProp field property (only its class is looked at).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AdminDivisionProp extends DynamicProperty {
}
