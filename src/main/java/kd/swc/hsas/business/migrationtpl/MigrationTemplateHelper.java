/*
 * Sorts salary-related items into four categories and queries the matching records from each item
 * entity. For each record it builds a parameter map, keyed either by unique code or by an
 * "itemType-id" string. analyzeItemDatas and analyzeMatchItem each split their input rows by
 * category, call the matching getItemParamMap overload once per entity, and merge the results. The
 * unique-code path also merges prior column settings through fillExistComment. Three fixed
 * preset-item lists are built once in the static block, indexed by item id, and handed out
 * unchanged by getPresetItemEnumList and getPresetItemEnum.
 */
package kd.swc.hsas.business.migrationtpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 迁移模板通用工具
 */
public class MigrationTemplateHelper {

    /**
     * getPresetItemEnumList returns these lists directly, so every caller shares the same
     * instances and any change made through one caller is seen by all later callers.
     */
    private static List<PresetItemEnum> commonAndAddPresetItemEnumList = new ArrayList<>(4);
    private static List<PresetItemEnum> hisDataPresetItemEnumList = new ArrayList<>(12);
    private static List<PresetItemEnum> hisDataForMulTimeItemEnumList = new ArrayList<>(13);

    /**
     * These maps are filled only in the static block, one entry per getItemId of the matching
     * list; if two enums in one list had the same id, the later one would win.
     */
    private static Map<Long, PresetItemEnum> commonAndAddPresetItemEnumMap = new HashMap<>(4);
    private static Map<Long, PresetItemEnum> hisDataPresetItemEnumMap = new HashMap<>(12);
    private static Map<Long, PresetItemEnum> hisDataForMulTimeItemEnumMap = new HashMap<>(13);

