/*
 * Builds and caches the column layout of a payroll data-import template, copies parsed Excel rows
 * into temporary-data records, and tracks import progress. getColumnHeadList reads the template's
 * entry rows in seq order and turns each into a map of strings (name, datatypeid, id, key,
 * itemType, comment, columnIndex), caching the list per import task and template pair. The
 * setTemporaryValue and getItemEntryList helpers take a row as a map from zero-based column index
 * to cell value and copy it into temporary-data and item-entry objects. The synchronized progress
 * methods add batch counts to stored totals and report a percentage to the background task whose
 * id is cached under a key built from the same id. Import task status and count are recomputed
 * from the temporary data that remains.
 */
package kd.swc.hsas.business.importtaskguide.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.ImportTaskFailMsgEnum;
import kd.swc.hsbp.common.enums.WriteTaskTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 数据汇入引导工具类
 */
public class ImportTaskUtils {

    /**
     * Prefixes that tag a template item by its kind, so that ids from different item tables cannot
     * collide; a key is prefix plus item id, e.g. "sl" + 1001 gives "sl1001", and the same key
     * links entries in itemList, indexMap, commentMap and itemMap.
     */
    public static final String FIX = "fix";
    public static final String FT = "ft";
    public static final String SL = "sl";
    public static final String BS = "bs";
    public static final String SP = "sp";

    /**
     * 根据列标题获取整型的列索引号（ASCII码）
     *
     * @param columnTitle
     * @return
     */
    public static int getExcelRowIndexByTitle(String columnTitle) {
        // Reads the column title as a base-26 number with A=1 … Z=26, so only upper-case letters
        // A-Z give meaningful results.
        int length = columnTitle.length();
        int num = 0;
        for (int i = 0; i < length; i++) {
            // For "AB": after 'A' num = 0*26 + 1 = 1; after 'B' num = 1*26 + 2 = 28.
            num = num * 26 + (columnTitle.charAt(i) - 65 + 1);
        }
        // Subtracting 1 makes the result zero-based: "A" gives 0, "Z" gives 25, "AB" gives 27,
        // matching the row-map keys used by the row-copy methods below.
        return num - 1;
    }

    /**
     * 根据模板id获取模板数据
     *
     * @param migrationTplId
     * @param fields
     * @param qFilter
     * @return
     */
    public static DynamicObject getMigrationTplData(Long migrationTplId, String fields, QFilter qFilter) {
        // The id filter always applies; an optional extra filter can only narrow the single row
        // returned.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");
        QFilter filter = new QFilter("id", "=", migrationTplId);
        if (qFilter != null) {
            filter.and(qFilter);
        }
        return helper.queryOne(fields, new QFilter[]{filter});
    }

