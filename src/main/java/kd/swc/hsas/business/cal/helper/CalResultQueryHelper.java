/*
 * Reads payroll calculation results and the business data behind them, and returns them as plain
 * maps keyed by ids. Person pages come from the hsas_salarycalresultquery entity. Item values come
 * from hsas_caltable entries, using item metadata from getCalItemMap to choose the value column.
 * getSalaryItemRelBizItemResult follows each salary item to its linked biz items, loads recurring,
 * non-recurring and attendance records, filters them against the salary slice dates and reduces
 * them by each biz item's consume method. getRetroCalResult pairs retro tasks with their source
 * tasks and collects per-item retro values and reasons. The class holds no state; every call
 * queries afresh.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizConsumeMethodEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCDateUtils;
import kd.swc.hsbp.common.util.SWCListUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 薪酬核算数据查询Helper
 */
public class CalResultQueryHelper {

    /**
     * Shared logger for the start and end markers of the biz-item lookup, the logged request and
     * relation maps, date parse failures and request-level exceptions.
     */
    private static final Log LOGGER = LogFactory.getLog(CalResultQueryHelper.class);

    /**
     * 薪酬核算结果查询实体编码
     */
    private static final String HSAS_SALARYCALRESULTQUERY = "hsas_salarycalresultquery";

    /**
     * Value of a biz item's attitemtype that sends an attendance item (classification equal to
     * CYCLE_YES) to the summary lookup in splitItemType; any other attitemtype value is treated as
     * detail.
     */
    private static final String ATTITEMTYPE_SUMMARY = "1";

    private static final String ATTITEMTYPE_DETAIL = "0";

    /**
     * Compared against both the classification and the cycle field of a biz item, and passed as
     * the cycle type that picks the recurring or summary entities in getBizDataMap and
     * getAttrBizData.
     */
    private static final String CYCLE_YES = "1";

    /**
     * Passed as the cycle type for the non-recurring and attendance-detail lookups; those methods
     * only test for CYCLE_YES, so this value simply takes the other branch.
     */
    private static final String CYCLE_NO = "0";
    /**
     * 获取薪酬核算人员档案Ids
     *
     * @param qFilters
     * @param orderBys
     * @param start
     * @param limit
     * @return
     */
    public List<Long> getCalPersonIds(QFilter[] qFilters, String orderBys, int start, int limit) {
        // Only primary keys are fetched here, with the filter, order and paging applied by the
        // query helper on the hsas_salarycalresultquery query entity.
        List<Object> pkObjList = HRQueryEntityHelper.getInstance().queryAllPkByKSql(getQueryEntityType(),
                qFilters, orderBys, start, limit);
        // Default returned when the helper yields null, so callers always get a non-null list.
        List<Long> pkList = Lists.newArrayListWithExpectedSize(16);
        if(pkObjList != null) {
            // Keys come back as plain Objects; each is turned into text and parsed, so a key 42
            // becomes 42L, and the list keeps the order the query returned.
            pkList = pkObjList.stream().map(pk -> Long.parseLong(pk.toString())).collect(Collectors.toList());
        }
        return pkList;
    }

    /**
     * 获取薪酬核算人员档案数据
     * @param calPersonFields 人员档案字段列
     * @param qFilters  查询条件
     * @param orderBys
     * @param start
     * @param limit
     * @return
     */
    public DynamicObjectCollection getCalPersonInfos(List<String> calPersonFields, QFilter[] qFilters, String orderBys, int start, int limit) {
        // Paging is applied once to the ids; the second query then loads every row for exactly
        // those ids, re-sorted by the same orderBys.
        List<Long> pkList = getCalPersonIds(qFilters, orderBys, start, limit);
        // 主键已按分页取得，此处不再分页
        return getCalPersonInfos(calPersonFields, pkList, orderBys, 0, -1);
    }

    /**
     * 获取薪酬核算人员档案数据
     * @param calPersonFields 人员档案字段列
     * @param pkList    人员档案Ids
     * @param orderBys
     * @param start
     * @param limit
     * @return
     */
    public DynamicObjectCollection getCalPersonInfos(List<String> calPersonFields, List<Long> pkList, String orderBys, int start, int limit) {
        // Requested columns are joined into one select list, e.g. ["id","name"] gives "id,name".
        String selectProperties = String.join(",",calPersonFields);
        QFilter qFilter = new QFilter("id", "in", pkList);
        DynamicObjectCollection coll = null;
        // A limit of 0 or less turns paging off; the paged overload relies on this by passing -1.
        boolean isLimitCount = true;
        if(limit <= 0) {
            isLimitCount = false;
        }
        // The data set is closed by try-with-resources right after it is copied into a plain
        // DynamicObjectCollection, which is what the caller receives.
        try (DataSet dataSet = HRQueryEntityHelper.getInstance().getQueryDataSet(getQueryEntityType(), selectProperties,
                new QFilter[] {qFilter}, orderBys, isLimitCount, start, limit)) {
            coll = ORM.create().toPlainDynamicObjectCollection(dataSet);
        }
        return coll;
    }

    /**
     * 根据薪酬核算人员档案Id,薪酬项目类型,薪酬项目Id查询核算结果，包括薪资项目、业务项核算结果
     * @param pkList
     *            薪酬核算人员档案Id
     * @param itemType
     *            薪酬项目类型
     * @param itemIdList
     *            薪资项目Id集合
     * @return
     */
    public Map<Long, Map<Long, Object>> getCalResult(List<Long> pkList, String itemType, List<Long> itemIdList) {
        // Item metadata is loaded first because buildEntryData needs each item's storage type to
        // pick the value column.
        Map<Long, Map<String, Object>> itemInfoMap = getCalItemMap(itemType, itemIdList);
        return buildEntryData(pkList, itemType, itemIdList, itemInfoMap);
    }

    /**
     * 根据薪酬核算人员档案Id,薪酬项目类型,薪酬项目Id查询核算结果，包括薪资项目、业务项核算结果
     * @param pkList
     *            薪酬核算人员档案Id
     * @param itemType
     *            薪酬项目类型
     * @param itemInfoMap
     *            薪酬项目信息Map
     * @return
     */
    public Map<Long, Map<Long, Object>> getCalResult(List<Long> pkList, String itemType, Map<Long, Map<String, Object>> itemInfoMap) {
        // A null metadata map yields an empty result without any query.
        if(itemInfoMap == null) {
            return new HashMap<>(16);
        }
        // Item ids are taken from the metadata keys, so the entry filter and the storage-type
        // lookup cover the same items.
        List<Long> itemIdList = new ArrayList<>(itemInfoMap.keySet());
        return buildEntryData(pkList, itemType, itemIdList, itemInfoMap);
    }

    /**
     * Reads hsas_caltable entries for the given calc persons and items and builds calpersonid →
     * (itemId → value). Both filters must match, and the value column for each row is chosen by
     * that item's storage type.
     */
    private Map<Long, Map<Long, Object>> buildEntryData(List<Long> pkList, String itemType, List<Long> itemIds, Map<Long, Map<String, Object>> itemInfoMap) {
        SalaryItemTypeEnum itemEnum = SalaryItemTypeEnum.getEnumByCode(itemType);
        QFilter entryFilter = new QFilter(itemEnum.getWholeItemFieldCode(), QCP.in, itemIds);
        QFilter calPersonFilter = new QFilter("calpersonid", QCP.in, pkList);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_caltable");
        Map<Long, Map<Long, Object>> dataMap = new HashMap<>(itemIds.size());
        String selectProperties = itemEnum.getSelectProperties();
        // The proration index column is added only for the two item types whose rows are filtered
        // by it below; other types use the enum's select list unchanged.
        if(itemEnum == SalaryItemTypeEnum.ITEMSL) {
            selectProperties += ",hsas_caltableentry.slprorationindex";
        }else if(itemEnum == SalaryItemTypeEnum.ITEMBS) {
            selectProperties += ",hsas_calbsentry.bsprorationindex";
        }
        try (DataSet dataSet = helper.queryDataSet("QueryServiceHelper.hsas_caltable",
                selectProperties, new QFilter[] {calPersonFilter, entryFilter})) {
            // Per person and item, the highest biz-item proration index kept so far; only the
            // ITEMBS branch reads or writes it.
            Map<Long, Map<Long, Integer>> allProrationIndexMap = new HashMap<>(16);
            for (Row row : dataSet) {
                Long calPersonId = row.getLong("calpersonid");
                // The person's map is created before the row filters run, so a person whose rows
                // are all skipped still appears with an empty map.
                Map<Long, Object> rowMap = dataMap.get(calPersonId);
                if(rowMap == null) {
                    rowMap = new HashMap<>(16);
                    dataMap.put(calPersonId, rowMap);
                }
                Long itemId = row.getLong(itemEnum.getWholeItemFieldCode());
                if(itemEnum == SalaryItemTypeEnum.ITEMSL) {
                    // 只取分段序号为0的记录
                    if(row.getInteger("hsas_caltableentry.slprorationindex") != 0) {
                        continue;
                    }
                }else if(itemEnum == SalaryItemTypeEnum.ITEMBS) {
                    // 取分段序号最大的值
                    Map<Long, Integer> prorationIndexMap = allProrationIndexMap.computeIfAbsent(calPersonId,key -> new HashMap<>(16));
                    // Trace for one person and item whose rows arrive with index 0, 2, 1: 0 is
                    // stored, 2 replaces it, 1 is smaller and is skipped, so the slice-2 value
                    // stays. An equal index overwrites, so with ties the last row in data set
                    // order wins.
                    int prorationIndex = prorationIndexMap.getOrDefault(itemId, 0);
                    int newIndex = row.getInteger("hsas_calbsentry.bsprorationindex");
                    if(newIndex < prorationIndex) {
                        continue;
                    }
                    prorationIndexMap.put(itemId, newIndex);
                }
                // MapUtils.getString returns null when the item has no metadata entry, and that
                // null storage type is passed on to getWholeValueFieldCode.
                String storageType = MapUtils.getString(itemInfoMap.get(itemId), "storageType");
                // A later row for the same person and item overwrites the earlier value, which is
                // how the higher ITEMBS slice replaces a lower one.
                rowMap.put(itemId, row.get(itemEnum.getWholeValueFieldCode(storageType)));
            }
        }
        return dataMap;
    }

