// Stand-in for the host platform's privacy center: no desensitization rule is configured here, so values pass unchanged.
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterServiceHelper {

    /** The value as shown in the given scene ("EXPORT", "LIST"...); with no rule, the value itself. */
    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene,
                                             DynamicObject dataEntity, Object value) {
        return value;
    }
}
