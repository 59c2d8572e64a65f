/*
 * Builds, caches and searches the catalogue of names that a salary formula editor can reference.
 * The catalogue covers functions, salary items, fetch items, custom and basic business items with
 * their properties, support items, data grade results and accumulators, each read from its own
 * entity with status, enable, country and organisation filters. dealItemAndFuncData is the single
 * builder. It fills a category-keyed dataMap (category key → item name → attribute map) and,
 * alongside it, a uniqueCode→name map and a data grade uniqueCode→(result id→result name) map.
 * getAllItemAndFuncData caches the build per page and getAllItemDataForSubmit per application
 * cache key, and the lookup and editor-hint methods read that dataMap. The instance methods work
 * the other way: they turn a stored expression that names items by unique code into one that shows
 * their current names, reusing relation maps per country, organisation and calculation block and
 * querying only the codes those maps lack.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.support.util.ObjectUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.entity.ItemTreeNode;
import kd.sdk.swc.hsas.common.events.formula.BeforeBuildItemTreeEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.formula.IFormulaItemTreeExtPlugin;
import kd.swc.hsas.business.formula.FormulaItemTreeExtPlugin;
import kd.swc.hsas.common.enums.AttBizItemtypeEnum;
import kd.swc.hsas.common.formula.enums.FormulaKeyEnum;
import kd.swc.hsas.common.formula.enums.OperatorEnum;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.ProrationConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Holds static builders and lookups next to instance methods for expression translation. The
 * instance methods use no fields, so any instance gives the same result. Every static call that
 * misses its cache rebuilds all categories, which costs several queries.
 */
public class FormulaDataServiceHelper {

    public static final String       ATTBIZITEM = "1";

    /**
     * Shared logger, written only when replaceFormula catches a failure for one formula.
     */
    private static Log             logger = LogFactory.getLog(FormulaDataServiceHelper.class);

    /**
     * Despite its name, itemName is a category key of dataMap such as "funcKey" or "dmkey", and
     * the result is that category's attribute maps in map order. A null view returns an empty list
     * without touching any cache, and an unknown category key also ends as an empty list through
     * mapToList.
     */
    public static List<Map<String, Object>> getFuncData(IFormView view, String itemName, DynamicObject formulaObj) {
        if (view == null) {
            return new ArrayList<>();
        }
        // May trigger the full build on the first call for this page and usetype; later calls read
        // the page cache.
        Map<String, Map<String, Map<String, Object>>> dataMap = getAllItemAndFuncData(view, formulaObj);
        return mapToList(dataMap.get(itemName));
    }

    /**
     * Reads the page cache first and builds only when the entry is missing or empty, so an empty
     * catalogue is rebuilt on every call. The key is "allItemAndFuncData" plus the formula's
     * usetype, or the bare prefix when formulaObj is null. Country, organisation and calculation
     * block are not part of the key, so a later call on the same page with another formula of the
     * same usetype gets the first build.
     */
    public static Map<String, Map<String, Map<String, Object>>> getAllItemAndFuncData(IFormView view, DynamicObject formulaObj) {
        SWCPageCache pageCache = new SWCPageCache(view);
        String cacheKey = "allItemAndFuncData";
        if (formulaObj != null) {
            cacheKey = cacheKey + formulaObj.getString("usetype");
        }

        // The cached value comes back as a raw Map and is cast unchecked; its inner shape is
        // whatever dealItemAndFuncData stored under this key.
        Map<String, Map<String, Map<String, Object>>> dataMap = (Map<String, Map<String, Map<String, Object>>>) pageCache
            .get(cacheKey, Map.class);
        if (null != dataMap && dataMap.size() > 0) {
            return dataMap;
        }
        dataMap = new HashMap<>(16);
        Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
        Map<String, Map<String, String>> dmResultRelMap = new HashMap<>(16);

        // The two relation maps are filled only during a build; on a cache hit above they are not
        // refreshed.
        dealItemAndFuncData(formulaObj, dataMap, uniqueCodeRelMap, dmResultRelMap);
        // The relation maps are stored under fixed keys right after this, so they reflect
        // whichever usetype was built last on the page, while dataMap itself is kept per usetype.
        pageCache.put(cacheKey, dataMap);

        // 缓存uniqueCode和名称的关系
        pageCache.put("uniqueCodeRelMap", uniqueCodeRelMap);
        // 缓存数据档次uniqueCode和结果项关系
        pageCache.put("dmResultRelMap", dmResultRelMap);

        return dataMap;
    }

    /**
     * Runs the same build as the page-level method but caches it in the application cache named by
     * appKey, under the caller's subKey. The caller therefore decides how widely one build is
     * shared. The relation maps filled by the build are dropped here.
     */
    public static Map<String, Map<String, Map<String, Object>>> getAllItemDataForSubmit(DynamicObject formulaObj, String appKey,
                                                                                        String subKey) {
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        // 从应用缓存获取变量及函数数据
        Map<String, Map<String, Map<String, Object>>> dataMap = appCache.get(subKey, Map.class);
        if (dataMap != null && dataMap.size() > 0) {
            return dataMap;
        }
        dataMap = new HashMap<>(16);

        Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
        Map<String, Map<String, String>> dmResultRelMap = new HashMap<>(16);

        dealItemAndFuncData(formulaObj, dataMap, uniqueCodeRelMap, dmResultRelMap);

        // Only dataMap is stored. An empty build is stored too, but the size check above treats it
        // as a miss on the next call.
        appCache.put(subKey, dataMap);
        return dataMap;
    }

    /**
     * 获取变量、函数及取数配置数据
     * 
     * @param formulaObj
     * @param dataMap
     * @param uniqueCodeRelMap
     * @param dmResultRelMap
     */
    private static void dealItemAndFuncData(DynamicObject formulaObj,
                                            Map<String, Map<String, Map<String, Object>>> dataMap,
                                            Map<String, String> uniqueCodeRelMap,
                                            Map<String, Map<String, String>> dmResultRelMap) {
        // Every output map is changed in place, so callers pass fresh maps. With a null formulaObj
        // no country, organisation or calculation block filter applies and the non-proration path
        // runs, so the catalogue then covers every enabled item of each category.
        boolean isProrationFormula = false;

        QFilter countryQFilter = null;
        // 过滤算薪块
        QFilter calBlockQFilter = null;
        DynamicObject salaryItemObj = null;
        // Stays 0 when the formula has no creating organisation. Each query below adds its
        // use-permission filter only for a positive id.
        long orgID = 0L;
        if (null != formulaObj) {
            long countryId = formulaObj.getLong("country.id");
            String areatype = formulaObj.getString("areatype");
            // The country/area restriction may be null, and every query checks for that before
            // combining it.
            countryQFilter = AreaHelper.addAreaFilter(countryId, areatype);

            salaryItemObj = formulaObj.getDynamicObject("salaryitem");
            DynamicObject orgDyObj = formulaObj.getDynamicObject("createorg");
            if (orgDyObj != null) {
                // The primary key is cast to Long, so the organisation's key must be a Long value.
                orgID = (Long) orgDyObj.getPkValue();
            }
            if (null != salaryItemObj) {
                String calBlock = salaryItemObj.getString("calblock");
                // Only a calculation block of "0" yields a filter. Any other value, or a salary
                // item without one, leaves salary items unrestricted by block.
                calBlockQFilter = getCalBlockFilter(calBlock);
            }

            // A usetype of "1" sets the proration flag. That flag empties the salary item, support
            // item and accumulator categories and keeps the proration function type in the
            // function list.
            if (SWCStringUtils.equals(formulaObj.getString("usetype"), "1")) {
                isProrationFormula = true;
            }
        }

        // Collects the property maps of every custom business item while getBSItemList runs, so
        // they can be flattened into their own category below. All queries share uniqueCodeRelMap,
        // and they run in the order functions, salary items, fetch items, business items with
        // properties, basic items, support items, data grades, accumulators. A unique code seen
        // twice keeps the name from the later query.
        List<Map<String, Object>> bizItemPropList = new ArrayList<>(10);
        // 函数
        Map<String, Map<String, Object>> funcMap = getFuncList(isProrationFormula, uniqueCodeRelMap);
        // 薪酬项目
        Map<String, Map<String, Object>> salaryItemMap = getSalaryItemList(orgID, isProrationFormula, countryQFilter,
                calBlockQFilter, uniqueCodeRelMap);
        // 取数项目
        Map<String, Map<String, Object>> ftItemMap = getFTItemList(countryQFilter, uniqueCodeRelMap);
        // 业务项目（自定义）
        Map<String, Map<String, Object>> bsItemMap = getBSItemList(orgID, countryQFilter, bizItemPropList, uniqueCodeRelMap);
        // 业务项目（基础项目）
        Map<String, Map<String, Object>> bsAttItemMap = getAttBSItemList(orgID, countryQFilter, uniqueCodeRelMap);
        // 档案项目
        Map<String, Map<String, Object>> spItemMap = getSPItemList(orgID, isProrationFormula, countryQFilter, uniqueCodeRelMap);
        // 数据档次
        Map<String, Map<String, Object>> dmItemMap = getDMItemList(orgID, countryQFilter, uniqueCodeRelMap,
                dmResultRelMap);

        // 累计器
        Map<String, Map<String, Object>> accMap = getAccDataMap(isProrationFormula, countryQFilter, uniqueCodeRelMap, orgID);

        // 业务项目属性特殊处理，业务项目属性需要依赖对应的业务项目显示，key由“业务项目_业务项目属性名称”组成，避免其他变量出现重名时，导致项目属性数据覆盖
        Map<String, Map<String, Object>> bsItemPropMap = bizItemPropList.stream()
                .collect(Collectors.toMap(obj -> obj.get("bizItemName") + "_@_" + obj.get("name"),
                        obj -> obj, (k1, k2) -> k2));

        // These category keys are the ones getEditorKey, findFuncById and findDataGradeById read.
        // bspropitemkey holds properties keyed as businessItemName + "_@_" + propertyName; for
        // example, item "Leave" with property "Days" becomes "Leave_@_Days". When two properties
        // produce the same key, the one later in query order is kept.
        dataMap.put("funcKey", funcMap);
        dataMap.put("salaryitemkey", salaryItemMap);
        dataMap.put("ftitemkey", ftItemMap);
        dataMap.put("bsitemkey", bsItemMap);
        dataMap.put("bsattitemkey", bsAttItemMap);
        dataMap.put("spitemkey", spItemMap);
        dataMap.put("dmkey", dmItemMap);
        dataMap.put("ackey", accMap);
        dataMap.put("bspropitemkey", bsItemPropMap);
    }

