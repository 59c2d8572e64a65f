/*
 * Builds the data shown for retroactive calculation. addRetorCondition turns the retro task links
 * of a current task into a filter over calculation records. getRetroConfigData reads a retro
 * config's source-to-target item pairs, limited to the items of the page's calculation rule, and
 * caches them as JSON in the page cache. getRetroResultData takes that list, fetches source item
 * values per person, overlays any saved difference rows and adds reasons from
 * getRetroReasonDataMap. The "groupKey" string "srcItemId_targetItemId" ties config entries, saved
 * rows and output keys together.
 */
package kd.swc.hsas.business.cal.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsas.business.cal.helper.CalResultQueryHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCGrayFeatureListServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 回算工具类
 */
public class RetroCalUtils {

    /**
     * 回算配置数据的缓存key
     */
    private final static String RETROCFG_DATA_KEY = "retroCfgData_%s";

    private static final Log log = LogFactory.getLog(RetroCalUtils.class);

    /**
     * 过滤出需要回算的薪资档案
     *
     * @param calTaskId
     * @return QFilter
     */
    public static QFilter addRetorCondition(final Long calTaskId) {
        QFilter filter = new QFilter("curtask.id", QCP.equals, calTaskId);
        SWCDataServiceHelper refHelper = new SWCDataServiceHelper("hsas_retrotaskref");

        // Rows are sorted by source task and then by version descending, so the first row met for
        // each source task is its newest version.
        DynamicObjectCollection retorTaskList = refHelper.queryOriginalCollection("id,curtask.id,retrotask.id,srctask.id,versionno", new QFilter[]{filter}, "curtask.id asc,srctask.id asc,versionno desc");
        // key=srcTaskId,value=retroTaskId（按版本号倒序，每个源任务只取第一条）
        Map<Long, Long> srcTaskRelMap = new HashMap(16);
        for (DynamicObject obj : retorTaskList) {
            if (!srcTaskRelMap.containsKey(obj.getLong("srctask.id"))) {
                srcTaskRelMap.put(obj.getLong("srctask.id"), obj.getLong("retrotask.id"));
            }
        }
        QFilter qFilter = null;
        // 本期没有需要回算的计算任务
        if (srcTaskRelMap.size() == 0) {
            // The condition "1 != 1" never matches, so the query returns no records instead of
            // running with an empty IN list.
            qFilter = new QFilter("1", QCP.not_equals, 1);
        } else {
            // The filter uses the retro task ids (the map values), not the source task ids.
            qFilter = new QFilter("caltask.id", QCP.in, srcTaskRelMap.values());
        }
        // Only records of those tasks in state ALL_CALED pass.
        qFilter.and(new QFilter("calstatus", QCP.equals, CalStateEnum.ALL_CALED.getCode()));
        return qFilter;
    }

