/*
 * Row-level locks on pay detail rows in t_hsas_paydetail_a, held in three columns: daemon instance
 * id, lock uuid and operation. Locking runs one conditional update that claims only free rows, in
 * its own transaction. It then reads the rows back and reports every row whose three columns
 * differ from the caller's, with a localized message naming the operation that holds it. Unlocking
 * clears the columns only where they match the caller's values. The OperateOption helpers carry
 * the lock uuid, operation and batch ids between stages of one request, and the uuid defaults to
 * the current trace id.
 */
package kd.swc.hsas.business.agencypay;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.swc.hsbp.common.api.SvcDaemonService;
import kd.swc.hsbp.common.constants.SWCBaseConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.util.SwcBizServiceFactory;

public class PayDetailLockHelper {

    private static final Log LOG = LogFactory.getLog(PayDetailLockHelper.class);

    /**
     * flag() gives the instance id written to fsvcdaemoninstid when locking and compared when
     * checking and unlocking; the static block registers the entity with this service once, at
     * class load, before any lock call runs.
     */
    protected static final SvcDaemonService svcDaemonService = (SvcDaemonService) SwcBizServiceFactory.lookupV2(SvcDaemonService.class, "SwcSvcDaemonService");

    /**
     * The where clause touches only free rows (null or 0 instance id), so a row held by another
     * lock is never overwritten; the three placeholders are filled by initSqlInfo as params[0..2],
     * and callers finish the statement with the key column and lockSqlEnd.
     */
    protected static final String lockSqlStart = " update t_hsas_paydetail_a set fsvcdaemoninstid = ? ,flockuuid = ? , foperate = ?  where (fsvcdaemoninstid is null or fsvcdaemoninstid = 0)  and ";
    protected static final String unlockSqlStart = " update t_hsas_paydetail_a set fsvcdaemoninstid = 0 ,flockuuid = ' ' , foperate = ' '  where fsvcdaemoninstid = ? and flockuuid = ? and foperate = ? and ";
    protected static final String unlockSqlStartWithoutInst = " update t_hsas_paydetail_a set fsvcdaemoninstid = 0 ,flockuuid = ' ' , foperate = ' '  where flockuuid = ? and foperate = ? and ";
    protected static final String byIdField = "fid";
    protected static final String byPersonIdField = "fcalpersonid";

    /**
     * The list opens with a literal 0 so each id can be appended as ",?" with no comma tracking;
     * for two ids by id the tail becomes "fid in (0 ,?,?)".
     */
    protected static final String lockSqlEnd = " in (0 ";

    protected static final String queryLockedSqlStart = " select ";
    protected static final String queryLockedSqlEnd = " ,fsvcdaemoninstid,flockuuid,foperate from t_hsas_paydetail_a where ";

    static {
        // The string arguments are passed to the daemon service as they stand.
        svcDaemonService.registerDaemonObject("hsas_paydetail", "svcdaemoninst", "clearfield");
    }

    /**
     * The overloads without a lockUuid take the current trace id; the ByPerson variants match on
     * fcalpersonid instead of fid.
     */
    public static Map<Long, String> lockData(String operate, List<Long> ids) {
        return lockData(RequestContext.get().getTraceId(), operate, ids);
    }

    public static Map<Long, String> lockData(String lockUuid, String operate, List<Long> ids) {
        return lockData(lockUuid, operate, ids, byIdField);
    }

    public static Map<Long, String> lockDataByPerson(String operate, List<Long> ids) {
        return lockData(RequestContext.get().getTraceId(), operate, ids, byPersonIdField);
    }

    public static Map<Long, String> lockDataByPerson(String lockUuid, String operate, List<Long> ids) {
        return lockData(lockUuid, operate, ids, byPersonIdField);
    }

    public static void unlockData(String operate, List<Long> ids) {
        unlockData(RequestContext.get().getTraceId(), operate, ids);
    }

    public static void unlockData(String lockUuid, String operate, List<Long> ids) {
        unlockData(lockUuid, operate, ids, byIdField);
    }

    public static void unlockDataByPerson(String operate, List<Long> ids) {
        unlockData(RequestContext.get().getTraceId(), operate, ids, byPersonIdField);
    }

