/*
 * Builds the column and item metadata for a payroll detail-result list, and the parameters for the
 * pages that show it. Calculation result templates, payroll tasks, calculation rules and item
 * master records are queried through SWCDataServiceHelper and turned into maps keyed by field key
 * or item unique code, each item carrying name, type, length, scale, currency and sequence.
 * Several of these maps are kept in the page cache under keys built from the page ID plus template
 * and task IDs, so repeated calls from the same page skip the database. Item metadata is gathered
 * by sorting unique codes by prefix and running one batched query per item kind into a shared map.
 * Static methods build the list-show parameters for the template chooser and for the detail page.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplAddItemServiceHelper;
import kd.swc.hsas.business.salaryresultlist.helper.HSASCalResultListHelper;
import kd.swc.hsas.common.enums.CalResultTplColorEnum;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.jetbrains.annotations.Nullable;

/**
 * Description: 薪资明细结果列表相关的辅助方法
 */
@SdkDeprecated
public class SalaryDetailResultListHelper {

    /**
     * Person-list field keys that getCalPersonTplInfo always drops from a configured list view, on
     * top of the tax-status and proration keys it adds depending on the task.
     */
    private static final String[] CALPERSON_FILTERKEY = {"viewdetailresult", "calpersonmark"};
    /**
     * 检索出来固定的放到前面的列字段，只要字段名称，显示名称可以后续在拼接
     **/
    public Map<String, String> getFixedCloum() {
        // 档案编号,姓名,工号
        Map<String, String> fixedCloumMap = new LinkedHashMap<>(3);

        // The map is a LinkedHashMap, so anyone iterating it sees file number, name and employee
        // number in that order. Each caption comes from ResManager, so it follows the current
        // language.
        LocaleString salaryfilev = new LocaleString(ResManager.loadKDString("档案编号", "SalaryDetailResultListHelper_0", "swc-hsas-business", new Object[0]));
        fixedCloumMap.put("filenumber", salaryfilev.toString());

        LocaleString name = new LocaleString(ResManager.loadKDString("姓名", "SalaryDetailResultListHelper_1", "swc-hsas-business", new Object[0]));
        fixedCloumMap.put("name", name.toString());

        LocaleString empnumber = new LocaleString(ResManager.loadKDString("工号", "SalaryDetailResultListHelper_3", "swc-hsas-business", new Object[0]));
        fixedCloumMap.put("empnumber", empnumber.toString());

        // A new map is built on every call; buildCalPersonSql uses only its key set, to skip
        // fields it has already written into its fixed prefix.
        return fixedCloumMap;
    }

    /**
     * 取出相关的信息，去数据库中查询
     *
     * @param calPersonInfo 计薪人员可查询出的字段
     * @return
     */
    public String buildCalPersonSql(Map<String, String> calPersonInfo) {
        StringBuilder sb = new StringBuilder();
        // The three fixed fields and salaryfilev.id always lead the select list, and the loop
        // skips the fixed fields so they are not repeated. Example: keys {name, addfiletype,
        // salaryfilev.adminorg.name} give
        // "filenumber,name,empnumber,salaryfilev.id,addfiletype,salaryfilev.adminorg.name,adminorg.name".
        sb.append("filenumber,name,empnumber,");
        sb.append("salaryfilev.id");
        Map<String, String> fixedCloum = this.getFixedCloum();
        for (Map.Entry<String, String> entry : calPersonInfo.entrySet()) {
            String field = entry.getKey();
            if (fixedCloum.containsKey(field)) {
                continue;
            }
            sb.append(',').append(entry.getKey());
            // The two file-version paths also add the shorter adminorg.name or empgroup.name path
            // next to them, so both forms of the organization and group name are selected. Every
            // other key is appended exactly as given.
            if (SWCStringUtils.equals("salaryfilev.adminorg.name", field)) {
                sb.append(',').append("adminorg.name");
            } else if (SWCStringUtils.equals("salaryfilev.empgroup.name", field)) {
                sb.append(',').append("empgroup.name");
            }

        }

        return sb.toString();
    }

    /**
     * 构建列
     */
    public ListColumn createListColumn(String key, String caption, int colIndex) {
        ListColumn col = new ListColumn();
        // The caption is wrapped unchanged in a LocaleString, so callers must pass text that is
        // already localized.
        col.setCaption(new LocaleString(caption));
        //主要用于点击排序或者查询等
        col.setKey(key);
        // Key, list field key and field name all take the same value, which binds the column to
        // the entity field of that name for sorting and filtering.
        col.setListFieldKey(key);
        //实体字段名与列key的值一样
        col.setFieldName(key);
        // colIndex becomes the column sequence, which sets where this column sits among the
        // others.
        col.setSeq(colIndex);

        return col;
    }

    /**
     * 设置字体色
     */
    public void setFontColor(DynamicObject dy, ListColumn column, Map<Long, String> colorMap) {
        // The row's calcolor.id selects the color text. When the map has no entry for that ID,
        // Map.get returns null and null is set as the foreground color.
        String color = colorMap.get(dy.getLong("calcolor.id"));
        column.setForeColor(color);
    }

    /**
     * 取出项目列表和名称，从缓存中取
     *
     * @param calResultTplId
     * @return key = field ，value= fieldname;
     */
    public Map<String, String> getCalPersonListInfo(Long calResultTplId, IFormView view) {
        SWCPageCache pageCache = new SWCPageCache(view);
        //缓存key由页面ID和计算结果模板ID组成
        String cacheKey = view.getPageId() + calResultTplId;
        // The empty LinkedHashMap only supplies a class for the typed cache read; the variable is
        // then replaced by the cached map or by null. The cache key is the page ID followed by the
        // template ID, e.g. page "p1" and template 42 give "p142".
        Map<String, String> itemMap = new LinkedHashMap<>(16);
        itemMap = pageCache.get(cacheKey, itemMap.getClass());
        // A cached empty map also counts as a hit here, unlike getCalResultTplInfo, which queries
        // again when the cached map is empty.
        if (itemMap != null) {
            return itemMap;
        }
        //缓存中没有，所以需要到实体中取
        itemMap = this.getCalPersonListFormDB(calResultTplId, view);
        //更新缓存
        pageCache.put(cacheKey, itemMap);
        // The database result, even when empty, is cached and returned. On this first read
        // getCalPersonListFormDB also writes the highlight color into the page cache; calls served
        // from the cache do not refresh that entry.
        return itemMap;
    }

    /**
     * 取出实体中的数据并写入缓存中
     *
     * @param calResultTplId 计算结果模板id
     */
    private Map<String, String> getCalPersonListFormDB(Long calResultTplId, IFormView view) {
        Map<String, String> tempMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        // Only the template header, the highlight settings and the payrolllist entry fields are
        // selected; the payrolllist entries supply the person-list columns.
        String queryField = "id,number,name,uniquecode,payrolllist.fieldname,payrolllist.alias,payrolllist.field,ishighlight,highlightcolor";
        QFilter filter = new QFilter("id", "=", calResultTplId);
        DynamicObject tplData = helper.queryOne(queryField, new QFilter[]{filter});
        // An unknown template ID gives an empty map, which the caller still caches.
        if (tplData == null) {
            return tempMap;
        }
        //将是否高亮显示的数据放入缓存
        if (tplData.getBoolean("ishighlight") && SWCStringUtils.isNotEmpty(tplData.getString("highlightcolor"))) {
            String highLightColor = tplData.getString("highlightcolor");
            for (CalResultTplColorEnum calResultTplColorEnum : CalResultTplColorEnum.values()) {
                if (SWCStringUtils.equals(calResultTplColorEnum.getCode(), highLightColor)) {
                    view.getPageCache().put("highlightcolor", calResultTplColorEnum.getColorStyle());
                    break;
                }
            }
        }
        DynamicObjectCollection payRollList = tplData.getDynamicObjectCollection("payrolllist");
        // A template with no person-list entries gives an empty map, and the highlight color may
        // still have been cached.
        if (payRollList == null || payRollList.size() == 0) {
            return tempMap;
        }
        //由于alias字段显示名可能是空的，替换成系统默认显示名
        for (DynamicObject payRollObj : payRollList) {
            String fieldName = payRollObj.getString("fieldname");
            String alias = payRollObj.getString("alias");
            String fieldId = payRollObj.getString("field");
            // Each entry is keyed by its field value, and a non-empty alias takes the place of
            // fieldname. Example: field F with an empty alias and fieldname "Name" maps F to
            // "Name"; with alias "Staff" it maps F to "Staff". A repeated field keeps the later
            // caption but stays in its first position, because re-putting a LinkedHashMap key
            // keeps its original order.
            if (SWCStringUtils.isEmpty(alias)) {
                tempMap.put(fieldId, fieldName);
            } else {
                tempMap.put(fieldId, alias);
            }
        }
        return tempMap;
    }