    /**
     * 根据薪酬核算结果Id,薪酬项目类型,薪酬项目Id查询核算结果，包括薪资项目、业务项核算结果
     * @param pkList
     *            薪酬核算结果Id
     * @param itemType
     *            薪酬项目类型
     * @param itemIdList
     *            薪资项目Id集合
     * @return
     */
    public Map<Long, Map<Long, Object>> getCalResultByCalTableId(List<Long> pkList, String itemType, List<Long> itemIdList) {
        // Same flow as getCalResult, but the ids are hsas_caltable primary keys rather than calc
        // person ids.
        Map<Long, Map<String, Object>> itemInfoMap = getCalItemMap(itemType, itemIdList);
        return buildEntryDataByCalTableId(pkList, itemType, itemIdList, itemInfoMap);
    }

    /**
     * 根据薪酬核算结果Id,薪酬项目类型,薪酬项目Id查询核算结果，包括薪资项目、业务项核算结果
     * @param pkList
     *            薪酬核算结果Id
     * @param itemType
     *            薪酬项目类型
     * @param itemInfoMap
     *            薪酬项目信息Map
     * @return
     */
    public Map<Long, Map<Long, Object>> getCalResultByCalTableId(List<Long> pkList, String itemType, Map<Long, Map<String, Object>> itemInfoMap) {
        // A null metadata map yields an empty result without any query.
        if(itemInfoMap == null) {
            return new HashMap<>(16);
        }
        List<Long> itemIdList = new ArrayList<>(itemInfoMap.keySet());
        return buildEntryDataByCalTableId(pkList, itemType, itemIdList, itemInfoMap);
    }

    /**
     * Like buildEntryData but filters and groups by the result table id. No proration index is
     * selected or filtered, so when an item has rows for several slices, the last one read
     * overwrites the rest.
     */
    private Map<Long, Map<Long, Object>> buildEntryDataByCalTableId(List<Long> pkList, String itemType, List<Long> itemIds, Map<Long, Map<String, Object>> itemInfoMap) {
        SalaryItemTypeEnum itemEnum = SalaryItemTypeEnum.getEnumByCode(itemType);
        QFilter entryFilter = new QFilter(itemEnum.getWholeItemFieldCode(), QCP.in, itemIds);
        QFilter idFilter = new QFilter("id", QCP.in, pkList);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_caltable");
        Map<Long, Map<Long, Object>> dataMap = new HashMap<>(itemIds.size());
        try (DataSet dataSet = helper.queryDataSet("QueryServiceHelper.hsas_caltable",
                itemEnum.getSelectProperties(), new QFilter[] {idFilter, entryFilter})) {
            for (Row row : dataSet) {
                // Grouped by table id, so one table's items end up in one inner map.
                Long calTableId = row.getLong("id");
                Map<Long, Object> rowMap = dataMap.get(calTableId);
                if(rowMap == null) {
                    rowMap = new HashMap<>(16);
                    dataMap.put(calTableId, rowMap);
                }
                Long itemId = row.getLong(itemEnum.getWholeItemFieldCode());
                // A missing metadata entry gives a null storage type, exactly as in
                // buildEntryData.
                String storageType = MapUtils.getString(itemInfoMap.get(itemId), "storageType");
                rowMap.put(itemId, row.get(itemEnum.getWholeValueFieldCode(storageType)));
            }
        }
        return dataMap;
    }

    /**
     * 获取薪酬项目信息
     * @param itemType 薪酬项目类型
     * @param itemIdList 薪酬项目id集合
     * @return 薪酬项目信息集合
     */
    public Map<Long, Map<String, Object>> getCalItemMap(String itemType, List<Long> itemIdList) {
        // Loads master data for one item type from the entity named by the enum and turns it into
        // itemId → attribute map. The storageType key of that map is what the result builders use
        // to pick value columns.
        SalaryItemTypeEnum itemTypeEnum = SalaryItemTypeEnum.getEnumByCode(itemType);
        HRBaseServiceHelper itemSlHelper = new HRBaseServiceHelper(itemTypeEnum.getEntityCode());
        QFilter qFilter = new QFilter("id", QCP.in, itemIdList);
        // Columns every item type shares; type-specific columns are appended next.
        String selectProperties = "id,number,name,uniquecode," + "datatype.showtype,datatype.storagetype";
        // BS items carry a scale limit instead of precision and rounding; FT has no data length;
        // SL additionally reads its output currency; any other type gets precision, rounding and
        // length.
        if(SalaryItemTypeEnum.ITEMBS.getCode().equals(itemType)) {
            selectProperties += ",scalelimit";
        }else if(SalaryItemTypeEnum.ITEMFT.getCode().equals(itemType)) {
            selectProperties += ",dataprecision.scale,dataround.id";
        }else if(SalaryItemTypeEnum.ITEMSL.getCode().equals(itemType)) {
            selectProperties += ",outputcurrency.id,dataprecision.scale,dataround.id,datalength";
        }else {
            selectProperties += ",dataprecision.scale,dataround.id,datalength";
        }
        DynamicObject[] itemDys = itemSlHelper.query(selectProperties, qFilter.toArray());
        // Each value map uses fixed keys (number, name, storageType, showType, uniqueCode, scale
        // and, by type, dataround, datalength, outputCurrencyId); callers read them by these
        // names.
        Map<Long, Map<String, Object>> resultMap = new HashMap<>(itemIdList.size());
        for (DynamicObject item : itemDys) {
            Long itemId = item.getLong("id");
            // If the query returns the same id more than once, the rows merge into one map and
            // later values overwrite earlier ones.
            Map<String, Object> itemInfoMap = resultMap.get(itemId);
            if(itemInfoMap == null) {
                itemInfoMap = new HashMap<>(16);
                resultMap.put(itemId, itemInfoMap);
            }
            itemInfoMap.put("number", item.getString("number"));
            itemInfoMap.put("name", item.getString("name"));
            itemInfoMap.put("storageType", item.getString("datatype.storagetype"));
            itemInfoMap.put("showType", item.getString("datatype.showtype"));
            itemInfoMap.put("uniqueCode", item.getString("uniquecode"));
            // The key set mirrors the select list above: BS stores only scale from scalelimit;
            // every other type stores scale and dataround, all but FT add datalength, and only SL
            // adds outputCurrencyId.
            if(SalaryItemTypeEnum.ITEMBS.getCode().equals(itemType)) {
                itemInfoMap.put("scale", item.getInt("scalelimit"));
            }else {
                itemInfoMap.put("scale", item.getInt("dataprecision.scale"));
                itemInfoMap.put("dataround", item.getLong("dataround.id"));
                if(!SalaryItemTypeEnum.ITEMFT.getCode().equals(itemType)) {
                    itemInfoMap.put("datalength", item.getInt("datalength"));
                }
                if(SalaryItemTypeEnum.ITEMSL.getCode().equals(itemType)) {
                    itemInfoMap.put("outputCurrencyId", item.getLong("outputcurrency.id"));
                }
            }
        }
        return resultMap;
    }

    /**
     * Metadata is fetched from the cache on every call and cast to QueryEntityType; the person id
     * and person info queries both depend on it.
     */
    private QueryEntityType getQueryEntityType() {
        return (QueryEntityType) EntityMetadataCache.getDataEntityType(HSAS_SALARYCALRESULTQUERY);
    }

