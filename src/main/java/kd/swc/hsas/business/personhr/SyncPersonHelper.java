/*
 * Re-syncs salary-side person tables from their HR source entities. A salary-side row keeps the
 * id of the HR row it mirrors, so each target row with one of the given ids is overwritten with
 * every value of the HR row of the same id; rows whose HR source is gone are left as they are.
 */
package kd.swc.hsas.business.personhr;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SyncPersonHelper {

    private static final Log LOGGER = LogFactory.getLog(SyncPersonHelper.class);

    /**
     * 根据HR实体数据重新同步人员信息中间表
     *
     * @param hrEntity   HR源实体
     * @param swcEntity  薪酬人员信息中间表实体
     * @param entityIds  中间表数据id
     */
    public void syncPersonOneEntity(String hrEntity, String swcEntity, List<Long> entityIds) {
        if (entityIds == null || entityIds.isEmpty()) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", entityIds);
        DynamicObject[] sources = new SWCDataServiceHelper(hrEntity).query("*", new QFilter[] {idFilter});
        SWCDataServiceHelper targetHelper = new SWCDataServiceHelper(swcEntity);
        DynamicObject[] targets = targetHelper.query("*", new QFilter[] {idFilter});
        Map<Long, DynamicObject> targetMap = new HashMap<>(targets.length);
        for (DynamicObject target : targets) {
            targetMap.put(target.getLong("id"), target);
        }
        int count = 0;
        for (DynamicObject source : sources) {
            DynamicObject target = targetMap.get(source.getLong("id"));
            if (target == null) {
                continue;
            }
            source.getValueMap().forEach(target::set);
            count++;
        }
        targetHelper.update(targetMap.values().toArray(new DynamicObject[0]));
        LOGGER.info("SyncPersonHelper.syncPersonOneEntity {} -> {}, synced:{}", hrEntity, swcEntity, count);
    }
}