    /**
     * 获取所有的计算结果模板显示信息
     */
    public Map<String, Map<String, Object>> getCalResultTplInfo(Long calResultTplId, IFormView view, Long calTaskId) {
        SWCPageCache pageCache = new SWCPageCache(view);
        //计算结果模板和薪资核算任务都需要作为缓存的key
        String cacheKey = view.getPageId() + calResultTplId + calTaskId;
        // The cache key joins page ID, template ID and task ID as text, e.g. "p1", 42 and 7 give
        // "p1427". The same template yields different items for different tasks, so the task ID is
        // part of the key.
        Map<String, Map<String, Object>> itemMap = new LinkedHashMap<>();
        itemMap = pageCache.get(cacheKey, itemMap.getClass());
        // Only a non-empty cached map counts as a hit, so an empty result is looked up again on
        // every call.
        if (MapUtils.isNotEmpty(itemMap)) {
            return itemMap;
        }
        DynamicObject taskInfo = this.getTaskInfo(calTaskId);
        // When the task cannot be loaded, the method returns whatever the cache read gave (an
        // empty map or null) and caches nothing.
        if (SWCObjectUtils.isEmpty(taskInfo)) {
            return itemMap;
        }
        // The task record supplies the settlement currency and the rule version's total and net
        // salary IDs that getCalResultTplFormDB needs. That method can also return the calculation
        // rule's items, or null, when the template lists no result items.
        itemMap = getCalResultTplFormDB(calResultTplId, taskInfo);
        //更新缓存
        pageCache.put(cacheKey, itemMap);
        return itemMap;
    }

    /**
     * 获取人员字段信息
     */
    public Map<String, String> getCalPersonTplInfo(Long calTaskId, String calListViewIdStr, IFormView view) {
        Map<String, String> calPersonInfo = new LinkedHashMap<>(16);
        // With no list view ID, a default column set is built: the three fixed columns, then the
        // status columns from CalPersonListHelper, then add type, attached organization and pay
        // group. With an ID, the view's displayed column entries are used instead.
        if (!SWCStringUtils.isNotEmpty(calListViewIdStr)) {
            calPersonInfo.put("filenumber", ResManager.loadKDString("档案编号", "CalPersonListViewPlugin_5", "swc-hsas-formplugin", new Object[0]));
            calPersonInfo.put("name", ResManager.loadKDString("姓名", "CalPersonListViewPlugin_6", "swc-hsas-formplugin", new Object[0]));
            calPersonInfo.put("empnumber", ResManager.loadKDString("工号", "CalPersonListViewPlugin_7", "swc-hsas-formplugin", new Object[0]));
            // 获取所有字段
            CalPersonListHelper listHelper = new CalPersonListHelper();
            // 根据租户配置过滤个税状态字段显示与否
            Map<String, String> statusMap = listHelper.getStatusMap();
            // The tax flag is looked up per task and only removes the taxstatus column; the
            // history check below can remove it as well.
            Boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
            if (!enableTax) {
                statusMap.remove("taxstatus");
            }
            // 根据核算任务是否为历史任务过滤字段显示与否
            if (isHisTask(calTaskId, view)) {
                statusMap.remove("taxstatus");
                statusMap.remove("paystatus");
                statusMap.remove("allotstatus");
            }
            // Status columns are copied in statusMap's iteration order and placed after the three
            // fixed columns.
            for (Map.Entry<String, String> me : statusMap.entrySet()) {
                calPersonInfo.put(me.getKey(), me.getValue());
            }
            calPersonInfo.put("addfiletype", ResManager.loadKDString("添加方式", "CalPersonListViewPlugin_4", "swc-hsas-formplugin", new Object[0]));
            calPersonInfo.put("salaryfilev.adminorg.name", ResManager.loadKDString("挂靠行政组织", "CalPersonListViewPlugin_8", "swc-hsas-formplugin", new Object[0]));
            calPersonInfo.put("salaryfilev.empgroup.name", ResManager.loadKDString("计薪人员组", "CalPersonListViewPlugin_9", "swc-hsas-formplugin", new Object[0]));
            return calPersonInfo;
        } else {
            SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            // Only ishandleproration is read. A missing task, or any value other than "1", counts
            // as no proration and hides the isproration column.
            DynamicObject task = taskHelper.queryOne("ishandleproration", new QFilter("id", "=", calTaskId).toArray());
            boolean ishandleproration = task == null ? false : SWCStringUtils.equals("1", task.getString("ishandleproration"));
            // The view ID arrives as text and must parse as a long; Long.parseLong throws
            // NumberFormatException otherwise.
            long calListViewId = Long.parseLong(calListViewIdStr);
            SWCDataServiceHelper calListViewHelper = new SWCDataServiceHelper("hsas_callistview");
            // The list view is loaded by primary key. Its columnentryentity rows give the field
            // key, the caption and the isdisplay flag for each column.
            DynamicObject calListView = calListViewHelper.queryOne(Long.valueOf(calListViewId));
            DynamicObjectCollection viewEntry = calListView.getDynamicObjectCollection("columnentryentity");

            // filterKeySet collects the keys to hide: taxstatus when tax calculation is off,
            // isproration when the task does not handle proration, and always the
            // CALPERSON_FILTERKEY entries.
            Set<String> filterKeySet = new HashSet<>(16);
            //根据租户配置,获取核算任务依赖租户的参数为false, 需要过滤该字段
            Boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
            if (!enableTax) {
                filterKeySet.add("taxstatus");
            }
            if (!ishandleproration) {
                filterKeySet.add("isproration");
            }
            filterKeySet.addAll(Arrays.asList(CALPERSON_FILTERKEY));
            // Rows are read in collection order, so the resulting map follows the view's column
            // order. Rows not marked isdisplay, or whose field is in filterKeySet, are skipped.
            // Example: rows [name shown, taxstatus shown, note hidden] with tax off give {name}.
            for (int i = 0; i < viewEntry.size(); i++) {
                DynamicObject dy = viewEntry.get(i);
                if (!dy.getBoolean("isdisplay")) {
                    continue;
                }
                //过滤隐藏字段
                String key = dy.getString("field");
                if (filterKeySet.contains(key)) {
                    continue;
                }
                String fieldName = dy.getString("fieldname");
                calPersonInfo.put(key, fieldName);
            }
        }
        return calPersonInfo;
    }

    /**
     * 判断当前薪资核算任务为普通还是历史任务
     */
    private boolean isHisTask(Long calTaskId, IFormView view) {
        // The page cache holds the flag as the text "true" or "false"; any non-empty value counts
        // as already loaded, and only "true" means a history task.
        String isHisTask = view.getPageCache().get("isHisTask");
        // 当存在缓存时,直接返回结果
        if (SWCStringUtils.isNotEmpty(isHisTask)) {
            return SWCStringUtils.equals(Boolean.TRUE.toString(), isHisTask);
        }
        // 不存在缓存时,根据任务 id 获取对象存入缓存
        cacheTaskInfo(calTaskId, view);
        // After cacheTaskInfo the flag is read back from the page cache. If the task was not found
        // nothing was cached, so the method returns false and queries again on the next call.
        return SWCStringUtils.equals(Boolean.TRUE.toString(), view.getPageCache().get("isHisTask"));
    }