    /**
     * 获取薪资项目关联业务项数据结果
     *
     * @param requestMap 请求参数
     * @return
     */
    public Map<String, Object> getSalaryItemRelBizItemResult(Map<String, Object> requestMap) {
        // Request keys: calPersonIdList (required, at most 500), isNeedProrationDate (required),
        // salaryItemIdList (optional filter), bizDataPropList and bizItemPropIdList (optional
        // extras). The response always has success, message and data; data lists one entry per
        // requested person with its itemRelList.
        LOGGER.info("getSalaryItemRelBizItemResult start");
        Map<String, Object> responseMap = new HashMap<>(16);
        // checkParam has already written the failure into responseMap, so it is returned as is.
        if (!checkParam(requestMap, responseMap)) {
            return responseMap;
        }
        LOGGER.info("requestMap = {}", requestMap.toString());
        try {

            List<Long> calPersonIdList = (List<Long>) requestMap.get("calPersonIdList");
            List<Long> salaryItemIdList = (List<Long>) requestMap.get("salaryItemIdList");
            // Unboxed later in addItemRelListData; checkParam guarantees it is not null.
            Boolean isNeedProrationDate = (Boolean) requestMap.get("isNeedProrationDate");
            // 根据核算结果获取薪资项目与业务项数据
            // 获取核算结果
            List<Long> calTableIdList = getCalTableIdList(calPersonIdList);
            // Filled as a side effect of the next call with every biz item referenced by a
            // relation row; it must be filled before getBizItemInfoData uses it.
            Set<Long> bizItemIdSet = new HashSet<>(16);
            Map<Long, List<Map<String, Object>>> slBsRelInfoMap = getCalTableSlBsRelData(calTableIdList, salaryItemIdList,
                    isNeedProrationDate, bizItemIdSet);
            // When no table has a relation row, every requested person is still returned with an
            // empty itemRelList and success true.
            if (slBsRelInfoMap.size() == 0) {
                responseMap.put("success", Boolean.TRUE);
                responseMap.put("message", null);
                responseMap.put("data", buildEmptyDataList(calPersonIdList));
                return responseMap;
            }
            DynamicObjectCollection bizDataList = getBizItemInfoData(bizItemIdSet);
            Set<Long> recBizItemIdSet = new HashSet<>(16);
            Set<Long> nonRecBizItemIdSet = new HashSet<>(16);
            Set<Long> attItemSumIdSet = new HashSet<>(16);
            Set<Long> attItemIdSet = new HashSet<>(16);
            // Each biz item goes into exactly one of the four sets. The returned map gives each
            // biz item's consume method, which later decides whether records are passed through or
            // reduced to one.
            Map<Long, String> bizItemMap = splitItemType(bizDataList, recBizItemIdSet, nonRecBizItemIdSet, attItemSumIdSet, attItemIdSet);
            // 返回业务数据属性字段由用户控制
            List<String> bizDataPropList = (List<String>) requestMap.get("bizDataPropList");
            if (bizDataPropList == null) {
                bizDataPropList = new ArrayList<>(0);
            }
            // 返回业务项属性值由用户控制
            List<Long> bizItemPropIdList = (List<Long>) requestMap.get("bizItemPropIdList");
            if (bizItemPropIdList == null) {
                bizItemPropIdList = new ArrayList<>(0);
            }
            // 按周期类型获取业务数据，key为核算人员Id@业务项Id
            Map<String, List<Map<String, Object>>> recBizDataMap = getBizDataMap(recBizItemIdSet, calPersonIdList,
                    bizDataPropList, bizItemPropIdList, CYCLE_YES);
            Map<String, List<Map<String, Object>>> nonRecBizDataMap = getBizDataMap(nonRecBizItemIdSet, calPersonIdList,
                    bizDataPropList, bizItemPropIdList, CYCLE_NO);
            // Attendance summary records use the CYCLE_YES entities and detail records use the
            // CYCLE_NO ones; both are matched with isAttrItem true.
            Map<String, List<Map<String, Object>>> attrBizDataSumMap = getAttrBizData(attItemSumIdSet, calPersonIdList,
                    CYCLE_YES);
            Map<String, List<Map<String, Object>>> attrBizDataDetailMap = getAttrBizData(attItemIdSet, calPersonIdList,
                    CYCLE_NO);
            // One entry per requested person in request order, including persons with no relation
            // rows.
            List<Map<String, Object>> dataList = new ArrayList<>(calPersonIdList.size());
            Map<String, Object> dataMap = null;
            List<Map<String, Object>> relDataList = null;
            List<Map<String, Object>> itemRelList = null;
            for (Long calPersonId : calPersonIdList) {
                relDataList = slBsRelInfoMap.get(calPersonId);
                dataMap = new HashMap<>(2);
                dataMap.put("calPersonId", calPersonId);
                if (relDataList == null) {
                    dataMap.put("itemRelList", new ArrayList<Map<String, Object>>(0));
                    dataList.add(dataMap);
                    continue;
                }
                itemRelList = new ArrayList<>(10);
                for (Map<String, Object> temMap : relDataList) {
                    // Every relation row is tried against all four maps. A biz item sits in only
                    // one set, so at most one map holds its key and the others return without
                    // adding anything.
                    handleBizDataResult(temMap, recBizDataMap, itemRelList, isNeedProrationDate, false, bizItemMap);
                    handleBizDataResult(temMap, nonRecBizDataMap, itemRelList, isNeedProrationDate, false, bizItemMap);
                    handleBizDataResult(temMap, attrBizDataSumMap, itemRelList, isNeedProrationDate, true, bizItemMap);
                    handleBizDataResult(temMap, attrBizDataDetailMap, itemRelList, isNeedProrationDate, true, bizItemMap);
                }
                dataMap.put("itemRelList", itemRelList);
                dataList.add(dataMap);
            }
            responseMap.put("success", Boolean.TRUE);
            responseMap.put("message", null);
            responseMap.put("data", dataList);
            LOGGER.info("getSalaryItemRelBizItemResult end");
            return responseMap;
        } catch (Exception ex) {
            // Any exception while querying or converting, such as a BigDecimal parse failure in
            // dealValue, turns the whole response into success false with the exception message
            // and null data.
            LOGGER.error("getSalaryItemRelBizItemResult error.", ex);
            responseMap.put("success", Boolean.FALSE);
            responseMap.put("message", ex.getMessage());
            responseMap.put("data", null);
        }
        return responseMap;
    }

    /**
     * Finds the data records for one relation row, keeps those that fit its slice dates and
     * appends results to itemRelList. For AVE and SUM every fitting record becomes its own entry;
     * for MIN, MAX, NEWEST and EARLIEST one record is chosen.
     */
    @SuppressWarnings("unchecked")
    private void handleBizDataResult(Map<String, Object> slBsRelMap, Map<String, List<Map<String, Object>>> bizDataMap, List<Map<String, Object>> itemRelList,
                                     Boolean isNeedProrationDate, boolean isAttrItem, final Map<Long, String> bizItemMap) {
        // Concatenating the relation's person and biz item ids, e.g. 1001 and 3003, gives
        // "1001@3003", the key format the data maps were built with.
        String dataKey = slBsRelMap.get("calPersonId") + "@"
                + slBsRelMap.get("bizItemId");
        List<Map<String, Object>> tempList = bizDataMap.get(dataKey);
        if (SWCListUtils.isEmpty(tempList)) {
            return;
        }
        Long bizItemId = (Long)slBsRelMap.get("bizItemId");
        String consumeMethod = bizItemMap.get(bizItemId);
        List<Map<String, Object>> bizDataList = new ArrayList<>(tempList.size());
        for (Map<String, Object> temMap : tempList) {
            if (!isMatchCondition(temMap, slBsRelMap, isAttrItem, bizItemMap)) {
                continue;
            }
            // AVE and SUM records are added one by one; no averaging or summing happens here.
            if (BizConsumeMethodEnum.AVE.getCode().equals(consumeMethod) || BizConsumeMethodEnum.SUM.getCode().equals(consumeMethod)) {
                addItemRelListData(slBsRelMap, itemRelList, isNeedProrationDate, temMap);
            }else {
                bizDataList.add(temMap);
            }
        }
        // Nothing was collected, either because no record fit or because the consume method was
        // AVE or SUM.
        if(bizDataList.size() == 0) {
            return;
        }
        Map<String, Object> matchMap = null;
        // A consume method outside these four leaves matchMap null, so nothing is added for the
        // relation.
        if (BizConsumeMethodEnum.MIN.getCode().equals(consumeMethod)) {
            matchMap = getMinValueObj(bizDataList);
        } else if (BizConsumeMethodEnum.MAX.getCode().equals(consumeMethod)) {
            matchMap = getMaxValueObj(bizDataList);
        } else if (BizConsumeMethodEnum.NEWEST.getCode().equals(consumeMethod)) {
            matchMap = getNewEstObj(bizDataList, isAttrItem);
        } else if (BizConsumeMethodEnum.EARLIEST.getCode().equals(consumeMethod)) {
            matchMap = getEarliestObj(bizDataList, isAttrItem);
        }
        if(matchMap == null) {
            return;
        }
        addItemRelListData(slBsRelMap, itemRelList, isNeedProrationDate, matchMap);
    }

