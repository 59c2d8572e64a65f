/*
 * Supports the result-cover pages of a payroll calculation task. It keeps per-page state in an
 * application cache region named "calResultCover_<taskId>", under keys built from a prefix, the
 * task id and the person page id, so a writer and its reader must use the same task id and page
 * id. It queries calculation persons and proration cover records in batches or pages, sorted by
 * the task's sort columns. It also finds form controls and filters person ids by data permission.
 * It triggers callback or recalculation of persons through CalTableCalService, with a callback
 * that moves persons into the calculating state.
 */
package kd.swc.hsas.business.cal.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.calperson.CalResultCoverSalaryItemEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.resultcover.ICalResultCoverSalaryItemExtPlugin;
import kd.swc.hsas.business.cal.impl.CalResultCoverSalaryItemExtPlugin;
import kd.swc.hsas.business.cal.service.CalResultCoverService;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsas.common.enums.CalPersonOpTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Holds only static members; all state lives in the application cache or the database, so no
 * instance is needed.
 */
public class CalResultCoverHelper {

    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    /**
     * The key uses %d for the task id while the region name uses %s, matching the key format the
     * getters build for the same task and page.
     */
    public static void removeResultCoverDataCountCache(Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(
            String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s", taskId, personPageId);
        appCache.remove(cacheKey);
    }

    /**
     * Builds an ORDER BY string from the task's sort column map, whose values have the form
     * "column|direction", and appends each column to fieldSb so the sorted columns are also
     * selected. For example, "name|asc" and "empnumber|desc" add ",name,empnumber" to fieldSb and
     * return "name asc,empnumber desc". Any direction other than "asc" becomes desc.
     */
    private static String getOrderByStr(Long taskId, StringBuilder fieldSb) {
        StringBuilder orderBySb = new StringBuilder();
        Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);
        List<String> sortKeyList = new ArrayList<>(sortColumnMap.values());
        for (String sortKey : sortKeyList) {
            // split[1] is read unconditionally, so every value must have a non-empty part after
            // the bar.
            String[] split = sortKey.split("\\|");
            String column = split[0];
            String sort = split[1];
            // An entry with an empty column part adds nothing to either the field list or the
            // order clause.
            if (SWCStringUtils.isEmpty(column)) {
                continue;
            }
            fieldSb.append(',').append(column);
            if (SWCStringUtils.equals("asc", sort)) {
                orderBySb.append(column).append(" asc,");
            } else {
                orderBySb.append(column).append(" desc,");
            }
        }

        String orderByStr = "";
        if (orderBySb.length() > 0) {
            // Drops the trailing comma left by the loop; with no usable columns the result stays
            // empty, so the load applies no ordering.
            orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
        }

        return orderByStr;
    }

    /**
     * Loads the matching persons in batches, turns them into simple row maps, then reads cover
     * results for those persons and for the salary items cached for this page, and merges both
     * into one map. When no person matches the filters, the result is an empty map and no cover
     * data is read.
     */
    public static Map<String, Map<String, String>> assembleSumPersonDataMapForView(List<Long> personIdList,
        Long taskId, String searchText, String personPageId) {
        System.currentTimeMillis();
        List<DynamicObject> personDataList = getCalPersonDyObjList(personIdList, taskId, searchText);
        if (SWCListUtils.isEmpty(personDataList)) {
            return new HashMap<>(0);
        }
        Map<String, Map<String, String>> tempDataMap =
            assembleCalPersonSimpleDataMap(personDataList, taskId, true);

        Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
        // Salary item cache keys are id strings, so each must parse as a long.
        List<Long> itemIds = salaryItemMap.keySet().stream().map(id -> Long.valueOf(id)).collect(Collectors.toList());
        // No wait-delete entries are passed here, unlike the cached view path in
        // getCachePersonSimpleDataMap.
        Map<Long, Map<Long, Object>> itemDataMap = assembleCoverResultMap(new ArrayList<>(0), personIdList, itemIds);
        Map<String, Map<String, String>> resultDataMap = assembleSumItemDataMap(itemDataMap, tempDataMap);
        return resultDataMap;
    }