    /**
     * Returns accumulators keyed by name in number order, each holding id, name, number, data type
     * show type and unique code. Proration formulas get an empty map before any query. Because the
     * key is the name, two accumulators sharing a name keep only the later one, while both unique
     * codes still map to that name.
     */
    private static Map<String, Map<String, Object>> getAccDataMap(boolean isProrationFormula, QFilter countryQFilter,
            Map<String, String> uniqueCodeRelMap, long orgId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_accumulator");
        Map<String, Map<String, Object>> accMap = new LinkedHashMap<>(16);
        // 按次计薪公式不需要查询累计器
        if (isProrationFormula) {
            return accMap;
        }
        // 构建查询Filter，构建包含状态、启禁用、基础国家期间的Filter，同时需要过滤没有使用权限的累计器
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        // A null filter from the permission service adds no condition, and neither does a
        // non-positive organisation id.
        if (orgId > 0L) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_accumulator", orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        String fields = "id,number,name,datatype.showtype,uniquecode";
        DynamicObjectCollection accDataList = helper.queryOriginalCollection(fields, new QFilter[] {
            filter}, "number asc");

        Map<String, Object> tempMap = null;
        for (DynamicObject acc : accDataList) {
            tempMap = new HashMap<>(5);
            tempMap.put("id", acc.getLong("id"));
            tempMap.put("name", acc.getString("name"));
            tempMap.put("number", acc.getString("number"));
            tempMap.put("datatype", acc.getString("datatype.showtype"));
            tempMap.put("uniquecode", acc.getString("uniquecode"));
            accMap.put(acc.getString("name"), tempMap);
            uniqueCodeRelMap.put(acc.getString("uniquecode"), acc.getString("name"));
        }

        return accMap;
    }

    /**
     * Returns an equality filter only for the string "0". Null or any other value returns null,
     * which callers read as no calculation block restriction.
     */
    private static QFilter getCalBlockFilter(String calBlock) {
        if(SWCStringUtils.equals("0", calBlock)){
            return new QFilter("calblock", "=", calBlock);
        }
        return null;
    }

    /**
     * 查询函数数据
     * 
     * @param uniqueCodeRelMap
     *            函数uniqueCode和函数名称map缓存
     */
    private static Map<String, Map<String, Object>> getFuncList(boolean isProrationFormula,
            Map<String, String> uniqueCodeRelMap) {
        // Returns functions keyed by name, sorted by function type index, type number, own index
        // and number, each with its parameter rows under "entryentity". The filter array has two
        // slots for proration formulas and three otherwise. Slot 2 excludes the proration function
        // type, and slots 0 and 1 are filled afterwards so both layouts share them.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_funcdefine");
        QFilter[] filters = null;
        // 非按次计薪公式需排除按次计薪函数类型
        if (isProrationFormula) {
            filters = new QFilter[2];
        } else {
            filters = new QFilter[3];
            filters[2] = new QFilter("functype.id", "!=", ProrationConstants.PRORATION_FUNC_TYPE_ID);
        }
        filters[0] = new QFilter("enable", "=", "1");
        filters[1] = new QFilter("status", "=", "C");
        String queryField = "id,name,number,uniquecode,define,functype.number,functype.name,funcdatatype,entryentity.paramdatatype,entryentity.paramname,entryentity.paramdesc,description,example";
        DynamicObject[] result = helper.query(queryField, filters,
                "functype.index asc,functype.number asc,index asc,number asc");

        // The LinkedHashMap keeps the query's sort order, which the editor list shows.
        Map<String, Map<String, Object>> funcMap = new LinkedHashMap<>(result.length);
        Map<String, Object> tempMap = null;
        for (DynamicObject func : result) {
            tempMap = new HashMap<>(12);
            tempMap.put("name", func.getString("name"));
            tempMap.put("number", func.getString("number"));
            tempMap.put("id", func.getLong("id"));
            tempMap.put("uniquecode", func.getString("uniquecode"));
            tempMap.put("functypeNumber", func.getString("functype.number"));
            tempMap.put("functypeName", func.getString("functype.name"));
            tempMap.put("funcdatatype", func.getString("funcdatatype"));
            tempMap.put("description", func.getString("description"));
            tempMap.put("define", func.getString("define"));
            tempMap.put("example", func.getString("example"));
            // Always a list, never null, so readers of "entryentity" need no null check.
            tempMap.put("entryentity", getParameters(func.getDynamicObjectCollection("entryentity")));
            funcMap.put(func.getString("name"), tempMap);
            // Functions are the first category written to the relation map, so any later category
            // with the same unique code overrides the function's name.
            uniqueCodeRelMap.put(func.getString("uniquecode"), func.getString("name"));
        }
        return funcMap;
    }

    /**
     * Copies each parameter row's data type, name and description into a new map, in collection
     * order. A null or empty collection gives an empty list, so a function without parameters
     * still carries an empty "entryentity".
     */
    private static List<Map<String, String>> getParameters(DynamicObjectCollection entryList) {
        List<Map<String, String>> result = new ArrayList<>(10);
        if (entryList == null || entryList.size() == 0) {
            return result;
        }

        Map<String, String> tempMap = null;
        for (DynamicObject entry : entryList) {
            tempMap = new HashMap<>(3);
            tempMap.put("paramdatatype", entry.getString("paramdatatype"));
            tempMap.put("paramname", entry.getString("paramname"));
            tempMap.put("paramdesc", entry.getString("paramdesc"));
            result.add(tempMap);
        }
        return result;
    }