    /**
     * Builds one output entry by copying the relation row and then the data record; the record
     * goes second, so its values win on shared keys. Fields used only for matching are removed,
     * while bsled and isRecu stay in the output.
     */
    private void addItemRelListData(Map<String, Object> slBsRelMap,
            List<Map<String, Object>> itemRelList, Boolean isNeedProrationDate,
            Map<String, Object> temMap) {
        Map<String, Object> itemRelMap = new HashMap<>(16);
        itemRelMap.putAll(slBsRelMap);
        itemRelMap.putAll(temMap);
        itemRelMap.remove("calPersonId");
        itemRelMap.remove("bsed");
        itemRelMap.remove("attStartDate");
        itemRelMap.remove("attEndDate");
        // Slice start and end come from the relation row and are kept only when the caller asked
        // for proration dates.
        if (!isNeedProrationDate) {
            itemRelMap.remove("startDate");
            itemRelMap.remove("endDate");
        }
        itemRelList.add(itemRelMap);
    }

    /**
     * Picks the record with the earliest date: attStartDate for attendance, bsed otherwise.
     */
    private Map<String, Object> getEarliestObj(List<Map<String, Object>> bizDataList, boolean isAttrItem) {
        Map<String, Object> earliestMap = null;
        Date earliestDate = null;
        for (Map<String, Object> tempMap : bizDataList) {
            Date tempDate = null;
            if(isAttrItem) {
                tempDate = (Date)tempMap.get("attStartDate");
            }else {
                tempDate = (Date)tempMap.get("bsed");
            }
            // The first record seeds the result. While the seed date is null, each next record
            // re-seeds it; after that, records with a null date are skipped.
            if(earliestDate == null) {
                earliestDate = tempDate;
                earliestMap = tempMap;
                continue;
            }
            // A strict comparison keeps the earlier record on ties. Biz data lists arrive sorted
            // by bsed descending, so among equal dates the first in that order wins.
            if(tempDate != null && earliestDate.compareTo(tempDate) > 0) {
                earliestDate = tempDate;
                earliestMap = tempMap;
            }
        }
        return earliestMap;
    }

    /**
     * Picks the record with the latest date: attEndDate for attendance, bsed otherwise; seeding
     * and null handling match getEarliestObj.
     */
    private Map<String, Object> getNewEstObj(List<Map<String, Object>> bizDataList, boolean isAttrItem) {
        Map<String, Object> newEstMap = null;
        Date newEstDate = null;
        for (Map<String, Object> tempMap : bizDataList) {
            Date tempDate = null;
            if(isAttrItem) {
                tempDate = (Date)tempMap.get("attEndDate");
            }else {
                tempDate = (Date)tempMap.get("bsed");
            }
            if(newEstDate == null) {
                newEstDate = tempDate;
                newEstMap = tempMap;
                continue;
            }
            // Strict comparison: for equal dates the record seen first is kept.
            if(tempDate != null && newEstDate.compareTo(tempDate) < 0) {
                newEstDate = tempDate;
                newEstMap = tempMap;
            }
        }
        return newEstMap;
    }

    /**
     * Picks the record whose itemValue, cast to BigDecimal, is largest. With values 5, 8, 8 the
     * first 8's record is returned, since only a strictly larger value replaces it.
     */
    private Map<String, Object> getMaxValueObj(List<Map<String, Object>> bizDataList) {
        BigDecimal maxValue = null;
        Map<String, Object> maxObjMap = null;
        for (Map<String, Object> tempMap : bizDataList) {
            BigDecimal tempVal = (BigDecimal)tempMap.get("itemValue");
            if(maxValue == null) {
                maxValue = tempVal;
                maxObjMap = tempMap;
                continue;
            }
            if(tempVal.compareTo(maxValue) > 0) {
                maxValue = tempVal;
                maxObjMap = tempMap;
            }
        }
        return maxObjMap;
    }

    /**
     * Picks the record with the smallest BigDecimal itemValue; ties keep the first record seen.
     */
    private Map<String, Object> getMinValueObj(List<Map<String, Object>> bizDataList) {
        BigDecimal minValue = null;
        Map<String, Object> minObjMap = null;
        for (Map<String, Object> tempMap : bizDataList) {
            BigDecimal tempVal = (BigDecimal)tempMap.get("itemValue");
            if(minValue == null) {
                minValue = tempVal;
                minObjMap = tempMap;
                continue;
            }
            if(tempVal.compareTo(minValue) < 0) {
                minValue = tempVal;
                minObjMap = tempMap;
            }
        }
        return minObjMap;
    }

