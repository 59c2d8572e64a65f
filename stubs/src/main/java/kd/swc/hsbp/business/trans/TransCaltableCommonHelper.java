// Stand-in for the salary base library's cal-table transfer helper: statuses per trigger and the transfer queue.
package kd.swc.hsbp.business.trans;

import java.util.Arrays;
import java.util.List;

import kd.swc.hsbp.common.enums.CalStateEnum;

public class TransCaltableCommonHelper {

    /** Trigger "1" transfers once calculated (fully or partly); any other trigger once audited. */
    public static List<String> getStatusByTrastrigger(String trastrigger) {
        if ("1".equals(trastrigger)) {
            return Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());
        }
        return Arrays.asList(CalStateEnum.AUDIT.getCode());
    }

    /** Queues a cal-table transfer of the task for the trigger: a row of hsbp_transtask in the store. */
    public static void addTransTask(Long calTaskId, String trigger) {
        kd.bos.dataentity.entity.DynamicObject task = new kd.bos.dataentity.entity.DynamicObject(
                kd.bos.entity.EntityMetadataCache.getDataEntityType("hsbp_transtask"));
        task.set("caltask", calTaskId);
        task.set("trigger", trigger);
        kd.bos.orm.store.EntityStore.save(task);
    }
}