    /**
     * 查询薪酬项目数据
     * 
     * @param orgId
     *            组织
     * @param isProrationFormula
     *            是否功时按次计价的公式
     * @param countryQFilter
     *            国家/地区
     * @param calBlockQFilter
     *            算薪块
     * @param uniqueCodeRelMap
     *            薪酬项目uniqueCode和薪酬项目名称map缓存
     * @return
     */
    private static Map<String, Map<String, Object>> getSalaryItemList(Long orgId, boolean isProrationFormula,
            QFilter countryQFilter, QFilter calBlockQFilter, Map<String, String> uniqueCodeRelMap) {
        // Proration formulas return an empty map before any query. Otherwise the restrictions are
        // collected in a list so only non-null ones reach the query, and the status-and-enable
        // filter is always added last.
        Map<String, Map<String, Object>> salaryItemMap = new LinkedHashMap<>(16);
        // 按次计薪公式不需要查询薪酬项目数据
        if (isProrationFormula) {
            return salaryItemMap;
        }
        List<QFilter> qFilters = new ArrayList<>();
        if (orgId > 0L) {

            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter(
                "hsbs_salaryitem", orgId);
            if (null != useOrgQFilter) {
                qFilters.add(useOrgQFilter);
            }
        }
        if (null != countryQFilter) {
            qFilters.add(countryQFilter);
        }
        if (null != calBlockQFilter) {
            qFilters.add(calBlockQFilter);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");

        String queryField = "id,number,name,salaryitemtype.number,salaryitemtype.name,uniquecode,datatype.showtype,salaryitemtype.index";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        qFilters.add(filter);

        QFilter[] newFilters = new QFilter[qFilters.size()];
        newFilters = qFilters.toArray(newFilters);
        // Items are grouped by salary item type index and number, then by their own index and
        // number, which is the order the tree shows.
        String orderBy = "salaryitemtype.index asc,salaryitemtype.number asc,index asc,number asc";
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, newFilters, orderBy);

        Map<String, Object> tempMap = null;

        // 转换为树结构数据给插件服务，方便插件服务根据页面或服务端要求重新组装数据
        List<ItemTreeNode> itemTreeNodeList = new ArrayList<>(result.size());
        ItemTreeNode treeNode = null;
        // Each row feeds both the name-keyed map and a tree node whose parent is the salary item
        // type. The extension point may regroup these nodes, and the map's type fields are then
        // rewritten from them.
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(6);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("salaryitemtype_number", item.getString("salaryitemtype.number"));
            tempMap.put("salaryitemtype_name", item.getString("salaryitemtype.name"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            tempMap.put("showtype", item.getString("datatype.showtype"));

            // Keyed by name, so two items with the same name leave only the later one in the map,
            // though both unique codes map to that name.
            salaryItemMap.put(item.getString("name"), tempMap);
            uniqueCodeRelMap.put(item.getString("uniquecode"), item.getString("name"));

            treeNode = new ItemTreeNode(item.getLong("id"), item.getString("name"), item.getString("number"));
            treeNode.setParentName(item.getString("salaryitemtype.name"));
            treeNode.setParentNumber(item.getString("salaryitemtype.number"));
            itemTreeNodeList.add(treeNode);
        }
        // 薪酬项目下拉框树节点重新构建点
        invokeResetSalaryItemParentNode(itemTreeNodeList, salaryItemMap);

        return salaryItemMap;
    }

    /**
     * 重新构建薪酬项目的父节点
     *
     * @param itemTreeNodeList
     *            薪酬项目构建的树结构数据
     * @param salaryItemMap
     *            薪酬项目数据map，key为薪酬项目名称
     */
    private static void invokeResetSalaryItemParentNode(List<ItemTreeNode> itemTreeNodeList,
                                                        Map<String,Map<String, Object>> salaryItemMap) {
        // Wraps the nodes in a BeforeBuildItemTreeEvent and hands resetSalaryItemParentNode to the
        // HR plugin proxy for that extension point, with FormulaItemTreeExtPlugin as the default.
        // It then copies each node's parent name and number into the salary item entry of the same
        // name. For example, node "Base pay" moved under parent "Fixed"/"F01" leaves entry "Base
        // pay" with salaryitemtype_name "Fixed" and salaryitemtype_number "F01". Nodes whose name
        // matches no entry are ignored.
        BeforeBuildItemTreeEvent event = new BeforeBuildItemTreeEvent(itemTreeNodeList);
        IFormulaItemTreeExtPlugin formulaItemTreeExtPlugin = new FormulaItemTreeExtPlugin();
        HRPluginProxy<IFormulaItemTreeExtPlugin> hrPluginProxy = HRPlugInProxyFactory
            .create(formulaItemTreeExtPlugin, IFormulaItemTreeExtPlugin.class,
                "kd.sdk.swc.hsas.formplugin.extpoint.formula.IFormulaItemTreeExtPlugin#resetSalaryItemParentNode",
                null);
        // 调用插件配置的服务
        hrPluginProxy.callReplaceIfPresent(
            plugin -> {
                plugin.resetSalaryItemParentNode(event);
                return null;
            });
        // Reads the list back from the event so a list replaced by the plugin, not only one edited
        // in place, is picked up.
        itemTreeNodeList = event.getItemTreeNodeList();
        Map<String, Object> tempMap = null;
        for (ItemTreeNode node : itemTreeNodeList) {
            tempMap = salaryItemMap.get(node.getItemName());
            if (tempMap != null) {
                // 父节点名称
                tempMap.put("salaryitemtype_name", node.getParentName());
                // 父节点编码
                tempMap.put("salaryitemtype_number", node.getParentNumber());
            }
        }
    }

    /**
     * 查询自定义业务项目数据
     *
     * @param orgId
     *            组织
     * @param countryQFilter
     *            国家/地区
     * @param bizItemPropList
     *            自定义业务项目属性集合，用于集中返回数据给调用者进行后续处理
     * @param uniqueCodeRelMap
     *            自定义业务项目uniqueCode和自定义业务项目名称map缓存
     * @return
     */
    private static Map<String, Map<String, Object>> getBSItemList(long orgId, QFilter countryQFilter,
            List<Map<String, Object>> bizItemPropList, Map<String, String> uniqueCodeRelMap) {
        // Custom business items are those whose classification is not "1", the complement of
        // getAttBSItemList's filter, so each item lands in exactly one of the two categories. They
        // are keyed by name in index order. Each item's properties are attached under
        // "bizItemPropList" and also appended to the shared list the caller flattens.
        Map<String, Map<String, Object>> bsItemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");

        String queryField = "id,number,name,bizitemcategory.number,bizitemcategory.name,uniquecode,datatype.showtype,isextprop,bizitemprop,classification";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("classification", "!=", "1"));
        if (orgId > 0L) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter(
                "hsbs_bizitem", orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        String orderBy = "index asc";
        DynamicObject[] result = helper.query(queryField, new QFilter[] {
            filter }, orderBy);
        List<Map<String, Object>> tempPropList = null;
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(9);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("bizTypeNumber", item.getString("bizitemcategory.number"));
            tempMap.put("bizTypeName", item.getString("bizitemcategory.name"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            tempMap.put("classification", item.getString("classification"));

            // Besides returning the list, getBsItemProp writes each property's own unique code
            // into the relation map.
            tempPropList = getBsItemProp(item, uniqueCodeRelMap);
            bizItemPropList.addAll(tempPropList);
            tempMap.put("bizItemPropList", tempPropList);

            bsItemMap.put(item.getString("name"), tempMap);
            uniqueCodeRelMap.put(item.getString("uniquecode"), item.getString("name"));
        }

        return bsItemMap;
    }

    /**
     * 查询基础项目数据
     * @param orgId
     * @param countryQFilter
     * @param uniqueCodeRelMap
     * @return
     */
    private static Map<String, Map<String, Object>> getAttBSItemList(long orgId, QFilter countryQFilter,
                                                                     Map<String, String> uniqueCodeRelMap) {
        // Basic business items are those whose classification is "1". Type number and name come
        // from attitemtype and its AttBizItemtypeEnum description instead of a category reference,
        // but they are stored under the same bizTypeNumber/bizTypeName keys as custom items. That
        // lets the editor treat both alike under the "BS" prefix.
        Map<String, Map<String, Object>> bsItemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_attbizitem");

        String queryField = "id,number,name,uniquecode,datatype.showtype,isextprop,bizitemprop,classification,attitemtype";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("classification", "=", "1"));
        if (orgId > 0L) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter(
                    "hsbs_attbizitem", orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        String orderBy = "index asc";
        DynamicObject[] result = helper.query(queryField, new QFilter[] {
                filter }, orderBy);
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(9);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("bizTypeNumber", item.getString("attitemtype"));
            tempMap.put("bizTypeName", AttBizItemtypeEnum.getDesc(item.getString("attitemtype")));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            tempMap.put("classification", item.getString("classification"));

            bsItemMap.put(item.getString("name"), tempMap);
            uniqueCodeRelMap.put(item.getString("uniquecode"), item.getString("name"));
        }
        return bsItemMap;
    }

    /**
     * Reads the bizitempropentry rows; an empty collection gives an empty list. Rows whose
     * bizitemprop reference is null are skipped, so they appear neither in the list nor in the
     * relation map. Each property records its parent item's name and unique code, which the
     * composite key in dealItemAndFuncData relies on.
     */
    private static List<Map<String, Object>> getBsItemProp(DynamicObject item, Map<String, String> uniqueCodeRelMap) {
        List<Map<String, Object>> propList = new ArrayList<>(10);
        DynamicObjectCollection entryList = item.getDynamicObjectCollection("bizitempropentry");
        if (entryList.size() == 0) {
            return propList;
        }

        Map<String, Object> tempMap = null;
        for (DynamicObject entry : entryList) {
            tempMap = new HashMap<>(8);
            // 业务项目属性可能已经被删除了，但是bizitempropentry还残留,需要校验
            if( entry.getDynamicObject("bizitemprop") == null) {
                continue;
            }

            tempMap.put("bizItemName", item.getString("name"));
            tempMap.put("name", entry.getString("bizitemprop.name"));
            tempMap.put("number", entry.getString("bizitemprop.number"));
            // Unlike the other categories, which store the data type show type, this stores the
            // data type id as text; for example, id 5 becomes "5".
            tempMap.put("datatype", String.valueOf(entry.getLong("bizitemprop.datatype.id")));
            tempMap.put("bizItemUiqueCode", item.getString("uniquecode"));
            tempMap.put("uniquecode", entry.getString("bizitemprop.propuniquecode"));

            propList.add(tempMap);
            // The key is the property's own unique code, not the item's, which is why
            // getUniqueCodeRelMap looks properties up by propuniquecode.
            uniqueCodeRelMap.put(entry.getString("bizitemprop.propuniquecode"), entry.getString("bizitemprop.name"));
        }
        return propList;
    }

    /**
     * 查询取数项目数据
     *
     * @param countryQFilter
     *            国家/地区
     * @param uniqueCodeRelMap
     *            取数项目uniqueCode和取数项目名称map缓存
     */
    private static Map<String, Map<String, Object>> getFTItemList(QFilter countryQFilter,
            Map<String, String> uniqueCodeRelMap) {
        // Works in two steps. It first collects the ids of fetch items referenced by enabled fetch
        // configuration items, then loads the enabled fetch items among those ids. No organisation
        // filter applies here. When nothing is referenced it returns an empty map without the
        // second query.
        Map<String, Map<String, Object>> bsItemMap = new LinkedHashMap<>(16);
        // 遍历fetchconfigitem，获取所有已经配置过的fetchitem的id
        SWCDataServiceHelper ftItemRelHelper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        DynamicObjectCollection fetchConfigItemData = ftItemRelHelper.queryOriginalCollection("fetchitem.id",
                new QFilter[] {
                        new QFilter("enable", "=", "1") });
        if (fetchConfigItemData.size() == 0) {
            return bsItemMap;
        }
        // An id repeats when several configuration items use the same fetch item; the "in" filter
        // below is not affected.
        List<Long> fetchItemIdList = fetchConfigItemData.stream()
                .map(obj -> obj.getLong("fetchitem.id")).collect(Collectors.toList());

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");

        String queryField = "id,number,name,fetchitemgroupid.number,fetchitemgroupid.name,uniquecode,datatype.showtype";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("id", "in", fetchItemIdList));
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        String orderBy = "index asc";
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[] {
                filter }, orderBy);
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(8);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("ftItemGroupNumber", item.getString("fetchitemgroupid.number"));
            tempMap.put("ftItemGroupName", item.getString("fetchitemgroupid.name"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            bsItemMap.put(item.getString("name"), tempMap);
            uniqueCodeRelMap.put(item.getString("uniquecode"), item.getString("name"));
        }
        return bsItemMap;
    }