    /**
     * Decides whether a data record falls within the salary slice of its relation row (startDate
     * and endDate from getCalTableSlBsRelData). Attendance records must lie inside the slice,
     * recurring records must overlap it, and non-recurring records must start inside it.
     */
    private boolean isMatchCondition(Map<String, Object> temMap, Map<String, Object> slBsRelMap, boolean isAttrItem, final Map<Long, String> bizItemMap) {
        Date endDate = (Date)slBsRelMap.get("endDate");
        Date startDate = (Date)slBsRelMap.get("startDate");
        if(isAttrItem) {
            Date attStartDate = (Date)temMap.get("attStartDate");
            Date attEndDate = (Date)temMap.get("attEndDate");
            // An attendance period must fit entirely within the slice. With a slice from the 1st
            // to the 15th, a period from the 10th to the 20th fails because its end lies after the
            // slice end.
            if (SWCDateUtils.after(startDate, attStartDate) ||
                    SWCDateUtils.before(endDate, attEndDate)) {
                return false;
            }
            return true;
        }
        Date bsed = (Date)temMap.get("bsed");
        Date bsled = (Date)temMap.get("bsled");
        // isRecu is set by getBizDataMap; attendance records lack it, which is why the attendance
        // branch returns before this point.
        boolean isRecu = (boolean)temMap.get("isRecu");
        if(isRecu) {
            // A recurring record fails if it starts after the slice end or, when it has an end
            // date, ends before the slice start. A null bsled is treated as open-ended, so any
            // record starting by the slice end passes.
            if (SWCDateUtils.after(bsed, endDate) ||
                    (bsled != null && SWCDateUtils.before(bsled, startDate))) {
                return false;
            }
            return true;
        }
        Long bizItemId = (Long)slBsRelMap.get("bizItemId");
        String consumeMethod = bizItemMap.get(bizItemId);
        // The proration index of the relation row; getCalTableSlBsRelData always sets it.
        Integer prorationIndex = (Integer)slBsRelMap.get("prorationIndex");
        if (SWCDateUtils.after(bsed, endDate)) {
            return false;
        } else {
            // 非周期性业务项：分段序号大于0且取最新或最早时直接匹配
            if(prorationIndex > 0 && (BizConsumeMethodEnum.NEWEST.getCode().equals(consumeMethod)
                    || BizConsumeMethodEnum.EARLIEST.getCode().equals(consumeMethod))) {
                return true;
            }
            if (SWCDateUtils.before(bsed, startDate)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Sorts biz items into the four lookup sets and returns id → consume method. Attendance items
     * are recognised by classification and then split by attitemtype; every other item is split by
     * its cycle flag. The caller's sets are filled in place.
     */
    private Map<Long, String> splitItemType(DynamicObjectCollection bizDataList,
            Set<Long> recBizItemIdSet, Set<Long> nonRecBizItemIdSet,
            Set<Long> attItemSumIdSet, Set<Long> attItemIdSet) {
        Map<Long, String> bizItemMap = new HashMap<>(16);
        for (DynamicObject bizItem : bizDataList) {
            bizItemMap.put(bizItem.getLong("id"),bizItem.getString("consumemethod"));
            if (CYCLE_YES.equals(bizItem.getString("classification"))) {
                if(ATTITEMTYPE_SUMMARY.equals(bizItem.getString("attitemtype"))) {
                    attItemSumIdSet.add(bizItem.getLong("id"));
                }else {
                    attItemIdSet.add(bizItem.getLong("id"));
                }
            } else if (CYCLE_YES.equals(bizItem.getString("cycle"))) {
                recBizItemIdSet.add(bizItem.getLong("id"));
            } else {
                nonRecBizItemIdSet.add(bizItem.getLong("id"));
            }
        }
        return bizItemMap;
    }

    /**
     * Three steps for recurring or non-recurring biz data. First, relation rows give bizdataid →
     * list of calPersonId@bizItemId keys. Next, those records are loaded. Last, each record
     * becomes a map stored under every key it belongs to.
     */
    private Map<String, List<Map<String, Object>>> getBizDataMap(Set<Long> recBizItemIdSet, List<Long> calPersonIdList,
            List<String> bizDataPropList, List<Long> bizItemPropIdList, String cycleType) {
        LOGGER.info("getBizDataMap start,cycleType = {}",cycleType);
        // An empty set skips every query; handleBizDataResult then finds no key in the returned
        // map.
        if (recBizItemIdSet.size() == 0) {
            return new HashMap<>(0);
        }
        QFilter filter = new QFilter("calpersonid", QCP.in, calPersonIdList);
        filter.and("bizitem.id", QCP.in, recBizItemIdSet);
        // Only relation rows whose actualcomsume equals "1" are read.
        filter.and("actualcomsume", QCP.equals, "1");
        SWCDataServiceHelper helper = null;
        if (CYCLE_YES.equals(cycleType)) {
            helper = new SWCDataServiceHelper("hsas_calbizdatarel");
        } else {
            helper = new SWCDataServiceHelper("hsas_calnonbizdatarel");
        }
        String fields = "calpersonid,bizitem.id,bizdataid";
        DynamicObjectCollection calBizDataRelList = helper.queryOriginalCollection(fields,
                new QFilter[] {filter});
        if (CYCLE_YES.equals(cycleType)) {
            helper.setEntityName("hsas_calbsnocntrel");
        } else {
            helper.setEntityName("hsas_noncalbsnocntrel");
        }
        // The second relation entity is read with the same fields and filter and appended, so
        // records linked through either entity are included.
        calBizDataRelList.addAll(helper.queryOriginalCollection(fields, new QFilter[] {filter}));
        // One data record can serve several persons or items, so each id maps to a list of keys.
        Map<Long, List<String>> bizDataMap = new HashMap<>(16);
        List<String> tempList = null;
        for (DynamicObject obj : calBizDataRelList) {
            tempList = bizDataMap.get(obj.getLong("bizdataid"));
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                bizDataMap.put(obj.getLong("bizdataid"), tempList);
            }
            tempList.add(obj.getLong("calpersonid") + "@"
                    + obj.getLong("bizitem.id"));
        }
        if (bizDataMap.size() == 0) {
            LOGGER.info("bizDataMap is empty");
            return new HashMap<>(0);
        }
        LOGGER.info("bizDataMap : {}" , bizDataMap.toString());
        // The filter is replaced: the second phase loads the records themselves by the ids
        // collected above.
        filter = new QFilter("id", QCP.in, bizDataMap.keySet());
        if (CYCLE_YES.equals(cycleType)) {
            helper.setEntityName("hsas_recurbizdata");
        } else {
            helper.setEntityName("hsas_nonrecurbizdata");
        }
        StringBuilder fieldsSb = new StringBuilder();
        // datavalue and currency.id are always needed for itemValue and currencyId; each is added
        // here only when the caller's list does not already contain it, so the column is not
        // selected twice.
        if (!bizDataPropList.contains("datavalue")) {
            fieldsSb.append("datavalue,");
        }
        if (!bizDataPropList.contains("currency.id")) {
            fieldsSb.append("currency.id,");
        }
        if (CYCLE_YES.equals(cycleType)) {
            fieldsSb.append(
                "id,bizitem.datatype.id,bsed,bsled," + "recurbizpropentry,recurbizpropentry.bizitemprop,recurbizpropentry.propdatavalue");
        } else {
            fieldsSb.append("id,bizitem.datatype.id,bsed,bsled");
        }
        // Example: non-recurring with bizDataPropList ["remark"] gives
        // "datavalue,currency.id,id,bizitem.datatype.id,bsed,bsled,remark".
        if (bizDataPropList.size() > 0) {
            fields = fieldsSb.append(',').append(String.join(",", bizDataPropList)).toString();
        } else {
            fields = fieldsSb.toString();
        }
        // Sorted by bsed descending, so every key's list is newest first, and NEWEST or EARLIEST
        // ties keep that order.
        DynamicObject[] bizDataList = helper.query(fields, new QFilter[] {filter}, "bsed desc");
        Map<String, List<Map<String, Object>>> recBizDataMap = new HashMap<>(bizDataList.length);
        Map<String, Object> tempMap = null;
        List<Map<String, Object>> tempBizist = null;
        for (DynamicObject obj : bizDataList) {
            // Built once per record; the same map instance is added under every key that shares
            // the record.
            tempMap = new HashMap<>(16);
            tempMap.put("currencyId", obj.getLong("currency.id"));
            tempMap.put("bizDataId", obj.getLong("id"));
            tempMap.put("dataTypeId", obj.getLong("bizitem.datatype.id"));
            tempMap.put("bsed", obj.getDate("bsed"));
            tempMap.put("bsled", obj.getDate("bsled"));
            // The stored text is converted by the item's data type; see dealValue.
            tempMap.put("itemValue", dealValue(obj.getString("datavalue"),
                    obj.getLong("bizitem.datatype.id")));
            tempMap.put("bizDataPropMap", getBizDataPropMap(bizDataPropList, obj));
            if (CYCLE_YES.equals(cycleType)) {
                tempMap.put("bizItemPropMap",getBizItemPropMap(bizItemPropIdList, obj));
                tempMap.put("isRecu", true);
            } else {
                tempMap.put("isRecu", false);
                tempMap.put("bizItemPropMap", new HashMap<Long, Object>(0));
            }
            // Every loaded id came from bizDataMap's keys, so its key list exists.
            tempList = bizDataMap.get(obj.getLong("id"));
            for (String dataKey : tempList) {
                tempBizist = recBizDataMap.get(dataKey);
                if (tempBizist == null) {
                    tempBizist = new ArrayList<>(10);
                    recBizDataMap.put(dataKey, tempBizist);
                }
                tempBizist.add(tempMap);
            }
        }
        LOGGER.info("getBizDataMap end,cycleType = {}", cycleType);
        return recBizDataMap;
    }

    /**
     * Returns the requested property values of one recurring record, keyed by property id. An
     * empty request returns an empty map without reading the entry; properties not in the request
     * are skipped.
     */
    private Map<Long, Object> getBizItemPropMap(List<Long> bizItemPropIdList, DynamicObject obj) {
        if (SWCListUtils.isEmpty(bizItemPropIdList)) {
            return new HashMap<>(0);
        }
        Map<Long, Object> bizItemPropMap = new HashMap<>(bizItemPropIdList.size());
        DynamicObjectCollection propDataList = obj
            .getDynamicObjectCollection("recurbizpropentry");
        if (propDataList.size() == 0) {
            return new HashMap<>(0);
        }
        for (DynamicObject temp : propDataList) {
            if (!bizItemPropIdList.contains(temp.getLong("bizitemprop.id"))) {
                continue;
            }
            bizItemPropMap.put(temp.getLong("bizitemprop.id"),
                dealValue(temp.getString("propdatavalue"), temp.getLong("bizitemprop.datatype.id")));
        }
        return bizItemPropMap;
    }

    /**
     * Copies the caller-requested fields by name from the loaded record, values as stored; an
     * empty list gives an empty map.
     */
    private Map<String, Object> getBizDataPropMap(List<String> bizDataPropList,
                                                  DynamicObject obj) {
        if (SWCListUtils.isEmpty(bizDataPropList)) {
            return new HashMap<>(0);
        }
        Map<String, Object> bizDataPropMap = new HashMap<>(bizDataPropList.size());
        for (String field : bizDataPropList) {
            bizDataPropMap.put(field, obj.get(field));
        }
        return bizDataPropMap;
    }

    /**
     * Converts stored text by data type. Amount or number text becomes a BigDecimal ("12.50" gives
     * 12.50), and text that is not a number throws NumberFormatException, which fails the whole
     * request through its catch. Dates are parsed as yyyy-MM-dd; a parse failure is logged and
     * yields null. Any other type keeps the text.
     */
    private Object dealValue(String dataValue, long dataTypeId) {
        Object result = null;
        if (DataTypeEnum.AMOUNT.getDbId() == dataTypeId
                || DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
            result = new BigDecimal(dataValue);
        } else if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
            try {
                result = SWCDateTimeUtils.parseDate(dataValue, "yyyy-MM-dd");
            } catch (ParseException e) {
                LOGGER.error("dealValue error",e);
            }
        } else {
            result = dataValue;
        }
        return result;
    }

    /**
     * Loads the biz item fields splitItemType reads: classification, attitemtype, cycle and
     * consumemethod.
     */
    private DynamicObjectCollection getBizItemInfoData(Set<Long> bizItemIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("id", QCP.in, bizItemIdSet);
        String fields = "id,datatype.id," + "classification,attitemtype,cycle,consumemethod";
        return helper.queryOriginalCollection(fields,
                new QFilter[] {filter});
    }

    /**
     * Builds the no-relation response: one entry per requested person, in request order, each with
     * an empty itemRelList.
     */
    private List<Map<String, Object>> buildEmptyDataList(List<Long> calPersonIdList) {
        List<Map<String, Object>> dataList = new ArrayList<>(calPersonIdList.size());
        Map<String, Object> tempMap = null;
        for (Long calPersonId : calPersonIdList) {
            tempMap = new HashMap<>(2);
            tempMap.put("calPersonId", calPersonId);
            tempMap.put("itemRelList", new ArrayList<Map<String, Object>>(0));
            dataList.add(tempMap);
        }
        return dataList;
    }

    /**
     * Returns calpersonid → relation maps (calPersonId, salaryItemId, bizItemId, prorationIndex,
     * startDate, endDate) and adds every linked biz item id to bizItemIdSet. The slice dates come
     * from a second query on the salary entries, joined by person, salary item and proration
     * index.
     */
    private Map<Long, List<Map<String, Object>>> getCalTableSlBsRelData(List<Long> calTableIdList,
                                                                        List<Long> salaryItemIdList, Boolean isNeedProrationDate,
                                                                        Set<Long> bizItemIdSet) {
        LOGGER.info("getCalTableSlBsRelData start");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
        QFilter filter = new QFilter("id", QCP.in, calTableIdList);
        // A null or empty salaryItemIdList adds no item filter, so every relation of the tables is
        // returned.
        if (!SWCListUtils.isEmpty(salaryItemIdList)) {
            filter.and("hsas_calslbsrelentry.slitem.id", QCP.in, salaryItemIdList);
        }
        String fields = "id,calpersonid,hsas_calslbsrelentry.slitem.id,hsas_calslbsrelentry.bsitem.id,"
                + "hsas_calslbsrelentry.relprorationindex";
        DynamicObjectCollection slBsRelDataList = helper.queryOriginalCollection(fields,
                new QFilter[] {filter});
        if(slBsRelDataList.size() == 0) {
            LOGGER.info("slBsRelDataList is empty");
            return new HashMap<>(0);
        }
        // Only the distinct salary items found in the relations are used to limit the second
        // query.
        Set<Long> slItemIdSet = slBsRelDataList.stream().map(obj -> obj.getLong("hsas_calslbsrelentry.slitem.id"))
                .collect(Collectors.toSet());
        filter = new QFilter("id", QCP.in, calTableIdList);
        filter.and("hsas_caltableentry.salaryitem.id", QCP.in, slItemIdSet);
        fields = "id,calpersonid,hsas_caltableentry.salaryitem.id,"
            + "hsas_caltableentry.slstartdate,hsas_caltableentry.slenddate,"
            + "hsas_caltableentry.slprorationindex";
        DynamicObjectCollection slResultList = helper.queryOriginalCollection(fields,
                new QFilter[] {filter});
        // Collectors.toMap throws IllegalStateException on a duplicate key, so each person, salary
        // item and slice index may appear only once among these rows.
        Map<String, DynamicObject> slResultMap = slResultList.stream()
                .collect(Collectors.toMap(obj -> obj.getLong("calpersonid") + "@"
                                + obj.getLong("hsas_caltableentry.salaryitem.id") + "@"
                                + obj.getInt("hsas_caltableentry.slprorationindex"),
                        obj -> obj));
        Map<Long, List<Map<String, Object>>> slBsRelInfoMap = new HashMap<>(16);
        List<Map<String, Object>> tempList = null;
        Map<String, Object> tempMap = null;
        DynamicObject slResult = null;
        String groupKey = null;
        for (DynamicObject tempObj : slBsRelDataList) {
            tempList = slBsRelInfoMap.get(tempObj.getLong("calpersonid"));
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                slBsRelInfoMap.put(tempObj.getLong("calpersonid"), tempList);
            }
            // The caller's set collects the biz items that getBizItemInfoData later loads.
            bizItemIdSet.add(tempObj.getLong("hsas_calslbsrelentry.bsitem.id"));
            tempMap = new HashMap<>(16);
            tempMap.put("calPersonId", tempObj.getLong("calpersonid"));
            tempMap.put("salaryItemId", tempObj.getLong("hsas_calslbsrelentry.slitem.id"));
            tempMap.put("bizItemId", tempObj.getLong("hsas_calslbsrelentry.bsitem.id"));
            tempMap.put("prorationIndex",
                    tempObj.getInt("hsas_calslbsrelentry.relprorationindex"));
            // Built in the same format as the slResultMap keys, e.g. "1001@2002@1", so the
            // relation finds the slice with the same index.
            groupKey = tempObj.getLong("calpersonid") + "@"
                    + tempObj.getLong("hsas_calslbsrelentry.slitem.id") + "@"
                    + tempObj.getLong("hsas_calslbsrelentry.relprorationindex");
            slResult = slResultMap.get(groupKey);
            if (slResult != null) {
                tempMap.put("startDate", slResult.getDate("hsas_caltableentry.slstartdate"));
                tempMap.put("endDate", slResult.getDate("hsas_caltableentry.slenddate"));
            } else {
                // When no slice row matches, the dates are null, and isMatchCondition receives
                // them as they are.
                tempMap.put("startDate", null);
                tempMap.put("endDate", null);
            }
            tempList.add(tempMap);
        }
        LOGGER.info("getCalTableSlBsRelData end");
        return slBsRelInfoMap;
    }

