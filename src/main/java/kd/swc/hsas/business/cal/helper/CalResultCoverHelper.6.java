/*
 * Builds, orders and caches the rows of a payroll result-cover grid, in two modes chosen by a
 * cover type string: proration rows, one per person, item and date range, keyed by an idstr of the
 * form personId#itemId#start#end, and sum rows, one per person, keyed by the bare person id.
 * Person rows are ordered by querying hsas_calperson with the chosen sort columns and regrouping
 * in-memory data by the order the database returns. Page state lives in a per-task app cache
 * region named calResultCover_<taskId>, with keys that combine the task id and a page id. Stored
 * cover values, unsaved edits and memos are merged into these rows, and grid cells for items that
 * already have stored data are locked.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.swc.hsas.business.cal.service.ResultCoverProrationService;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsas.business.cal.service.ResultCoverSumService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalResultCoverHelper {

    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);
    // 获取人员排序后的顺序
    public static List<Long> getSortedPersonIdList(List<Long> personIdList, Long taskId) {
        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        String orderByStr = getOrderByStr(taskId, fieldSb);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new
                QFilter[]{filter}, orderByStr);
        if (SWCListUtils.isEmpty(personObjs)) {
            return personIdList;
        }
        List<Long> idList = Lists.newArrayListWithExpectedSize(personObjs.size());
        for (DynamicObject obj : personObjs) {
            idList.add(obj.getLong("id"));
        }
        return idList;
    }

    // 排序
    public static void sortProrationDataList(Map<String, String> personSortColumnMap,
                                             List<Map<String, String>> prorationCoverDataList) {
        List<Map<String, String>> dataList = Lists.newArrayListWithCapacity(prorationCoverDataList.size());
        // These removals change the caller's map. sortProrationPersonData reads its value list
        // before this call, so the in-memory sort there still uses keys "6" and "7".
        personSortColumnMap.remove("6");
        personSortColumnMap.remove("7");
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());
        Set<Long> personIdSet = new HashSet<>(16);
        Map<Long, List<Map<String, String>>> dataMap = new HashMap<>(16);
        String idStr;
        String[] split;
        // Groups rows by the person id before the first '#' of idstr. A person's rows keep their
        // relative order, so any earlier in-memory sort still decides the order within each
        // person.
        for (Map<String, String> map : prorationCoverDataList) {
            idStr = map.get("idstr");
            split = idStr.split("#");
            long personId = Long.parseLong(split[0]);
            personIdSet.add(personId);
            List<Map<String, String>> list = dataMap.computeIfAbsent(personId, single ->  new ArrayList<>(10));
            list.add(map);
        }
        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        StringBuilder orderBySb = new StringBuilder();
        // Each sort key has the form column|direction. Only the exact text "asc" sorts ascending
        // and any other direction sorts descending. For example, "a|asc" and "b|x" give the ORDER
        // BY text "a asc,b desc," before the trailing comma is cut off.
        for (String sortKey : sortKeyList) {
            split = sortKey.split("\\|");
            String column = split[0];
            String sort = split[1];
            fieldSb.append(',').append(column);
            if (SWCStringUtils.equals("asc", sort)) {
                orderBySb.append(column).append(" asc,");
            } else {
                orderBySb.append(column).append(" desc,");
            }
        }
        String orderByStr = "";
        if (orderBySb.length() > 0) {
            orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdSet);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new
                QFilter[]{filter}, orderByStr);
        // With no matching persons the list is left untouched. Otherwise the list is rebuilt from
        // the query order, so rows whose person is not found in hsas_calperson are dropped.
        if (SWCListUtils.isEmpty(personObjs)) {
            return;
        }
        for (DynamicObject personObj : personObjs) {
            Long personId = personObj.getLong("id");
            // Every id returned here came from personIdSet, so each one has a group in dataMap.
            dataList.addAll(dataMap.get(personId));
        }
        // Refills the caller's own list object in place instead of returning a new list.
        prorationCoverDataList.clear();
        prorationCoverDataList.addAll(dataList);
    }

    // 排序
    private static void sortResultCoverData(List<Map<String, String>> collect, List<String> sortKeyList) {
        // The index counts down from size to 1, so get(size - index) walks the keys from first to
        // last. The first key that gives a non-zero result decides the order. With no keys every
        // pair compares as 0, and List.sort keeps the existing order.
        collect.sort((v1, v2) -> {
            int index = sortKeyList.size();
            int compare = 0;
            for (; index > 0; index--) {
                compare = getCompare(v1, v2, sortKeyList.get(sortKeyList.size() - index));
                if (compare != 0) {
                    break;
                }
            }
            return compare;
        });
    }

    /**
     * Compares the two column values as strings, so numbers order by their characters: "10" sorts
     * before "9". If v1 has no value for the column in ascending order, or v2 has none in
     * descending order, the pair counts as equal on this key.
     */
    private static int getCompare(Map<String, String> v1, Map<String, String> v2, String sortKey) {
        String[] split;
        String column;
        int compare;
        split = sortKey.split("\\|");
        column = split[0];
        if (SWCStringUtils.equals("asc", split[1])) {
            if (v1.get(column) == null) {
                compare = 0;
            } else {
                compare = v1.get(column).compareTo(v2.get(column));
            }
        } else {
            if (v2.get(column) == null) {
                compare = 0;
            } else {
                compare = v2.get(column).compareTo(v1.get(column));
            }
        }
        return compare;
    }

    /**
     * Sorts first in memory by every sort key, and then regroups the rows by person in the
     * database order. The result is persons in query order, with each person's rows kept in the
     * order of the in-memory sort.
     */
    public static void sortProrationPersonData(Map<String, String> personSortColumnMap,
                                               List<Map<String, String>> personDataList) {
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());
        // 排序人员缓存数据
        sortResultCoverData(personDataList, sortKeyList);
        sortProrationDataList(personSortColumnMap, personDataList);
    }

    // 获取人员项目已存在的SET集合Map
    public static Map<Long, Set<Long>> assembleExistPersonItemMap(List<Long> personIdList,
                                                                  List<Long> itemIds, String coverType) {
        Map<Long, Set<Long>> existPersonItemMap = new HashMap<>(16);
        QFilter filter = new QFilter("calperson", "in", personIdList);
        SWCDataServiceHelper helper;
        if (SWCStringUtils.equals("2", coverType)) {
            helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        } else {
            helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        }
        String fields = "calperson,salaryitem.id";
        if (!SWCListUtils.isEmpty(itemIds)) {
            filter.and("salaryitem.id", "in", itemIds);
        }
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(objects)) {
            return existPersonItemMap;
        }
        for (DynamicObject obj : objects) {
            long personId = obj.getLong("calperson");
            // The set absorbs duplicate person and item pairs, for example several date ranges of
            // one item.
            Set<Long> itemSet = existPersonItemMap.computeIfAbsent(personId, value -> new HashSet<>(16));
            itemSet.add(obj.getLong("salaryitem.id"));
        }
        return existPersonItemMap;
    }
    /**
     * Type "2" and any type other than "1", including null, give the sum service. Only "1" gives
     * the proration service.
     */
    public static ResultCoverService getResultCoverService(String coverType) {
        if (SWCStringUtils.equals("2", coverType)) {
            return new ResultCoverSumService();
        } else if (SWCStringUtils.equals("1", coverType)) {
            // 比例覆盖接口
            return new ResultCoverProrationService();
        }
        // 默认加总方式
        return new ResultCoverSumService();
    }

    // excel 读取
    public static void readExcelData(String url,
                                     List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    // Rows numbered 2 or lower, as ExcelReader counts them, are treated as header
                    // rows and go to dataHead. All later rows go to dataRow in the order they are
                    // read.
                    if (row.getRowNum() <= 2) {
                        // 表头行
                        dataHead.add(row.getData());
                    } else {
                        // 数据行
                        dataRow.add(row.getData());
                    }
                }
            });
        } catch (Exception e) {
            // ignore
        }
    }

    // 缓存界面上rowsMap
    private static void cacheRowsIdMap(Long taskId, String personPageId, Map<String, String> rowsIdMap) {
        // Does nothing when no cache region exists for the task. The key pairs the task id with
        // the page id, so two pages of one task keep separate row maps.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return;
        }
        String cacheKey = String.format(Locale.ROOT, "rowsIdMap_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, rowsIdMap);
    }

    /**
     * 构造按比例形式的覆盖值数据实体
     *
     * @param memoChangeData
     *            回显的备注数据
     * @param isView
     *            是否查看单据，查看时不返回备注
     * @param waitDeletePersonIdList
     *            待删除的人员id
     * @param rowsIdMap
     *            行号与人员id的对照Map
     * @param pageRows
     *            每页行数
     * @param pageIndex
     *            当前页码
     * @param precision
     *            小数精度
     * @param entryEntities
     *            实体数据
     * @param coverDataList
     *            最终的待显示数据列表
     * @param lockCellMap
     *            锁定状态实体
     * @param existPersonItemMap
     *            人员项目的已存在的数据
     */
    private static void addProrationCoverEntryData(Map<String, String> memoChangeData, boolean isView,
                                                   List<String> waitDeletePersonIdList, Map<String, String> rowsIdMap, int pageRows, int pageIndex, int precision,
                                                   DynamicObjectCollection entryEntities, List<Map<String, String>> coverDataList,
                                                   Map<Long, Set<Long>> existPersonItemMap, Map<String, List<Integer>> lockCellMap) {
        // Starts one below the first absolute row of the page, because the loop increments before
        // use. With 20 rows on page 3 this gives 20*2-1 = 39, so the first row gets index 40.
        int rowIndex = pageRows * (pageIndex - 1) - 1;
        try {
            for (Map<String, String> dataMap : coverDataList) {
                rowIndex++;
                Long personId = Long.valueOf(dataMap.get("personid"));
                Long itemId = Long.valueOf(dataMap.get("itemid"));
                DynamicObject singleEntry = entryEntities.addNew();
                singleEntry.set("personid", personId);
                singleEntry.set("filenumber", dataMap.get("filenumber"));
                singleEntry.set("name", dataMap.get("name"));
                singleEntry.set("empnumber", dataMap.get("empnumber"));
                singleEntry.set("itemid", itemId);
                singleEntry.set("itemname", dataMap.get("itemname"));
                singleEntry.set("startdate", SWCDateTimeUtils.parseDate(dataMap.get("startdate"), "yyyy-MM-dd"));
                singleEntry.set("enddate", SWCDateTimeUtils.parseDate(dataMap.get("enddate"), "yyyy-MM-dd"));
                String idStr = dataMap.get("idstr");
                // A row marked for deletion keeps its person, item and dates but shows no value.
                // The literal text "null" is treated the same as an empty value.
                if (SWCListUtils.isEmpty(waitDeletePersonIdList) || !waitDeletePersonIdList.contains(idStr)) {
                    String coverValue = dataMap.get("covervalue");
                    if (SWCStringUtils.isNotEmpty(coverValue) && !SWCStringUtils.equals("null", coverValue)) {
                        BigDecimal bigDecimal = new BigDecimal(coverValue);
                        // Rounds half-up to the given precision and prints without exponent
                        // notation. For example, "12.345" with precision 2 gives "12.35".
                        singleEntry.set("value",
                                bigDecimal.setScale(precision, BigDecimal.ROUND_HALF_UP).toPlainString());
                    }
                }
                // Memos are shown only in edit mode and are looked up by the row's idstr.
                if (!isView && memoChangeData != null) {
                    singleEntry.set("memo", memoChangeData.get(idStr));
                }
                singleEntry.set("idstr", idStr);
                singleEntry.set("currencyname", dataMap.get("outcurrencyname"));
                // Maps the absolute row index, written as text, to the row's idstr, so later grid
                // events can find the person, item and range of a row.
                rowsIdMap.put(rowIndex + "", idStr);
                Set<Long> itemSet = existPersonItemMap.get(personId);
                // A row whose person already has stored data for this item gets its "value" cell
                // listed in lockCellMap under the absolute row index.
                if (itemSet != null && itemSet.size() != 0 && itemSet.contains(itemId)) {
                    List<Integer> itemCellList = lockCellMap.computeIfAbsent("value", value -> new ArrayList<>(10));
                    itemCellList.add(rowIndex);
                }
            }
        } catch (ParseException exception) {
            logger.error("date parse error", exception);
        }
    }

    /**
     * Builds the blank proration rows used for import: one row per proration item record that the
     * task's calculation rule version yields for the given persons. It returns an empty list when
     * there are no such records.
     */
    public static List<Map<String, String>> getProrationCoverDataForImport(List<Long> personIdList, Long taskId) {
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        List<DynamicObject> personProrationItemList = getProrationItemDataList(calRuleHisObj.getLong("id"),
                personIdList, false, taskId);
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            return new ArrayList<>(0);
        }
        Set<Long> itemIdSet = personProrationItemList.stream()
                .map(single -> single.getLong("salaryitem.id")).collect(Collectors.toSet());
        // Person details and item names are each fetched once in bulk, so the loop below makes no
        // further queries.
        Map<String, Map<String, String>> personDataMap = getPersonDataMap(personIdList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "id,name";
        QFilter filter = new QFilter("id", "in", itemIdSet);
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        Map<Long, String> itemMap = new HashMap<>(16);
        for (DynamicObject obj : objects) {
            itemMap.put(obj.getLong("id"), obj.getString("name"));
        }
        List<Map<String, String>> prorationCoverDataList = new ArrayList<>(personProrationItemList.size());
        for (DynamicObject obj : personProrationItemList) {
            Map<String, String> personItemMap = Maps.newHashMapWithExpectedSize(8);
            String personId = obj.getString("calpersonid");
            String itemId = obj.getString("salaryitem.id");
            String startDate = SWCDateTimeUtils.format(obj.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(obj.getDate("enddate"), "yyyy-MM-dd");
            Map<String, String> tempPersonMap = personDataMap.get(personId);
            // Skips records whose person has no details in personDataMap, so those persons produce
            // no rows.
            if (tempPersonMap == null || tempPersonMap.size() == 0) {
                continue;
            }
            StringBuilder rowsIdSb = new StringBuilder();
            // The idstr joins person id, item id and both dates as yyyy-MM-dd with '#'. For
            // example, person 1001 and item 55 give 1001#55#<start>#<end>. Other methods split on
            // '#' and read index 0 as the person id.
            rowsIdSb.append(personId).append('#').append(itemId).append('#')
                    .append(startDate).append('#').append(endDate);
            String idStr = rowsIdSb.toString();
            personItemMap.put("idstr", idStr);
            personItemMap.put("filenumber", tempPersonMap.get("filenumber"));
            personItemMap.put("name", tempPersonMap.get("name"));
            personItemMap.put("empnumber", tempPersonMap.get("empnumber"));
            // An item that is missing from hsbs_salaryitem leaves itemname null.
            personItemMap.put("itemname", itemMap.get(Long.parseLong(itemId)));
            personItemMap.put("startdate", startDate);
            personItemMap.put("enddate", endDate);
            prorationCoverDataList.add(personItemMap);
        }
        return prorationCoverDataList;
    }

    /**
     * Takes the person id before the first '#' of each idstr, removes duplicates, and maps each
     * person id to its salary file id. Several ranges of one person give one entry. Persons
     * without an hsas_calperson record are absent from the map.
     */
    public static Map<Long, Long> getProrationPersonSalaryfileMap(List<String> personIdStrList) {
        Map<Long, Long> personSalaryfileMap = new HashMap<>(16);
        if (SWCListUtils.isEmpty(personIdStrList)) {
            return personSalaryfileMap;
        }
        Set<Long> personIdSet = new HashSet<>(16);
        String[] split;
        for (String idStr : personIdStrList) {
            split = idStr.split("#");
            String personId = split[0];
            personIdSet.add(Long.parseLong(personId));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdSet);
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("id,salaryfile.id", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return personSalaryfileMap;
        }
        for (DynamicObject personObj : dynamicObjects) {
            long personId = personObj.getLong("id");
            long salaryFileId = personObj.getLong("salaryfile.id");
            personSalaryfileMap.put(personId, salaryFileId);
        }
        return personSalaryfileMap;
    }
    // 按比例取结果覆盖缓存数据
    public static List<Map<String, String>> getCacheProrationCoverDataList(Long taskId,
                                                                           String personPageId, boolean isView) {
        // Without a cache region for the task, the method returns an empty list.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new ArrayList<>(0);
        }
        // 获取缓存存在的数据
        String cacheKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, personPageId);
        List<Map<String, String>> prorationCoverDataList = (List) appCache.get(cacheKey, List.class);
        // 修改的数据取出来
        Map<String, Object> prorationCoverChangeDataMap = getProrationChangeData(personPageId, taskId);
        if (SWCListUtils.isEmpty(prorationCoverDataList)) {
            return new ArrayList<>(0);
        }
        List<String> idStrList = prorationCoverDataList.stream()
                .map(single -> single.get("idstr")).collect(Collectors.toList());
        // Saved cover values for the cached idstrs are loaded here. If two saved rows share an
        // idstr, the later one is kept.
        List<Map<String, String>> existCoverDataList = assembleSelectedProrationCoverDataList(taskId,
                idStrList, isView);
        if (!SWCListUtils.isEmpty(existCoverDataList)) {
            Map<String, Map<String, String>> existDataMap = existCoverDataList.stream()
                    .collect(Collectors.toMap(key -> key.get("idstr"),
                            Function.identity(), (v1, v2) -> v2));
            // Overwrites or clears covervalue on the cached row maps themselves. A row with no
            // saved value loses any stale value it held.
            for (Map<String, String> dataMap : prorationCoverDataList) {
                String idstr = dataMap.get("idstr");
                Map<String, String> singleMap = existDataMap.get(idstr);
                if (singleMap != null) {
                    dataMap.put("covervalue", singleMap.get("covervalue"));
                } else {
                    dataMap.remove("covervalue");
                }
            }
        } else {
            for (Map<String, String> dataMap : prorationCoverDataList) {
                dataMap.remove("covervalue");
            }
        }
        if (prorationCoverChangeDataMap != null && prorationCoverChangeDataMap.size() > 0) {
            for (Map<String, String> dataMap : prorationCoverDataList) {
                String idstr = dataMap.get("idstr");
                Object coverValue = prorationCoverChangeDataMap.get(idstr);
                if (coverValue != null) {
                    dataMap.put("covervalue", coverValue + "");
                }
            }
        }
        // View mode shows only rows that end up with a value, counting both saved values and
        // unsaved edits.
        if (isView) {
            Iterator<Map<String, String>> iterator = prorationCoverDataList.iterator();
            while (iterator.hasNext()) {
                Map<String, String> map = iterator.next();
                if (SWCStringUtils.isEmpty(map.get("covervalue"))) {
                    iterator.remove();
                }
            }
        }

        return prorationCoverDataList;
    }

    /**
     *
     * @param memoChangeData 备注表
     * @param rowsIdMap 行索引对应的ＩＤ
     * @param precision 精度
     * @param isView  查看
     * @param pageRows   每页行数
     * @param entryEntities   实体
     * @param pageIndex 当前页码
     * @param salaryItemMap   薪酬项目
     * @param matchPersonDataMap   匹配人员
     * @param personIdList 人员id列表
     * @param itemDataMap 人员项目数据
     * @param lockCellMap 锁定状态实体
     * @param existProrationCoverDataMap  比例覆盖
     * @param itemOutCurrencyMap  币种
     * @param taskId  任务
     */
    private static void addSumCoverEntryData(Map<String, String> memoChangeData,
                                             Map<String, String> rowsIdMap, int precision, boolean isView, int pageRows,
                                             DynamicObjectCollection entryEntities, int pageIndex,
                                             Map<String, Map<String, String>> salaryItemMap,
                                             Map<String, Map<String, String>> matchPersonDataMap, List<Long> personIdList,
                                             Map<Long, Map<Long, Object>> itemDataMap,
                                             Map<String, List<Integer>> lockCellMap,
                                             Map<Long, Set<Long>> existProrationCoverDataMap, Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap, Long taskId) {
        // 填充“覆盖结果”数据到单据体中
        int rowIndex = pageRows * (pageIndex - 1) - 1;
        // No rows are added when the task has no currency object.
        DynamicObject taskCurrency = getTaskCurrencyObj(taskId);
        if (taskCurrency == null) {
            return;
        }
        // Produces one row per person, unlike proration mode, which produces one row per person
        // and item. Both idstr and the rowsIdMap value are the bare person id.
        for (Long personId : personIdList) {
            Map<Long, Object> itemMap = itemDataMap.get(personId);
            // Persons with no item data get no row. In view mode, persons whose item values are
            // all empty are skipped too. rowIndex advances only for rows that are actually added,
            // so indexes stay contiguous.
            if (itemMap == null || itemMap.size() == 0) {
                continue;
            }
            boolean isEmpty = checkItemDataEmpty(itemMap);
            if (isView && isEmpty) {
                continue;
            }
            rowIndex++;
            Set<Long> existItemSet = existProrationCoverDataMap.get(personId);
            DynamicObject singleEntry = entryEntities.addNew();
            // matchPersonDataMap is keyed by the person id as text, not as a Long.
            Map<String, String> personMap = matchPersonDataMap.get(personId + "");
            String fielNumber = personMap.get("filenumber");
            String name = personMap.get("name");
            String empNumber = personMap.get("empnumber");
            singleEntry.set("idstr", personId + "");
            singleEntry.set("personid", personId);
            singleEntry.set("filenumber", fielNumber);
            singleEntry.set("name", name);
            singleEntry.set("empnumber", empNumber);
            if (!isView && memoChangeData != null) {
                singleEntry.set("memo", memoChangeData.get(personId + ""));
            }
            // The per-item cell values, locks and currency are filled by addSumTypeFieldData. It
            // receives this row's index, the items with stored proration data for the person, and
            // the task currency.
            addSumTypeFieldData(rowIndex, singleEntry, salaryItemMap, itemMap, personMap, lockCellMap,
                    precision, existItemSet, itemOutCurrencyMap, taskCurrency);
            rowsIdMap.put(rowIndex + "", personId + "");
        }
    }

    // 缓存列表筛选条件
    public static void cacheSearchText(String searchText, Long taskId, String personPageId) {
        // Stores the search text under the same key that getCacheSearchText and
        // cleanCacheSearchText use, so one page of one task keeps one current filter.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, searchText);
    }

    // 清除缓存列表筛选条件
    public static void cleanCacheSearchText( Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, personPageId);
        appCache.remove(cacheKey);
    }

    // 获取列表筛选条件
    public static String getCacheSearchText(Long taskId, String pageId) {
        // Returns an empty string, never null, when the cache region or the stored text is missing
        // or empty.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return "";
        }
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, pageId);
        String searchText = (String) appCache.get(cacheKey, String.class);
        if (SWCStringUtils.isEmpty(searchText)) {
            searchText = "";
        }
        return searchText;
    }

    /**
     * Returns true when every value is empty by SWCObjectUtils.isEmpty, and also for an empty map.
     * The only caller shown has already skipped empty maps.
     */
    private static boolean checkItemDataEmpty(Map<Long, Object> itemData) {
        boolean isEmpty = true;
        for (Map.Entry<Long, Object> data : itemData.entrySet()) {
            if (!SWCObjectUtils.isEmpty(data.getValue())) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

}