    /**
     * 获取回算配置数据，用于整理回算结果
     *
     * @param retroCfgId
     * @return List<Map < String, String>>
     */
    public static List<Map<String, String>> getRetroConfigData(final Long retroCfgId, IFormView view) {
        // A null or zero config id returns an empty list and leaves the page cache untouched.
        if (retroCfgId == null || retroCfgId == 0) {
            return new ArrayList<>(0);
        }
        SWCPageCache pageCache = new SWCPageCache(view);
        // Config id 42 gives the key "retroCfgData_42". The key holds only the config id, so a
        // cached list is reused whatever calRuleVId the page later carries.
        String cacheKey = String.format(Locale.ROOT, RETROCFG_DATA_KEY, retroCfgId.toString());
        String dataJson = pageCache.get(cacheKey, String.class);
        // A cached list is returned without any queries. Its maps hold only string values, as
        // written below.
        if (SWCStringUtils.isNotEmpty(dataJson)) {
            return (List<Map<String, String>>) SerializationUtils.fromJsonString(dataJson, List.class);
        }
        // 从计算规则中，拿到所有的计算项
        int amtPrecision = (int) view.getFormShowParameter().getCustomParam("amtPrecision");
        String calRuleVid = (String) view.getFormShowParameter().getCustomParam("calRuleVId");
        // Without a rule version no items can be selected, so an empty list is returned and
        // nothing is cached.
        if (SWCStringUtils.isEmpty(calRuleVid)) {
            return new ArrayList<>(0);
        }
        SWCDataServiceHelper ruleHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter ruleFilter = new QFilter("id", QCP.equals, Long.valueOf(calRuleVid));
        DynamicObjectCollection calRuleItemList = ruleHelper.queryOriginalCollection("id,calruleitementry.salaryitem.id", new QFilter[]{ruleFilter});
        Set<Long> itemIdSet = calRuleItemList.stream().map(obj -> obj.getLong("calruleitementry.salaryitem.id")).collect(Collectors.toSet());


        // 从回算配置中，获取目标项取值于原项的计算项
        SWCDataServiceHelper cfgHelper = new SWCDataServiceHelper("hsas_retrocfg");
        QFilter filter = new QFilter("id", QCP.equals, retroCfgId);
        // 只过滤出计算项涉及到的计算数据
        filter.and(new QFilter("itementry.targetitem.id", QCP.in, itemIdSet));
        String fields = "id,itementry.targetitem.id,itementry.targetitem.name,itementry.targetitem.datatype.id,"
                + "itementry.targetitem.dataprecision.id,"
                + "itementry.salaryitem.id,itementry.salaryitem.name";
        // Sorting by entry seq makes the output follow the config's entry order.
        DynamicObjectCollection retroCfgList = cfgHelper.queryOriginalCollection(fields, new QFilter[]{filter}, "itementry.seq asc");
        List<Map<String, String>> retroCfgDataList = new ArrayList<>(10);
        Map<String, String> tempMap = null;
        for (DynamicObject obj : retroCfgList) {
            tempMap = new HashMap<>(6);
            tempMap.put("targetItemId", String.valueOf(obj.getLong("itementry.targetitem.id")));
            tempMap.put("targetItemName", obj.getString("itementry.targetitem.name"));
            tempMap.put("srcItemId", String.valueOf(obj.getLong("itementry.salaryitem.id")));
            tempMap.put("srcItemName", obj.getString("itementry.salaryitem.name"));
            // Source item 10 with target item 20 gives "10_20". getRetroResultData and
            // getExistDiffValueDataMap match saved rows against this key.
            tempMap.put("groupKey", obj.getLong("itementry.salaryitem.id") + "_" + obj.getLong("itementry.targetitem.id"));
            long dataTypeId = obj.getLong("itementry.targetitem.datatype.id");
            // Amount targets use the page's amtPrecision. Other targets take their scale from the
            // item's precision id through ItemDataUtils.
            if (DataTypeEnum.AMOUNT.getDbId() == dataTypeId) {
                tempMap.put("scale", String.valueOf(amtPrecision));
            } else {
                tempMap.put("scale", String.valueOf(ItemDataUtils.getScal(obj.getLong("itementry.targetitem.dataprecision.id"))));
            }
            retroCfgDataList.add(tempMap);
        }
        // The list is stored as JSON so later calls for the same config id on this page skip the
        // queries.
        pageCache.put(cacheKey, SerializationUtils.toJsonString(retroCfgDataList));
        return retroCfgDataList;
    }