    /**
     * Each calc person row found contributes its calresultid, in query order; ids that match no
     * row contribute nothing.
     */
    private List<Long> getCalTableIdList(List<Long> calPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", QCP.in, calPersonIdList);
        DynamicObjectCollection calPersonDataList = helper.queryOriginalCollection("id,calresultid", new QFilter[] {filter});
        return calPersonDataList.stream().map(obj -> obj.getLong("calresultid")).collect(Collectors.toList());
    }

    /**
     * Runs the checks in order (empty request, empty person list, missing proration flag, more
     * than 500 persons). The first failure writes success false, a localized message and null data
     * into responseMap and returns false.
     */
    private boolean checkParam(Map<String, Object> requestMap,
                               Map<String, Object> responseMap) {
        if (requestMap == null || requestMap.size() == 0) {
            responseMap.put("success", Boolean.FALSE);
            responseMap.put("message", ResManager.loadKDString("接口入参对象集合为空", "CalResultQueryHelper_0", "swc-hsas-business"));
            responseMap.put("data", null);
            return false;
        }
        List<Long> calPersonIdList = (List<Long>) requestMap.get("calPersonIdList");
        Boolean isNeedProrationDate = (Boolean) requestMap.get("isNeedProrationDate");
        if (SWCListUtils.isEmpty(calPersonIdList)) {
            responseMap.put("success", Boolean.FALSE);
            responseMap.put("message", ResManager.loadKDString("核算名单ID集合为空", "CalResultQueryHelper_1", "swc-hsas-business"));
            responseMap.put("data", null);
            return false;
        }
        if (isNeedProrationDate == null) {
            responseMap.put("success", Boolean.FALSE);
            responseMap.put("message", ResManager.loadKDString("是否返回分段日期为空", "CalResultQueryHelper_2", "swc-hsas-business"));
            responseMap.put("data", null);
            return false;
        }
        // The limit is inclusive: 500 ids pass and 501 are rejected.
        if (calPersonIdList.size() > 500) {
            responseMap.put("success", Boolean.FALSE);
            responseMap.put("message", ResManager.loadKDString("核算名单ID参数个数每批应小于或等于500。", "CalResultQueryHelper_3", "swc-hsas-business"));
            responseMap.put("data", null);
            return false;
        }
        return true;
    }