    public static void unlockDataByPerson(String lockUuid, String operate, List<Long> ids) {
        unlockData(lockUuid, operate, ids, byPersonIdField);
    }

    /**
     * 不校验锁的实例id，只根据锁的uuid和操作按id解锁
     * @param lockUuid
     * @param operate
     * @param ids
     */
    public static void unlockDataWithoutInst(String lockUuid, String operate, List<Long> ids) {
        unlockDataWithoutInst(lockUuid, operate, ids, byIdField);
    }

    /**
     * 不校验锁的实例id，只根据锁的uuid和操作按核算人员id解锁
     * @param lockUuid
     * @param operate
     * @param ids
     */
    public static void unlockDataByPersonWithoutInst(String lockUuid, String operate, List<Long> ids) {
        unlockDataWithoutInst(lockUuid, operate, ids, byPersonIdField);
    }

    /**
     * Empty ids return an empty map at once; a missing uuid or operation is logged and an empty
     * map is returned without any update being run.
     */
    public static Map<Long, String> lockData(String lockUuid, String operate, List<Long> ids, String byField) {
        if (CollectionUtils.isEmpty(ids)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        if (StringUtils.isEmpty(lockUuid) || StringUtils.isEmpty(operate)) {
            LOG.error("PayDetailLockHelper lockData error: lockUuid={}/operate={} is null.",lockUuid, operate);
            return Maps.newHashMapWithExpectedSize(ids.size());
        }
        // Three lock values come first, then one slot per id, matching the placeholder order built
        // by initSqlInfo.
        Object[] params = new Object[ids.size() + 3];
        StringBuilder sqlBuilder = new StringBuilder(lockSqlStart);
        sqlBuilder.append(byField).append(lockSqlEnd);
        initSqlInfo(lockUuid, operate, ids, params, sqlBuilder);
        // requiresNew commits the claim independently of the caller's transaction; on failure it
        // is rolled back and the exception rethrown, and the handle is always closed in finally.
        TXHandle txHandle = TX.requiresNew();
        try {
            HRDBUtil.execute(SWCBaseConstants.DB_ROUTE_SWC, sqlBuilder.toString(), params);
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
        // Success is judged by reading back, because rows already held elsewhere were skipped by
        // the update and still carry the other holder's values.
        return getLockFailIdAndMsgmap(lockUuid, operate, ids, byField);
    }

    /**
     * Ids absent from the table produce no entry. With the person field several rows can share one
     * key, so put keeps only the last message for that person.
     */
    private static Map<Long, String> getLockFailIdAndMsgmap(String lockUuid, String operate, List<Long> ids, String byField) {
        long svcDaemonInstId = svcDaemonService.flag();
        StringBuilder sqlBuilder = new StringBuilder(queryLockedSqlStart);
        sqlBuilder.append(byField).append(queryLockedSqlEnd).append(byField).append(lockSqlEnd);
        for (Long id : ids){
            sqlBuilder.append(",?");
        }
        sqlBuilder.append(')');
        Map<Long, String> lockFailIdAndMsgmap = Maps.newHashMapWithExpectedSize(ids.size());
        Map<String,String> operateNameMap = getComboItemNameMap("hsas_paydetail", "operate");
        try(DataSet dataSet = HRDBUtil.queryDataSet("lock_hsas_paydetail_" + lockUuid, SWCBaseConstants.DB_ROUTE_SWC, sqlBuilder.toString(), ids.toArray(new Object[0]))){
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long byFieldId = row.getLong(byField);
                Long dbSvcDaemonInstId = row.getLong("fsvcdaemoninstid");
                String dbLockUuid = row.getString("flockuuid");
                String dbOperate = row.getString("foperate");
                // A row fails if any of the three values differs; for example, the same uuid and
                // operation written by another daemon instance still counts as locked by someone
                // else.
                if ( dbSvcDaemonInstId != svcDaemonInstId
                    || ! StringUtil.equals(dbLockUuid, lockUuid)
                    || ! StringUtil.equals(dbOperate, operate)) {
                    String msg = "";
                    // Disapprove and dodisapprove get messages naming the related calculation list
                    // or salary approval bill; every other holder gets the general message. In
                    // each message, {0} is the holder's display name and {1} the caller's, both
                    // looked up in the operate combo items; an unknown value yields null.
                    if (StringUtil.equals(dbOperate, "disapprove")) {
                        msg = ResManager.loadKDString("发放明细关联的核算名单正在{0}，无法{1}。",
                            "PayDetailLockHelper_2", "swc-hsas-business",
                            operateNameMap.get(dbOperate), operateNameMap.get(operate));
                    } else if (StringUtil.equals(dbOperate, "dodisapprove")) {
                        msg = ResManager.loadKDString("发放明细关联的薪资审批单正在{0}，无法{1}。",
                            "PayDetailLockHelper_3", "swc-hsas-business",
                            operateNameMap.get(dbOperate), operateNameMap.get(operate));
                    } else {
                        msg = ResManager.loadKDString("发放明细正在{0}，无法{1}。",
                            "PayDetailLockHelper_1", "swc-hsas-business",
                            operateNameMap.get(dbOperate), operateNameMap.get(operate));
                    }
                    lockFailIdAndMsgmap.put(byFieldId, msg);
                }
            }
        }
        return lockFailIdAndMsgmap;
    }

    /**
     * Only rows whose instance id, uuid and operation all equal the caller's are cleared; rows
     * held by others stay as they are, and nothing reports how many rows changed.
     */
    public static void unlockData(String lockUuid, String operate, List<Long> ids, String byField) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        if (StringUtils.isEmpty(lockUuid) || StringUtils.isEmpty(operate)) {
            LOG.error("PayDetailLockHelper unlockData error: lockUuid={}/operate={} is null.",lockUuid, operate);
            return;
        }
        Object[] params = new Object[ids.size() + 3];
        StringBuilder sqlBuilder = new StringBuilder(unlockSqlStart);
        sqlBuilder.append(byField).append(lockSqlEnd);
        initSqlInfo(lockUuid, operate, ids, params, sqlBuilder);
        TXHandle txHandle = TX.requiresNew();
        try {
            HRDBUtil.execute(SWCBaseConstants.DB_ROUTE_SWC, sqlBuilder.toString(), params);
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }

    /**
     * Prefixes a lock message with the salary file number so callers can tell which file it
     * concerns.
     */
    public static String getFileNumberMsg(String salaryFileNumber,String msg) {
        return ResManager.loadKDString("编号为{0}的档案：{1}",
            "PayDetailLockHelper_0", "swc-hsas-business",
            salaryFileNumber,msg);
    }

    /**
     * 只根据lockUuid和操作进行解锁，按每批1000条分批执行
     * @param lockUuid
     * @param operate
     * @param ids
     * @param byField
     */
    public static void unlockDataWithoutInst(String lockUuid, String operate, List<Long> ids, String byField) {
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        if (StringUtils.isEmpty(lockUuid) || StringUtils.isEmpty(operate)) {
            LOG.error("PayDetailLockHelper unlockDataWithoutInst error: lockUuid={}/operate={} is null.",lockUuid, operate);
            return;
        }
        // Ids go out in chunks of 1000, each committed in its own transaction; 2500 ids give
        // batches of 1000, 1000 and 500, and batches committed before a failing one stay unlocked.
        List<List<Long>> idSplitList = SWCListUtils.split(ids, 1000);
        for(List<Long> idSplit : idSplitList) {
            // Two leading values here, uuid and operation, since the instance id is not checked.
            Object[] params = new Object[idSplit.size() + 2];
            StringBuilder sqlBuilder = new StringBuilder(unlockSqlStartWithoutInst);
            sqlBuilder.append(byField).append(lockSqlEnd);
            initSqlInfoWithoutInst(lockUuid, operate, idSplit, params, sqlBuilder);
            TXHandle txHandle = TX.requiresNew();
            try {
                HRDBUtil.execute(SWCBaseConstants.DB_ROUTE_SWC, sqlBuilder.toString(), params);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            } finally {
                txHandle.close();
            }
        }
    }


    private static void initSqlInfo(String lockUuid, String operate, List<Long> ids, Object[] params, StringBuilder sqlBuilder) {
        // The instance id is read from flag() on every call, so lock and unlock must run in the
        // same instance for unlockData to match.
        params[0] = svcDaemonService.flag();
        params[1] = lockUuid;
        params[2] = operate;
        int index = 3;
        for (Long id : ids) {
            sqlBuilder.append(",?");
            params[index] = id;
            index ++;
        }
        sqlBuilder.append(')');
    }

    /**
     * Same layout as initSqlInfo minus the instance id, so the ids start at index 2.
     */
    private static void initSqlInfoWithoutInst(String lockUuid, String operate, List<Long> ids, Object[] params, StringBuilder sqlBuilder) {
        params[0] = lockUuid;
        params[1] = operate;
        int index = 2;
        for (Long id : ids) {
            sqlBuilder.append(",?");
            params[index] = id;
            index ++;
        }
        sqlBuilder.append(')');
    }

    /**
     * Builds a map from combo value to display name for the given field; a null item list gives an
     * empty map, and a repeated value keeps its last name.
     */
    private static Map<String, String> getComboItemNameMap(String entityCode, String fieldName) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityCode);
        ComboProp property = (ComboProp) mainEntityType.getProperty(fieldName);
        List<ValueMapItem> comboItems = property.getComboItems();
        if (comboItems == null) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<String, String> operateNameMap = Maps.newHashMapWithExpectedSize(comboItems.size());
        comboItems.stream().forEach(obj ->{
            String s = operateNameMap.put(obj.getValue(), obj.getName().toString());
        });
        return operateNameMap;
    }

    /**
     * OperateOption中未设置lockUuid时，以当前traceId作为lockUuid缓存
     */
    public static void cacheLockUuid(OperateOption option) {
        if (option != null) {
            String lockUuid = option.getVariableValue("lockuuid", "");
            // Only an empty value is replaced, so a uuid set by an earlier stage survives and
            // later unlocks match the rows that stage locked.
            if (SWCStringUtils.isEmpty(lockUuid)) {
                option.setVariableValue("lockuuid", RequestContext.get().getTraceId());
            }
        }
    }

    /**
     * 获取当前请求传递的lockUuid，未传递时取当前traceId
     */
    public static String getLockUuid(OperateOption option) {
        if (option != null) {
            // Without a cached value each request falls back to its own trace id, so a different
            // request would not match locks taken under another id.
            return option.getVariableValue("lockuuid", RequestContext.get().getTraceId());
        }
        return RequestContext.get().getTraceId();
    }

    /**
     * 缓存操作信息
     */
    public static void cacheOperate(OperateOption option, String operate) {
        if (option != null) {
            // Read back by getOperate, which returns "" when nothing was cached or the option is
            // null.
            option.setVariableValue("lock_operate", operate);
        }
    }

    /**
     * 获取当前请求传递的操作信息
     */
    public static String getOperate(OperateOption option) {
        if (option != null) {
            return option.getVariableValue("lock_operate", "");
        }
        return "";
    }

    /**
     * 缓存批次id
     */
    public static void cacheBatchId(OperateOption option, Set<Long> ids) {
        if (option != null) {
            // The set is stored as a Base64 string, because option variables are strings;
            // getBatchId reverses this.
            option.setVariableValue("lock_batch_ids", SerializationUtils.serializeToBase64(ids));
        }
    }

    /**
     * 获取当前请求传递的批次id
     */
    public static Set<Long> getBatchId(OperateOption option) {
        // The empty set is returned when the option is null or holds no batch ids, so callers
        // never get null.
        Set<Long> batchIds = Sets.newHashSetWithExpectedSize(0);
        if (option != null) {
            String batchIdStr = option.getVariableValue("lock_batch_ids", "");
            if (!SWCStringUtils.isEmpty(batchIdStr)) {
                // The unchecked cast relies on the value having been written by cacheBatchId.
                batchIds = (Set<Long>) SerializationUtils.deSerializeFromBase64(batchIdStr);
            }
        }
        return batchIds;
    }

    /**
     * 缓存操作信息及批次id
     */
    public static void cacheOperateAndBatchId(OperateOption option, String operateKey, Set<Long> ids) {
        cacheOperate(option, operateKey);
        cacheBatchId(option, ids);
    }
}