    /**
     * 获取当期业务数据与回算结果的差异值
     *
     * @param calPersonIdList
     * @param calTaskId
     * @param retroCfgDataList
     * @param calPersonFileRelMap
     * @return Map<Long, Map<String, Object>>
     */
    public static Map<Long, Map<String, Object>> getRetroResultData(final List<Long> calPersonIdList, final Long calTaskId, final List<Map<String, String>> retroCfgDataList, final Map<Long, Long> calPersonFileRelMap) {
        log.info("getRetroResultData start,curTaskId = {}",calTaskId);

        // Without config entries there are no items to compare, so the result is empty.
        if (SWCListUtils.isEmpty(retroCfgDataList)) {
            return new HashMap<>(0);
        }
        Set<String> groupKeySet = new HashSet<>(retroCfgDataList.size());
        Map<String, String> srtItemMap = new HashMap<>(retroCfgDataList.size());
        List<Long> srcItemIdList = new ArrayList<>(retroCfgDataList.size());
        Map<Long, Long> srcAndTargetItemRelMap = new HashMap<>(retroCfgDataList.size());
        // When one source item appears in several entries, srtItemMap and srcAndTargetItemRelMap
        // keep only the last target and name seen. groupKeySet and srcItemIdList keep every entry.
        for (Map<String, String> cfgMap : retroCfgDataList) {
            groupKeySet.add(cfgMap.get("groupKey"));
            srtItemMap.put(cfgMap.get("srcItemId"), cfgMap.get("srcItemName"));
            srcItemIdList.add(Long.valueOf(cfgMap.get("srcItemId")));
            srcAndTargetItemRelMap.put(Long.valueOf(cfgMap.get("srcItemId")), Long.valueOf(cfgMap.get("targetItemId")));
        }
        log.info("getCalResult start");

        // The result is keyed by person id and then by source item id, as the loop below reads it.
        // Only ITEMSL values of the configured source items are requested.
        Map<Long, Map<Long, Object>> retroTaskResultMap = new CalResultQueryHelper().getCalResult(calPersonIdList, SalaryItemTypeEnum.ITEMSL.getCode(), srcItemIdList);
        if (retroTaskResultMap == null || retroTaskResultMap.isEmpty()) {
            return new HashMap<>(0);
        }
        log.info("getCalResult end");

        Map<Long, String> retroReasonMap = getRetroReasonDataMap(calPersonFileRelMap, calTaskId);
        // Saved difference rows are restricted to this current task, these persons and these
        // source items.
        QFilter filter=new QFilter("curtask.id",QCP.equals,calTaskId);
        filter.and("retropersonid", QCP.in, calPersonIdList);
        filter.and("retroresultent.srcitem.id", QCP.in, srcItemIdList);
        String fields = "curtask.id,retropersonid,retroresultent.item.id,"
                + "retroresultent.srccalvalue,retroresultent.retrocalvalue,"
                + "retroresultent.diffvalue,retroresultent.srcitem.id";
        SWCDataServiceHelper helper =new SWCDataServiceHelper("hsas_retroresult");
        DynamicObjectCollection retroResultList= helper.queryOriginalCollection(fields,new QFilter[]{filter});
        // 已存在的回算差异结果，key=retropersonid，value= (key=srcitem.id,value=diffValueObj)
        Map<Long, Map<Long, DynamicObject>> allExistDiffValueMap = getExistDiffValueDataMap(retroResultList, groupKeySet);
        Map<Long,Map<String,Object>> resultMap = new HashMap<>(16);
        Map<String, Object> tempMap = null;
        String groupKey = null;
        Map<Long, DynamicObject> existDiffValueMap = null;
        DynamicObject diffValueObj = null;
        Long targetItemId = null;
        // Each person with fetched values gets one output map, keyed by person id.
        for (Entry<Long, Map<Long, Object>> calPersonEntry : retroTaskResultMap.entrySet()) {
            existDiffValueMap = allExistDiffValueMap.get(calPersonEntry.getKey());
            tempMap = resultMap.get(calPersonEntry.getKey());
            if (tempMap == null) {
                tempMap = new HashMap<>(16);
                resultMap.put(calPersonEntry.getKey(), tempMap);
            }
            // 回算薪资项目的目标项与源项
            for (Entry<Long, Object> itemEntry : calPersonEntry.getValue().entrySet()) {
                // Values of items with no configured target are skipped.
                targetItemId = srcAndTargetItemRelMap.get(itemEntry.getKey());
                if (targetItemId == null) {
                    continue;
                }
                groupKey = itemEntry.getKey() + "_" + targetItemId;
                // The "sl_" + source id entry carries the source item's name for display.
                tempMap.put("sl_" + itemEntry.getKey(), srtItemMap.get(String.valueOf(itemEntry.getKey())));
                // The reason is per person, so every item writes the same value. It stays null
                // when the person has no retro event.
                tempMap.put("retroreason", retroReasonMap.get(calPersonEntry.getKey()));
                diffValueObj = null;
                if (existDiffValueMap != null) {
                    diffValueObj = existDiffValueMap.get(itemEntry.getKey());
                }
                // Without a saved row, source and retro values both take the current value and the
                // difference is zero. For example, 500 gives 500, 500 and 0.
                if (diffValueObj == null) {
                    tempMap.put("srccalvalue_" + groupKey, itemEntry.getValue());
                    tempMap.put("retrocalvalue_" + groupKey, itemEntry.getValue());
                    tempMap.put("diffvalue_" + groupKey, BigDecimal.ZERO);
                } else {
                    tempMap.put("srccalvalue_" + groupKey, diffValueObj.getBigDecimal("retroresultent.srccalvalue"));
                    tempMap.put("retrocalvalue_" + groupKey, diffValueObj.getBigDecimal("retroresultent.retrocalvalue"));
                    tempMap.put("diffvalue_" + groupKey, diffValueObj.getBigDecimal("retroresultent.diffvalue"));
                }
            }
        }
        log.info("getRetroResultData end,curTaskId = {}",calTaskId);
        return resultMap;

    }

