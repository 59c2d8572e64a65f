// Stand-in for the host platform's permission service: users are not administrators unless "bos_user" holds issuperuser=true for them.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.EntityStore;

public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        DynamicObject user = EntityStore.peek("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }
}
