// Stand-in for the host platform's reference-object cache switch: the in-memory store has no such cache, so it only records the flag.
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {

    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static void disableRefBasedataCache(boolean disable) {
        DISABLED.set(disable);
    }
}