    /**
     * 获取已存在的回算结果
     *
     * @param retroResultList
     * @param groupKeySet
     * @return Map<Long, Map<Long, DynamicObject>>
     */
    private static Map<Long, Map<Long, DynamicObject>> getExistDiffValueDataMap(final DynamicObjectCollection retroResultList, final Set<String> groupKeySet) {
        if (retroResultList == null || retroResultList.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, Map<Long, DynamicObject>> existDiffValueMap = new HashMap<>(16);
        Map<Long, DynamicObject> tempMap = null;
        String groupKey = null;
        for (DynamicObject obj : retroResultList) {
            // Rows whose source/target pair is not in the current config are dropped.
            groupKey = obj.getLong("retroresultent.srcitem.id") + "_" + obj.getLong("retroresultent.item.id");
            if (!groupKeySet.contains(groupKey)) {
                continue;
            }
            tempMap = existDiffValueMap.get(obj.getLong("retropersonid"));
            if (tempMap == null) {
                tempMap = new HashMap<>(16);
                existDiffValueMap.put(obj.getLong("retropersonid"), tempMap);
            }
            // Only one row is kept per person and source item; a later row replaces an earlier
            // one.
            tempMap.put(obj.getLong("retroresultent.srcitem.id"), obj);
        }
        return existDiffValueMap;
    }

    /**
     * 获取回算原因
     *
     * @param calPersonFileRelMap ，key=personId,value=salaryFileId
     * @param curTaskId
     * @return Map<Long, String>
     */
    public static Map<Long, String> getRetroReasonDataMap(final Map<Long, Long> calPersonFileRelMap, final Long curTaskId) {
        log.info("getRetroReasonDataMap start,curTaskId = {}",curTaskId);

        // calPersonFileRelMap must not be null. An empty map returns at once with no query.
        if (calPersonFileRelMap.size() == 0) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper refHelper =new SWCDataServiceHelper("hsas_eventtaskref");
        final QFilter refFilter=new QFilter("curtask.id",QCP.equals,curTaskId);
        refFilter.and("salaryfile.id",QCP.in,calPersonFileRelMap.values());
        // query loads full objects so that the multi-valued mulretroevent collection is filled.
        DynamicObject[] taskEventRefObjs = refHelper.query("id,salaryfile.id,mulretroevent,mulretroevent.basedata",
                new QFilter[]{refFilter});
        if (taskEventRefObjs == null || taskEventRefObjs.length == 0) {
            return new HashMap<>(0);
        }
        Set<Long> eventIdSet =new HashSet(16);
        for (DynamicObject relObj : taskEventRefObjs) {
            DynamicObjectCollection mulRetroEventObjs = relObj.getDynamicObjectCollection("mulretroevent");
            for (DynamicObject obj : mulRetroEventObjs) {
                // Each multi-value entry's "fbasedataid.id" is a retro event id.
                eventIdSet.add(obj.getLong("fbasedataid.id"));
            }
        }
        SWCDataServiceHelper evtHelper = new SWCDataServiceHelper("hsas_retroevent");
        String fields = "salaryfile.id,retroreason.name,retroreason.id";
        QFilter filter1 = new QFilter("id", QCP.in,eventIdSet);
        DynamicObjectCollection eventList=evtHelper.queryOriginalCollection(fields,new QFilter[] {filter1});
        Map<Long,Set<String>> salaryFileRelMap = new HashMap<>(16);
        Set<String> tempSet = null;
        for (DynamicObject obj : eventList) {
            tempSet = salaryFileRelMap.get(obj.getLong("salaryfile.id"));
            if (tempSet == null) {
                tempSet = new HashSet<>(16);
                salaryFileRelMap.put(obj.getLong("salaryfile.id"), tempSet);
            }
            // A set per salary file drops repeated reason names.
            tempSet.add(obj.getString("retroreason.name"));

        }
        Map<Long, String> retroReasonMap = new HashMap<>(calPersonFileRelMap.size());
        // Persons are matched to reasons through their salary file, and persons whose file has no
        // event are left out. Reasons {"A","B"} join as "A,B", in the set's iteration order.
        for (Entry<Long, Long> entry : calPersonFileRelMap.entrySet()) {
            tempSet = salaryFileRelMap.get(entry.getValue());
            if (tempSet == null) {
                continue;
            }
            retroReasonMap.put(entry.getKey(), SWCListUtils.join(tempSet, ","));
        }
        log.info("getRetroReasonDataMap end,curTaskId = {}",curTaskId);
        return retroReasonMap;

    }

    /**
     * 是否启用回算（未处于灰度测试时即启用）
     *
     * @return boolean
     */
    public static boolean isEnableRetroCal() {
        return !SWCGrayFeatureListServiceHelper.isGrayBoxTesting(SWCGrayFeatureListServiceHelper.FEATURE_NUMBER_RETROCAL);
    }

}
