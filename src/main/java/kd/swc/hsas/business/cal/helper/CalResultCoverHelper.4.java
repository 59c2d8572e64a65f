/*
 * Builds the grid columns and row data used to view, edit and export proration cover values for a
 * calculation task. Column builders add hidden key columns, person columns and per-item proration
 * columns, all made by shared factories that set width, lock states, visibility and entity
 * metadata. Row data comes from queries on hsas_proratecoverdata, hsas_calperson and
 * hsbs_salaryitem, joined through the key personId#itemId#startDate#endDate with dates formatted
 * as yyyy-MM-dd. In edit mode, persons whose declare status is "1" are dropped. View mode keeps
 * them, and export goes through the same row assembly with isView set to true.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Features;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.dynamic.grid.DateParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DateTimeParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DecimalFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.TextFieldParamContainer;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Builds proration cover data and the grid columns used for calculation result cover.
 */
public class CalResultCoverHelper {
    /**
     * Comma-separated keys of columns that are pinned as fixed; matched with a substring test in
     * getTextFieldParamContainer.
     */
    private static String fixedField = "name,filenumber,empnumber";
    /**
     * Adds the proration columns after the person columns: hidden itemid, then item name,
     * currency, segment start and end dates, cover value and, only when editing, memo.
     */
    private static void addProrationTypeField(int precision, EntityMetadata entityMetadata, Features copyAndExport, List<EntryParamContainer> allContainer, boolean isView) {
        // In view mode the cover value and memo columns get every lock state; when editing the
        // lock string is empty, so those two columns are the only ones left editable.
        String lock = ((isView)?"new,edit,view,submit,audit":"");
        TextFieldParamContainer itemId = getTextFieldParamContainer("itemid", "itemid", "180px", true, entityMetadata, copyAndExport, "new,edit,view,submit,audit", 200);
        allContainer.add(itemId);
        // Each label is loaded as localized text by resource key, with the Chinese text as the
        // default.
        String itemNameStr = ResManager.loadKDString("薪酬项目", "CalResultCoverHelper_3", "swc-hsas-business", new Object[0]);
        TextFieldParamContainer itemName = getTextFieldParamContainer("itemname", itemNameStr, "180px", false, entityMetadata, copyAndExport, "new,edit,view,submit,audit",200);
        allContainer.add(itemName);
        String currencyNameStr = ResManager.loadKDString("币种", "CalResultCoverHelper_8", "swc-hsas-business", new Object[0]);
        TextFieldParamContainer currencyName = getTextFieldParamContainer("currencyname", currencyNameStr, "180px", false, entityMetadata, copyAndExport, "new,edit,view,submit,audit",200);
        allContainer.add(currencyName);
        String startDateStr = ResManager.loadKDString("分段开始日期", "CalResultCoverHelper_4", "swc-hsas-business", new Object[0]);
        DateTimeParamContainer startDate = getDateParamContainer("startdate", startDateStr, "180px", false, entityMetadata, copyAndExport, "new,edit,view,submit,audit");
        allContainer.add(startDate);
        String endDateStr = ResManager.loadKDString("分段结束日期", "CalResultCoverHelper_5", "swc-hsas-business", new Object[0]);
        DateTimeParamContainer endDate = getDateParamContainer("enddate", endDateStr, "180px", false, entityMetadata, copyAndExport, "new,edit,view,submit,audit");
        allContainer.add(endDate);
        String coverValueStr = ResManager.loadKDString("覆盖值", "CalResultCoverHelper_6", "swc-hsas-business", new Object[0]);
        // The precision argument becomes the decimal scale of the cover value column.
        DecimalFieldParamContainer coverValue = getDecimalFieldParamContainer("value", coverValueStr, "180px", false, entityMetadata, copyAndExport, precision, lock);
        allContainer.add(coverValue);
        // The memo column exists only in edit mode, so view grids have no memo column.
        if(!isView) {
            String memoStr = ResManager.loadKDString("备注", "CalResultCoverHelper_7", "swc-hsas-business", new Object[0]);
            TextFieldParamContainer memo = getTextFieldParamContainer("memo", memoStr, "180px", false, entityMetadata, copyAndExport, lock,255);
            allContainer.add(memo);
        }
    }

