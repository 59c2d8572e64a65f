/*
 * Builds the grid data for overriding a payroll task's calculated results, and filters, caches and
 * recalculates it. Stored override values are read in batches from hsas_calresultcoverdata, with
 * one entry per person for every requested salary item. Unsaved edits kept in the per-task app
 * cache are then laid over them. Person lookups on hsas_calperson always add the caller's
 * data-rule filters, and a missing rule set yields a filter that matches nothing. doCalBack runs
 * the rollback for the affected people while holding the task's result-cover operation lock, which
 * it always releases.
 */
package kd.swc.hsas.business.cal.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.Pair;
import kd.swc.hsas.business.cal.service.CalRollBackService;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Helpers that build, filter and cache the result cover data of a calculation task.
 */
public class CalResultCoverHelper {
    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    /**
     * 补充动态字段数值
     */
    private static void addSumTypeFieldData(int rowIndex, DynamicObject singleEntry, Map<String, Map<String, String>> itemMap,
                                            Map<Long, Object> itemDataMap, Map<String, String> personMap, Map<String, List<Integer>> lockCellMap,
                                            int precision, Set<Long> existItemSet, Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap, DynamicObject taskCurrencyObj) {
        // The try wraps the whole loop, so an exception on one item, such as a bad scale string,
        // stops filling the rest of this row's items. It is only logged, and columns set before it
        // keep their values.
        try {
            // Each itemMap entry is keyed by the item id as a string and holds the strings
            // datatype, scale and dataround. The column key "key_<id>" is the same form that
            // assembleItemDataMap strips back to an id.
            for (Map.Entry<String, Map<String, String>> entry : itemMap.entrySet()) {
                String itemId = entry.getKey();
                String key = "key_" + itemId;
                String dataType = entry.getValue().get("datatype");
                String scale = entry.getValue().get("scale");
                String dataround = entry.getValue().get("dataround");
                Object value = itemDataMap.get(Long.valueOf(itemId));
                // A null date does not match this branch and falls through to the last one, where
                // it is also written as null.
                if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), dataType) && value != null) {
                    singleEntry.set(key, value);
                } else if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                    //如果本币项目获取任务本币,非本币项目获取外币
                    DynamicObject itemCurrency = itemOutCurrencyMap.get(Long.valueOf(itemId)).getValue();
                    // The item's own currency is used only when it is present with a positive id,
                    // otherwise the task currency. It goes into the companion field key + "_c"
                    // even when the amount itself is null.
                    DynamicObject currencyObj = (itemCurrency != null && itemCurrency.getLong("id") > 0) ? itemCurrency : taskCurrencyObj;
                    singleEntry.set(key + "_c", currencyObj);
                    if (value != null) {
                        // The int 4 is BigDecimal's legacy half-up constant, and the scale comes
                        // from the task currency precision. Example: 3.005 at precision 2 gives
                        // "3.01". toPlainString keeps values such as 1E+3 out of exponent form.
                        singleEntry.set(key, new BigDecimal(value.toString()).setScale(precision, 4).toPlainString());
                    } else {
                        singleEntry.set(key, value);
                    }
                } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType) && value != null) {
                    // The scale and dataround strings are parsed here, so a non-numeric value
                    // throws and is caught above. Example: scale "2" with dataround "1020" maps to
                    // DOWN, and 1.239 becomes "1.23".
                    singleEntry.set(key, new BigDecimal(value.toString())
                            .setScale(Integer.parseInt(scale), getRoundingMode(Long.parseLong(dataround))).toPlainString());
                } else {
                    singleEntry.set(key, value);
                }
                // Items named in existItemSet record this row index under their column key. The
                // lists are created on first use, so lockCellMap ends up holding, per column, the
                // rows for which the item was listed.
                if (existItemSet != null && existItemSet.contains(Long.valueOf(itemId))) {
                    List<Integer> itemCellList = lockCellMap.computeIfAbsent(key, list -> {
                        return new ArrayList<Integer>(10);
                    });
                    itemCellList.add(rowIndex);
                }
            }
        } catch (Exception exception) {
            logger.error("date parse error", exception);
        }
    }

    // 获取舍入方式
    public static RoundingMode getRoundingMode(long dataRoundId) {
        // 四舍五入
        if (dataRoundId == 1010) {
            return RoundingMode.HALF_UP;
        }
        // 直接舍去
        else if (dataRoundId == 1020) {
            return RoundingMode.DOWN;
        }
        // 进位
        else if (dataRoundId == 1030) {
            return RoundingMode.UP;
        }
        //默认四舍五入
        return RoundingMode.HALF_UP;
    }

    /**
     * 获取匹配后的合计列表
     *
     * @param cachePersonSimpleDataMap
     * @param searchText
     * @return
     */
    public static Map<String, Map<String, String>> getMatchSumPersonDataMap(Map<String, Map<String, String>> cachePersonSimpleDataMap, String searchText) {
        // A LinkedHashMap keeps the cached map's iteration order, so the filtered result shows
        // people in the same order as the source.
        Map<String, Map<String, String>> matchPersonDataMap = new LinkedHashMap<>(16);
        // Empty search text returns a full copy, so callers may change the result without touching
        // the cached map.
        if (SWCStringUtils.isEmpty(searchText)) {
            matchPersonDataMap.putAll(cachePersonSimpleDataMap);
            return matchPersonDataMap;
        }
        for (Map.Entry<String, Map<String, String>> entry : cachePersonSimpleDataMap.entrySet()) {
            Map<String, String> valueMap = entry.getValue();
            String name = valueMap.get("name");
            String filenumber = valueMap.get("filenumber");
            String empnumber = valueMap.get("empnumber");
            // This is a case-sensitive substring test on any of the three fields, and null or
            // empty fields are skipped. Example: "12" matches filenumber "A123".
            boolean flag = (SWCStringUtils.isNotEmpty(name) && name.contains(searchText)) ||
                    (SWCStringUtils.isNotEmpty(filenumber) && filenumber.contains(searchText)) ||
                    (SWCStringUtils.isNotEmpty(empnumber) && empnumber.contains(searchText));
            if (flag) {
                matchPersonDataMap.put(entry.getKey(), entry.getValue());
            }
        }
        return matchPersonDataMap;
    }

    /**
     * Same matching as getMatchSumPersonDataMap, but each row may also match on itemname, and the
     * list keeps the input order. Empty search text returns a copy of the whole list.
     */
    public static List<Map<String, String>> getMatchProrationPersonDataList(List<Map<String, String>> personDataList, String searchText) {
        List<Map<String, String>> matchPersonDataList = new ArrayList<>(10);
        if (SWCStringUtils.isEmpty(searchText)) {
            matchPersonDataList.addAll(personDataList);
            return matchPersonDataList;
        }

        for (Map<String, String> data : personDataList) {
            String name = data.get("name");
            String fileNumber = data.get("filenumber");
            String empNumber = data.get("empnumber");
            String itemName = data.get("itemname");
            boolean filter = (SWCStringUtils.isNotEmpty(name) && name.contains(searchText)) ||
                    (SWCStringUtils.isNotEmpty(fileNumber) && fileNumber.contains(searchText)) ||
                    (SWCStringUtils.isNotEmpty(empNumber) && empNumber.contains(searchText)) ||
                    (SWCStringUtils.isNotEmpty(itemName) && itemName.contains(searchText));
            if (filter) {
                matchPersonDataList.add(data);
            }
        }
        return matchPersonDataList;
    }

    /**
     * The order matters: the stored override values are loaded first, then the cached unsaved
     * changes replace them item by item, giving person id → item id → value.
     */
    public static Map<Long, Map<Long, Object>> assembleSalaryItemDataMap(List<String> waitDeletePersonIdList, Map<String, Map<String, Object>> changeData, List<Long> personIds, List<Long> itemIds) {
        Map<Long, Map<Long, Object>> coverResultMap = assembleCoverResultMap(waitDeletePersonIdList, personIds, itemIds);
        Map<Long, Map<Long, Object>> itemDataMap = assembleItemDataMap(personIds, changeData, coverResultMap);
        return itemDataMap;
    }

    public static Map<String, String> assembleExportDescInfo(Long calTaskId) {
        Map<String, String> exportDescInfo = new HashMap<>(16);
        HSASCalListHelper helper = new HSASCalListHelper();

        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);

        exportDescInfo.put("taskName", taskInfo.getString("name"));
        exportDescInfo.put("payrollGroupName", taskInfo.getString("payrollgroup.name"));
        exportDescInfo.put("payrollScene", taskInfo.getString("payrollscene.name"));
        exportDescInfo.put("taskType", taskInfo.getString("tasktype"));
        // The payroll date is cut to the "yyyyMM" pattern, so the day is dropped from the export
        // header.
        exportDescInfo.put("payrollDate", SWCDateTimeUtils.format(taskInfo.getDate("payrolldate"), "yyyyMM"));
        exportDescInfo.put("calCount", taskInfo.getString("calcount"));
        exportDescInfo.put("currency", taskInfo.getString("payrollgroupv.currency.name"));
        return exportDescInfo;
    }

    public static Map<String, Object> getTaskCurrencyPrecision(Long calTaskId) {
        Map<String, Object> taskMap = new HashMap<>(2);
        SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "name,payrollgroupv.currency.amtprecision,payrollgroupv.currency.id,payrollgroupv.currency.name";
        DynamicObject taskInfo = calPayrollHelper.queryOne(fields, calTaskId);
        // An unknown task returns an empty map, so callers must check for "precision" and
        // "currencyId" before using them.
        if (taskInfo == null) {
            return taskMap;
        }
        int precision = taskInfo.getInt("payrollgroupv.currency.amtprecision");
        Long currencyId = taskInfo.getLong("payrollgroupv.currency.id");
        taskMap.put("precision", precision);
        taskMap.put("currencyId", currencyId);
        taskMap.put("name", taskInfo.getString("name"));
        taskMap.put("currencyname", taskInfo.getString("payrollgroupv.currency.name"));
        return taskMap;
    }

    public static DynamicObject getTaskCurrencyObj(Long calTaskId) {
        SWCDataServiceHelper calPayrollHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,payrollgroupv.currency";
        DynamicObject taskInfo = calPayrollHelper.queryOne(fields, calTaskId);
        if (taskInfo == null) {
            return null;
        }
        // Returns the currency object of the task's payroll group version, or null when the task
        // is not found. addSumTypeFieldData uses it as the fallback currency.
        return taskInfo.getDynamicObject("payrollgroupv.currency");
    }

    public static Map<Long, Map<Long, Object>> assembleItemDataMap(List<Long> personIdList, Map<String, Map<String, Object>> changeData, Map<Long, Map<Long, Object>> coverResultMap) {
        // The map is seeded in personIdList order. putAll replaces the seeded inner maps for
        // people also in coverResultMap but keeps their positions, and people found only in
        // coverResultMap are added at the end.
        Map<Long, Map<Long, Object>> dataMap = new LinkedHashMap<>(16);
        for (Long personId : personIdList) {
            dataMap.put(personId, new HashMap<>(16));
        }
        dataMap.putAll(coverResultMap);

        for (Map.Entry<String, Map<String, Object>> entry : changeData.entrySet()) {
            Long personId = Long.valueOf(entry.getKey());
            Map<String, Object> value = entry.getValue();
            // getOrDefault returns the very inner map held by coverResultMap, so overlaying the
            // changes also alters the caller's coverResultMap. A person who is only in changeData
            // gets a new map added after the rest.
            Map<Long, Object> coverValueMap = dataMap.getOrDefault(personId, new HashMap<>(16));
            Iterator<Map.Entry<String, Object>> valueIt = value.entrySet().iterator();
            while (valueIt.hasNext()) {
                Map.Entry<String, Object> valueEntry = valueIt.next();
                String itemKey = valueEntry.getKey();
                // Change keys have the form "key_<itemId>", and substring(4) drops that
                // four-character prefix, e.g. "key_1001" gives 1001. A key in any other form
                // throws NumberFormatException, which is not caught here.
                coverValueMap.put(Long.valueOf(itemKey.substring(4)), valueEntry.getValue());
            }
            dataMap.put(personId, coverValueMap);
        }
        return dataMap;
    }

    public static Map<Long, Map<Long, Object>> assembleCoverResultMap(List<String> waitDeletePersonIdList, List<Long> personIds, List<Long> itemIds) {
        long st = System.currentTimeMillis();
        //key：人员id，值：key：薪酬项目，值：项目计算结果值
        Map<Long, Map<Long, Object>> coverResultMap = new LinkedHashMap<>(16);
        // Seeding every person first means each one appears in the result even with no stored
        // rows. initEmptyItemValue then puts a null for every requested item.
        for (Long personId : personIds) {
            coverResultMap.put(personId, new HashMap<>(16));
        }

        //首先补全人员+薪酬项目
        initEmptyItemValue(coverResultMap, itemIds);

        st = System.currentTimeMillis();
        List<Long> tempPersonIdList = new ArrayList<>(10);
        tempPersonIdList.addAll(personIds);
        if (CollectionUtils.isNotEmpty(waitDeletePersonIdList)) {
            // Ids waiting for deletion arrive as strings and are parsed. Those people keep their
            // all-null entries and are left out of the query, so their stored values never show.
            List<Long> waitDeleteIdList = waitDeletePersonIdList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
            tempPersonIdList.removeAll(waitDeleteIdList);
        }

        // When every person is waiting for deletion, or none were given, the all-null map is
        // returned with no query.
        if (SWCListUtils.isEmpty(tempPersonIdList)) {
            return coverResultMap;
        }

        List<DynamicObject> personObjList = new ArrayList<>(tempPersonIdList.size());
        // 每一万条字段分批查询
        List<List<Long>> personList = SWCListUtils.split(tempPersonIdList, 10000);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        // The query runs in batches of 10000 ids, e.g. 25000 ids give three queries of 10000,
        // 10000 and 5000. Each batch applies the same salary item filter.
        for (List<Long> idList : personList) {
            QFilter filter = new QFilter("calperson", "in", new HashSet<>(idList));
            filter.and("salaryitem.id", "in", itemIds);
            String fields = "calperson,salaryitem.id,salaryitem.datatype.id,numvalue,datevalue,textvalue,calamountvalue";
            DynamicObjectCollection coverDataList = helper.queryOriginalCollection(fields, new QFilter[]{filter});
            // st is not reset inside the loop, so each log line shows the time since just before
            // the first batch, not the time of that batch alone.
            logger.info("querycalresultcoverdata_finish,cost:{} ms", System.currentTimeMillis() - st);
            if (!SWCListUtils.isEmpty(coverDataList)) {
                personObjList.addAll(coverDataList);
            }
        }

        // calperson always comes from the queried ids, so the lookup finds a map. If one person
        // and item appear in two rows, the later row wins.
        for (DynamicObject obj : personObjList) {
            Map<Long, Object> itemMap = coverResultMap.get(obj.getLong("calperson"));
            Object value = getItemCoverValue(obj);
            itemMap.put(obj.getLong("salaryitem.id"), value);
        }
        return coverResultMap;
    }

    /**
     * 获取匹配后的人员信息
     *
     * @param taskId
     * @param fileNumberList
     * @param resultIdList
     * @return
     */
    public static Map<String, Map<String, String>> getTaskPersonMap(long taskId, List<Long> personIdList, List<String> fileNumberList,
                                                                    List<Long> resultIdList) {
        Map<String, Map<String, String>> taskPersonMap = new HashMap<>(16);
        List<QFilter> filterList = new ArrayList<>(10);
        // When the permission service returns null, the "1 != 1" filter matches no rows, so the
        // method returns an empty map and adds nothing to the output lists.
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "4730fc9f000003ae");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        filterList.add(filter);
        // A non-empty fileNumberList further limits the load to those file numbers, while an empty
        // or null one loads every permitted person of the task.
        if (!SWCListUtils.isEmpty(fileNumberList)) {
            filterList.add(new QFilter("filenumber", "in", fileNumberList));
        }
        logger.info("importCoverData_getTaskPersonMap_filter:{}", filterList.toString());

        String fields = "id,salaryfile.id,filenumber,name,empnumber,calstatus,taxstatus,calresultid";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("hsas_calperson", fields,
                filterList.toArray(new QFilter[filterList.size()]));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return taskPersonMap;
        }
        for (DynamicObject object : dynamicObjects) {
            String filenumber = object.getString("filenumber");
            // Results are keyed by file number. Two calperson rows with the same file number share
            // one map, and the later row overwrites the fields, although both ids are still added
            // to personIdList.
            Map<String, String> personMap = taskPersonMap.getOrDefault(filenumber, new HashMap<>(16));
            long personId = object.getLong("id");
            long resultId = object.getLong("calresultid");
            personMap.put("id", String.valueOf(personId));
            personMap.put("filenumber", filenumber);
            personMap.put("name", object.getString("name"));
            personMap.put("empnumber", object.getString("empnumber"));
            personMap.put("calstatus", object.getString("calstatus"));
            personMap.put("taxstatus", object.getString("taxstatus"));
            personMap.put("salaryfileid", object.getString("salaryfile.id"));
            taskPersonMap.put(filenumber, personMap);
            // personIdList and resultIdList are output lists filled in place, so the caller must
            // pass mutable lists. Result ids of zero or less are skipped.
            personIdList.add(personId);
            if (resultId > 0) {
                resultIdList.add(resultId);
            }
        }
        return taskPersonMap;
    }


    /**
     * 获取匹配后的人员信息
     *
     * @param personIdList
     * @param resultIdList
     * @return
     */
    public static Map<Long, Map<String, String>> getPersonInfo(List<Long> personIdList, List<Long> resultIdList) {
        Map<Long, Map<String, String>> personInfoMap = new HashMap<>(16);
        List<QFilter> filterList = new ArrayList<>(10);
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "4730fc9f000003ae");
        // Here personIdList is the input, and the result is keyed by person id, so duplicate rows
        // cannot collide. Only resultIdList is filled as output, and the same data-rule and 1 != 1
        // handling applies.
        QFilter filter = new QFilter("id", "in", personIdList);
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        filterList.add(filter);
        logger.info("importCoverData_getTaskPersonMap_filter:{}", filterList.toString());

        String fields = "id,calstatus,taxstatus,calresultid,salaryfile.id";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("hsas_calperson", fields,
                filterList.toArray(new QFilter[filterList.size()]));
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return personInfoMap;
        }
        for (DynamicObject object : dynamicObjects) {
            Long personId = object.getLong("id");
            Map<String, String> personMap = personInfoMap.computeIfAbsent(personId, single -> {
                return new HashMap<>(16);
            });
            long resultId = object.getLong("calresultid");
            personMap.put("id", String.valueOf(personId));
            personMap.put("calstatus", object.getString("calstatus"));
            personMap.put("taxstatus", object.getString("taxstatus"));
            personMap.put("salaryfileid", object.getString("salaryfile.id"));
            if (resultId > 0) {
                resultIdList.add(resultId);
            }
        }
        return personInfoMap;
    }


    /**
     * 回算
     *
     * @param calTaskId
     * @param personIdList
     */
    public static void doCalBack(Long calTaskId, List<Long> personIdList) {
        // An empty list returns before any lock is taken, and a null list throws here.
        if (personIdList.size() == 0) {
            return;
        }
        // The lock is taken outside the try, so a locking failure propagates and release is never
        // reached. Once the lock is held, the finally block releases it on every path.
        PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
        try {
            CalRollBackService calRollBackService = new CalRollBackService(calTaskId, personIdList);
            // Any rollback failure is only logged and swallowed, so the caller cannot tell whether
            // the recalculation ran.
            calRollBackService.calRollBack("resultcover", null);
        } catch (Exception ex) {
            logger.error("CalRollBackService.calRollBack is fail,calTaskId = {}", calTaskId);
            logger.error(ex);
        } finally {
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
        }
    }

    public static Object getItemCoverValue(DynamicObject obj) {
        // The datatype id picks the column to read: 1010 reads numvalue, 1020 calamountvalue, 1030
        // textvalue and 1050 datevalue. Any other id yields null.
        long dataType = obj.getLong("salaryitem.datatype.id");
        Object value;
        if (1010L == dataType) {
            value = obj.getBigDecimal("numvalue");
        } else if (1020L == dataType) {
            value = obj.getBigDecimal("calamountvalue");
        } else if (1030L == dataType) {
            value = obj.getString("textvalue");
        } else if (1050L == dataType) {
            value = obj.getDate("datevalue");
        } else {
            value = null;
        }
        return value;
    }

    /**
     * 初始化默认薪酬项目
     * 默认值设置为null
     */
    public static void initEmptyItemValue(Map<Long, Map<Long, Object>> itemResultMap, List<Long> itemIds) {
        // Inner maps are changed in place, and any value already present for the listed items is
        // overwritten with null. It must therefore run before stored values are loaded, as in
        // assembleCoverResultMap.
        Iterator<Map.Entry<Long, Map<Long, Object>>> iterator = itemResultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Map<Long, Object>> entry = iterator.next();
            Map<Long, Object> itemMap = entry.getValue();
            for (Long itemId : itemIds) {
                itemMap.put(itemId, null);
            }
        }
    }

    /**
     * 获取查询人员的参数
     *
     * @param personIdList
     * @return
     */
    public static List<QFilter> getCalPersonFilters(List<Long> personIdList, Long taskId, String searchText) {
        List<QFilter> filterList = new ArrayList<>(10);
        QFilter personFilter = new QFilter("id", "in", personIdList);
        // This data-rule lookup passes a different last argument from the one in getTaskPersonMap
        // and getPersonInfo. A null result again adds the filter that matches no rows.
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        if (SWCStringUtils.isNotEmpty(searchText)) {
            // The search text is wrapped in % on both sides and ORed across filenumber, name and
            // empnumber. The whole group is then ANDed with the permission and id filters.
            QFilter filterLike = new QFilter("filenumber", "like", "%" + searchText + "%");
            filterLike.or("name", "like", "%" + searchText + "%");
            filterLike.or("empnumber", "like", "%" + searchText + "%");
            filterList.add(filterLike);
        }
        filterList.add(personFilter);
        return filterList;
    }

    public static Map<String, Map<String, Object>> getSumChangeData(String personPageId, long taskId) {
        // Flattens the per-page cache of page → person → changes into person → changes.
        Map<String, Map<String, Map<String, Object>>> sumChangeData = getSumChangeDataAllPage(personPageId, taskId);
        Map<String, Map<String, Object>> dataMap = new HashMap<>(16);
        Iterator<Map.Entry<String, Map<String, Map<String, Object>>>> it = sumChangeData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Map<String, Map<String, Object>>> entry = it.next();
            Iterator<Map.Entry<String, Map<String, Object>>> valueIt = entry.getValue().entrySet().iterator();
            while (valueIt.hasNext()) {
                Map.Entry<String, Map<String, Object>> valueEntry = valueIt.next();
                String personIdStr = valueEntry.getKey();
                // When a person id appears on more than one page, the first page in the outer
                // map's iteration order wins and later pages are ignored.
                if (dataMap.containsKey(personIdStr)) {
                    continue;
                }
                dataMap.put(personIdStr, valueEntry.getValue());
            }
        }
        return dataMap;
    }

    /**
     * Same flattening as getSumChangeData, for the memo texts: the first page seen for a person id
     * wins.
     */
    public static Map<String, String> getMemoChangeData(String personPageId, long taskId) {
        Map<String, Map<String, String>> memoChangeData = getMemoChangeDataAllPage(personPageId, taskId);
        Map<String, String> dataMap = new HashMap<>(16);
        Iterator<Map.Entry<String, Map<String, String>>> it = memoChangeData.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Map<String, String>> entry = it.next();
            Iterator<Map.Entry<String, String>> valueIt = entry.getValue().entrySet().iterator();
            while (valueIt.hasNext()) {
                Map.Entry<String, String> valueEntry = valueIt.next();
                String personIdStr = valueEntry.getKey();
                if (dataMap.containsKey(personIdStr)) {
                    continue;
                }
                dataMap.put(personIdStr, valueEntry.getValue());
            }
        }
        return dataMap;
    }

    public static Map<String, Map<String, Map<String, Object>>> getSumChangeDataAllPage(String personPageId, long taskId) {
        // Each task has its own cache region "calResultCover_<taskId>". A missing region means no
        // unsaved changes, so an empty map is returned.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new HashMap<>(0);
        }
        // Example: task 42 and page "p1" give the key "changeData_42_p1".
        String cacheKey = String.format(Locale.ROOT, "changeData_%d_%s", taskId, personPageId);
        String changeDataStr = (String) appCache.get(cacheKey, String.class);

        if (SWCStringUtils.isEmpty(changeDataStr)) {
            return new HashMap<>(0);
        }
        // The stored value is a Base64-serialized nested map cast without a check. The middle keys
        // are person ids as strings, and the inner keys have the "key_<itemId>" form.
        Map<String, Map<String, Map<String, Object>>> changeData = (Map<String, Map<String, Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(changeDataStr);
        return changeData;
    }


    public static Map<String, Map<String, String>> getMemoChangeDataAllPage(String personPageId, long taskId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new HashMap<>(0);
        }
        String cacheKey = String.format(Locale.ROOT, "memoChangeData_%d_%s", taskId, personPageId);
        // Unlike the sum changes, memo changes are stored as a Map object, not as a Base64 string.
        // A missing key gives an empty map.
        Map<String, Map<String, String>> changeData = (Map<String, Map<String, String>>) appCache.get(cacheKey, Map.class);

        if (changeData == null) {
            changeData = new HashMap<>(0);
        }
        return changeData;
    }

}
