/*
 * Shares helper routines for payroll result cover and import. Task-level mutual exclusion is kept
 * by writing, counting or reading hsas_coverimportrec rows, with writes made under a distributed
 * lock keyed by task id. Import progress is kept in an app cache keyed by trace id and user, and
 * is pushed to a background task; reaching 100 percent removes the user's record through
 * deleteCoverImportRec. Diff methods compare new values with stored ones at a given precision and
 * keep only changed cells. Proration entries are identified by
 * "calpersonid#itemid#startdate#enddate" strings with yyyy-MM-dd dates, while result-import
 * entries are plain person ids.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.common.enums.CalPersonOpTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 核算结果覆盖公共帮助类
 */
public class CalResultCoverHelper {

    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    /**
     * 检查并新增导入记录，返回校验消息
     *
     * @param importCheckType 检查类型（当前未使用）
     * @param opType 操作类型
     * @param taskId 核算任务Id
     */
    @Deprecated
    public static String queryAndCreateCoverImportRecord(final String importCheckType, final String opType, final Long taskId) {
        // 加入分布式锁
        String lockKey = "_swcSaveCoverImportRecord_" + taskId;
        // The key is the same one checkAndAddTaskUserMutex builds, so both methods serialize on
        // the same task across nodes.
        DLock lock = DLock.create(lockKey);
        try{
            // Waits up to 30000 ms. On timeout it returns the same empty message as a successful
            // save, and no record is written.
            if(!lock.tryLock(30000)){
                return "";
            }

            Long currUserId = RequestContext.get().getCurrUserId();
            String checkMsg;
            // Only opType "1" selects the proration import operation; any other value, including
            // null, is checked as OP_IMPORT.
            if(SWCStringUtils.equals("1", opType)){
                // 分摊导入的互斥校验
                checkMsg = checkResultCovering(currUserId, taskId, CalPersonOperationEnum.OP_IMPORT_PRORATION);
            } else {
                // 结果导入的互斥校验
                checkMsg = checkResultCovering(currUserId, taskId, CalPersonOperationEnum.OP_IMPORT);
            }

            // A non-empty message means the task is busy with a conflicting operation, so no
            // record is written; the finally block still releases the lock.
            if (SWCStringUtils.isNotEmpty(checkMsg)) {
                return checkMsg;
            }
            saveImportRecordData(opType, taskId, currUserId);
        } catch (Exception ex){
            // Exceptions are only logged, so the method then falls through and returns an empty
            // message.
            logger.error("getCalProgerssFromPage error.", ex);
        } finally {
            lock.unlock();
            lock.close();
        }
        return "";
    }

    @Deprecated
    public static String queryAndCreateCoverRecord(final String opType, final Long taskId, CalPersonOperationEnum opCalResultCover) {
        // Passes straight to the task-level mutex check; opType is not used.
        String checkMsg = CalPayrollTaskHelper.checkCalTaskIsMutex(taskId, opCalResultCover);
        return checkMsg;
    }

    @Deprecated
    private static void saveImportRecordData(final String opType, final Long taskId, Long currUserId) {
        // The saved row is what checkHasImporting, checkHasResultCovering and
        // checkTaskAndUserIsMutex later count or read. It therefore marks the task as busy for
        // this user until it is deleted.
        SWCDataServiceHelper coverImportRecHelper = new SWCDataServiceHelper("hsas_coverimportrec");
        DynamicObject coverImportRecObj = coverImportRecHelper.generateEmptyDynamicObject();
        coverImportRecObj.set("caltask", taskId);
        coverImportRecObj.set("optype", opType);
        coverImportRecObj.set("creator", currUserId);
        coverImportRecObj.set("modifier", currUserId);
        // Two separate Date instances are created, so createtime and modifytime can differ by a
        // few milliseconds.
        coverImportRecObj.set("createtime", new Date());
        coverImportRecObj.set("modifytime", new Date());
        coverImportRecHelper.saveOne(coverImportRecObj);
    }

