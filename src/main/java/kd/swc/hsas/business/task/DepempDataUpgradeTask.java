/*
 * Re-syncs three salary-side person tables from their HR source entities wherever current-version
 * rows still have unset fields, then re-syncs position-relation rows whose number disagrees with
 * the linked depemp row. execute runs the upgrade once and then disables a fixed schedule. For
 * each source/target pair, syncPersonWithBoid pages through matching ids, and dealSyncPersonEntity
 * splits each page into 5000-id chunks on the SWC thread pool, where SyncPersonHelper handles 500
 * ids per call. Pairs run in map order, so depemp is refreshed before the number comparison reads
 * it.
 */
package kd.swc.hsas.business.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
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
import kd.swc.hsbp.common.constants.SWCConstants;
import kd.swc.hsbp.common.enums.SWCUnifiedTaskTypeEnum;

/**
 * @description 人员信息中间表数据升级：对字段未初始化的数据（编号、任职编号、工作角色、显示名称、控制范围等）
 *              从HR实体重新同步，并重新同步编号与HR人员工作信息编号不一致的数据
 */
public class DepempDataUpgradeTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(DepempDataUpgradeTask.class);
    
    /**
     * Maps each HR source entity to its target salary entity; LinkedHashMap keeps insertion order,
     * which fixes the order in which the pairs are synced.
     */
    private static Map<String, String> formIdMap = new LinkedHashMap<>();
    
    static{
        
        formIdMap.put("hrpi_depemp", "hsas_depemp");
        formIdMap.put("hrpi_empposorgrel", "hsas_empposorgrelhr");
        formIdMap.put("hrpi_managingscope", "hsas_managingscope");
    }
    
    /**
     * 每次最多处理数量
     */
    public static final int DEAL_SIZE = 15000;
    
    /**
     * Ids per thread-pool task, so a full 15000-id page becomes three submitted tasks.
     */
    public static final int DEFAULT_SIZE = 5000;
    
    /**
     * Ids per syncPersonOneEntity call inside one task, so a 5000-id task makes ten calls.
     */
    public static final int SAVE_DATA_SIZE = 500;
    
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        doUpgrade(map);
        ScheduleManager service = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
        // Reached once every pair has been processed; a failed batch in dealSyncPersonEntity
        // throws, so the schedule stays enabled and runs again.
        service.disableSchedule("2R40OCRJI4BO");
    }
    
    private void doUpgrade(Map<String, Object> paramMap) {
        LOGGER.info("DepempDataUpgradeTaskStart");
        formIdMap.forEach(this::syncPersonInfo);
    }


    private void syncPersonInfo(String orgEntity, String destEntity) {
        SWCDataServiceHelper desthelper = new SWCDataServiceHelper(destEntity);
        // Each target gets its own filter for rows needing repair: reference fields equal to 0 and
        // text fields holding a single space count as unset, and an unlisted target does nothing.
        switch (destEntity) {
            case "hsas_depemp":
                QFilter qFilter = new QFilter("laborrelrecord", "=", 0);
                qFilter.or("assignno", "=", " ");
                qFilter.or("apositiontype", "=", " ");
                qFilter.or("number", "=", " ");
                qFilter.or("dutyworkroles", "=", 0);
                qFilter.or("orgteam", "=", 0);
                qFilter.or("otclassify", "=", 0);
                qFilter.or("showname", "=", " ");
                syncPersonWithBoid(orgEntity, destEntity, desthelper, qFilter);
                break;
            case "hsas_empposorgrelhr":
                qFilter = new QFilter("apositiontype", "=", " ");
                qFilter.or("number", "=", " ");
                qFilter.or("adminorgvid", "=", 0);
                // Both 0 and null are matched for adminorgvid, so either form of an unset value is
                // picked up.
                qFilter.or(QFilter.isNull("adminorgvid"));
                syncPersonWithBoid(orgEntity, destEntity, desthelper, qFilter);
                break;
            case "hsas_managingscope":
                qFilter = new QFilter("cmpemp", "=", 0);
                qFilter.or(QFilter.isNull("cmpemp"));
                syncPersonWithBoid(orgEntity, destEntity, desthelper, qFilter);
                break;
            default:
                break;
        }
    }
    
    
    private void syncPersonWithBoid(String orgEntity, String destEntity, SWCDataServiceHelper desthelper, QFilter qFilter) {
        // Keyset paging cursor: each query fetches only ids above the previous page's largest id,
        // so no row is read twice.
        Long maxBoId = 0L;
        while (true) {

            // Rebuilt on every pass so the id bound added next is applied to a fresh filter
            // carrying the current maxBoId.
            QFilter hisCurrFilter = BaseDataHisHelper.getAllHisCurrFilter();
            hisCurrFilter.and("id", ">", maxBoId);
            DynamicObject[] orgdys = desthelper.query("id", new QFilter[]{ qFilter,hisCurrFilter}, "id", DEAL_SIZE);
            if (orgdys == null || orgdys.length == 0) {
                break;
            }

            // Correct only if the page comes back sorted ascending by id; e.g. a page ending at
            // 48210 makes the next query start after 48210, and an empty page ends the loop.
            maxBoId = orgdys[orgdys.length - 1].getLong("id");
            // 人员信息中间表的boId集合
            Set<Long> entityBoIds = Arrays.stream(orgdys).map(single -> single.getLong("id"))
                    .collect(Collectors.toSet());
            dealSyncPersonEntity(orgEntity, destEntity, entityBoIds);
        }
        
        // Only for the position-relation target, a second pass re-syncs rows whose number differs
        // from the linked depemp row, whether or not the filter pass already touched them.
        if("hsas_empposorgrelhr".equals(destEntity)) {
            Set<Long> resBoIds = compareNumber();
            dealSyncPersonEntity(orgEntity, destEntity, resBoIds);
        }
    }


    private void dealSyncPersonEntity(String orgEntity, String destEntity, Set<Long> resBoIds) {
        // 启用线程池并发处理
        LOGGER.info("DepempDataUpgradeTask...sync begin orgEntity:{}, destEntity:{}, resBoIds.size:{}", orgEntity, destEntity, resBoIds.size());
            // 根据resBoIds数量，按DEFAULT_SIZE上限切分
            List<List<Long>> subList = Lists.partition(new ArrayList(resBoIds), DEFAULT_SIZE);
            SyncPersonHelper syncPersonHelper = new SyncPersonHelper();
            List<Future<Boolean>> futureList = new ArrayList<>(subList.size());
            for (List<Long> empList : subList) {
                // The caller's request and operation contexts are passed along so each pool thread
                // runs under the same context.
                Future<Boolean> future = SWCThreadExecutorService.submit(() -> {
                    List<List<Long>> subEntityBoIds = Lists.partition(empList, SAVE_DATA_SIZE);
                    for (List<Long> currentEntityBoIds : subEntityBoIds) {
                        syncPersonHelper.syncPersonOneEntity(orgEntity, destEntity, currentEntityBoIds);
                    }
                    return Boolean.TRUE;
                }, SWCUnifiedTaskTypeEnum.SWC_HSAS_PERSONSYNCTASK, RequestContext.get(), OperationContext.get());
                futureList.add(future);
            }
            // Waits in submission order; every failure is logged and, once all futures have been
            // checked, the first one is rethrown.
            Exception failure = null;
            for (Future<Boolean> future : futureList) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    LOGGER.error(e);
                    if (failure == null) {
                        failure = e;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    LOGGER.error(e);
                    throw new IllegalStateException(e);
                }
            }
            if (failure != null) {
                throw new IllegalStateException(failure);
            }
    }


    private Set<Long> compareNumber() {
        StringBuilder sql = new StringBuilder("SELECT ");
        String dbName = SWCConstants.SWC_ROUETE;
        // Reads at most 100000 boids, joining current versions of both tables on the depemp id and
        // keeping rows whose number columns differ.
        sql.append( " TOP 100000 ")
                .append(" H.FBOID boid ")
                .append(" FROM T_HSAS_EMPPOSORGRELHR H INNER JOIN T_HSAS_DEPEMP D ON H.FDEPEMPID = D.FID AND H.FISCURRENTVERSION = '1' AND D.FISCURRENTVERSION = '1' ")
                .append(" WHERE H.FNUMBER !=D.FNUMBER  ");
        DataSet ds = DB.queryDataSet(this.getClass().getName() + ".compareNumber", dbName, sql.toString());
        // A null DataSet yields an empty set, so the caller's re-sync submits nothing.
        if(ds != null){
            Set<Long> numberBoIds = new HashSet<>(16);
            while (ds.hasNext()) {
                // 获取行数据
                final Row row = ds.next();
                numberBoIds.add(row.getLong("boid"));
            }
            ds.close();
            return numberBoIds;
        }
        return new HashSet<>(0);
    }

}
