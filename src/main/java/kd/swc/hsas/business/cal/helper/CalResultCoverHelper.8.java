/*
 * Builds and caches the data behind a view of overridden payroll results for one calculation task,
 * in two kinds: per-item cover rows in hsas_calresultcoverdata and proration cover rows in
 * hsas_proratecoverdata. Every cache access goes through an app cache region named
 * calResultCover_<taskId>, with keys that carry the task id and a person page id, so different
 * task and page pairs never share values. Person ids start from a data-permission query on
 * hsas_calperson, are narrowed to those with cover rows for the task, then filtered by search
 * text, counted, paged and turned into string maps for display. The two page-building methods
 * write the total count to the cache before loading the page, and step back to earlier pages when
 * the requested one comes back empty.
 */
package kd.swc.hsas.business.cal.helper;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalResultCoverHelper {

    /**
     * Used only to log the permission filters built in getValidDataAuthPersonIdList.
     */
    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    /**
     * 获取全部分页的异动数据
     * @param personPageId 人员分页ID
     * @param taskId：任务id
     * @return 全部分页的异动数据，缓存不存在时返回空map
     */
    public static Map<String, Map<String, Object>> getProrationChangeDataAllPage(String personPageId, long taskId) {
        // A missing region means nothing was ever cached for this task, so an empty map is
        // returned instead of failing on the lookup below.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new HashMap<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "prorationChangeData_%d_%s", taskId, personPageId);
        // The outer map groups change data and each inner map holds the entries of one group;
        // getProrationChangeData flattens this structure.
        Map<String, Map<String, Object>> changeData = appCache.get(cacheKey, Map.class);
        if (changeData == null) {
            changeData = new HashMap<>(0);
        }
        return changeData;
    }

    /**
     * 合并全部分页的异动数据
     * @param personPageId 人员分页ID
     * @param taskId：任务id
     * @return 合并后的异动数据
     */
    public static Map<String, Object> getProrationChangeData(String personPageId, long taskId) {
        Map<String, Map<String, Object>> changeDataAllPage = getProrationChangeDataAllPage(personPageId, taskId);
        Map<String, Object> changeData = new HashMap<>(16);
        // Groups are merged with putAll, so an inner key present in two groups keeps only one
        // value, and HashMap iteration order does not fix which one. With groups {a=1} and {a=2},
        // the result holds a single a.
        for (Map.Entry<String, Map<String, Object>> entry : changeDataAllPage.entrySet()) {
            changeData.putAll(entry.getValue());
        }
        return changeData;
    }

    /**
     * 获取待删除的数据 按薪酬任务ID和人员分页ID
     * @param personPageId
     * @param taskId
     * @return
     */
    public static List<String> getWaitDeleteData(String personPageId, long taskId) {
        // Uses the same region and waitDeleteData key pattern as updateWaitDeleteData, so a read
        // with the same task and page returns what that method last stored.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "waitDeleteData_%d_%s", taskId, personPageId);
        List<String> personIdList = appCache.get(cacheKey, List.class);
        // An absent entry is reported as an empty list, so callers can iterate without a null
        // check.
        if (personIdList == null) {
            personIdList = new ArrayList<>(0);
        }
        return personIdList;
    }

    /**
     * 更新待删除的数据
     * @param personIdList 待删除数据的id
     * @param personPageId
     * @param taskId
     */
    public static void updateWaitDeleteData(List<String> personIdList, String personPageId, long taskId) {

        // The put replaces the whole cached list rather than merging, so callers must pass the
        // complete list they want kept.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "waitDeleteData_%d_%s", taskId, personPageId);
        // 重新设置缓存
        appCache.put(cacheKey, personIdList);

    }

    /**
     * 从人员分页数据中获取出指定页的人员Id
     * @param personSimpleDataMap key:人员Id value:人员简单信息数据map
     * @param pageSize 页面大小
     * @param pageIndex 具体选择页码
     * @return
     */
    public static List<Long> getCurPagePersonIdList(Map<String, Map<String, String>> personSimpleDataMap, int pageSize,
            int pageIndex) {

        // Keys are parsed with Long.valueOf, so a non-numeric key throws NumberFormatException;
        // pages follow the map's key iteration order and are stable only if that order is.
        List<Long> personIdList = personSimpleDataMap.keySet().stream().map(personId -> Long.valueOf(personId))
                .collect(Collectors.toList());
        List<List<Long>> split = SWCListUtils.split(personIdList, pageSize);
        Map<Integer, List<Long>> personIdMap = Maps.newHashMapWithExpectedSize(split.size());
        // Chunk i becomes page i+1, so pageIndex is 1-based; an index of 0 or beyond the chunk
        // count returns null, not an empty list. With three chunks, pages 1 to 3 exist and page 4
        // is null.
        for (int i = 0; i < split.size(); i++) {
            personIdMap.put(i + 1, split.get(i));
        }
        return personIdMap.get(pageIndex);
    }

    /**
     * 获取人员分页数据中指定页的覆盖数据
     * @param prorationCoverDataList
     * @param pageSize
     * @param pageIndex
     * @return
     */
    public static List<Map<String, String>> getCurPageProrationCoverDataList(
            List<Map<String, String>> prorationCoverDataList, int pageSize, int pageIndex) {
        List<List<Map<String, String>>> split = SWCListUtils.split(prorationCoverDataList, pageSize);
        Map<Integer, List<Map<String, String>>> personIdMap = Maps.newHashMapWithExpectedSize(split.size());
        // Same 1-based paging as getCurPagePersonIdList, applied to already-built row maps; an
        // out-of-range pageIndex yields null.
        for (int i = 0; i < split.size(); i++) {
            personIdMap.put(i + 1, split.get(i));
        }
        return personIdMap.get(pageIndex);
    }

    /**
     * 覆盖结果分摊数据查看页面获取人员分页数据
     * 
     * @param curPageProrationCoverDataList 当前页的分摊数据
     * @param taskId 任务Id
     * @param pageType 页面类型，calReportPage 表示报表页面的查询
     * @param pageRows 当前页码尺寸
     * @param pageIndex 当前页码
     * @param personPageId 人员的分页ID
     * @param searchText 报表的查询条件
     * @return 实际使用的页码
     */
    private static int getProrationResultCoverViewPersonDataMap(
            List<Map<String, String>> curPageProrationCoverDataList,
            Long taskId, String personPageId, int pageRows, Integer pageIndex,
            String searchText, String pageType) {
        // Stays null except on the report page, and a null or empty list makes
        // getValidDataAuthPersonIdList skip its id restriction, so other page types see every
        // permitted person of the task.
        List<Long> calPersonIdList = null;
        if ("calReportPage".equals(pageType)) {
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
            String personIdCacheKey = String.format(Locale.ROOT, "viewpersonidlist_%d_%s", taskId, personPageId);
            // The report page limits the view to the person ids cached under viewpersonidlist for
            // this task and page.
            calPersonIdList = appCache.get(personIdCacheKey, List.class);
        }
        // 获取有分摊覆盖数据的人员id
        List<Long> personIds = getProrationCoverDataPersonIdList(taskId, "2DXPU453B4ZK", calPersonIdList);
        // Storing 0 keeps the cached count in step with the empty view; page 1 is returned as the
        // page in use.
        if (SWCListUtils.isEmpty(personIds)) {
            // 缓存数据数量
            CalResultCoverHelper.cacheResultCoverDataCount(taskId, personPageId, 0);
            return 1;
        }
        // 获取查询条件匹配的人员列表
        List<Long> validIdList = getMatchProrationCalPersonIdList(personIds, taskId, searchText);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        // This counts proration cover rows, not persons, so a person with several items or periods
        // contributes several rows.
        int count = helper.count(new QFilter[]{new QFilter("calperson", "in", validIdList)});
        // 写入正确的数量到缓存
        cacheResultCoverDataCount(taskId, personPageId, count);
        // When all matching rows fit on one page, any larger requested page is reset to 1 before
        // loading.
        if (count < pageRows) {
            pageIndex = 1;
        }
        List<DynamicObject> prorationDataDyObjList = getProrationDataDyObjListByPageSize(validIdList, pageRows,
                pageIndex);
        // Steps back one page at a time until data appears. With pageRows 10, a request for page 3
        // and only 15 rows, page 3 is empty, page 2 returns 5 rows and 2 is returned. If page 0 is
        // also empty, the loop stops with pageIndex 1.
        while (SWCListUtils.isEmpty(prorationDataDyObjList)) {
            if (pageIndex <= 0) {
                pageIndex = 1;
                break;
            }
            pageIndex = pageIndex - 1;
            prorationDataDyObjList = getProrationDataDyObjListByPageSize(validIdList, pageRows,
                    pageIndex);
        }

        // A set is used because one person can own several cover rows on the page.
        Set<Long> personIdSet = prorationDataDyObjList.stream().map(single -> single.getLong("calperson"))
                .collect(Collectors.toSet());
        // An empty search text is passed because the search was already applied when building
        // validIdList.
        List<DynamicObject> personDataList = getCalPersonDyObjList(new ArrayList<>(personIdSet), taskId, "");

        // 组装出简单的人员信息map
        List<Map<String, String>> matchPersonDataList = CalResultCoverHelper
                .assembleProrationDataList(personDataList, taskId, prorationDataDyObjList);
        // Rows are appended to the caller's list; the return value tells the caller which page was
        // actually shown.
        curPageProrationCoverDataList.addAll(matchPersonDataList);
        return pageIndex;
    }

    /**
     * 获取分摊覆盖数据的总数
     * @param taskId
     * @param searchText
     * @return 
     */
    public static int getProrationCoverDataCount(Long taskId, String searchText) {
        // Null pageType and personPageId mean no report-page restriction, so every permitted
        // person of the task is counted.
        return getProrationCoverDataCount(taskId, searchText, null, null);
    }
    
    /**
     * 获取分摊覆盖数据的总数
     * 
     * @param taskId 任务Id
     * @param pageType 页面类型，calReportPage 表示报表页面的查询
     * @param personPageId 人员的分页ID
     * @param searchText 搜索框的查询条件
     * @return
     */
    public static int getProrationCoverDataCount(Long taskId, String searchText, String pageType, String personPageId) {
        List<Long> calPersonIdList = null;
        if ("calReportPage".equals(pageType)) {
            ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
            String personIdCacheKey = String.format(Locale.ROOT, "viewpersonidlist_%d_%s", taskId, personPageId);
            calPersonIdList = appCache.get(personIdCacheKey, List.class);
        }
        // 获取有分摊覆盖数据的人员id
        List<Long> personIds = getProrationCoverDataPersonIdList(taskId, "4730fc9f000004ae", calPersonIdList);
        // 获取查询条件匹配的人员列表
        List<Long> validIdList = getMatchProrationCalPersonIdList(personIds, taskId, searchText);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        // Returns a row count from hsas_proratecoverdata, matching the count that the view method
        // caches.
        return helper.count(new QFilter[]{new QFilter("calperson", "in", validIdList)});
    }

    /**
     * 覆盖结果薪酬项目查看页面获取人员分页数据
     * 
     * @param itemDataMap
     *            所有薪酬项目的金额
     * @param matchPersonDataMap
     *            查询条件匹配的人员信息
     * @param taskId
     *            任务id
     * @param personPageId
     *            人员分页id
     * @param pageSize
     *            页面大小
     * @param pageIndex
     *            页码
     * @return 实际使用的页码
     */
    public static int getResultCoverViewPersonDataMap(Map<Long, Map<Long, Object>> itemDataMap,
            Map<String, Map<String, String>> matchPersonDataMap,
            Long taskId, String personPageId, int pageSize, int pageIndex, String searchText) {
        // 获取有薪酬结果覆盖数据的人员id
        List<Long> personIds = getResultCoverDataPersonIdList(taskId, "2DXPU453B4ZK", "2");
        // coverType 2 selects hsas_calresultcoverdata in getResultCoverDataPersonIdList; with no
        // persons, 0 is cached and page 1 is reported.
        if (SWCListUtils.isEmpty(personIds)) {
            // 缓存数据数量
            cacheResultCoverDataCount(taskId, personPageId, 0);
            return 1;
        }
        // Here the count is of persons matching the search, not of cover rows, which is what the
        // paging below works on.
        int count = getCalPersonDyObjCount(personIds, taskId, searchText);
        // 写入正确的数量到缓存
        cacheResultCoverDataCount(taskId, personPageId, count);
        // Same reset and step-back rules as the proration view: a small result goes to page 1, and
        // an empty page falls back towards page 1.
        if (count < pageSize) {
            pageIndex = 1;
        }
        List<DynamicObject> calPersonDyObjList = getCalPersonDyObjListByPageSize(personIds, taskId, searchText,
                pageSize, pageIndex);
        while (SWCListUtils.isEmpty(calPersonDyObjList)) {
            if (pageIndex <= 0) {
                pageIndex = 1;
                break;
            }
            pageIndex = pageIndex - 1;
            calPersonDyObjList = getCalPersonDyObjListByPageSize(personIds, taskId, searchText, pageSize, pageIndex);
        }

        // 组装出简单的人员信息map
        Map<String, Map<String, String>> personDataMap = CalResultCoverHelper.assemblePersonDataMap(itemDataMap,
                calPersonDyObjList, taskId, personPageId);
        // The page's persons go into the caller's map, while itemDataMap is filled inside
        // assemblePersonDataMap as a side effect.
        matchPersonDataMap.putAll(personDataMap);
        return pageIndex;
    }

    /**
     * 组装人员数据信息
     * @param itemDataMap
     * @param calPersonDyObjList
     * @param taskId
     * @param personPageId
     * @return
     */
    private static Map<String, Map<String, String>> assemblePersonDataMap(Map<Long, Map<Long, Object>> itemDataMap,
            List<DynamicObject> calPersonDyObjList, Long taskId, String personPageId) {
        // A LinkedHashMap keeps the persons in the order the query returned them, which the view
        // relies on for display order.
        Map<String, Map<String, String>> calPersonSimpleDataMap = new LinkedHashMap<>(calPersonDyObjList.size());
        if (SWCListUtils.isEmpty(calPersonDyObjList)) {
            return calPersonSimpleDataMap;
        }
        List<Long> personIdList = calPersonDyObjList.stream().map(single -> single.getLong("id"))
                .collect(Collectors.toList());
        // 获取人员的锁定状态
        Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, personIdList);

        for (DynamicObject obj : calPersonDyObjList) {
            long personId = obj.getLong("id");
            String taxStatus = declareStatusMap.get(personId);
            // Entries are keyed by the id as a string; a person listed twice reuses the same map,
            // and the later record's fields overwrite the earlier ones.
            Map<String, String> dataMap = calPersonSimpleDataMap.getOrDefault(personId + "", new HashMap<>(7));
            dataMap.put("id", obj.getString("id"));
            dataMap.put("name", obj.getString("name"));
            dataMap.put("filenumber", obj.getString("filenumber"));
            dataMap.put("empnumber", obj.getString("empnumber"));
            dataMap.put("calstatus", obj.getString("calstatus"));
            dataMap.put("taxstatus", obj.getString("taxstatus"));
            dataMap.put("salaryfile", obj.getString("salaryfile.id"));
            dataMap.put("locked", taxStatus);
            calPersonSimpleDataMap.put(personId + "", dataMap);
        }

        // Without cached salary items, every person on the page is returned and itemDataMap is
        // left unchanged.
        Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
        if (salaryItemMap == null || salaryItemMap.size() == 0) {
            return calPersonSimpleDataMap;
        }

        // Cached item keys are strings and are parsed to Long before being used as item ids.
        List<Long> itemIds = salaryItemMap.keySet().stream().map(id -> Long.valueOf(id)).collect(Collectors.toList());
        // An empty list is passed as the first argument; the result, keyed by person id and then
        // item id, is merged into the caller's itemDataMap.
        Map<Long, Map<Long, Object>> itemDataMapTemp = assembleCoverResultMap(new ArrayList<>(0), personIdList,
                itemIds);
        itemDataMap.putAll(itemDataMapTemp);

        // Only persons whose item values are not all empty survive, so this step can shrink the
        // page below pageSize.
        return assembleSumItemDataMap(itemDataMap, calPersonSimpleDataMap);
    }

    /**
     * 组装分摊覆盖数据
     * @param calPersonSimpleDataMap
     * @param objects
     * @param taskId
     * @return key：人员id#薪酬项目id#开始日期#结束日期 value：行数据
     */
    private static Map<String, Map<String, String>> assembleProrationObjDataMap(
            Map<String, Map<String, String>> calPersonSimpleDataMap,
            List<DynamicObject> objects, Long taskId) {
        // Key order follows the cover rows, so display order matches the query order of the
        // proration rows.
        Map<String, Map<String, String>> prorationDataMap = Maps.newLinkedHashMapWithExpectedSize(objects.size());
        Set<Long> itemIdSet = objects.stream().map(single -> single.getLong("salaryitem.id")).collect(Collectors.toSet());
        // Each pair's key is the item's output currency name, used below when it is not empty.
        Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap = getItemOutCurrencyMap(itemIdSet);
        DynamicObject taskCurrency = CalResultCoverHelper.getTaskCurrencyObj(taskId);
        // Without a task currency, no rows are produced at all, even if cover data exists.
        if (taskCurrency == null) {
            return prorationDataMap;
        }

        for (DynamicObject obj : objects) {
            String personId = obj.getString("calperson");
            Map<String, String> tempPersonMap = calPersonSimpleDataMap.get(personId);
            // Cover rows for persons outside the assembled person map are skipped, which keeps the
            // output limited to the current page.
            if (tempPersonMap == null || tempPersonMap.size() == 0) {
                continue;
            }
            String calStatus = tempPersonMap.get("calstatus");
            String itemId = obj.getString("salaryitem.id");
            String itemCurrency = itemOutCurrencyMap.get(Long.parseLong(itemId)).getKey();
            // An item currency overrides the task currency: an item with its own currency shows
            // that name, otherwise the task currency's name is shown.
            String currencyName = SWCStringUtils.isNotEmpty(itemCurrency) ? itemCurrency : taskCurrency.getString("name");
            String startDate = SWCDateTimeUtils.format(obj.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(obj.getDate("enddate"), "yyyy-MM-dd");
            // 组装id
            StringBuilder rowsIdSb = new StringBuilder();
            // The row id joins person, item, start and end date with '#', for example
            // 101#7#<start>#<end> for person 101 and item 7, so one row exists per person, item
            // and period.
            rowsIdSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#').append(endDate);
            String idStr = rowsIdSb.toString();
            // Two cover rows with the same person, item and period share one map, and the later
            // row's covervalue overwrites the earlier one.
            Map<String, String> personItemMap = prorationDataMap.computeIfAbsent(idStr, single -> new HashMap<>(16));
            personItemMap.put("idstr", idStr);
            personItemMap.put("personid", personId);
            personItemMap.put("filenumber", tempPersonMap.get("filenumber"));
            personItemMap.put("salaryfileid", tempPersonMap.get("salaryfileid"));
            personItemMap.put("name", tempPersonMap.get("name"));
            personItemMap.put("empnumber", tempPersonMap.get("empnumber"));
            personItemMap.put("itemid", itemId);
            personItemMap.put("itemname", obj.getString("salaryitem.name"));
            personItemMap.put("startdate", startDate);
            personItemMap.put("enddate", endDate);
            personItemMap.put("calstatus", calStatus);
            personItemMap.put("calblock", obj.getString("salaryitem.calblock"));
            personItemMap.put("covervalue", obj.getString("covervalue"));
            personItemMap.put("outcurrencyname", currencyName);
        }
        return prorationDataMap;
    }

    /**
     * 组装聚合的对象数据
     * @param itemDataMap
     * @param calPersonSimpleDataMap
     * @return
     */
    private static Map<String, Map<String, String>> assembleSumItemDataMap(Map<Long, Map<Long, Object>> itemDataMap,
            Map<String, Map<String, String>> calPersonSimpleDataMap) {
        Map<String, Map<String, String>> resultDataMap = new LinkedHashMap<>(16);
        Map<Long, Object> dataMap;
        boolean isEmpty;
        // Walks persons in page order and keeps those with item values that are not all empty. A
        // person with no entry in itemDataMap, or only empty values, is dropped.
        for (Map.Entry<String, Map<String, String>> entry : calPersonSimpleDataMap.entrySet()) {
            dataMap = itemDataMap.get(Long.parseLong(entry.getKey()));
            if (dataMap == null || dataMap.size() == 0) {
                continue;
            }
            isEmpty = CalResultCoverHelper.checkItemDataEmpty(dataMap);
            if (isEmpty) {
                continue;
            }
            resultDataMap.put(entry.getKey(), entry.getValue());
        }

        return resultDataMap;
    }

    /**
     * 获取分摊覆盖数据人员Id
     * @param taskId
     * @return
     */
    public static  List<Long> getProrationCoverDataPersonIdList(Long taskId, String permItemId) {
        return getProrationCoverDataPersonIdList(taskId, permItemId, null);
    }
    
    /**
     * 获取分摊覆盖数据人员Id
     * 
     * @param taskId
     * @param permItemId
     * @param calPersonIdList 根据人员的分页ID，获取人员Id列表
     * @return
     */
    public static List<Long> getProrationCoverDataPersonIdList(Long taskId, String permItemId, List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        // Permission filtering comes first; an empty result returns at once without querying cover
        // data.
        List<Long> personIdList = getValidDataAuthPersonIdList(taskId, permItemId, calPersonIdList);
        if (SWCListUtils.isEmpty(personIdList)) {
            return new ArrayList<>(0);
        }
        // Proration cover rows link to the task through caltaskid, not caltask.
        QFilter filter = new QFilter("caltaskid", "=", taskId);
        filter.and("calperson", "in", personIdList);
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("calperson",
                new QFilter[] { filter });
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }
        // A set removes duplicates from persons with several cover rows; the resulting list has no
        // guaranteed order.
        Set<Long> personIdSet = dynamicObjects.stream().map(obj -> obj.getLong("calperson"))
                .collect(Collectors.toSet());
        return new ArrayList<>(personIdSet);
    }

    /**
     * 获取有效数据权限的人员id
     * 
     * @param taskId
     * @return
     */
    public static List<Long> getValidDataAuthPersonIdList(Long taskId, String permItemId) {
        // A null id list means only the task and permission filters apply.
        return getValidDataAuthPersonIdList(taskId, permItemId, null);
    }
    
    /**
     * 获取有效数据权限的人员id
     * 
     * @param taskId 任务Id
     * @param permItemId 权限项ID
     * @param calPersonIdList 人员Id过滤的条件
     * @return
     */
    public static List<Long> getValidDataAuthPersonIdList(Long taskId, String permItemId, List<Long> calPersonIdList) {
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        List<QFilter> filterList = new ArrayList<>(10);
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper
                .getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", permItemId);
        // A null permission filter is replaced with 1 != 1, which matches nothing, so an empty
        // list is returned rather than every person of the task.
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        QFilter filter = new QFilter("caltask", "=", taskId);
        // Only a non-empty id list narrows the query; null and empty both mean no restriction on
        // ids.
        if (!SWCListUtils.isEmpty(calPersonIdList)) {
            filter.and(new QFilter("id", "in", calPersonIdList));
        }
        filterList.add(filter);
        logger.info("getValidDataAuthPersonIdList.filter:{}", filterList.toString());

        // All filters are passed together, so the permission rules and the task condition must all
        // hold.
        DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id",
                filterList.toArray(new QFilter[filterList.size()]));
        if (SWCListUtils.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }

        return personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 获取薪酬覆盖数据人员id
     * @param taskId
     * @param permItemId
     * @param coverType
     * @return
     */
    public static List<Long> getResultCoverDataPersonIdList(Long taskId, String permItemId, String coverType) {
        SWCDataServiceHelper helper;
        QFilter filter;
        // The two cover entities name their task field differently, caltask for result cover data
        // and caltaskid for proration data, so the entity and the filter are chosen together.
        if (SWCStringUtils.equals("2", coverType)) {
            helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
            filter = new QFilter("caltask", "=", taskId);
        } else {
            helper = new SWCDataServiceHelper("hsas_proratecoverdata");
            filter = new QFilter("caltaskid", "=", taskId);
        }
        // Uses the two-argument overload, so no person id restriction applies here, unlike the
        // proration variant.
        List<Long> personIdList = getValidDataAuthPersonIdList(taskId, permItemId);
        if (SWCListUtils.isEmpty(personIdList)) {
            return new ArrayList<>(0);
        }
        filter.and("calperson", "in", personIdList);
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("calperson",
                new QFilter[] { filter });
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return new ArrayList<>(0);
        }
        Set<Long> personIdSet = dynamicObjects.stream().map(obj -> obj.getLong("calperson"))
                .collect(Collectors.toSet());
        return new ArrayList<>(personIdSet);
    }

    /**
     * 组装分摊数据列表
     * 
     * @param personDataList
     * @param taskId
     * @param prorationDataList
     * @return
     */
    public static List<Map<String, String>> assembleProrationDataList(
            List<DynamicObject> personDataList, Long taskId,
            List<DynamicObject> prorationDataList) {
        // Builds a person map keyed by id string, which assembleProrationObjDataMap uses to pick
        // the rows it keeps.
        Map<String, Map<String, String>> tempDataMap = CalResultCoverHelper.assembleCalPersonSimpleDataMap(personDataList, taskId,
                true);
        Map<String, Map<String, String>> prorationDataMap = assembleProrationObjDataMap(tempDataMap, prorationDataList,
                taskId);
        // Values come out in the LinkedHashMap's insertion order, that is, the order of the
        // proration rows.
        return prorationDataMap.values().stream().collect(Collectors.toList());
    }

    /**
     * 组装分摊覆盖数据列表
     * 
     * @param personIdList
     *            人员id
     * @param taskId
     *            任务id
     * @param searchText
     * @param personPageId
     * @return
     */
    public static List<Map<String, String>> assembleProrationDataList(List<Long> personIdList, Long taskId,
            String searchText, String personPageId) {
        // A missing region returns an empty list without building or caching anything.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new ArrayList<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "viewprorationcoverdata_%d_%s", taskId, personPageId);
        List dataList = appCache.get(cacheKey, List.class);
        // 从缓存中获取人员的查询条件
        String cacheViewSearchText = getCacheViewSearchText(taskId, personPageId);
        // The cached list is reused only if the search text equals the cached one; personIdList is
        // not compared. If "abc" is cached, a second call with "abc" returns it, while "abd"
        // rebuilds it.
        if (dataList != null && SWCStringUtils.equals(searchText, cacheViewSearchText)) {
            return dataList;
        }

        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        // The calrulev version id of the task is passed on to select the proration item data.
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        // 获取人员
        List<DynamicObject> calPersonDyObjList = getCalPersonDyObjList(personIdList, taskId, searchText);
        // When no person matches the search, an empty list is returned and the cached list and
        // search text stay as they were.
        if (SWCListUtils.isEmpty(calPersonDyObjList)) {
            return new ArrayList<>(0);
        }

        List<Long> idList = calPersonDyObjList.stream().map(single -> single.getLong("id"))
                .collect(Collectors.toList());
        // 获取分摊数据
        List<DynamicObject> prorationItemDataList = getProrationItemDataList(calRuleHisObj.getLong("id"),
                idList, false, taskId);
        List<Map<String, String>> list = CalResultCoverHelper.assembleProrationItemCoverDataList(taskId, prorationItemDataList, true);
        // The list and its search text are written together so the reuse check at the top compares
        // against the text that produced this list.
        appCache.put(cacheKey, list);
        String searchCacheKey = String.format(Locale.ROOT, "viewsearchtext_%d_%s", taskId, personPageId);
        appCache.put(searchCacheKey, searchText);
        return list;
    }
    
    /**
     * 获取缓存的覆盖数据数量
     * 
     * @param taskId 任务Id
     * @param personPageId 人员分页
     */
    private static int getCacheResultCoverDataCount(Long taskId, String personPageId) {
        // Both a missing region and a missing entry read as a count of 0.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s", taskId, personPageId);
        if (appCache == null) {
            return 0;
        }
        Integer count = appCache.get(cacheKey, Integer.class);
        return count == null ? 0 : count;
    }
    
    /**
     * 获取缓存中搜索框的文本
     * 
     * @param taskId 任务Id
     * @param personPageId 人员分页
     * @return 返回搜索框的文本
     */
    private static String getCacheViewSearchText(Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String searchCacheKey = String.format(Locale.ROOT, "viewsearchtext_%d_%s", taskId, personPageId);
        String  searchText = appCache.get(searchCacheKey, String.class);
        // A missing entry is returned as an empty string, so callers compare against "" rather
        // than null.
        return searchText == null ? "" : searchText;
    }
    
    /**
     * 缓存覆盖数据数量
     * @param taskId 任务Id
     * @param personPageId 人员分页
     * @param count 数据的数量
     */
    private static void cacheResultCoverDataCount(Long taskId, String personPageId, int count) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s", taskId, personPageId);
        // Overwrites any earlier count for this task and page, so the last view built sets the
        // value getCacheResultCoverDataCount returns.
        appCache.put(cacheKey, count);
    }

}
