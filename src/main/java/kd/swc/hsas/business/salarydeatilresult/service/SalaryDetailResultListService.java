/*
 * Fills payroll calculation result lists with per-person item values and computes column totals
 * for them, both for on-screen rows (DynamicObject rows) and for export rows (maps of column key
 * to value). For each calculation person it looks up the calculation result id, loads the result
 * rows with their fetch (FT), salary (SL), business (BS) and support (SP) entries, and loads
 * accumulator (AC) rows separately. Each item value is written under a column key, which is the
 * item's unique code with underscores removed and lower-cased. Totals split the persons into
 * pages, sum each page on a worker pool into concurrent maps keyed by code plus page, then merge
 * the pages into SummaryResult entries once a latch opens. The two total methods store the page
 * size, page count and person id array in instance fields that their page tasks read, so each call
 * overwrites them.
 */
package kd.swc.hsas.business.salarydeatilresult.service;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.SummaryResult;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsas.business.cal.helper.CalResultQueryHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsas.common.constants.SalaryFileExportConstants;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCMultithreadedQueryService;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.common.enums.SWCFieldType;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Holds per-call paging state in instance fields. getAmountFieldTotalValue and
 * getAmountFieldTotalValueByCalResult set totalDataBitchSize, calPersonIdArray and totalPageCount
 * before they start their page tasks, and those tasks read the fields from pool threads.
 */
public class SalaryDetailResultListService {
    public final Log log = LogFactory.getLog(SalaryDetailResultListService.class);
    /**
     * Codes accepted as cnyShowPrefix by getCurrencySign: "1" shows the currency sign, "2" shows
     * the currency number, and "3" hides the prefix; an empty prefix also hides it.
     */
    private static final String CNYSHOWPREFIX_SIGN = "1";
    private static final String CNYSHOWPREFIX_NUMBER = "2";
    private static final String CNYSHOWPREFIX_HIDE = "3";
    /**
     * Batch size for accumulator queries when the caller passes 0. getSalaryDetailResultDatas uses
     * the literal 1000 for the same case.
     */
    private final int bitchSize = 1000;
    /**
     * Page size chosen by the most recent total calculation. Page tasks use it to slice
     * calPersonIdArray and as the query batch size, so it must be set before any task runs.
     */
    private int totalDataBitchSize;
    /**
     * Ids of every calculation person counted by the most recent total calculation, ordered by
     * filenumber. Page tasks read their slice from it by index.
     */
    private DynamicObject[] calPersonIdArray;
    /**
     * Number of pages computed as ceil(totalElements / totalDataBitchSize). The last page is the
     * one that reads up to the array end instead of a full page.
     */
    private int totalPageCount;


    /**
     * Writes item values into the given list rows in place. Every row first gets a currency object
     * under currencyKey. Person ids are then mapped to calculation result ids, the results are
     * loaded, and each result's FT, SL, BS and SP entries are copied into its person's row.
     * Accumulator rows are loaded only when the template has an AC_ code. The method returns
     * early, leaving only the currency set, when no person has a result.
     */
    public void getCalResultItemData(DynamicObjectCollection calResultDatas,
        Map<String, Map<String, Object>> calResultTplMap, Long calTaskId, String currencyKey, Boolean showCurrency) {
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        // The task's payroll group currency is the default for amounts; buildSLData replaces it
        // per item when an entry carries its own output currency.
        DynamicObject calCurrency = taskInfo.getDynamicObject("payrollgroupv.currency");

        List<Long> calPersonList = new ArrayList<>(calResultDatas.size());
        log.info("getCalResultItemData showCurrency is:{}", showCurrency);
        for (DynamicObject dataObj : calResultDatas) {
            calPersonList.add(dataObj.getLong("id"));
            // The currency is set before any result lookup, so rows whose person has no result
            // still get a currency object.
            buildCurrencyVal(dataObj, calCurrency, currencyKey, showCurrency);
        }

        // The returned map is keyed by calculation result id and gives the person id, the reverse
        // of calPersonList.
        Map<Long, Long> calResultIdMap = getCalResultIdList(calPersonList);
        if (calResultIdMap.isEmpty()) {
            return;
        }

        // Index of rows by person id, used below to find a result's row. A row with id 0 is left
        // out, so it never receives item values.
        Map<Long, DynamicObject> calPersonMap = new HashMap<>(calResultDatas.size());
        for (DynamicObject dataObj : calResultDatas) {
            long calPersonId = dataObj.getLong("id");
            if (calPersonId != 0) {
                calPersonMap.put(calPersonId, dataObj);
            }
        }

        // Passing 0 means the query uses its default batch of 1000 ids.
        DynamicObject[] itemDataArray = this.getSalaryDetailResultDatas(calResultIdMap, 0);
        if (itemDataArray != null && itemDataArray.length > 0) {
            for (DynamicObject calData : itemDataArray) {
                Long calResultId = calData.getLong("id");
                // A loaded result whose id is not in the map, or whose person row is missing, is
                // skipped rather than failing the whole list.
                Long calPersonId = calResultIdMap.get(calResultId);
                if (calPersonId == null) {
                    continue;
                }
                DynamicObject calPersonObj = calPersonMap.get(calPersonId);
                if (SWCObjectUtils.isEmpty(calPersonObj)) {
                    continue;
                }
                // The entries are applied in the order FT, SL, BS, SP. If two kinds share a unique
                // code, the later kind overwrites the same column.
                DynamicObjectCollection ftEntryColl = calData.getDynamicObjectCollection("hsas_calbcentry");
                int ftSize = ftEntryColl.size();
                if (ftSize > 0) {
                    buildFTData(ftEntryColl, calResultTplMap, calPersonObj);
                }

                DynamicObjectCollection slEntryColl = calData.getDynamicObjectCollection("hsas_caltableentry");
                int entrySize = slEntryColl.size();
                if (entrySize > 0) {
                    buildSLData(slEntryColl, calResultTplMap, calPersonObj, calCurrency, showCurrency);
                }

                DynamicObjectCollection bsEntryColl = calData.getDynamicObjectCollection("hsas_calbsentry");
                int bsSize = bsEntryColl.size();
                if (bsSize > 0) {
                    buildBSData(bsEntryColl, calResultTplMap, calPersonObj, calCurrency);
                }

                DynamicObjectCollection spEntryColl = calData.getDynamicObjectCollection("hsas_calspentry");
                int spSize = spEntryColl.size();
                if (spSize > 0) {
                    buildSPData(spEntryColl, calResultTplMap, calPersonObj);
                }
            }
        }

        DynamicObject[] accSummaryColl = null;
        // Accumulators are stored apart from the result entries, so they cost an extra query only
        // when the template contains an AC_ column.
        if (isExitAccItem(calResultTplMap)) {
            // Re-keys the template by item id, because accumulator rows identify their item only
            // by accresult.acc.id. An Integer id is widened to Long; an id of any other type
            // leaves the default 0L, so such items share key 0.
            Map<Long, Map<String, Object>> calMap = new HashMap<>(calResultTplMap.size());
            for (Map<String, Object> dataMap : calResultTplMap.values()) {
                Object idObj = dataMap.get("id");
                Long id = 0L;
                if (idObj instanceof Long) {
                    id = (Long)idObj;
                } else if (idObj instanceof Integer) {
                    id = Long.parseLong(String.valueOf(idObj));
                }
                if (id == null) {
                    continue;
                }
                calMap.put(id, dataMap);
            }
            // Accumulator rows are limited to this task and to the persons of the current list,
            // not to the AC_ codes in the template.
            QFilter accFilter = new QFilter("caltask", "=", calTaskId);
            accFilter.and("calpersonid", "in", calPersonList);
            accSummaryColl = getAccProrationRowsData(new QFilter[] {accFilter}, 0);
            // Returning here skips only the accumulator step; all entry values are already
            // written.
            if (accSummaryColl == null || accSummaryColl.length <= 0) {
                return;
            }
            buildAccSummaryData(accSummaryColl, calPersonMap, calMap, calCurrency);

        }
    }

    /**
     * Routes each accumulator row to its person's list row. Rows with a null or zero person id, or
     * whose person is not in the list, are skipped.
     */
    private void buildAccSummaryData(DynamicObject[] accSummaryColl, Map<Long, DynamicObject> calPersonMap,
        Map<Long, Map<String, Object>> calMap, DynamicObject calCurrency) {
        for (DynamicObject calData : accSummaryColl) {
            Long calPersonId = calData.getLong("calpersonid");
            if (calPersonId == null || calPersonId == 0) {
                continue;
            }
            DynamicObject calPersonObj = calPersonMap.get(calPersonId);
            if (SWCObjectUtils.isEmpty(calPersonObj)) {
                continue;
            }
            buildAccData(calData, calMap, calPersonObj, calCurrency);
        }
    }

    /**
     * Adds one page of accumulator totals to acTotalMap under keys of the form uniqueCode_page,
     * for example AC_X_3 for page 3. Every AC_ item with a non-zero id is first reset to zero for
     * this page, so a page that runs again replaces its own totals rather than adding to them. The
     * id is cast straight to Long, so AC_ template ids must be Long here.
     */
    public void addAccItemNewTotal(DynamicObject[] accSummaryColl, Map<String, Map<String, Object>> calResultTplMap,
        Map<String, BigDecimal> acTotalMap, int currentPage) {
        Map<Long, Map<String, Object>> accInfoMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String uniqueCode = entry.getKey();
            if (!uniqueCode.startsWith("AC_")) {
                continue;
            }
            Map<String, Object> accItem = entry.getValue();
            Long accId = (Long)accItem.get("id");
            if (accId != null && accId != 0) {
                accInfoMap.put(accId, accItem);
                String dataType = (String)accItem.get("dataType");
                // This zero entry must exist before the loop below, which reads it and adds to it
                // without a null check.
                acTotalMap.put(uniqueCode + '_' + currentPage, BigDecimal.ZERO);
            }
        }

