// Stand-in for the host platform's permission service: which users are super users.
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {

    /** Ids of the super users; empty unless the host (or a test) adds some. */
    public static final Set<Long> SUPER_USERS = ConcurrentHashMap.newKeySet();

    public static boolean isSuperUser(long userId) {
        return SUPER_USERS.contains(userId);
    }
}
