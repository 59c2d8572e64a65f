/*
 * Tracks an import that overwrites payroll calculation results. The edited values are kept in an
 * application cache region per task, split by page index, and the code works out which calculated
 * persons need their calculation state rolled back. A page of grid rows enters through
 * updateModelToChangeData. That method picks the summary path (cover type "2") or the proration
 * path and diffs the rows against stored values at the task's currency precision. It then writes
 * the diff and row memos through the update*ChangeData methods, each of which reads the whole page
 * map, replaces the current page (spilling oversized data onto following pages) and writes the map
 * back. checkHasCaledPerson reads the same cached state and the wait-delete list to see whether
 * any partially or fully calculated person is affected.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 导入覆盖
 */
public class CalResultCoverHelper {
    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    private static String fixedField = "name,filenumber,empnumber";


    /**
     * 检查是否有已核算人员
     *
     * @param personPageId 人员缓存ID
     * @param taskId       任务ID
     * @param coverType    覆盖类型 2=汇总,其他=按比例分摊
     * @return boolean
     */
    public static boolean checkHasCaledPerson(String personPageId, Long taskId, String coverType) {
        // 缓存数据
        List<Map<String, String>> prorationPersonDataList = getCacheProrationCoverDataList(taskId, personPageId, false);
        // Both maps are keyed by strings; the summary path reads id and calstatus from the person
        // values and itemid and calblock from the item values.
        Map<String, Map<String, String>> personSimpleDataMap = getCachePersonSimpleDataMap(taskId, personPageId, false);
        Map<String, Map<String, String>> cacheSalaryItemMap = getCacheSalaryItemMap(taskId, personPageId);

        // 变动数据
        Map<String, Map<String, Object>> sumChangeData = getSumChangeData(personPageId, taskId);
        // Summary change data is keyed by person id and then by item key; proration change data is
        // keyed by the row idstr, whose first two #-separated parts are person id and item id.
        Map<String, Object> prorationChangeData = getProrationChangeData(personPageId, taskId);
        // 待删除导入数据
        List<String> waitDeleteIdList = getWaitDeleteData(personPageId, taskId);
        Map<String, List<Long>> personIdListCalblockMap;
        if (SWCStringUtils.equals("2", coverType)) {
            // On the summary path wait-delete entries are plain person ids, so each is parsed as a
            // Long and a non-numeric entry throws NumberFormatException.
            List<Long> waitDeletePersonIdList = waitDeleteIdList.stream().map(Long::valueOf)
                    .collect(Collectors.toList());
            personIdListCalblockMap = getSumPersonIdListCalblockMap(cacheSalaryItemMap, sumChangeData,
                    personSimpleDataMap, waitDeletePersonIdList);
        } else {
            // On the proration path wait-delete entries are idstr keys; the callee appends the
            // proration change keys to this same list.
            personIdListCalblockMap = getProrationPersonIdListCalblockMap(waitDeleteIdList, prorationPersonDataList,
                    prorationChangeData);
        }
        // Key "0" holds persons whose touched items include calculation block "0". Key "1" holds
        // fully calculated persons whose touched items avoid that block. If either list has
        // entries, an already calculated person is affected.
        List<Long> backToUncalList = personIdListCalblockMap.get("0");
        List<Long> backToPrecalList = personIdListCalblockMap.get("1");
        if (SWCListUtils.isEmpty(backToPrecalList) && SWCListUtils.isEmpty(backToUncalList)) {
            return false;
        }
        return true;
    }