    /**
     * Adds the leading columns: hidden idstr and personid keys, followed by file number, name and
     * employee number, all locked in every state.
     */
    private static void addFixedField(EntityMetadata entityMetadata, Features copyAndExport, List<EntryParamContainer> allContainer) {
        // idstr holds the composite row key and personid the calperson id, so both are kept as
        // data even though hidden.
        TextFieldParamContainer id = getTextFieldParamContainer("idstr", "idstr", "180px", true, entityMetadata, copyAndExport, "new,edit,view,submit,audit",200);
        allContainer.add(id);
        TextFieldParamContainer personId = getTextFieldParamContainer("personid", "personid", "180px", true, entityMetadata, copyAndExport, "new,edit,view,submit,audit",200);
        allContainer.add(personId);
        String numberStr = ResManager.loadKDString("档案编号", "CalResultCoverHelper_0", "swc-hsas-business", new Object[0]);
        TextFieldParamContainer fileNumber = getTextFieldParamContainer("filenumber", numberStr, "180px", false, entityMetadata, copyAndExport, "new,edit,view,submit,audit",200);
        allContainer.add(fileNumber);
        String nameStr = ResManager.loadKDString("姓名", "CalResultCoverHelper_1", "swc-hsas-business", new Object[0]);
        TextFieldParamContainer name = getTextFieldParamContainer("name", nameStr, "180px", false, entityMetadata, copyAndExport, "new,edit,view,submit,audit",200);
        allContainer.add(name);
        String empNumberStr = ResManager.loadKDString("工号", "CalResultCoverHelper_2", "swc-hsas-business", new Object[0]);
        TextFieldParamContainer empNumber = getTextFieldParamContainer("empnumber", empNumberStr, "180px", false, entityMetadata, copyAndExport, "new,edit,view,submit,audit",200);
        allContainer.add(empNumber);
    }