        for (DynamicObject dataObj : accSummaryColl) {
            Long calPersonId = dataObj.getLong("calpersonid");
            if (calPersonId == null || calPersonId == 0) {
                continue;
            }
            // Accumulator rows for items that are not AC_ columns of the template do not match any
            // entry in accInfoMap and are ignored.
            Long accItemId = dataObj.getLong("accresult.acc.id");
            Map<String, Object> accItemInfo = accInfoMap.get(accItemId);
            if (accItemInfo == null || accItemInfo.size() == 0) {
                continue;
            }
            String dataType = (String)accItemInfo.get("dataType");
            BigDecimal currentVal = dataObj.getBigDecimal("currentvalue");
            BigDecimal initVal = dataObj.getBigDecimal("initvalue");
            // The shown value of an accumulator is its initial value plus its current value; for
            // example initvalue 200 and currentvalue 50 give 250.
            BigDecimal totalVal = currentVal.add(initVal);

            String uniqueCode = (String)accItemInfo.get("uniquecode");
            if (SWCStringUtils.isEmpty(uniqueCode)) {
                continue;
            }
            // The key is the template entry's uniquecode field, which must be the same string as
            // the map key used above so that the zero entry is found.
            BigDecimal cacheVal = acTotalMap.get(uniqueCode + '_' + currentPage);
            cacheVal = cacheVal.add(totalVal);
            acTotalMap.put(uniqueCode + '_' + currentPage, cacheVal);
        }
    }

    /**
     * Computes the export total for one AC_ column. It sums initvalue plus currentvalue over the
     * accumulator rows whose person is in dataList and whose item id equals itemInfo's id. The
     * total goes into totalMap under columnKey_page, and the sign under columnKey_sign when
     * currency is shown and the item is an amount.
     */
    public void addAccItemTotalToMap(Map<String, Object> totalMap, String fieldId, Map<String, Object> itemInfo,
        DynamicObject[] accSummaryColl, Map<String, Map<String, Object>> calResultTplMap,
        List<Map<String, Object>> dataList, Boolean isShowCurrency, DynamicObject currencyObj, int currentPage) {
        String dataType = (String)itemInfo.get("dataType");
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject dataObj : accSummaryColl) {
            Long calPersonId = dataObj.getLong("calpersonid");
            if (calPersonId == null || calPersonId == 0) {
                continue;
            }
            // Linear search of the page rows for each accumulator row. Rows for persons outside
            // the exported page do not count.
            Map<String, Object> calPersonObj = getCalPersonDynamicFromList(calPersonId, dataList);
            if (SWCObjectUtils.isEmpty(calPersonObj)) {
                continue;
            }

            Long accItemId = dataObj.getLong("accresult.acc.id");
            Long id = (Long)itemInfo.get("id");
            if (id == null || accItemId.longValue() != id.longValue()) {
                continue;
            }

            BigDecimal currentVal = dataObj.getBigDecimal("currentvalue");
            BigDecimal initVal = dataObj.getBigDecimal("initvalue");
            BigDecimal totalVal = currentVal.add(initVal);
            totalAmount = totalAmount.add(totalVal);
        }

        // For example, fieldId AC_X becomes the column key acx, and the total is stored as acx_2
        // for page 2.
        String columnKey = fieldId.replace("_", "").toLowerCase();
        if (isShowCurrency && SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
            String currencySign = currencyObj.getString("sign");
            totalMap.put(columnKey + "_sign", currencySign);
        }

        totalMap.put(columnKey + '_' + currentPage, totalAmount);
    }

    /**
     * Computes the export total for one BS column over the loaded results, summing
     * bscalamountvalue for amount items or bsnumvalue for numeric items. Within one result only
     * the value from the row with the highest proration index stays in the total.
     */
    public void addBusinessItemTotalToMap(Map<String, Object> totalMap, String fieldId, Map<String, Object> itemInfo,
        DynamicObject[] itemDataArray, Boolean isShowCurrency, DynamicObject currencyObj, int currentPage) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        String dataType = (String)itemInfo.get("dataType");
        for (DynamicObject dataObj : itemDataArray) {
            DynamicObjectCollection bsEntryColl = dataObj.getDynamicObjectCollection("hsas_calbsentry");
            if (bsEntryColl == null || bsEntryColl.size() == 0) {
                continue;
            }

            // The tracking resets for each result, so the highest-index value of every person is
            // counted once in the total.
            Integer lastProrationIndex = null;
            BigDecimal lastValue = null;
            for (DynamicObject calData : bsEntryColl) {
                String uniqueCode = calData.getString("bizitem.uniquecode");
                if (!SWCStringUtils.equals(uniqueCode, fieldId)) {
                    continue;
                }

                // only the row with the highest proration index counts; replace the earlier value
                int prorationIndex = calData.getInt("bsprorationindex");
                if (lastProrationIndex != null && lastProrationIndex > prorationIndex) {
                    continue;
                }
                lastProrationIndex = prorationIndex;

                // Example: rows with index 0 and value 100, then index 1 and value 40. The total
                // becomes 100, then 100 − 100 + 40 = 40 for this person.
                if (lastValue != null) {
                    totalAmount = totalAmount.subtract(lastValue);
                }

                BigDecimal itemValue = null;
                // Items that are neither amount nor numeric give no value and add nothing, but
                // their column key still gets a zero total.
                if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                    itemValue = calData.getBigDecimal("bscalamountvalue");
                } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType)) {
                    itemValue = calData.getBigDecimal("bsnumvalue");
                }
                if (itemValue != null) {
                    totalAmount = totalAmount.add(itemValue);
                    lastValue = itemValue;
                }
            }
        }
        String columnKey = fieldId.replace("_", "").toLowerCase();

        if (isShowCurrency && SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
            String currencySign = currencyObj.getString("sign");
            totalMap.put(columnKey + "_sign", currencySign);
        }
        totalMap.put(columnKey + '_' + currentPage, totalAmount);
    }

    /**
     * Adds one page of SL/SI and BS totals from values already fetched per item id. First every
     * SL_, SI_ and BS_ code in the template is reset to zero for this page; then each value is
     * added under its code's uniqueCode_page key. Because keys carry the page number, concurrent
     * page tasks never write the same key.
     */
    public void addSlAndBsTotal(Map<String, Map<String, Object>> calResultTplMap,
        Map<Long, String> itemIdAndUniquecodeMap, Map<String, BigDecimal> slTotalMap,
        Map<String, BigDecimal> bsTotalMap, Map<String, BigDecimal> acTotalMap,
        Map<Long, Map<Long, Object>> slItemDataMap, Map<Long, Map<Long, Object>> bsItemDataMap, int currentPage) {
        for (Map.Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String uniqueCode = entry.getKey();
            Map<String, Object> itemInfo = entry.getValue();
            if (uniqueCode.startsWith("SL_") || uniqueCode.startsWith("SI_")) {
                slTotalMap.put(uniqueCode + '_' + currentPage, BigDecimal.ZERO);
            } else if (uniqueCode.startsWith("BS_")) {
                bsTotalMap.put(uniqueCode + '_' + currentPage, BigDecimal.ZERO);
            }


        }

        // Only the inner maps are read, as item id to value. The outer key is not used, so values
        // of all entries on this page are added together.
        if (slItemDataMap != null && slItemDataMap.size() > 0) {
            for (Map.Entry<Long, Map<Long, Object>> entry : slItemDataMap.entrySet()) {
                Map<Long, Object> dataMap = entry.getValue();
                for (Map.Entry<Long, Object> amountMap : dataMap.entrySet()) {
                    Long itemId = amountMap.getKey();
                    // Values must be BigDecimal or null; a null value leaves the total unchanged.
                    BigDecimal amountVal = (BigDecimal)amountMap.getValue();
                    // Item ids not in the template map have no code and are skipped.
                    String uniqueCode = itemIdAndUniquecodeMap.get(itemId);
                    if (SWCStringUtils.isEmpty(uniqueCode)) {
                        continue;
                    }


                    BigDecimal totalVal = slTotalMap.get(uniqueCode + '_' + currentPage);

                    if (totalVal == null) {
                        totalVal = BigDecimal.ZERO;
                    }
                    if (amountVal != null) {
                        totalVal = totalVal.add(amountVal);
                    }

                    slTotalMap.put(uniqueCode + '_' + currentPage, totalVal);
                }
            }
        }

        if (bsItemDataMap != null && bsItemDataMap.size() > 0) {
            for (Map.Entry<Long, Map<Long, Object>> entry : bsItemDataMap.entrySet()) {
                Map<Long, Object> dataMap = entry.getValue();
                for (Map.Entry<Long, Object> amountMap : dataMap.entrySet()) {
                    Long itemId = amountMap.getKey();
                    BigDecimal amountVal = (BigDecimal)amountMap.getValue();
                    String uniqueCode = itemIdAndUniquecodeMap.get(itemId);
                    if (SWCStringUtils.isEmpty(uniqueCode)) {
                        continue;
                    }

                    BigDecimal totalVal = bsTotalMap.get(uniqueCode + '_' + currentPage);
                    if (totalVal == null) {
                        totalVal = BigDecimal.ZERO;
                    }
                    if (amountVal != null) {
                        totalVal = totalVal.add(amountVal);
                    }

                    bsTotalMap.put(uniqueCode + '_' + currentPage, totalVal);
                }
            }
        }

    }

    /**
     * Adds one page of SL/SI and BS totals taken straight from loaded result entries, for amount
     * items only. Non-amount items get no key, so they produce no SummaryResult later.
     */
    public void addItemTotal(Map<String, Map<String, Object>> calResultTplMap, Map<String, BigDecimal> slTotalMap,
        Map<String, BigDecimal> bsTotalMap, Map<String, BigDecimal> acTotalMap, DynamicObject[] itemDataArray,
        int currentPage) {
        for (Map.Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String uniqueCode = entry.getKey();


            Map<String, Object> itemInfo = entry.getValue();
            String dataType = (String)itemInfo.get("dataType");
            // Only amount items are reset to zero. The per-row checks below also skip non-amount
            // items, so the maps hold amount columns only.
            if (!SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                continue;
            }

            if (uniqueCode.startsWith("SL_") || uniqueCode.startsWith("SI_")) {
                slTotalMap.put(uniqueCode + '_' + currentPage, BigDecimal.ZERO);
            } else if (uniqueCode.startsWith("BS_")) {
                bsTotalMap.put(uniqueCode + '_' + currentPage, BigDecimal.ZERO);
            }
        }

        for (DynamicObject dataObj : itemDataArray) {
            DynamicObjectCollection slEntryColl = dataObj.getDynamicObjectCollection("hsas_caltableentry");
            if (slEntryColl != null && slEntryColl.size() > 0) {
                for (DynamicObject calData : slEntryColl) {
                    // Salary entries count only at proration index 0, the same row that
                    // buildSLData shows.
                    int prorationIndex = calData.getInt("slprorationindex");
                    if (prorationIndex != 0) {
                        continue;
                    }

                    String uniqueCode = calData.getString("salaryitem.uniquecode");


                    Map<String, Object> itemInfo = calResultTplMap.get(uniqueCode);
                    if (itemInfo == null || itemInfo.size() <= 0) {
                        continue;
                    }

                    String dataType = (String)itemInfo.get("dataType");

                    if (!SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                        continue;
                    }

                    BigDecimal totalVal = slTotalMap.get(uniqueCode + '_' + currentPage);
                    if (totalVal == null) {
                        totalVal = BigDecimal.ZERO;
                    }

                    // calamountvalue is summed. A null amount leaves the total unchanged, but the
                    // key is still written.
                    BigDecimal itemValue = calData.getBigDecimal("calamountvalue");
                    if (itemValue != null) {
                        totalVal = totalVal.add(itemValue);
                    }


                    slTotalMap.put(uniqueCode + '_' + currentPage, totalVal);
                }
            }

            // Like the display code, only the business row with the highest proration index counts
            // for each item of a result.
            DynamicObjectCollection bsEntryColl = dataObj.getDynamicObjectCollection("hsas_calbsentry");
            if (bsEntryColl != null && bsEntryColl.size() > 0) {
                Map<String, Integer> prorationIndexMap = new HashMap<>(bsEntryColl.size());
                Map<String, BigDecimal> lastValueMap = new HashMap<>(bsEntryColl.size());
                for (DynamicObject calData : bsEntryColl) {

                    String uniqueCode = calData.getString("bizitem.uniquecode");


                    Map<String, Object> itemInfo = calResultTplMap.get(uniqueCode);
                    if (itemInfo == null || itemInfo.size() <= 0) {
                        continue;
                    }

                    String dataType = (String)itemInfo.get("dataType");

                    if (!SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                        continue;
                    }

                    BigDecimal totalVal = bsTotalMap.get(uniqueCode + '_' + currentPage);
                    if (totalVal == null) {
                        totalVal = BigDecimal.ZERO;
                    }

                    int prorationIndex = calData.getInt("bsprorationindex");
                    Integer usedProrationIndex = prorationIndexMap.get(uniqueCode);
                    if (usedProrationIndex != null && usedProrationIndex > prorationIndex) {
                        continue;
                    }
                    prorationIndexMap.put(uniqueCode, prorationIndex);
                    BigDecimal lastValue = lastValueMap.remove(uniqueCode);
                    if (lastValue != null) {
                        totalVal = totalVal.subtract(lastValue);
                    }

                    BigDecimal itemValue = calData.getBigDecimal("bscalamountvalue");
                    if (itemValue != null) {
                        totalVal = totalVal.add(itemValue);
                        lastValueMap.put(uniqueCode, itemValue);
                    }


                    bsTotalMap.put(uniqueCode + '_' + currentPage, totalVal);
                }
            }
        }

    }

    /**
     * Computes the export total for one SL/SI column, summing calamountvalue for amounts or
     * numvalue for numbers over index-0 salary entries of all loaded results.
     */
    public void addSalaryItemTotalToMap(Map<String, Object> totalMap, String fieldId, Map<String, Object> itemInfo,
        DynamicObject[] itemDataArray, Boolean isShowCurrency, DynamicObject currencyObj, int currentPage) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        String dataType = (String)itemInfo.get("dataType");
        for (DynamicObject dataObj : itemDataArray) {
            DynamicObjectCollection slEntryColl = dataObj.getDynamicObjectCollection("hsas_caltableentry");
            if (slEntryColl == null || slEntryColl.size() == 0) {
                continue;
            }
            for (DynamicObject calData : slEntryColl) {
                // Index 0 is the row the export shows for a salary item, so the total matches the
                // shown values.
                int prorationIndex = calData.getInt("slprorationindex");
                if (prorationIndex != 0) {
                    continue;
                }
                String uniqueCode = calData.getString("salaryitem.uniquecode");

                if (!SWCStringUtils.equals(uniqueCode, fieldId)) {
                    continue;
                }

                BigDecimal itemValue = null;
                if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                    itemValue = calData.getBigDecimal("calamountvalue");
                } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType)) {
                    itemValue = calData.getBigDecimal("numvalue");
                }

                if (itemValue == null) {
                    continue;
                }

                totalAmount = totalAmount.add(itemValue);
            }
        }

        String columnKey = fieldId.replace("_", "").toLowerCase();
        if (isShowCurrency && SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
            // The item's own sign from the template is used first; the passed currency's sign is
            // used only when that sign is empty.
            String currencySign = (String)itemInfo.get("sign");
            if (SWCStringUtils.isEmpty(currencySign)) {
                currencySign = currencyObj.getString("sign");
            }
            totalMap.put(columnKey + "_sign", currencySign);
        }
        totalMap.put(columnKey + '_' + currentPage, totalAmount);
    }

    /**
     * Writes one accumulator value, initvalue plus currentvalue, into the person row under the
     * item's column key, for amount and numeric items only.
     */
    private void buildAccData(DynamicObject dataObj, Map<Long, Map<String, Object>> calMap,
        DynamicObject calPersonObj, DynamicObject calCurrency) {
        Long accItemId = dataObj.getLong("accresult.acc.id");
        BigDecimal currentVal = dataObj.getBigDecimal("currentvalue");
        BigDecimal initVal = dataObj.getBigDecimal("initvalue");
        BigDecimal totalVal = currentVal.add(initVal);
        // A total that compares equal to zero, such as 0.00, is replaced by plain 0, so its scale
        // does not show.
        if (totalVal.compareTo(BigDecimal.ZERO) == 0) {
            totalVal = BigDecimal.ZERO;
        }

        // Accumulators whose item is not in the template, or whose template entry has no unique
        // code, are dropped.
        Map<String, Object> accTplMap = calMap.get(accItemId);
        if (accTplMap == null || accTplMap.size() == 0) {
            return;
        }
        String uniqueCode = (String)accTplMap.get("uniquecode");
        if (SWCStringUtils.isEmpty(uniqueCode)) {
            return;
        }
        String columnKey = uniqueCode.replace("_", "").toLowerCase();
        String dataType = (String)accTplMap.get("dataType");
        if (SWCStringUtils.equals(dataType, "amount")
            || SWCStringUtils.equals(dataType, "num")) {
            setBigDecimalVal(calPersonObj, columnKey, totalVal);
        }
    }

    /**
     * Stores a new currency object of the given currency's type on the row under currencyKey.
     * amtprecision is always copied, so the row always has the amount precision. sign, number and
     * name are filled only when showCurrency is true, so with currency hidden those properties
     * stay unset.
     */
    private void buildCurrencyVal(DynamicObject calPersonObj, DynamicObject currencyObj, String currencyKey,
        Boolean showCurrency) {
        String currencyNum = currencyObj.getString("number");
        // A new object is built so that hiding the currency does not change the shared currency
        // object.
        DynamicObject newObj = new DynamicObject(currencyObj.getDynamicObjectType());

        log.info("start to buildCurrencyVal!!");
        if (showCurrency != null && showCurrency) {
            String currencySign = currencyObj.getString("sign");
            log.info("currencySign val is :{}", currencySign);
            newObj.set("sign", currencySign);
            newObj.set("number", currencyNum);
            newObj.set("name", currencyObj.getString("sign"));
        }
        String amtprecision = currencyObj.getString("amtprecision");
        newObj.set("amtprecision", amtprecision);
        calPersonObj.set(currencyKey, newObj);
    }

    /**
     * Map version of buildAccData for export. The value is written as a plain string through
     * setBigDecimalPlainString. For amount items a non-empty sign from currencyObj is added under
     * columnKey_sign when currency is shown.
     */
    private void buildAccDataToMap(DynamicObject dataObj, Map<Long, Map<String, Object>> calMap,
        Map<String, Object> calPersonObj, Boolean isShowCurrency, DynamicObject currencyObj) {
        Long accItemId = dataObj.getLong("accresult.acc.id");
        BigDecimal currentVal = dataObj.getBigDecimal("currentvalue");
        BigDecimal initVal = dataObj.getBigDecimal("initvalue");
        BigDecimal totalVal = currentVal.add(initVal);
        if (totalVal.compareTo(BigDecimal.ZERO) == 0) {
            totalVal = BigDecimal.ZERO;
        }

        Map<String, Object> accTplMap = calMap.get(accItemId);
        if (accTplMap == null || accTplMap.size() == 0) {
            return;
        }
        String uniqueCode = (String)accTplMap.get("uniquecode");
        String dataType = (String)accTplMap.get("dataType");
        // Only amount and numeric accumulators are written; text or date accumulator items leave
        // no column.
        if (SWCStringUtils.equals(dataType, "amount")) {
            if (isShowCurrency) {
                String currencySign = currencyObj.getString("sign");
                if (SWCStringUtils.isNotEmpty(currencySign)) {
                    calPersonObj.put(uniqueCode.replace("_", "").toLowerCase() + "_sign", currencySign);
                }
            }
            setBigDecimalPlainString(totalVal, calPersonObj, uniqueCode);
        } else if (SWCStringUtils.equals(dataType, "num")) {
            setBigDecimalPlainString(totalVal, calPersonObj, uniqueCode);
        }
    }

    /**
     * Loads accumulator rows in id batches through the multithreaded query service. A batch size
     * of 0 falls back to bitchSize (1000).
     */
    private DynamicObject[] getAccProrationRowsData(QFilter[] filters, int totalDataBitchSize) {
        String field = queryAccFields();

        log.info("step2-->accdataquery-start");
        long st = System.currentTimeMillis();
        StopWatch stopwatch = new StopWatch();
        stopwatch.start();

        DynamicObject[] coll = null;
        try {
            coll = SWCMultithreadedQueryService.getInstance().getData("hsas_accdetails", field, filters, "id",
                (totalDataBitchSize == 0 ? bitchSize : totalDataBitchSize));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        stopwatch.stop();
        log.info("累加器列表查询时长:{}", stopwatch);
        if (coll == null) {
            coll = new DynamicObject[0];
        }
        long ed = System.currentTimeMillis();
        log.info("step2-->accdataquery-end");
        log.info("query time:{}", (ed - st));
        return coll;
    }

    /**
     * Columns read from accumulator rows. calpersonid, accresult.acc.id, initvalue and
     * currentvalue are the ones the shown builders use.
     */
    private String queryAccFields() {
        StringBuilder sb = new StringBuilder();
        sb.append(
            "currency.id,currency.number,currency.name,currency.amtprecision,initvalue,currentvalue,calpersonid,accresult.acc.id");
        return sb.toString();
    }

    /**
     * True as soon as any template key starts with AC_. Callers use it to skip the accumulator
     * query.
     */
    private boolean isExitAccItem(Map<String, Map<String, Object>> calResultTplInfo) {
        for (String key : calResultTplInfo.keySet()) {
            if (key.startsWith("AC_")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies support item values into a display row by type: text, numeric or date. Support
     * entries are not narrowed by any proration index, so a later row for the same code overwrites
     * an earlier one.
     */
    private void buildSPData(DynamicObjectCollection spEntryColl, Map<String, Map<String, Object>> calResultTplMap,
        DynamicObject calPersonObj) {
        for (DynamicObject dataObj : spEntryColl) {
            String uniqueCode = dataObj.getString("supportitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            String columnKey = uniqueCode.replace("_", "").toLowerCase();
            Map<String, Object> spMap = calResultTplMap.get(uniqueCode);
            String itemType = (String)spMap.get("dataType");
            if (SWCStringUtils.equals(itemType, SWCFieldType.TEXT.name().toLowerCase())) {
                String textVal = dataObj.getString("sptextvalue");
                calPersonObj.set(columnKey, textVal);
            } else if (SWCStringUtils.equals(itemType, SWCFieldType.NUM.name().toLowerCase())) {
                BigDecimal numVal = dataObj.getBigDecimal("spnumvalue");
                // A null number leaves the column unset, because setBigDecimalVal ignores null.
                setBigDecimalVal(calPersonObj, columnKey, numVal);
            } else if (SWCStringUtils.equals(itemType, SWCFieldType.DATE.name().toLowerCase())) {
                Date dateVal = dataObj.getDate("spdatevalue");
                calPersonObj.set(columnKey, dateVal);
            }
        }
    }

    /**
     * Export version of buildSPData. Numbers become plain strings, and a null number becomes an
     * empty string so the cell is blank.
     */
    private void buildSPDataToMap(DynamicObjectCollection spEntryColl, Map<String, Map<String, Object>> calResultTplMap,
        Map<String, Object> calPersonObj) {
        for (DynamicObject dataObj : spEntryColl) {
            String uniqueCode = dataObj.getString("supportitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }
            String columnKey = uniqueCode.replace("_", "").toLowerCase();
            Map<String, Object> spMap = calResultTplMap.get(uniqueCode);
            String itemType = (String)spMap.get("dataType");
            if (SWCStringUtils.equals(itemType, SWCFieldType.TEXT.name().toLowerCase())) {
                String textVal = dataObj.getString("sptextvalue");
                calPersonObj.put(columnKey, textVal);
            } else if (SWCStringUtils.equals(itemType, SWCFieldType.NUM.name().toLowerCase())) {
                BigDecimal numVal = dataObj.getBigDecimal("spnumvalue");
                calPersonObj.put(columnKey, numVal == null ? "" : numVal.toPlainString());
            } else if (SWCStringUtils.equals(itemType, SWCFieldType.DATE.name().toLowerCase())) {
                Date dateVal = dataObj.getDate("spdatevalue");
                calPersonObj.put(columnKey, dateVal);
            }
        }
    }

    /**
     * Copies business item values into a display row. Per unique code it keeps the row with the
     * highest proration index seen so far; a row with an equal index overwrites.
     */
    private void buildBSData(DynamicObjectCollection bsEntryColl,
        Map<String, Map<String, Object>> calResultTplMap, DynamicObject calPersonObj, DynamicObject calCurrency) {
        // Holds the highest proration index written per unique code for this result.
        Map<String, Integer> prorationIndexMap = new HashMap<>(bsEntryColl.size());

        for (DynamicObject dataObj : bsEntryColl) {
            String uniqueCode = dataObj.getString("bizitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }

            int prorationIndex = dataObj.getInt("bsprorationindex");
            Integer usedProrationIndex = prorationIndexMap.get(uniqueCode);
            // Example: indexes 1, 3, 2 for one code. The value from 1 is written, 3 overwrites it,
            // and 2 is skipped.
            if (usedProrationIndex != null && usedProrationIndex > prorationIndex) {
                continue;
            }
            prorationIndexMap.put(uniqueCode, prorationIndex);
            String columnKey = uniqueCode.replace("_", "").toLowerCase();
            Map<String, Object> bsMap = calResultTplMap.get(uniqueCode);
            String itemType = (String)bsMap.get("dataType");
            if (SWCStringUtils.equals(itemType, SWCFieldType.TEXT.name().toLowerCase())) {
                String textVal = dataObj.getString("bstextvalue");
                calPersonObj.set(columnKey, textVal);
            } else if (SWCStringUtils.equals(itemType, SWCFieldType.NUM.name().toLowerCase())) {
                BigDecimal numVal = dataObj.getBigDecimal("bsnumvalue");
                setBigDecimalVal(calPersonObj, columnKey, numVal);
            } else if (SWCStringUtils.equals(itemType, SWCFieldType.DATE.name().toLowerCase())) {
                Date dateVal = dataObj.getDate("bsdatevalue");
                calPersonObj.set(columnKey, dateVal);
            } else if (SWCStringUtils.equals(itemType, "amount")) {
                Object itemValue = dataObj.getBigDecimal("bscalamountvalue");
                setBigDecimalVal(calPersonObj, columnKey, itemValue);
            }
        }
    }

    /**
     * Export version of buildBSData, with the same highest-index selection. Numbers and amounts
     * become plain strings.
     */
    private void buildBSDataToMap(DynamicObjectCollection bsEntryColl,
        Map<String, Map<String, Object>> calResultTplMap, Map<String, Object> calPersonObj, Boolean isShowCurrency,
        DynamicObject currencyObj) {
        Map<String, Integer> prorationIndexMap = new HashMap<>(bsEntryColl.size());
        for (DynamicObject dataObj : bsEntryColl) {
            String uniqueCode = dataObj.getString("bizitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }

            int prorationIndex = dataObj.getInt("bsprorationindex");
            Integer usedProrationIndex = prorationIndexMap.get(uniqueCode);
            if (usedProrationIndex != null && usedProrationIndex > prorationIndex) {
                continue;
            }
            prorationIndexMap.put(uniqueCode, prorationIndex);
            String columnKey = uniqueCode.replace("_", "").toLowerCase();
            Map<String, Object> bsMap = calResultTplMap.get(uniqueCode);
            String itemType = (String)bsMap.get("dataType");
            if (SWCStringUtils.equals(itemType, SWCFieldType.TEXT.name().toLowerCase())) {
                String textVal = dataObj.getString("bstextvalue");
                calPersonObj.put(columnKey, textVal);
            } else if (SWCStringUtils.equals(itemType, SWCFieldType.NUM.name().toLowerCase())) {
                BigDecimal numVal = dataObj.getBigDecimal("bsnumvalue");
                // A null number becomes an empty string.
                calPersonObj.put(columnKey, numVal == null ? "" : numVal.toPlainString());
            } else if (SWCStringUtils.equals(itemType, SWCFieldType.DATE.name().toLowerCase())) {
                Date dateVal = dataObj.getDate("bsdatevalue");
                calPersonObj.put(columnKey, dateVal);
            } else if (SWCStringUtils.equals(itemType, "amount")) {
                // The sign always comes from the passed currency, not from any per-entry currency.
                if (isShowCurrency) {
                    String currencySign = currencyObj.getString("sign");
                    calPersonObj.put(columnKey + "_sign", currencySign);
                }
                Object itemValue = null;
                itemValue = dataObj.getBigDecimal("bscalamountvalue");
                setBigDecimalPlainString(itemValue, calPersonObj, uniqueCode);
            }
        }
    }

    /**
     * Copies salary item values into a display row. Only the entry at proration index 0 is used
     * for each code. A zero value flagged isnull is left unset, so a blank cell is kept apart from
     * a real 0.
     */
    private void buildSLData(DynamicObjectCollection slEntryColl,
        Map<String, Map<String, Object>> calResultTplMap, DynamicObject calPersonObj, DynamicObject calCurrency,
        Boolean showCurrency) {
        for (DynamicObject dataObj : slEntryColl) {
            String uniqueCode = dataObj.getString("salaryitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }

            int prorationIndex = dataObj.getInt("slprorationindex");
            if (prorationIndex != 0) {
                continue;
            }

            String columKey = uniqueCode.replace("_", "").toLowerCase();
            Object itemValue = null;
            Map<String, Object> slMap = calResultTplMap.get(uniqueCode);
            String itemType = (String)slMap.get("dataType");
            if (itemType.equals(SWCFieldType.TEXT.name().toLowerCase())) {
                // The value field name is built from the enum name, for example "text" + "value"
                // gives textvalue, which matches the fields in queryFields.
                itemValue = dataObj.getString(SWCFieldType.TEXT.name().toLowerCase() + "value");
                calPersonObj.set(columKey, itemValue);
            } else if (itemType.equals(SWCFieldType.NUM.name().toLowerCase())) {
                itemValue = dataObj.getBigDecimal(SWCFieldType.NUM.name().toLowerCase() + "value");
                // Example: numvalue 0 with isnull true leaves the cell empty; numvalue 0 with
                // isnull false shows 0.
                if (BigDecimal.ZERO.compareTo((BigDecimal)itemValue) == 0) {
                    if (dataObj.getBoolean("isnull")) {
                        itemValue = null;
                    } else {
                        itemValue = BigDecimal.ZERO;
                    }
                }
                setBigDecimalVal(calPersonObj, columKey, itemValue);
            } else if (itemType.equals("amount")) {
                itemValue = dataObj.getBigDecimal("calamountvalue");
                if (BigDecimal.ZERO.compareTo((BigDecimal)itemValue) == 0) {
                    if (dataObj.getBoolean("isnull")) {
                        itemValue = null;
                    } else {
                        itemValue = BigDecimal.ZERO;
                    }
                }
                // Each amount item also gets its own currency object under "<salaryitem id>_c".
                // The entry's output currency is used when present, and the task currency
                // otherwise.
                DynamicObject outputCurrency = dataObj.getDynamicObject("outputcurrency");
                if (outputCurrency == null) {
                    outputCurrency = calCurrency;
                }
                buildCurrencyVal(calPersonObj, outputCurrency, dataObj.getLong("salaryitem.id") + "_c",
                    showCurrency);

                setBigDecimalVal(calPersonObj, columKey, itemValue);
            } else if (itemType.equals(SWCFieldType.DATE.name().toLowerCase())) {
                itemValue = dataObj.getDate(SWCFieldType.DATE.name().toLowerCase() + "value");
                calPersonObj.set(columKey, itemValue);
            }
        }
    }

    /**
     * Export version of buildSLData. Values become strings, and null becomes an empty string. For
     * amount items the sign is taken from the entry's output currency, falling back to
     * currencyObj.
     */
    private void buildSLDataToMap(DynamicObjectCollection slEntryColl,
        Map<String, Map<String, Object>> calResultTplMap, Map<String, Object> calPersonObj, Boolean isShowCurrency,
        DynamicObject currencyObj) {
        for (DynamicObject dataObj : slEntryColl) {
            String uniqueCode = dataObj.getString("salaryitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }

            int prorationIndex = dataObj.getInt("slprorationindex");
            if (prorationIndex != 0) {
                continue;
            }

            String columKey = uniqueCode.replace("_", "").toLowerCase();
            Object itemValue = null;
            Map<String, Object> slMap = calResultTplMap.get(uniqueCode);
            String itemType = (String)slMap.get("dataType");
            if (itemType.equals(SWCFieldType.TEXT.name().toLowerCase())) {
                itemValue = dataObj.getString(SWCFieldType.TEXT.name().toLowerCase() + "value");
                calPersonObj.put(columKey, itemValue);
            } else if (itemType.equals(SWCFieldType.NUM.name().toLowerCase())) {
                itemValue = dataObj.getBigDecimal(SWCFieldType.NUM.name().toLowerCase() + "value");
                if (BigDecimal.ZERO.compareTo((BigDecimal)itemValue) == 0) {
                    if (dataObj.getBoolean("isnull")) {
                        itemValue = null;
                    } else {
                        // The Integer 0 is written by setBigDecimalPlainString as "0", the same as
                        // a BigDecimal zero.
                        itemValue = 0;
                    }
                }
                setBigDecimalPlainString(itemValue, calPersonObj, uniqueCode);
            } else if (itemType.equals("amount")) {
                itemValue = dataObj.getBigDecimal("calamountvalue");
                if (BigDecimal.ZERO.compareTo((BigDecimal)itemValue) == 0) {
                    if (dataObj.getBoolean("isnull")) {
                        itemValue = null;
                    } else {
                        itemValue = 0;
                    }
                }
                DynamicObject outputCurrency = dataObj.getDynamicObject("outputcurrency");
                if (outputCurrency == null) {
                    outputCurrency = currencyObj;
                }
                if (isShowCurrency) {
                    String currencySign = outputCurrency.getString("sign");
                    calPersonObj.put(columKey + "_sign", currencySign);
                }
                setBigDecimalPlainString(itemValue, calPersonObj, uniqueCode);
            } else if (itemType.equals(SWCFieldType.DATE.name().toLowerCase())) {
                itemValue = dataObj.getDate(SWCFieldType.DATE.name().toLowerCase() + "value");
                calPersonObj.put(columKey, itemValue);
            }
        }
    }

    /**
     * Copies fetch item values into a display row, keeping the highest proration index per code
     * the same way buildBSData does. Numeric values are rounded when the fetch item has both a
     * precision and a rounding setting.
     */
    private void buildFTData(DynamicObjectCollection ftEntryColl,
        Map<String, Map<String, Object>> calResultTplMap, DynamicObject calPersonObj) {
        Map<String, Integer> prorationIndexMap = new HashMap<>(ftEntryColl.size());

        for (DynamicObject dataObj : ftEntryColl) {
            String uniqueCode = dataObj.getString("fetchitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }

            int prorationIndex = dataObj.getInt("ftprorationindex");
            Integer usedProrationIndex = prorationIndexMap.get(uniqueCode);
            if (usedProrationIndex != null && usedProrationIndex > prorationIndex) {
                continue;
            }
            prorationIndexMap.put(uniqueCode, prorationIndex);

            Map<String, Object> ftMap = calResultTplMap.get(uniqueCode);
            String columKey = uniqueCode.replace("_", "").toLowerCase();
            String itemType = (String)ftMap.get("dataType");
            if (SWCStringUtils.equals(itemType, SWCFieldType.TEXT.name().toLowerCase())) {
                String textVal = dataObj.getString("bctextvalue");
                calPersonObj.set(columKey, textVal);
            } else if (SWCStringUtils.equals(itemType, SWCFieldType.NUM.name().toLowerCase())) {
                // Both ids must be positive to round. ItemDataUtils turns the precision id into a
                // scale and the rounding id into a RoundingMode.
                long precision = dataObj.getLong("fetchitem.dataprecision.id");
                long dataRound = dataObj.getLong("fetchitem.dataround.id");
                BigDecimal numVal;
                if (precision <= 0 || dataRound <= 0) {
                    numVal = dataObj.getBigDecimal("bcnumvalue");
                } else {
                    numVal = dataObj.getBigDecimal("bcnumvalue")
                        .setScale(ItemDataUtils.getScal(precision), ItemDataUtils.getRoundingMode(dataRound));
                }
                // A null number leaves the column as it was.
                if (numVal == null) {
                    continue;
                }
                calPersonObj.set(columKey, numVal);
            } else if (SWCStringUtils.equals(itemType, SWCFieldType.DATE.name().toLowerCase())) {
                Date dateVal = dataObj.getDate("bcdatevalue");
                calPersonObj.set(columKey, dateVal);
            }
        }
    }

    /**
     * Export version of buildFTData, with the same proration selection and rounding.
     */
    private void buildFTDataToMap(DynamicObjectCollection ftEntryColl,
        Map<String, Map<String, Object>> calResultTplMap, Map<String, Object> calPersonMap) {
        Map<String, Integer> prorationIndexMap = new HashMap<>(ftEntryColl.size());
        for (DynamicObject dataObj : ftEntryColl) {
            String uniqueCode = dataObj.getString("fetchitem.uniquecode");
            if (!calResultTplMap.containsKey(uniqueCode)) {
                continue;
            }

            int prorationIndex = dataObj.getInt("ftprorationindex");
            Integer usedProrationIndex = prorationIndexMap.get(uniqueCode);
            if (usedProrationIndex != null && usedProrationIndex > prorationIndex) {
                continue;
            }
            prorationIndexMap.put(uniqueCode, prorationIndex);

            Map<String, Object> ftMap = calResultTplMap.get(uniqueCode);
            String columKey = uniqueCode.replace("_", "").toLowerCase();
            String itemType = (String)ftMap.get("dataType");
            if (SWCStringUtils.equals(itemType, SWCFieldType.TEXT.name().toLowerCase())) {
                String textVal = dataObj.getString("bctextvalue");
                calPersonMap.put(columKey, textVal);
            } else if (SWCStringUtils.equals(itemType, SWCFieldType.NUM.name().toLowerCase())) {
                long precision = dataObj.getLong("fetchitem.dataprecision.id");
                long dataRound = dataObj.getLong("fetchitem.dataround.id");
                BigDecimal numVal;
                if (precision <= 0 || dataRound <= 0) {
                    numVal = dataObj.getBigDecimal("bcnumvalue");
                } else {
                    numVal = dataObj.getBigDecimal("bcnumvalue")
                        .setScale(ItemDataUtils.getScal(precision), ItemDataUtils.getRoundingMode(dataRound));
                }
                // A null number is written as BigDecimal.ZERO, while other numbers are written as
                // plain strings.
                calPersonMap.put(columKey, numVal == null ? BigDecimal.ZERO : numVal.toPlainString());
            } else if (SWCStringUtils.equals(itemType, SWCFieldType.DATE.name().toLowerCase())) {
                Date dateVal = dataObj.getDate("bcdatevalue");
                calPersonMap.put(columKey, dateVal);
            }
        }

    }

    /**
     * Sets a numeric column on a display row. Null leaves the column untouched; a non-BigDecimal
     * value is converted through its string form, so it must parse as a number.
     */
    private void setBigDecimalVal(DynamicObject calPersonObj, String columKey, Object itemValue) {
        if (itemValue == null) {
            return;
        }
        if (itemValue instanceof BigDecimal) {
            calPersonObj.set(columKey, itemValue);
        } else {
            calPersonObj.set(columKey, new BigDecimal(itemValue.toString()));
        }
    }

    /**
     * Returns the first row whose id equals calPersonId, or null when none does or calPersonId is
     * null. The search is linear over the page rows.
     */
    private Map<String, Object> getCalPersonDynamicFromList(Long calPersonId, List<Map<String, Object>> dataList) {
        for (Map<String, Object> dataMap : dataList) {
            Long id = (Long)dataMap.get("id");
            if (calPersonId == null || id != calPersonId.longValue()) {
                continue;
            }
            return dataMap;
        }
        return null;
    }

    /**
     * Loads the calculation result rows (hsas_caltable) for the result ids, which are the keys of
     * calResultIdMap, in batches of totalDataBitchSize, or 1000 when that is 0. It returns an
     * empty array when nothing is found or the thread is interrupted.
     */
    private DynamicObject[] getSalaryDetailResultDatas(Map<Long, Long> calResultIdMap, int totalDataBitchSize) {
        List<Long> calTableIdList = new ArrayList<>(calResultIdMap.size());
        for (Map.Entry<Long, Long> entry : calResultIdMap.entrySet()) {
            calTableIdList.add(entry.getKey());
        }
        QFilter filter = new QFilter("id", "in", calTableIdList);

        String field = queryFields();

        log.info("step2-->dataquery-start");
        long st = System.currentTimeMillis();
        StopWatch stopwatch = new StopWatch();
        stopwatch.start();

        DynamicObject[] coll = null;
        try {
            coll = SWCMultithreadedQueryService.getInstance().getData("hsas_caltable", field, new QFilter[] {filter},
                "id", (totalDataBitchSize == 0 ? 1000 : totalDataBitchSize));
            log.info("page query count:{}", (totalDataBitchSize == 0 ? 1000 : totalDataBitchSize));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        stopwatch.stop();
        log.info("核算列表查询时长:{}", stopwatch);
        if (coll == null) {
            coll = new DynamicObject[0];
        }
        long ed = System.currentTimeMillis();
        log.info("step2-->dataquery-end");
        log.info("query time:{}", (ed - st));
        return coll;
    }

    /**
     * Column list for the result query. Salary entry fields come first, then fetch fields (bc/ft),
     * business fields (bs) and support fields (sp), each read by its build method.
     */
    private String queryFields() {
        StringBuilder sb = new StringBuilder();
        sb.append(
            "salaryitem.uniquecode,textvalue,numvalue,isnull,calamountvalue,datevalue,slprorationindex,outputcurrency,");
        sb.append("bcproratetype,bctextvalue,bcnumvalue,bcdatevalue,");
        sb.append("fetchitem.uniquecode,ftprorationindex,fetchitem.dataprecision.id,fetchitem.dataround.id,");
        sb.append(
            "bizitem.uniquecode,bsproratetype,bstextvalue,bsnumvalue,bsdatevalue,bscalamountvalue,bsoriamountvalue,bsoricurrency.number,bsoricurrency.name,bsprorationindex,");
        sb.append("supportitem.uniquecode,spproratetype,sptextvalue,spnumvalue,spdatevalue,spamountvalue");
        return sb.toString();
    }

    /**
     * Queries hsas_calperson for the given ids and returns a map from calresultid to person id.
     * Persons without a result, or with a result id of 0, are left out. If two persons share a
     * result id, the later one wins.
     */
    private Map<Long, Long> getCalResultIdList(List<Long> calPersonList) {
        Map<Long, Long> calResultMap = new HashMap<>(calPersonList.size());

        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", calPersonList);
        DynamicObject[] calResultIdArray = calPersonHelper.query("id,calresultid", new QFilter[] {filter});
        if (calResultIdArray == null || calResultIdArray.length == 0) {
            return calResultMap;
        }

        for (DynamicObject dynamicObject : calResultIdArray) {
            Long calResultId = dynamicObject.getLong("calresultid");
            if (SWCObjectUtils.isEmpty(calResultId) || calResultId == 0) {
                continue;
            }

            calResultMap.put(calResultId, dynamicObject.getLong("id"));
        }

        return calResultMap;
    }

    /**
     * Builds one page of export rows for the given filters and fills totalValMap with that page's
     * column totals.
     */
    public List<Map<String, Object>> getExportData(QFilter[] filters,
        Map<String, Map<String, Object>> gridItemInfo, Long calTaskId, Map<String, String> calPersonInfo,
        Boolean isShowCurrency, DynamicObject currencyObj, int currentPage, int pageSize,
        Map<String, Object> totalValMap, String orderStr) {
        return queryExportData(filters, gridItemInfo, calTaskId, calPersonInfo,
            isShowCurrency, currencyObj, currentPage, pageSize, totalValMap, orderStr);
    }

    /**
     * Loads one page of calculation persons and builds an ordered map per person with its id, the
     * fixed columns and the requested person columns, masking private fields. It then merges FT,
     * SL, BS and SP values and accumulators into those maps by person id, and finally adds the
     * page totals. Without template items only the person columns are returned.
     */
    private List<Map<String, Object>> queryExportData(QFilter[] filters,
        Map<String, Map<String, Object>> gridItemInfo, Long calTaskId, Map<String, String> calPersonInfo,
        Boolean isShowCurrency, DynamicObject currencyObj, int currentPage, int pageSize,
        Map<String, Object> totalValMap, String orderStr) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);

        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        String fields = helper.buildCalPersonSql(calPersonInfo);
        log.info("calresult export data queryExportData is:{}", fields);
        // The default sort by file number keeps export pages stable; a non-empty orderStr replaces
        // it.
        String orderBy = "filenumber asc";
        if (SWCStringUtils.isNotEmpty(orderStr)) {
            orderBy = orderStr;
        }
        log.info("calresult export data order is:{}", orderBy);
        // currentPage and pageSize are passed straight to the paged load.
        DynamicObject[] coll = BusinessDataServiceHelper.load("hsas_calperson", fields, filters, orderBy, currentPage,
            pageSize);
        List<Long> calPersonIdList = new ArrayList<>(10);

        int size = coll.length;
        // Caches entity metadata per entity id for all rows of this page, so getPrivacyValue looks
        // each entity up only once.
        Map<String, MainEntityType> mainEntityTypeMap = new HashMap<>(size);
        for (int i = 0; i < size; i++) {
            DynamicObject dataObj = coll[i];
            // A LinkedHashMap keeps the column order: id first, then the fixed columns, then the
            // other person columns.
            Map<String, Object> valueMap = new LinkedHashMap<>(16);
            Long id = dataObj.getLong("id");
            valueMap.put("id", id);
            calPersonIdList.add(id);

            Map<String, String> fixCloum = helper.getFixedCloum();
            for (Map.Entry<String, String> entry : fixCloum.entrySet()) {
                String field = entry.getKey();
                Object desensitizeValue = getPrivacyValue(dataObj.get(field), field, mainEntityTypeMap, dataObj);
                valueMap.put(field, desensitizeValue);
            }

            long salaryFileVid = dataObj.getLong("salaryfilev.id");

            for (Map.Entry<String, String> entry : calPersonInfo.entrySet()) {
                String field = entry.getKey();
                // Fixed columns are already set and masked above, so they are not written twice.
                if (fixCloum.containsKey(field)) {
                    continue;
                }
                Object dataVal = dataObj.get(field);
                // Numbers are reformatted with "0.0#", which keeps one or two decimals; for
                // example 3 becomes 3.0 and 2.5 stays 2.5.
                if (dataVal instanceof BigDecimal) {
                    DecimalFormat decimalFormat = new DecimalFormat("0.0#");
                    String strVal = decimalFormat.format(dataVal);
                    valueMap.put(field, new BigDecimal(strVal));
                } else {
                    // without a salary file version, fall back to the person's own org and group fields
                    String decodeKey = field;
                    if (SWCStringUtils.equals("salaryfilev.adminorg.name", field)) {
                        if (salaryFileVid == 0) {
                            decodeKey = "adminorg.name";
                            dataVal = dataObj.get("adminorg.name");
                        }
                    } else if (SWCStringUtils.equals("salaryfilev.empgroup.name", field)) {
                        if (salaryFileVid == 0) {
                            decodeKey = "empgroup.name";
                            dataVal = dataObj.get("empgroup.name");
                        }
                    }
                    Object desensitizeValue = getPrivacyValue(dataVal, decodeKey, mainEntityTypeMap, dataObj);
                    valueMap.put(field, desensitizeValue);
                }
            }

            dataList.add(valueMap);
        }

        // When no person on the page has a calculation result, the rows are returned without item
        // columns and without totals.
        Map<Long, Long> calResultIdMap = getCalResultIdList(calPersonIdList);

        if (calResultIdMap == null || calResultIdMap.size() == 0) {
            return dataList;
        }

        // Index of the page rows by person id, so result rows can be merged in without a scan.
        Map<Long, Map<String, Object>> dataListMap = new HashMap<>(dataList.size());
        for (Map<String, Object> dataMap : dataList) {
            Long id = (Long)dataMap.get("id");
            if (id == null) {
                continue;
            }
            dataListMap.put(id, dataMap);
        }

        long startTime = System.currentTimeMillis();
        DynamicObject[] itemDataArray = getSalaryDetailResultDatas(calResultIdMap, 0);
        long endTime = System.currentTimeMillis();

        if (itemDataArray != null && itemDataArray.length != 0) {

            startTime = System.currentTimeMillis();
            for (DynamicObject calData : itemDataArray) {
                Long calResultId = calData.getLong("id");
                Long calPersonId = calResultIdMap.get(calResultId);
                if (SWCObjectUtils.isEmpty(calPersonId)) {
                    continue;
                }
                Map<String, Object> calPersonMap = dataListMap.get(calPersonId);
                if (calPersonMap == null || calPersonMap.size() == 0) {
                    continue;
                }

                DynamicObjectCollection ftEntryColl = calData.getDynamicObjectCollection("hsas_calbcentry");
                int ftSize = ftEntryColl.size();
                // Each entry kind is applied only when the template has items; otherwise no item
                // column would match.
                if (ftSize > 0 && gridItemInfo != null && gridItemInfo.size() > 0) {
                    buildFTDataToMap(ftEntryColl, gridItemInfo, calPersonMap);
                }

                DynamicObjectCollection slEntryColl = calData.getDynamicObjectCollection("hsas_caltableentry");
                int entrySize = slEntryColl.size();
                if (entrySize > 0 && gridItemInfo != null && gridItemInfo.size() > 0) {
                    buildSLDataToMap(slEntryColl, gridItemInfo, calPersonMap, isShowCurrency, currencyObj);
                }

                DynamicObjectCollection bsEntryColl = calData.getDynamicObjectCollection("hsas_calbsentry");
                int bsSize = bsEntryColl.size();
                if (bsSize > 0 && gridItemInfo != null && gridItemInfo.size() > 0) {
                    buildBSDataToMap(bsEntryColl, gridItemInfo, calPersonMap, isShowCurrency, currencyObj);
                }

                DynamicObjectCollection spEntryColl = calData.getDynamicObjectCollection("hsas_calspentry");
                int spSize = spEntryColl.size();
                if (spSize > 0 && gridItemInfo != null && gridItemInfo.size() > 0) {
                    buildSPDataToMap(spEntryColl, gridItemInfo, calPersonMap);
                }
            }
            endTime = System.currentTimeMillis();
        }

        if (gridItemInfo != null && gridItemInfo.size() > 0) {
            DynamicObject[] accSummaryColl = null;
            // Same id re-keying and accumulator filter as in getCalResultItemData, limited to this
            // page's person ids.
            if (isExitAccItem(gridItemInfo)) {
                Map<Long, Map<String, Object>> calMap = new HashMap<>(gridItemInfo.size());
                for (Map<String, Object> dataMap : gridItemInfo.values()) {
                    Object idObj = dataMap.get("id");
                    Long id = 0L;
                    if (idObj instanceof Long) {
                        id = (Long)idObj;
                    } else if (idObj instanceof Integer) {
                        id = Long.parseLong(String.valueOf(idObj));
                    }
                    if (id == null) {
                        continue;
                    }
                    calMap.put(id, dataMap);
                }
                QFilter accFilter = new QFilter("caltask", "=", calTaskId);
                accFilter.and("calpersonid", "in", calPersonIdList);
                startTime = System.currentTimeMillis();
                accSummaryColl = getAccProrationRowsData(new QFilter[] {accFilter}, 0);

                endTime = System.currentTimeMillis();

                if (accSummaryColl != null && accSummaryColl.length != 0) {
                    startTime = System.currentTimeMillis();
                    for (DynamicObject calData : accSummaryColl) {
                        // Accumulator values are merged into the rows before totals are computed,
                        // but the totals below read the raw accumulator rows again rather than
                        // these cells.
                        assembleAccDataMap(isShowCurrency, currencyObj, calData, dataListMap, calMap);
                    }
                    endTime = System.currentTimeMillis();
                }
            }

            // Totals are computed even when itemDataArray is empty; addExportTotalRows then skips
            // the SL and BS columns.
            addExportTotalRows(dataList, itemDataArray, accSummaryColl, gridItemInfo, isShowCurrency, currencyObj,
                totalValMap, currentPage);
        }
        return dataList;
    }

    /**
     * Writes one accumulator row into its person's export map. Rows with no person, or a person
     * outside this page, are skipped.
     */
    private void assembleAccDataMap(Boolean isShowCurrency, DynamicObject currencyObj, DynamicObject calData,
        Map<Long, Map<String, Object>> dataListMap, Map<Long, Map<String, Object>> calMap) {
        Long calPersonId = calData.getLong("calpersonid");
        if (calPersonId == null || calPersonId == 0) {
            return;
        }
        Map<String, Object> calPersonObj = dataListMap.get(calPersonId);
        if (calPersonObj == null || calPersonObj.size() == 0) {
            return;
        }
        buildAccDataToMap(calData, calMap, calPersonObj, isShowCurrency, currencyObj);
    }

    /**
     * Reduces the template to its summable fields, then writes each SL/SI, BS or AC column total
     * of this page into totalValMap. SL and BS totals need result rows, and AC totals need
     * accumulator rows; columns without their rows are left out.
     */
    private synchronized void addExportTotalRows(List<Map<String, Object>> dataList, DynamicObject[] itemDataArray,
        DynamicObject[] accSummaryColl, Map<String, Map<String, Object>> gridItemInfo, Boolean isShowCurrency,
        DynamicObject currencyObj, Map<String, Object> totalValMap, int currentPage) {
        gridItemInfo = SalaryDetailResultListHelper.filterSumFields(gridItemInfo);
        Map<String, Object> totalMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, Object>> entry : gridItemInfo.entrySet()) {
            String fieldId = entry.getKey();
            Map<String, Object> itemInfo = entry.getValue();
            if (fieldId.startsWith("SL_") || fieldId.startsWith("SI_")) {
                if (itemDataArray == null || itemDataArray.length <= 0) {
                    continue;
                }
                addSalaryItemTotalToMap(totalMap, fieldId, itemInfo, itemDataArray, isShowCurrency, currencyObj,
                    currentPage);
            } else if (fieldId.startsWith("BS_")) {
                if (itemDataArray == null || itemDataArray.length <= 0) {
                    continue;
                }
                addBusinessItemTotalToMap(totalMap, fieldId, itemInfo, itemDataArray, isShowCurrency, currencyObj,
                    currentPage);
            } else if (fieldId.startsWith("AC_")) {
                if (accSummaryColl == null || accSummaryColl.length <= 0) {
                    continue;
                }
                addAccItemTotalToMap(totalMap, fieldId, itemInfo, accSummaryColl, gridItemInfo, dataList,
                    isShowCurrency, currencyObj, currentPage);
            }
        }
        // totalValMap belongs to the caller and may collect several pages, since every key carries
        // the page number.
        totalValMap.putAll(totalMap);
    }

    /**
     * Returns the value masked for export when the field has an entry in the privacy map, and the
     * value unchanged otherwise. The masking is done by the privacy center for the current
     * language.
     */
    private Object getPrivacyValue(Object dataVal, String field,
        Map<String, MainEntityType> mainEntityTypeMap, DynamicObject dataObj) {
        Object desensitizeValue = dataVal;
        String privacyInfo = SalaryFileExportConstants.PRIVACY_MAP.get(field);
        if (SWCStringUtils.isNotEmpty(privacyInfo)) {
            // privacy info is "entityId.propertyKey"
            String[] privacyInfoArr = privacyInfo.split("\\.");
            String entityId = privacyInfoArr[0];
            String key = privacyInfoArr[1];
            // Metadata is looked up once per entity id and cached in the caller's map for the rest
            // of the page.
            MainEntityType mainEntityType = mainEntityTypeMap.get(entityId);
            if (mainEntityType == null) {
                mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
                mainEntityTypeMap.put(entityId, mainEntityType);
            }
            IDataEntityProperty property = mainEntityType.findProperty(key);
            desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(property, Lang.get().toString(),
                "EXPORT", dataObj, desensitizeValue);
        }
        return desensitizeValue;
    }

    /**
     * Writes a value under the column key derived from uniqueCode. Null becomes "", and a
     * BigDecimal becomes its plain string with any zero normalized; for example 0.00 becomes "0"
     * and 1E+3 becomes "1000". Other types use toString.
     */
    public void setBigDecimalPlainString(Object itemValue, Map<String, Object> valueMap, String uniqueCode) {
        String cloumKey = uniqueCode.replace("_", "").toLowerCase();
        if (itemValue == null) {
            valueMap.put(cloumKey, "");
            return;
        }
        if (itemValue instanceof BigDecimal) {
            BigDecimal bd = (BigDecimal)itemValue;
            if (bd.compareTo(BigDecimal.ZERO) == 0) {
                bd = BigDecimal.ZERO;
            }
            valueMap.put(cloumKey, bd.toPlainString());
            return;
        }
        valueMap.put(cloumKey, itemValue.toString());
    }

    /**
     * Computes list totals for the whole task, not just one page. It reads salary and business
     * values through CalResultQueryHelper per item id, and accumulators through their own query,
     * then appends one SummaryResult per column to summaryResultList. Only summable template
     * fields count. The page size follows the number of items, and a currency prefix is applied
     * according to cnyShowPrefix. If the page tasks do not finish within three minutes, nothing is
     * appended.
     */
    public void getAmountFieldTotalValueByCalResult(Long calTaskId,
        Map<String, Map<String, Object>> calResultTplMap, List<SummaryResult> summaryResultList, Boolean showCurrency,
        String cnyShowPrefix) {
        calResultTplMap = SalaryDetailResultListHelper.filterSumFields(calResultTplMap);

        QFilter filter = new QFilter("caltask.id", "=", calTaskId);

        long startTime = System.currentTimeMillis();
        // Data permission rules for hsas_calperson. When there are any, they are put in front of
        // the task filter, so the count and the id load see only authorized persons.
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
            "/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");

        long endTime = System.currentTimeMillis();
        log.info("getAuthorizedDataRuleQFilter use time:{}", (endTime - startTime));

        QFilter[] qFilters;
        if (authorizedDataRuleQFilter == null || authorizedDataRuleQFilter.size() == 0) {
            qFilters = new QFilter[] {filter};
        } else {
            int size = authorizedDataRuleQFilter.size();
            qFilters = new QFilter[size + 1];
            for (int i = 0; i < size; i++) {
                qFilters[i] = authorizedDataRuleQFilter.get(i);
            }
            qFilters[size] = filter;
        }

        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        startTime = System.currentTimeMillis();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        endTime = System.currentTimeMillis();
        log.info("query task info use time:{}", (endTime - startTime));

        DynamicObject calCurrency = taskInfo.getDynamicObject("payrollgroupv.currency");

        // Concurrent maps, because page tasks put into them from several pool threads at once.
        // Their keys end in _page, so each task writes only its own keys.
        Map<String, BigDecimal> slTotalMap = new ConcurrentHashMap<>(16);
        Map<String, BigDecimal> bsTotalMap = new ConcurrentHashMap<>(16);
        Map<String, BigDecimal> acTotalMap = new ConcurrentHashMap<>(16);
        boolean isExistAccItem = isExitAccItem(calResultTplMap);

        // Reverse lookup from item id to unique code, used when the fetched values arrive keyed by
        // item id. Integer ids are widened to Long so the lookup keys match.
        Map<Long, String> itemIdAndUniquecodeMap = new HashMap<>(calResultTplMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String uniqueCode = entry.getKey();
            Map<String, Object> valMap = entry.getValue();
            Long itemId;
            Object itemIdObj = valMap.get("id");
            if (itemIdObj instanceof Integer) {
                itemId = Long.parseLong(String.valueOf(itemIdObj));
            } else {
                itemId = (Long)valMap.get("id");
            }
            itemIdAndUniquecodeMap.put(itemId, uniqueCode);
        }

        startTime = System.currentTimeMillis();
        // The row count decides the page count, and the id load below must give the same rows in
        // the same order. Both use the same filters.
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load", "hsas_calperson", qFilters);
        endTime = System.currentTimeMillis();
        log.info("query total rownum use time:{}", (endTime - startTime));

        startTime = System.currentTimeMillis();
        DynamicObject[] calPersonIdColl =
            BusinessDataServiceHelper.load("hsas_calperson", "id", qFilters, "filenumber asc");
        this.calPersonIdArray = calPersonIdColl;
        endTime = System.currentTimeMillis();
        log.info("query all calperson id use time:{}", (endTime - startTime));

        // Item ids are split by prefix, ignoring case: SL_ and SI_ go to the salary query, BS_ to
        // the business query. AC_ items are handled through accumulator rows.
        List<Long> slItemIdList = new ArrayList<>(calResultTplMap.size());
        List<Long> bsItemIdList = new ArrayList<>(calResultTplMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String key = entry.getKey();
            Map<String, Object> itemInfo = entry.getValue();
            Object itemIdObj = itemInfo.get("id");
            Long itemId;
            if (itemIdObj instanceof Integer) {
                itemId = Long.parseLong(String.valueOf(itemIdObj));
            } else {
                itemId = (Long)itemIdObj;
            }
            if (SWCStringUtils.startsWithIgnoreCase(key, "SL_") || SWCStringUtils.startsWithIgnoreCase(key, "SI_")) {
                slItemIdList.add(itemId);
            } else if (SWCStringUtils.startsWithIgnoreCase(key, "BS_")) {
                bsItemIdList.add(itemId);
            }
        }

        // page size follows the item count; without items it follows the row count
        int pageSize =
            this.getPageSizeByItem(Math.max(slItemIdList.size(), bsItemIdList.size()));
        // Example: 60 SL items and 10 BS items give 2000 per page, so 4500 persons make ceil(4500
        // / 2000) = 3 pages covering ids 0–1999, 2000–3999 and 4000–4499. With no SL or BS items
        // the page size comes from the row count instead.
        if (pageSize == 0) {
            pageSize = this.getPageSizeByTotal(totalElements);
        }
        this.totalDataBitchSize = pageSize;
        int totalPages = (int)Math.ceil((totalElements * 1.0) / this.totalDataBitchSize);
        this.totalPageCount = totalPages;

        // One count per page. Every page task counts down in its finally block, including on
        // failure, so the wait below ends once all pages are done.
        CountDownLatch countDownLatch = new CountDownLatch(totalPages);
        AtomicBoolean pageFailed = new AtomicBoolean(false);

        // The caller's request context is captured here and copied onto every pool thread, so the
        // queries run as the same user.
        RequestContext ctx = RequestContext.get();
        Map<String, Map<String, Object>> finalCalResultTplMap = calResultTplMap;
        // The page loop itself runs on a separate pool, so this thread goes straight to the wait
        // while tasks are submitted.
        ThreadPools.executeOnce("CANCULATE_TOTAL_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            for (int pageIndex = 0; pageIndex < this.totalPageCount; pageIndex++) {
                int currentPage = pageIndex;
                SWCThreadPoolFactory.getCalresultTotalThreadpool().execute(() -> {
                    try {
                        RequestContext.copyAndSet(ctx);
                        List<Long> calPersonIdList = new ArrayList<>(10);
                        // Every page except the last reads a full page. The last page reads up to
                        // the array end, because the last page is usually short.
                        if (currentPage != (this.totalPageCount - 1)) {
                            for (int i = (currentPage * this.totalDataBitchSize); i < ((currentPage + 1)
                                * this.totalDataBitchSize); i++) {
                                DynamicObject dataObj = this.calPersonIdArray[i];
                                Long id = dataObj.getLong("id");
                                calPersonIdList.add(id);
                            }
                        } else {
                            int size = this.calPersonIdArray.length;
                            for (int i = (currentPage * this.totalDataBitchSize); i < size; i++) {
                                DynamicObject dataObj = this.calPersonIdArray[i];
                                Long id = dataObj.getLong("id");
                                calPersonIdList.add(id);
                            }
                        }
                        Map<Long, Map<Long, Object>> slItemDataMap = null;

                        // Values are fetched only for item kinds present in the template; a null
                        // map is skipped by addSlAndBsTotal.
                        if (slItemIdList.size() > 0) {
                            long queryStartTime = System.currentTimeMillis();
                            slItemDataMap = new CalResultQueryHelper().getCalResult(calPersonIdList,
                                SalaryItemTypeEnum.ITEMSL.getCode(), slItemIdList);
                            log.info("getCalResult sl item use time:{}", (System.currentTimeMillis() - queryStartTime));
                        }

                        Map<Long, Map<Long, Object>> bsItemDataMap = null;
                        if (bsItemIdList.size() > 0) {
                            long queryStartTime = System.currentTimeMillis();
                            bsItemDataMap = new CalResultQueryHelper().getCalResult(calPersonIdList,
                                SalaryItemTypeEnum.ITEMBS.getCode(), bsItemIdList);
                            log.info("getCalResult bs item use time:{}", (System.currentTimeMillis() - queryStartTime));
                        }

                        DynamicObject[] accSummaryColl = null;
                        if (isExistAccItem) {
                            accSummaryColl = this.getAccSummaryColl(calTaskId, finalCalResultTplMap, calPersonIdList);
                        }

                        // Page totals go into maps shared by all pages, under page-suffixed keys.
                        addSlAndBsTotal(finalCalResultTplMap, itemIdAndUniquecodeMap, slTotalMap, bsTotalMap,
                            acTotalMap, slItemDataMap, bsItemDataMap, currentPage);
                        if (accSummaryColl != null) {
                            this.addAccItemNewTotal(accSummaryColl, finalCalResultTplMap, acTotalMap, currentPage);
                        }
                    } catch (Exception e) {
                        pageFailed.set(true);
                        log.error("SalaryDetailResultListService.getAmountFieldTotalValue.error. ", e);
                    } finally {
                        countDownLatch.countDown();
                    }
                });
            }
        });

        try {
            // await returns false after three minutes, and then no SummaryResult is added. An
            // exception here is only logged.
            boolean await = countDownLatch.await(3, TimeUnit.MINUTES);
            if (await && !pageFailed.get()) {
                startTime = System.currentTimeMillis();
                Map<String, BigDecimal> allSlMap = new HashMap<>(16);
                for (Map.Entry<String, BigDecimal> entry : slTotalMap.entrySet()) {
                    String key = entry.getKey();
                    // The page suffix is removed at the last underscore; for example SL_X_0 and
                    // SL_X_1 are both added to SL_X.
                    String columnKey = key.substring(0, key.lastIndexOf('_'));
                    BigDecimal currentVal = allSlMap.get(columnKey);
                    if (currentVal == null) {
                        currentVal = BigDecimal.ZERO;
                    }
                    BigDecimal value = entry.getValue();
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    currentVal = currentVal.add(value);
                    allSlMap.put(columnKey, currentVal);
                }
                // Called once each for the SL, BS and AC merged maps, so the results are appended
                // in that order of kinds.
                assembleSummaryResult(calResultTplMap, summaryResultList, showCurrency, allSlMap, calCurrency,
                    cnyShowPrefix);
                endTime = System.currentTimeMillis();
                log.info("get sl total data use time:{}", (endTime - startTime));

                startTime = System.currentTimeMillis();
                Map<String, BigDecimal> allBsMap = new HashMap<>(16);
                for (Map.Entry<String, BigDecimal> entry : bsTotalMap.entrySet()) {
                    String key = entry.getKey();
                    String columnKey = key.substring(0, key.lastIndexOf('_'));
                    BigDecimal currentVal = allBsMap.get(columnKey);
                    if (currentVal == null) {
                        currentVal = BigDecimal.ZERO;
                    }
                    BigDecimal value = entry.getValue();
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    currentVal = currentVal.add(value);
                    allBsMap.put(columnKey, currentVal);
                }
                assembleSummaryResult(calResultTplMap, summaryResultList, showCurrency, allBsMap, calCurrency,
                    cnyShowPrefix);
                endTime = System.currentTimeMillis();
                log.info("get bs total data use time:{}", (endTime - startTime));

                startTime = System.currentTimeMillis();
                Map<String, BigDecimal> allAcMap = new HashMap<>(16);
                for (Map.Entry<String, BigDecimal> entry : acTotalMap.entrySet()) {
                    String key = entry.getKey();
                    String columnKey = key.substring(0, key.lastIndexOf('_'));
                    BigDecimal currentVal = allAcMap.get(columnKey);
                    if (currentVal == null) {
                        currentVal = BigDecimal.ZERO;
                    }
                    BigDecimal value = entry.getValue();
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    currentVal = currentVal.add(value);
                    allAcMap.put(columnKey, currentVal);
                }
                assembleSummaryResult(calResultTplMap, summaryResultList, showCurrency, allAcMap, calCurrency,
                    cnyShowPrefix);
                endTime = System.currentTimeMillis();
                log.info("get acc total data use time:{}", (endTime - startTime));

            }
        } catch (Exception e) {

            log.error("summaryResultList error:{}", e.getMessage());
        }
    }

    /**
     * Loads accumulator rows for one page of persons in this task, limited to the template's AC_
     * codes when there are any. The batch size is the current page size.
     */
    private DynamicObject[] getAccSummaryColl(Long calTaskId, Map<String, Map<String, Object>> calResultTplMap,
        List<Long> calPersonIdList) {
        QFilter uniqueCodeFilter = filterAccByUniqueCode(calResultTplMap);

        QFilter accFilter = new QFilter("caltask", "=", calTaskId);
        accFilter.and("calpersonid", "in", calPersonIdList);
        if (uniqueCodeFilter != null) {
            accFilter.and(uniqueCodeFilter);
        }

        return getAccProrationRowsData(new QFilter[] {accFilter}, totalDataBitchSize);
    }

    /**
     * Turns merged totals into SummaryResult entries. Each key must be a template code with an
     * Integer scale, or the lookup and cast fail. The column key is the code without underscores,
     * lower-cased. The sign is shown only for amount items when showCurrency is true.
     */
    private static void assembleSummaryResult(Map<String, Map<String, Object>> calResultTplMap,
        List<SummaryResult> summaryResultList, Boolean showCurrency, Map<String, BigDecimal> allBsMap,
        DynamicObject calCurrency, String cnyShowPrefix) {
        for (Map.Entry<String, BigDecimal> entry : allBsMap.entrySet()) {
            String key = entry.getKey();
            BigDecimal value = entry.getValue();
            String columnKey = key.replace("_", "").toLowerCase();
            SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
            NumberPrecision numberPrecision = new NumberPrecision();
            numberPrecision.setResult(value);
            Map<String, Object> itemInfo = calResultTplMap.get(key);
            int scale = (Integer)itemInfo.get("scale");
            numberPrecision.setPrecision(scale);
            // The prefix text depends on cnyShowPrefix; see getCurrencySign.
            String sign = getCurrencySign(itemInfo, calCurrency,
                cnyShowPrefix);
            numberPrecision.setSign(sign);
            boolean showSign = false;
            String dataType = (String)itemInfo.get("dataType");
            if (showCurrency != null && showCurrency
                && SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                showSign = true;
            }
            numberPrecision.setShowSign(showSign);
            summaryResult.setNumberPrecision(numberPrecision);
            summaryResultList.add(summaryResult);
        }
    }

    /**
     * Returns the prefix shown before a total. For "1" it is the item's sign, for "2" the item's
     * currency number, and for "3", an empty prefix or any other code it is an empty string.
     * Item-level sign and calCurrencyNum win; the task currency fills in when they are empty.
     */
    private static String getCurrencySign(Map<String, Object> itemInfo, DynamicObject calCurrency, String cnyShowPrefix) {
        if (SWCStringUtils.isEmpty(cnyShowPrefix) || CNYSHOWPREFIX_HIDE.equals(cnyShowPrefix)) {
            return "";
        }
        String sign = (String)itemInfo.get("sign");
        if (SWCStringUtils.isEmpty(sign)) {
            sign = calCurrency.getString("sign");
        }
        String number = (String)itemInfo.get("calCurrencyNum");
        if (SWCStringUtils.isEmpty(number)) {
            number = calCurrency.getString("number");
        }

        if (CNYSHOWPREFIX_SIGN.equals(cnyShowPrefix)) {
            return sign;
        } else if (CNYSHOWPREFIX_NUMBER.equals(cnyShowPrefix)) {
            return number;
        }
        return "";
    }

    /**
     * Earlier form of the task totals. Every page task loads full result rows and sums amount
     * entries with addItemTotal, without the summable-field filter or CalResultQueryHelper. The
     * page size comes only from the row count, and the currency sign always comes from the task
     * currency.
     */
    public void getAmountFieldTotalValue(Long calTaskId, Map<String, Map<String, Object>> calResultTplMap,
        List<SummaryResult> summaryResultList, Boolean showCurrency) {
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);

        long startTime = System.currentTimeMillis();
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
            "/UHMBBGZQ65X", "hsas_calperson", "47150e89000000ac");

        long endTime = System.currentTimeMillis();
        log.info("getAuthorizedDataRuleQFilter use time:{}", (endTime - startTime));

        QFilter[] qFilters;
        if (authorizedDataRuleQFilter == null || authorizedDataRuleQFilter.size() == 0) {
            qFilters = new QFilter[] {filter};
        } else {
            int size = authorizedDataRuleQFilter.size();
            qFilters = new QFilter[size + 1];
            for (int i = 0; i < size; i++) {
                qFilters[i] = authorizedDataRuleQFilter.get(i);
            }
            qFilters[size] = filter;
        }

        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        startTime = System.currentTimeMillis();
        DynamicObject taskInfo = helper.getTaskInfo(calTaskId);
        endTime = System.currentTimeMillis();
        log.info("query task info use time:{}", (endTime - startTime));

        DynamicObject calCurrency = taskInfo.getDynamicObject("payrollgroupv.currency");

        Map<String, BigDecimal> slTotalMap = new ConcurrentHashMap<>(16);
        Map<String, BigDecimal> bsTotalMap = new ConcurrentHashMap<>(16);
        Map<String, BigDecimal> acTotalMap = new ConcurrentHashMap<>(16);

        boolean isExistAccItem = isExitAccItem(calResultTplMap);

        startTime = System.currentTimeMillis();
        int totalElements = ORM.create().count("BusinessDataServiceHelper.load", "hsas_calperson", qFilters);
        endTime = System.currentTimeMillis();
        log.info("query total rownum use time:{}", (endTime - startTime));

        startTime = System.currentTimeMillis();
        DynamicObject[] calPersonIdColl =
            BusinessDataServiceHelper.load("hsas_calperson", "id", qFilters, "filenumber asc");
        this.calPersonIdArray = calPersonIdColl;
        endTime = System.currentTimeMillis();
        log.info("query all calperson id use time:{}", (endTime - startTime));

        // Example: 2500 persons give 200 per page, so ceil(2500 / 200) = 13 pages, and the last
        // page reads ids 2400–2499.
        int pageSize =
            this.getPageSizeByTotal(totalElements);
        this.totalDataBitchSize = pageSize;
        int totalPages = (int)Math.ceil((totalElements * 1.0) / this.totalDataBitchSize);
        this.totalPageCount = totalPages;

        CountDownLatch countDownLatch = new CountDownLatch(totalPages);

        RequestContext ctx = RequestContext.get();
        ThreadPools.executeOnce("CANCULATE_TOTAL_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            for (int pageIndex = 0; pageIndex < this.totalPageCount; pageIndex++) {
                int currentPage = pageIndex;
                SWCThreadPoolFactory.getCalresultTotalThreadpool().execute(() -> {
                    try {
                        RequestContext.copyAndSet(ctx);
                        List<Long> calPersonIdList = new ArrayList<>(10);
                        if (currentPage != (this.totalPageCount - 1)) {
                            for (int i = (currentPage * this.totalDataBitchSize); i < ((currentPage + 1)
                                * this.totalDataBitchSize); i++) {
                                DynamicObject dataObj = this.calPersonIdArray[i];
                                Long id = dataObj.getLong("id");
                                calPersonIdList.add(id);
                            }
                        } else {
                            int size = this.calPersonIdArray.length;
                            for (int i = (currentPage * this.totalDataBitchSize); i < size; i++) {
                                DynamicObject dataObj = this.calPersonIdArray[i];
                                Long id = dataObj.getLong("id");
                                calPersonIdList.add(id);
                            }
                        }

                        long threadStartTime = System.currentTimeMillis();
                        // A page whose persons have no results returns early. The finally block
                        // still counts the latch down, so the wait does not stall.
                        Map<Long, Long> calResultIdMap = getCalResultIdList(calPersonIdList);
                        long threadEndTime = System.currentTimeMillis();
                        log.info("getCalResultIdList use time:{}", (threadEndTime - threadStartTime));
                        if (calResultIdMap == null || calResultIdMap.size() == 0) {
                            return;
                        }

                        // Result rows are loaded in batches of the page size, so one page usually
                        // needs a single batch.
                        DynamicObject[] itemDataArray =
                            getSalaryDetailResultDatas(calResultIdMap, this.totalDataBitchSize);

                        threadStartTime = System.currentTimeMillis();
                        DynamicObject[] accSummaryColl = null;
                        if (isExistAccItem) {
                            QFilter uniqueCodeFilter = filterAccByUniqueCode(calResultTplMap);

                            QFilter accFilter = new QFilter("caltask", "=", calTaskId);
                            accFilter.and("calpersonid", "in", calPersonIdList);
                            if (uniqueCodeFilter != null) {
                                accFilter.and(uniqueCodeFilter);
                            }
                            accSummaryColl = getAccProrationRowsData(new QFilter[] {accFilter}, this.totalDataBitchSize);
                        }
                        threadEndTime = System.currentTimeMillis();
                        log.info("query Acc item use time:{}", (threadEndTime - threadStartTime));

                        threadStartTime = System.currentTimeMillis();
                        // Only amount items get totals here; non-amount template items produce no
                        // SummaryResult in this method.
                        addItemTotal(calResultTplMap, slTotalMap, bsTotalMap, acTotalMap, itemDataArray, currentPage);
                        threadEndTime = System.currentTimeMillis();
                        log.info("build sl and bs use time:{}", (threadEndTime - threadStartTime));

                        threadStartTime = System.currentTimeMillis();
                        if (accSummaryColl != null) {
                            this.addAccItemNewTotal(accSummaryColl, calResultTplMap, acTotalMap, currentPage);
                        }
                        threadEndTime = System.currentTimeMillis();
                        log.info("build acc new use time:{}", (threadEndTime - threadStartTime));
                    } catch (Exception e) {
                        log.error("SalaryDetailResultListService.getAmountFieldTotalValue.error. ", e);
                    } finally {
                        countDownLatch.countDown();
                    }
                });
            }
        });

        try {
            boolean await = countDownLatch.await(3, TimeUnit.MINUTES);
            if (await) {
                startTime = System.currentTimeMillis();
                Map<String, BigDecimal> allSlMap = new HashMap<>(16);
                for (Map.Entry<String, BigDecimal> entry : slTotalMap.entrySet()) {
                    String key = entry.getKey();
                    String columnKey = key.substring(0, key.lastIndexOf('_'));
                    BigDecimal currentVal = allSlMap.get(columnKey);
                    if (currentVal == null) {
                        currentVal = BigDecimal.ZERO;
                    }
                    BigDecimal value = entry.getValue();
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    currentVal = currentVal.add(value);
                    allSlMap.put(columnKey, currentVal);
                }
                // Unlike assembleSummaryResult, the sign is shown for every column whenever
                // showCurrency is true, and it is always the task currency's sign.
                for (Map.Entry<String, BigDecimal> entry : allSlMap.entrySet()) {
                    String key = entry.getKey();
                    BigDecimal value = entry.getValue();
                    String columnKey = key.replace("_", "").toLowerCase();
                    SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
                    NumberPrecision numberPrecision = new NumberPrecision();
                    numberPrecision.setResult(value);
                    Map<String, Object> itemInfo = calResultTplMap.get(key);
                    int scale = (Integer)itemInfo.get("scale");
                    numberPrecision.setPrecision(scale);
                    String sign = calCurrency.getString("sign");
                    numberPrecision.setSign(sign);
                    boolean showSign = false;
                    if (showCurrency != null && showCurrency) {
                        showSign = true;
                    }
                    numberPrecision.setShowSign(showSign);
                    summaryResult.setNumberPrecision(numberPrecision);
                    summaryResultList.add(summaryResult);
                }
                endTime = System.currentTimeMillis();
                log.info("get sl total data use time:{}", (endTime - startTime));

                startTime = System.currentTimeMillis();
                Map<String, BigDecimal> allBsMap = new HashMap<>(16);
                for (Map.Entry<String, BigDecimal> entry : bsTotalMap.entrySet()) {
                    String key = entry.getKey();
                    String columnKey = key.substring(0, key.lastIndexOf('_'));
                    BigDecimal currentVal = allBsMap.get(columnKey);
                    if (currentVal == null) {
                        currentVal = BigDecimal.ZERO;
                    }
                    BigDecimal value = entry.getValue();
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    currentVal = currentVal.add(value);
                    allBsMap.put(columnKey, currentVal);
                }
                for (Map.Entry<String, BigDecimal> entry : allBsMap.entrySet()) {
                    String key = entry.getKey();
                    BigDecimal value = entry.getValue();
                    String columnKey = key.replace("_", "").toLowerCase();
                    SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
                    NumberPrecision numberPrecision = new NumberPrecision();
                    numberPrecision.setResult(value);
                    Map<String, Object> itemInfo = calResultTplMap.get(key);
                    int scale = (Integer)itemInfo.get("scale");
                    numberPrecision.setPrecision(scale);
                    String sign = calCurrency.getString("sign");
                    numberPrecision.setSign(sign);
                    boolean showSign = false;
                    if (showCurrency != null && showCurrency) {
                        showSign = true;
                    }
                    numberPrecision.setShowSign(showSign);
                    summaryResult.setNumberPrecision(numberPrecision);
                    summaryResultList.add(summaryResult);
                }
                endTime = System.currentTimeMillis();
                log.info("get bs total data use time:{}", (endTime - startTime));

                startTime = System.currentTimeMillis();
                Map<String, BigDecimal> allAcMap = new HashMap<>(16);
                // Accumulator totals from addAccItemNewTotal include every AC_ template item with
                // a non-zero id, whatever its data type.
                for (Map.Entry<String, BigDecimal> entry : acTotalMap.entrySet()) {
                    String key = entry.getKey();
                    String columnKey = key.substring(0, key.lastIndexOf('_'));
                    BigDecimal currentVal = allAcMap.get(columnKey);
                    if (currentVal == null) {
                        currentVal = BigDecimal.ZERO;
                    }
                    BigDecimal value = entry.getValue();
                    if (value == null) {
                        value = BigDecimal.ZERO;
                    }
                    currentVal = currentVal.add(value);
                    allAcMap.put(columnKey, currentVal);
                }
                for (Map.Entry<String, BigDecimal> entry : allAcMap.entrySet()) {
                    String key = entry.getKey();
                    BigDecimal value = entry.getValue();
                    String columnKey = key.replace("_", "").toLowerCase();
                    SummaryResult summaryResult = new SummaryResult(columnKey, null, 1);
                    NumberPrecision numberPrecision = new NumberPrecision();
                    numberPrecision.setResult(value);
                    Map<String, Object> itemInfo = calResultTplMap.get(key);
                    int scale = (Integer)itemInfo.get("scale");
                    numberPrecision.setPrecision(scale);
                    String sign = calCurrency.getString("sign");
                    numberPrecision.setSign(sign);
                    boolean showSign = false;
                    if (showCurrency != null && showCurrency) {
                        showSign = true;
                    }
                    numberPrecision.setShowSign(showSign);
                    summaryResult.setNumberPrecision(numberPrecision);
                    summaryResultList.add(summaryResult);
                }
                endTime = System.currentTimeMillis();
                log.info("get acc total data use time:{}", (endTime - startTime));
            }
        } catch (Exception e) {
            log.error("summaryResultList error:{}", e.getMessage());
        }
    }

    /**
     * Page size by number of persons: up to 2000 gives 100, up to 5000 gives 200, up to 10000
     * gives 500, up to 20000 gives 1000, up to 100000 gives 2000, and more gives 5000. The result
     * is never 0, so the page-count division is safe.
     */
    private int getPageSizeByTotal(int total) {
        int pageSize = 500;
        if (total <= 2000) {
            pageSize = 100;
            return pageSize;
        }
        if (total > 2000 && total <= 5000) {
            pageSize = 200;
            return pageSize;
        }
        if (total > 5000 && total <= 10000) {
            pageSize = 500;
            return pageSize;
        }
        if (total > 10000 && total <= 20000) {
            pageSize = 1000;
            return pageSize;
        }
        if (total > 20000 && total <= 100000) {
            pageSize = 2000;
            return pageSize;
        }
        pageSize = 5000;
        return pageSize;
    }

    /**
     * Page size by the larger of the SL/SI and BS item counts: 1–50 gives 4000, 51–100 gives 2000,
     * 101–150 gives 1200, 151–200 gives 1000, and over 200 gives 800. 0 items gives 0, which tells
     * the caller to size pages by row count instead.
     */
    private int getPageSizeByItem(int itemCount) {
        int pageSize = 0;
        if (itemCount > 0 && itemCount <= 50) {
            pageSize = 4000;
        } else if (itemCount > 50 && itemCount <= 100) {
            pageSize = 2000;
        } else if (itemCount > 100 && itemCount <= 150) {
            pageSize = 1200;
        } else if (itemCount > 150 && itemCount <= 200) {
            pageSize = 1000;
        } else if (itemCount > 200) {
            pageSize = 800;
        }
        return pageSize;
    }

    /**
     * Builds an "in" filter on the accumulator unique code from the template's AC_ keys. It
     * returns null when the template is empty or has no AC_ key, and the caller then leaves the
     * accumulator query unnarrowed.
     */
    private QFilter filterAccByUniqueCode(Map<String, Map<String, Object>> calResultTplMap) {
        if (calResultTplMap == null || calResultTplMap.size() == 0) {
            return null;
        }
        List<String> uniqueCodeList = new ArrayList<>(10);
        for (Map.Entry<String, Map<String, Object>> entry : calResultTplMap.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("AC_")) {
                uniqueCodeList.add(key);
            }
        }

        if (uniqueCodeList == null || uniqueCodeList.size() <= 0) {
            return null;
        }
        return new QFilter("accresult.acc.uniquecode", "in", uniqueCodeList);
    }




}