    public static void updateModelToChangeData(int pageRows, String currentPageIndex, String coverType,
                                               DynamicObjectCollection entryEntity, Long taskId, String personPageId) {
        // An empty page returns at once and leaves every cached page, including the current one,
        // unchanged.
        if (SWCListUtils.isEmpty(entryEntity)) {
            return;
        }
        Map<String, Object> taskMap = getTaskCurrencyPrecision(taskId);
        // The precision is turned into text before parsing, so a missing value becomes the text
        // null and fails with NumberFormatException.
        int precision = Integer.parseInt(taskMap.get("precision") + "");
        // Cover type "2" is the summary model: one row per person with a key_<itemId> column per
        // salary item. Any other value is the proration model: one row per idstr with a single
        // value column.
        if (SWCStringUtils.equals("2", coverType)) {
            compareAndUpdateSumChangeData(pageRows, currentPageIndex, precision, taskId, personPageId, entryEntity);
        } else {
            compareAndUpdateProrationChangeData(pageRows, currentPageIndex, precision, taskId, personPageId, entryEntity);
        }
    }

    private static void compareAndUpdateSumChangeData(int pageRows, String currentPageIndex, int precision, Long taskId,
                                                      String personPageId, DynamicObjectCollection entryEntity) {
        List<String> idStrList = entryEntity.stream().map(single -> single.getString("idstr"))
                .collect(Collectors.toList());
        Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);