    /**
     * 将核算任务加入当前用户的互斥任务中
     */
    @Deprecated
    public static boolean checkAndAddImportRecord(final String opType, final Long taskId) {
        CalPersonOperationEnum calPersonOperationEnum = null;
        CalPersonOpTypeEnum calPersonOpTypeEnum = null;
        // Only "4" maps to calculation; every other value, null included, maps to cancel
        // calculation, and the two enums are always chosen as a pair.
        if("4".equals(opType)) {
            calPersonOperationEnum = CalPersonOperationEnum.OP_CAL;
            calPersonOpTypeEnum = CalPersonOpTypeEnum.CAL;
        } else {
            calPersonOperationEnum = CalPersonOperationEnum.CANCEL_CAL;
            calPersonOpTypeEnum = CalPersonOpTypeEnum.CANCEL_CAL;
        }
        // Returns true whenever the message is null or empty. A lock timeout also gives null, so
        // it yields true without a record being saved.
        String msg = checkAndAddTaskUserMutex(taskId, RequestContext.get().getCurrUserId(), calPersonOperationEnum, calPersonOpTypeEnum);
        if(SWCStringUtils.isNotEmpty(msg)){
            // 不能核算
            return false;
        }
        return true;
    }

    /**
     * 校验核算任务与用户互斥并将任务添加到当前用户的互斥任务中，如果互斥则返回校验消息
     */
    @Deprecated
    public static String checkAndAddTaskUserMutex(final Long taskId, Long userId, CalPersonOperationEnum calPersonOperationEnum, CalPersonOpTypeEnum calPersonOpTypeEnum) {
        //获取分布式锁
        String lockKey = "_swcSaveCoverImportRecord_" + taskId;
        // This is the same lock key as queryAndCreateCoverImportRecord, so a check-and-insert here
        // cannot interleave with one there for the same task.
        DLock lock = DLock.create(lockKey);
        String msg = null;
        try{
            //获取锁失败直接返回
            if(!lock.tryLock(30000)){
                return msg;
            }

            // The check runs inside the lock, so two callers cannot both find no record and both
            // insert one.
            msg = checkTaskAndUserIsMutex(taskId, userId, calPersonOperationEnum);
            if (SWCStringUtils.isNotEmpty(msg)) {
                return msg;
            }

            // The stored optype is the CalPersonOpTypeEnum code, which checkTaskAndUserIsMutex
            // turns back into a display name through getNameByCode.
            saveImportRecordData(calPersonOpTypeEnum.getCode(), taskId, userId);

        } catch (Exception ex) {
            logger.error("checkAndAddTaskUserMutex error.", ex);
            // Unlike queryAndCreateCoverImportRecord, failures are rethrown as KDBizException
            // carrying the original message and an empty error code.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
        finally {
            lock.unlock();
            lock.close();
        }
        return msg;
    }

    /**
     * 判断是否存在结果导入的情况，usertask 仅检查本用户，其他只校验任务
     */
    @Deprecated
    public static boolean checkImporting(final String importCheckType, final Long userId, final Long taskId) {
        boolean hasImporting;
        // "usertask" limits the count to rows the given user created; any other value counts
        // import rows of every user on the task.
        if (SWCStringUtils.equals("usertask", importCheckType)) {
            hasImporting = checkHasImporting(userId, taskId);
        } else {
            hasImporting = checkHasImporting(taskId);
        }
        return hasImporting;
    }

    /**
     * 校验核算任务是否与当前操作互斥，返回校验消息
     */
    @Deprecated
    public static String checkResultCovering(final Long userId, final Long taskId, CalPersonOperationEnum opCalResultCover) {
        // userId is not used; the result depends only on the task and the operation.
        String checkMsg = CalPayrollTaskHelper.checkCalTaskIsMutex(taskId, opCalResultCover);
        return checkMsg;
    }

    /**
     * The method is synchronized on the class, so the read-add-write of the cached counts is
     * serialized only within one JVM.
     */
    public static synchronized void updateImportProgress(final String traceId, final Long taskId, int successCnt, int failCnt, final String cacheKey) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "cache_swc_result_progress_%s", traceId));
        // cacheKey is used as a format pattern whose argument is the current user id, so each user
        // gets a separate progress map under the same trace id.
        String curCacheKey = String.format(Locale.ROOT, cacheKey, RequestContext.get().getCurrUserId());
        Map<String, Integer> progressMap = appCache.get(curCacheKey, Map.class);
        // A missing or empty map starts fresh; counts are then added to any previous values
        // instead of replacing them.
        if (progressMap == null || progressMap.size() == 0) {
            progressMap = new HashMap<>(3);
        }
        Integer existSuccessCount = progressMap.get("successcount");
        if (existSuccessCount == null) {
            existSuccessCount = 0;
        }
        existSuccessCount += successCnt;
        Integer existFailCount = progressMap.get("failcount");
        if (existFailCount == null) {
            existFailCount = 0;
        }
        existFailCount += failCnt;
        progressMap.put("successcount", existSuccessCount);
        progressMap.put("failcount", existFailCount);
        logger.info("updateProgress,success:{},fail:{}", existSuccessCount, existFailCount);

        // The updated counts are written back before the percentage is derived, so
        // getImportProgressMap sees them even if the feedback step fails.
        appCache.put(curCacheKey, progressMap, 3600);

        // totalcount is never written here, so the caller must seed it in the same cached map
        // before the first update.
        Integer totalCnt = progressMap.get("totalcount");
        // The ratio is truncated to two decimals before being scaled. For example, 7 successes
        // plus 2 failures out of 12 gives 0.75, so 75; 2 out of 3 gives 0.66, so 66; 100 is
        // reached only when every row is counted.
        int percentage = new BigDecimal(String.valueOf(existSuccessCount + existFailCount))
            .divide(new BigDecimal(String.valueOf(totalCnt)), 2 , RoundingMode.DOWN)
            .multiply(new BigDecimal("100")).intValue();

        updateImportFloatingProcess(percentage, traceId);

        // At exactly 100 percent the current user's cover import record for the task is deleted,
        // which ends the mutex that record held.
        if (percentage == 100) {
            //获取当前用户
            Long userId = RequestContext.get().getCurrUserId();
            deleteCoverImportRec(userId, taskId);
        }
    }

    public static void updateImportFloatingProcess(int percentage, String traceId){
        // The background task id is cached per trace id under "bgTaskId". When it is absent or
        // empty, no progress is reported.
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "resultcoverimport_bggroud_taskid_%s", traceId));
        String bgTaskId = bgAppCache.get("bgTaskId", String.class);
        if(SWCStringUtils.isNotEmpty(bgTaskId)){
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, percentage, "", null);
        }
    }

    public static Map<String, Integer> getImportProgressMap(final String traceId, final String cacheKey) {
        // Uses the same region and key pattern as updateImportProgress, so the map is found only
        // for the same trace id, user and cacheKey. It returns null when nothing is cached.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "cache_swc_result_progress_%s", traceId));
        long userId = RequestContext.get().getCurrUserId();
        String curCacheKey = String.format(Locale.ROOT,cacheKey, userId);

        Map<String, Integer> progressMap = appCache.get(curCacheKey, Map.class);
        return progressMap;
    }

    /**
     * 校验任务下的计算状态
     * @param taskId 核算任务
     * @return 是否存在正在计算的计算记录
     */
    public static boolean checkHasDoingTask(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        // Counts calculation records of the task whose calstatus is "1"; any count above zero
        // returns true.
        QFilter filter = new QFilter("caltask", "=", taskId);
        filter.and("calstatus", "=", "1");
        int count = helper.count(new QFilter[]{filter});
        return count > 0;
    }

    /**
     * 校验任务下的导入状态
     * @param taskId 核算任务
     * @return 是否存在导入记录
     */
    @Deprecated
    public static boolean checkHasImporting(Long taskId) {
        SWCDataServiceHelper importRecHelper = new SWCDataServiceHelper("hsas_coverimportrec");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        // Counts optype "2" or "1" rows on the task, no matter which user created them.
        filter.and("optype", "in", new String[]{"2", "1"});
        int count = importRecHelper.count(new QFilter[]{filter});
        return count > 0;
    }

    /**
     * 校验任务下的结果覆盖状态
     * @param taskId 核算任务
     * @return 是否存在结果覆盖记录
     */
    @Deprecated
    public static boolean checkHasResultCovering(Long taskId) {
        SWCDataServiceHelper importRecHelper = new SWCDataServiceHelper("hsas_coverimportrec");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        // Same count as checkHasImporting(Long), but for optype "9" or "10".
        filter.and("optype", "in", new String[]{"9", "10"});
        int count = importRecHelper.count(new QFilter[]{filter});
        return count > 0;
    }

    /**
     * 判断当前用户是否存在结果导入的情况
     */
    @Deprecated
    public static boolean checkHasImporting(Long userId, Long taskId) {
        // Uses the same optypes as the task-wide import check, limited to rows the given user
        // created.
        QFilter extFilter = new QFilter("optype", "in", new String[]{"2", "1"});
        return checkHasImporting(userId, taskId, extFilter);
    }

    /**
     * 判断当前用户是否存在结果覆盖的情况
     */
    @Deprecated
    public static boolean checkHasResultCovering(Long userId, Long taskId) {
        QFilter extFilter = new QFilter("optype", "in", new String[]{"9", "10"});
        return checkHasImporting(userId, taskId, extFilter);
    }

    /**
     * 判断当前用户在任务下是否存在满足附加条件的记录
     */
    @Deprecated
    public static boolean checkHasImporting(Long userId, Long taskId, QFilter extFilter) {
        SWCDataServiceHelper importRecHelper = new SWCDataServiceHelper("hsas_coverimportrec");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        filter.and("creator", "=", userId);
        // With a null extFilter, rows of any optype count.
        if(extFilter != null) {
            filter.and(extFilter);
        }

        int count = importRecHelper.count(new QFilter[]{filter});
        return count > 0;
    }

    /**
     *核算任务和当前用户互斥校验
     * @param taskId 核算任务ID
     * @param calPersonOperationEnum 对应的操作
     * @return 校验结果
     */
    @Deprecated
    public static String checkTaskAndUserIsMutex(final Long taskId, Long userId, CalPersonOperationEnum calPersonOperationEnum) {
        SWCDataServiceHelper importRecHelper = new SWCDataServiceHelper("hsas_coverimportrec");
        // The filter matches on task and creator only, so a record of any optype blocks the
        // requested operation.
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        filter.and("creator", "=", userId);
        DynamicObject data = importRecHelper.queryOriginalOne("id,optype", new QFilter[]{filter});
        // When several records match, the message names the optype of whichever single row
        // queryOriginalOne returns.
        if (data != null) {
            //已有核算任务进行
            return MessageFormat.format(ResManager.loadKDString("当前核算任务正在{0}中，无法进行{1}操作。",
                    "CalPayrollTaskHelper_2", "swc-hsas-business",
                    new Object[0]), CalPersonOpTypeEnum.getNameByCode(data.getString("optype")), calPersonOperationEnum.getOperationName());
        }
        // A null return means no conflict, which callers test with isNotEmpty.
        return null;
    }

    /**
     * Builds a map from person id string to ("key_" + itemId) to new value. It holds only changed
     * cells of people present in both maps, in the iteration order of newItemDataMap.
     */
    public static Map<String, Map<String, Object>> getSumDiffData(int precision, Map<Long, Map<Long, Object>> itemDataMap, Map<Long, Map<Long, Object>> newItemDataMap) {
        Map<String, Map<String, Object>> changeDataMap = Maps.newLinkedHashMapWithExpectedSize(newItemDataMap.size());
        for(Map.Entry<Long, Map<Long, Object>> entry : newItemDataMap.entrySet()) {
            Long personId = entry.getKey();
            Map<Long, Object> newItemMap = entry.getValue();
            // People who are new in newItemDataMap and have no stored values are skipped entirely,
            // not reported as changes.
            if(!itemDataMap.containsKey(personId)) {
                continue;
            }
            Map<Long, Object> existItemMap = itemDataMap.get(personId);
            for(Map.Entry<Long, Object> dataEntry : newItemMap.entrySet()) {
                Long itemId = dataEntry.getKey();
                String itemIdStr = "key_" + itemId;
                Object newValue = dataEntry.getValue();
                // The result is null when the person has no stored value for this item.
                Object existValue = existItemMap.get(itemId);

                // Values that are equal, or both empty as judged by SWCObjectUtils.isEmpty, are
                // treated as unchanged.
                boolean check = SWCObjectUtils.equals(newValue, existValue) || (SWCObjectUtils.isEmpty(newValue) && SWCObjectUtils.isEmpty(existValue));
                if (check) {
                    continue;
                }
                // BigDecimal values are compared after rounding to precision HALF_UP. With
                // precision 2, a new 1.005 and a stored 1.01 both become 1.01, so no change is
                // recorded.
                if (newValue instanceof BigDecimal) {
                    BigDecimal nvalue = newValue == null ? BigDecimal.ZERO : new BigDecimal(newValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                    BigDecimal evalue = existValue == null ? BigDecimal.ZERO : new BigDecimal(existValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                    // 数值不同，或新值为0而原值不存在时视为变化
                    boolean flag = (nvalue.compareTo(evalue) != 0)
                        || (nvalue.compareTo(BigDecimal.ZERO) == 0)
                        && existValue == null;
                    // The flag is set when the rounded values differ, or when the new value is
                    // zero and no value is stored. && binds tighter than ||, so a new 0 against a
                    // missing value, which rounds to 0, still counts as a change.
                    if (flag) {
                        Map<String, Object> dataMap = changeDataMap.computeIfAbsent(personId + "", valueMap -> Maps.newHashMapWithExpectedSize(newItemMap.size()));
                        dataMap.put(itemIdStr, newValue);
                    }
                    continue;
                }
                // Non-BigDecimal values that failed the equality check are recorded as they are,
                // with no precision applied.
                Map<String, Object> dataMap = changeDataMap.computeIfAbsent(personId + "", valueMap -> Maps.newHashMapWithExpectedSize(newItemMap.size()));
                dataMap.put(itemIdStr, newValue);
            }
        }
        return changeDataMap;
    }

    public static Map<String, Object> getOldProrationCoverDataMapByIdStr(List<String> idList) {
        Map<String, Object> oldCoverDataMap = new HashMap<>(idList.size());
        // 查询出所有相关的分摊金额，用于比较
        QFilter filter = getProrationQFilterByIdstrList(idList);
        // The filter from getProrationQFilterByIdstrList matches every person and item pair drawn
        // from the list, so rows beyond the requested keys can come back.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        String fields = "calperson,salaryitem.id,startdate,enddate,covervalue";
        DynamicObjectCollection coverDataObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return oldCoverDataMap;
        }
        for (DynamicObject coverObj : coverDataObjs) {
            // calpersonid#itemid#startdate#enddate
            StringBuilder idSb = new StringBuilder();
            // The key is rebuilt in the same person#item#start#end layout as the entries of
            // idList, with both dates as yyyy-MM-dd, so the two can be matched by string.
            idSb.append(coverObj.getString("calperson")).append('#')
                .append(coverObj.getString("salaryitem.id")).append('#')
                .append(SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd")).append('#')
                .append(SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd"));

            // Keeps only rows whose rebuilt key is exactly in idList; List.contains scans the list
            // once for each returned row.
            if (idList.contains(idSb.toString())) {
                oldCoverDataMap.put(idSb.toString(), coverObj.getString("covervalue"));
            }
        }
        return oldCoverDataMap;
    }

    public static Map<String, Object> getOldProrationCoverDataMap(List<Long> idList) {
        Map<String, Object> oldCoverDataMap = new HashMap<>(idList.size());

        // This variant filters on person ids only, so every item and period stored for those
        // people is returned.
        QFilter filter = new QFilter("calperson", "in", idList);

        // 查询出所有相关的分摊金额，用于比较
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        String fields = "calperson,salaryitem.id,startdate,enddate,covervalue";
        DynamicObjectCollection coverDataObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return oldCoverDataMap;
        }
        for (DynamicObject coverObj : coverDataObjs) {
            // calpersonid#itemid#startdate#enddate
            StringBuilder idSb = new StringBuilder();
            idSb.append(coverObj.getString("calperson")).append('#')
                .append(coverObj.getString("salaryitem.id")).append('#')
                .append(SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd")).append('#')
                .append(SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd"));

            oldCoverDataMap.put(idSb.toString(), coverObj.getString("covervalue"));
        }
        return oldCoverDataMap;
    }

    /**
     * 根据id从表生成一个QFilter
     * @param idList id从表
     */
    public static QFilter getProrationQFilterByIdstrList(List<String> idList) {
        // Each entry must contain at least one '#'. Only the first two parts are read, and a
        // non-numeric part throws NumberFormatException.
        Set<Long> personIdSet = new HashSet<>(16);
        Set<Long> itemIdSet = new HashSet<>(16);

        for (String idstr : idList) {
            String[] split = idstr.split("#");
            String personId = split[0];
            String itemId = split[1];
            // Empty person or item parts are skipped, so "#5#..." adds item 5 but no person.
            if (SWCStringUtils.isNotEmpty(personId)) {
                personIdSet.add(Long.parseLong(personId));
            }
            if (SWCStringUtils.isNotEmpty(itemId)) {
                itemIdSet.add(Long.parseLong(itemId));
            }
        }

        // The two in-clauses form a cross product: persons {1,2} with items {5,6} match all four
        // pairs, not only the listed ones.
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        filter.and("salaryitem.id", "in", itemIdSet);
        return filter;
    }

    /**
     * Returns the new value for each key whose value changed, in the order of newItemDataMap. Keys
     * missing from oldCoverDataMap compare against null.
     */
    public static Map<String, Object> getProrationDiffData(int precision, Map<String, Object> oldCoverDataMap, Map<String, Object> newItemDataMap) {
        Map<String, Object> changeDataMap = Maps.newLinkedHashMapWithExpectedSize(newItemDataMap.size());
        for (Map.Entry<String, Object> entry : newItemDataMap.entrySet()) {
            String idstr = entry.getKey();
            Object newValue = entry.getValue();
            Object existValue = oldCoverDataMap.get(idstr);

            // 没变则不比较
            if (newValue == existValue) {
                // This is a reference comparison, so it skips mainly the case where both values
                // are null; equal values in different objects go on to the numeric check.
                continue;
            }
            if (newValue != null && existValue != null) {
                // Both values are parsed from toString, so the covervalue strings stored by the
                // query methods above compare numerically with the new values.
                BigDecimal nvalue = new BigDecimal(newValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                BigDecimal evalue = new BigDecimal(existValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                // 按精度比较，数值不同才视为变化
                if (nvalue.compareTo(evalue) != 0) {
                    // With precision 2, new 3.004 against stored "3.00" is unchanged, but new
                    // 3.006 becomes 3.01 and is recorded.
                    changeDataMap.put(idstr, newValue);
                }
                continue;
            }

            // When exactly one side is null, the entry counts as a change, including a new null
            // against a stored value.
            changeDataMap.put(idstr, newValue);
        }
        return changeDataMap;
    }

    public static List<String> checkPersonStatus(Long taskId, List<String> idStrList, String coverType, String permItemId) {
        List<String> validIdStrList = new ArrayList<>(10);

        // 校验计算状态是否合法
        List<Long> personIdList = Lists.newArrayListWithCapacity(idStrList.size());

        // The tax calculation flag of the task is passed on to checkValidCalPersonList, which
        // decides person validity.
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);

        // Cover type "1" takes the person id from the first '#' part of each entry; every other
        // type parses the whole entry as a person id.
        if (SWCStringUtils.equals("1", coverType)) {
            // 分摊数据：calpersonid#itemid#startdate#enddate
            for (String idStr : idStrList) {
                String[] split = idStr.split("#");
                personIdList.add(Long.valueOf(Long.parseLong(split[0])));
            }
        } else {
            // 结果导入逻辑
            personIdList = idStrList.stream().map(Long::parseLong).collect(Collectors.toList());
        }
        // permItemId is passed through to the person query, and the fetched rows then go to
        // checkValidCalPersonList.
        DynamicObject[] calPersonData = getCalPersonData(personIdList, taskId, false, permItemId);

        List<DynamicObject> validCalPersonList = checkValidCalPersonList(taskId, taxCalEnable, calPersonData);

        // When no person passes the checks, an empty list is returned.
        if (SWCListUtils.isEmpty(validCalPersonList)) {
            return validIdStrList;
        }

        // 将符合条件的全部挑出
        if (SWCStringUtils.equals("2", coverType)) {
            // For type "2" the result is built from the person rows' ids. Otherwise the original
            // entries are returned whose text contains a valid person's id.
            for (DynamicObject dynamicObject : validCalPersonList) {
                validIdStrList.add(dynamicObject.getString("id"));
            }
        } else {
            for (DynamicObject dynamicObject : validCalPersonList) {
                for (String idStr : idStrList) {
                    if (idStr.contains(dynamicObject.getString("id"))) {
                        validIdStrList.add(idStr);
                    }
                }
            }
        }

        return validIdStrList;
    }

    /**
     * 返回值中 key 为 "0"，值为已核算（部分已核算或全部已核算）的核算人员id清单
     *
     * @param taskId 任务id
     * @param idList id从表
     * @param coverType 覆盖类型
     * @return result
     */
    public static Map<String, List<Long>> assembleNeedCalBackPersonId(final Long taskId, final List<String> idList, final String coverType) {

        // Only the ids of people whose calculation status is partly or fully calculated are
        // collected.
        List<Long> caledIdList = new ArrayList<>(10);

        Set<Long> idSet = new HashSet<>(idList.size());

        // Type "2" entries are plain person ids; for any other type the first '#' part is used.
        // The Set removes duplicate people, such as one person with several proration lines.
        if (SWCStringUtils.equals("2", coverType)) {
            idSet = idList.stream().map(Long::parseLong).collect(Collectors.toSet());
        } else {
            for (String idStr : idList) {
                String[] split = idStr.split("#");
                idSet.add(Long.parseLong(split[0]));
            }
        }

        // 查询核算人员，用来判定是否已核算
        DynamicObject[] calPersonData = getCalPersonData(new ArrayList<>(idSet), taskId, false, "2DXPSF5JTISP");
        // People in PARTIAL_CALED or ALL_CALED state are collected; every other state is left out.
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());
        for (DynamicObject obj : calPersonData) {
            String calstatus = obj.getString("calstatus");
            if (caledStatusList.contains(calstatus)) {
                caledIdList.add(obj.getLong("id"));
            }
        }

        Map<String, List<Long>> map = Maps.newHashMapWithExpectedSize(1);
        // The map always has the single key "0", and its list may be empty.
        map.put("0", caledIdList);
        return map;
    }
}