    /**
     * 获取模板的标题列表，包括key的取值，显示名称，字段类型
     *
     * @param migrationtplId
     * @param importTaskId
     * @return
     */
    public static List<Map<String, String>> getColumnHeadList(Long migrationtplId, Long importTaskId) {
        List<Map<String, String>> columnHeadList = new ArrayList<>(10);

        // The cache is used only when both ids are non-null and non-zero; otherwise the list is
        // always rebuilt from the database and never stored.
        if (migrationtplId != null && migrationtplId != 0 && importTaskId != null && importTaskId != 0) {
            // 缓存中已有标题列表时直接返回
            String cacheKey = importTaskId + "_" + migrationtplId;
            ISWCAppCache appCache = SWCAppCache.get(cacheKey);
            String json = appCache.get("columnHeadList", String.class);
            if (SWCStringUtils.isNotEmpty(json)) {
                // The cached JSON holds the same list of string maps that is built below, so
                // callers get the same structure whether or not the cache is used.
                columnHeadList = (List<Map<String, String>>)SerializationUtils.fromJsonString(json, List.class);
                return columnHeadList;
            }
        }

        // Rows come back ordered by entry seq, which fixes the order of itemList and therefore of
        // the returned columns.
        DynamicObjectCollection list = getMigrationTplDataList(migrationtplId);

        // A template with no entries yields an empty list, and that empty result is not cached.
        if (list.size() == 0) {
            return columnHeadList;
        }

        List<String> itemList = new ArrayList<>(10);
        Map<String, Map<String, String>> itemMap = new HashMap<>(list.size());
        Set<Long> fixSet = new HashSet<>(16);
        Set<Long> ftItemSet = new HashSet<>(16);
        Set<Long> slItemSet = new HashSet<>(16);
        Set<Long> spItemSet = new HashSet<>(16);
        Set<Long> bsItemSet = new HashSet<>(16);
        Map<String, Integer> indexMap = new HashMap<>(16);

        String keyStr = "";
        Map<String, String> commentMap = new HashMap<>(list.size());
        for (DynamicObject obj : list) {
            // 0预制项，1薪酬项目，2支持项目，3业务项目，4引用取数项
            String itemType = obj.getString("hsas_migrationtplent.itemtype");
            Long itemId = obj.getLong("hsas_migrationtplent.itemid");
            String comment = obj.getString("hsas_migrationtplent.comment");

            // Item type codes: "0" preset, "1" salary item, "2" support item, "3" business item,
            // "4" fetch item. Each branch records the prefixed key in template order, the Excel
            // column index, and the raw id for the batch lookup below.
            if ("0".equals(itemType)) {
                keyStr = FIX + itemId;
                itemList.add(keyStr);
                // matchcolumn holds Excel column letters, so a match column of "C" is stored as
                // index 2.
                indexMap.put(keyStr, getExcelRowIndexByTitle(obj.getString("hsas_migrationtplent.matchcolumn")));
                fixSet.add(itemId);
            } else if ("4".equals(itemType)) {
                keyStr = FT + itemId;
                itemList.add(keyStr);
                indexMap.put(keyStr, getExcelRowIndexByTitle(obj.getString("hsas_migrationtplent.matchcolumn")));
                ftItemSet.add(itemId);
            } else if ("1".equals(itemType)) {
                keyStr = SL + itemId;
                itemList.add(keyStr);
                indexMap.put(keyStr, getExcelRowIndexByTitle(obj.getString("hsas_migrationtplent.matchcolumn")));
                slItemSet.add(itemId);
            } else if ("3".equals(itemType)) {
                keyStr = BS + itemId;
                itemList.add(keyStr);
                indexMap.put(keyStr, getExcelRowIndexByTitle(obj.getString("hsas_migrationtplent.matchcolumn")));
                bsItemSet.add(itemId);
            } else if ("2".equals(itemType)) {
                keyStr = SP + itemId;
                itemList.add(keyStr);
                indexMap.put(keyStr, getExcelRowIndexByTitle(obj.getString("hsas_migrationtplent.matchcolumn")));
                spItemSet.add(itemId);
            }
            // 记录各列的批注
            commentMap.put(keyStr, comment);
        }

        // 设置预制项value
        addFixValue(commentMap, fixSet, FIX, itemMap, "0");
        // 设置引用取数项value
        addItemValue(commentMap, ftItemSet, FT, itemMap, "hsbs_fetchitem", "4");
        // 设置薪酬项目value
        addItemValue(commentMap, slItemSet, SL, itemMap, "hsbs_salaryitem", "1");
        // 设置业务项目value
        addItemValue(commentMap, bsItemSet, BS, itemMap, "hsbs_bizitem", "3");
        // 设置支持项目value
        addItemValue(commentMap, spItemSet, SP, itemMap, "hsbs_supportitem", "2");

        // Nothing resolved to a display map, for example when none of the item ids exist in their
        // tables, so the result is empty and nothing is cached.
        if (itemMap.size() == 0) {
            return columnHeadList;
        }

        Integer columnIndex = null;
        Map<String, String> tempMap = null;
        // Walking itemList rather than itemMap keeps template order, because itemMap is a HashMap;
        // keys whose item was not found get no map and are skipped.
        for (String key : itemList) {
            tempMap = itemMap.get(key);
            if (tempMap == null) {
                continue;
            }
            columnIndex = indexMap.get(key);
            // The index is stored as a string so that every value in the map is a String, which
            // also keeps the JSON round trip through the cache uniform.
            tempMap.put("columnIndex", String.valueOf(columnIndex));
            columnHeadList.add(tempMap);
        }

        // 将模板头部信息存入缓存
        if (migrationtplId != null && migrationtplId != 0 && importTaskId != null && importTaskId != 0) {
            String cacheKey = importTaskId + "_" + migrationtplId;
            ISWCAppCache appCache = SWCAppCache.get(cacheKey);
            // Later calls with the same task and template pair return this JSON without querying,
            // for as long as the cache entry exists.
            appCache.put("columnHeadList", SerializationUtils.toJsonString(columnHeadList));
        }

        return columnHeadList;
    }

