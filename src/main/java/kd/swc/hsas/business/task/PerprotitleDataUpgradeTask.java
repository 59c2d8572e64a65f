/*
 * Re-syncs every current-version row of two salary-side tables, professional titles and education
 * history, from their HR source entities, then disables a fixed schedule so the run happens once.
 * Pairs are processed in map order. For each pair, syncPersonWithBoid pages through ids and
 * dealSyncPersonEntity fans each page out to the SWC thread pool, where SyncPersonHelper syncs 500
 * ids per call.
 */
package kd.swc.hsas.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.ext.hrswc.thread.SWCThreadExecutorService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.swc.hsas.business.personhr.SyncPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCUnifiedTaskTypeEnum;

/**
 *职称信息、教育经历数据从HR实体重新同步
 */
public class PerprotitleDataUpgradeTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(PerprotitleDataUpgradeTask.class);
    
    /**
     * Maps each HR source entity to its target entity, kept in insertion order.
     */
    private static Map<String, String> formIdMap = new LinkedHashMap<>();
    
    static{
        
        formIdMap.put("hrpi_perprotitle", "hsas_perprotitlehr");
        formIdMap.put("hrpi_pereduexp", "hsas_pereduexp");
    }
    
    /**
     * 每次最多处理数量
     */
    public static final int DEAL_SIZE = 15000;
    
    /**
     * A full 15000-id page splits into three pool tasks.
     */
    public static final int DEFAULT_SIZE = 5000;
    
    /**
     * Each 5000-id task makes ten calls of 500 ids.
     */
    public static final int SAVE_DATA_SIZE = 500;
    
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        doUpgrade(map);
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        service.disableSchedule("48E6H33WE+OV");
    }
    
    private void doUpgrade(Map<String, Object> paramMap) {
        LOGGER.info("PerprotitleDataUpgradeTask...Start");
        formIdMap.forEach(this::syncPersonInfo);
    }


    private void syncPersonInfo(String orgEntity, String destEntity) {
        SWCDataServiceHelper desthelper = new SWCDataServiceHelper(destEntity);
        switch (destEntity) {
            case "hsas_perprotitlehr":
            case "hsas_pereduexp":
                // Matches every row, so only the current-version filter added per page narrows the
                // set.
                QFilter qFilter = QFilter.of("1 = 1");
                syncPersonWithBoid(orgEntity, destEntity, desthelper, qFilter);
                break;
            default:
                break;
        }
    }
    
    
    private void syncPersonWithBoid(String orgEntity, String destEntity, SWCDataServiceHelper desthelper, QFilter qFilter) {
        // Keyset paging cursor: each query reads only ids above the previous page's last id.
        Long maxBoId = 0L;
        while (true) {

            QFilter hisCurrFilter = BaseDataHisHelper.getAllHisCurrFilter();
            hisCurrFilter.and("id", ">", maxBoId);
            DynamicObject[] orgdys = desthelper.query("id", new QFilter[]{ qFilter,hisCurrFilter}, "id", DEAL_SIZE);
            if (orgdys == null || orgdys.length == 0) {
                break;
            }

            // Correct only if pages come back in ascending id order; e.g. a page ending at 30517
            // makes the next query start after 30517, and an empty page ends the loop.
            maxBoId = orgdys[orgdys.length - 1].getLong("id");
            // 人员信息中间表的boId集合
            Set<Long> entityBoIds = Arrays.stream(orgdys).map(single -> single.getLong("id"))
                    .collect(Collectors.toSet());
            dealSyncPersonEntity(orgEntity, destEntity, entityBoIds);
        }
    }


    private void dealSyncPersonEntity(String orgEntity, String destEntity, Set<Long> resBoIds) {
        // 启用线程池并发处理
        LOGGER.info("PerprotitleDataUpgradeTask...sync begin orgEntity:{}, destEntity:{}, resBoIds.size:{}", orgEntity, destEntity, resBoIds.size());
            // 根据resBoIds数量，按DEFAULT_SIZE上限切分
            List<List<Long>> subList = Lists.partition(new ArrayList(resBoIds), DEFAULT_SIZE);
            SyncPersonHelper syncPersonHelper = new SyncPersonHelper();
            List<Future<Boolean>> futureList = new ArrayList<>(subList.size());
            for (List<Long> empList : subList) {
                // Contexts are passed along so the pool thread runs under the caller's request and
                // operation context.
                Future<Boolean> future = SWCThreadExecutorService.submit(() -> {
                    List<List<Long>> subEntityBoIds = Lists.partition(empList, SAVE_DATA_SIZE);
                    for (List<Long> currentEntityBoIds : subEntityBoIds) {
                        syncPersonHelper.syncPersonOneEntity(orgEntity, destEntity, currentEntityBoIds);
                    }
                    return Boolean.TRUE;
                }, SWCUnifiedTaskTypeEnum.SWC_HSAS_PERSONSYNCTASK, RequestContext.get(), OperationContext.get());
                futureList.add(future);
            }
            RuntimeException failure = null;
            // Waits for every task in submission order; a failed task is logged and rethrown after
            // all have finished, so execute does not disable the schedule.
            for (Future<Boolean> future : futureList) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    LOGGER.error(e);
                    if (failure == null) {
                        failure = new RuntimeException(e);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    LOGGER.error(e);
                    throw new RuntimeException(e);
                }
            }
            if (failure != null) {
                throw failure;
            }
    }

}