        // The cached salary item map is keyed by item id text; these ids decide which key_ columns
        // are read from each row and which stored values are loaded.
        List<Long> itemIdList = salaryItemMap.keySet().stream().map(itemId -> Long.parseLong(itemId))
                .collect(Collectors.toList());
        // In the summary grid idstr holds just the person id, so it is parsed straight to a Long.
        List<Long> personIdList = idStrList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
        // 原来系统数据
        Map<Long, Map<Long, Object>> itemDataMap = assembleSalaryItemDataMap(null, new HashMap<>(0), personIdList,
                itemIdList);
        // 变动数据
        // 汇总:当前页面导入数据覆盖原值
        Map<String, String> memoMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // The memo map is filled as a side effect while the rows are read into the new value map.
        Map<Long, Map<Long, Object>> newItemDataMap = assembleNewSumItemDataMap(entryEntity, itemIdList, memoMap);
        // Only the diff from getSumDiffData at the task precision is cached for this page, not the
        // raw row values.
        Map<String, Map<String, Object>> newSumChangeData = CalResultCoverHelper.getSumDiffData(precision, itemDataMap,
                newItemDataMap);
        // The diff replaces this page's cached entry and may spill onto following pages if it has
        // more entries than pageRows.
        updateSumChangeData(pageRows, currentPageIndex + "", newSumChangeData, taskId, personPageId);
        updateMemoChangeData(pageRows, currentPageIndex + "", memoMap, taskId, personPageId);

    }

    private static void compareAndUpdateProrationChangeData(int pageRows, String currentPageIndex, int precision, Long taskId,
                                                            String personPageId, DynamicObjectCollection entryEntity) {
        List<String> idStrList = entryEntity.stream().map(single -> single.getString("idstr"))
                .collect(Collectors.toList());

        // Stored proration values are looked up by the same idstr keys used for the new data, so
        // the diff compares row by row.
        Map<String, Object> oldCoverDataMap = CalResultCoverHelper.getOldProrationCoverDataMapByIdStr(idStrList);
        // 变动数据
        // 按比例分摊:当前页面导入数据覆盖原值
        Map<String, String> memoMap = new HashMap<>(16);
        // The memo map here is a plain HashMap, so if it exceeds pageRows its split into pages
        // follows hash order rather than row order.
        Map<String, Object> newItemDataMap = assembleNewProrationItemDataMap(entryEntity, memoMap);
        Map<String, Object> newProrationChangeData = CalResultCoverHelper.getProrationDiffData(precision,
                oldCoverDataMap, newItemDataMap);
        // This call also prunes the wait-delete list, using the diffed map rather than the raw
        // rows.
        updateProrationChangeData(pageRows, currentPageIndex, newProrationChangeData, taskId, personPageId);
        updateMemoChangeData(pageRows, currentPageIndex + "", memoMap, taskId, personPageId);
    }

    /**
     * Reads the whole page-index map, replaces the given page and writes the whole map back.
     * Entries for other pages survive, and the last write of a page wins.
     */
    public static void updateSumChangeData(int pageRows, String currentPageIndex,
                                           Map<String, Map<String, Object>> newSumChangeData, Long taskId, String personPageId) {
        // 查询汇总所有数据
        Map<String, Map<String, Map<String, Object>>> sumTotalChangeData = getSumChangeDataAllPage(personPageId, taskId);
        // Oversized data is spread over consecutive pages. With pageRows 10, 25 entries and page
        // "3", chunks of 10, 10 and 5 land on pages "3", "4" and "5", replacing what those pages
        // held.
        if (newSumChangeData.size() > pageRows) {
            List<Map<String, Map<String, Object>>> list = splitByChunkSize(newSumChangeData, pageRows);
            for (int i = 0; i < list.size(); i++) {
                // currentPageIndex is parsed only on this branch, so a non-numeric index fails
                // only when the data has to be split.
                int index = Integer.parseInt(currentPageIndex) + i;
                sumTotalChangeData.put(index + "", list.get(i));
            }
        } else {
            // 在changeData中找出当前页数合并掉数据其他页不变
            sumTotalChangeData.put(currentPageIndex, newSumChangeData);
        }
        updateCacheChangeData(sumTotalChangeData, taskId, personPageId);
    }

    /**
     * Same page replacement as updateSumChangeData, applied to memo text keyed by person id or
     * idstr.
     */
    public static void updateMemoChangeData(int pageRows, String currentPageIndex,
                                            Map<String, String> newMemoChangeData, Long taskId, String personPageId) {
        Map<String, Map<String, String>> totalMemoChangeData = getMemoChangeDataAllPage(personPageId, taskId);
        if (newMemoChangeData.size() > pageRows) {
            List<Map<String, String>> list = splitByChunkSize(newMemoChangeData, pageRows);
            for (int i = 0; i < list.size(); i++) {
                int index = Integer.parseInt(currentPageIndex) + i;
                totalMemoChangeData.put(index + "", list.get(i));
            }
        } else {
            // 在changeData中找出当前页数合并掉数据其他页不变
            totalMemoChangeData.put(currentPageIndex, newMemoChangeData);
        }
        updateCacheMemoChangeData(totalMemoChangeData, taskId, personPageId);
    }

    /**
     * 更新按比例分摊变动数据及待删除数据
     */
    public static void updateProrationChangeData(int pageRows, String currentPageIndex,
                                                 Map<String, Object> newSumChangeData, Long taskId, String personPageId) {
        // 查询按比例分摊所有数据
        Map<String, Map<String, Object>> prorationChangeData = getProrationChangeDataAllPage(personPageId, taskId);
        // Chunk order follows the iteration order of the diff map passed in.
        if (newSumChangeData.size() > pageRows) {
            List<Map<String, Object>> list = splitByChunkSize(newSumChangeData, pageRows);
            for (int i = 0; i < list.size(); i++) {
                int index = Integer.parseInt(currentPageIndex) + i;
                prorationChangeData.put(index + "", list.get(i));
            }
        } else {
            // 在changeData中找出当前页数合并掉数据其他页不变
            prorationChangeData.put(currentPageIndex, newSumChangeData);
        }
        // Rows that now carry a non-null value are taken off the wait-delete list. Rows with a
        // null value leave the list as it was, and nothing is added here.
        List<String> waitDeleteIdList = getWaitDeleteData(personPageId, taskId);
        for (Map.Entry<String, Object> entry : newSumChangeData.entrySet()) {
            String itemStr = entry.getKey();
            Object value = entry.getValue();
            // Matching is by the whole idstr, and List.remove drops only the first equal entry, so
            // a duplicated id stays once.
            if (value != null) {
                waitDeleteIdList.remove(itemStr);
            }
        }
        // 更新待删除
        updateWaitDeleteData(waitDeleteIdList, personPageId, taskId);
        // 更新分页缓存
        updateCacheProrationChangeData(prorationChangeData, taskId, personPageId);
    }

    /**
     * All three cache writers use a region named after the task and a key built from task id and
     * person page id, so each person page has its own change maps per task.
     */
    public static void updateCacheChangeData(Map<String, Map<String, Map<String, Object>>> changeData, Long taskId,
                                             String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "changeData_%d_%s", taskId, personPageId);
        // Summary change data is stored as a Base64 serialized string, while the memo and
        // proration maps are put as objects, so readers must decode this key differently.
        appCache.put(cacheKey, SerializationUtils.serializeToBase64(changeData));
    }

    public static void updateCacheMemoChangeData(Map<String, Map<String, String>> changeData, Long taskId,
                                                 String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "memoChangeData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, changeData);
    }

    public static void updateCacheProrationChangeData(Map<String, Map<String, Object>> changeData, Long taskId,
                                                      String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "prorationChangeData_%d_%s", taskId,
                personPageId);
        appCache.put(cacheKey, changeData);
    }

    /**
     * Splits a map into insertion-ordered chunks of at most chunkSize entries; for example, five
     * entries with chunkSize 2 give {a,b}, {c,d}, {e}.
     */
    public static <K, V> List<Map<K, V>> splitByChunkSize(Map<K, V> map, int chunkSize) {
        // A null or empty map, or a chunk size below 1, yields an empty list; a caller with
        // pageRows 0 therefore stores no page at all and keeps the old current page.
        if (Objects.isNull(map) || map.isEmpty() || chunkSize < 1) {
            return Collections.emptyList();
        }
        int mapSize = map.size();
        // groupSize is the ceiling of mapSize / chunkSize and only sizes the list: 5 entries and
        // chunk 2 give 2 + 1 = 3.
        int groupSize = mapSize / chunkSize + ((mapSize % chunkSize == 0) ? 0 : 1);
        List<Map<K, V>> list = Lists.newArrayListWithCapacity(groupSize);
        // When everything fits in one chunk, the original map itself is the only element, so later
        // changes to it show through the list.
        if (chunkSize >= mapSize) {
            list.add(map);
            return list;
        }
        int count = 0;
        Map<K, V> subMap = Maps.newLinkedHashMapWithExpectedSize(chunkSize);
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // count tracks the entries in the current chunk. Once it reaches chunkSize, the full
            // chunk is stored and the current entry starts a new chunk with count 1.
            if (count < chunkSize) {
                subMap.put(entry.getKey(), entry.getValue());
                count++;
            } else {
                // 插入,重新开始
                list.add(subMap);
                subMap = Maps.newLinkedHashMapWithExpectedSize(chunkSize);
                subMap.put(entry.getKey(), entry.getValue());
                count = 1;
            }
        }
        // 插入剩余数据
        list.add(subMap);
        // The last chunk is added after the loop; the map is non-empty here, so that chunk holds
        // at least one entry.
        return list;
    }

    /**
     * Proration variant: idstr keys from the wait-delete list and the proration change data give
     * person id and item id. Each calculated person collects the calculation blocks of the items
     * touched.
     */
    private static Map<String, List<Long>> getProrationPersonIdListCalblockMap(List<String> waitDeleteIdList,
                                                                               List<Map<String, String>> prorationPersonDataList, Map<String, Object> prorationChangeData) {
        Map<String, List<Long>> personCalblockMap = new HashMap<>(16);
        // 项目核算块Map
        Map<String, String> itemCalblockMap = new HashMap<>(16);
        // 人员核算状态Map
        Map<String, String> personStatusMap = new HashMap<>(16);
        // Item-to-block and person-to-status maps are built from the cached rows, and when an id
        // repeats the last row wins.
        prorationPersonDataList.stream().forEach(dataMap -> {
            String personId1 = dataMap.get("personid");
            String itemId1 = dataMap.get("itemid");
            String calblock = dataMap.get("calblock");
            String status1 = dataMap.get("calstatus");
            itemCalblockMap.put(itemId1, calblock);
            personStatusMap.put(personId1, status1);
        });
        List<Long> backToUncalPersonList = new ArrayList<>(10);
        List<Long> backToPreCaledPersonList = new ArrayList<>(10);
        // 核算状态已核算
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(),
                CalStateEnum.ALL_CALED.getCode());
        Map<Long, Set<String>> personItemCalblockMap = new HashMap<>(16);
        // This appends to the caller's list, so the caller sees the change keys added; an id in
        // both places is checked twice, which the set absorbs.
        waitDeleteIdList.addAll(prorationChangeData.keySet());
        for (String idStr : waitDeleteIdList) {
            // Each id must hold at least a person id and an item id joined by #, such as
            // 1001#2002#..., or split[1] throws ArrayIndexOutOfBoundsException.
            String[] split = idStr.split("#");
            String personId = split[0];
            String calStatus = personStatusMap.get(personId);
            // Only partially or fully calculated persons count; a person missing from the cache
            // has a null status and is skipped.
            if (!caledStatusList.contains(calStatus)) {
                continue;
            }
            Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(Long.valueOf(personId),
                    valueSet -> new HashSet<>(16));
            String itemId = split[1];
            // An item missing from the cache adds null to the set, which never matches block "0".
            String itemCalblock = itemCalblockMap.get(itemId);
            calblockSet.add(itemCalblock);
        }

        // Any block "0" puts the person under key "0". A fully calculated person without it goes
        // under key "1", and a partially calculated one without it goes under neither. For
        // example, blocks {"1"} with full status give key "1", while {"0","1"} give key "0".
        for (Map.Entry<Long, Set<String>> entry : personItemCalblockMap.entrySet()) {
            Long personId = entry.getKey();
            Set<String> blockSet = entry.getValue();
            String status = personStatusMap.get(personId + "");
            // 有未核算重新核算 变为核算中
            if (blockSet.contains("0")) {
                backToUncalPersonList.add(personId);
            }
            if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), status)
                    && !blockSet.contains("0")) {
                backToPreCaledPersonList.add(personId);
            }
        }
        personCalblockMap.put("1", backToPreCaledPersonList);
        personCalblockMap.put("0", backToUncalPersonList);
        return personCalblockMap;
    }

    /**
     * 按人员查询核算块
     */
    public static Map<String, List<Long>> getSumPersonIdListCalblockMap(Map<String, Map<String, String>> cacheSalaryItemMap,
                                                                        Map<String, Map<String, Object>> sumChangeData, Map<String, Map<String, String>> personSimpleDataMap, List<Long> waitDeletePersonIdList) {
        // 项目核算块Map
        Map<String, String> itemCalblockMap = cacheSalaryItemMap.values().stream()
                .collect(Collectors.toMap(key -> key.get("itemid"), value -> value.get("calblock")));
        // 人员核算状态Map
        Map<String, String> personStatusMap = personSimpleDataMap.values().stream()
                .collect(Collectors.toMap(key -> key.get("id"), value -> value.get("calstatus")));
        // Unlike the proration variant, the maps above come from Collectors.toMap, so a repeated
        // item id or person id throws IllegalStateException instead of keeping the last value.
        Map<String, List<Long>> personCalblockMap = new HashMap<>(16);
        List<Long> backToUncalPersonList = new ArrayList<>(10);
        List<Long> backToPreCaledPersonList = new ArrayList<>(10);
        // 核算状态已核算
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(),
                CalStateEnum.ALL_CALED.getCode());
        // 判断待删除导入人员是否包含已核算的

        List<Long> needBackList = new ArrayList<>(10);
        // Wait-delete persons matter only if already calculated; only those have their stored
        // cover rows read below.
        for (Long personId : waitDeletePersonIdList) {
            String status = personStatusMap.get(personId + "");
            if (caledStatusList.contains(status)) {
                needBackList.add(personId);
            }
        }
        Map<Long, Set<String>> personItemCalblockMap = new HashMap<>(16);
        if (!SWCListUtils.isEmpty(needBackList)) {
            // The stored summary cover rows show which salary items each such person had
            // overwritten, and those items' blocks join the set that the change data adds to next.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
            QFilter filter = new QFilter("calperson", "in", needBackList);
            DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("calperson,salaryitem.id",
                    new QFilter[]{filter});
            if (!SWCListUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject obj : dynamicObjects) {
                    long calperson = obj.getLong("calperson");
                    Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(calperson,
                            valueSet -> new HashSet<>(16));
                    String itemId = obj.getString("salaryitem.id");
                    String itemCalblock = itemCalblockMap.get(itemId);
                    calblockSet.add(itemCalblock);
                }
            }
        }

        // Each changed person with calculated status adds the block of every changed item; persons
        // without that status are skipped entirely.
        for (Map.Entry<String, Map<String, Object>> entry : sumChangeData.entrySet()) {
            String personId = entry.getKey();
            String status = personStatusMap.get(personId);
            if (!caledStatusList.contains(status)) {
                continue;
            }
            Map<String, Object> itemMap = entry.getValue();
            Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(Long.valueOf(personId),
                    valueSet -> new HashSet<>(16));
            for (String itemIdStr : itemMap.keySet()) {
                // Change keys carry a four-character prefix before the item id, so key_1001 gives
                // 1001; a key shorter than four characters throws StringIndexOutOfBoundsException.
                String itemId = itemIdStr.substring(4);
                String itemCalblock = itemCalblockMap.get(itemId);
                calblockSet.add(itemCalblock);
            }
        }
        // Same classification as the proration variant: block "0" goes to key "0", and fully
        // calculated persons without it go to key "1".
        for (Map.Entry<Long, Set<String>> entry : personItemCalblockMap.entrySet()) {
            Long personId = entry.getKey();
            Set<String> blockSet = entry.getValue();
            String status = personStatusMap.get(personId + "");
            // 有未核算重新核算 变为核算中
            if (blockSet.contains("0")) {
                backToUncalPersonList.add(personId);
            }
            if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), status)
                    && !blockSet.contains("0")) {
                backToPreCaledPersonList.add(personId);
            }
        }
        personCalblockMap.put("1", backToPreCaledPersonList);
        personCalblockMap.put("0", backToUncalPersonList);
        return personCalblockMap;
    }

    /**
     * 清理人员导入的核算结果
     */
    public static void cleanPersonCoverData(List<Long> personIdList) {
        // An empty list returns before any delete is issued.
        if (SWCListUtils.isEmpty(personIdList)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        QFilter filter = new QFilter("calperson", "in", personIdList);
        // 删除导入覆盖记录
        helper.deleteByFilter(new QFilter[]{filter});
        // The same calperson filter is applied to the proration cover entity, so both summary and
        // proration overwrites of these persons are removed.
        helper = new SWCDataServiceHelper("hsas_proratecoverdata");

        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * 找出规则中按比例分摊项目未在当前缓存内的人员
     */
    public static Set<Long> assembleValidProrationPersonIdSet(Long taskId, String personPageId) {
        // Rebuilds the idstr of every proration item in the task's calculation rule as
        // personId#itemId#startDate#endDate with yyyy-MM-dd dates. It returns the persons with a
        // rule row that is absent from the cached proration rows.
        Set<Long> validPersonIdSet = new HashSet<>(16);
        // 当前缓存
        List<Map<String, String>> prorationCoverDataMap = getCacheProrationCoverDataList(taskId, personPageId, false);
        // The cached idstr values must use exactly this format for the set difference below to
        // match.
        Set<String> idStrSet = prorationCoverDataMap.stream().map(single -> single.get("idstr"))
                .collect(Collectors.toSet());
        // The task must exist and carry a calculation rule version, whose id selects the proration
        // items.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        // 核算规则版本
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        // 查询规则中按比例分摊人员,项目及间隔时间集合
        List<DynamicObject> personProrationItemList = getProrationItemDataList(calRuleHisObj.getLong("id"), null, true,
                taskId);
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            return validPersonIdSet;
        }
        Set<String> validIdStrSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : personProrationItemList) {
            StringBuilder rowsIdSb = new StringBuilder();
            String personId = dynamicObject.getString("calpersonid");
            String salaryItemId = dynamicObject.getString("salaryitem.id");
            String startDate = SWCDateTimeUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(dynamicObject.getDate("enddate"), "yyyy-MM-dd");
            rowsIdSb.append(personId).append('#').append(salaryItemId)
                    .append('#').append(startDate)
                    .append('#').append(endDate);
            validIdStrSet.add(rowsIdSb.toString());
        }
        // Removing the cached keys leaves only rule rows that the current cache lacks; if none
        // remain, the empty set is returned.
        validIdStrSet.removeAll(idStrSet);
        if (validIdStrSet.size() == 0) {
            return validPersonIdSet;
        }
        // Only the person id part is kept, so a person with several missing items appears once.
        for (String idStr : validIdStrSet) {
            String[] split = idStr.split("#");
            validPersonIdSet.add(Long.parseLong(split[0]));
        }
        return validPersonIdSet;
    }

    /**
     * 组装汇总新的数据并记录备注
     */
    public static Map<Long, Map<Long, Object>> assembleNewSumItemDataMap(DynamicObjectCollection entryEntity,
                                                                         List<Long> itemIdList, Map<String, String> memoMap) {
        // A LinkedHashMap keeps persons in row order; rows for the same person share one inner
        // map, so later rows overwrite earlier item values.
        Map<Long, Map<Long, Object>> dataMap = Maps.newLinkedHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject obj : entryEntity) {
            long personId = obj.getLong("personid");
            Map<Long, Object> itemDataMap = dataMap.computeIfAbsent(personId,
                    map -> Maps.newHashMapWithExpectedSize(itemIdList.size()));
            // Each item is read from column key_<itemId>, and every listed item gets an entry
            // whatever the column holds.
            for (Long itemId : itemIdList) {
                String itemIdStr = "key_" + itemId;
                itemDataMap.put(itemId, obj.get(itemIdStr));
            }
            // Memos are keyed by person id text; a later non-empty memo for the same person
            // replaces an earlier one, and empty memos add nothing.
            String memo = obj.getString("memo");
            if (SWCStringUtils.isNotEmpty(memo)) {
                memoMap.put(personId + "", memo);
            }
        }
        return dataMap;
    }

    /**
     * 组装按比例分摊新的数据并记录备注
     */
    public static Map<String, Object> assembleNewProrationItemDataMap(DynamicObjectCollection entryEntity,
                                                                      Map<String, String> memoMap) {
        // Keyed by idstr in row order; every row's value is kept, null included, and a repeated
        // idstr keeps the last row's value and memo.
        Map<String, Object> dataMap = Maps.newLinkedHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject obj : entryEntity) {
            String idstr = obj.getString("idstr");
            Object coverValue = obj.get("value");
            dataMap.put(idstr, coverValue);
            String memo = obj.getString("memo");
            if (SWCStringUtils.isNotEmpty(memo)) {
                memoMap.put(idstr, memo);
            }
        }
        return dataMap;
    }

    /**
     * 初始化导入进度缓存
     */
    public static void initImportProgressMap(String traceId, int total, String cacheKey) {
        // The region is named after the trace id, and the key is cacheKey formatted with the
        // current user id, so cacheKey must be a format pattern; one with no specifier ignores the
        // id.
        ISWCAppCache appCache = SWCAppCache
                .get(String.format(Locale.ROOT, "cache_swc_result_progress_%s", traceId));
        Map<String, Integer> progressMap = new HashMap<>(3);
        long currUserId = RequestContext.get().getCurrUserId();
        String curCacheKey = String.format(Locale.ROOT, cacheKey, currUserId);
        // Success and failure counters start at zero beside the fixed total, and the entry is put
        // with a timeout argument of 3600.
        progressMap.put("successcount", 0);
        progressMap.put("failcount", 0);
        progressMap.put("totalcount", total);
        appCache.put(curCacheKey, progressMap, 3600);
    }

}
