// Stand-in for the host platform's VarcharProp field property (only its class is looked at).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class VarcharProp extends DynamicProperty {
}