    /**
     * 缓存核算任务信息
     */
    private void cacheTaskInfo(Long calTaskId, IFormView view) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // queryOriginalOne reads only the task type and the proration flag, by task ID.
        DynamicObject calTask = helper.queryOriginalOne("tasktype,ishandleproration", new QFilter[]{new QFilter("id", "=", calTaskId)});
        // 缓存计薪任务是否为历史任务以及是否处理分摊
        if (calTask != null) {
            // The history flag is stored as the text of tasktype == "2", i.e. "true" or "false".
            // isProration keeps the raw ishandleproration value. Nothing is written when the task
            // is missing.
            view.getPageCache().put("isHisTask", String.valueOf(SWCStringUtils.equals(calTask.getString("tasktype"), "2")));
            view.getPageCache().put("isProration", calTask.getString("ishandleproration"));
        }
    }

    /**
     * 获取隐藏运算规则里面固定的薪资项目 hsas_calrule,return key= uniquecode,value =系统设置相关的薪资项目信息
     *
     * @param calTaskId 薪资核算任务id
     */
    public Map<String, Map<String, Object>> getSalaryItemByCalTaskId(Long calTaskId) {
        // A separate helper instance is created for getTaskInfo. The class has no instance fields,
        // so this gives the same result as calling it on this object.
        SalaryDetailResultListHelper listHelper = new SalaryDetailResultListHelper();
        DynamicObject taskInfo = listHelper.getTaskInfo(calTaskId);
        // Every failed step returns null rather than an empty map: a missing task, no rule
        // version, a missing rule, or a rule without item entries. Callers must be ready for null.
        if (SWCObjectUtils.isEmpty(taskInfo)) {
            return null;
        }
        Long calRuleVId = taskInfo.getLong("calrulev.id");
        if (calRuleVId == null || calRuleVId == 0) {
            //说明没有选择运算规则
            return null;
        }
        String queryField = "calruleitementry.salaryitem,calruleitementry.seq";
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
        QFilter filter = new QFilter("id", "=", calRuleVId);
        DynamicObject calRuleObj = helper.queryOne(queryField, new QFilter[]{filter});
        if (SWCObjectUtils.isEmpty(calRuleObj)) {
            return null;
        }
        DynamicObjectCollection entryColl = calRuleObj.getDynamicObjectCollection("calruleitementry");
        if (entryColl == null || entryColl.size() == 0) {
            return null;
        }
        // salaryItemMap maps each salary item ID to its entry's seq, and slItemList collects the
        // unique codes. Both come from each rule entry's salaryitem reference and feed one batched
        // item query.
        Map<Long, Integer> salaryItemMap = new HashMap<>(entryColl.size());
        List<String> slItemList = new ArrayList<>(10);
        //记录薪资项目ID和显示顺序
        for (DynamicObject entryObj : entryColl) {
            salaryItemMap.put(entryObj.getLong("salaryitem.id"), entryObj.getInt("seq"));
            slItemList.add(entryObj.getString("salaryitem.uniquecode"));
        }

        // The net and total salary IDs flag the matching items with isnetsalary and istotalsalary.
        // The pay group version's currency is the fallback currency for amount items that have no
        // output currency.
        Long netSalaryId = taskInfo.getLong("calrulev.netsalary.id");
        Long totalSalaryId = taskInfo.getLong("calrulev.totalsalary.id");
        DynamicObject calCurrency = taskInfo.getDynamicObject("payrollgroupv.currency");
        Map<String, Map<String, Object>> salaryItemInfoMap = getSalaryItemDataMap(salaryItemMap, slItemList, calCurrency, netSalaryId, totalSalaryId);
        // getSalaryItemDataMap returns null when no salary item matched the codes, and that null
        // is passed straight through.
        if (salaryItemInfoMap == null) {
            return null;
        }
        return salaryItemInfoMap;
    }

    /**
     * 获取薪资项目的列表相关的信息
     *
     * @param slList
     * @return
     */
    @Nullable
    private Map<String, Map<String, Object>> getSalaryItemDataMap(Map<Long, Integer> salaryItemMap, List<String> slList, DynamicObject calCurrency, Long netSalaryId, Long totalSalaryId) {
        Map<String, Object> itemMap;
        SWCDataServiceHelper salaryItemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        String queryField = "id,uniquecode,number,name,storagetype,dataprecision.scale,ispayoutitem,dataround.id,datatype.showtype,datatype.storagetype,datatype.name,datatype.id,datalength,outputcurrency";
        // All items are fetched in one "in" query on unique code; codes with no matching item are
        // simply missing from the result.
        QFilter filter = new QFilter("uniquecode", "in", slList);
        DynamicObject[] salaryItemColl = salaryItemHelper.query(queryField, new QFilter[]{filter});
        if (salaryItemColl == null || salaryItemColl.length == 0) {
            return null;
        }
        Map<String, Map<String, Object>> salaryItemInfoMap = new HashMap<>(salaryItemColl.length);
        String uniquecode;
        for (DynamicObject salaryItemObj : salaryItemColl) {
            uniquecode = salaryItemObj.getString("uniquecode");
            // Because an existing inner map is looked up first, a unique code that appears twice
            // in the query result updates the same inner map instead of making a second one.
            itemMap = salaryItemInfoMap.get(uniquecode);
            if (itemMap == null) {
                itemMap = new HashMap<>(16);
            }
            itemMap.put("ispayoutitem", salaryItemObj.getBoolean("ispayoutitem"));
            itemMap.put("dataroundId", salaryItemObj.getLong("dataround.id"));
            itemMap.put("number", salaryItemObj.getString("number"));
            itemMap.put("showType", salaryItemObj.getString("datatype.showtype"));


            //将薪资项目ID和薪资项目的显示顺序记录
            Long salaryItemId = salaryItemObj.getLong("id");
            itemMap.put("id", salaryItemId);
            // Long.equals compares values, so a null netSalaryId or totalSalaryId just gives false
            // for every item.
            itemMap.put("isnetsalary", salaryItemId.equals(netSalaryId));
            // salaryItemMap is null when getSLItemData calls this, and that method sets seq from
            // the template instead. With a map, an item absent from it gets a null seq.
            if (salaryItemMap != null) {
                itemMap.put("seq", salaryItemMap.get(salaryItemId));
            }
            itemMap.put("istotalsalary", salaryItemId.equals(totalSalaryId));

            itemMap.put("dataTypeName", salaryItemObj.getString("datatype.name"));
            itemMap.put("dataLength", salaryItemObj.getInt("datalength"));
            itemMap.put("uniquecode", uniquecode);
            String storagetype = salaryItemObj.getString("datatype.storagetype");
            itemMap.put("dataType", storagetype);
            itemMap.put("dataTypeId", salaryItemObj.getLong("datatype.id"));
            itemMap.put("name", salaryItemObj.getString("name"));

            //金额类型优先使用薪资项目的输出币别，没有时使用结算币别
            if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), storagetype)) {
                //金额类型
                DynamicObject outputCurrency = salaryItemObj.getDynamicObject("outputcurrency");
                // Amount items take scale, currency ID, number, name and sign from the item's
                // output currency, or from the task's settlement currency when none is set.
                // Example: no output currency and a settlement currency with amtprecision 2 give
                // scale 2. The currency ID is stored as a string.
                if (outputCurrency == null) {
                    outputCurrency = calCurrency;
                }
                itemMap.put("scale", outputCurrency.getInt("amtprecision"));
                //币别信息
                itemMap.put("calCurrencyId", String.valueOf(outputCurrency.getLong("id")));
                itemMap.put("calCurrencyNum", outputCurrency.getString("number"));
                itemMap.put("calCurrencyName", outputCurrency.getString("name"));
                itemMap.put("sign", outputCurrency.getString("sign"));

            } else {
                //非金额类型
                itemMap.put("scale", salaryItemObj.getInt("dataprecision.scale"));
            }
            // Non-amount items use the item's own dataprecision.scale. The outer map is a HashMap
            // keyed by unique code, so it has no useful order and callers must order by seq.
            salaryItemInfoMap.put(uniquecode, itemMap);
        }
        return salaryItemInfoMap;
    }

    /**
     * 获取数据库中的信息
     *
     * @param calResultTplId
     * @return key = uniquecode, value=对应的map
     **/
    private Map<String, Map<String, Object>> getCalResultTplFormDB(Long calResultTplId, DynamicObject taskInfo) {
        // Entries are added grouped by item kind in the order FT, SL/SI, BS, SD, SP, AC, not in
        // template order; the display order comes from each entry's seq.
        Map<String, Map<String, Object>> tempMap = new LinkedHashMap<>(16);
        //计算结果明细获取应该是按照结算币别
        DynamicObject calCurrency = taskInfo.getDynamicObject("payrollgroupv.currency");
        // The settlement currency's ID, number and name are read once here and passed to the BS,
        // SD, SP and accumulator loaders, so those items all show the settlement currency.
        Long calCurrencyId = calCurrency.getLong("id");
        String calCurrencyNum = calCurrency.getString("number");
        String calCurrencyName = calCurrency.getString("name");
        //明细结果使用结算币别精度
        int currencyAmtprecision = taskInfo.getInt("payrollgroupv.currency.amtprecision");

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        // The resultlist entries give the unique code, alias and seq of each item chosen on the
        // template.
        String queryField = "id,number,name,uniquecode,resultlist.itemunicodeid,resultlist.resultalias,resultlist.seq";
        QFilter filter = new QFilter("id", "=", calResultTplId);
        DynamicObject tplData = helper.queryOne(queryField, new QFilter[]{filter});
        if (tplData == null) {
            return tempMap;
        }
        DynamicObjectCollection resultDatas = tplData.getDynamicObjectCollection("resultlist");
        /*
         * 如果计算结果列表是空的，显示运算规则中固定的薪资项目
         */
        if (resultDatas == null || resultDatas.size() == 0) {
            // An empty result list falls back to the fixed salary items of the task's calculation
            // rule. That path returns its own map, or null, and skips the loaders below.
            SalaryDetailResultListHelper salaryDetailResultListHelper = new SalaryDetailResultListHelper();
            return salaryDetailResultListHelper.getSalaryItemByCalTaskId(taskInfo.getLong("id"));
        }
        //key = uniqueCode,value = 排序, key=uniqueCode, value=别名
        Map<String, Integer> seqMap = getSeqByDynamicObject(resultDatas);
        // Both lookup maps are keyed by unique code, so each loader can attach the alias and seq
        // after querying its own master entity.
        Map<String, String> aliasMap = getAliasByDynamicObject(resultDatas);
        //按不同的分类归类到不同的集合中，分别批量查询
        List<String> ftList = new ArrayList<>(10);
        List<String> slList = new ArrayList<>(10);
        List<String> bsList = new ArrayList<>(10);
        List<String> sdList = new ArrayList<>(10);
        List<String> spList = new ArrayList<>(10);
        List<String> acList = new ArrayList<>(10);
        //遍历计算结果模板中的项目，根据项目前缀分类
        for (DynamicObject dataObj : resultDatas) {
            // Unique codes are routed by prefix, and SL_ and SI_ share the salary item loader. A
            // code with any other prefix is dropped and gets no column. Example: ["SL_A", "FT_B",
            // "XX_C"] puts SL_A in slList, FT_B in ftList and drops XX_C.
            String uniqueCode = dataObj.getString("itemunicodeid");
            if (uniqueCode.startsWith("FT_")) {
                //取数
                ftList.add(uniqueCode);
            } else if (uniqueCode.startsWith("SL_") || uniqueCode.startsWith("SI_")) {
                //薪资项目
                slList.add(uniqueCode);
            } else if (uniqueCode.startsWith("BS_")) {
                //业务项目
                bsList.add(uniqueCode);
            } else if (uniqueCode.startsWith("SD_")) {
                //标准项目
                sdList.add(uniqueCode);
            } else if (uniqueCode.startsWith("SP_")) {
                //辅助项目
                spList.add(uniqueCode);
            } else if (uniqueCode.startsWith("AC_")) {
                //累计器
                acList.add(uniqueCode);
            }
        }
        if (ftList != null && ftList.size() > 0) {
            // Each non-empty list triggers one batched "in" query against that kind's master
            // entity; every loader writes into the same tempMap.
            getFTItemData(ftList, aliasMap, seqMap, tempMap);
        }
        // The rule version's total and net salary IDs are used only to flag salary items.
        Long totalSalaryId = taskInfo.getLong("calrulev.totalsalary.id");
        Long netSalaryId = taskInfo.getLong("calrulev.netsalary.id");
        if (slList != null && slList.size() > 0) {
            getSLItemData(slList, aliasMap, seqMap, calCurrency, totalSalaryId, netSalaryId, tempMap);
        }
        if (bsList != null && bsList.size() > 0) {
            // helper, queryField and filter are passed along, but each loader replaces them with
            // its own entity, field list and "in" filter before using them.
            getBSItemData(helper, queryField, filter, bsList, aliasMap, seqMap, currencyAmtprecision, calCurrencyId, calCurrencyNum, calCurrencyName, tempMap);
        }
        if (sdList != null && sdList.size() > 0) {
            getSDItemData(helper, queryField, filter, sdList, aliasMap, seqMap, currencyAmtprecision, calCurrencyId, calCurrencyNum, calCurrencyName, tempMap);
        }
        if (spList != null && spList.size() > 0) {
            getSPItemData(helper, queryField, filter, spList, aliasMap, seqMap, currencyAmtprecision, calCurrencyId, calCurrencyNum, calCurrencyName, tempMap);
        }
        if (acList != null && acList.size() > 0) {
            getAccItemData(helper, queryField, filter, acList, aliasMap, currencyAmtprecision, calCurrencyId, seqMap, calCurrencyNum, calCurrencyName, tempMap);
        }
        return tempMap;

    }

    /*
     * 获取累计器的相关信息
     */
    private void getAccItemData(SWCDataServiceHelper helper, String queryField, QFilter filter, List<String> acList,
                                Map<String, String> aliasMap, int currencyAmtprecision, Long calCurrencyId, Map<String, Integer> seqMap, String calCurrencyNum, String calCurrencyName, Map<String, Map<String, Object>> tempMap) {
        String uniqueCode;
        String number;
        String name;
        // Accumulators are read by unique code with queryOriginalCollection. A row's name is
        // replaced by the template alias when the alias is non-empty.
        helper = new SWCDataServiceHelper("hsas_accumulator");
        queryField = "id,number,name,uniquecode,datatype.showtype,datatype.storagetype,dataprecision.scale";
        filter = new QFilter("uniquecode", "in", acList);
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[]{filter});
        for (DynamicObject resultObj : result) {
            name = resultObj.getString("name");
            uniqueCode = resultObj.getString("uniquecode");
            String alias = getAlias(uniqueCode, aliasMap);
            if (SWCStringUtils.isNotEmpty(alias)) {
                name = alias;
            }
            Map<String, Object> dataMap = new HashMap<>(16);
            Long id = resultObj.getLong("id");
            dataMap.put("id", id);
            dataMap.put("name", name);
            dataMap.put("uniquecode", uniqueCode);
            number = resultObj.getString("number");
            dataMap.put("number", number);
            String showType = resultObj.getString("datatype.showtype");
            dataMap.put("showType", showType);
            String dataType = resultObj.getString("datatype.storagetype");
            dataMap.put("dataType", dataType);
            // Number accumulators get length 13 and their own precision scale. Amount accumulators
            // get length 13, the settlement currency's precision and the currency details. Other
            // show types get neither length nor scale.
            if (SWCStringUtils.equals(showType, SWCShowType.NUM.getCode())) {
                //数值
                dataMap.put("dataLength", 13);
                Integer scale = resultObj.getInt("dataprecision.scale");
                if (scale != null) {
                    dataMap.put("scale", scale);
                }
            } else if (SWCStringUtils.equals(showType, SWCShowType.AMOUNT.getCode())) {
                //金额为金额精度小数位
                dataMap.put("dataLength", 13);
                dataMap.put("scale", currencyAmtprecision);
                dataMap.put("calCurrencyId", String.valueOf(calCurrencyId));
                dataMap.put("calCurrencyNum", calCurrencyNum);
                dataMap.put("calCurrencyName", calCurrencyName);
            }
            // Items with no entry in the template's seq map get seq 0 from getSeq.
            int seq = this.getSeq(uniqueCode, seqMap);
            dataMap.put("seq", seq);
            tempMap.put(uniqueCode, dataMap);
        }
    }


    /**
     * Returns the template seq for a unique code, or 0 when the code has no entry or its seq is
     * null.
     */
    private int getSeq(String uniqueCode, Map<String, Integer> seqMap) {
        Integer seq;
        seq = seqMap.get(uniqueCode);
        if (seq != null) {
            return seq;
        }
        return 0;
    }

    /**
     * 检测别名
     *
     * @param uniqueCode uniqueCode
     * @param aliasMap   aliasMap
     * @return String
     */
    private String getAlias(String uniqueCode, Map<String, String> aliasMap) {
        // A code missing from the map and a template row with an empty alias both lead callers to
        // keep the master record's name.
        return aliasMap.get(uniqueCode);
    }

    /*
     * 获取支持薪资项目相关的信息
     */
    private void getSPItemData(SWCDataServiceHelper helper, String queryField, QFilter filter, List<String> spList,
                               Map<String, String> aliasMap, Map<String, Integer> seqMap, int currencyAmtprecision, Long calCurrencyId, String calCurrencyNum, String calCurrencyName, Map<String, Map<String, Object>> tempMap) {
        String uniqueCode;
        String number;
        String name;
        // Support items use their own datalength for the text show type. Number items get length
        // 13 and their precision scale, and amount items get the settlement currency's precision
        // and details.
        helper = new SWCDataServiceHelper("hsbs_supportitem");
        queryField = "id,number,name,uniquecode,datatype.showtype,datatype.storagetype,datalength,dataprecision.scale";
        filter = new QFilter("uniquecode", "in", spList);
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[]{filter});
        for (DynamicObject resultObj : result) {
            name = resultObj.getString("name");
            uniqueCode = resultObj.getString("uniquecode");
            String alias = getAlias(uniqueCode, aliasMap);
            if (SWCStringUtils.isNotEmpty(alias)) {
                name = alias;
            }
            Map<String, Object> dataMap = new HashMap<>(16);
            // Unlike accumulators and business items, support item maps hold no id.
            dataMap.put("name", name);
            dataMap.put("uniquecode", uniqueCode);
            number = resultObj.getString("number");
            dataMap.put("number", number);
            String showType = resultObj.getString("datatype.showtype");
            dataMap.put("showType", showType);
            String dataType = resultObj.getString("datatype.storagetype");
            dataMap.put("dataType", dataType);
            if (SWCStringUtils.equals(showType, SWCShowType.NUM.getCode())) {
                //数值
                dataMap.put("dataLength", 13);
                Integer scale = resultObj.getInt("dataprecision.scale");
                if (scale != null) {
                    dataMap.put("scale", scale);
                }
            } else if (SWCStringUtils.equals(showType, SWCShowType.TEXT.getCode())) {
                //文本
                Integer dataLength = resultObj.getInt("datalength");
                dataMap.put("dataLength", dataLength);
            } else if (SWCStringUtils.equals(showType, SWCShowType.AMOUNT.getCode())) {
                //金额为金额精度小数位
                dataMap.put("dataLength", 13);
                dataMap.put("scale", currencyAmtprecision);
                dataMap.put("calCurrencyId", String.valueOf(calCurrencyId));
                dataMap.put("calCurrencyNum", calCurrencyNum);
                dataMap.put("calCurrencyName", calCurrencyName);
            }
            int seq = this.getSeq(uniqueCode, seqMap);
            dataMap.put("seq", seq);
            tempMap.put(uniqueCode, dataMap);
        }
    }

    /*
     * 获取标准项目的相关的信息
     */
    private void getSDItemData(SWCDataServiceHelper helper, String queryField, QFilter filter, List<String> sdList,
                               Map<String, String> aliasMap, Map<String, Integer> seqMap, int currencyAmtprecision, Long calCurrencyId, String calCurrencyNum, String calCurrencyName, Map<String, Map<String, Object>> tempMap) {
        String uniqueCode;
        String number;
        String name;
        helper = new SWCDataServiceHelper("hsbs_standarditem");
        // Standard items are always treated as amount type, with length 13 and settlement currency
        // details, whatever their own data type is.
        queryField = "id,number,name,uniquecode,currency";
        filter = new QFilter("uniquecode", "in", sdList);
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[]{filter});
        for (DynamicObject resultObj : result) {
            name = resultObj.getString("name");
            uniqueCode = resultObj.getString("uniquecode");
            String alias = getAlias(uniqueCode, aliasMap);
            if (SWCStringUtils.isNotEmpty(alias)) {
                name = alias;
            }
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("name", name);
            dataMap.put("uniquecode", uniqueCode);
            number = resultObj.getString("number");
            dataMap.put("number", number);
            //标准项目按金额类型处理
            dataMap.put("showType", SWCShowType.AMOUNT.getCode());
            dataMap.put("dataType", SWCShowType.AMOUNT.getCode());
            dataMap.put("dataLength", 13);
            // The scale defaults to 2 and is replaced by the settlement currency precision when
            // currency.amtprecision yields a value. The item's own precision is used only for that
            // check, never as the scale.
            Integer amtprecision = resultObj.getInt("currency.amtprecision");
            dataMap.put("scale", 2);
            if (amtprecision != null) {
                dataMap.put("scale", currencyAmtprecision);
            }
            int seq = this.getSeq(uniqueCode, seqMap);
            dataMap.put("seq", seq);
            dataMap.put("calCurrencyId", String.valueOf(calCurrencyId));
            dataMap.put("calCurrencyNum", calCurrencyNum);
            dataMap.put("calCurrencyName", calCurrencyName);
            tempMap.put(uniqueCode, dataMap);
        }
    }

    /*
     * 获取业务项目的取数相关的信息
     */
    private void getBSItemData(SWCDataServiceHelper helper, String queryField, QFilter filter, List<String> bsList,
                               Map<String, String> aliasMap, Map<String, Integer> seqMap, int currencyAmtprecision, Long calCurrencyId, String calCurrencyNum, String calCurrencyName, Map<String, Map<String, Object>> tempMap) {
        String uniqueCode;
        String number;
        String name;
        helper = new SWCDataServiceHelper("hsbs_bizitem");
        // Business items also select scalelimit, which holds the scale for number types as text.
        queryField = "id,number,name,uniquecode,datatype.showtype,datatype.storagetype,datalength,scalelimit";
        filter = new QFilter("uniquecode", "in", bsList);
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[]{filter});
        for (DynamicObject resultObj : result) {
            name = resultObj.getString("name");
            uniqueCode = resultObj.getString("uniquecode");
            String alias = getAlias(uniqueCode, aliasMap);
            if (SWCStringUtils.isNotEmpty(alias)) {
                name = alias;
            }
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("id", resultObj.getLong("id"));
            dataMap.put("name", name);
            dataMap.put("uniquecode", uniqueCode);
            number = resultObj.getString("number");
            dataMap.put("number", number);
            String showType = resultObj.getString("datatype.showtype");
            dataMap.put("showType", showType);
            String dataType = resultObj.getString("datatype.storagetype");
            dataMap.put("dataType", dataType);
            // datalength is kept when present; amount and number types then overwrite it with 13.
            Integer dataLength = resultObj.getInt("datalength");
            if (dataLength != null) {
                dataMap.put("dataLength", dataLength);
            }
            //默认精度
            dataMap.put("scale", 10);
            // Unlike the other loaders, this branch tests the storage type, not the show type. The
            // scale starts at 10; amount types switch it to the settlement precision, and number
            // types to the parsed scalelimit when that is non-empty. Example: NUM with scalelimit
            // "4" gives scale 4, and NUM with an empty scalelimit keeps 10.
            if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                //金额为金额精度小数位
                dataMap.put("dataLength", 13);
                dataMap.put("scale", currencyAmtprecision);
                dataMap.put("calCurrencyId", String.valueOf(calCurrencyId));
                dataMap.put("calCurrencyNum", calCurrencyNum);
                dataMap.put("calCurrencyName", calCurrencyName);
            } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType)) {
                //数值
                dataMap.put("dataLength", 13);
                String scaleLimit = resultObj.getString("scalelimit");
                //默认：10
                if (SWCStringUtils.isNotEmpty(scaleLimit)) {
                    // Integer.parseInt throws NumberFormatException when scalelimit is not plain
                    // integer text.
                    dataMap.put("scale", Integer.parseInt(scaleLimit));
                }
            }
            int seq = this.getSeq(uniqueCode, seqMap);
            dataMap.put("seq", seq);
            tempMap.put(uniqueCode, dataMap);
        }
    }

    /**
     * 获取薪资的相关的信息
     *
     * @param slList
     */
    private void getSLItemData(List<String> slList, Map<String, String> aliasMap, Map<String, Integer> seqMap,
                               DynamicObject calCurrency, Long totalSalaryId, Long netSalaryId, Map<String, Map<String, Object>> tempMap) {
        // Passing null for salaryItemMap leaves seq unset in getSalaryItemDataMap; it is filled in
        // below from the template's seq map.
        Map<String, Map<String, Object>> itemMap = getSalaryItemDataMap(null, slList, calCurrency, netSalaryId, totalSalaryId);
        if (itemMap == null || itemMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Map<String, Object>> entry : itemMap.entrySet()) {
            String uniqueCode = entry.getKey();
            Map<String, Object> dataMap = entry.getValue();
            int seq = this.getSeq(uniqueCode, seqMap);
            // A non-empty template alias replaces the salary item name. The inner maps from
            // getSalaryItemDataMap are extended in place and then put into tempMap.
            String name = aliasMap.get(uniqueCode);
            if (SWCStringUtils.isNotEmpty(name)) {
                dataMap.put("name", name);
            }
            dataMap.put("seq", seq);
            dataMap.put("uniquecode", uniqueCode);
            tempMap.put(uniqueCode, dataMap);
        }
    }

    /**
     * 获取取数相关的信息
     *
     * @param ftList
     */
    private void getFTItemData(List<String> ftList, Map<String, String> aliasMap, Map<String, Integer> seqMap, Map<String, Map<String, Object>> tempMap) {
        String uniqueCode;
        String itemNumber;
        String name;
        SWCDataServiceHelper helper;
        String queryField;
        QFilter filter;
        // Fetch items select their precision and rounding references by ID and no data length.
        helper = new SWCDataServiceHelper("hsbs_fetchitem");
        queryField = "id,number,name,datatype.showtype,datatype.storagetype,uniquecode,dataround.id,dataprecision.id";
        filter = new QFilter("uniquecode", "in", ftList);
        DynamicObjectCollection result = helper.queryOriginalCollection(queryField, new QFilter[]{filter});
        for (DynamicObject resultObj : result) {
            name = resultObj.getString("name");
            uniqueCode = resultObj.getString("uniquecode");
            String alias = getAlias(uniqueCode, aliasMap);
            if (SWCStringUtils.isNotEmpty(alias)) {
                name = alias;
            }
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("name", name);
            dataMap.put("uniquecode", uniqueCode);
            itemNumber = resultObj.getString("number");
            dataMap.put("number", itemNumber);
            String showType = resultObj.getString("datatype.showtype");
            dataMap.put("showType", showType);
            String dataType = resultObj.getString("datatype.storagetype");
            dataMap.put("dataType", dataType);
            // Number fetch items take their scale from the precision ID through
            // ItemDataUtils.getScal and keep the rounding rule ID as dataRound. Text items get
            // length 50; other show types get neither length nor scale.
            if (SWCStringUtils.equals(showType, SWCShowType.NUM.getCode())) {
                //数值
                long precision = resultObj.getLong("dataprecision.id");
                //获取取数舍入规则
                long dataRound = resultObj.getLong("dataround.id");
                dataMap.put("dataLength", 13);
                dataMap.put("scale", ItemDataUtils.getScal(precision));
                dataMap.put("dataRound", dataRound);
            } else if (SWCStringUtils.equals(showType, SWCShowType.TEXT.getCode())) {
                //文本
                dataMap.put("dataLength", 50);
            }
            int seq = this.getSeq(uniqueCode, seqMap);
            dataMap.put("seq", seq);
            tempMap.put(uniqueCode, dataMap);
        }
    }

    /**
     * 根据字段类型获取对应的显示类型
     *
     * @param fieldType
     */
    public String getBCDataType(String fieldType) {
        // Maps a field's Java type name to a show type: "BigDecimal" to number, "Date" to date,
        // and anything else to text.
        if (SWCStringUtils.equals(fieldType, "BigDecimal")) {
            //金额、数值、比例都是同样的类型
            return SWCShowType.NUM.getCode();
        } else if (SWCStringUtils.equals(fieldType, "Date")) {
            //日期不分精确型还是日期段型
            return SWCShowType.DATE.getCode();
        } else {
            //主要是文本型
            return SWCShowType.TEXT.getCode();
        }
    }

    /**
     * 把别名信息从实体中取出, key=uniquecode, value=别名
     *
     * @param resultDatas
     */
    private Map<String, String> getAliasByDynamicObject(DynamicObjectCollection resultDatas) {
        // Each result row maps its unique code to its alias, which may be empty. Codes that repeat
        // keep the last row's alias.
        Map<String, String> retMap = new HashMap<>(16);
        if (resultDatas == null || resultDatas.size() == 0) {
            return retMap;
        }
        for (DynamicObject resultData : resultDatas) {
            String resultUnicode = resultData.getString("itemunicodeid");
            String alias = resultData.getString("resultalias");
            retMap.put(resultUnicode, alias);
        }
        return retMap;
    }

    /**
     * 取得可以用于排序的内容
     *
     * @param resultDatas
     * @return key = uniqueCode, value = 排序
     */
    private Map<String, Integer> getSeqByDynamicObject(DynamicObjectCollection resultDatas) {
        // Same shape as the alias map but holding seq; a repeated unique code keeps the last row's
        // seq.
        Map<String, Integer> retMap = new HashMap<>(16);
        if (resultDatas == null || resultDatas.size() == 0) {
            return retMap;
        }
        for (DynamicObject resultData : resultDatas) {
            String resultUnicode = resultData.getString("itemunicodeid");
            Integer seq = resultData.getInt("seq");
            retMap.put(resultUnicode, seq);
        }
        return retMap;
    }

    /**
     * 根据薪资核算任务id取出相关的信息
     */
    public DynamicObject getTaskInfo(Long calTaskId) {
        // Callers test the result with SWCObjectUtils.isEmpty, because queryOne can give no task
        // for an unknown ID.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // The field list includes the rule version's total and net salary IDs and the pay group
        // currency precision that the item loaders rely on.
        String field = "name,payrollgroup.name,payrollgroupv.name,payrollgroupv.bsed,payrollgroupv.bsled,calrule.name,calrulev,calrulev.name,calrulev.bsed,calrulev.totalsalary.id,calrulev.netsalary.id,calrulev.bsled,payrolldate,calcount,period.name,payrollgroupv.currency.amtprecision";
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        QFilter[] filters = {taskFilter};
        return helper.queryOne(field, filters);
    }

    /**
     * 根据薪资组版本ID，获取到薪资组ID
     */
    public long getPayGroupIdByVid(long payRollGroupVid) {
        // Reads the pay group version row by its ID and returns its boid as the pay group ID.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        String queryField = "id,number,boid";
        QFilter filter = new QFilter("id", "=", payRollGroupVid);
        DynamicObject result = helper.queryOne(queryField, new QFilter[]{filter});
        return result.getLong("boid");
    }


    /**
     * 获取计算结果模板的可以选择的装载列表
     *
     * @param payRollGroupId
     * @return
     */
    public DynamicObjectCollection getCalResultTpl(Long payRollGroupId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresulttpl");
        String queryField = "id,number,name";
        // Templates must have status C and enable 1, list the pay group in payrollgroups, and have
        // a bsed no later than the date SWCDateTimeUtils.getDateWithoutMinTs gives for now. Only
        // id, number and name are returned.
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        filter.and("payrollgroups.fbasedataid_id", "=", payRollGroupId);
        filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));

        //选单据状态为审核通过的，有效状态为启动
        return helper.queryOriginalCollection(queryField, new QFilter[]{filter});
    }

    /**
     * 获取导出的表头信息
     *
     * @param isImport       是否为导入模板表头：true导入模板，false导出数据
     * @param gridItemInfo   表格项目信息
     * @param payRollListInfo  人员列表项目信息
     * @param calResultTplId 计算结果模板的ID
     * @return key=唯一编码，value=别名/字段显示名
     */
    public Map<String, String> getExportHeaders(boolean isImport, Map<String, Map<String, Object>> gridItemInfo, Map<String, String> payRollListInfo,
                                                Long calResultTplId) {
        Map<String, String> headerMap = new LinkedHashMap<>(16);
        // With a null or zero template ID, the person columns are copied in their given order;
        // otherwise file number, name and employee number are moved to the front.
        if (calResultTplId == null || calResultTplId == 0) {
            //为空的情况全量也输出
            for (Map.Entry<String, String> entry : payRollListInfo.entrySet()) {
                String key = entry.getKey();
                headerMap.put(key, entry.getValue());
            }
        } else {
            //如果人员列表需要显示固定的列，将其归类到前面
            //取出所有的固定列字段
            List<String> fixedColumnNumberList = Arrays.asList("empnumber", "name", "filenumber");
            // fixedColumnList follows payRollListInfo's order, not the order of
            // fixedColumnNumberList. Example: person keys [addfiletype, name, empnumber] give
            // headers name, empnumber, addfiletype.
            List<String> fixedColumnList = payRollListInfo.keySet().stream()
                    .filter(single -> fixedColumnNumberList.contains(single)).collect(Collectors.toList());
            //把固定列放在最前面展示
            for (String column : fixedColumnList) {
                headerMap.put(column, payRollListInfo.get(column));
            }
            //再把其他字段拼接到后面
            for (Map.Entry<String, String> entry : payRollListInfo.entrySet()) {
                String key = entry.getKey();
                if (fixedColumnList.contains(key)) {
                    continue;
                }
                headerMap.put(key, entry.getValue());
            }
        }

        if (gridItemInfo == null || gridItemInfo.size() == 0) {
            return headerMap;
        }
        // Grid items come after the person columns, in gridItemInfo's iteration order, keyed by
        // unique code and captioned by name.
        Iterator<Map<String, Object>> it = gridItemInfo.values().iterator();
        String number = "";
        String name = "";
        boolean allowResultCover = false;
        while (it.hasNext()) {
            Map<String, Object> itemMap = it.next();
            number = MapUtils.getString(itemMap, "uniquecode");
            name = MapUtils.getString(itemMap, "name");
            // Import headers take only items whose allowresultcover is true;
            // MapUtils.getBooleanValue treats a missing key as false. Export headers take every
            // item.
            if (isImport) {
                //如果是导入表头，则取出来允许覆盖结果的字段
                allowResultCover = MapUtils.getBooleanValue(itemMap, "allowresultcover");
                if (allowResultCover) {
                    // An item whose unique code equals a person column key overwrites that caption
                    // but keeps the column's earlier position in the LinkedHashMap.
                    headerMap.put(number, name);
                }
            } else {
                //导出数据，全量输出
                headerMap.put(number, name);
            }
        }

        return headerMap;
    }

    /**
     * 根据相关的信息构造呼出的list界面的参数
     *
     * @param parentPageId 父界面的ID
     * @param calResultTplId 计算结果模板的ID
     * @param calTaskId      薪资核算任务的ID
     */
    public ListShowParameter getCalTableListForm(String parentPageId, long calTaskId, Long calResultTplId) {
        ListShowParameter showParameter = new ListShowParameter();
        // The page ID joins parent page ID, task ID and template ID, e.g. parent "p1", task 7 and
        // template 42 give "p1bill7tpl42". openCalResultDetailPage uses this ID as its app-cache
        // key prefix.
        showParameter.setPageId(parentPageId + "bill" + calTaskId + "tpl" + calResultTplId);
        showParameter.setFormId("hsas_calpersonlist");
        showParameter.setBillFormId("hsas_calperson");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setHasRight(true);
        // Only the task ID becomes a custom parameter here; openCalResultDetailPage puts the
        // template ID in the app cache under this page ID.
        showParameter.setCustomParam("payrolltaskdataid", calTaskId);
        return showParameter;
    }

    /**
     * 增加构造薪资核算相关的参数
     *
     * @param calTaskId    薪资核算任务的ID
     * @param taskInfo     分装好的任务信息
     * @param showParameter 最初构造参数
     */
    @SdkDeprecated
    public void addSalaryDetailParam(long calTaskId, Map<String, String> taskInfo, ListShowParameter showParameter) {
        // Copies values from the map built by getTaskInfoToMap into custom parameters, some under
        // other names: orgId becomes org, calCount becomes calTimes and calPeriodVId becomes
        // calPeriodId. A missing map key gives a null parameter.
        showParameter.setCustomParam("payrolltaskdatanumber", taskInfo.get("payrolltaskdatanumber"));
        showParameter.setCustomParam("payrolltaskdataid", calTaskId);
        //薪资核算任务的相关信息
        showParameter.setCustomParam("org", taskInfo.get("orgId"));
        showParameter.setCustomParam("name", taskInfo.get("name"));
        showParameter.setCustomParam("startdate", taskInfo.get("startdate"));
        showParameter.setCustomParam("enddate", taskInfo.get("enddate"));
        showParameter.setCustomParam("calListViewVid", taskInfo.get("calListViewVid"));
        showParameter.setCustomParam("payrollgroup", taskInfo.get("payrollgroup"));
        showParameter.setCustomParam("payrollgroupv", taskInfo.get("payrollgroupv"));
        showParameter.setCustomParam("payrolldate", taskInfo.get("payrolldate"));
        showParameter.setCustomParam("calTaskType", taskInfo.get("calTaskType"));
        showParameter.setCustomParam("payRollSceneVId", taskInfo.get("payRollSceneVId"));
        //核算期间 id
        showParameter.setCustomParam("calPeriodId", taskInfo.get("calPeriodVId"));
        //运算规则 id
        showParameter.setCustomParam("calRuleId", taskInfo.get("calRuleId"));
        //运算规则版本id
        showParameter.setCustomParam("calRuleVId", taskInfo.get("calRuleVId"));
        showParameter.setCustomParam("calTimes", taskInfo.get("calCount"));

        showParameter.setCustomParam("orgName", taskInfo.get("orgName"));
        showParameter.setCustomParam("taskstatus", taskInfo.get("taskstatus"));
        showParameter.setCustomParam("countryId", taskInfo.get("countryId"));
        //是否编辑
        showParameter.setCustomParam("isEdit", Boolean.FALSE);
        // These flags are fixed on every call and do not depend on the task map.
        showParameter.setCustomParam("isSplitPage", Boolean.TRUE);
        showParameter.setCustomParam("isShowNotCover", Boolean.TRUE);

        showParameter.setCustomParam("notShowColumns", null);
        showParameter.setCustomParam("editColumns", null);
        //是否显示核算单项
        showParameter.setCustomParam("isShowSalaryItem", Boolean.FALSE);
    }

    /**
     * 根据薪资核算任务id取出相关的信息，并导入map中
     */
    @SdkDeprecated
    public Map<String, String> getTaskInfoToMap(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        Map<String, String> map = new HashMap<>(16);
        // Loads the task by primary key with the listed fields; an unknown ID returns null instead
        // of an empty map.
        DynamicObject dy = helper.queryOne("number,org.id,name,startdate,enddate,calcount,calrule.id,calrulev.id,org.name,taskstatus,country.id,payrollgroup.id,payrolldate,payrollgroupv.id,tasktype,payrollscenev.id,period.id,callistviewv.id",
                taskId);
        if (null == dy) {
            return null;
        }
        // Every value is stored as a string so that the map can feed addSalaryDetailParam
        // directly.
        String orgStr = dy.getString("org.id");
        String name = dy.getString("name");
        String startDate = dy.getString("startdate");
        String endDate = dy.getString("enddate");
        String calCount = dy.getString("calcount");
        String calRuleId = dy.getString("calrule.id");
        String calRuleVId = dy.getString("calrulev.id");
        String orgName = dy.getString("org.name");
        String taskstatus = dy.getString("taskstatus");
        String calListViewVid = dy.getString("callistviewv.id");
        long countryId = dy.getLong("country.id");
        String calTaskType = dy.getString("tasktype");
        String payRollSceneId = dy.getString("payrollscenev.id");
        String calPeriodId = dy.getString("period.id");
        map.put("payrolltaskdatanumber", dy.getString("number"));
        map.put("orgId", orgStr);
        map.put("name", name);
        map.put("startdate", startDate);
        map.put("enddate", endDate);
        map.put("calCount", calCount);
        map.put("calRuleId", calRuleId);
        map.put("calRuleVId", calRuleVId);
        map.put("orgName", orgName);
        map.put("taskstatus", taskstatus);
        map.put("countryId", String.valueOf(countryId));
        map.put("payrollgroup", dy.getString("payrollgroup.id"));
        map.put("payrollgroupv", dy.getString("payrollgroupv.id"));
        map.put("payrolldate", dy.getString("payrolldate"));
        map.put("calTaskType", calTaskType);
        map.put("payRollSceneVId", payRollSceneId);
        map.put("calPeriodVId", calPeriodId);
        map.put("calListViewVid", calListViewVid);
        return map;
    }

    /**
     * 打开中间层计算表格页面
     */
    @SdkDeprecated
    public static FormShowParameter openCalResultDetailPage(Long calResultTplId, Long calTaskId, String parentPageId) {
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        FormShowParameter showParameter = helper.getCalTableListForm(parentPageId, calTaskId, calResultTplId);
        if (showParameter == null) {
            return null;
        }
        // The template ID is stored in the shared app cache under the page ID plus
        // "_calResultTplCache", because the show parameter carries only the task ID; any code
        // holding the page ID can read it back.
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String pageId = showParameter.getPageId();
        appCache.put(pageId + "_calResultTplCache", calResultTplId);
        showParameter.setCaption(ResManager.loadKDString("薪资明细结果", "HSASCalResultDetailPlugin_2", "swc-hsas-formplugin", new Object[0]));
        //增加一个自定义的参数 pageType,标识薪资明细结果页面
        showParameter.setCustomParam("pageType", "salaryDetailResultPage");
        return showParameter;
    }

    /**
     * 通过薪酬核算任务id，进行查询对应的薪酬组信息，进行打开界面
     */
    public static ListShowParameter openCalResultTplPage(Long calTaskId, DynamicObjectCollection calResultTpls) {
        // Returns null when no templates are offered, so the caller must check the result before
        // showing a form.
        if (calResultTpls == null || calResultTpls.size() == 0) {
            return null;
        }
        // The offered template IDs are added to the list filter, so the chooser shows only
        // templates from this collection.
        Set<Long> calResultTplIds = calResultTpls.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        // 先根据薪酬核算任务所属的薪酬组获取计算结果模板
        Map<String, Object> calMessage = SalaryDetailResultListHelper.getCalMessage(calTaskId);
        // The task's pay group version ID is turned into the pay group ID through
        // HSASCalResultListHelper. Templates are then filtered by pay group, start date, status C
        // and enable 1, the same way getCalResultTpl filters them.
        long payRollGroupVid = MapUtils.getLong(calMessage, "payRollGroupVid");
        long payRollGroupId = HSASCalResultListHelper.getPayGroupIdByVid(payRollGroupVid);

        QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", payRollGroupId);
        filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        //只保留传入的计算结果模板
        filter.and("id", "in", calResultTplIds);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);

        ListShowParameter showParameter = new ListShowParameter();
        //设置默认的模板
        long defaultTplId = getDefaultTplId(calResultTpls);
        // A template marked as default is preselected; 0 means none was found, and no row is
        // selected.
        if (defaultTplId > 0) {
            showParameter.setSelectedRow(defaultTplId);
        }
        showParameter.setBillFormId("hsas_calresulttpl");
        // Opens as a modal, single-select, untitled bos_listf7 lookup over hsas_calresulttpl,
        // sized 960 by 580 pixels.
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("选择模板", "HSASCalResultDetailPlugin_1", "swc-hsas-formplugin", new Object[0]));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));

        // Set Width and Height
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        showParameter.setHasRight(true);
        return showParameter;
    }

    /**
     * 获得默认的计算结果模板ID
     * @param calResultTpls
     * @return
     */
    private static long getDefaultTplId(DynamicObjectCollection calResultTpls) {
        // 遍历结果信息、判断是否为默认、设置默认显示
        for (DynamicObject dataObj : calResultTpls) {
            // The first template whose isdefault text is non-empty is chosen; the value itself is
            // not compared, so any non-empty text counts as default.
            String isDefault = dataObj.getString("isdefault");
            if (SWCStringUtils.isNotEmpty(isDefault)) {
                return dataObj.getLong("id");
            }
        }
        return 0;
    }

    /**
     * 所有满足条件的计算结果模板
     * @param calTaskId
     */
    public static DynamicObjectCollection getCalResultTplInfo(Long calTaskId) {
        // Resolves the task's pay group and leaves template selection to
        // CalResultTplAddItemServiceHelper.getCalResultTpl, not the instance getCalResultTpl in
        // this class.
        Map<String, Object> calMessage = SalaryDetailResultListHelper.getCalMessage(calTaskId);
        long payRollGroupVid = MapUtils.getLong(calMessage, "payRollGroupVid");
        long payRollGroupId = HSASCalResultListHelper.getPayGroupIdByVid(payRollGroupVid);
        // 获取计算结果模板
        CalResultTplAddItemServiceHelper helper = new CalResultTplAddItemServiceHelper();
        return helper.getCalResultTpl(payRollGroupId);
    }


    /**
     * 获得计算基础信息
     */
    private static Map<String, Object> getCalMessage(Long calTaskId) {
        Map<String, Object> map = new HashMap<>();
        // An unknown task gives an empty map.
        DynamicObject taskInfo = SalaryDetailResultListHelper.getTaskInfoObj(calTaskId);
        if (taskInfo == null) {
            return map;
        }
        // 薪酬核算任务
        String taskName = taskInfo.getString("name");
        // 薪酬组，取版本号
        String payRollGroupName = taskInfo.getString("payrollgroupv.name");
        Date groupbred = taskInfo.getDate("payrollgroupv.bsed");
        // Pay group and rule captions get their version start date added as yyyyMMdd after a
        // space. A rule with no start date ends with a trailing space, e.g. rule "R" becomes "R ".
        String groupbredStr = SWCDateTimeUtils.format(groupbred, "yyyyMMdd");
        // 运算规则
        String calRuleName = taskInfo.getString("calrulev.name");
        Date rulebred = taskInfo.getDate("calrulev.bsed");
        String rulebredStr;
        if (rulebred != null) {
            rulebredStr = SWCDateTimeUtils.format(rulebred, "yyyyMMdd");
        } else {
            rulebredStr = "";
        }
        // 发薪日
        Date payRollDate = taskInfo.getDate("payrolldate");
        String payRollDateStr = SWCDateTimeUtils.formatDate(payRollDate);
        payRollGroupName = String.format("%s %s", payRollGroupName, groupbredStr);
        calRuleName = String.format("%s %s", calRuleName, rulebredStr);
        // 核算期间信息为空
        String periodInfo = "";
        // periodInfo is always empty text.
        map.put("taskName", taskName);
        map.put("payRollGroupName", payRollGroupName);
        map.put("payRollGroupVid", taskInfo.getLong("payrollgroupv.id"));
        map.put("calRuleName", calRuleName);
        map.put("calRuleVid", taskInfo.getLong("calrulev.id"));
        map.put("periodInfo", periodInfo);
        map.put("payRollDateStr", payRollDateStr);
        Long orgId = taskInfo.getLong("org.id");
        // orgId is put into the map only when the lookup gives a non-null value.
        if (orgId != null) {
            map.put("orgId", orgId);
        }
        return map;
    }


    /**
     * 获取薪资核算任务实体对象
     */
    private static DynamicObject getTaskInfoObj(Long calTaskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // Selects the same task fields as getTaskInfo except the total salary, net salary and
        // currency precision paths, plus org.id for getCalMessage.
        String field = "name,payrollgroup.name,payrollgroupv.name,payrollgroupv.bsed,payrollgroupv.bsled,calrule.name,calrulev,calrulev.name,calrulev.bsed,calrulev.bsled,payrolldate,calcount,period.name,org.id";
        QFilter taskFilter = new QFilter("id", "=", calTaskId);
        QFilter[] filters = {taskFilter};
        return helper.queryOne(field, filters);
    }

    /**
     * 系统参数是否允许合计过滤
     *
     */
    public static boolean isSumNumberField() {
        String systemParamKey = "IS_SALARYDETAIL_SUM_NUMBER_FIELD";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(systemParamKey);
        // The flag is read from the cached custom parameters by its key. A missing value defaults
        // to "false", and only the exact text "true" turns it on.
        Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String isSumNumberFieldStr = MapUtils.getString(systemParam, systemParamKey, "false");
        return SWCStringUtils.equals(isSumNumberFieldStr, "true");
    }

    /**
     * 过滤合计的字段
     * @param calResultTplMap
     */
    public static Map<String, Map<String, Object>> filterSumFields(Map<String, Map<String, Object>> calResultTplMap) {
        // The system parameter is read once per call, before the loop.
        boolean isSumNumberField = isSumNumberField();
        Map<String, Map<String, Object>> sumFieldsMap = new HashMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String key = entry.getKey();
            // dataType is the storage type the item loaders put in each map; an entry without it
            // is null and is never summed.
            String dataType = (String) entry.getValue().get("dataType");
            // 系统参数设置为允许过滤的时候，数值类型的薪资项目、业务项目、累计器、结果辅助项目都应该进行过滤
            // 系统参数设置为不允许时，只对金额类型的数据进行合计
            if ((key.startsWith("SL") || key.startsWith("BS") || key.startsWith("AC")
                    || key.startsWith("SI")) && ((SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType))
                    || ((isSumNumberField && SWCShowType.NUM.getCode().equals(dataType))))) {
                // Kept entries have the prefix SL, BS, AC or SI and are amount type, or number
                // type when the parameter is on; the prefixes are checked without the underscore.
                // Example with the parameter off: SL_A amount is kept, BS_B number is dropped,
                // FT_C amount is dropped; with it on, BS_B is kept too.
                sumFieldsMap.put(key, entry.getValue());
            }
        }
        // The result is an unordered HashMap that holds the same inner maps as the input, not
        // copies of them.
        return sumFieldsMap;
    }
}
