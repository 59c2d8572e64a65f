// Stand-in for the salary base library's grid utilities: sends cell locks to the client through the view proxy.
package kd.swc.hsbp.common.util;

import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class SWCGridUtils {

    private SWCGridUtils() {
    }

    /** Locks (or unlocks) the given rows of each column: one "setCellLock" client action per column. */
    public static void lockCell(IClientViewProxy proxy, String entryKey, Map<String, int[]> columnRows, boolean lock) {
        for (Map.Entry<String, int[]> entry : columnRows.entrySet()) {
            proxy.invokeControlMethod(entryKey, "setCellLock", entry.getKey(), entry.getValue(), lock);
        }
    }
}