    /**
     * 将预制项信息添加到itemMap中，包括显示名称，字段类型等，方便根据key获取
     *
     * @param commentMap
     * @param itemSet
     * @param itemKey
     * @param itemMap
     * @param itemType
     */
    private static void addFixValue(Map<String, String> commentMap, Set<Long> itemSet, String itemKey,
                                    Map<String, Map<String, String>> itemMap, String itemType) {
        if (itemSet.size() == 0) {
            return;
        }

        // Preset items are resolved from the enum map, not from a database table.
        Map<Long, PresetItemEnum> map = PresetItemEnum.getPresetItemEnumMap();
        PresetItemEnum itemEnum = null;
        Map<String, String> tempMap = null;
        for (Long itemId : itemSet) {
            itemEnum = map.get(itemId);
            tempMap = new HashMap<>(16);
            tempMap.put("name", itemEnum.getItemName());
            tempMap.put("datatypeid", String.valueOf(itemEnum.getDataTypeId()));
            tempMap.put("id", String.valueOf(itemId));
            // For preset items the "key" is a temporary-data field name such as "empnumber",
            // whereas addItemValue stores the prefixed id string as the key.
            tempMap.put("key", getFixColumnKeyByItemId(itemId.toString()));
            tempMap.put("itemType", itemType);
            // Comments were recorded under the prefixed key, so the lookup rebuilds it, e.g. "fix"
            // + 7 gives "fix7".
            tempMap.put("comment", commentMap.get(itemKey + itemId));
            itemMap.put(itemKey + itemId, tempMap);
        }
    }

    /**
     * Maps a preset item id to the temporary-data field it fills. Several ids share one field,
     * e.g. 7, 13 and 19 all map to "empnumber"; any other id returns null.
     */
    private static String getFixColumnKeyByItemId(String itemId) {
        String columnKey = null;
        switch (itemId) {
            case "1":
            case "12":
                columnKey = "caltaskname";
                break;
            case "2":
                columnKey = "payrollgroup.name";
                break;
            case "3":
                columnKey = "payrollscene.name";
                break;
            case "4":
                columnKey = "periodtypename";
                break;
            case "5":
                columnKey = "periodname";
                break;
            case "6":
            case "18":
                columnKey = "paydate";
                break;
            case "7":
            case "13":
            case "19":
                columnKey = "empnumber";
                break;
            case "8":
            case "14":
            case "20":
                columnKey = "empname";
                break;
            case "9":
            case "15":
            case "21":
                columnKey = "filenumber";
                break;
            case "10":
            case "22":
                columnKey = "adminorgname";
                break;
            case "11":
            case "23":
                columnKey = "empgroupname";
                break;
            case "16":
            case "24":
                columnKey = "workstartdate";
                break;
            case "17":
                columnKey = "calcount";
                break;
            default:
                break;
        }
        return columnKey;
    }

    /**
     * 将项目信息添加到itemMap中，包括显示名称，字段类型等，方便根据key获取
     *
     * @param commentMap
     * @param itemSet
     * @param itemKey
     * @param itemMap
     * @param entityId
     * @param itemType
     */
    private static void addItemValue(Map<String, String> commentMap, Set<Long> itemSet, String itemKey,
                                     Map<String, Map<String, String>> itemMap, String entityId, String itemType) {
        if (itemSet.size() == 0) {
            return;
        }

        // One query per item kind fetches all ids at once with an "in" filter instead of one query
        // per item.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
        String fields = "id,datatype.id,name";

        DynamicObjectCollection result =
            helper.queryOriginalCollection(fields, new QFilter[] {new QFilter("id", "in", itemSet)});

        Map<String, String> tempMap = null;
        for (DynamicObject obj : result) {
            tempMap = new HashMap<>(16);

            // The key is rebuilt from the returned id with the same prefix, so it matches the keys
            // in itemList and commentMap; ids absent from the result get no map.
            String keyStr = itemKey + obj.getLong("id");

            tempMap.put("name", obj.getString("name"));
            tempMap.put("datatypeid", String.valueOf(obj.getLong("datatype.id")));
            tempMap.put("id", String.valueOf(obj.getLong("id")));
            tempMap.put("key", keyStr);
            tempMap.put("itemType", itemType);
            tempMap.put("comment", commentMap.get(keyStr));

            itemMap.put(keyStr, tempMap);
        }
    }