    /**
     * Creates a right-aligned decimal column that shows zero and allows null; total precision is
     * 13 plus the scale, so scale 2 gives precision 15 with 13 integer digits.
     */
    private static DecimalFieldParamContainer getDecimalFieldParamContainer(String key, String name, String width, boolean hide, EntityMetadata entityMetadata, Features features,int scale, String lock) {
        DecimalFieldParamContainer field = new DecimalFieldParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        field.setZeroShow(true);
        field.setEnableNull(true);
        field.setScale(scale);
        field.setPrecision(13 + scale);
        field.setLock(lock);
        field.setTextAlign("right");
        if (hide) {
            // An empty visibility string hides the column in every state.
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(features);
        return field;
    }

    /**
     * Creates a date column. Its lock and hide handling follow the same rules as the text and
     * decimal factories.
     */
    private static DateParamContainer getDateParamContainer(String key, String name, String width, boolean hide, EntityMetadata entityMetadata, Features features,String lock) {
        DateParamContainer field = new DateParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        field.setLock(lock);
        // Region type is fixed at 1 for every date column built here.
        field.setRegionType(1);
        if (hide) {
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(features);
        return field;
    }

    /**
     * Creates a text column limited to dataLength characters. Callers pass 200 for most columns
     * and 255 for memo.
     */
    private static TextFieldParamContainer getTextFieldParamContainer(String key, String name, String width, boolean hide, EntityMetadata entityMetadata,  Features copyAndExport, String lock, int dataLength) {
        TextFieldParamContainer field = new TextFieldParamContainer();
        field.setKey(key);
        field.setName(name);
        field.setWidth(width);
        field.setLock(lock);
        field.setMaxLength(dataLength);
        // contains is a plain substring test on the comma list; of the keys built in this class
        // only filenumber, name and empnumber match, so only those columns are pinned.
        if(fixedField.contains(key)){
            field.setFixed(true);
        }
        if (hide) {
            field.setVisible("");
        }
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(copyAndExport);
        return field;
    }

    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);
    /**
     * Loads the selected calculation persons that pass the data permission rules for permItemId,
     * sorted by file number ascending.
     */
    public static DynamicObjectCollection getCalPersonData(List<Long> selectedRowIdList, String permItemId) {
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String fields = "id,calstatus,taxstatus,onholdstatus,filenumber,name,empnumber,salaryfile.id,caltask.country.id";
        QFilter idCondition = new QFilter("id", "in", selectedRowIdList);
        List<QFilter> filterList = new ArrayList<>(10);
        // The permission lookup may return null. Here null is treated as no access rather than as
        // no restriction.
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("/UHMBBGZQ65X", "hsas_calperson", permItemId);
        if (authorizedDataRuleQFilter != null) {
            filterList.addAll(authorizedDataRuleQFilter);
        } else {
            // The condition 1 != 1 matches no row, so without permission filters the query returns
            // an empty collection instead of every selected person.
            filterList.add(new QFilter("1", "!=", 1));
        }

        // The id condition is added after the permission filters, and all filters are applied
        // together.
        filterList.add(idCondition);
        logger.info("getCalPersonData_filter:{}", filterList.toString());
        return calPersonHelper.queryOriginalCollection(fields, filterList.toArray(new QFilter[filterList.size()]), "filenumber asc");
    }

    /**
     * 组装导出的分段覆盖数据
     */
    public static List<Map<String, String>> assembleSelectedProrationCoverDataList(Long taskId, List<String> selectedIdStrList, boolean exportAll) {
        // When exportAll is true, every cover row of the task is read. Otherwise the rows are read
        // through the filter built from the selected composite keys.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        QFilter filter;
        if(exportAll) {
            filter = new QFilter("caltaskid", "=", taskId);
        } else {
            filter = getProrationQFilterByIdstrList(selectedIdStrList);
        }
        String fields = "caltaskid,calperson,salaryitem.id,salaryitem.name,salaryitem.calblock,startdate,enddate,covervalue,datasource";
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        // Person ids come from the cover rows, so person data is loaded only for persons that
        // actually have cover values.
        Set<Long> personIdSet = objects.stream().map(obj -> obj.getLong("calperson")).collect(Collectors.toSet());
        // 分段覆盖数据的Map key为calperson#item#startdate#enddate
        Map<String, String> prorationCoverMap = getProrationCoverDataMap(objects);

        // Only keys in this map survive the view-mode check in assembleProrationCoverCacheData, so
        // it decides which queried rows are exported.
        Map<String, String> prorationCoverDataMap = new HashMap<>(16);
        if(exportAll) {
            // 导出全部：把所有覆盖数据设置进去
            prorationCoverDataMap.putAll(prorationCoverMap);
        } else {
            // 导出部分：组装需要导出的覆盖值Map
            selectedIdStrList.stream().forEach(idstr -> {
                // A selected key with no stored value is still put with a null value. The row is
                // kept because containsKey is true, but it gets no covervalue entry.
                prorationCoverDataMap.put(idstr, prorationCoverMap.get(idstr));
            });
        }

        Map<String, Map<String, String>> personDataMap = getPersonDataMap(personIdSet);

        // The cover rows themselves drive row building, which is why isView is passed as true
        // below.
        List<DynamicObject> dataList = objects.stream().collect(Collectors.toList());
        // 薪酬项目id和输出币别的映射
        Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap = getItemOutCurrencyMap(selectedIdStrList);

        List<Map<String, String>> prorationCoverDataList = assembleProrationCoverCacheData(true, prorationCoverDataMap, personDataMap, dataList, itemOutCurrencyMap, taskId);
        return prorationCoverDataList;
    }

    /**
     * Collects the distinct item ids from composite keys and resolves their output currencies; for
     * "101#202#s#e" the item id taken is 202.
     */
    private static Map<Long, Pair<String, DynamicObject>> getItemOutCurrencyMap(List<String> idList) {
        // 薪酬项目id和输出币别的映射
        Set<Long> itemIdSet = new HashSet<>(16);
        for(String idstr : idList) {
            // IDSTR的结构: person#item#startDate#endDate
            String[] split = idstr.split("#");
            // The key is split on '#' and the second part is the item id, so a key with no '#'
            // throws an index exception here.
            String itemId = split[1];
            // An empty item part is skipped instead of being parsed, which would throw a
            // NumberFormatException.
            if(SWCStringUtils.isNotEmpty(itemId)) {
                itemIdSet.add(Long.parseLong(itemId));
            }
        }
        return getItemOutCurrencyMap(itemIdSet);
    }

    /**
     * 组装薪酬项目分段列表
     */
    public static List<Map<String, String>> assembleProrationItemCoverDataList(Long taskId, List<DynamicObject> personProrationItemList, boolean isView) {
        // Person ids are read from calpersonid here, while cover rows use calperson.
        // assembleProrationCoverCacheData switches between the two on isView.
        Set<Long> personIdSet = personProrationItemList.stream().map(person -> person.getLong("calpersonid")).collect(Collectors.toSet());
        Set<Long> itemIdSet = personProrationItemList.stream().map(data -> data.getLong("salaryitem.id")).collect(Collectors.toSet());

        Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, new ArrayList<>(personIdSet));
        logger.info("assembleProrationItemCoverDataList_declareStatusMap:{}", declareStatusMap.toString());
        // 把已申报的人员放入锁定人员列表
        List<Long> lockedPersonIdList = new ArrayList<>(10);

        // A declare status of exactly "1" marks a person as locked. Any other value, or no entry,
        // leaves the person editable.
        for(Map.Entry<Long, String> entry : declareStatusMap.entrySet()) {
            if(SWCStringUtils.equals("1", entry.getValue())) {
                lockedPersonIdList.add(entry.getKey());
            }
        }
        // Removing locked persons here means their person data is never loaded, so their rows are
        // dropped later when the person lookup fails.
        if(!isView) {
            // 编辑时需要移除锁定的人员
            personIdSet.removeAll(lockedPersonIdList);
        }

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        // Persons and items are filtered independently, so the query can return any stored pair of
        // a listed person and a listed item, not just the pairs in personProrationItemList.
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        filter.and("salaryitem.id", "in", itemIdSet);

        String fields = "caltaskid,calperson,salaryitem.id,salaryitem.name,salaryitem.calblock,startdate,enddate,covervalue,datasource";
        long start = System.currentTimeMillis();
        logger.info("queryProrationCoverData begin");
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        logger.info("queryProrationCoverData end cost:{} ms", System.currentTimeMillis() - start);

        // The timer is reset so this log line measures only building the cover map and loading
        // person data.
        start = System.currentTimeMillis();
        Map<String, String> prorationCoverMap = getProrationCoverDataMap(objects);
        Map<String, Map<String, String>> personDataMap = getPersonDataMap(personIdSet);

        logger.info("getProrationPersonDataMap cost:{} ms", System.currentTimeMillis() - start);

        List<DynamicObject> dataList;
        // Viewing shows every stored cover segment found. Editing shows exactly the requested
        // person-item segments and fills in cover values only where a stored one matches the key.
        if(isView) {
            // 查看时取出所有的人员分段数据来显示
            dataList = objects.stream().collect(Collectors.toList());
        } else {
            // 编辑时按已选的人员分段列表显示
            dataList = personProrationItemList;
        }

        // 薪酬项目id和输出币别的映射
        Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap = getItemOutCurrencyMap(itemIdSet);
        List<Map<String, String>> prorationCoverDataList = assembleProrationCoverCacheData(isView, prorationCoverMap, personDataMap, dataList, itemOutCurrencyMap, taskId);
        return prorationCoverDataList;
    }

