// Stand-in for the salary base library's calculation-progress cache: counters per progress key in an app cache.
package kd.swc.hsbp.business.formula.utils;

import java.util.HashMap;
import java.util.Map;

import kd.swc.hsbp.common.cache.ISWCAppCache;

public class FormulaCacheUtils {

    /** Adds the counts to the entry under key: {successcount, failcount, stopcount}. */
    @SuppressWarnings("unchecked")
    public static synchronized void updateProgress(ISWCAppCache appCache, int successCount, int failCount,
                                                   int stopCount, String key) {
        Map<String, Integer> progress = appCache.get(key, HashMap.class);
        if (progress == null) {
            progress = new HashMap<>(4);
        }
        progress.merge("successcount", successCount, Integer::sum);
        progress.merge("failcount", failCount, Integer::sum);
        progress.merge("stopcount", stopCount, Integer::sum);
        appCache.put(key, progress);
    }
}