    private static DynamicObjectCollection getMigrationTplDataList(Long migrationtplId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");
        String fields =
            "hsas_migrationtplent.itemtype,hsas_migrationtplent.itemid,hsas_migrationtplent.matchcolumn,hsas_migrationtplent.comment";
        QFilter qFilter = new QFilter("id", "=", migrationtplId);

        // Sorting by entry seq gives getColumnHeadList its column order.
        return helper.queryOriginalCollection(fields, new QFilter[] {qFilter}, "hsas_migrationtplent.seq asc");
    }

    /**
     * Returns a filter for records whose validity range overlaps the given days: start is moved to
     * 00:00:00 and end to 23:59:59, and a record matches if bsed is on or before the end and bsled
     * is on or after the start or is empty, i.e. open-ended.
     */
    public static QFilter getDateFilter(Date startDate, Date endDate) {
        startDate = HandleProrationHelper.replaceDateTime(startDate, "00:00:00");
        endDate = HandleProrationHelper.replaceDateTime(endDate, "23:59:59");
        QFilter filter = new QFilter("bsed", "<=", endDate);
        QFilter bsledFilter = new QFilter("bsled", ">=", startDate);
        bsledFilter.or(QFilter.isNull("bsled"));
        filter.and(bsledFilter);
        return filter;
    }

    /**
     * 方法说明:更新导入任务状态
     */
    public static void updateImportTaskStatus(Long importTaskId) {
        // Recomputes the task's status and count from the temporary-data rows still linked to it.
        SWCDataServiceHelper temporaryHelper = new SWCDataServiceHelper("hsas_temporarydata");
        QFilter filter = new QFilter("importtask", "=", importTaskId);

        int count = temporaryHelper.count(new QFilter[] {filter});

        // With no temporary data left, the status is reset to "0" and the count is stored as 0.
        if (count == 0) {
            // 该导入任务已没有临时数据，状态修改为0
            updateImportTaskByDelete(importTaskId, "0", count);
            return;
        }

        // 统计datastatus为5的临时数据
        QFilter statusFilter = new QFilter("datastatus", "=", "5");
        // The second count uses both filters together, counting this task's rows whose datastatus
        // is "5".
        int writedCount = temporaryHelper.count(new QFilter[] {filter, statusFilter});

        // Status "2" is set only when every remaining row has datastatus "5"; in any other case
        // only the count and modifier fields change.
        if (count == writedCount) {
            // 所有临时数据状态都为5，任务状态修改为2
            updateImportTaskByDelete(importTaskId, "2", count);
        } else {
            // 只更新数量，不修改任务状态
            updateImportTaskByDelete(importTaskId, null, count);
        }
    }