    /**
     * Maps each salary item id to a pair of its output currency name and currency object. Items
     * not found in hsbs_salaryitem get no entry.
     */
    private static Map<Long, Pair<String, DynamicObject>> getItemOutCurrencyMap(Collection<Long> itemIdSet) {
        // 薪酬项目id和输出币别的映射
        Map<Long, Pair<String, DynamicObject>> itemOutCurencyMap = new HashMap<>(itemIdSet.size());
        SWCDataServiceHelper itemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        DynamicObject[] itemObjs = itemHelper.query("id,outputcurrency.name, outputcurrency", new QFilter[]{new QFilter("id", "in", itemIdSet)});
        for(DynamicObject itemObj : itemObjs) {
            String currencyName = itemObj.getString("outputcurrency.name");
            DynamicObject currencyObj = itemObj.getDynamicObject("outputcurrency");
            // A missing currency name is stored as "", so the caller sees an empty key and falls
            // back to the task currency.
            if(SWCStringUtils.isEmpty(currencyName)) {
                currencyName = "";
            }
            itemOutCurencyMap.put(itemObj.getLong("id"), new Pair<String, DynamicObject>(currencyName, currencyObj));
        }
        return itemOutCurencyMap;
    }

    /**
     * 组装分段数据缓存数据
     */
    private static List<Map<String, String>> assembleProrationCoverCacheData(boolean isView, Map<String, String> prorationCoverMap, Map<String, Map<String, String>> personDataMap, List<DynamicObject> dataList, Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap, Long taskId) {
        // Turns each data row into a flat string map for the grid cache, joining person data, item
        // currency and the stored cover value through the composite key.
        List<Map<String, String>> prorationCoverDataList = Lists.newArrayListWithExpectedSize(10);

        // The task currency is the fallback for items without an output currency. Without it no
        // rows are built at all and an empty list is returned.
        DynamicObject taskCurrency = getTaskCurrencyObj(taskId);
        // 获取不到核算任务币别则直接返回，跳过分段数据录入
        if (taskCurrency == null) {
            return prorationCoverDataList;
        }
        
        for(DynamicObject obj : dataList) {
            Map<String, String> personItemMap = Maps.newHashMapWithExpectedSize(8);
            // 查看时取分段表的人员ID，编辑时取人员ID
            String personId = isView ? obj.getString("calperson") : obj.getString("calpersonid");
            // personDataMap is keyed by the string form of the id, matching getString here.
            // Persons removed as locked, or not found, have no entry, and their rows are skipped.
            Map<String, String> tempPersonMap = personDataMap.get(personId);
            if(tempPersonMap == null || tempPersonMap.size() == 0) {
                continue;
            }
            String calStatus = tempPersonMap.get("calstatus");
            String itemId = obj.getString("salaryitem.id");

            // The pair key is the item's output currency name. An item missing from the map makes
            // get return null, so every item in dataList must have been resolved.
            String itemCurrency = itemOutCurrencyMap.get(Long.parseLong(itemId)).getKey();
            String currencyName = SWCStringUtils.isNotEmpty(itemCurrency) ? itemCurrency : taskCurrency.getString("name");

            // Both dates use yyyy-MM-dd so that the key built below equals the key built in
            // getProrationCoverDataMap; changing either format breaks the lookup.
            String startDate = SWCDateTimeUtils.format(obj.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(obj.getDate("enddate"), "yyyy-MM-dd");
            StringBuilder rowsIdSb = new StringBuilder();
            // For person 101, item 202 and start and end dates S and E, the key is "101#202#S#E",
            // the same layout parsed back by getItemOutCurrencyMap.
            rowsIdSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#').append(endDate);
            String idStr = rowsIdSb.toString();
            // In view mode a row is shown only when its key is in the cover map. In edit mode rows
            // without a stored value are still listed so a value can be entered.
            if(isView && !prorationCoverMap.containsKey(idStr)) {
                continue;
            }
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
            // The resolved currency is stored under outcurrencyname, which is either the item's
            // output currency name or the task currency name.
            personItemMap.put("outcurrencyname", currencyName);
            String coverValue = prorationCoverMap.get(idStr);
            // An empty or missing cover value leaves covervalue out of the map rather than storing
            // an empty string.
            if(SWCStringUtils.isNotEmpty(coverValue)) {
                personItemMap.put("covervalue", coverValue);
            }
            prorationCoverDataList.add(personItemMap);

        }
        return prorationCoverDataList;
    }

    /**
     * 获取人员数据Map，用于界面展示
     * @param personIdSet : 人员ID的set
     */
    public static Map<String, Map<String, String>> getPersonDataMap(Collection<Long> personIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        // With an empty id collection the in-filter matches nothing and an empty map is returned.
        QFilter filter = new QFilter("id", "in", personIdSet);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,salaryfile.id,filenumber,name,empnumber,calstatus", new QFilter[]{filter});
        Map<String, Map<String, String>> personDataMap = new HashMap<>(16);
        for(DynamicObject personObj : personObjs) {
            String pid = personObj.getString("id");
            Map<String, String> dataMap = new HashMap<>(3);
            dataMap.put("filenumber", personObj.getString("filenumber"));
            dataMap.put("name", personObj.getString("name"));
            dataMap.put("empnumber", personObj.getString("empnumber"));
            dataMap.put("calstatus", personObj.getString("calstatus"));
            dataMap.put("salaryfileid", personObj.getString("salaryfile.id"));
            personDataMap.put(pid, dataMap);
        }
        return personDataMap;
    }

    /**
     * 将分段覆盖数据转为 人员#项目#开始日期#结束日期 到覆盖值的映射
     */
    private static Map<String, String> getProrationCoverDataMap(DynamicObjectCollection objects) {
        Map<String, String> prorationCoverMap = Maps.newHashMapWithExpectedSize(10);
        // A null or empty collection yields an empty map, so callers never receive null.
        if(!SWCListUtils.isEmpty(objects)) {
            for(DynamicObject coverObj : objects) {
                StringBuilder idStrSb = new StringBuilder();
                String personId = coverObj.getString("calperson");
                String itemId = coverObj.getString("salaryitem.id");
                String startDate = SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd");
                String endDate = SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd");
                String coverValue = coverObj.getString("covervalue");
                idStrSb.append(personId).append('#').append(itemId).append('#').append(startDate).append('#').append(endDate);
                prorationCoverMap.put(idStrSb.toString(), coverValue);
            }
        }
        return prorationCoverMap;
    }

    /**
     * 组装人员列名与人员数据 map
     */
    public static Map<String, Map<String, String>> assembleCalPersonSimpleDataMap(List<DynamicObject> validCalPersonList, Long taskId, boolean isView) {

        Map<String, Map<String, String>> calPersonSimpleDataMap = new LinkedHashMap<>(validCalPersonList.size());
        // 人员为空时直接返回
        if (SWCListUtils.isEmpty(validCalPersonList)) return calPersonSimpleDataMap;
        List<Long> personIdList = validCalPersonList.stream().map(single -> single.getLong("id")).collect(Collectors.toList());
        //判断人员是否纳税申报
        Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, personIdList);
        //组装人员排序列
        Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);
        // 赋值人员数据
        for (DynamicObject obj : validCalPersonList) {
            long personId = obj.getLong("id");
            String taxStatus = declareStatusMap.get(personId);
            // Only outside view mode are declared persons (status "1") skipped. In view mode they
            // stay, and their status is also copied into locked.
            if (!isView){
                if(SWCStringUtils.equals("1", taxStatus)) {
                    // 如果人员已做申报且不是查看时（即调整时）则不需要展示
                    continue;
                }
            }
            // getOrDefault reuses an existing map if the same id appears twice in the list, so the
            // later row's values overwrite the earlier ones.
            Map<String, String> dataMap = calPersonSimpleDataMap.getOrDefault(personId + "", new HashMap<>(7));
            dataMap.put("id", obj.getString("id"));
            dataMap.put("name", obj.getString("name"));
            dataMap.put("filenumber", obj.getString("filenumber"));
            dataMap.put("empnumber", obj.getString("empnumber"));
            dataMap.put("calstatus", obj.getString("calstatus"));
            dataMap.put("taxstatus", obj.getString("taxstatus"));
            dataMap.put("salaryfile", obj.getString("salaryfile.id"));
            // locked carries the raw declare status, which is null when the person has no status
            // entry.
            dataMap.put("locked", taxStatus);
            // 把排序字段（返回的字段字段名）放入map
            if (sortColumnMap != null && sortColumnMap.size() > 0) {
                // For a value such as "abc|x" the column is abc. It is copied from the person
                // object only if dataMap does not already hold a non-empty value for it, so base
                // fields set above are never replaced.
                for (String sortKey : sortColumnMap.values()) {
                    String[] split = sortKey.split("\\|");
                    String column = split[0];
                    // An entry whose first pipe part is empty names no column and is ignored.
                    if (SWCStringUtils.isEmpty(column)) {
                        continue;
                    }
                    String sortKeyValue = dataMap.get(column);
                    if (SWCStringUtils.isEmpty(sortKeyValue)) {
                        dataMap.put(column, obj.getString(column));
                    }
                }
            }

            calPersonSimpleDataMap.put(personId + "", dataMap);
        }
        return calPersonSimpleDataMap;
    }

}