    /**
     * Counts instead of loading, using the same filters as the list queries so counts and pages
     * agree; an empty id list returns 0 without a query.
     */
    public static int getCalPersonDyObjCount(List<Long> personIdList, Long taskId, String searchText) {
        if (SWCListUtils.isEmpty(personIdList)) {
            return 0;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        List<QFilter> calPersonFilters = getCalPersonFilters(personIdList, taskId, searchText);
        return helper.count(calPersonFilters.toArray(new QFilter[calPersonFilters.size()]));
    }

    /**
     * Returns only the ids of persons that pass the task and search-text filters, in the order the
     * query returns them.
     */
    public static List<Long> getMatchProrationCalPersonIdList(List<Long> personIdList, Long taskId,
        String searchText) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        List<QFilter> calPersonFilters = getCalPersonFilters(personIdList, taskId, searchText);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id",
            calPersonFilters.toArray(new QFilter[calPersonFilters.size()]));
        if (SWCListUtils.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Loads one page of proration cover records for the given persons, newest modification first.
     * The caller's pageIndex is 1-based and is passed minus one, so page 1 maps to index 0.
     */
    private static List<DynamicObject> getProrationDataDyObjListByPageSize(List<Long> personIdList, int pageSize,
        int pageIndex) {
        String fields =
            "caltaskid,calperson,salaryitem.id,salaryitem.name,salaryitem.calblock,startdate,enddate,covervalue,datasource,modifytime";
        // Filters by person only; the task id is not part of this query.
        QFilter filter = new QFilter("calperson", "in", personIdList);
        DynamicObject[] prorationDataObjs =
            BusinessDataServiceHelper.load("hsas_proratecoverdata", fields, new QFilter[] {filter},
                "modifytime desc", pageIndex - 1, pageSize);
        if (prorationDataObjs == null || prorationDataObjs.length == 0) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(Arrays.asList(prorationDataObjs));
    }

    /**
     * Loads one page of persons in the task's configured sort order; like the proration query,
     * page 1 maps to index 0.
     */
    private static List<DynamicObject> getCalPersonDyObjListByPageSize(List<Long> personIdList, Long taskId,
        String searchText, int pageSize, int pageIndex) {
        List<QFilter> calPersonFilters = getCalPersonFilters(personIdList, taskId, searchText);
        StringBuilder fields =
            new StringBuilder("id,filenumber,name,empnumber,calstatus,taxstatus,salaryfile.id");
        // Must run before fields.toString() below, because it appends the sort columns to fields.
        String orderByStr = getOrderByStr(taskId, fields);
        QFilter[] filters = calPersonFilters.toArray(new QFilter[calPersonFilters.size()]);
        for (QFilter filter : filters) {
            if (filter.getValue() instanceof List) {
                List value = (List)filter.getValue();
            }
        }
        DynamicObject[] personObjs = BusinessDataServiceHelper.load("hsas_calperson", fields.toString(),
            filters, orderByStr, pageIndex - 1, pageSize);
        if (personObjs == null || personObjs.length == 0) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(Arrays.asList(personObjs));
    }

    /**
     * Batches the ids; for example, 25000 ids give three queries of 10000, 10000 and 5000, whose
     * results are concatenated. Ordering applies within each batch only, not across the whole
     * list.
     */
    private static List<DynamicObject> getCalPersonDyObjList(List<Long> personIdList, Long taskId,
        String searchText) {
        // 按每批10000个id分批查询
        List<List<Long>> split = SWCListUtils.split(personIdList, 10000);
        List<DynamicObject> personObjList = new ArrayList<>(personIdList.size());
        for (List<Long> personIds : split) {
            List<QFilter> calPersonFilters = getCalPersonFilters(personIds, taskId, searchText);
            // A new field builder per batch is needed because getOrderByStr appends to it; reusing
            // one would repeat the sort columns.
            StringBuilder fields =
                new StringBuilder("id,filenumber,name,empnumber,calstatus,taxstatus,salaryfile.id");
            String orderByStr = getOrderByStr(taskId, fields);
            QFilter[] filters = calPersonFilters.toArray(new QFilter[calPersonFilters.size()]);
            DynamicObject[] personObjs =
                BusinessDataServiceHelper.load("hsas_calperson", fields.toString(), filters, orderByStr);
            if (personObjs == null || personObjs.length <= 0) {
                continue;
            }

            personObjList.addAll(Arrays.asList(personObjs));
        }

        return personObjList;
    }

    /**
     * Returns the person rows cached for this page. With isView set, keeps only persons that have
     * cover data for the page's cached salary items and whose item data is not all empty. A
     * missing cache region or entry gives an empty map.
     */
    public static Map<String, Map<String, String>> getCachePersonSimpleDataMap(Long taskId, String personPageId,
        boolean isView) {
        ISWCAppCache appCache = SWCAppCache.get(
            String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new HashMap<>(0);
        }

        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, personPageId);
        Map<String, Map<String, String>> personSimpleDataMap =
            (Map<String, Map<String, String>>)appCache.get(cacheKey, Map.class);
        if (personSimpleDataMap == null) {
            return new HashMap<>(0);
        }
        if (isView) {
            Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);
            List<String> waitDeleteData = getWaitDeleteData(personPageId, taskId);
            List<Long> itemIds = salaryItemMap.keySet().stream().map(id -> Long.valueOf(id)).collect(Collectors.toList());
            Map<String, Map<String, String>> personDataMap = new HashMap<>(16);
            List<Long> personIdList = new ArrayList<>(0);
            Map<Long, Map<Long, Object>> coverDataMap =
                assembleCoverResultMap(waitDeleteData, personIdList, itemIds);
            for (Map.Entry<String, Map<String, String>> entry : personSimpleDataMap.entrySet()) {
                // Cached person keys are id strings, parsed so they can look up the Long-keyed
                // cover data.
                Map<Long, Object> dataMap = coverDataMap.get(Long.parseLong(entry.getKey()));
                // Drops persons with no cover entries, and persons for whom checkItemDataEmpty
                // reports true.
                if (dataMap == null || dataMap.size() == 0) {
                    continue;
                }
                boolean isEmpty = checkItemDataEmpty(dataMap);
                if (isEmpty) {
                    continue;
                }
                personDataMap.put(entry.getKey(), entry.getValue());
            }
            return personDataMap;
        }
        return personSimpleDataMap;
    }

    /**
     * Replaces the whole cached person map for the page; getCachePersonSimpleDataMap reads it back
     * with the same key format.
     */
    public static void updateSumCachePersonDataMap(Map<String, Map<String, String>> personMap, Long taskId,
        String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(
            String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, personMap);
    }

    /**
     * Stores the proration rows under a prefix separate from the summary person map, so both cover
     * types can be cached for the same page.
     */
    public static void updateProrationCachePersonDataMap(List<Map<String, String>> personDataList, Long taskId,
        String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(
            String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, personDataList);
    }

    /**
     * Counts the rows the page will show and also stores the count as a string under "rowCount" in
     * the page cache. Cover type "2" counts the cached summary persons after search-text matching;
     * for example, 5 cached persons with 2 matching give "2". Any other type counts the matching
     * proration rows.
     */
    public static int getRowCount(IPageCache pageCache, Long taskId, String personPageId, String coverType,
        boolean isView) {
        Map<String, Map<String, String>> personSimpleDataMap = getCachePersonSimpleDataMap(taskId, personPageId, isView);
        List<Map<String, String>> prorationCoverDataList = getCacheProrationCoverDataList(taskId, personPageId, isView);
        String searchText = getCacheSearchText(taskId, personPageId);
        int rowCount;
        if (SWCStringUtils.equals("2", coverType)) {
            // Returning here leaves any earlier "rowCount" in the page cache unchanged.
            if (personSimpleDataMap.size() == 0) {
                return 0;
            }
            if (SWCStringUtils.isNotEmpty(searchText)) {
                personSimpleDataMap = getMatchSumPersonDataMap(personSimpleDataMap, searchText);
            }
            rowCount = personSimpleDataMap.size();
        } else {
            List<Map<String, String>> matchProrationPersonDataList =
                getMatchProrationPersonDataList(prorationCoverDataList, searchText);
            rowCount = matchProrationPersonDataList.size();
        }
        pageCache.put("rowCount", rowCount + "");
        return rowCount;
    }

    /**
     * Reads the salary items cached for a task page, keyed by salary item id string. Only a
     * missing cache region yields the empty map.
     */
    public static Map<String, Map<String, String>> getCacheSalaryItemMap(Long calTaskId, String pageId) {
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calTaskId));
        if (appCache == null) {
            return new HashMap<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", calTaskId, pageId);
        Map<String, Map<String, String>> salaryItemMap =
            (Map<String, Map<String, String>>)appCache.get(cacheKey, Map.class);
        return salaryItemMap;
    }

    /**
     * Depth-first search: a control's own key is checked before its children, and the first match
     * in list order wins; null means no control in the tree has the key.
     */
    public static Control findControl(List<Control> controls, String key) {
        for (Control control : controls) {
            String target = control.getKey();
            if (StringUtils.equals(target, key)) {
                return control;
            }

            if (control instanceof Container) {
                Control subResult = findControl(((Container)control).getItems(), key);
                if (subResult != null) {
                    return subResult;
                }
            }
        }
        return null;
    }

    /**
     * Searches only the given list, without descending into containers, and returns the first
     * matching position or -1.
     */
    public static int findControlIndex(List<Control> controls, String key) {
        int index = -1;
        for (int i = 0; i < controls.size(); i++) {
            String target = controls.get(i).getKey();
            if (StringUtils.equals(target, key)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns every position in the collection; for example, 3 rows give [0, 1, 2].
     */
    public static int[] getRowIndex(DynamicObjectCollection rows) {
        int[] rowIndexes = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            rowIndexes[i] = i;
        }
        return rowIndexes;
    }

    /**
     * Maps the salary item id to its name for each calculation rule entry whose allowresultcover
     * is "1". The LinkedHashMap keeps the entry order of the rule. If a salary item id repeats,
     * the later name replaces the earlier one but keeps the first position. A missing rule or an
     * empty entry list returns an empty map.
     */
    public static Map<String, Object> assembleCoverSalaryItemMap(Long calRuleVid) {
        Map<String, Object> salaryItemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        DynamicObject calRulev = helper.queryOne(calRuleVid);
        if (calRulev == null) {
            return salaryItemMap;
        }
        DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
        if (SWCListUtils.isEmpty(calRuleItemEntry)) {
            return salaryItemMap;
        }
        for (DynamicObject item : calRuleItemEntry) {
            if (!SWCStringUtils.equals("1", item.getString("allowresultcover"))) {
                continue;
            }

            if (SWCStringUtils.isNotEmpty(item.getString("salaryitem.id"))) {
                salaryItemMap.put(item.getString("salaryitem.id"), item.getString("salaryitem.name"));
            }
        }
        return salaryItemMap;
    }

    /**
     * Keeps only the ids of the task's persons that the current data rule allows. It removes the
     * other ids from the caller's list in place and returns that same list, so the list must be
     * modifiable.
     */
    public static List<Long> getValidPersonIdList(long taskId, List<Long> personIdList) {
        List<QFilter> filterList = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        List<QFilter> authorizedDataRuleQFilter =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson",
                "2DXPSF5JTISP");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        // With no data-rule filter, the always-false condition makes the query return nothing, so
        // no person counts as valid.
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        filterList.add(filter);
        logger.info("CalResultCoverHelper.getValidPersonIdList_filter:{}", filterList.toString());
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("id",
            filterList.toArray(new QFilter[filterList.size()]));
        // When nothing is visible, a new empty list is returned and the caller's list is left
        // unpruned, so callers should use the return value.
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return new ArrayList<>(0);
        }
        List<Long> idList = dynamicObjects.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        Iterator<Long> iterator = personIdList.iterator();
        while (iterator.hasNext()) {
            Long id = iterator.next();
            if (!idList.contains(id)) {
                iterator.remove();
            }
        }
        return personIdList;
    }

    /**
     * Flattens the task's header fields into string values; the payroll date is formatted as
     * yyyyMM, a four-digit year followed by a two-digit month.
     */
    public static Map<String, String> assembleTaskInfo(Long calTaskId) {
        Map<String, String> taskInfoMap = new HashMap<>(16);
        HSASCalListHelper helper = new HSASCalListHelper();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        taskInfoMap.put("taskName", taskInfo.getString("name"));
        taskInfoMap.put("taskNumber", taskInfo.getString("number"));
        taskInfoMap.put("payrollGroupName", taskInfo.getString("payrollgroup.name"));
        taskInfoMap.put("payrollScene", taskInfo.getString("payrollscene.name"));
        taskInfoMap.put("taskType", taskInfo.getString("tasktype"));
        taskInfoMap.put("payrollDate", SWCDateTimeUtils.format(taskInfo.getDate("payrolldate"), "yyyyMM"));
        taskInfoMap.put("calCount", taskInfo.getString("calcount"));
        taskInfoMap.put("currency", taskInfo.getString("payrollgroupv.currency.number"));
        taskInfoMap.put("currencyName", taskInfo.getString("payrollgroupv.currency.name"));
        return taskInfoMap;
    }

    /**
     * Finds the given persons whose calculation status is fully or partially calculated and passes
     * them to doCalBack in one call. Persons in any other status are skipped, and nothing is
     * called when none qualify.
     */
    public static void checkAndCalBack(List<Long> personIdList, Long taskId) {
        DynamicObjectCollection calPersonData = getCalPersonData(personIdList, "2DXPSF5JTISP");
        if (SWCListUtils.isEmpty(calPersonData)) {
            return;
        }
        List<Long> needCalbackPersonIds = new ArrayList<>(10);
        List<String> caledStatusList = Arrays.asList(CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PARTIAL_CALED.getCode());
        for (DynamicObject person : calPersonData) {
            long personId = person.getLong("id");
            String calStatus = person.getString("calstatus");
            if (caledStatusList.contains(calStatus)) {
                needCalbackPersonIds.add(personId);
            }
        }

        if (needCalbackPersonIds.size() > 0) {
            logger.info("doCalBack personIdList.size:{}", needCalbackPersonIds.size());
            doCalBack(taskId, needCalbackPersonIds);
        }
    }

    /**
     * Runs the salary item extension point for a task. A registered replacement for
     * fillExtSalaryItem runs in place of the built-in plugin and fills the event.
     */
    public static List<Long> invokeResultCoverSalaryItemExtPoint(Long taskId) {
        CalResultCoverSalaryItemEvent event = new CalResultCoverSalaryItemEvent();
        event.setCalTaskId(taskId);
        ICalResultCoverSalaryItemExtPlugin resultCoverExtPlugin = new CalResultCoverSalaryItemExtPlugin();
        HRPluginProxy<ICalResultCoverSalaryItemExtPlugin> hrPluginProxy =
            HRPlugInProxyFactory.create(resultCoverExtPlugin, ICalResultCoverSalaryItemExtPlugin.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.resultcover.ICalResultCoverSalaryItemExtPlugin#fillExtSalaryItem",
                null);
        hrPluginProxy.callReplaceIfPresent(plugin -> {
            plugin.fillExtSalaryItem(event);
            return null;
        });
        Long calTaskId = event.getCalTaskId();
        // compareTo compares values rather than Long references. If the handler cleared or changed
        // the event's task id, the result is null rather than a list, so callers must handle null.
        if (calTaskId == null || calTaskId.compareTo(taskId) != 0) {
            logger.info("invokeResultCoverSalaryItemExtPoint taskid:{} error", calTaskId);
            return null;
        }
        return event.getExcludeItemIdList();
    }

    /**
     * Deletes the current user's import records for the task with op type "1" or "2".
     */
    public static void deleteCoverImportRec(Long userId, Long taskId) {
        QFilter extQFilter = new QFilter("optype", "in", new String[] {"2", "1"});
        deleteImportRecordRec(userId, taskId, extQFilter);
    }

    @Deprecated
    public static void deleteTaskUserMutexData(Long userId, Long taskId, CalPersonOpTypeEnum calPersonOpTypeEnum) {
        QFilter extQFilter = new QFilter("optype", "=", calPersonOpTypeEnum.getCode());
        deleteImportRecordRec(userId, taskId, extQFilter);
    }

    /**
     * Always limits deletion to one task and one creator; a null extra filter deletes that user's
     * records of every op type for the task.
     */
    @Deprecated
    public static void deleteImportRecordRec(Long userId, Long taskId, QFilter extQFilter) {
        SWCDataServiceHelper importRecHelper = new SWCDataServiceHelper("hsas_coverimportrec");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        filter.and("creator", "=", userId);
        if (extQFilter != null) {
            filter.and(extQFilter);
        }
        // 删除当前用户在该核算任务下的导入记录
        importRecHelper.deleteByFilter(new QFilter[] {filter});
    }

    /**
     * Recalculates the given persons of a task. It reads the task's calculation version number and
     * builds the calculation parameters, then calls the table calculation with the callback below.
     * Failures inside the try block are only logged, so the caller gets no exception. The version
     * query and parameter building run before the try, so their exceptions still propagate.
     */
    public static void doReCal(String calType, Long taskId, List<Long> caledPersonIdList) {
        CalTableCalService calService = new CalTableCalService();
        CalResultCoverService coverService = new CalResultCoverService();
        String versionNo = queryTaskCalVersionNo(taskId);
        Map<String, Object> calParamMap = coverService.assembleCalParamMap(calType, caledPersonIdList, taskId);
        try {
            String taxItemSchemeVid = (String)calParamMap.get("taxitemschemev");
            // The scheme version id arrives as a string; a missing value stays null, and a
            // non-numeric one throws NumberFormatException, which the catch below logs.
            Long taxItemSchId = taxItemSchemeVid == null ?  null : Long.valueOf(taxItemSchemeVid);
            Map<String, String> calModeMap = new HashMap<>(4);
            // 各核算状态的模式均传3，回调内将人员改为核算中状态
            calModeMap.put("uncalstate", "3");
            calModeMap.put("partialcaledstate", "3");
            calModeMap.put("errorstate", "3");
            calModeMap.put("caledstate", "3");
            // The parameter map must hold salaryItemCount; a missing value throws inside the try
            // and ends the recalculation with only a log entry.
            Integer salaryItemCount = Integer.valueOf(calParamMap.get("salaryItemCount").toString());
            Map<String, List<Long>> personSplitCalMap = new HashMap<>(2);
            // All persons go into one bucket: "onlyPreCalIdList" for the pre-tax-only type,
            // otherwise "calOrReCalIdList".
            if (SWCStringUtils.equals("onlyPreTaxCal", calType)) {
                personSplitCalMap.put("onlyPreCalIdList", caledPersonIdList);
            } else {
                personSplitCalMap.put("calOrReCalIdList", caledPersonIdList);
            }
            calService.cal(caledPersonIdList, taskId, calType, salaryItemCount, versionNo,
                calModeMap, taxItemSchId, true,
                (calPersonArray, modeMap, calDetailList, openTaxCal, calTaskId, calRecordId) -> {
                    // Marks every person handed to the callback as calculating, then returns the
                    // split map built above, whatever arguments the callback receives.
                    for (DynamicObject person : calPersonArray) {
                        person.set("calstatus", CalStateEnum.CALING.getCode());
                    }
                    return personSplitCalMap;
                }, null, null, false);
        } catch (Exception ex) {
            logger.error("CalResultCoverListPlugin doReCal error", ex);
        }
    }

    /**
     * Reads only the calversionno field of the task, so the task with this id must exist for
     * getString to succeed.
     */
    private static String queryTaskCalVersionNo(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject taskObj = helper.queryOriginalOne("calversionno", calTaskId);
        return taskObj.getString("calversionno");
    }
}