    /**
     * Loads the task by id, sets status only when a non-null value is passed, always stores the
     * new count plus the modify time and current user, then saves.
     */
    private static void updateImportTaskByDelete(Long importTaskId, String taskStatus, int count) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject task = taskHelper.queryOne(importTaskId);
        if (taskStatus != null) {
            task.set("taskstatus", taskStatus);
        }
        task.set("count", count);
        task.set("modifytime", new Date());
        task.set("modifier", RequestContext.get().getCurrUserId());
        taskHelper.updateOne(task);
    }

    /**
     * Unlike the count-based overload, this sets the given status unconditionally and leaves count
     * untouched.
     */
    public static void updateImportTaskStatus(Long importTaskId, String taskStatus) {
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_importtask");
        DynamicObject task = taskHelper.queryOne(importTaskId);
        task.set("taskstatus", taskStatus);
        task.set("modifytime", new Date());
        task.set("modifier", RequestContext.get().getCurrUserId());
        taskHelper.updateOne(task);
    }

    /**
     * 方法说明:更新预处理任务状态、时间、进度
     *
     * @param successCount
     * @param failCount
     * @param verifyRecordId 校验记录id
     * @return 完成状态
     */
    public static synchronized boolean updatePreDaalProgress(int successCount, int failCount, Long verifyRecordId) {
        // Synchronized on the class because it reads the stored counts, adds this batch, and
        // writes them back; this stops two batches in the same JVM from overwriting each other's
        // totals.
        boolean isFinish = false;
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_verifyrecord");
        String fields = "id,failcount,sucesscount,totalcount,endtime,status,modifytime";
        DynamicObject result = helper.queryOne(fields, verifyRecordId);

        // The stored counts are running totals; each call adds only its own batch's numbers.
        int dbSuccCount = result.getInt("sucesscount") + successCount;
        int dbFailCount = result.getInt("failcount") + failCount;

        int sumCount = dbSuccCount + dbFailCount;
        int totalCount = result.getInt("totalcount");
        // Completion needs exact equality: with totalcount 50, stored 40 succeeded and 5 failed,
        // and a batch of 4 succeeded and 1 failed, the sums are 44 + 6 = 50, so the record gets an
        // end time and status "2".
        if (sumCount == totalCount) {
            // 校验完成，总数 = 成功数 + 失败数，记录校验完成时间并更新校验状态
            isFinish = true;
            result.set("endtime", new Date());
            result.set("status", "2");
        }
        result.set("sucesscount", dbSuccCount);
        result.set("failcount", dbFailCount);
        result.set("modifytime", new Date());
        helper.updateOne(result);

        // The running totals are also put into the pre-deal cache keyed by the verify record id,
        // next to the cancel flag that isCancelPreDeal reads.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "datapredeal_cache_%s", verifyRecordId));
        appCache.put("successCount", dbSuccCount);
        appCache.put("failCount", dbFailCount);

        // 处理后台任务进度
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", verifyRecordId));
        String bgTaskId = bgAppCache.get("bgTaskId", String.class);
        // Progress is reported only when a background task id was cached for this verify record.
        if (SWCStringUtils.isNotEmpty(bgTaskId)) {

            int progress = 0;

            if (isFinish) {
                progress = 100;
            } else {
                // 计算校验进度
                progress = (sumCount * 100) / totalCount;
                if (progress == 100) {
                    progress = 99;
                }
            }

            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress, "", null);
        }
        return isFinish;
    }

    /**
     * 方法说明:更新写入任务进度
     *
     * @param successCount 成功数
     * @param failCount 失败数
     * @param cacheKey 缓存key值
     * @param fileUrl 生成文件下载地址
     */
    public static synchronized void updateImportDataProgress(int successCount, int failCount, String cacheKey,
                                                             String fileUrl) {
        // Running counts live only in the app cache under "import_cache_" + cacheKey; there is no
        // database record here.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "import_cache_%s", cacheKey));
        Integer existSuccCount = appCache.get("successCount", Integer.class);
        Integer existFailCount = appCache.get("failCount", Integer.class);

        // The first batch finds no counts in the cache and starts from zero.
        if (existSuccCount == null) {
            existSuccCount = 0;
        }

        if (existFailCount == null) {
            existFailCount = 0;
        }

        // 更新并保存成功数、失败数
        existSuccCount += successCount;
        existFailCount += failCount;

        appCache.put("successCount", existSuccCount);
        appCache.put("failCount", existFailCount);

        // The file URL is overwritten only when a new one is supplied, so an earlier URL survives
        // calls that pass null.
        if (fileUrl != null) {
            appCache.put("fileUrl", fileUrl);
        }

        // 获取已处理数
        Integer sumCount = existSuccCount + existFailCount;

        // 处理后台任务进度
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "bggroud_taskid_%s", cacheKey));
        String bgTaskId = bgAppCache.get("bgTaskId", String.class);
        int progress;
        if (SWCStringUtils.isNotEmpty(bgTaskId)) {
            // The expected total comes from the background-task cache; when it is missing it
            // counts as 0, and the method returns before computing progress, which also avoids
            // dividing by zero.
            Integer totalCount = (bgAppCache.get("totalCount", Integer.class)) == null ? 0 : bgAppCache.get("totalCount", Integer.class);
            if (totalCount == 0) {
                return;
            }
            // 计算并写入汇入任务进度
            if (sumCount.equals(totalCount)) {
                progress = 100;
            } else {
                progress = (sumCount * 100) / totalCount;
                if (progress == 100) {
                    progress = 99;
                }
            }
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, progress, "", null);
        }
    }

    /**
     * 是否取消预处理
     *
     * @param cacheKey
     * @return
     */
    public static boolean isCancelPreDeal(Long cacheKey) {
        // The cancel flag is stored inside the pre-deal cache under its own key, "isCancel_" + id;
        // an absent or false flag means not cancelled.
        String key = String.format(Locale.ROOT, "datapredeal_cache_%s", cacheKey);
        ISWCAppCache appCache = SWCAppCache.get(key);
        Boolean flag = appCache.get(String.format(Locale.ROOT, "isCancel_%s", cacheKey), Boolean.class);
        if (flag != null && flag.booleanValue()) {
            return true;
        }
        return false;
    }

    public static DynamicObject getVerifyDetailObj(DynamicObjectType type, DynamicObject temporary,
                                                   String failType, ImportTaskFailMsgEnum faileTypeEnum, Long verifyRecordId) {
        // Builds an unsaved verification-detail object that links the verify record and the
        // temporary row and copies the employee and task names for display; the fail message
        // stores the enum code, and the caller decides whether to persist it.
        DynamicObject verifyObj = (DynamicObject) type.createInstance();
        verifyObj.set("verifyrecord", verifyRecordId);
        verifyObj.set("temporarydata", temporary.getLong("id"));
        verifyObj.set("creator", RequestContext.get().getCurrUserId());
        verifyObj.set("createtime", new Date());
        verifyObj.set("modifier", RequestContext.get().getCurrUserId());
        verifyObj.set("modifytime", new Date());
        verifyObj.set("name", temporary.getString("empname"));
        verifyObj.set("salaryfilenumber", temporary.getString("filenumber"));
        verifyObj.set("caltaskname", temporary.getString("caltaskname"));
        verifyObj.set("failtype", failType);
        verifyObj.set("failmsg", faileTypeEnum.getCode());
        verifyObj.set("errorelement", faileTypeEnum.getErrorElement());
        return verifyObj;
    }

    public static void setTemporaryValueForHisDataImoport(DynamicObject temporary, Map<Integer, Object> rowMap,
                                                          Map<String, DynamicObject> adminOrgMap, boolean hasWorkStartDate) {
        setTemporaryValueForHisDataImoport(temporary, rowMap, adminOrgMap, hasWorkStartDate, false);
    }

    public static void setTemporaryValueForHisDataImoport(DynamicObject temporary, Map<Integer, Object> rowMap,
                                                          Map<String, DynamicObject> adminOrgMap, boolean hasWorkStartDate, boolean isMulTimeOnePeriod) {
        // 任务名称为空时设置为空格
        temporary.set("caltaskname", rowMap.get(0) == null ? " " : rowMap.get(0));
        // The fixed history-import layout starts with task name at 0, payroll group at 1, scene at
        // 2, period type at 3 and period name at 4. A missing scene is stored as 0L and a missing
        // task name as a single space.
        temporary.set("payrollgroup", rowMap.get(1));
        temporary.set("payrollscene", rowMap.get(2) == null ? 0L : rowMap.get(2));

        temporary.set("periodtypename", rowMap.get(3));
        temporary.set("periodname", rowMap.get(4));
        int adminOrgIndex = 0;

        // 区间内多次核算多一列核算次数，后续列依次后移
        if (isMulTimeOnePeriod) {
            // In the multi-run layout, calculation count takes column 5 and every later fixed
            // column moves right by one, so admin org is read from 10 and employee group from 11.
            adminOrgIndex = 10;
            temporary.set("calcount", rowMap.get(5));
            temporary.set("paydate", rowMap.get(6));
            temporary.set("empnumber", rowMap.get(7));
            temporary.set("empname", rowMap.get(8));
            temporary.set("filenumber", rowMap.get(9));
            // 员工组为空时设置为空格
            temporary.set("empgroupname", rowMap.get(11) == null ? " " : rowMap.get(11));

            if (hasWorkStartDate) {
                temporary.set("workstartdate", rowMap.get(12));
            }
        } else {
            // 核算次数固定为1，不从excel读取
            temporary.set("calcount", 1);
            // In the single-run layout, pay date is column 5, the employee columns are 6-8, admin
            // org is 9, employee group 10 and work start date 11.
            adminOrgIndex = 9;
            temporary.set("paydate", rowMap.get(5));
            temporary.set("empnumber", rowMap.get(6));
            temporary.set("empname", rowMap.get(7));
            temporary.set("filenumber", rowMap.get(8));
            // 员工组为空时设置为空格
            temporary.set("empgroupname", rowMap.get(10) == null ? " " : rowMap.get(10));

            if (hasWorkStartDate) {
                temporary.set("workstartdate", rowMap.get(11));
            }
        }

        // Without an org map, adminorgname and adminorg stay unset; otherwise the raw cell value
        // in the admin org column is the lookup key, and an unmatched value also leaves both
        // unset.
        if (adminOrgMap == null) {
            return;
        }

        DynamicObject adminOrg = adminOrgMap.get(rowMap.get(adminOrgIndex));
        if (adminOrg != null) {
            temporary.set("adminorgname", adminOrg.getString("name"));
            temporary.set("adminorg", adminOrg.getLong("id"));
        }
    }

    /**
     * Common layout: task name, employee number, name and file number in columns 0-3. Payroll
     * group and scene are read from keys -1 and -2, which no Excel column produces, so they are
     * set only if the caller put those keys into rowMap.
     */
    public static void setTemporaryValueForCommon(DynamicObject temporary, Map<Integer, Object> rowMap) {
        temporary.set("caltaskname", rowMap.get(0));
        temporary.set("payrollgroup", rowMap.get(-1));
        temporary.set("payrollscene", rowMap.get(-2));
        temporary.set("empnumber", rowMap.get(1));
        temporary.set("empname", rowMap.get(2));
        temporary.set("filenumber", rowMap.get(3));
    }

    /**
     * For each column whose cell is non-null, one entry is created per item mapped to that column,
     * so one cell can feed several items. Empty cells create no entry, and seq counts up across
     * all entries in the iteration order of columnIndexMap.
     */
    public static DynamicObjectCollection getItemEntryList(Map<Integer, Object> rowMap,
                                                           Map<Integer, List<Map<String, String>>> columnIndexMap, EntityType entryType) {

        DynamicObjectCollection itemEntryList = new DynamicObjectCollection();
        Object itemValue = null;
        DynamicObject item = null;
        int seq = 0;
        for (Map.Entry<Integer, List<Map<String, String>>> entry : columnIndexMap.entrySet()) {
            itemValue = rowMap.get(entry.getKey());
            if (itemValue == null) {
                continue;
            }
            for (Map<String, String> itemMap : entry.getValue()) {
                item = (DynamicObject) entryType.createInstance();
                item.set("itemvalue", itemValue);
                item.set("itemtype", itemMap.get("itemType"));
                item.set("seq", seq);
                // The id and datatypeid strings come from the column-head maps built by
                // getColumnHeadList and are parsed back to Long here.
                item.set("itemid", Long.valueOf(itemMap.get("id")));
                item.set("datatype", Long.valueOf(itemMap.get("datatypeid")));
                seq++;
                itemEntryList.add(item);
            }
        }
        return itemEntryList;
    }

    public static Set<Integer> getExportTplRequireColumnSet(String writeTaskType) {
        // Defaults to the single-run layout.
        return getExportTplRequireColumnSet(writeTaskType, false);
    }

    /**
     * Returns zero-based indexes of fixed columns that must be filled. For history import,
     * single-run needs 1, 3, 4, 6 and 7 (group, period type, period name, employee number and
     * name); multi-run needs 1, 3, 4, 5, 7 and 8, where 5 is calculation count and the employee
     * columns shift right by one. Other task types need 0-3, matching setTemporaryValueForCommon.
     */
    public static Set<Integer> getExportTplRequireColumnSet(String writeTaskType, boolean isMulTimeOnePeriod) {
        Set<Integer> requireFixColumnSet = new HashSet<>(16);
        if (WriteTaskTypeEnum.HISDATAIMPORT.getCode().equals(writeTaskType)) {
            if (isMulTimeOnePeriod) {
                requireFixColumnSet.add(1);
                requireFixColumnSet.add(3);
                requireFixColumnSet.add(4);
                requireFixColumnSet.add(5);
                requireFixColumnSet.add(7);
                requireFixColumnSet.add(8);
            } else {
                // 从0开始算
                requireFixColumnSet.add(1);
                requireFixColumnSet.add(3);
                requireFixColumnSet.add(4);
                requireFixColumnSet.add(6);
                requireFixColumnSet.add(7);
            }
        } else {
            requireFixColumnSet.add(0);
            requireFixColumnSet.add(1);
            requireFixColumnSet.add(2);
            requireFixColumnSet.add(3);
        }
        return requireFixColumnSet;
    }
}