    /**
     * Same three steps as getBizDataMap for attendance data: summary records for CYCLE_YES and
     * detail records otherwise. Each record map carries attStartDate and attEndDate for matching,
     * has no isRecu key, and is stored under every calPersonId@bizItemId key it is linked to.
     */
    private Map<String, List<Map<String, Object>>> getAttrBizData(Set<Long> attItemSumIdSet, List<Long> calPersonIdList, String type) {
        LOGGER.info("getAttrBizData start,type = {}",type);
        if (attItemSumIdSet.size() == 0) {
            return new HashMap<>(0);
        }
        QFilter filter = new QFilter("calpersonid", QCP.in, calPersonIdList);
        filter.and("attbizitem.id", QCP.in, attItemSumIdSet);
        filter.and("actualcomsume", QCP.equals, "1");
        SWCDataServiceHelper helper = null;
        if (CYCLE_YES.equals(type)) {
            helper = new SWCDataServiceHelper("hsas_calattbizdatarel");
        } else {
            helper = new SWCDataServiceHelper("hsas_calattbsdetailrel");
        }
        String fields = "calpersonid,attbizitem.id,attbizdataid";
        DynamicObjectCollection calAttrBizDataRelList = helper.queryOriginalCollection(fields,
                new QFilter[] {filter});
        if (CYCLE_YES.equals(type)) {
            helper.setEntityName("hsas_calattnocntrel");
        } else {
            helper.setEntityName("hsas_calattdetnocntrel");
        }
        // Rows from the second relation entity are appended, so links from both are used.
        calAttrBizDataRelList.addAll(helper.queryOriginalCollection(fields, new QFilter[] {filter}));
        Map<Long, List<String>> bizDataMap = new HashMap<>(16);
        List<String> tempList = null;
        for (DynamicObject obj : calAttrBizDataRelList) {
            tempList = bizDataMap.get(obj.getLong("attbizdataid"));
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                bizDataMap.put(obj.getLong("attbizdataid"), tempList);
            }
            tempList.add(obj.getLong("calpersonid") + "@"
                + obj.getLong("attbizitem.id"));
        }
        if (bizDataMap.size() == 0) {
            LOGGER.info("attr bizDataMap is empty");
            return new HashMap<>(0);
        }
        LOGGER.info("attr bizDataMap : {}" , bizDataMap.toString());
        filter = new QFilter("id", QCP.in, bizDataMap.keySet());
        if (CYCLE_YES.equals(type)) {
            helper.setEntityName("hsas_attbizdatasummary");
        } else {
            helper.setEntityName("hsas_attbizdatadetail");
        }
        // All value columns are loaded because the column that holds the value depends on the
        // item's data type.
        fields = "id,currency.id,attbizitem.datatype.id,textvalue,datevalue,decimalvalue,amountvalue,attstartdate,attenddate";
        DynamicObject[] recBizDataList = helper.query(fields, new QFilter[] {filter});
        Map<String, List<Map<String, Object>>> attrBizDataMap = new HashMap<>(recBizDataList.length);
        Map<String, Object> tempMap = null;
        List<Map<String, Object>> bizDataList = null;
        for (DynamicObject obj : recBizDataList) {
            tempMap = new HashMap<>(16);
            tempMap.put("currencyId", obj.getLong("currency.id"));
            tempMap.put("bizDataId", obj.getLong("id"));
            tempMap.put("dataTypeId", obj.getLong("attbizitem.datatype.id"));
            tempMap.put("itemValue", dealAttrBizDataValue(obj, obj.getLong("attbizitem.datatype.id")));
            // Attendance records have no extra properties; the empty maps keep the same shape as
            // biz data records.
            tempMap.put("bizDataPropMap", new HashMap<Long, Object>(0));
            tempMap.put("bizItemPropMap", new HashMap<Long, Object>(0));
            tempMap.put("attStartDate", obj.getDate("attstartdate"));
            tempMap.put("attEndDate", obj.getDate("attenddate"));
            tempList = bizDataMap.get(obj.getLong("id"));
            for (String dataKey : tempList) {
                bizDataList = attrBizDataMap.get(dataKey);
                if (bizDataList == null) {
                    bizDataList = new ArrayList<>(10);
                    attrBizDataMap.put(dataKey, bizDataList);
                }
                bizDataList.add(tempMap);
            }
        }
        LOGGER.info("getAttrBizData end,type = {}" , type);
        return attrBizDataMap;
    }

    /**
     * Picks the typed column by data type: amountvalue for amounts, decimalvalue for numbers,
     * datevalue for dates, and textvalue otherwise.
     */
    private Object dealAttrBizDataValue(DynamicObject obj, long dataTypeId) {
        Object result = null;
        if (DataTypeEnum.AMOUNT.getDbId() == dataTypeId) {
            result = obj.getBigDecimal("amountvalue");
        } else if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) {
            result = obj.getBigDecimal("decimalvalue");
        } else if (DataTypeEnum.DATE.getDbId() == dataTypeId) {
            result = obj.getDate("datevalue");
        } else {
            result = obj.getString("textvalue");
        }
        return result;
    }

    /**
     * Returns retro task id → Pair(source task id, item result maps) for the current task. Retro
     * and source tasks are found through task refs for the given periods. The current persons'
     * salary files locate the matching calc persons in those tasks, and hsas_retroresult rows for
     * the current task supply the values. Each step that finds nothing returns the empty map.
     */
    public Map<Long, Pair<Long, List<Map<String, Object>>>> getRetroCalResult(Long curTaskId, List<Long> periodIdList, List<Long> curPersonIdList) {
        Map<Long, Pair<Long, List<Map<String, Object>>>> retroCalResultMap = new HashMap<>(10);
        // 源核算任务Id集合与回溯核算任务Id集合
        List<Long> srcTaskIdList = new ArrayList<>(10);
        List<Long> retroTaskIdList = new ArrayList<>(10);
        // Fills both lists in step: entry i of each comes from the same task ref.
        assembleTaskByCurTaskAndPeriod(curTaskId, periodIdList, srcTaskIdList, retroTaskIdList);
        if(SWCListUtils.isEmpty(retroTaskIdList)) {
            return retroCalResultMap;
        }
        // Salary files link the current persons to their calc person rows in the source and retro
        // tasks.
        List<Long> salaryFileIdList = querySalaryFileIdListByCurPersonId(curPersonIdList);
        if(SWCListUtils.isEmpty(salaryFileIdList)) {
            return retroCalResultMap;
        }
        //key是personId,value是taskId
        Map<Long, Long> retroPersonTaskMap = new HashMap<>(16);
        Map<Long, Long> srcPersonTaskMap = new HashMap<>(16);
        // Both maps are filled from a single calc person query.
        queryPersonTaskMapByTaskAndFild(srcTaskIdList, retroTaskIdList, salaryFileIdList, retroPersonTaskMap, srcPersonTaskMap);
        if(retroPersonTaskMap.size() == 0) {
            return retroCalResultMap;
        }
        assembleRetroResult(curTaskId, retroPersonTaskMap, srcPersonTaskMap, retroCalResultMap);
        return retroCalResultMap;
    }

    /**
     * Reads hsas_retroresult rows of the current task for the retro persons and groups them by
     * retro task. Each row becomes a map with person ids, item ids, the person's retro reasons and
     * the source, retro and difference values.
     */
    private void assembleRetroResult(Long curTaskId, Map<Long, Long> retroPersonTaskMap, Map<Long, Long> srcPersonTaskMap, Map<Long, Pair<Long, List<Map<String, Object>>>> retroCalResultMap) {
        Set<Long> retroPersonIdSet = retroPersonTaskMap.keySet();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_retroresult");
        QFilter filter = new QFilter("curtask.id", QCP.equals, curTaskId);
        filter.and("retropersonid", QCP.in, retroPersonIdSet);
        String selectProperties = "curtask.id,curpersonid,srcpersonid,retropersonid,"
                + "retroresultent.item.id,retroresultent.srcitem.id,retroresultent.retroreason.id,"
                + "retroresultent.srccalvalue,retroresultent.retrocalvalue,retroresultent.diffvalue";
        // Reasons are looked up once for all retro persons before the results are read.
        Map<Long, List<Long>> retroPersonReasonMap = assembleRetroPersonReasonMap(retroPersonIdSet, curTaskId);
        try (DataSet dataSet = helper.queryDataSet("QueryServiceHelper.hsas_retroresult", selectProperties,
                new QFilter[] {filter})) {
            for (Row row : dataSet) {
                Long srcPersonId = row.getLong("srcpersonid");
                Long retroPersonId = row.getLong("retropersonid");
                Long itemId = row.getLong("retroresultent.item.id");
                Long srcItemId = row.getLong("retroresultent.srcitem.id");
                BigDecimal srcCalValue = row.getBigDecimal("retroresultent.srccalvalue");
                BigDecimal retroCalValue = row.getBigDecimal("retroresultent.retrocalvalue");
                BigDecimal diffValue = row.getBigDecimal("retroresultent.diffvalue");
                Long retroTaskId = retroPersonTaskMap.get(retroPersonId);
                // Null when the source person is not among the source task rows.
                Long srcTaskId = srcPersonTaskMap.get(srcPersonId);
                Pair<Long, List<Map<String, Object>>> taskPair = retroCalResultMap.get(retroTaskId);
                if(taskPair == null) {
                    List<Map<String, Object>> itemMapList = new ArrayList<>(10);
                    // The pair's source task id is taken from the first row seen for this retro
                    // task; later rows for the same task only append.
                    taskPair = new Pair<>(srcTaskId, itemMapList);
                    retroCalResultMap.put(retroTaskId, taskPair);
                }
                List<Map<String, Object>> personItemResults = taskPair.getValue();
                // All item rows of one person share this list instance; it is null when no reason
                // was found.
                List<Long> reasonIdList = retroPersonReasonMap.get(retroPersonId);
                Map<String, Object> itemMap = new HashMap<>(16);
                itemMap.put("srcPersonId", srcPersonId);
                itemMap.put("retroPersonId", retroPersonId);
                itemMap.put("itemId", itemId);
                itemMap.put("srcItemId", srcItemId);
                itemMap.put("retroReasonId", reasonIdList);
                itemMap.put("srcCalValue", srcCalValue);
                itemMap.put("retroCalValue", retroCalValue);
                itemMap.put("diffValue", diffValue);
                personItemResults.add(itemMap);
            }
        }
    }

    /**
     * Maps retro calc person id → distinct retro reason ids. Persons lead to salary files, the
     * current task's event refs for those files give event ids, and the events' salary files and
     * reasons map back to the persons.
     */
    private Map<Long, List<Long>> assembleRetroPersonReasonMap(Set<Long> retroPersonIdSet, Long curTaskId) {
        Map<Long, List<Long>> retroPersonReasonMap = new HashMap<>(16);
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter personFilter = new QFilter("id", QCP.in, retroPersonIdSet);
        DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id,salaryfile.id", personFilter.toArray());
        if(SWCListUtils.isEmpty(personObjs)) {
            return retroPersonReasonMap;
        }
        // Collectors.toMap throws IllegalStateException if two calc persons share a salary file.
        Map<Long, Long> filePersonMap = personObjs.stream().collect(Collectors.toMap(
                v1 -> v1.getLong("salaryfile.id"),
                v2 -> v2.getLong("id")));
        SWCDataServiceHelper eventTaskHelper = new SWCDataServiceHelper("hsas_eventtaskref");
        QFilter refFilter = new QFilter("curtask.id", QCP.equals, curTaskId);
        refFilter.and("salaryfile.id", QCP.in, filePersonMap.keySet());
        DynamicObject[] taskEventRefObjs = eventTaskHelper.query("id,salaryfile.id,mulretroevent,mulretroevent.basedata",
                new QFilter[] {refFilter});
        if(taskEventRefObjs == null || taskEventRefObjs.length == 0) {
            return retroPersonReasonMap;
        }
        Set<Long> eventIdSet = new HashSet<>(16);
        for (DynamicObject relObj : taskEventRefObjs) {
            DynamicObjectCollection mulRetroEventObjs = relObj.getDynamicObjectCollection("mulretroevent");
            for (DynamicObject obj : mulRetroEventObjs) {
                // Each entry of the multi-select event field holds the event id under
                // fbasedataid.id.
                eventIdSet.add(obj.getLong("fbasedataid.id"));
            }
        }
        SWCDataServiceHelper evtHelper = new SWCDataServiceHelper("hsas_retroevent");
        String fields = "salaryfile.id,retroreason.name,retroreason.id";
        QFilter filter1 = new QFilter("id", QCP.in, eventIdSet);
        DynamicObjectCollection eventList = evtHelper.queryOriginalCollection(fields,
                new QFilter[] {filter1});
        for (DynamicObject obj : eventList) {
            Long salaryFileId = obj.getLong("salaryfile.id");
            Long reasonId = obj.getLong("retroreason.id");
            Long retroPersonId = filePersonMap.get(salaryFileId);
            List<Long> reasonIdList = retroPersonReasonMap.computeIfAbsent(retroPersonId, single -> new ArrayList<>(0));
            // Duplicate reasons are dropped; first-seen order is kept.
            if(!reasonIdList.contains(reasonId)) {
                reasonIdList.add(reasonId);
            }
        }
        return retroPersonReasonMap;
    }

    /**
     * Loads calc persons of all source and retro tasks for the given salary files in one query and
     * splits them by task. A task id found in both lists puts the person in both maps.
     */
    private void queryPersonTaskMapByTaskAndFild(List<Long> srcTaskIdList, List<Long> retroTaskIdList, List<Long> salaryFileIdList, Map<Long, Long> retroPersonTaskMap, Map<Long, Long> srcPersonTaskMap) {
        List<Long> taskIdList = new ArrayList<>(10);
        taskIdList.addAll(srcTaskIdList);
        taskIdList.addAll(retroTaskIdList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask.id", QCP.in, taskIdList);
        filter.and("salaryfile.id", QCP.in, salaryFileIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("id,caltask.id", filter.toArray());
        if(SWCListUtils.isEmpty(personObjs)) {
            return;
        }
        for (DynamicObject personObj : personObjs) {
            Long personId = personObj.getLong("id");
            Long taskId = personObj.getLong("caltask.id");
            if(srcTaskIdList.contains(taskId)) {
                srcPersonTaskMap.put(personId, taskId);
            }
            if(retroTaskIdList.contains(taskId)) {
                retroPersonTaskMap.put(personId, taskId);
            }
        }
    }

    /**
     * Returns the salary file id of each current calc person found, in query order.
     */
    private List<Long> querySalaryFileIdListByCurPersonId(List<Long> curPersonIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", QCP.in, curPersonIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection("salaryfile.id", filter.toArray());
        if(SWCListUtils.isEmpty(personObjs)) {
            return new ArrayList<>(0);
        }
        return personObjs.stream().map(single -> single.getLong("salaryfile.id")).collect(Collectors.toList());
    }

    /**
     * Reads the current task's refs to retro tasks in the given periods and appends each ref's
     * retro and source task ids to the caller's lists.
     */
    private void assembleTaskByCurTaskAndPeriod(Long curTaskId, List<Long> periodIdList, List<Long> srcTaskIdList, List<Long> retroTaskIdList) {
        SWCDataServiceHelper taskRefHelper = new SWCDataServiceHelper("hsas_retrotaskref");
        QFilter filter = new QFilter("curtask.id", QCP.equals, curTaskId);
        filter.and("retrotask.period.id", QCP.in, periodIdList);
        DynamicObjectCollection taskRefObjs = taskRefHelper.queryOriginalCollection("retrotask.id,srctask.id", filter.toArray());
        if(SWCListUtils.isEmpty(taskRefObjs)) {
            return;
        }
        for (DynamicObject taskRefObj : taskRefObjs) {
            retroTaskIdList.add(taskRefObj.getLong("retrotask.id"));
            srcTaskIdList.add(taskRefObj.getLong("srctask.id"));
        }
    }

    /**
     * 获取薪酬项目所设置的币别和金额
     * @param calPersonIdList 人员档案
     * @param salaryItemIdList 薪酬项目ID
     * @return
     */
    public Map<Long, List<Map<String, Object>>> getSalaryResultWithCurrency(List<Long> calPersonIdList, List<Long> salaryItemIdList) {
        // SL item metadata supplies the storage types that pick each value column.
        Map<Long, Map<String, Object>> itemInfoMap = getCalItemMap(SalaryItemTypeEnum.ITEMSL.getCode(), salaryItemIdList);
        return buildSalaryResultData(calPersonIdList, true, salaryItemIdList, itemInfoMap);
    }

    /**
     * 获取薪酬项目所设置的币别和金额
     * @param calTableIdList 薪酬结果表ID
     * @param salaryItemIdList 薪酬项目ID
     * @return
     */
    public Map<Long, List<Map<String, Object>>> getSalaryResultWithCurrencyByCalTableId(List<Long> calTableIdList,
            List<Long> salaryItemIdList) {
        Map<Long, Map<String, Object>> itemInfoMap = getCalItemMap(SalaryItemTypeEnum.ITEMSL.getCode(),
                salaryItemIdList);
        return buildSalaryResultData(calTableIdList, false, salaryItemIdList, itemInfoMap);
    }

    /**
     * 获取数据构造
     * @param pkList
     * @param isCalPersonId true表示pkList是人员档案id，false表示pkList是薪酬结果表id
     * @param itemIds
     * @param itemInfoMap
     * @return
     */
    private Map<Long, List<Map<String, Object>>> buildSalaryResultData(List<Long> pkList, boolean isCalPersonId, List<Long> itemIds, Map<Long, Map<String, Object>> itemInfoMap) {
        // Builds calpersonid → list of {itemId, itemValue, currency} for salary items, always from
        // slice 0. The result is keyed by calpersonid even when pkList holds result table ids.
        SalaryItemTypeEnum itemEnum = SalaryItemTypeEnum.ITEMSL;
        QFilter entryFilter = new QFilter(itemEnum.getWholeItemFieldCode(), QCP.in, itemIds);
        QFilter filter = null;
        if(isCalPersonId) {
            filter = new QFilter("calpersonid", QCP.in, pkList);
        }else {
            filter = new QFilter("id", QCP.in, pkList);
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_caltable");
        Map<Long, List<Map<String, Object>>> dataMap = new HashMap<>(itemIds.size());
        // Adds the slice index, the entry's output currency and the task needed for the currency
        // fallback.
        String selectProperties = itemEnum.getSelectProperties()
                + ",hsas_caltableentry.slprorationindex,hsas_caltableentry.outputcurrency.id,caltask.id";
        try (DataSet dataSet = helper.queryDataSet("QueryServiceHelper.hsas_caltable",
                selectProperties, new QFilter[] {filter, entryFilter})) {
            List<Map<String, Object>> itemInfoList = null;
            Map<String, Object> rowMap = null;
            // Cache of task currency, scoped to this call, so each task is queried at most once
            // when found.
            Map<Long, Long> calTaskRelMap = new HashMap<>(16);
            for (Row row : dataSet) {
                // Only slice 0 rows are kept, as in buildEntryData for salary items.
                if (row.getInteger("hsas_caltableentry.slprorationindex") != 0) {
                    continue;
                }
                Long calPersonId = row.getLong("calpersonid");
                itemInfoList = dataMap.get(calPersonId);
                if(itemInfoList == null) {
                    itemInfoList = new ArrayList<>(10);
                    dataMap.put(calPersonId, itemInfoList);
                }
                rowMap = new HashMap<>(4);
                Long itemId = row.getLong(itemEnum.getWholeItemFieldCode());
                String storageType = MapUtils.getString(itemInfoMap.get(itemId), "storageType");
                Object value = row.get(itemEnum.getWholeValueFieldCode(storageType));
                Long currencyId = row.getLong("hsas_caltableentry.outputcurrency.id");
                // A missing or zero output currency falls back to the currency of the task's
                // payroll group.
                if(currencyId == null || currencyId.longValue() == 0) {
                    currencyId = getCaltaskCurrencyId(row.getLong("caltask.id"), calTaskRelMap);
                }
                rowMap.put("itemId", itemId);
                rowMap.put("itemValue", value);
                rowMap.put("currency", currencyId);
                itemInfoList.add(rowMap);
            }
        }
        return dataMap;
    }

    /**
     * Returns the cached currency for the task, or queries hsas_calpayrolltask and caches the
     * result. A task that is not found returns 0L without caching, so its later rows query again.
     */
    private Long getCaltaskCurrencyId(Long taskId, Map<Long, Long> calTaskRelMap) {
        Long currencyId = calTaskRelMap.get(taskId);
        if(currencyId != null) {
            return currencyId;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String fields = "id,payrollgroupv.currency.id";
        DynamicObject task = helper.queryOriginalOne(fields, taskId);
        if(task == null) {
            return 0L;
        }
        calTaskRelMap.put(taskId, task.getLong("payrollgroupv.currency.id"));
        return task.getLong("payrollgroupv.currency.id");
    }

}