    static {
        // The order of these adds is the order callers see when they iterate the returned list.
        commonAndAddPresetItemEnumList.add(PresetItemEnum.CALTASK_COMMON_AND_ADD);
        commonAndAddPresetItemEnumList.add(PresetItemEnum.EMP_NUMBER_COMMON_AND_ADD);
        commonAndAddPresetItemEnumList.add(PresetItemEnum.NAME_COMMON_AND_ADD);
        commonAndAddPresetItemEnumList.add(PresetItemEnum.SALARYFILE_NUMBER_COMMON_AND_ADD);

        hisDataPresetItemEnumList.add(PresetItemEnum.CALTASK);
        hisDataPresetItemEnumList.add(PresetItemEnum.PAYROLLGROUP);
        hisDataPresetItemEnumList.add(PresetItemEnum.PAYROLLSCENE);
        hisDataPresetItemEnumList.add(PresetItemEnum.CALPERIOD_TYPE);
        hisDataPresetItemEnumList.add(PresetItemEnum.CALPERIOD);
        hisDataPresetItemEnumList.add(PresetItemEnum.PAYTIME);
        hisDataPresetItemEnumList.add(PresetItemEnum.EMP_NUMBER);
        hisDataPresetItemEnumList.add(PresetItemEnum.NAME);
        hisDataPresetItemEnumList.add(PresetItemEnum.SALARYFILE_NUMBER);
        hisDataPresetItemEnumList.add(PresetItemEnum.ADMINORG);
        hisDataPresetItemEnumList.add(PresetItemEnum.EMPGROUP);
        hisDataPresetItemEnumList.add(PresetItemEnum.WORKSTARTDATE);

        // The multi-time list starts with the same five entries as the history list, then switches
        // to the MULTIME variants and adds CALCOUNT_MULTIME, giving 13 entries against 12.
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.CALTASK);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.PAYROLLGROUP);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.PAYROLLSCENE);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.CALPERIOD_TYPE);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.CALPERIOD);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.CALCOUNT_MULTIME);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.PAYTIME_MULTIME);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.EMP_NUMBER_MULTIME);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.NAME_MULTIME);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.SALARYFILE_NUMBER_MULTIME);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.ADMINORG_MULTIME);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.EMPGROUP_MULTIME);
        hisDataForMulTimeItemEnumList.add(PresetItemEnum.WORKSTARTDATE_MULTIME);

        // The lists must be complete before these loops run, because each map is built by walking
        // its list.
        for (PresetItemEnum presetItemEnum : commonAndAddPresetItemEnumList) {
            commonAndAddPresetItemEnumMap.put(presetItemEnum.getItemId(), presetItemEnum);
        }
        for (PresetItemEnum presetItemEnum : hisDataPresetItemEnumList) {
            hisDataPresetItemEnumMap.put(presetItemEnum.getItemId(), presetItemEnum);
        }
        for (PresetItemEnum presetItemEnum : hisDataForMulTimeItemEnumList) {
            hisDataForMulTimeItemEnumMap.put(presetItemEnum.getItemId(), presetItemEnum);
        }
    }

    /**
     * Rows whose itemcategory is not SL, SP, BS, ATTBS or FT are dropped without notice. Each
     * group is queried against its own entity with type code "1" to "4" and no org filter, because
     * orgId is null. The merged result is keyed by unique code, so if one code came back from two
     * entities, the later putAll wins, with fetch items last.
     */
    public static Map<String, Map<String, Object>> analyzeItemDatas(DynamicObjectCollection itemDatas,
            Map<Long, Map<String, Object>> existItemDataMap) {
        List<String> sLUnicodeList = new ArrayList<>(itemDatas.size());
        List<String> sPUnicodeList = new ArrayList<>(itemDatas.size());
        List<String> bSUnicodeList = new ArrayList<>(itemDatas.size());
        List<String> fTUnicodeList = new ArrayList<>(itemDatas.size());
        for (DynamicObject itemData : itemDatas) {
            String itemCategory = itemData.getString("itemcategory");
            String uniCode = itemData.getString("itemunicodeid");
            if (SWCStringUtils.equals("SL", itemCategory)) {
                sLUnicodeList.add(uniCode);
            } else if (SWCStringUtils.equals("SP", itemCategory)) {
                sPUnicodeList.add(uniCode);
            } else if (SWCStringUtils.equals("BS", itemCategory)
                    || SWCStringUtils.equals("ATTBS", itemCategory)) {
                bSUnicodeList.add(uniCode);
            } else if (SWCStringUtils.equals("FT", itemCategory)) {
                fTUnicodeList.add(uniCode);
            }
        }
        Map<String, Map<String, Object>> itemParamMap = new HashMap<>(itemDatas.size());
        itemParamMap.putAll(getItemParamMap("uniquecode", sLUnicodeList, "1",
                "hsbs_salaryitem", existItemDataMap, null));
        itemParamMap.putAll(getItemParamMap("uniquecode", sPUnicodeList, "2",
                "hsbs_supportitem", existItemDataMap, null));
        itemParamMap.putAll(getItemParamMap("uniquecode", bSUnicodeList, "3",
                "hsbs_bizitem", existItemDataMap, null));
        itemParamMap.putAll(getItemParamMap("uniquecode", fTUnicodeList, "4",
                "hsbs_fetchitem", existItemDataMap, null));
        return itemParamMap;
    }

    /**
     * An empty or null keyList returns an empty map without running a query. Otherwise each
     * returned record becomes one entry keyed by its value of the key field. For example, key
     * "uniquecode" and a record with code "X" give "X" mapped to id, dataTypeId, itemType,
     * itemname, entityName, and possibly matchcolumn and comment.
     */
    public static Map<String, Map<String, Object>> getItemParamMap(String key, List<String> keyList, String itemType,
            String entityName, Map<Long, Map<String, Object>> existItemDataMap, Long orgId) {

        if (CollectionUtils.isEmpty(keyList)) {
            return new HashMap<>(0);
        }
        // A null map is replaced by an empty one so that the lookup below simply yields null,
        // which fillExistComment treats as no prior settings.
        if (existItemDataMap == null) {
            existItemDataMap = new HashMap<>(0);
        }
        Map<String, Map<String, Object>> itemParamMap = new HashMap<>(keyList.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        String fields = "id,number,uniquecode,datatype.id,name";
        // outputcurrency.name is fetched only for salary items, the only entity whose currency
        // fillExistComment reads.
        if (SWCStringUtils.equals("hsbs_salaryitem", entityName)) {
            fields += ",outputcurrency.name";
        }
        QFilter filter = new QFilter(key, "in", keyList);
        // Fetch items are filtered neither on status nor on classification; every other entity
        // must have status "C".
        if (!SWCStringUtils.equals(entityName, "hsbs_fetchitem")) {
            filter.and(new QFilter("status", "=", "C"));
            if (SWCStringUtils.equals(entityName, "hsbs_bizitem")) {
                fields += ",classification";
            }
        }
        filter.and(new QFilter("enable", "=", "1"));
        // The use-org permission filter is added only when an org is given; analyzeItemDatas
        // always passes null.
        if (orgId != null) {
            QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgId);
            filter.and(useOrgFilter);
        }
        DynamicObjectCollection items = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        for (DynamicObject item : items) {
            Long itemId = item.getLong("id");
            Long dataTypeId = item.getLong("datatype.id");
            Map<String, Object> itemParm = new HashMap<>(6);
            // Prior settings are looked up by record id, while the result is keyed by the key
            // field, so callers must key existItemDataMap by id.
            Map<String, Object> existItemData = existItemDataMap.get(itemId);
            itemParm.put("id", itemId);
            itemParm.put("dataTypeId", dataTypeId);
            itemParm.put("itemType", itemType);
            itemParm.put("itemname", item.getString("name"));

            // A business item with classification "1" is reported under hsbs_attbizitem instead of
            // the entity that was queried.
            if (SWCStringUtils.equals(entityName, "hsbs_bizitem")
                    && "1".equals(item.getString("classification"))) {
                itemParm.put("entityName", "hsbs_attbizitem");
            } else {
                itemParm.put("entityName", entityName);
            }
            fillExistComment(entityName, item, existItemData, itemParm);
            // If two records share the same key value, the later one overwrites the earlier one.
            itemParamMap.put(item.getString(key), itemParm);
        }
        return itemParamMap;
    }

    /**
     * With no prior data, a salary item that has a currency gets a localized currency comment.
     * With prior data, the stored comment is kept, and for salary items an empty one falls back to
     * the currency comment. The "comment" key is left out whenever the result is empty.
     */
    private static void fillExistComment(String entityName, DynamicObject item, Map<String, Object> existItemData,
            Map<String, Object> itemParamMap) {
        if (existItemData == null || existItemData.size() <= 0) {
            if (SWCStringUtils.equals("hsbs_salaryitem", entityName)) {
                String itemCurrency = item.getString("outputcurrency.name");
                if (SWCStringUtils.isNotEmpty(itemCurrency)) {
                    String existComment = ResManager.loadKDString("币种：{0}", "MigrationTemplateHelper_0",
                            "swc-hsas-business", itemCurrency);
                    itemParamMap.put("comment", existComment);
                }
            }
        } else {
            String existComment = (String) existItemData.get("comment");
            if (SWCStringUtils.isEmpty(existComment)
                    && SWCStringUtils.equals("hsbs_salaryitem", entityName)) {
                String itemCurrency = item.getString("outputcurrency.name");
                if (SWCStringUtils.isNotEmpty(itemCurrency)) {
                    existComment = ResManager.loadKDString("币种：{0}", "MigrationTemplateHelper_0",
                            "swc-hsas-business", itemCurrency);
                }
            }
            // matchcolumn is copied whenever prior data exists, even if that data has no such
            // entry, in which case a null value is stored.
            itemParamMap.put("matchcolumn", existItemData.get("matchcolumn"));
            if (SWCStringUtils.isNotEmpty(existComment)) {
                itemParamMap.put("comment", existComment);
            }
        }
    }

    /**
     * Entries are grouped by itemtype "1" to "4", and other values are ignored. Each group is
     * resolved by id with filterUnSelectedData false, so disabled or non-"C" items are still
     * found. Keys such as "3-1001" include the type, so ids from different entities cannot
     * collide.
     */
    public static Map<String, Map<String, Object>> analyzeMatchItem(DynamicObjectCollection entryDatas) {
        if (CollectionUtils.isEmpty(entryDatas)) {
            return new HashMap<>(0);
        }
        List<Long> SLItemIdList = new ArrayList<>(entryDatas.size());
        List<Long> SPItemIdList = new ArrayList<>(entryDatas.size());
        List<Long> BSItemIdList = new ArrayList<>(entryDatas.size());
        List<Long> FTItemIdList = new ArrayList<>(entryDatas.size());
        for (DynamicObject entry : entryDatas) {
            String itemType = entry.getString("itemtype");
            Long itemId = entry.getLong("itemid");
            if (SWCStringUtils.equals("1", itemType)) {
                SLItemIdList.add(itemId);
            } else if (SWCStringUtils.equals("2", itemType)) {
                SPItemIdList.add(itemId);
            } else if (SWCStringUtils.equals("3", itemType)) {
                BSItemIdList.add(itemId);
            } else if (SWCStringUtils.equals("4", itemType)) {
                FTItemIdList.add(itemId);
            }
        }
        Map<String, Map<String, Object>> itemParamMap = new HashMap<>(entryDatas.size());
        itemParamMap
                .putAll(getItemParamMap(SLItemIdList, "1", "hsbs_salaryitem", null, false));
        itemParamMap
                .putAll(getItemParamMap(SPItemIdList, "2", "hsbs_supportitem", null, false));
        itemParamMap.putAll(getItemParamMap(BSItemIdList, "3", "hsbs_bizitem", null, false));
        itemParamMap.putAll(getItemParamMap(FTItemIdList, "4", "hsbs_fetchitem", null, false));

        return itemParamMap;
    }

    /**
     * Defaults filterUnSelectedData to true, which applies the status, enable and org filters.
     */
    public static Map<String, Map<String, Object>> getItemParamMap(List<Long> itemIdList, String itemType,
            String entityName, Long orgId) {
        return getItemParamMap(itemIdList, itemType, entityName, orgId, true);
    }

    /**
     * An empty or null id list returns an empty map without a query. When filterUnSelectedData is
     * false, only the id filter applies and orgId is ignored.
     */
    public static Map<String, Map<String, Object>> getItemParamMap(List<Long> itemIdList, String itemType,
            String entityName, Long orgId, boolean filterUnSelectedData) {

        if (CollectionUtils.isEmpty(itemIdList)) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
        QFilter filter = new QFilter("id", "in", itemIdList);
        String fields = "id,number,name,uniquecode";
        if (!SWCStringUtils.equals(entityName, "hsbs_fetchitem")) {
            if (filterUnSelectedData) {
                filter.and(new QFilter("status", "=", "C"));
            }
            // Every entity except fetch items has its use-org id queried, and the loop below reads
            // it only for those same entities.
            fields += ",useorg.id";
            if (SWCStringUtils.equals(entityName, "hsbs_bizitem")) {
                fields += ",classification";
            }
        }
        if (filterUnSelectedData) {
            filter.and(new QFilter("enable", "=", "1"));
            if (orgId != null) {
                QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgId);
                filter.and(useOrgFilter);
            }
        }
        DynamicObjectCollection items = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        // Keys join itemType and id with a hyphen; itemType "1" and id 42 give "1-42".
        Map<String, Map<String, Object>> itemParamMap = new HashMap<>(items.size());
        for (DynamicObject item : items) {
            Map<String, Object> itemParm = new HashMap<>(4);
            itemParm.put("itemnumber", item.getString("number"));
            itemParm.put("itemname", item.getString("name"));
            itemParm.put("uniquecode", item.getString("uniquecode"));
            if (!SWCStringUtils.equals(entityName, "hsbs_fetchitem")) {
                // Fetch-item entries never get an "org" key, because useorg.id is not queried for
                // them.
                itemParm.put("org", item.getLong("useorg.id"));
            }
            if (SWCStringUtils.equals(entityName, "hsbs_bizitem")
                    && "1".equals(item.getString("classification"))) {
                itemParm.put("entityName", "hsbs_attbizitem");
            } else {
                itemParm.put("entityName", entityName);
            }
            itemParamMap.put(itemType + '-' + item.getLong("id"), itemParm);
        }
        return itemParamMap;
    }

    /**
     * Lookup order is common-and-add, then history, then multi-time. Shared entries such as
     * CALTASK therefore resolve through the history map. An unknown id returns null.
     */
    public static PresetItemEnum getPresetItemEnum(Long itemId) {
        PresetItemEnum presetItemEnum = commonAndAddPresetItemEnumMap.get(itemId);
        if (presetItemEnum == null) {
            presetItemEnum = hisDataPresetItemEnumMap.get(itemId);
        }
        if (presetItemEnum == null) {
            presetItemEnum = hisDataForMulTimeItemEnumMap.get(itemId);
        }
        return presetItemEnum;
    }

    /**
     * Same as passing isMulTimeOnePeriod false, so task type "1" yields the 12-entry history list.
     */
    public static List<PresetItemEnum> getPresetItemEnumList(String writeTaskType) {
        return getPresetItemEnumList(writeTaskType, false);
    }

    /**
     * Task type "0" returns the common-and-add list whatever the flag is. Task type "1" returns
     * the multi-time list when the flag is set and the history list otherwise. Any other value,
     * including null, returns null, so callers must check the result.
     */
    public static List<PresetItemEnum> getPresetItemEnumList(String writeTaskType, boolean isMulTimeOnePeriod) {
        if (SWCStringUtils.equals(writeTaskType, "0")) {
            return commonAndAddPresetItemEnumList;
        } else if (SWCStringUtils.equals(writeTaskType, "1")) {
            if (isMulTimeOnePeriod) {
                return hisDataForMulTimeItemEnumList;
            } else {
                return hisDataPresetItemEnumList;
            }
        } else {
            return null;
        }
    }
}