    /**
     * 查询档案项目数据
     *
     * @param orgId
     *            组织
     * @param isProrationFormula
     *            公式使用类型是否为按次计价
     * @param countryQFilter
     *            国家/地区
     * @param uniqueCodeRelMap
     *            档案项目uniqueCode和档案项目名称map缓存
     */
    private static Map<String, Map<String, Object>> getSPItemList(long orgId, boolean isProrationFormula,
            QFilter countryQFilter, Map<String, String> uniqueCodeRelMap) {
        // Proration formulas return an empty map before any query. Otherwise enabled support items
        // are loaded with the optional country and use-permission filters, in index order, keyed
        // by name.
        Map<String, Map<String, Object>> spItemMap = new LinkedHashMap<>(16);
        // 按次计薪公式不需要查询档案项目数据
        if (isProrationFormula) {
            return spItemMap;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_supportitem");

        String queryField = "id,number,name,uniquecode,datatype.showtype";
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));

        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        if (orgId > 0L) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter(
                "hsbs_supportitem", orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        String orderBy = "index asc";
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[] {
                filter }, orderBy);
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<>(5);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            spItemMap.put(item.getString("name"), tempMap);
            uniqueCodeRelMap.put(item.getString("uniquecode"), item.getString("name"));
        }
        return spItemMap;
    }

    /**
     * 查询数据档次
     *
     * @param orgId
     *            组织
     * @param countryQFilter
     *            基础国家/地区
     * @param uniqueCodeRelMap
     *            数据档次uniqueCode和数据档次名称map缓存
     * @param dmResultRelMap
     *            数据档次uniqueCode和结果项ID与结果项名称关系的map缓存
     * @return
     */
    private static Map<String, Map<String, Object>> getDMItemList(long orgId, QFilter countryQFilter,
            Map<String, String> uniqueCodeRelMap, Map<String, Map<String, String>> dmResultRelMap) {
        // Data grades take two queries because conditions and results are separate entries. Each
        // query returns one row per grade per entry row, sorted by grade index then entry
        // sequence, and the rows are merged by grade id in dmMap. Both queries share the filter
        // from getQFilter, so they see the same grades.
        Map<String, Map<String, Object>> dmItemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_datagrade");
        // 加载数据档次的条件信息
        String queryField = "id,number,name,uniquecode,description,conditionentryidentify.conditionitemname,conditionentryidentify.conditionid,conditionentryidentify.conditionvaltype.number,conditionentryidentify.conditionvaltype.name,conditionentryidentify.conditionaccuracy,"
                + "conditionentryidentify.conditionlength,conditionentryidentify.conditioncurrency.name";
        QFilter filter = getQFilter(orgId, countryQFilter);
        String orderBy = "index asc,conditionentryidentify.seq asc";
        DynamicObjectCollection conditionInfo = helper.queryOriginalCollection(queryField, new QFilter[] {
                filter }, orderBy);
        Map<Long, Object> dmMap = new HashMap<>(16);
        // 将数据档次的条件数据放入map
        dealConditionData(conditionInfo, dmMap);
        // 加载数据档次的结果信息
        queryField = "id,number,name,uniquecode,description,resultentryidentify.resultitemname,resultentryidentify.resultid,resultentryidentify.resultvaltype.number,resultentryidentify.resultvaltype.name,resultentryidentify.resultaccuracy,"
                + "resultentryidentify.resultlength,resultentryidentify.resultcurrency.name,resultentryidentify.resultdefaultval";
        orderBy = "index asc,resultentryidentify.seq asc";
        DynamicObjectCollection resultInfo = helper.queryOriginalCollection(queryField, new QFilter[] {
                filter }, orderBy);
        for (DynamicObject obj : resultInfo) {
            Long id = obj.getLong("id");
            // Reuses the grade's map from the condition pass or starts a new one. The put at the
            // end of the loop is what adds grades first seen here.
            Map<String, Object> tempMap = (Map<String, Object>) dmMap.getOrDefault(id, new HashMap<>(16));
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) tempMap.getOrDefault("resultList",
                new ArrayList<>(10));
            Map<String, Object> resultMap = new HashMap<>(16);
            resultMap.put("resultId", obj.getLong("resultentryidentify.resultid"));
            resultMap.put("resultName", obj.getString("resultentryidentify.resultitemname"));
            resultMap.put("resultValType", obj.getString("resultentryidentify.resultvaltype.number"));
            resultMap.put("resultValTypeName", obj.getString("resultentryidentify.resultvaltype.name"));
            resultMap.put("resultAccuracy", obj.getString("resultentryidentify.resultaccuracy"));
            resultMap.put("resultLength", obj.getString("resultentryidentify.resultlength"));
            resultMap.put("resultCurrency", obj.getString("resultentryidentify.resultcurrency.name"));
            resultMap.put("resultDefaultVal", obj.getString("resultentryidentify.resultdefaultval"));
            resultList.add(resultMap);
            tempMap.put("id", obj.getLong("id"));
            tempMap.put("number", obj.getString("number"));
            tempMap.put("name", obj.getString("name"));
            tempMap.put("uniquecode", obj.getString("uniquecode"));
            tempMap.put("description", obj.getString("description"));
            tempMap.put("resultList", resultList);
            dmMap.put(id, tempMap);
        }
        Map<String, String> resultRelMap = null;
        // Flattens to one dmItemMap entry per grade result, each sharing the grade's conditionList
        // and full resultList. For example, grade "Tax" numbered "DG01" with results 11 "Rate" and
        // 12 "Deduction" yields keys "Tax_Rate" and "Tax_Deduction", ids "DG01_11" and "DG01_12",
        // and a dmResultRelMap entry grade code → {"11":"Rate","12":"Deduction"}.
        for (Map.Entry<Long, Object> entry : dmMap.entrySet()) {
            Map<String, Object> valueMap = (Map<String, Object>) entry.getValue();
            List<Map<String, Object>> resultList = (List<Map<String, Object>>) valueMap.get("resultList");
            for (Map<String, Object> resultMap : resultList) {
                String resultName = (String) resultMap.get("resultName");
                Long resultId = (Long) resultMap.get("resultId");
                Map<String, Object> map = new HashMap<>(16);
                // 数据档次条件的List放入结果中
                map.put("conditionList", valueMap.get("conditionList"));
                // 数据档次结果的List放入结果中
                map.put("resultList", resultList);
                // 设置数据档次uniqueCode
                String uniquecode = (String) valueMap.get("uniquecode");
                map.put("uniquecode", uniquecode);
                // 设置数据档次结果名称name
                map.put("name", resultName);
                // 设置数据档次名称gradeName
                String gradeName = (String) valueMap.get("name");
                map.put("gradeName", gradeName);
                // 设置数据档次编码gradeNumber
                String gradeNamber = (String) valueMap.get("number");
                map.put("gradeNumber", gradeNamber);
                // 设置数据档次ID gradeId
                map.put("gradeId", valueMap.get("id"));
                // 设置数据档次字段标识id
                map.put("id", gradeNamber + "_" + resultId);
                // 设置数据档次结果项描述description
                map.put("description", valueMap.get("description"));
                // 数据档次结果项数值类型
                map.put("resultValType", resultMap.get("resultValType"));
                // 数据档次结果项ID
                map.put("resultId", String.valueOf(resultId));
                // 放入数据档次数据集合dmItemMap
                // key是·数据档次名称_结果项名称·，由数据档次名称和数据档次结果项名称组成
                uniqueCodeRelMap.put(uniquecode, gradeName);
                // The relation map stores the grade code against the grade name, not the result
                // name; result names go to dmResultRelMap below. The key "gradeName_resultName"
                // keeps results of one grade apart.
                dmItemMap.put(gradeName + "_" + resultName, map);
                // 设置uniqueCode和结果项ID与结果项名称的map缓存
                resultRelMap = dmResultRelMap.get(uniquecode);
                if (resultRelMap == null) {
                    resultRelMap = new HashMap<>(16);
                    dmResultRelMap.put(uniquecode, resultRelMap);
                }
                // The result id is stored as text so replaceItemNameForDataGrade can find it
                // directly in the expression string.
                resultRelMap.put(String.valueOf(resultId), resultName);
            }
        }
        return dmItemMap;
    }

    /**
     * Groups condition rows by grade id, adding one condition map per row in the query's sequence
     * order. A grade whose map already has a list gets the row appended. A grade present without a
     * list gets a new one-element list. An unseen grade gets a new map with id, number, name,
     * unique code and description plus its first condition.
     */
    private static void dealConditionData(DynamicObjectCollection conditionInfo, Map<Long, Object> dmMap) {
        for (DynamicObject obj : conditionInfo) {
            Long id = obj.getLong("id");
            Object idObj = dmMap.get(id);
            if (idObj != null) {
                Map<String, Object> tempMap = (Map<String, Object>) idObj;
                Object conditionListObj = tempMap.get("conditionList");
                if (conditionListObj != null) {
                    List<Map<String, Object>> conditionList = (List<Map<String, Object>>) conditionListObj;
                    Map<String, Object> conditionMap = new HashMap<>(16);
                    conditionMap.put("conditionId", obj.getLong("conditionentryidentify.conditionid"));
                    conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
                    conditionMap.put("conditionValType", obj.getString("conditionentryidentify.conditionvaltype.number"));
                    conditionMap.put("conditionValTypeName", obj.getString("conditionentryidentify.conditionvaltype.name"));
                    conditionMap.put("conditionAccuracy", obj.getString("conditionentryidentify.conditionaccuracy"));
                    conditionMap.put("conditionLength", obj.getString("conditionentryidentify.conditionlength"));
                    conditionMap.put("conditionCurrency",
                        obj.getString("conditionentryidentify.conditioncurrency.name"));
                    conditionList.add(conditionMap);
                    continue;
                }
                List<Map<String, Object>> conditionList = new ArrayList<>(10);
                Map<String, Object> conditionMap = new HashMap<>(16);
                conditionMap.put("conditionId", obj.getLong("conditionentryidentify.conditionid"));
                conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
                conditionMap.put("conditionValType", obj.getString("conditionentryidentify.conditionvaltype.number"));
                conditionMap.put("conditionValTypeName", obj.getString("conditionentryidentify.conditionvaltype.name"));
                conditionMap.put("conditionAccuracy", obj.getString("conditionentryidentify.conditionaccuracy"));
                conditionMap.put("conditionLength", obj.getString("conditionentryidentify.conditionlength"));
                conditionMap.put("conditionCurrency", obj.getString("conditionentryidentify.conditioncurrency.name"));
                conditionList.add(conditionMap);
                tempMap.put("conditionList", conditionList);
                continue;
            }
            Map<String, Object> tempMap = new HashMap<>(16);
            tempMap.put("id", obj.getLong("id"));
            tempMap.put("number", obj.getString("number"));
            tempMap.put("name", obj.getString("name"));
            tempMap.put("uniquecode", obj.getString("uniquecode"));
            tempMap.put("description", obj.getString("description"));

            List<Map<String, Object>> conditionList = new ArrayList<>(10);
            Map<String, Object> conditionMap = new HashMap<>(10);
            conditionMap.put("conditionId", obj.getLong("conditionentryidentify.conditionid"));
            conditionMap.put("conditionName", obj.getString("conditionentryidentify.conditionitemname"));
            conditionMap.put("conditionValType", obj.getString("conditionentryidentify.conditionvaltype.number"));
            conditionMap.put("conditionValTypeName", obj.getString("conditionentryidentify.conditionvaltype.name"));
            conditionMap.put("conditionAccuracy", obj.getString("conditionentryidentify.conditionaccuracy"));
            conditionMap.put("conditionLength", obj.getString("conditionentryidentify.conditionlength"));
            conditionMap.put("conditionCurrency", obj.getString("conditionentryidentify.conditioncurrency.name"));
            conditionList.add(conditionMap);
            tempMap.put("conditionList", conditionList);
            dmMap.put(id, tempMap);
        }
    }

    /**
     * Combines status and enable, the optional country filter and, for a positive organisation,
     * the use-permission filter. It then lets BaseDataHisHelper add its history condition to the
     * same filter in place. It never returns null.
     */
    @NotNull
    private static QFilter getQFilter(long orgId, QFilter countryQFilter) {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        if (null != countryQFilter) {
            filter.and(countryQFilter);
        }
        if (orgId > 0L) {
            QFilter useOrgQFilter = SWCPermissionServiceHelper.getBaseDataFilter(
                "hsas_datagrade", orgId);
            if (null != useOrgQFilter) {
                filter.and(useOrgQFilter);
            }
        }
        BaseDataHisHelper.addHisCurrFilter(filter);
        return filter;
    }

    /**
     * 根据id查找函数
     * 
     * @param nodeId
     * @return
     */
    public static Map<String, Object> findFuncById(String nodeId, IFormView view, DynamicObject formulaObj) {
        // Compares nodeId with each function's unique code as text and returns the first match in
        // function order, or null. A null nodeId or view returns null at once. Otherwise the data
        // comes through the page cache, so the first call may run the full build.
        if (nodeId == null || view == null) {
            return null;
        }
        List<Map<String, Object>> result = getFuncData(view, "funcKey", formulaObj);
        List<Map<String, Object>> filterFuncs = result.stream()
            .filter(func -> nodeId.equals(String.valueOf(func.get("uniquecode")))).collect(Collectors.toList());
        if (filterFuncs != null && filterFuncs.size() > 0) {
            return filterFuncs.get(0);
        } else {
            return null;
        }
    }

    /**
     * 查找指定的数据档次
     * 
     * @param id
     * @return
     */
    public static Map<String, Object> findDataGradeById(String id, String parentNodeId, IFormView view,
            DynamicObject formulaObj) {
        // The id here is the composed "gradeNumber_resultId", such as "DG01_11". Among the
        // matches, the one whose gradeNumber equals parentNodeId is returned; when none does, the
        // first match is returned. No match, or a null id or view, returns null.
        if (id == null || view == null) {
            return null;
        }
        List<Map<String, Object>> result = getFuncData(view, "dmkey", formulaObj);
        // 首先查找id相同的结果
        List<Map<String, Object>> filterDm = result.stream()
            .filter(func -> id.equals(String.valueOf(func.get("id")))).collect(Collectors.toList());
        if (filterDm != null && filterDm.size() > 0) {
            // 因为不同的两个数据档次可能结果项标识相同，所以需要找到这两个数据档次下id相同的结果，根据其父节点数据档次的gradeNumber筛选出仅有的结果
            for (Map<String, Object> filter : filterDm) {
                String gradeNumber = (String) filter.get("gradeNumber");
                if (SWCStringUtils.equals(parentNodeId, gradeNumber)) {
                    return filter;
                }
            }
            return filterDm.get(0);
        } else {
            return null;
        }
    }

    /**
     * 获取变量、函数、数据档次列表
     * 
     * @param itemName
     * @param dataMap
     * @return
     */
    public static Set<String> getItemOrFuncList(String itemName,
            Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Returns the category's live key view, not a copy, so callers must only read it. A
        // missing or empty category gets a new empty set.
        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        if (result == null || result.size() == 0) {
            return new HashSet<>();
        }
        return result.keySet();
    }

    /**
     * 获取数据档次列表
     * 
     * @param itemName
     * @param dataMap
     * @return
     */
    public static Set<String> getDMList(String itemName, Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Collects distinct grade names from the result-level entries, so a grade with several
        // results appears once. For example, "Tax_Rate" and "Tax_Deduction" both yield "Tax".
        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        if (result == null || result.size() == 0) {
            return new HashSet<>();
        }
        Set<String> dmSet = new HashSet<>(16);
        for (Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {
            Map<String, Object> value = entry.getValue();
            dmSet.add((String) value.get("gradeName"));
        }
        return dmSet;
    }

    /**
     * 根据名称查找项目
     * 
     * @param name
     * @return
     */
    public static List<Map<String, Object>> findItemByName(String name, String itemName,
            Map<String, Map<String, Map<String, Object>>> dataMap) {
        // Matches by case-sensitive substring on the map keys and keeps map order; an empty name
        // matches every entry. itemName must name a category present in dataMap.
        List<Map<String, Object>> filterItemsList = new ArrayList<>();
        Map<String, Map<String, Object>> result = dataMap.get(itemName);

        for (Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {
            if (entry.getKey().contains(name)) {
                filterItemsList.add(entry.getValue());
            }
        }
        return filterItemsList;
    }

    /**
     * 获取提示信息
     * 
     * @return
     */
    public static Map<String, Object> getEditorKey(IFormView view,
            Map<String, Map<String, Map<String, Object>>> dataMap, DynamicObject formulaObj) {
        // Loads the catalogue through the page cache when no usable dataMap is passed. It returns
        // three hint groups: condition keywords as a set, variable prefixes as a list, and
        // prefixed item names as a list.
        if (dataMap == null || dataMap.size() == 0) {
            dataMap = FormulaDataServiceHelper.getAllItemAndFuncData(view, formulaObj);
        }
        Map<String, Object> json = new HashMap<>(16);
        Set<String> keyList = new HashSet<>(16);
        List<String> preKeyList = new ArrayList<>();
        List<String> itemKeyList = new ArrayList<>(10);
        // 条件关键字
        keyList.add(FormulaKeyEnum.IF.getCode());
        keyList.add(FormulaKeyEnum.ELSEIF.getCode());
        keyList.add(FormulaKeyEnum.ELSE.getCode());
        keyList.add(FormulaKeyEnum.THEN.getCode());
        keyList.add(FormulaKeyEnum.LIKE.getCode());
        keyList.add(FormulaKeyEnum.RESULT.getCode());
        keyList.add(FormulaKeyEnum.AND.getCode());
        keyList.add(FormulaKeyEnum.OR.getCode());
        keyList.add(FormulaKeyEnum.ENDIF.getCode());
        keyList.add(FormulaKeyEnum.NUM.getCode());
        keyList.add(FormulaKeyEnum.DATE.getCode());
        keyList.add(FormulaKeyEnum.TEXT.getCode());
        keyList.add(FormulaKeyEnum.EXIT.getCode());
        keyList.add(FormulaKeyEnum.NULL.getCode());
        json.put("conditionKey", keyList);
        // 变量关键字
        preKeyList.add("SL");
        preKeyList.add("SP");
        preKeyList.add("FC");
        preKeyList.add("BS");
        preKeyList.add("BR");
        preKeyList.add("FT");
        preKeyList.add("AC");
        // The full-stop alias is the prefix that property references use, matching the ".[" form
        // that replaceItemName handles.
        preKeyList.add(OperatorEnum.FULLSTOP.getAlias());
        json.put("preKey", preKeyList);
        // 获取所有的变量
        collectItemKey(itemKeyList, getItemOrFuncList("salaryitemkey", dataMap), "SL");
        collectItemKey(itemKeyList, getItemOrFuncList("spitemkey", dataMap), "SP");
        collectItemKey(itemKeyList, getItemOrFuncList("funcKey", dataMap), "FC");
        collectItemKey(itemKeyList, getItemOrFuncList("bsitemkey", dataMap), "BS");
        // 业务项目和基础项目前缀一致，都是BS
        collectItemKey(itemKeyList, getItemOrFuncList("bsattitemkey", dataMap), "BS");
        collectItemKey(itemKeyList, getDMList("dmkey", dataMap), "BR");
        collectItemKey(itemKeyList, getItemOrFuncList("ftitemkey", dataMap), "FT");
        collectItemKey(itemKeyList, getItemOrFuncList("ackey", dataMap), "AC");

        // 设置业务项目属性变量
        collectItemKey(itemKeyList, getBsPropNameSet(dataMap.get("bspropitemkey")), OperatorEnum.FULLSTOP.getAlias());
        
        json.put("itemKey", itemKeyList);
        return json;
    }

    /**
     * Returns the distinct "name" values of the property entries; a null or empty map gives an
     * empty set.
     */
    private static Set<String> getBsPropNameSet(Map<String, Map<String, Object>> bspItemMap) {
        if (bspItemMap == null || bspItemMap.size() == 0) {
            return new HashSet<>(0);
        }
        return bspItemMap.values().stream().map(obj -> (String) obj.get("name")).collect(Collectors.toSet());
    }

    /**
     * Appends in the set's iteration order; CollectionUtils.isEmpty also covers a null set, which
     * adds nothing.
     */
    private static void collectItemKey(List<String> itemKeyList, Set<String> keySet, String preKey) {
        if (CollectionUtils.isEmpty(keySet)) {
            return;
        }

        for (String key : keySet) {
            StringBuilder sb = new StringBuilder();
            sb.append(preKey);
            sb.append('[');
            sb.append(key);
            sb.append(']');
            itemKeyList.add(sb.toString());
        }
    }

    /**
     * 实体集合转变为列表
     * 
     * @param dataMap
     * @return
     */
    public static List<Map<String, Object>> mapToList(Map<String, Map<String, Object>> dataMap) {
        // Copies the values in map iteration order into a new list; null or empty gives a new
        // empty list. The elements are the same map objects held in the cache, so changing them
        // changes the cached data.
        if (dataMap == null || dataMap.size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>(dataMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
            result.add(entry.getValue());
        }
        return result;
    }

    /**
     * Follows a chain of lookups: fetch item by unique code, then its enabled configuration item,
     * then the standard or custom configuration. It returns that configuration's field entry
     * collection trimmed to the one entry the configuration item binds. It returns null when any
     * step finds nothing, or when configtype is neither "0" nor "2".
     */
    public static DynamicObjectCollection getFetchConfigEntryByUniqueCode(String uniqueCode) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
        QFilter filter = new QFilter("uniquecode", "=", uniqueCode);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject result = helper.queryOne("id", new QFilter[] {filter});
        if (ObjectUtils.isEmpty(result)) {
            return null;
        }

        // 获取取数档案项目绑定的取数配置
        SWCDataServiceHelper fetchConfigItemHelper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        QFilter fetchConfigItemFilter = new QFilter("fetchitem", "=", result.getLong("id"));
        fetchConfigItemFilter.and(new QFilter("enable", "=", "1"));
        String fetchConfigItemField = "fetchconfig,fetchfieldentry,custfetchconfig,configtype";
        DynamicObject fetchConfigItemResult = fetchConfigItemHelper.queryOne(fetchConfigItemField, new QFilter[] {fetchConfigItemFilter});
        if (ObjectUtils.isEmpty(fetchConfigItemResult)) {
            return null;
        }

        // 判断取数档案项目取数配置关联的是取数配置还是自定义取数配置
        long fetchFieldEntryId = fetchConfigItemResult.getLong("fetchfieldentry");
        String configType = fetchConfigItemResult.getString("configtype");
        // 获取自定义取数配置
        if (SWCStringUtils.equals("2", configType)) {
            long custFetchConfigId = fetchConfigItemResult.getLong("custfetchconfig.id");
            String fetchConfigField = "fetchfieldentry.id ,fetchfieldentry.srctype, fetchfieldentry.srcenum,fetchfieldentry.srcfield,fetchfieldentry.srcentity, fetchfieldentry.outputparam";
            return selectFetchEntity(custFetchConfigId, fetchFieldEntryId, fetchConfigField, "hsbs_custfetchconfig");
        } else if (SWCStringUtils.equals("0", configType)) {
            // 获取取数配置
            long fetchConfigId = fetchConfigItemResult.getLong("fetchconfig.id");
            String fetchConfigField = "fetchfieldentry.id ,fetchfieldentry.srctype, fetchfieldentry.srcenum,fetchfieldentry.srcfield,fetchfieldentry.srcentity, fetchfieldentry.field";
            return selectFetchEntity(fetchConfigId, fetchFieldEntryId, fetchConfigField, "hsbs_fetchconfig");
        }

        return null;
    }

    /**
     * Loads the configuration by id only when enabled, returning null otherwise. It then removes,
     * through the iterator, every entry whose id differs from fetchFieldEntryId. The result is the
     * loaded object's collection, which is empty when no entry matches.
     */
    private static DynamicObjectCollection selectFetchEntity(long id, long fetchFieldEntryId, String fetchConfigField, String entity) {

        QFilter fetchConfigFilter = new QFilter("id", "=", id);
        fetchConfigFilter.and(new QFilter("enable", "=", "1"));
        SWCDataServiceHelper fetchConfigHelper = new SWCDataServiceHelper(entity);

        DynamicObject fetchConfigResult = fetchConfigHelper.queryOne(fetchConfigField, new QFilter[] {fetchConfigFilter});
        if (ObjectUtils.isEmpty(fetchConfigResult)) {
            return null;
        }

        DynamicObjectCollection fetchfieldentry = fetchConfigResult.getDynamicObjectCollection("fetchfieldentry");
        // 只保留取数项目绑定的分录，通过迭代器删除其他分录
        Iterator<DynamicObject> iterator = fetchfieldentry.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            if(dynamicObject.getLong("id") != fetchFieldEntryId) {
                iterator.remove();
            }
        }

        return fetchfieldentry;
    }
    /**
     * Starts from uniquecodeexp and, category by category, swaps unique codes for names, using the
     * comma-separated codes in each dependency field and that category's prefix. For example,
     * "SL[abc]*2" with dependonsitem "abc" and abc→"Base pay" becomes "SL[Base pay]*2". Properties
     * run after business items and match the ".[code]" form, and data grades run last.
     */
    public String getCurrentLangFormulaExp(DynamicObject formulaData, Map<String, String> uniqueCodeRelMap,
                                                  Map<String, Map<String, String>> dmResultRelMap) {
        String uniqueCodeExp = formulaData.getString("uniquecodeexp");
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("dependonsitem"), uniqueCodeRelMap,
            "hsbs_salaryitem", "SL");
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("dependonbsitem"), uniqueCodeRelMap,
            "hsbs_bizitem", "BS");
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("dependonfunc"), uniqueCodeRelMap,
            "hsbs_funcdefine", "FC");
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("dependonspitem"), uniqueCodeRelMap,
            "hsbs_supportitem", "SP");
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("dependonacc"), uniqueCodeRelMap,
                "hsas_accumulator", "AC");
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("dependonftitem"), uniqueCodeRelMap,
                "hsbs_fetchitem", "FT");

        // The "BS" argument goes unused here, because replaceItemName's property branch matches
        // ".[code]" whatever the prefix.
        uniqueCodeExp = replaceItemName(uniqueCodeExp, formulaData.getString("bsitemprop"), uniqueCodeRelMap,
                "hsbs_bizitemprop", "BS");

        uniqueCodeExp = replaceItemNameForDataGrade(uniqueCodeExp, formulaData.getString("dependondatagrade"),
                uniqueCodeRelMap, dmResultRelMap);

        return uniqueCodeExp;
    }

    /**
     * Splits the grade codes. A code already known takes its name from uniqueCodeRelMap and its
     * result map from dmResultRelMap, which may be null. The rest are fetched from the data grade
     * entity with the history filter, one row per result entry, building code→name and
     * code→(result id→result name). An empty code string leaves the expression unchanged.
     */
    private String replaceItemNameForDataGrade(String uniqueCodeExp, String itemCodeStr,
        Map<String, String> uniqueCodeRelMap, Map<String, Map<String, String>> dmResultRelMap) {
        if (SWCStringUtils.isEmpty(itemCodeStr)) {
            return uniqueCodeExp;
        }
        String[] itemCodeArr = itemCodeStr.split(",");
        Map<String, String> itemCodeRelMap = new HashMap<>(itemCodeArr.length);
        Set<String> uniqueCodeSet = new HashSet<>(itemCodeArr.length);
        Map<String, Map<String, String>> resultRelMap = new HashMap<>(itemCodeArr.length);
        for (String itemCode : itemCodeArr) {
            // 如果包含uniqueCode，直接添加
            if (uniqueCodeRelMap.containsKey(itemCode)) {
                itemCodeRelMap.put(itemCode, uniqueCodeRelMap.get(itemCode));
                resultRelMap.put(itemCode, dmResultRelMap.get(itemCode));
            } else {
                uniqueCodeSet.add(itemCode);
            }
        }
        Map<String, String> tempMap = null;
        if (uniqueCodeSet.size() > 0) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_datagrade");
            QFilter filter = new QFilter("uniqueCode", "in", uniqueCodeSet);
            filter.and(BaseDataHisHelper.getHisCurrFilter());
            String fields = "uniqueCode,name,resultentryidentify.resultitemname,resultentryidentify.resultid";
            DynamicObjectCollection resultList = helper.queryOriginalCollection(fields, new QFilter[] {filter});
            for (DynamicObject result : resultList) {
                itemCodeRelMap.put(result.getString("uniqueCode"), result.getString("name"));
                tempMap = resultRelMap.get(result.getString("uniqueCode"));
                if (tempMap == null) {
                    tempMap = new HashMap<>(16);
                    resultRelMap.put(result.getString("uniqueCode"), tempMap);
                }
                tempMap.put(result.getString("resultentryidentify.resultid"),
                    result.getString("resultentryidentify.resultitemname"));
            }
        }

        for (Map.Entry<String, String> entry : itemCodeRelMap.entrySet()) {
            // 将uniqueCode替换为变量名称
            uniqueCodeExp = uniqueCodeExp.replace("BR[" + (entry.getKey()) + "]", "BR[" + entry.getValue() + "]");
            tempMap = resultRelMap.get(entry.getKey());
            // Null when a known code had no entry in dmResultRelMap; only the grade name is then
            // swapped.
            if (tempMap == null) {
                continue;
            }
            // 将数值id换成变量名
            for (Map.Entry<String, String> resultEntry : tempMap.entrySet()) {
                // Only the id that is the last argument of this grade's call, as in
                // BR[g] ( x , 11 ), is replaced, not every occurrence of the id text in the whole
                // expression.
                uniqueCodeExp = uniqueCodeExp.replaceAll(
                    "(" + Pattern.quote("BR[" + entry.getValue() + "]")
                        + "\\s*\\((?:[^()]|\\([^()]*\\))*?,\\s*)" + Pattern.quote(resultEntry.getKey())
                        + "(\\s*\\))",
                    "$1" + Matcher.quoteReplacement(String.valueOf(resultEntry.getValue())) + "$2");
            }
        }
        return uniqueCodeExp;
    }

    /**
     * A null map, which means an empty dependency field, returns the expression unchanged.
     * Otherwise each code→name pair replaces "prefix[code]" with "prefix[name]", or ".[code]" with
     * ".[name]" for business item properties.
     */
    private String replaceItemName(String uniqueCodeExp, String itemCodeStr, Map<String, String> uniqueCodeRelMap,
        String entityName, String itemType) {

        Map<String, String> itemCodeRelMap = getUniqueCodeRelMap(itemCodeStr, uniqueCodeRelMap, entityName);

        if (itemCodeRelMap == null) {
            return uniqueCodeExp;
        }
        for (Map.Entry<String, String> entry : itemCodeRelMap.entrySet()) {
            // 业务项目属性特殊处理
            if ("hsbs_bizitemprop".equals(entityName)) {
                uniqueCodeExp = uniqueCodeExp.replace(".[" + (entry.getKey()) + "]", ".[" + entry.getValue() + "]");
                continue;
            }

            uniqueCodeExp = uniqueCodeExp.replace(itemType + "[" + (entry.getKey()) + "]",
                itemType + "[" + entry.getValue() + "]");
        }
        return uniqueCodeExp;
    }

    /**
     * Returns null for an empty code string. Otherwise it returns code→name pairs from the cache
     * plus one query for the codes it lacks, matched on propuniquecode for properties and on the
     * unique code otherwise. That query has no status or enable filter. Codes found nowhere stay
     * absent, so their text is left as it is.
     */
    private Map<String, String> getUniqueCodeRelMap(String itemCodeStr, Map<String, String> uniqueCodeRelMap,
        String entityName) {
        if (SWCStringUtils.isEmpty(itemCodeStr)) {
            return null;
        }
        String[] itemCodeArr = itemCodeStr.split(",");
        Map<String, String> itemCodeRelMap = new HashMap<>(16);
        Set<String> uniqueCodeSet = new HashSet<>(itemCodeArr.length);
        for (String itemCode : itemCodeArr) {
            // 如果包含uniqueCode，直接添加
            if (uniqueCodeRelMap.containsKey(itemCode)) {
                itemCodeRelMap.put(itemCode, uniqueCodeRelMap.get(itemCode));
            } else {
                uniqueCodeSet.add(itemCode);
            }
        }
        if (uniqueCodeSet.size() > 0) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
            QFilter filter = null;
            String fields;

            // 业务项目属性的uniqueCode是属性自身的，不是对应的业务项目的
            if ("hsbs_bizitemprop".equals(entityName)) {
                filter = new QFilter("propuniquecode", "in", uniqueCodeSet);
                fields = "propuniquecode,name";
            } else {
                filter = new QFilter("uniqueCode", "in", uniqueCodeSet);
                fields = "uniquecode,name";
            }

            DynamicObjectCollection result = helper.queryOriginalCollection(fields, new QFilter[] {filter});
            for (DynamicObject obj : result) {
                if ("hsbs_bizitemprop".equals(entityName)) {
                    itemCodeRelMap.put(obj.getString("propuniquecode"), obj.getString("name"));
                } else {
                    itemCodeRelMap.put(obj.getString("uniquecode"), obj.getString("name"));
                }
            }
        }
        return itemCodeRelMap;
    }

    /**
     * Loads the formulas by id and translates each. It shares relation maps among formulas with
     * the same country, organisation and, outside proration, calculation block, so each
     * combination's catalogue is built once per call. Formulas that fail, or ids not found, are
     * missing from the returned map.
     */
    public Map<Long, String> getCurrentLangFormulaExpForList(Set<Long> formulaIdSet) {
        Map<Long, String> formulaExpMap = new HashMap<>(formulaIdSet.size());
        DynamicObject[] formulaDataArr = getFormulaData(formulaIdSet);
        Map<String, Map<String, String>> cacheUniqueCodeRelMap = new HashMap<>(16);
        Map<String, Map<String, Map<String, String>>> cacheDmResultRelMap = new HashMap<>(16);
        for (DynamicObject formulaData : formulaDataArr) {
            String formulaExp = replaceFormula(cacheUniqueCodeRelMap, cacheDmResultRelMap, formulaData);
            if (formulaExp != null) {
                formulaExpMap.put(formulaData.getLong("id"), formulaExp);
            }
        }
        return formulaExpMap;
    }

    private String replaceFormula(Map<String, Map<String, String>> cacheUniqueCodeRelMap,
        Map<String, Map<String, Map<String, String>>> cacheDmResultRelMap, DynamicObject formula) {
        try {
            String useType = formula.getString("usetype");
            long countryId = formula.getLong("country.id");
            long orgId = formula.getLong("createorg.id");
            String uniqueCodeKey;
            String dmKey;
            // For example, country 1001 and organisation 2002 give "uniqueCode_1001_2002" when
            // usetype is "1", and "uniqueCode_0_1001_2002" for calculation block "0" otherwise.
            // The block is left out for usetype "1" because the only query it restricts, salary
            // items, is skipped for proration formulas.
            if ("1".equals(useType)) {
                uniqueCodeKey = String.format(Locale.ROOT, "uniqueCode_%s_%s", countryId, orgId);
                dmKey = String.format(Locale.ROOT, "dm_%s_%s", countryId, orgId);
            } else {
                String calBlock = formula.getString("salaryitem.calblock");
                uniqueCodeKey = String.format(Locale.ROOT, "uniqueCode_%s_%s_%s", calBlock, countryId, orgId);
                dmKey = String.format(Locale.ROOT, "dm_%s_%s_%s", calBlock, countryId, orgId);
            }

            Map<String, String> uniqueCodeRelMap = cacheUniqueCodeRelMap.get(uniqueCodeKey);
            Map<String, Map<String, String>> dmResultRelMap = cacheDmResultRelMap.get(dmKey);
            // The two maps are stored together, so a miss on either rebuilds both.
            if (uniqueCodeRelMap == null || dmResultRelMap == null) {
                dmResultRelMap = new HashMap<>(16);
                // dmResultRelMap starts empty and the build fills it in place.
                uniqueCodeRelMap = getAllItemDataForList(formula, dmResultRelMap);
                cacheUniqueCodeRelMap.put(uniqueCodeKey, uniqueCodeRelMap);
                cacheDmResultRelMap.put(dmKey, dmResultRelMap);
            }
            return getCurrentLangFormulaExp(formula, uniqueCodeRelMap, dmResultRelMap);
        } catch (Exception ex) {
            logger.error("replaceFormula error", ex);
            logger.error("formula {} replace error.", formula.getString("number"));
            return null;
        }
    }

    /**
     * Runs the full build and keeps only the relation maps; the category dataMap is discarded.
     */
    private Map<String, String> getAllItemDataForList(DynamicObject formulaObj,
        Map<String, Map<String, String>> dmResultRelMap) {
        Map<String, Map<String, Map<String, Object>>> dataMap = new HashMap<>(16);
        Map<String, String> uniqueCodeRelMap = new HashMap<>(16);
        dealItemAndFuncData(formulaObj, dataMap, uniqueCodeRelMap, dmResultRelMap);
        return uniqueCodeRelMap;
    }

    /**
     * Loads every field that replaceFormula and getCurrentLangFormulaExp read: usetype, country,
     * organisation, salary item, the stored expression and each dependency list.
     */
    private DynamicObject[] getFormulaData(Set<Long> formulaIdSet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
        QFilter filter = new QFilter("id", "in", formulaIdSet);
        String fields = "id,number,boid,salaryitem,name,country,areatype,createorg,usetype,uniquecodeexp," + "dependonsitem,"
            + "dependonbsitem," + "dependonfunc," + "dependonspitem," + "dependonacc," + "dependonftitem,"
            + "bsitemprop,dependondatagrade";
        return helper.query(fields, new QFilter[] {filter});
    }
}
