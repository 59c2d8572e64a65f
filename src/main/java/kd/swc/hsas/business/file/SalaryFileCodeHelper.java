/*
 * Gives salary files their salary code. refresh() fills the code of every salary file that has none:
 * all versions of one file (same boid) share one code, taken from the code already held by a version
 * or else from the number of its first version. The codes handed out in a run are kept in memory so
 * that versions met later get the same code; clear() drops them when the run is over.
 */
package kd.swc.hsas.business.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SalaryFileCodeHelper {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileCodeHelper.class);

    private static final Map<Long, String> CODE_CACHE = new ConcurrentHashMap<>(16);

    /**
     * 补全薪资档案的薪资编码
     */
    public static void refresh() {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObject[] files = fileHelper.query("id, boid, number, salarycode", new QFilter[0], "id");
        for (DynamicObject file : files) {
            String code = file.getString("salarycode");
            if (SWCStringUtils.isNotEmpty(code)) {
                CODE_CACHE.putIfAbsent(boid(file), code);
            }
        }
        List<DynamicObject> waitSave = new ArrayList<>(10);
        for (DynamicObject file : files) {
            if (SWCStringUtils.isNotEmpty(file.getString("salarycode"))) {
                continue;
            }
            String code = CODE_CACHE.computeIfAbsent(boid(file), key -> file.getString("number"));
            file.set("salarycode", code);
            waitSave.add(file);
        }
        LOGGER.info("SalaryFileCodeHelper.refresh...size= {}", waitSave.size());
        if (!waitSave.isEmpty()) {
            fileHelper.update(waitSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 清理本次刷新缓存的薪资编码
     */
    public static void clear() {
        CODE_CACHE.clear();
    }

    private static Long boid(DynamicObject file) {
        long boid = file.getLong("boid");
        return boid == 0L ? file.getLong("id") : boid;
    }
}
