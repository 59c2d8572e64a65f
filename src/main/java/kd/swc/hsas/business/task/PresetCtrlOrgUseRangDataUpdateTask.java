/*
 * Rewrites control-organization use-range data for the system-preset salary calculation styles,
 * then disables its own job and schedule. updateData pairs each preset row's id with its creating
 * org and hands that map to the platform's preset routine.
 */
package kd.swc.hsas.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * <p>
 *     预置数据对应的控制组织使用范围更新
 * </p>
 */
public class PresetCtrlOrgUseRangDataUpdateTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(PresetCtrlOrgUseRangDataUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        try {
            // Treated as a non-tree entity on the swc database route.
            updateData("swc", "hsas_salarycalcstyle", false);
            // 此任务只需要执行一次
            ScheduleManager serviceManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(this.taskId);
            // Disabling happens only after updateData returns, so a failed update only logs the
            // error and leaves the task scheduled.
            serviceManager.disableJob(taskInfo.getJobId());
            serviceManager.disableSchedule(taskInfo.getScheduleId());
        } catch (Exception exception) {
            LOGGER.error("PresetCtrlOrgUseRangDataUpdateTask update error", exception);
        }
    }

    /**
     * 获取预置数据，更新对应的控制组织使用范围
     * @param dbKey       数据库路由
     * @param entityId    实体标识
     * @param isTreeType  是否为树型实体
     */
    private void updateData(String dbKey, String entityId, boolean isTreeType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
        QFilter filter = new QFilter("issyspreset", "=", "1");
        DynamicObject[] dataArray = helper.query("id,createorg", new QFilter[]{filter});
        // The physical table name is derived from the entity id, e.g. t_hsas_salarycalcstyle.
        String tableName = "t_" + entityId;
        Map<Long, Long> dataOrgMap = new HashMap<>(16);
        for (DynamicObject data : dataArray) {
            // Keyed by row id; an empty query result passes an empty map.
            dataOrgMap.put(data.getLong("id"), data.getLong("createorg.id"));
        }
        BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entityId, tableName, dataOrgMap, isTreeType);
    }
}
