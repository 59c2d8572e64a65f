/*
 * Tracks an import that overwrites payroll calculation results. The edited values are kept in an
 * application cache region per task, split by page index, and the code works out which calculated
 * persons need their calculation state rolled back. A page of grid rows enters through
 * updateModelToChangeData. That method picks the summary path (cover type "2") or the proration
 * path and diffs the rows against stored values at the task's currency precision. It then writes
 * the diff and row memos through the update*ChangeData methods, each of which reads the whole page
 * map, replaces the current page (spilling oversized data onto following pages) and writes the map
 * back. checkHasCaledPerson reads the same cached state and the wait-delete list to see whether
 * any partially or fully calculated person is affected.
 *
 * Shares helper routines for payroll result cover and import. Task-level mutual exclusion is kept
 * by writing, counting or reading hsas_coverimportrec rows, with writes made under a distributed
 * lock keyed by task id. Import progress is kept in an app cache keyed by trace id and user, and
 * is pushed to a background task; reaching 100 percent removes the user's record through
 * deleteCoverImportRec. Diff methods compare new values with stored ones at a given precision and
 * keep only changed cells. Proration entries are identified by
 * "calpersonid#itemid#startdate#enddate" strings with yyyy-MM-dd dates, while result-import
 * entries are plain person ids.
 *
 * Builds and fills a dynamically created entry grid for viewing or editing salary calculation
 * result overrides. The mode is chosen by a coverType string: "1" gives one row per person, salary
 * item and date range (proration), and "2" gives one row per person with one column per cached
 * salary item (sum). createEntryAp and registerProp both take their columns from
 * createEntryBuildParam, so the control layout and the registered entry properties match.
 * loadGridData reads taskId, personPageId and coverType from the page cache and calls getPageData
 * to fill one page of rows. It then stores the resolved page index and sets the grid's row count,
 * start row and page size. The two delete methods remove persisted proration or sum override
 * records.
 *
 * Builds the grid columns and row data used to view, edit and export proration cover values for a
 * calculation task. Column builders add hidden key columns, person columns and per-item proration
 * columns, all made by shared factories that set width, lock states, visibility and entity
 * metadata. Row data comes from queries on hsas_proratecoverdata, hsas_calperson and
 * hsbs_salaryitem, joined through the key personId#itemId#startDate#endDate with dates formatted
 * as yyyy-MM-dd. In edit mode, persons whose declare status is "1" are dropped. View mode keeps
 * them, and export goes through the same row assembly with isView set to true.
 *
 * Supplies the query and filtering helpers behind covering payroll calculation results. It loads
 * each person's per-item values from the calculation table and loads salary item settings. It
 * marks each item editable or locked per person, chooses which calculated persons may be
 * recalculated, and collects proration records for cover-enabled items. Person selection runs from
 * getCalPersonData into checkValidCalPersonList, which narrows by calculation status and then
 * drops persons that getCalPersonTaxDeclareStatus reports as declared. assembleSalaryItemData must
 * fill calblock before assembleSelectedSalaryItemData reads it, and permission-scoped queries fall
 * back to a match-nothing condition when no rule filters come back.
 *
 * Builds, orders and caches the rows of a payroll result-cover grid, in two modes chosen by a
 * cover type string: proration rows, one per person, item and date range, keyed by an idstr of the
 * form personId#itemId#start#end, and sum rows, one per person, keyed by the bare person id.
 * Person rows are ordered by querying hsas_calperson with the chosen sort columns and regrouping
 * in-memory data by the order the database returns. Page state lives in a per-task app cache
 * region named calResultCover_<taskId>, with keys that combine the task id and a page id. Stored
 * cover values, unsaved edits and memos are merged into these rows, and grid cells for items that
 * already have stored data are locked.
 *
 * Builds the grid data for overriding a payroll task's calculated results, and filters, caches and
 * recalculates it. Stored override values are read in batches from hsas_calresultcoverdata, with
 * one entry per person for every requested salary item. Unsaved edits kept in the per-task app
 * cache are then laid over them. Person lookups on hsas_calperson always add the caller's
 * data-rule filters, and a missing rule set yields a filter that matches nothing. doCalBack runs
 * the rollback for the affected people while holding the task's result-cover operation lock, which
 * it always releases.
 *
 * Builds and caches the data behind a view of overridden payroll results for one calculation task,
 * in two kinds: per-item cover rows in hsas_calresultcoverdata and proration cover rows in
 * hsas_proratecoverdata. Every cache access goes through an app cache region named
 * calResultCover_<taskId>, with keys that carry the task id and a person page id, so different
 * task and page pairs never share values. Person ids start from a data-permission query on
 * hsas_calperson, are narrowed to those with cover rows for the task, then filtered by search
 * text, counted, paged and turned into string maps for display. The two page-building methods
 * write the total count to the cache before loading the page, and step back to earlier pages when
 * the requested one comes back empty.
 *
 * Supports the result-cover pages of a payroll calculation task. It keeps per-page state in an
 * application cache region named "calResultCover_<taskId>", under keys built from a prefix, the
 * task id and the person page id, so a writer and its reader must use the same task id and page
 * id. It queries calculation persons and proration cover records in batches or pages, sorted by
 * the task's sort columns. It also finds form controls and filters person ids by data permission.
 * It triggers callback or recalculation of persons through CalTableCalService, with a callback
 * that moves persons into the calculating state.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.entity.Features;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.Pair;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.common.events.calperson.CalResultCoverSalaryItemEvent;
import kd.sdk.swc.hsas.formplugin.extpoint.resultcover.ICalResultCoverSalaryItemExtPlugin;
import kd.swc.hsas.business.cal.impl.CalResultCoverSalaryItemExtPlugin;
import kd.swc.hsas.business.cal.service.CalResultCoverService;
import kd.swc.hsas.business.cal.service.CalRollBackService;
import kd.swc.hsas.business.cal.service.CalTableCalService;
import kd.swc.hsas.business.cal.service.ResultCoverProrationService;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsas.business.cal.service.ResultCoverSumService;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.common.enums.CalPersonOpTypeEnum;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dynamic.grid.AmountFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.CurrencyFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DateParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DateTimeParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DecimalFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;
import kd.swc.hsbp.common.dynamic.grid.TextFieldParamContainer;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.enums.TaxStateEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 导入覆盖
 */
public class CalResultCoverHelper {
    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

    /**
     * Comma-separated keys of columns that are pinned as fixed; matched with a substring test in
     * getTextFieldParamContainer.
     */
    private static String fixedField = "name,filenumber,empnumber";


    /**
     * 检查是否有已核算人员
     *
     * @param personPageId 人员缓存ID
     * @param taskId       任务ID
     * @param coverType    覆盖类型 2=汇总,其他=按比例分摊
     * @return boolean
     */
    public static boolean checkHasCaledPerson(String personPageId, Long taskId, String coverType) {
        // 缓存数据
        List<Map<String, String>> prorationPersonDataList = getCacheProrationCoverDataList(taskId, personPageId, false);
        // Both maps are keyed by strings; the summary path reads id and calstatus from the person
        // values and itemid and calblock from the item values.
        Map<String, Map<String, String>> personSimpleDataMap = getCachePersonSimpleDataMap(taskId, personPageId, false);
        Map<String, Map<String, String>> cacheSalaryItemMap = getCacheSalaryItemMap(taskId, personPageId);

        // 变动数据
        Map<String, Map<String, Object>> sumChangeData = getSumChangeData(personPageId, taskId);
        // Summary change data is keyed by person id and then by item key; proration change data is
        // keyed by the row idstr, whose first two #-separated parts are person id and item id.
        Map<String, Object> prorationChangeData = getProrationChangeData(personPageId, taskId);
        // 待删除导入数据
        List<String> waitDeleteIdList = getWaitDeleteData(personPageId, taskId);
        Map<String, List<Long>> personIdListCalblockMap;
        if (SWCStringUtils.equals("2", coverType)) {
            // On the summary path wait-delete entries are plain person ids, so each is parsed as a
            // Long and a non-numeric entry throws NumberFormatException.
            List<Long> waitDeletePersonIdList = waitDeleteIdList.stream().map(Long::valueOf)
                    .collect(Collectors.toList());
            personIdListCalblockMap = getSumPersonIdListCalblockMap(cacheSalaryItemMap, sumChangeData,
                    personSimpleDataMap, waitDeletePersonIdList);
        } else {
            // On the proration path wait-delete entries are idstr keys; the callee appends the
            // proration change keys to this same list.
            personIdListCalblockMap = getProrationPersonIdListCalblockMap(waitDeleteIdList, prorationPersonDataList,
                    prorationChangeData);
        }
        // Key "0" holds persons whose touched items include calculation block "0". Key "1" holds
        // fully calculated persons whose touched items avoid that block. If either list has
        // entries, an already calculated person is affected.
        List<Long> backToUncalList = personIdListCalblockMap.get("0");
        List<Long> backToPrecalList = personIdListCalblockMap.get("1");
        if (SWCListUtils.isEmpty(backToPrecalList) && SWCListUtils.isEmpty(backToUncalList)) {
            return false;
        }
        return true;
    }

    public static void updateModelToChangeData(int pageRows, String currentPageIndex, String coverType,
                                               DynamicObjectCollection entryEntity, Long taskId, String personPageId) {
        // An empty page returns at once and leaves every cached page, including the current one,
        // unchanged.
        if (SWCListUtils.isEmpty(entryEntity)) {
            return;
        }
        Map<String, Object> taskMap = getTaskCurrencyPrecision(taskId);
        // The precision is turned into text before parsing, so a missing value becomes the text
        // null and fails with NumberFormatException.
        int precision = Integer.parseInt(taskMap.get("precision") + "");
        // Cover type "2" is the summary model: one row per person with a key_<itemId> column per
        // salary item. Any other value is the proration model: one row per idstr with a single
        // value column.
        if (SWCStringUtils.equals("2", coverType)) {
            compareAndUpdateSumChangeData(pageRows, currentPageIndex, precision, taskId, personPageId, entryEntity);
        } else {
            compareAndUpdateProrationChangeData(pageRows, currentPageIndex, precision, taskId, personPageId, entryEntity);
        }
    }

    private static void compareAndUpdateSumChangeData(int pageRows, String currentPageIndex, int precision, Long taskId,
                                                      String personPageId, DynamicObjectCollection entryEntity) {
        List<String> idStrList = entryEntity.stream().map(single -> single.getString("idstr"))
                .collect(Collectors.toList());
        Map<String, Map<String, String>> salaryItemMap = getCacheSalaryItemMap(taskId, personPageId);

        // The cached salary item map is keyed by item id text; these ids decide which key_ columns
        // are read from each row and which stored values are loaded.
        List<Long> itemIdList = salaryItemMap.keySet().stream().map(itemId -> Long.parseLong(itemId))
                .collect(Collectors.toList());
        // In the summary grid idstr holds just the person id, so it is parsed straight to a Long.
        List<Long> personIdList = idStrList.stream().map(single -> Long.parseLong(single)).collect(Collectors.toList());
        // 原来系统数据
        Map<Long, Map<Long, Object>> itemDataMap = assembleSalaryItemDataMap(null, new HashMap<>(0), personIdList,
                itemIdList);
        // 变动数据
        // 汇总:当前页面导入数据覆盖原值
        Map<String, String> memoMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // The memo map is filled as a side effect while the rows are read into the new value map.
        Map<Long, Map<Long, Object>> newItemDataMap = assembleNewSumItemDataMap(entryEntity, itemIdList, memoMap);
        // Only the diff from getSumDiffData at the task precision is cached for this page, not the
        // raw row values.
        Map<String, Map<String, Object>> newSumChangeData = CalResultCoverHelper.getSumDiffData(precision, itemDataMap,
                newItemDataMap);
        // The diff replaces this page's cached entry and may spill onto following pages if it has
        // more entries than pageRows.
        updateSumChangeData(pageRows, currentPageIndex + "", newSumChangeData, taskId, personPageId);
        updateMemoChangeData(pageRows, currentPageIndex + "", memoMap, taskId, personPageId);

    }

    private static void compareAndUpdateProrationChangeData(int pageRows, String currentPageIndex, int precision, Long taskId,
                                                            String personPageId, DynamicObjectCollection entryEntity) {
        List<String> idStrList = entryEntity.stream().map(single -> single.getString("idstr"))
                .collect(Collectors.toList());

        // Stored proration values are looked up by the same idstr keys used for the new data, so
        // the diff compares row by row.
        Map<String, Object> oldCoverDataMap = CalResultCoverHelper.getOldProrationCoverDataMapByIdStr(idStrList);
        // 变动数据
        // 按比例分摊:当前页面导入数据覆盖原值
        Map<String, String> memoMap = new HashMap<>(16);
        // The memo map here is a plain HashMap, so if it exceeds pageRows its split into pages
        // follows hash order rather than row order.
        Map<String, Object> newItemDataMap = assembleNewProrationItemDataMap(entryEntity, memoMap);
        Map<String, Object> newProrationChangeData = CalResultCoverHelper.getProrationDiffData(precision,
                oldCoverDataMap, newItemDataMap);
        // This call also prunes the wait-delete list, using the diffed map rather than the raw
        // rows.
        updateProrationChangeData(pageRows, currentPageIndex, newProrationChangeData, taskId, personPageId);
        updateMemoChangeData(pageRows, currentPageIndex + "", memoMap, taskId, personPageId);
    }

    /**
     * Reads the whole page-index map, replaces the given page and writes the whole map back.
     * Entries for other pages survive, and the last write of a page wins.
     */
    public static void updateSumChangeData(int pageRows, String currentPageIndex,
                                           Map<String, Map<String, Object>> newSumChangeData, Long taskId, String personPageId) {
        // 查询汇总所有数据
        Map<String, Map<String, Map<String, Object>>> sumTotalChangeData = getSumChangeDataAllPage(personPageId, taskId);
        // Oversized data is spread over consecutive pages. With pageRows 10, 25 entries and page
        // "3", chunks of 10, 10 and 5 land on pages "3", "4" and "5", replacing what those pages
        // held.
        if (newSumChangeData.size() > pageRows) {
            List<Map<String, Map<String, Object>>> list = splitByChunkSize(newSumChangeData, pageRows);
            for (int i = 0; i < list.size(); i++) {
                // currentPageIndex is parsed only on this branch, so a non-numeric index fails
                // only when the data has to be split.
                int index = Integer.parseInt(currentPageIndex) + i;
                sumTotalChangeData.put(index + "", list.get(i));
            }
        } else {
            // 在changeData中找出当前页数合并掉数据其他页不变
            sumTotalChangeData.put(currentPageIndex, newSumChangeData);
        }
        updateCacheChangeData(sumTotalChangeData, taskId, personPageId);
    }

    /**
     * Same page replacement as updateSumChangeData, applied to memo text keyed by person id or
     * idstr.
     */
    public static void updateMemoChangeData(int pageRows, String currentPageIndex,
                                            Map<String, String> newMemoChangeData, Long taskId, String personPageId) {
        Map<String, Map<String, String>> totalMemoChangeData = getMemoChangeDataAllPage(personPageId, taskId);
        if (newMemoChangeData.size() > pageRows) {
            List<Map<String, String>> list = splitByChunkSize(newMemoChangeData, pageRows);
            for (int i = 0; i < list.size(); i++) {
                int index = Integer.parseInt(currentPageIndex) + i;
                totalMemoChangeData.put(index + "", list.get(i));
            }
        } else {
            // 在changeData中找出当前页数合并掉数据其他页不变
            totalMemoChangeData.put(currentPageIndex, newMemoChangeData);
        }
        updateCacheMemoChangeData(totalMemoChangeData, taskId, personPageId);
    }

    /**
     * 更新按比例分摊变动数据及待删除数据
     */
    public static void updateProrationChangeData(int pageRows, String currentPageIndex,
                                                 Map<String, Object> newSumChangeData, Long taskId, String personPageId) {
        // 查询按比例分摊所有数据
        Map<String, Map<String, Object>> prorationChangeData = getProrationChangeDataAllPage(personPageId, taskId);
        // Chunk order follows the iteration order of the diff map passed in.
        if (newSumChangeData.size() > pageRows) {
            List<Map<String, Object>> list = splitByChunkSize(newSumChangeData, pageRows);
            for (int i = 0; i < list.size(); i++) {
                int index = Integer.parseInt(currentPageIndex) + i;
                prorationChangeData.put(index + "", list.get(i));
            }
        } else {
            // 在changeData中找出当前页数合并掉数据其他页不变
            prorationChangeData.put(currentPageIndex, newSumChangeData);
        }
        // Rows that now carry a non-null value are taken off the wait-delete list. Rows with a
        // null value leave the list as it was, and nothing is added here.
        List<String> waitDeleteIdList = getWaitDeleteData(personPageId, taskId);
        for (Map.Entry<String, Object> entry : newSumChangeData.entrySet()) {
            String itemStr = entry.getKey();
            Object value = entry.getValue();
            // Matching is by the whole idstr, and List.remove drops only the first equal entry, so
            // a duplicated id stays once.
            if (value != null) {
                waitDeleteIdList.remove(itemStr);
            }
        }
        // 更新待删除
        updateWaitDeleteData(waitDeleteIdList, personPageId, taskId);
        // 更新分页缓存
        updateCacheProrationChangeData(prorationChangeData, taskId, personPageId);
    }

    /**
     * All three cache writers use a region named after the task and a key built from task id and
     * person page id, so each person page has its own change maps per task.
     */
    public static void updateCacheChangeData(Map<String, Map<String, Map<String, Object>>> changeData, Long taskId,
                                             String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "changeData_%d_%s", taskId, personPageId);
        // Summary change data is stored as a Base64 serialized string, while the memo and
        // proration maps are put as objects, so readers must decode this key differently.
        appCache.put(cacheKey, SerializationUtils.serializeToBase64(changeData));
    }

    public static void updateCacheMemoChangeData(Map<String, Map<String, String>> changeData, Long taskId,
                                                 String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "memoChangeData_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, changeData);
    }

    public static void updateCacheProrationChangeData(Map<String, Map<String, Object>> changeData, Long taskId,
                                                      String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "prorationChangeData_%d_%s", taskId,
                personPageId);
        appCache.put(cacheKey, changeData);
    }

    /**
     * Splits a map into insertion-ordered chunks of at most chunkSize entries; for example, five
     * entries with chunkSize 2 give {a,b}, {c,d}, {e}.
     */
    public static <K, V> List<Map<K, V>> splitByChunkSize(Map<K, V> map, int chunkSize) {
        // A null or empty map, or a chunk size below 1, yields an empty list; a caller with
        // pageRows 0 therefore stores no page at all and keeps the old current page.
        if (Objects.isNull(map) || map.isEmpty() || chunkSize < 1) {
            return Collections.emptyList();
        }
        int mapSize = map.size();
        // groupSize is the ceiling of mapSize / chunkSize and only sizes the list: 5 entries and
        // chunk 2 give 2 + 1 = 3.
        int groupSize = mapSize / chunkSize + ((mapSize % chunkSize == 0) ? 0 : 1);
        List<Map<K, V>> list = Lists.newArrayListWithCapacity(groupSize);
        // When everything fits in one chunk, the original map itself is the only element, so later
        // changes to it show through the list.
        if (chunkSize >= mapSize) {
            list.add(map);
            return list;
        }
        int count = 0;
        Map<K, V> subMap = Maps.newLinkedHashMapWithExpectedSize(chunkSize);
        for (Map.Entry<K, V> entry : map.entrySet()) {
            // count tracks the entries in the current chunk. Once it reaches chunkSize, the full
            // chunk is stored and the current entry starts a new chunk with count 1.
            if (count < chunkSize) {
                subMap.put(entry.getKey(), entry.getValue());
                count++;
            } else {
                // 插入,重新开始
                list.add(subMap);
                subMap = Maps.newLinkedHashMapWithExpectedSize(chunkSize);
                subMap.put(entry.getKey(), entry.getValue());
                count = 1;
            }
        }
        // 插入剩余数据
        list.add(subMap);
        // The last chunk is added after the loop; the map is non-empty here, so that chunk holds
        // at least one entry.
        return list;
    }

    /**
     * Proration variant: idstr keys from the wait-delete list and the proration change data give
     * person id and item id. Each calculated person collects the calculation blocks of the items
     * touched.
     */
    private static Map<String, List<Long>> getProrationPersonIdListCalblockMap(List<String> waitDeleteIdList,
                                                                               List<Map<String, String>> prorationPersonDataList, Map<String, Object> prorationChangeData) {
        Map<String, List<Long>> personCalblockMap = new HashMap<>(16);
        // 项目核算块Map
        Map<String, String> itemCalblockMap = new HashMap<>(16);
        // 人员核算状态Map
        Map<String, String> personStatusMap = new HashMap<>(16);
        // Item-to-block and person-to-status maps are built from the cached rows, and when an id
        // repeats the last row wins.
        prorationPersonDataList.stream().forEach(dataMap -> {
            String personId1 = dataMap.get("personid");
            String itemId1 = dataMap.get("itemid");
            String calblock = dataMap.get("calblock");
            String status1 = dataMap.get("calstatus");
            itemCalblockMap.put(itemId1, calblock);
            personStatusMap.put(personId1, status1);
        });
        List<Long> backToUncalPersonList = new ArrayList<>(10);
        List<Long> backToPreCaledPersonList = new ArrayList<>(10);
        // 核算状态已核算
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(),
                CalStateEnum.ALL_CALED.getCode());
        Map<Long, Set<String>> personItemCalblockMap = new HashMap<>(16);
        // This appends to the caller's list, so the caller sees the change keys added; an id in
        // both places is checked twice, which the set absorbs.
        waitDeleteIdList.addAll(prorationChangeData.keySet());
        for (String idStr : waitDeleteIdList) {
            // Each id must hold at least a person id and an item id joined by #, such as
            // 1001#2002#..., or split[1] throws ArrayIndexOutOfBoundsException.
            String[] split = idStr.split("#");
            String personId = split[0];
            String calStatus = personStatusMap.get(personId);
            // Only partially or fully calculated persons count; a person missing from the cache
            // has a null status and is skipped.
            if (!caledStatusList.contains(calStatus)) {
                continue;
            }
            Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(Long.valueOf(personId),
                    valueSet -> new HashSet<>(16));
            String itemId = split[1];
            // An item missing from the cache adds null to the set, which never matches block "0".
            String itemCalblock = itemCalblockMap.get(itemId);
            calblockSet.add(itemCalblock);
        }

        // Any block "0" puts the person under key "0". A fully calculated person without it goes
        // under key "1", and a partially calculated one without it goes under neither. For
        // example, blocks {"1"} with full status give key "1", while {"0","1"} give key "0".
        for (Map.Entry<Long, Set<String>> entry : personItemCalblockMap.entrySet()) {
            Long personId = entry.getKey();
            Set<String> blockSet = entry.getValue();
            String status = personStatusMap.get(personId + "");
            // 有未核算重新核算 变为核算中
            if (blockSet.contains("0")) {
                backToUncalPersonList.add(personId);
            }
            if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), status)
                    && !blockSet.contains("0")) {
                backToPreCaledPersonList.add(personId);
            }
        }
        personCalblockMap.put("1", backToPreCaledPersonList);
        personCalblockMap.put("0", backToUncalPersonList);
        return personCalblockMap;
    }

    /**
     * 按人员查询核算块
     */
    public static Map<String, List<Long>> getSumPersonIdListCalblockMap(Map<String, Map<String, String>> cacheSalaryItemMap,
                                                                        Map<String, Map<String, Object>> sumChangeData, Map<String, Map<String, String>> personSimpleDataMap, List<Long> waitDeletePersonIdList) {
        // 项目核算块Map
        Map<String, String> itemCalblockMap = cacheSalaryItemMap.values().stream()
                .collect(Collectors.toMap(key -> key.get("itemid"), value -> value.get("calblock")));
        // 人员核算状态Map
        Map<String, String> personStatusMap = personSimpleDataMap.values().stream()
                .collect(Collectors.toMap(key -> key.get("id"), value -> value.get("calstatus")));
        // Unlike the proration variant, the maps above come from Collectors.toMap, so a repeated
        // item id or person id throws IllegalStateException instead of keeping the last value.
        Map<String, List<Long>> personCalblockMap = new HashMap<>(16);
        List<Long> backToUncalPersonList = new ArrayList<>(10);
        List<Long> backToPreCaledPersonList = new ArrayList<>(10);
        // 核算状态已核算
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(),
                CalStateEnum.ALL_CALED.getCode());
        // 判断待删除导入人员是否包含已核算的

        List<Long> needBackList = new ArrayList<>(10);
        // Wait-delete persons matter only if already calculated; only those have their stored
        // cover rows read below.
        for (Long personId : waitDeletePersonIdList) {
            String status = personStatusMap.get(personId + "");
            if (caledStatusList.contains(status)) {
                needBackList.add(personId);
            }
        }
        Map<Long, Set<String>> personItemCalblockMap = new HashMap<>(16);
        if (!SWCListUtils.isEmpty(needBackList)) {
            // The stored summary cover rows show which salary items each such person had
            // overwritten, and those items' blocks join the set that the change data adds to next.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
            QFilter filter = new QFilter("calperson", "in", needBackList);
            DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("calperson,salaryitem.id",
                    new QFilter[]{filter});
            if (!SWCListUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject obj : dynamicObjects) {
                    long calperson = obj.getLong("calperson");
                    Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(calperson,
                            valueSet -> new HashSet<>(16));
                    String itemId = obj.getString("salaryitem.id");
                    String itemCalblock = itemCalblockMap.get(itemId);
                    calblockSet.add(itemCalblock);
                }
            }
        }

        // Each changed person with calculated status adds the block of every changed item; persons
        // without that status are skipped entirely.
        for (Map.Entry<String, Map<String, Object>> entry : sumChangeData.entrySet()) {
            String personId = entry.getKey();
            String status = personStatusMap.get(personId);
            if (!caledStatusList.contains(status)) {
                continue;
            }
            Map<String, Object> itemMap = entry.getValue();
            Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(Long.valueOf(personId),
                    valueSet -> new HashSet<>(16));
            for (String itemIdStr : itemMap.keySet()) {
                // Change keys carry a four-character prefix before the item id, so key_1001 gives
                // 1001; a key shorter than four characters throws StringIndexOutOfBoundsException.
                String itemId = itemIdStr.substring(4);
                String itemCalblock = itemCalblockMap.get(itemId);
                calblockSet.add(itemCalblock);
            }
        }
        // Same classification as the proration variant: block "0" goes to key "0", and fully
        // calculated persons without it go to key "1".
        for (Map.Entry<Long, Set<String>> entry : personItemCalblockMap.entrySet()) {
            Long personId = entry.getKey();
            Set<String> blockSet = entry.getValue();
            String status = personStatusMap.get(personId + "");
            // 有未核算重新核算 变为核算中
            if (blockSet.contains("0")) {
                backToUncalPersonList.add(personId);
            }
            if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), status)
                    && !blockSet.contains("0")) {
                backToPreCaledPersonList.add(personId);
            }
        }
        personCalblockMap.put("1", backToPreCaledPersonList);
        personCalblockMap.put("0", backToUncalPersonList);
        return personCalblockMap;
    }

    /**
     * 清理人员导入的核算结果
     */
    public static void cleanPersonCoverData(List<Long> personIdList) {
        // An empty list returns before any delete is issued.
        if (SWCListUtils.isEmpty(personIdList)) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        QFilter filter = new QFilter("calperson", "in", personIdList);
        // 删除导入覆盖记录
        helper.deleteByFilter(new QFilter[]{filter});
        // The same calperson filter is applied to the proration cover entity, so both summary and
        // proration overwrites of these persons are removed.
        helper = new SWCDataServiceHelper("hsas_proratecoverdata");

        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * 找出规则中按比例分摊项目未在当前缓存内的人员
     */
    public static Set<Long> assembleValidProrationPersonIdSet(Long taskId, String personPageId) {
        // Rebuilds the idstr of every proration item in the task's calculation rule as
        // personId#itemId#startDate#endDate with yyyy-MM-dd dates. It returns the persons with a
        // rule row that is absent from the cached proration rows.
        Set<Long> validPersonIdSet = new HashSet<>(16);
        // 当前缓存
        List<Map<String, String>> prorationCoverDataMap = getCacheProrationCoverDataList(taskId, personPageId, false);
        // The cached idstr values must use exactly this format for the set difference below to
        // match.
        Set<String> idStrSet = prorationCoverDataMap.stream().map(single -> single.get("idstr"))
                .collect(Collectors.toSet());
        // The task must exist and carry a calculation rule version, whose id selects the proration
        // items.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        // 核算规则版本
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        // 查询规则中按比例分摊人员,项目及间隔时间集合
        List<DynamicObject> personProrationItemList = getProrationItemDataList(calRuleHisObj.getLong("id"), null, true,
                taskId);
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            return validPersonIdSet;
        }
        Set<String> validIdStrSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : personProrationItemList) {
            StringBuilder rowsIdSb = new StringBuilder();
            String personId = dynamicObject.getString("calpersonid");
            String salaryItemId = dynamicObject.getString("salaryitem.id");
            String startDate = SWCDateTimeUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(dynamicObject.getDate("enddate"), "yyyy-MM-dd");
            rowsIdSb.append(personId).append('#').append(salaryItemId)
                    .append('#').append(startDate)
                    .append('#').append(endDate);
            validIdStrSet.add(rowsIdSb.toString());
        }
        // Removing the cached keys leaves only rule rows that the current cache lacks; if none
        // remain, the empty set is returned.
        validIdStrSet.removeAll(idStrSet);
        if (validIdStrSet.size() == 0) {
            return validPersonIdSet;
        }
        // Only the person id part is kept, so a person with several missing items appears once.
        for (String idStr : validIdStrSet) {
            String[] split = idStr.split("#");
            validPersonIdSet.add(Long.parseLong(split[0]));
        }
        return validPersonIdSet;
    }

    /**
     * 组装汇总新的数据并记录备注
     */
    public static Map<Long, Map<Long, Object>> assembleNewSumItemDataMap(DynamicObjectCollection entryEntity,
                                                                         List<Long> itemIdList, Map<String, String> memoMap) {
        // A LinkedHashMap keeps persons in row order; rows for the same person share one inner
        // map, so later rows overwrite earlier item values.
        Map<Long, Map<Long, Object>> dataMap = Maps.newLinkedHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject obj : entryEntity) {
            long personId = obj.getLong("personid");
            Map<Long, Object> itemDataMap = dataMap.computeIfAbsent(personId,
                    map -> Maps.newHashMapWithExpectedSize(itemIdList.size()));
            // Each item is read from column key_<itemId>, and every listed item gets an entry
            // whatever the column holds.
            for (Long itemId : itemIdList) {
                String itemIdStr = "key_" + itemId;
                itemDataMap.put(itemId, obj.get(itemIdStr));
            }
            // Memos are keyed by person id text; a later non-empty memo for the same person
            // replaces an earlier one, and empty memos add nothing.
            String memo = obj.getString("memo");
            if (SWCStringUtils.isNotEmpty(memo)) {
                memoMap.put(personId + "", memo);
            }
        }
        return dataMap;
    }

    /**
     * 组装按比例分摊新的数据并记录备注
     */
    public static Map<String, Object> assembleNewProrationItemDataMap(DynamicObjectCollection entryEntity,
                                                                      Map<String, String> memoMap) {
        // Keyed by idstr in row order; every row's value is kept, null included, and a repeated
        // idstr keeps the last row's value and memo.
        Map<String, Object> dataMap = Maps.newLinkedHashMapWithExpectedSize(entryEntity.size());
        for (DynamicObject obj : entryEntity) {
            String idstr = obj.getString("idstr");
            Object coverValue = obj.get("value");
            dataMap.put(idstr, coverValue);
            String memo = obj.getString("memo");
            if (SWCStringUtils.isNotEmpty(memo)) {
                memoMap.put(idstr, memo);
            }
        }
        return dataMap;
    }

    /**
     * 初始化导入进度缓存
     */
    public static void initImportProgressMap(String traceId, int total, String cacheKey) {
        // The region is named after the trace id, and the key is cacheKey formatted with the
        // current user id, so cacheKey must be a format pattern; one with no specifier ignores the
        // id.
        ISWCAppCache appCache = SWCAppCache
                .get(String.format(Locale.ROOT, "cache_swc_result_progress_%s", traceId));
        Map<String, Integer> progressMap = new HashMap<>(3);
        long currUserId = RequestContext.get().getCurrUserId();
        String curCacheKey = String.format(Locale.ROOT, cacheKey, currUserId);
        // Success and failure counters start at zero beside the fixed total, and the entry is put
        // with a timeout argument of 3600.
        progressMap.put("successcount", 0);
        progressMap.put("failcount", 0);
        progressMap.put("totalcount", total);
        appCache.put(curCacheKey, progressMap, 3600);
    }

    /**
     * 检查并新增导入记录，返回校验消息
     *
     * @param importCheckType 检查类型（当前未使用）
     * @param opType 操作类型
     * @param taskId 核算任务Id
     */
    @Deprecated
    public static String queryAndCreateCoverImportRecord(final String importCheckType, final String opType, final Long taskId) {
        // 加入分布式锁
        String lockKey = "_swcSaveCoverImportRecord_" + taskId;
        // The key is the same one checkAndAddTaskUserMutex builds, so both methods serialize on
        // the same task across nodes.
        DLock lock = DLock.create(lockKey);
        try{
            // Waits up to 30000 ms. On timeout an exception is thrown and no record is written.
            if(!lock.tryLock(30000)){
                throw new KDBizException(ResManager.loadKDString("核算任务正在被其他操作占用，请稍后重试。",
                        "CalResultCoverHelper_9", "swc-hsas-business", new Object[0]));
            }

            Long currUserId = RequestContext.get().getCurrUserId();
            String checkMsg;
            // Only opType "1" selects the proration import operation; any other value, including
            // null, is checked as OP_IMPORT.
            if(SWCStringUtils.equals("1", opType)){
                // 分摊导入的互斥校验
                checkMsg = checkResultCovering(currUserId, taskId, CalPersonOperationEnum.OP_IMPORT_PRORATION);
            } else {
                // 结果导入的互斥校验
                checkMsg = checkResultCovering(currUserId, taskId, CalPersonOperationEnum.OP_IMPORT);
            }

            // A non-empty message means the task is busy with a conflicting operation, so no
            // record is written; the finally block still releases the lock.
            if (SWCStringUtils.isNotEmpty(checkMsg)) {
                return checkMsg;
            }
            saveImportRecordData(opType, taskId, currUserId);
        } catch (Exception ex){
            // Exceptions are logged and rethrown, so a failed check or save never returns an empty
            // message.
            logger.error("getCalProgerssFromPage error.", ex);
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        } finally {
            lock.unlock();
            lock.close();
        }
        return "";
    }

    @Deprecated
    public static String queryAndCreateCoverRecord(final String opType, final Long taskId, CalPersonOperationEnum opCalResultCover) {
        // Passes straight to the task-level mutex check; opType is not used.
        return CalPayrollTaskHelper.checkCalTaskIsMutex(taskId, opCalResultCover);
    }

    @Deprecated
    private static void saveImportRecordData(final String opType, final Long taskId, Long currUserId) {
        // The saved row is what checkHasImporting, checkHasResultCovering and
        // checkTaskAndUserIsMutex later count or read. It therefore marks the task as busy for
        // this user until it is deleted.
        SWCDataServiceHelper coverImportRecHelper = new SWCDataServiceHelper("hsas_coverimportrec");
        DynamicObject coverImportRecObj = coverImportRecHelper.generateEmptyDynamicObject();
        coverImportRecObj.set("caltask", taskId);
        coverImportRecObj.set("optype", opType);
        coverImportRecObj.set("creator", currUserId);
        coverImportRecObj.set("modifier", currUserId);
        // Two separate Date instances are created, so createtime and modifytime can differ by a
        // few milliseconds.
        coverImportRecObj.set("createtime", new Date());
        coverImportRecObj.set("modifytime", new Date());
        coverImportRecHelper.saveOne(coverImportRecObj);
    }

    /**
     * 将核算任务加入当前用户的互斥任务中
     */
    @Deprecated
    public static boolean checkAndAddImportRecord(final String opType, final Long taskId) {
        CalPersonOperationEnum calPersonOperationEnum = null;
        CalPersonOpTypeEnum calPersonOpTypeEnum = null;
        // Only "4" maps to calculation; every other value, null included, maps to cancel
        // calculation, and the two enums are always chosen as a pair.
        if("4".equals(opType)) {
            calPersonOperationEnum = CalPersonOperationEnum.OP_CAL;
            calPersonOpTypeEnum = CalPersonOpTypeEnum.CAL;
        } else {
            calPersonOperationEnum = CalPersonOperationEnum.CANCEL_CAL;
            calPersonOpTypeEnum = CalPersonOpTypeEnum.CANCEL_CAL;
        }
        // Returns true whenever the message is null or empty. A lock timeout throws instead of
        // giving a message.
        String msg = checkAndAddTaskUserMutex(taskId, RequestContext.get().getCurrUserId(), calPersonOperationEnum, calPersonOpTypeEnum);
        if(SWCStringUtils.isNotEmpty(msg)){
            // 不能核算
            return false;
        }
        return true;
    }

    /**
     * 校验核算任务与用户互斥并将任务添加到当前用户的互斥任务中，如果互斥则返回校验消息
     */
    @Deprecated
    public static String checkAndAddTaskUserMutex(final Long taskId, Long userId, CalPersonOperationEnum calPersonOperationEnum, CalPersonOpTypeEnum calPersonOpTypeEnum) {
        //获取分布式锁
        String lockKey = "_swcSaveCoverImportRecord_" + taskId;
        // This is the same lock key as queryAndCreateCoverImportRecord, so a check-and-insert here
        // cannot interleave with one there for the same task.
        DLock lock = DLock.create(lockKey);
        String msg = null;
        try{
            //获取锁失败抛出异常
            if(!lock.tryLock(30000)){
                throw new KDBizException(ResManager.loadKDString("核算任务正在被其他操作占用，请稍后重试。",
                        "CalResultCoverHelper_9", "swc-hsas-business", new Object[0]));
            }

            // The check runs inside the lock, so two callers cannot both find no record and both
            // insert one.
            msg = checkTaskAndUserIsMutex(taskId, userId, calPersonOperationEnum);
            if (SWCStringUtils.isNotEmpty(msg)) {
                return msg;
            }

            // The stored optype is the CalPersonOpTypeEnum code, which checkTaskAndUserIsMutex
            // turns back into a display name through getNameByCode.
            saveImportRecordData(calPersonOpTypeEnum.getCode(), taskId, userId);

        } catch (Exception ex) {
            logger.error("checkAndAddTaskUserMutex error.", ex);
            // Failures are rethrown as KDBizException carrying the original message and an empty
            // error code.
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
        finally {
            lock.unlock();
            lock.close();
        }
        return msg;
    }

    /**
     * 判断是否存在结果导入的情况，usertask 仅检查本用户，其他只校验任务
     */
    @Deprecated
    public static boolean checkImporting(final String importCheckType, final Long userId, final Long taskId) {
        boolean hasImporting;
        // "usertask" limits the count to rows the given user created; any other value counts
        // import rows of every user on the task.
        if (SWCStringUtils.equals("usertask", importCheckType)) {
            hasImporting = checkHasImporting(userId, taskId);
        } else {
            hasImporting = checkHasImporting(taskId);
        }
        return hasImporting;
    }

    /**
     * 校验核算任务是否与当前操作互斥，返回校验消息
     */
    @Deprecated
    public static String checkResultCovering(final Long userId, final Long taskId, CalPersonOperationEnum opCalResultCover) {
        // userId is not used; the result depends only on the task and the operation.
        return CalPayrollTaskHelper.checkCalTaskIsMutex(taskId, opCalResultCover);
    }

    /**
     * The method is synchronized on the class, so the read-add-write of the cached counts is
     * serialized only within one JVM.
     */
    public static synchronized void updateImportProgress(final String traceId, final Long taskId, int successCnt, int failCnt, final String cacheKey) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "cache_swc_result_progress_%s", traceId));
        // cacheKey is used as a format pattern whose argument is the current user id, so each user
        // gets a separate progress map under the same trace id.
        String curCacheKey = String.format(Locale.ROOT, cacheKey, RequestContext.get().getCurrUserId());
        Map<String, Integer> progressMap = appCache.get(curCacheKey, Map.class);
        // A missing or empty map starts fresh; counts are then added to any previous values
        // instead of replacing them.
        if (progressMap == null || progressMap.size() == 0) {
            progressMap = new HashMap<>(3);
        }
        Integer existSuccessCount = progressMap.get("successcount");
        if (existSuccessCount == null) {
            existSuccessCount = 0;
        }
        existSuccessCount += successCnt;
        Integer existFailCount = progressMap.get("failcount");
        if (existFailCount == null) {
            existFailCount = 0;
        }
        existFailCount += failCnt;
        progressMap.put("successcount", existSuccessCount);
        progressMap.put("failcount", existFailCount);
        logger.info("updateProgress,success:{},fail:{}", existSuccessCount, existFailCount);

        // The updated counts are written back before the percentage is derived, so
        // getImportProgressMap sees them even if the feedback step fails.
        appCache.put(curCacheKey, progressMap, 3600);

        // totalcount is never written here, so the caller must seed it in the same cached map
        // before the first update.
        Integer totalCnt = progressMap.get("totalcount");
        // The ratio is truncated to two decimals before being scaled. For example, 7 successes
        // plus 2 failures out of 12 gives 0.75, so 75; 2 out of 3 gives 0.66, so 66; 100 is
        // reached only when every row is counted.
        int percentage = new BigDecimal(String.valueOf(existSuccessCount + existFailCount))
            .divide(new BigDecimal(String.valueOf(totalCnt)), 2 , RoundingMode.DOWN)
            .multiply(new BigDecimal("100")).intValue();

        updateImportFloatingProcess(percentage, traceId);

        // At exactly 100 percent the current user's cover import record for the task is deleted,
        // which ends the mutex that record held.
        if (percentage == 100) {
            //获取当前用户
            Long userId = RequestContext.get().getCurrUserId();
            deleteCoverImportRec(userId, taskId);
        }
    }

    public static void updateImportFloatingProcess(int percentage, String traceId){
        // The background task id is cached per trace id under "bgTaskId". When it is absent or
        // empty, no progress is reported.
        ISWCAppCache bgAppCache = SWCAppCache.get(String.format(Locale.ROOT, "resultcoverimport_bggroud_taskid_%s", traceId));
        String bgTaskId = bgAppCache.get("bgTaskId", String.class);
        if(SWCStringUtils.isNotEmpty(bgTaskId)){
            HRBackgroundTaskHelper.getInstance().feedbackProgress(bgTaskId, percentage, "", null);
        }
    }

    public static Map<String, Integer> getImportProgressMap(final String traceId, final String cacheKey) {
        // Uses the same region and key pattern as updateImportProgress, so the map is found only
        // for the same trace id, user and cacheKey. It returns null when nothing is cached.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "cache_swc_result_progress_%s", traceId));
        long userId = RequestContext.get().getCurrUserId();
        String curCacheKey = String.format(Locale.ROOT,cacheKey, userId);

        return appCache.get(curCacheKey, Map.class);
    }

    /**
     * 校验任务下的计算状态
     * @param taskId 核算任务
     * @return 是否存在正在计算的计算记录
     */
    public static boolean checkHasDoingTask(Long taskId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrecord");
        // Counts calculation records of the task whose calstatus is "1"; any count above zero
        // returns true.
        QFilter filter = new QFilter("caltask", "=", taskId);
        filter.and("calstatus", "=", "1");
        int count = helper.count(new QFilter[]{filter});
        return count > 0;
    }

    /**
     * 校验任务下的导入状态
     * @param taskId 核算任务
     * @return 是否存在导入记录
     */
    @Deprecated
    public static boolean checkHasImporting(Long taskId) {
        SWCDataServiceHelper importRecHelper = new SWCDataServiceHelper("hsas_coverimportrec");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        // Counts optype "2" or "1" rows on the task, no matter which user created them.
        filter.and("optype", "in", new String[]{"2", "1"});
        int count = importRecHelper.count(new QFilter[]{filter});
        return count > 0;
    }

    /**
     * 校验任务下的结果覆盖状态
     * @param taskId 核算任务
     * @return 是否存在结果覆盖记录
     */
    @Deprecated
    public static boolean checkHasResultCovering(Long taskId) {
        SWCDataServiceHelper importRecHelper = new SWCDataServiceHelper("hsas_coverimportrec");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        // Same count as checkHasImporting(Long), but for optype "9" or "10".
        filter.and("optype", "in", new String[]{"9", "10"});
        int count = importRecHelper.count(new QFilter[]{filter});
        return count > 0;
    }

    /**
     * 判断当前用户是否存在结果导入的情况
     */
    @Deprecated
    public static boolean checkHasImporting(Long userId, Long taskId) {
        // Uses the same optypes as the task-wide import check, limited to rows the given user
        // created.
        QFilter extFilter = new QFilter("optype", "in", new String[]{"2", "1"});
        return checkHasImporting(userId, taskId, extFilter);
    }

    /**
     * 判断当前用户是否存在结果覆盖的情况
     */
    @Deprecated
    public static boolean checkHasResultCovering(Long userId, Long taskId) {
        QFilter extFilter = new QFilter("optype", "in", new String[]{"9", "10"});
        return checkHasImporting(userId, taskId, extFilter);
    }

    /**
     * 判断当前用户在任务下是否存在满足附加条件的记录
     */
    @Deprecated
    public static boolean checkHasImporting(Long userId, Long taskId, QFilter extFilter) {
        SWCDataServiceHelper importRecHelper = new SWCDataServiceHelper("hsas_coverimportrec");
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        filter.and("creator", "=", userId);
        // With a null extFilter, rows of any optype count.
        if(extFilter != null) {
            filter.and(extFilter);
        }

        int count = importRecHelper.count(new QFilter[]{filter});
        return count > 0;
    }

    /**
     *核算任务和当前用户互斥校验
     * @param taskId 核算任务ID
     * @param calPersonOperationEnum 对应的操作
     * @return 校验结果
     */
    @Deprecated
    public static String checkTaskAndUserIsMutex(final Long taskId, Long userId, CalPersonOperationEnum calPersonOperationEnum) {
        SWCDataServiceHelper importRecHelper = new SWCDataServiceHelper("hsas_coverimportrec");
        // The filter matches on task and creator only, so a record of any optype blocks the
        // requested operation.
        QFilter filter = new QFilter("caltask.id", "=", taskId);
        filter.and("creator", "=", userId);
        DynamicObject data = importRecHelper.queryOriginalOne("id,optype", new QFilter[]{filter});
        // When several records match, the message names the optype of whichever single row
        // queryOriginalOne returns.
        if (data != null) {
            //已有核算任务进行
            return MessageFormat.format(ResManager.loadKDString("当前核算任务正在{0}中，无法进行{1}操作。",
                    "CalPayrollTaskHelper_2", "swc-hsas-business",
                    new Object[0]), CalPersonOpTypeEnum.getNameByCode(data.getString("optype")), calPersonOperationEnum.getOperationName());
        }
        // A null return means no conflict, which callers test with isNotEmpty.
        return null;
    }

    /**
     * Builds a map from person id string to ("key_" + itemId) to new value. It holds only changed
     * cells of people present in both maps, in the iteration order of newItemDataMap.
     */
    public static Map<String, Map<String, Object>> getSumDiffData(int precision, Map<Long, Map<Long, Object>> itemDataMap, Map<Long, Map<Long, Object>> newItemDataMap) {
        Map<String, Map<String, Object>> changeDataMap = Maps.newLinkedHashMapWithExpectedSize(newItemDataMap.size());
        for(Map.Entry<Long, Map<Long, Object>> entry : newItemDataMap.entrySet()) {
            Long personId = entry.getKey();
            Map<Long, Object> newItemMap = entry.getValue();
            // People who are new in newItemDataMap and have no stored values are skipped entirely,
            // not reported as changes.
            if(!itemDataMap.containsKey(personId)) {
                continue;
            }
            Map<Long, Object> existItemMap = itemDataMap.get(personId);
            for(Map.Entry<Long, Object> dataEntry : newItemMap.entrySet()) {
                Long itemId = dataEntry.getKey();
                String itemIdStr = "key_" + itemId;
                Object newValue = dataEntry.getValue();
                // The result is null when the person has no stored value for this item.
                Object existValue = existItemMap.get(itemId);

                // Values that are equal, or both empty as judged by SWCObjectUtils.isEmpty, are
                // treated as unchanged.
                boolean check = SWCObjectUtils.equals(newValue, existValue) || (SWCObjectUtils.isEmpty(newValue) && SWCObjectUtils.isEmpty(existValue));
                if (check) {
                    continue;
                }
                // BigDecimal values are compared after rounding to precision HALF_UP. With
                // precision 2, a new 1.005 and a stored 1.01 both become 1.01, so no change is
                // recorded.
                if (newValue instanceof BigDecimal) {
                    BigDecimal nvalue = newValue == null ? BigDecimal.ZERO : new BigDecimal(newValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                    BigDecimal evalue = existValue == null ? BigDecimal.ZERO : new BigDecimal(existValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                    // 数值不同，或新值为0而原值不存在时视为变化
                    boolean flag = (nvalue.compareTo(evalue) != 0)
                        || (nvalue.compareTo(BigDecimal.ZERO) == 0)
                        && existValue == null;
                    // The flag is set when the rounded values differ, or when the new value is
                    // zero and no value is stored. && binds tighter than ||, so a new 0 against a
                    // missing value, which rounds to 0, still counts as a change.
                    if (flag) {
                        Map<String, Object> dataMap = changeDataMap.computeIfAbsent(personId + "", valueMap -> Maps.newHashMapWithExpectedSize(newItemMap.size()));
                        dataMap.put(itemIdStr, newValue);
                    }
                    continue;
                }
                // Non-BigDecimal values that failed the equality check are recorded as they are,
                // with no precision applied.
                Map<String, Object> dataMap = changeDataMap.computeIfAbsent(personId + "", valueMap -> Maps.newHashMapWithExpectedSize(newItemMap.size()));
                dataMap.put(itemIdStr, newValue);
            }
        }
        return changeDataMap;
    }

    public static Map<String, Object> getOldProrationCoverDataMapByIdStr(List<String> idList) {
        Map<String, Object> oldCoverDataMap = new HashMap<>(idList.size());
        // 查询出所有相关的分摊金额，用于比较
        QFilter filter = getProrationQFilterByIdstrList(idList);
        // The filter from getProrationQFilterByIdstrList matches every person and item pair drawn
        // from the list, so rows beyond the requested keys can come back.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        String fields = "calperson,salaryitem.id,startdate,enddate,covervalue";
        DynamicObjectCollection coverDataObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return oldCoverDataMap;
        }
        for (DynamicObject coverObj : coverDataObjs) {
            // calpersonid#itemid#startdate#enddate
            StringBuilder idSb = new StringBuilder();
            // The key is rebuilt in the same person#item#start#end layout as the entries of
            // idList, with both dates as yyyy-MM-dd, so the two can be matched by string.
            idSb.append(coverObj.getString("calperson")).append('#')
                .append(coverObj.getString("salaryitem.id")).append('#')
                .append(SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd")).append('#')
                .append(SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd"));

            // Keeps only rows whose rebuilt key is exactly in idList; List.contains scans the list
            // once for each returned row.
            if (idList.contains(idSb.toString())) {
                oldCoverDataMap.put(idSb.toString(), coverObj.getString("covervalue"));
            }
        }
        return oldCoverDataMap;
    }

    public static Map<String, Object> getOldProrationCoverDataMap(List<Long> idList) {
        Map<String, Object> oldCoverDataMap = new HashMap<>(idList.size());

        // This variant filters on person ids only, so every item and period stored for those
        // people is returned.
        QFilter filter = new QFilter("calperson", "in", idList);

        // 查询出所有相关的分摊金额，用于比较
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        String fields = "calperson,salaryitem.id,startdate,enddate,covervalue";
        DynamicObjectCollection coverDataObjs = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return oldCoverDataMap;
        }
        for (DynamicObject coverObj : coverDataObjs) {
            // calpersonid#itemid#startdate#enddate
            StringBuilder idSb = new StringBuilder();
            idSb.append(coverObj.getString("calperson")).append('#')
                .append(coverObj.getString("salaryitem.id")).append('#')
                .append(SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd")).append('#')
                .append(SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd"));

            oldCoverDataMap.put(idSb.toString(), coverObj.getString("covervalue"));
        }
        return oldCoverDataMap;
    }

    /**
     * 根据id从表生成一个QFilter
     * @param idList id从表
     */
    public static QFilter getProrationQFilterByIdstrList(List<String> idList) {
        // Each entry must contain at least one '#'. Only the first two parts are read, and a
        // non-numeric part throws NumberFormatException.
        Set<Long> personIdSet = new HashSet<>(16);
        Set<Long> itemIdSet = new HashSet<>(16);

        for (String idstr : idList) {
            String[] split = idstr.split("#");
            String personId = split[0];
            String itemId = split[1];
            // Empty person or item parts are skipped, so "#5#..." adds item 5 but no person.
            if (SWCStringUtils.isNotEmpty(personId)) {
                personIdSet.add(Long.parseLong(personId));
            }
            if (SWCStringUtils.isNotEmpty(itemId)) {
                itemIdSet.add(Long.parseLong(itemId));
            }
        }

        // The two in-clauses form a cross product: persons {1,2} with items {5,6} match all four
        // pairs, not only the listed ones.
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        filter.and("salaryitem.id", "in", itemIdSet);
        return filter;
    }

    /**
     * Returns the new value for each key whose value changed, in the order of newItemDataMap. Keys
     * missing from oldCoverDataMap compare against null.
     */
    public static Map<String, Object> getProrationDiffData(int precision, Map<String, Object> oldCoverDataMap, Map<String, Object> newItemDataMap) {
        Map<String, Object> changeDataMap = Maps.newLinkedHashMapWithExpectedSize(newItemDataMap.size());
        for (Map.Entry<String, Object> entry : newItemDataMap.entrySet()) {
            String idstr = entry.getKey();
            Object newValue = entry.getValue();
            Object existValue = oldCoverDataMap.get(idstr);

            // 没变则不比较
            if (newValue == existValue) {
                // This is a reference comparison, so it skips mainly the case where both values
                // are null; equal values in different objects go on to the numeric check.
                continue;
            }
            if (newValue != null && existValue != null) {
                // Both values are parsed from toString, so the covervalue strings stored by the
                // query methods above compare numerically with the new values.
                BigDecimal nvalue = new BigDecimal(newValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                BigDecimal evalue = new BigDecimal(existValue.toString()).setScale(precision, BigDecimal.ROUND_HALF_UP);
                // 按精度比较，数值不同才视为变化
                if (nvalue.compareTo(evalue) != 0) {
                    // With precision 2, new 3.004 against stored "3.00" is unchanged, but new
                    // 3.006 becomes 3.01 and is recorded.
                    changeDataMap.put(idstr, newValue);
                }
                continue;
            }

            // When exactly one side is null, the entry counts as a change, including a new null
            // against a stored value.
            changeDataMap.put(idstr, newValue);
        }
        return changeDataMap;
    }

    public static List<String> checkPersonStatus(Long taskId, List<String> idStrList, String coverType, String permItemId) {
        List<String> validIdStrList = new ArrayList<>(10);

        // 校验计算状态是否合法
        List<Long> personIdList = Lists.newArrayListWithCapacity(idStrList.size());

        // The tax calculation flag of the task is passed on to checkValidCalPersonList, which
        // decides person validity.
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);

        // Cover type "1" takes the person id from the first '#' part of each entry; every other
        // type parses the whole entry as a person id.
        if (SWCStringUtils.equals("1", coverType)) {
            // 分摊数据：calpersonid#itemid#startdate#enddate
            for (String idStr : idStrList) {
                String[] split = idStr.split("#");
                personIdList.add(Long.valueOf(Long.parseLong(split[0])));
            }
        } else {
            // 结果导入逻辑
            personIdList = idStrList.stream().map(Long::parseLong).collect(Collectors.toList());
        }
        // permItemId is passed through to the person query, and the fetched rows then go to
        // checkValidCalPersonList.
        DynamicObject[] calPersonData = getCalPersonData(personIdList, taskId, false, permItemId);

        List<DynamicObject> validCalPersonList = checkValidCalPersonList(taskId, taxCalEnable, calPersonData);

        // When no person passes the checks, an empty list is returned.
        if (SWCListUtils.isEmpty(validCalPersonList)) {
            return validIdStrList;
        }

        // 将符合条件的全部挑出
        if (SWCStringUtils.equals("2", coverType)) {
            // For type "2" the result is built from the person rows' ids. Otherwise the original
            // entries are returned whose text contains a valid person's id.
            for (DynamicObject dynamicObject : validCalPersonList) {
                validIdStrList.add(dynamicObject.getString("id"));
            }
        } else {
            for (DynamicObject dynamicObject : validCalPersonList) {
                for (String idStr : idStrList) {
                    if (idStr.contains(dynamicObject.getString("id"))) {
                        validIdStrList.add(idStr);
                    }
                }
            }
        }

        return validIdStrList;
    }

    /**
     * 返回值中 key 为 "0"，值为已核算（部分已核算或全部已核算）的核算人员id清单
     *
     * @param taskId 任务id
     * @param idList id从表
     * @param coverType 覆盖类型
     * @return result
     */
    public static Map<String, List<Long>> assembleNeedCalBackPersonId(final Long taskId, final List<String> idList, final String coverType) {

        // Only the ids of people whose calculation status is partly or fully calculated are
        // collected.
        List<Long> caledIdList = new ArrayList<>(10);

        Set<Long> idSet = new HashSet<>(idList.size());

        // Type "2" entries are plain person ids; for any other type the first '#' part is used.
        // The Set removes duplicate people, such as one person with several proration lines.
        if (SWCStringUtils.equals("2", coverType)) {
            idSet = idList.stream().map(Long::parseLong).collect(Collectors.toSet());
        } else {
            for (String idStr : idList) {
                String[] split = idStr.split("#");
                idSet.add(Long.parseLong(split[0]));
            }
        }

        // 查询核算人员，用来判定是否已核算
        DynamicObject[] calPersonData = getCalPersonData(new ArrayList<>(idSet), taskId, false, "2DXPSF5JTISP");
        // People in PARTIAL_CALED or ALL_CALED state are collected; every other state is left out.
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());
        for (DynamicObject obj : calPersonData) {
            String calstatus = obj.getString("calstatus");
            if (caledStatusList.contains(calstatus)) {
                caledIdList.add(obj.getLong("id"));
            }
        }

        Map<String, List<Long>> map = Maps.newHashMapWithExpectedSize(1);
        // The map always has the single key "0", and its list may be empty.
        map.put("0", caledIdList);
        return map;
    }

    /**
     * 按覆盖数据的key删除 覆盖数据的key=人员#项目#开始日期#结束日期
     *
     * @param idList
     */
    public static void deleteProrationCoverDataByKeys(List<String> idList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        // The key-based filter only narrows the query, and the exact match is done below by
        // rebuilding each row's key from its fields.
        QFilter filter = getProrationQFilterByIdstrList(idList);
        DynamicObjectCollection coverDataObjs = helper.queryOriginalCollection(
                "id,calperson,salaryitem.id,startdate,enddate", new QFilter[] {filter});
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return;
        }

        // Collects the primary ids of only those fetched rows whose rebuilt key appears in idList,
        // so the delete cannot reach rows outside the requested keys.
        List<Long> dataIdList = new ArrayList<>(10);
        for (DynamicObject coverObj : coverDataObjs) {
            StringBuilder idSb = new StringBuilder();
            // Rebuilds the key in the same layout as the input: person id, salary item id, start
            // date and end date, each formatted yyyy-MM-dd and joined by '#'. A different date
            // format in callers would make no row match.
            idSb.append(coverObj.getString("calperson")).append('#').append(coverObj.getString("salaryitem.id"))
                    .append('#').append(SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd"))
                    .append('#').append(SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd"));
            // idList.contains is a linear scan, so the cost grows with the number of keys times
            // the number of rows fetched.
            if (idList.contains(idSb.toString())) {
                dataIdList.add(coverObj.getLong("id"));
            }
        }
        // Deletes by the collected primary ids, not by the broader key filter used for the query.
        filter = new QFilter("id", "in", dataIdList);
        helper.deleteByFilter(new QFilter[] {filter});
    }

    /**
     * Removes every summary override record of the given persons, whatever the item. Each string
     * must parse as a long, otherwise Long.valueOf throws before anything is deleted.
     */
    public static void deleteSumCoverDataByIds(List<String> idList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        List<Long> personIdList = idList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
        // The filter is on calperson only, so all of a person's records in hsas_calresultcoverdata
        // are deleted.
        QFilter filter = new QFilter("calperson", "in", personIdList);
        helper.deleteByFilter(new QFilter[] {filter});
    }

    /**
     * 创建单据创建完成监听的分录
     *
     * @param entityMetadata
     * @param salaryItemMap
     * @param coverType
     * @param isView
     * @return
     */
    public static EntryAp createEntryAp(int precision, EntityMetadata entityMetadata,
            Map<String, Map<String, String>> salaryItemMap, String coverType, boolean isView) {
        // Builds the column containers with the same builder registerProp uses, so layout and
        // properties agree when both get the same item map, coverType and isView.
        List<EntryParamContainer> params =
                createEntryBuildParam(precision, entityMetadata, salaryItemMap, coverType, isView);
        // The "entryentity" key must match the key getPageData passes when locking cells.
        EntryAp entryAp = EntryParamContainerBaseHelper.createEntryAp("entryentity");
        entryAp.setShowSelChexkbox(true);
        entryAp.setMulti(true);
        entryAp.setShowSeq(true);
        entryAp.setShowGridConfig(true);
        // Split paging lets loadGridData supply one page at a time through the entry's row count,
        // start row index and page size.
        entryAp.setSplitPage(true);
        return EntryParamContainerBaseHelper.createControlAp(entryAp, params);
    }

    /**
     * 通过外部传入的值创建分录实体接口
     *
     * @param entryType
     * @param salaryItemMap
     * @param coverType
     * @param isView
     */
    public static void registerProp(EntryType entryType, Map<String, Map<String, String>> salaryItemMap,
            String coverType, Long taskId, boolean isView) {
        // The "precision" entry must be present and numeric. A missing entry becomes the string
        // "null" after concatenation, and Integer.parseInt then throws.
        Map<String, Object> taskMap = getTaskCurrencyPrecision(taskId);
        // Entity metadata is passed as null, so the containers built for property registration
        // carry no metadata.
        List<EntryParamContainer> params = createEntryBuildParam(Integer.parseInt(taskMap.get("precision") + ""), null,
                salaryItemMap, coverType, isView);
        EntryParamContainerBaseHelper.registProp(params, entryType);
    }

    /**
     * 根据页签分页信息加载动态创建的列表数据
     *
     * @param model
     * @param pageIndex
     * @param pageRows
     * @param pageCache
     * @param isView
     */
    public static void loadGridData(IDataModel model, int pageIndex, int pageRows, IPageCache pageCache, String entryKey,
            IClientViewProxy clientViewProxy, boolean isView) {
        // Delegates with a null pageType.
        loadGridData(model, pageIndex, pageRows, pageCache, entryKey, clientViewProxy, isView, null);
    }

    public static void loadGridData(IDataModel model, int pageIndex, int pageRows, IPageCache pageCache, String entryKey,
            IClientViewProxy clientViewProxy, boolean isView, String pageType) {
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection entryEntities = model.getEntryEntity(entryKey);
        // Clears existing rows so that only the page being loaded remains in the entry.
        entryEntities.clear();
        // taskId must be in the page cache; Long.parseLong throws on null or non-numeric text.
        Long taskId = Long.parseLong(pageCache.get("taskId"));
        String personPageId = pageCache.get("personPageId");
        String coverType = pageCache.get("coverType");

        Map<String, Object> taskCurrencyPrecision = getTaskCurrencyPrecision(taskId);
        int precision = Integer.parseInt(taskCurrencyPrecision.get("precision") + "");
        String searchText = getCacheSearchText(taskId, personPageId);

        // The returned page index can differ from the requested one. It falls back to 1 when
        // matches fit in one page or nothing matches, and it steps back when the requested page is
        // empty.
        int newPageIndex = getPageData(clientViewProxy, precision, searchText, isView, pageRows, entryEntities,
                pageIndex, taskId, personPageId, coverType, pageType);
        // View mode takes the total from the cached override data count, and edit mode takes it
        // from getRowCount.
        int rowCount;
        if (isView) {
            rowCount = getCacheResultCoverDataCount(taskId, personPageId);
        } else {
            rowCount = getRowCount(pageCache, taskId, personPageId, coverType, isView);
        }
        logger.info("rowCount:{},pageRows:{}", rowCount, pageRows);
        // Offset of the first shown row: page 3 with 50 rows per page gives 100.
        int startRowIndex = (newPageIndex - 1) * pageRows;
        // Stores the page actually shown so later paging events start from it.
        pageCache.put("currentPageIndex", newPageIndex + "");
        // Row count, start index and page size together tell the split-page grid how many rows
        // exist and where this page sits.
        dataEntity.getDataEntityState().setEntryRowCount(entryKey, rowCount);
        dataEntity.getDataEntityState().setEntryStartRowIndex(entryKey, startRowIndex);
        dataEntity.getDataEntityState().setEntryPageSize(entryKey, pageRows);
    }

    /**
     * 组装动态列表方法
     *
     * @param isView
     * @param pageRows
     * @param entryEntities
     * @param pageIndex
     * @param taskId
     * @param personPageId
     * @param coverType
     */
    public static int getPageData(IClientViewProxy clientService, int precision, String searchText, boolean isView,
            int pageRows, DynamicObjectCollection entryEntities, Integer pageIndex, Long taskId, String personPageId,
            String coverType) {
        // Delegates with a null pageType.
        return getPageData(clientService, precision, searchText, isView, pageRows, entryEntities, pageIndex, taskId,
                personPageId, coverType, null);
    }

    public static int getPageData(IClientViewProxy clientService, int precision, String searchText, boolean isView,
            int pageRows, DynamicObjectCollection entryEntities, Integer pageIndex, Long taskId, String personPageId,
            String coverType, String pageType) {
        // Collects, per column key, the row indexes whose cells must be locked. The add*EntryData
        // methods fill it, and it is applied after rows are built.
        Map<String, List<Integer>> lockCellMap = new HashMap<>(16);
        // 行id与缓存的id的映射
        Map<String, String> rowsIdMap = new HashMap<>(16);
        long start;
        // 待删除的数据
        List<String> waitDeletePersonIdList = getWaitDeleteData(personPageId, taskId);

        // 全部的人员薪酬项目排序列信息
        Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);

        // Start time for the view-mode timing logs.
        start = System.currentTimeMillis();
        // Proration mode: each row is one person, item and period.
        if (SWCStringUtils.equals("1", coverType)) {
            List<Map<String, String>> curPageProrationCoverDataList = Lists.newArrayListWithExpectedSize(pageRows);
            if (isView) {
                logger.info("getProrationResultCoverViewPersonDataMap begin");
                // In view mode the helper fills the list for the requested page itself and returns
                // the page index to use.
                pageIndex = getProrationResultCoverViewPersonDataMap(curPageProrationCoverDataList, taskId,
                        personPageId, pageRows, pageIndex, searchText, pageType);
                logger.info("getProrationResultCoverViewPersonDataMap end cost:{} ms",
                        System.currentTimeMillis() - start);
                // 没有匹配的数据
                if (SWCListUtils.isEmpty(curPageProrationCoverDataList)) {
                    // Returning 1 here leaves the entry empty and skips caching the row-id map and
                    // locking cells.
                    return 1;
                }
                // Adds item name and start date, both ascending, to the sort settings under keys 6
                // and 7, using the "field|direction" form.
                sortColumnMap.put("6", "itemname|asc");
                sortColumnMap.put("7", "startdate|asc");
                CalResultCoverHelper.sortProrationPersonData(sortColumnMap, curPageProrationCoverDataList);

                // View mode passes no memo changes and an empty existence map.
                CalResultCoverHelper.addProrationCoverEntryData(null, true, waitDeletePersonIdList, rowsIdMap, pageRows,
                        pageIndex, precision, entryEntities, curPageProrationCoverDataList, new HashMap<>(0),
                        lockCellMap);
            } else {
                // Edit mode loads all cached proration rows, filters them by search text and
                // slices the page here.
                List<Map<String, String>> prorationCoverDataList =
                        CalResultCoverHelper.getCacheProrationCoverDataList(taskId, personPageId, false);
                List<Map<String, String>> matchProrationPersonDataList =
                        CalResultCoverHelper.getMatchProrationPersonDataList(prorationCoverDataList, searchText);
                if (matchProrationPersonDataList.size() == 0) {
                    return 1;
                }

                sortColumnMap.put("6", "itemname|asc");
                sortColumnMap.put("7", "startdate|asc");
                CalResultCoverHelper.sortProrationPersonData(sortColumnMap, matchProrationPersonDataList);

                // 判断当前页将展示的数据大于总条数，则按第1页处理
                if (matchProrationPersonDataList.size() < pageRows) {
                    // Fewer matches than one page means everything shows as page 1 whatever was
                    // requested. For example, 30 matches with 50 rows per page gives page 1
                    // holding all 30. Exactly pageRows matches takes the slicing branch.
                    pageIndex = 1;
                    curPageProrationCoverDataList.addAll(matchProrationPersonDataList);
                } else {
                    // Takes the requested slice. If it is empty, for example the page lies past
                    // the end after rows were removed, it steps back one page at a time until rows
                    // appear.
                    curPageProrationCoverDataList =
                            getCurPageProrationCoverDataList(matchProrationPersonDataList, pageRows, pageIndex);
                    while (SWCListUtils.isEmpty(curPageProrationCoverDataList)) {
                        // Stops stepping back at page 0 or below and reports page 1.
                        if (pageIndex <= 0) {
                            // 上一页已经到头了
                            return 1;
                        }
                        pageIndex = pageIndex - 1;
                        curPageProrationCoverDataList =
                                CalResultCoverHelper.getCurPageProrationCoverDataList(matchProrationPersonDataList,
                                        pageRows, pageIndex);
                    }
                }

                // Gathers distinct person and item ids of the visible rows only, so the existence
                // lookup covers just this page.
                Set<Long> personIdSet = new HashSet<>(16);
                Set<Long> itemIdSet = new HashSet<>(16);
                for (Map<String, String> singleData : curPageProrationCoverDataList) {
                    personIdSet.add(Long.valueOf(singleData.get("personid")));
                    itemIdSet.add(Long.valueOf(singleData.get("itemid")));
                }
                // Passes "2" here, while the sum branch passes "1" for the same lookup.
                Map<Long, Set<Long>> existPersonItemMap = assembleExistPersonItemMap(new ArrayList<>(personIdSet),
                        new ArrayList<>(itemIdSet), "2");
                // Memo edits cached for this page are applied while the rows are filled.
                Map<String, String> memoChangeData = CalResultCoverHelper.getMemoChangeData(personPageId, taskId);
                CalResultCoverHelper.addProrationCoverEntryData(memoChangeData, false, waitDeletePersonIdList, rowsIdMap,
                        pageRows, pageIndex, precision, entryEntities, curPageProrationCoverDataList,
                        existPersonItemMap, lockCellMap);
            }
        } else if (SWCStringUtils.equals("2", coverType)) {
            Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, personPageId);
            // Item ids are the keys of the cached salary item map and must parse as longs.
            List<Long> itemIds =
                salaryItemMap.keySet().stream().map(id -> Long.valueOf(id)).collect(Collectors.toList());
            // Per-id item values: filled by the view helper in view mode, and replaced by
            // assembleSalaryItemDataMap in edit mode.
            Map<Long, Map<Long, Object>> itemDataMap = new HashMap<>(16);
            if (isView) {
                // A linked map keeps persons in the order the view helper adds them, and that
                // order becomes the row order.
                Map<String, Map<String, String>> matchPersonDataMap = Maps.newLinkedHashMapWithExpectedSize(pageRows);

                logger.info("getSumResultCoverViewPersonDataMap begin");
                pageIndex = getResultCoverViewPersonDataMap(itemDataMap, matchPersonDataMap, taskId, personPageId,
                        pageRows, pageIndex, searchText);
                logger.info("getSumResultCoverViewPersonDataMap end cost:{} ms", System.currentTimeMillis() - start);

                // 没有匹配的数据
                if (matchPersonDataMap.size() == 0) {
                    return 1;
                }

                List<Long> personIdList = matchPersonDataMap.keySet().stream().map((single) -> {
                    return Long.parseLong(single);
                }).collect(Collectors.toList());
                logger.info("matchPersonDataMap.personIdList.size:{}", personIdList.size());
                // Currency information per item, used to fill the amount columns and their
                // currency helper columns.
                Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap = getItemOutCurrencyMap(itemIds);
                // View mode passes no memo changes and an empty existence map.
                CalResultCoverHelper.addSumCoverEntryData(null, rowsIdMap, precision, isView, pageRows, entryEntities,
                        pageIndex, salaryItemMap, matchPersonDataMap, personIdList, itemDataMap, lockCellMap, new HashMap<>(0),
                        itemOutCurrencyMap, taskId);
            } else {
                // 全部人员信息 筛选 获取每个人员信息
                Map<String, Map<String, String>> personSimpleDataMap =
                    CalResultCoverHelper.getCachePersonSimpleDataMap(taskId, personPageId, false);

                // Sorts before filtering and slicing, so page boundaries follow the sorted order.
                personSimpleDataMap = sortSumPersonData(sortColumnMap, personSimpleDataMap);
                Map<String, Map<String, String>> matchPersonDataMap =
                        CalResultCoverHelper.getMatchSumPersonDataMap(personSimpleDataMap, searchText);

                if (matchPersonDataMap.size() == 0) {
                    return 1;
                }

                List<Long> personIdList;
                // 判断当前页将展示的数据大于总条数，则按第1页处理
                if (matchPersonDataMap.size() < pageRows) {
                    pageIndex = 1;
                    personIdList = matchPersonDataMap.keySet().stream().map(personId -> {
                        return Long.valueOf(personId);
                    }).collect(Collectors.toList());
                } else {
                    // Slices person ids for the requested page, stepping back one page at a time
                    // while the slice is empty.
                    personIdList = CalResultCoverHelper.getCurPagePersonIdList(matchPersonDataMap, pageRows, pageIndex);
                    while (SWCListUtils.isEmpty(personIdList)) {
                        if (pageIndex <= 0) {
                            // 上一页已经到头了
                            return 1;
                        }
                        pageIndex = pageIndex - 1;
                        personIdList =
                                CalResultCoverHelper.getCurPagePersonIdList(matchPersonDataMap, pageRows, pageIndex);
                    }
                }

                // 取缓存中最新的变更数据展示
                Map<String, Map<String, Object>> changeData =
                    CalResultCoverHelper.getSumChangeData(personPageId, taskId);
                Map<String, String> memoChangeData = CalResultCoverHelper.getMemoChangeData(personPageId, taskId);
                // Values are assembled only for persons on this page and the cached item ids,
                // using the latest cached changes and the pending-delete list.
                itemDataMap =
                    CalResultCoverHelper.assembleSalaryItemDataMap(waitDeletePersonIdList, changeData, personIdList,
                        itemIds);
                Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap = getItemOutCurrencyMap(itemIds);
                // Passes "1" for sum mode.
                Map<Long, Set<Long>> existPersonItemMap = assembleExistPersonItemMap(personIdList, itemIds, "1");
                CalResultCoverHelper.addSumCoverEntryData(memoChangeData, rowsIdMap, precision, isView, pageRows, entryEntities, pageIndex,
                    salaryItemMap, matchPersonDataMap, personIdList, itemDataMap, lockCellMap, existPersonItemMap, itemOutCurrencyMap, taskId);
            }
        }

        // Stores the row-to-cache id mapping for later events. This is reached only when a page
        // was filled, since the empty-match paths return early.
        cacheRowsIdMap(taskId, personPageId, rowsIdMap);

        if (!lockCellMap.isEmpty()) {
            // Converts each column's row list to a sorted int array for SWCGridUtils.lockCell. For
            // example, rows [5, 2, 9] become [2, 5, 9].
            Map<String, int[]> lastLockCellMap = new HashMap<>(16);
            for (Map.Entry<String, List<Integer>> salaryItemNumberEntry : lockCellMap.entrySet()) {
                String salaryItemNumber = salaryItemNumberEntry.getKey();
                int[] cellRowList = salaryItemNumberEntry.getValue().stream().sorted().mapToInt(Integer::intValue).toArray();
                lastLockCellMap.put(salaryItemNumber, cellRowList);
            }
            SWCGridUtils.lockCell(clientService, "entryentity", lastLockCellMap, true);
        }
        // The page index actually shown, which loadGridData uses for the start row and stores in
        // the cache.
        return pageIndex;
    }

    /**
     * 创建动态创建分录的入参
     *
     * @param entityMetadata
     * @param salaryItemMap
     * @param coverType
     * @return
     */
    private static List<EntryParamContainer> createEntryBuildParam(int precision, EntityMetadata entityMetadata,
            Map<String, Map<String, String>> salaryItemMap, String coverType, boolean isView) {
        // One feature set is shared by every column: the initial features from
        // createInitFeature(false) with copy and export enabled.
        Features copyAndExport = EntryParamContainerBaseHelper.createInitFeature(false);
        copyAndExport.setCopyable(true);
        copyAndExport.setExportable(true);
        List<EntryParamContainer> allContainer = new ArrayList<>(10);

        // Fixed columns are added first, so they always come before the mode-specific columns.
        addFixedField(entityMetadata, copyAndExport, allContainer);
        // Any coverType other than "1" or "2" yields only the fixed columns.
        if (SWCStringUtils.equals("1", coverType)) {
            addProrationTypeField(precision, entityMetadata, copyAndExport, allContainer, isView);
        } else if (SWCStringUtils.equals("2", coverType)) {
            addSumTypeField(precision, entityMetadata, copyAndExport, allContainer, salaryItemMap, isView);
        }
        return allContainer;
    }

    /**
     * 加入按汇总方式覆盖类型需要展示的字段
     * 
     * @param entityMetadata
     * @param copyAndExport
     * @param allContainer
     * @param salaryItemMap
     */
    private static void addSumTypeField(int precision, EntityMetadata entityMetadata, Features copyAndExport,
        List<EntryParamContainer> allContainer, Map<String, Map<String, String>> salaryItemMap, boolean isView) {
        // In view mode each column is locked for new, edit, view, submit and audit; in edit mode
        // the lock string is empty.
        String lock = isView ? "new,edit,view,submit,audit" : "";
        // With no salary items the method returns before the memo column, so the grid then has
        // only the fixed columns.
        if (salaryItemMap == null || salaryItemMap.size() == 0) {
            return;
        }
        // The memo text column exists only in edit mode, 180px wide, with a maximum length of 255.
        if (!isView) {
            String memoStr = ResManager.loadKDString("备注", "CalResultCoverHelper_7", "swc-hsas-business");
            TextFieldParamContainer memo =
                getTextFieldParamContainer("memo", memoStr, "180px", false, entityMetadata, copyAndExport, lock, 255);
            allContainer.add(memo);
        }
        for (Map.Entry<String, Map<String, String>> itemEntry : salaryItemMap.entrySet()) {
            // Column keys are "key_" plus the item id. For example, item 1001 becomes key_1001,
            // and its currency helper becomes key_1001_c. Column order follows the map's iteration
            // order.
            String itemId = "key_" + itemEntry.getKey();
            Map<String, String> itemMap = itemEntry.getValue();
            String dataType = itemMap.get("datatype");
            String itemName = itemMap.get("itemname");
            // datalength and scale must be present and numeric for every item, even for types that
            // do not use them, or Integer.parseInt throws.
            int dataLength = Integer.parseInt(itemMap.get("datalength"));
            int scale = Integer.parseInt(itemMap.get("scale"));

            // Date items become date-time columns with region type 1.
            if (SWCStringUtils.equals(SWCShowType.DATE.getCode(), dataType)) {
                DateTimeParamContainer dateField =
                    getDateParamContainer(itemId, itemName, "180px", false, entityMetadata, copyAndExport, lock);
                dateField.setRegionType(1);
                allContainer.add(dateField);

            } else if (SWCStringUtils.equals(SWCShowType.AMOUNT.getCode(), dataType)) {
                // 创建一个币别的辅助字段，不加lock
                CurrencyFieldParamContainer currencyField =
                    getCurrencyFieldParamContainer(itemId + "_c", itemName, entityMetadata, copyAndExport);
                // The currency helper column is added just before its amount column and carries no
                // lock.
                allContainer.add(currencyField);

                // Amount columns take the task's currency precision as their scale, not the item's
                // own scale.
                AmountFieldParamContainer amountField =
                    getAmountFieldParamContainer(itemId, itemName, "180px", entityMetadata, copyAndExport, precision, lock);
                allContainer.add(amountField);
            } else if (SWCStringUtils.equals(SWCShowType.NUM.getCode(), dataType)) {
                // Numeric items keep their own scale from the item map.
                DecimalFieldParamContainer decimalField = getDecimalFieldParamContainer(itemId, itemName, "180px", false,
                    entityMetadata, copyAndExport, scale, lock);
                allContainer.add(decimalField);
            } else {
                // Every other data type becomes a text column whose maximum length is the item's
                // data length.
                TextFieldParamContainer textField =
                    getTextFieldParamContainer(itemId, itemName, "180px", false, entityMetadata, copyAndExport, lock, dataLength);
                allContainer.add(textField);
            }

        }
    }

    /**
     * 获取可锁定的金额字段容器
     * @param key 唯一key
     * @param name 列名
     * @param width 该列的宽度 - 设置单位:px/%, 例如: 50px 或 100%
     * @param entityMetadata 实体元数据
     * @param features 初始化参数通过该接口创建
     * @param scale 小数位数
     * @param lock 动态配置此属性时必须填写 可选值：new,edit,view ,根据当前操作决定锁定单元格
     * @return
     */
    private static AmountFieldParamContainer getAmountFieldParamContainer(String key, String name, String width,
        EntityMetadata entityMetadata, Features features, int scale, String lock) {
        AmountFieldParamContainer amountField = new AmountFieldParamContainer();
        amountField.setKey(key);
        amountField.setName(name);
        amountField.setWidth(width);
        // Zero is displayed and null is allowed, so an empty cell stays distinct from an entered
        // 0.
        amountField.setZeroShow(true);
        amountField.setEnableNull(true);
        amountField.setScale(scale);
        // Total digits are 13 plus the scale. For example, scale 2 gives 15 digits, of which 13
        // are before the decimal point.
        amountField.setPrecision(13 + scale);
        amountField.setLock(lock);
        amountField.setTextAlign("right");
        amountField.setEntityMetadata(entityMetadata);
        amountField.setFeatures(features);
        // Links the amount to its currency column through the "_c" suffix that addSumTypeField
        // also uses for the helper key; both places must change together.
        amountField.setControlPropName(key + "_c");
        amountField.setCurrencyFieldId(key + "_c");
        return amountField;
    }

    /**
     * 获取可锁定的币别字段容器
     *
     * @param key 唯一key
     * @param name 列名
     * @param entityMetadata 实体元数据
     * @param features 初始化参数通过该接口创建
     * @return
     */
    private static CurrencyFieldParamContainer getCurrencyFieldParamContainer(String key, String name,
        EntityMetadata entityMetadata, Features features) {
        CurrencyFieldParamContainer currencyField = new CurrencyFieldParamContainer();
        currencyField.setKey(key);
        currencyField.setName(key);
        currencyField.setVisible("");
        currencyField.setEntityMetadata(entityMetadata);
        currencyField.setFeatures(features);
        // The currency column references bd_currency base data and displays its number property.
        currencyField.setBaseEntityId("bd_currency");
        currencyField.setDisplayProp("number");
        return currencyField;
    }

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
        Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap = getItemOutCurrencyMap(
                dataList.stream().map(obj -> obj.getLong("salaryitem.id")).collect(Collectors.toSet()));

        return assembleProrationCoverCacheData(true, prorationCoverDataMap, personDataMap, dataList, itemOutCurrencyMap, taskId);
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
        return assembleProrationCoverCacheData(isView, prorationCoverMap, personDataMap, dataList, itemOutCurrencyMap, taskId);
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

	/**
	 * 获取人员核算结果信息
	 * @param taskId 任务id
	 * @param calResultIdList 人员核算结果主表id
	 * @return 核算人员id-薪资项目id-项目值信息
	 */
	public static Map<Long, Map<Long, Map<String, Object>>> getCalDataMap(Long taskId, List<Long> calResultIdList) {
		// 结构：{核算人员id:{薪资项目id:{"itemId":1,"numvalue":1,.....}}}
		Map<Long, Map<Long, Map<String, Object>>> calDataMap = new HashMap<>(16);
		// Rows come from the calculation table with its entry fields flattened, so each row below
		// carries one person id and one salary item entry's values.
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltable");
		String calTableFields = "id,calpersonid,hsas_caltableentry.salaryitem,hsas_caltableentry.calamountvalue,hsas_caltableentry.textvalue,hsas_caltableentry.numvalue,"
				+
				"hsas_caltableentry.datevalue,hsas_caltableentry.isnull";
		QFilter calTableFilter = new QFilter("caltask", "=", taskId);
		calTableFilter.and("id", "in", calResultIdList);
		DynamicObject[] calTables = helper.queryOriginalArray(calTableFields, new QFilter[] {calTableFilter});

		for (DynamicObject object : calTables) {
			long personId = object.getLong("calpersonid");
			// getOrDefault together with the put at the end of the loop groups rows by person: the
			// first row for a person creates the inner map and later rows add to it, while a
			// repeated item id for the same person keeps the last row read.
			Map<Long, Map<String, Object>> dataMap = calDataMap.getOrDefault(personId, new HashMap<>(16));
			Map<String, Object> data = new HashMap<>(16);
			data.put("itemId", object.getLong("hsas_caltableentry.salaryitem"));
			data.put("numvalue", object.getBigDecimal("hsas_caltableentry.numvalue"));
			data.put("datevalue", object.getDate("hsas_caltableentry.datevalue"));
			data.put("textvalue", object.getString("hsas_caltableentry.textvalue"));
			data.put("calamountvalue", object.getBigDecimal("hsas_caltableentry.calamountvalue"));

			dataMap.put(object.getLong("hsas_caltableentry.salaryitem"), data);
			calDataMap.put(personId, dataMap);
		}

		return calDataMap;
	}

	/**
	 * 获取薪资核算字段及排序组装数据
	 * @param calTaskId 核算任务id
	 * @return 人员字段id-人员字段信息
	 */
	public static Map<String, String> assemblePersonSortColumnMap(Long calTaskId) {
		// A new service instance is made on every call; the values of the returned map are split
		// on '|' by getCalPersonData and sortSumPersonData, which take the column before it and,
		// in sorting, the direction after it.
		CalResultCoverService coverService = new CalResultCoverService();
		return coverService.getPersonSortColumnInfo(calTaskId);
	}

	/**
	 * 获取人员个税申报状态
	 * @param taskId    核算任务id
	 * @param calPersonIdList 核算人员id列表
	 * @return 人员薪资核算明细主表id-人员个税申报状态（1-已申报 0-未申报）
	 */
	public static Map<Long, String> getCalPersonTaxDeclareStatus(Long taskId, List<Long> calPersonIdList) {

		logger.info("getCalPersonTaxDeclareStatus begin");
		long start = System.currentTimeMillis();
		Map<Long, String> statusResultMap = new HashMap<>(16);

		// Null or empty input returns an empty map without reading the task or calling the tax
		// service.
		if (SWCListUtils.isEmpty(calPersonIdList)) {
			return statusResultMap;
		}

		// 工资核算任务数据获取
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
		QFilter filter = new QFilter("id", "=", taskId);
		DynamicObjectCollection taskObjs = helper
				.queryOriginalCollection("paydate,country.id", new QFilter[] {filter});
		// The task id must match a row; the first row supplies the country id, sent as a string,
		// and the pay date for the tax request.
		String countryId = String.valueOf(taskObjs.get(0).getLong("country.id"));
		Date payDate = taskObjs.get(0).getDate("paydate");

		// 组装获取个税状态入参
		Map<String, Object> request = new HashMap<>(4);
		request.put("srcType", "1");
		request.put("langCode", Lang.get().getLangTag());
		// The person ids go in as the data list, and the reply keys each result by srcDataKey,
		// which is parsed back to a Long below.
		request.put("data", calPersonIdList);
		request.put("country", countryId);
		request.put("payDate", payDate);

		Map<String, Object> responese = null;
		// 调用个税服务查询个税申报状态
		try {
			responese = (Map<String, Object>) SWCMServiceUtils.invokeSITService("sitcs", "IndividualTaxCalService", "getDataStatus",
					new Object[] {request});
		} catch (Exception exception) {
			logger.error("getDataStatus error", exception);
			return statusResultMap;
		}

		if (responese == null || responese.size() == 0) {
			logger.error("个税接口返回null");
			return statusResultMap;
		}
		Boolean success = (Boolean) responese.get("success");
		if (!success) {
			logger.error("getDataStatus error,msg={}", responese.get("message"));
			return statusResultMap;
		}

		Map<String, Object> dataMap = (Map<String, Object>) responese.get("data");
		if (null == dataMap || dataMap.size() == 0) {
			logger.error("无个税返回数据");
			return statusResultMap;
		}

		Map<String, Object> tempDataMap = null;
		// Each reply entry is one person's result; an entry whose own success flag is false is
		// skipped and that person stays absent from the map.
		for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
			tempDataMap = (Map<String, Object>) entry.getValue();
			String srcDataKey = (String) tempDataMap.get("srcDataKey");
			// 个税状态
			String dataState = (String) tempDataMap.get("dataStatus");
			boolean infoSuccess = (boolean) tempDataMap.get("success");
			if (!infoSuccess) {
				continue;
			}

			// 个税申报状态（0-未申报  1-已申报）
			String taxState = "0";
			if (SWCStringUtils.isNotEmpty(dataState) && Integer.parseInt(dataState) >= 25) {
				taxState = "1";
			}

			statusResultMap.put(Long.valueOf(srcDataKey), taxState);
		}

		logger.info("getCalPersonTaxDeclareStatus end cost:{} ms", + System.currentTimeMillis() - start);
		return statusResultMap;
	}

	/**
	 * 根据薪资项目设置数据，组装各人员薪资项目不可编辑值
	 * @param calPayRollTaskId         薪资核算任务id
	 * @param salaryItemMap            薪资项目集合
	 * @param personSimpleDataMap      个人数据集合
	 */
	public static void assembleSelectedSalaryItemData(Long calPayRollTaskId, Map<Long, Map<String, String>> salaryItemMap,
			Map<Long, Map<String, String>> personSimpleDataMap) {

		// Null or empty person data leaves everything unchanged; the tax switch is looked up once
		// per call, not per person.
		if (personSimpleDataMap == null || personSimpleDataMap.size() == 0) {
			return;
		}

		// 根据薪资核算任务判断当前是否启用个税计算
		Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calPayRollTaskId);
		// Writes into each person's own map under the salary item id as a string, "1" for editable
		// and "0" for locked; the salaryItemMap entries need calblock filled by
		// assembleSalaryItemData first.
		for (Map.Entry<Long, Map<String, String>> personEntry : personSimpleDataMap.entrySet()) {

			// 对每个薪资字段进行是否可编辑设置
			for (Map.Entry<Long, Map<String, String>> itemEntry : salaryItemMap.entrySet()) {
				String itemKey = String.valueOf(itemEntry.getKey());

				// 若未开启个税计算，所有薪资项目默认可编辑
				if (!taxCalEnable) {
					personEntry.getValue().put(itemKey, "1");
				} else {

					// 不可编辑情况：
					//calstatus = AUDIT      并且 taxstatus = CONFIRM
					//calstatus = TAX_CALED  并且 taxstatus = GOBACK（仅计算公式非自带）
					//calstatus = TAX_CALED  并且 taxstatus = PULLED（仅计算公式非自带）
					String calStatus = personEntry.getValue().get("calstatus");
					String taxStatus = personEntry.getValue().get("taxstatus");

					// 计算公式自带
					String calBlock = itemEntry.getValue().get("calblock");
					if ("1".equals(calBlock)) {
						if (CalStateEnum.AUDIT.getCode().equals(calStatus)
								&& TaxStateEnum.CONFIRM.getCode().equals(taxStatus)) {

							personEntry.getValue().put(itemKey, "0");
						} else {
							personEntry.getValue().put(itemKey, "1");
						}
					}

					// 计算公式非自带
					if ("0".equals(calBlock)) {
						boolean flag = (CalStateEnum.TAX_CALED.getCode().equals(calStatus)
								&& TaxStateEnum.GOBACK.getCode().equals(taxStatus))
								|| (CalStateEnum.TAX_CALED.getCode().equals(calStatus)
										&& TaxStateEnum.PULLED.getCode().equals(taxStatus))
								|| (CalStateEnum.AUDIT.getCode().equals(calStatus)
										&& TaxStateEnum.CONFIRM.getCode().equals(taxStatus));

						if (flag) {
							personEntry.getValue().put(itemKey, "0");
						} else {
							personEntry.getValue().put(itemKey, "1");
						}
					}
				}
			}
		}
	}

	/**
	 * 查询薪资项目设置数据，写入薪资项目集合
	 * @param salaryItemMap   薪资项目集合
	 */
	public static void assembleSalaryItemData(Map<Long, Map<String, String>> salaryItemMap) {

		// 批量获取薪资项目信息(计算公式自带、数据类型、数据精度)
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
		// The storage type, precision scale, length, rounding id and output currency amount
		// precision are copied as strings into the caller's per-item maps.
		String fields = "id,calblock,datatype.storagetype,dataprecision.scale,datalength,dataround.id,outputcurrency.amtprecision";
		QFilter filter = new QFilter("id", "in", salaryItemMap.keySet());
		DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
		// When no item row is found the maps stay untouched, so they hold no calblock and
		// assembleSelectedSalaryItemData writes nothing for those items while tax calculation is
		// on.
		if (dynamicObjects == null || dynamicObjects.size() == 0) {
			return;
		}

		for (DynamicObject obj : dynamicObjects) {
			// The query is limited to salaryItemMap's keys, so every returned id has an entry;
			// those entry maps must be mutable.
			Map<String, String> itemMap = salaryItemMap.get(obj.getLong("id"));
			int outScale = obj.getInt("outputcurrency.amtprecision");
			itemMap.put("calblock", obj.getString("calblock"));
			itemMap.put("datatype", obj.getString("datatype.storagetype"));
			itemMap.put("scale", obj.getString("dataprecision.scale"));
			// The output precision is turned into a string by concatenation, for example 2 becomes
			// "2".
			itemMap.put("outscale", outScale + "");
			itemMap.put("datalength", obj.getString("datalength"));
			itemMap.put("dataround", obj.getString("dataround.id"));
		}
	}

	/**
	 * 根据核算状态及数据权限过滤可重算的人员
	 * @param personIdList     核算人员id列表
	 * @param taxCalEnable     是否启用个税计算
	 * @return 人员薪资核算明细主表id
	 */
	public static List<Long> getValidPersonIdList(List<Long> personIdList, Boolean taxCalEnable) {

		// 启用个税时可重算的核算状态
		List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),
				CalStateEnum.PARTIAL_CALED.getCode(),
				CalStateEnum.ALL_CALED.getCode(),
				CalStateEnum.PRECAL_ERROR.getCode(),
				CalStateEnum.PUSHTAX_ERROR.getCode(),
				CalStateEnum.TAXCAL_ERROR.getCode(),
				CalStateEnum.PULLTAX_ERROR.getCode(),
				CalStateEnum.AFTERCAL_ERROR.getCode(),
				CalStateEnum.CANCELCAL_ERROR.getCode());

		// 未启用个税时可重算的核算状态
		List<String> taxOffValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),
				CalStateEnum.PARTIAL_CALED.getCode(),
				CalStateEnum.ALL_CALED.getCode(),
				CalStateEnum.PRECAL_ERROR.getCode(),
				CalStateEnum.AFTERCAL_ERROR.getCode(),
				CalStateEnum.CANCELCAL_ERROR.getCode());

		// With tax calculation on, push, tax calculation and pull errors are also recalculable;
		// with it off, only the six shared statuses count. checkValidCalPersonList applies the
		// same two lists.
		SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");

		// A null or empty id list returns an empty list without querying.
		if (!SWCListUtils.isEmpty(personIdList)) {
			QFilter filter = new QFilter("id", "in", personIdList);

			List<QFilter> filterList = new ArrayList<>(10);
			filterList.add(filter);
			List<QFilter> authorizedDataRuleQFilter= SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
					"/UHMBBGZQ65X",
					"hsas_calperson",
					"4730fc9f000003ae");
			// When the permission service returns no rule filters, the condition 1 != 1 matches no
			// row, so the query returns nothing and the method returns an empty list.
			if (authorizedDataRuleQFilter != null){
				filterList.addAll(authorizedDataRuleQFilter);
			} else{
				filterList.add(new QFilter("1", "!=", 1));
			}
			filterList.add(filter);
			logger.info("getValidPersonIdList.filter:{}", filterList.toString());

			DynamicObjectCollection calResultObjs = calPersonHelper.queryOriginalCollection("id,calstatus", filterList.toArray(new QFilter[filterList.size()]));

			// 若核算人员为空，返回
			if (SWCListUtils.isEmpty(calResultObjs)) {
				return new ArrayList<>(0);
			}

			List<Long> idList = new ArrayList<>(calResultObjs.size());
			for (DynamicObject personObj : calResultObjs) {
				long personId = personObj.getLong("id");
				String calStatus = personObj.getString("calstatus");
				// A row is kept only when its calstatus is in the list chosen by taxCalEnable; for
				// example a TAXCAL_ERROR person passes with tax on but is dropped with tax off.
				boolean valid = (taxCalEnable && taxOnValidCalStatus.contains(calStatus))
						|| (! taxCalEnable && taxOffValidCalStatus.contains(calStatus));
				if (! valid) {
					continue;
				}

				idList.add(personId);

			}
			return idList;
		}

		return new ArrayList<>(0);
	}

	/**
	 * 根据核算表id查询符合条件的个人信息
	 * @param selectedRowIdList      选中行人员id
	 * @param taskId                 任务id
	 * @param selectAll              是否是全选
	 * @param permItemId             权限点id
	 * @return 核算表主表动态对象数组
	 */
	public static DynamicObject[] getCalPersonData(List<Long> selectedRowIdList, Long taskId, boolean selectAll, String permItemId) {

		SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
		String fields = "id,calstatus,taxstatus,onholdstatus,filenumber,name,empnumber,salaryfile.id,caltask.country.id";

		// 排序列不为空时，查询出对应的列
		Map<String, String> sortColumnMap = assemblePersonSortColumnMap(taskId);
		StringBuilder fieldSb = new StringBuilder();
		fieldSb.append(fields);
		// Only the column before '|' is added to the select list. The check is a substring test on
		// the base field string, so a column such as name, already present, is not appended again.
		if (sortColumnMap != null && sortColumnMap.size() > 0) {

			for (String sortKey : sortColumnMap.values()) {
				String[] split = sortKey.split("\\|");
				String column = split[0];
				if (! fields.contains(column)) {
					fieldSb.append(',').append(column);
				}
			}
		}

		// With selectAll the selected ids are ignored and every person of the task is queried;
		// otherwise an empty selection returns an empty array before any permission lookup.
		QFilter filter;
		// 是否是选中全选
		if (selectAll) {
			// 全选时附加核算任务过滤条件
			filter = new QFilter("caltask.id", "=", taskId);
		} else {
			if (SWCListUtils.isEmpty(selectedRowIdList)) {
				return new DynamicObject[]{};
			}
			filter = new QFilter("id", "in", selectedRowIdList);
		}

		List<QFilter> filterList = new ArrayList<>(10);
		List<QFilter> authorizedDataRuleQFilter= SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
				"/UHMBBGZQ65X",
				"hsas_calperson",
				permItemId);
		// Permission rules use the caller's permItemId; a null result adds 1 != 1, so no rows are
		// returned.
		if (authorizedDataRuleQFilter != null){
			filterList.addAll(authorizedDataRuleQFilter);
		} else{
			filterList.add(new QFilter("1", "!=", 1));
		}

		filterList.add(filter);
		logger.info("getCalPersonData_filter:{}", filterList.toString());

		// Rows come back ordered by filenumber ascending; the extra sort columns are fetched here
		// but not used for ordering.
		DynamicObjectCollection dynamicObjects = calPersonHelper.queryOriginalCollection(fieldSb.toString(),
				filterList.toArray(new QFilter[filterList.size()]), "filenumber asc");

		if (SWCListUtils.isEmpty(dynamicObjects)) {
			return new DynamicObject[]{};
		}

		// The collection is copied into a plain array for the caller.
		List<DynamicObject> objectList = dynamicObjects.stream().collect(Collectors.toList());
		return objectList.toArray(new DynamicObject[objectList.size()]);
	}

	/**
	 * 根据核算任务id、核算表id及个税申报状态查询有效的个人信息
	 * @param taskId         核算任务id
	 * @param taxCalEnable   是否开启扣缴个税
	 * @param calPersons     核算表主表动态对象数组
	 * @return 有效核算表主表动态对象
	 */
	public static List<DynamicObject> checkValidCalPersonList(Long taskId, Boolean taxCalEnable, DynamicObject[] calPersons) {
		// 根据是否启用个税确定可重算的核算状态，再剔除个税已申报的人员

		List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),
				CalStateEnum.PARTIAL_CALED.getCode(),
				CalStateEnum.ALL_CALED.getCode(),
				CalStateEnum.PRECAL_ERROR.getCode(),
				CalStateEnum.PUSHTAX_ERROR.getCode(),
				CalStateEnum.TAXCAL_ERROR.getCode(),
				CalStateEnum.PULLTAX_ERROR.getCode(),
				CalStateEnum.AFTERCAL_ERROR.getCode(),
				CalStateEnum.CANCELCAL_ERROR.getCode());

		List<String> taxOffValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),
				CalStateEnum.PARTIAL_CALED.getCode(),
				CalStateEnum.ALL_CALED.getCode(),
				CalStateEnum.PRECAL_ERROR.getCode(),
				CalStateEnum.AFTERCAL_ERROR.getCode(),
				CalStateEnum.CANCELCAL_ERROR.getCode());

		// 根据个人信息过滤有效数据
		List<DynamicObject> validCalPersonList;
		// calPersons must not be null, and each object's calstatus is compared against the list
		// picked by taxCalEnable.
		if (taxCalEnable) {
			validCalPersonList = Arrays.stream(calPersons).
					filter(data -> taxOnValidCalStatus.contains(data.getString("calstatus"))).
					collect(Collectors.toList());
		} else {
			validCalPersonList = Arrays.stream(calPersons).
					filter(data -> taxOffValidCalStatus.contains(data.getString("calstatus"))).
					collect(Collectors.toList());
		}

		if (validCalPersonList == null) {
			validCalPersonList = new ArrayList<>(0);
		}

		// 若核算人员为空，返回
		if (SWCListUtils.isEmpty(validCalPersonList)) {
			return validCalPersonList;
		}

		// 获取人员的个税申报状态，剔除已申报人员
		List<Long> personIdList = validCalPersonList.stream().
				map(single -> (single.getLong("id"))).
				collect(Collectors.toList());

		// Only status-valid persons are sent to the tax service. Persons with no entry in the
		// reply are kept, including every person when the service call fails, and only those
		// mapped to "1" are removed.
		Map<Long, String> declareStatusMap = getCalPersonTaxDeclareStatus(taskId, personIdList);
		logger.info("checkValidCalPersonList_declareStatusMap:{}", declareStatusMap.toString());
		// Removal goes through the iterator so the list can be trimmed while it is walked; the
		// list returned is the one built above.
		Iterator<DynamicObject> iterator = validCalPersonList.iterator();
		while (iterator.hasNext()) {


			DynamicObject next = iterator.next();
			Long personId = next.getLong("id");
			String taxStatus = declareStatusMap.get(personId);
			if (SWCStringUtils.equals("1", taxStatus)) {
				iterator.remove();
			}
		}
		return validCalPersonList;
	}

	/**
	 * 组装分摊记录行标识（人员id#薪资项目id#开始日期#结束日期）
	 * @param personProrationItemList  人员分摊记录
	 * @param itemIdSet                薪资项目id集合
	 * @return 去重后的行标识列表
	 */
	public static List<String> assembleNewVersionProrationList(List<DynamicObject> personProrationItemList,
			Set<Long> itemIdSet) {
		// A set collapses duplicate records, so two records for the same person, item and period
		// give one key. The returned list follows hash order, not input order.
		Set<String> validIdStrSet = new HashSet<>(16);
		for (DynamicObject dynamicObject : personProrationItemList) {
			StringBuilder rowsIdSb = new StringBuilder();
			String personId = dynamicObject.getString("calpersonid");
			Long salaryItemId = dynamicObject.getLong("salaryitem.id");
			// Records whose item id is not in itemIdSet are skipped before any date formatting.
			if (!itemIdSet.contains(salaryItemId)) {
				continue;
			}

			String startDate = SWCDateTimeUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM-dd");
			String endDate = SWCDateTimeUtils.format(dynamicObject.getDate("enddate"), "yyyy-MM-dd");
			// The key joins person id, item id, start date and end date with '#', with both dates
			// in yyyy-MM-dd form.
			rowsIdSb.append(personId).append('#').append(salaryItemId).append('#').append(startDate).append('#')
					.append(endDate);
			validIdStrSet.add(rowsIdSb.toString());
		}
		return new ArrayList<>(validIdStrSet);
	}


	/**
	 * 获取允许结果覆盖的薪资项目的分摊记录
	 * @param calRuleVid        计算规则版本id
	 * @param calPersonsIdList  符合条件的人员id列表
	 * @param selectAll         是否是全选
	 * @param taskId            核算任务id
	 * @return 分摊记录集合
	 */
	public static List<DynamicObject> getProrationItemDataList(Long calRuleVid, List<Long> calPersonsIdList, boolean selectAll, Long taskId) {

		// 获取规则历史版本数据
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calrule");
		// The rule version is loaded by id; a missing version, or one with no item entries, yields
		// an empty list.
		DynamicObject calRulev = helper.queryOne(calRuleVid);
		if (calRulev == null || SWCListUtils.isEmpty(calRulev.getDynamicObjectCollection("calruleitementry"))) {
			return new ArrayList<>(0);
		}

		// 获取规则中允许结果覆盖的薪资项目
		List<Long> itemIdList = new ArrayList<>(10);
		DynamicObjectCollection calRuleItemEntry = calRulev.getDynamicObjectCollection("calruleitementry");
		// Only entries with allowresultcover "1" and a non-empty salary item id are kept.
		for (DynamicObject item : calRuleItemEntry) {
			if (SWCStringUtils.equals("1", item.getString("allowresultcover")) && SWCStringUtils.isNotEmpty(item.getString("salaryitem.id"))) {
				itemIdList.add(item.getLong("salaryitem.id"));
			}
		}

		helper = new SWCDataServiceHelper("hsas_slprorationrecord");
		String fields = "calpersonid,salaryitem.id,salaryitem.calblock,salaryitem.name,startdate,enddate";
		// With selectAll, the persons are those of the task visible under a fixed permission item,
		// queried first and returned empty if none; otherwise calPersonsIdList is used directly
		// with no permission check here.
		QFilter filter;

		// 分摊记录的人员范围：全选时取核算任务中有数据权限的人员，否则取选中的人员
		if (selectAll) {
			SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");

			List<QFilter> filterList = new ArrayList<>(10);
			List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
					"/UHMBBGZQ65X",
					"hsas_calperson",
					"47150e89000000ac");
			if (authorizedDataRuleQFilter != null) {
				filterList.addAll(authorizedDataRuleQFilter);
			} else{
				filterList.add(new QFilter("1", "!=", 1));
			}

			filter = new QFilter("caltask", "=", taskId);
			filterList.add(filter);
			logger.info("personDataAuthFilter:{}", filterList.toString());

			DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("id", filterList.toArray(new QFilter[filterList.size()]));
			if (SWCListUtils.isEmpty(personObjs)) {
				return new ArrayList<>(0);
			}

			List<Long> tempPersonIdList = personObjs.stream().map(single -> (single.getLong("id"))).collect(Collectors.toList());
			filter = new QFilter("calpersonid", "in", tempPersonIdList);
		} else {
			filter = new QFilter("calpersonid", "in", calPersonsIdList);
		}

		// If no rule item allows cover, an empty list is returned.
		if (SWCListUtils.isEmpty(itemIdList)) {
			return new ArrayList<>(0);
		}
		filter.and(new QFilter("salaryitem.id", "in", itemIdList));

		DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[] {filter});
		return objects.stream().collect(Collectors.toList());
	}

	/**
	 * 根据排序配置，对人员数据进行排序
	 * @param personSortColumnMap  薪资核算字段及排序组装数据
	 * @param personDataInfo       人员ID-薪资项目数据
	 * @return 排序后人员ID-薪资项目数据
	 */
	public static Map<String, Map<String, String>> sortSumPersonData(Map<String, String> personSortColumnMap,
			Map<String, Map<String, String>> personDataInfo) {
		// A LinkedHashMap keeps the order in which the query returns persons, which is the sorted
		// order.
		Map<String, Map<String, String>> dataMap = new LinkedHashMap<>(16);
		List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());
		// personDataInfo keys must be numeric strings, since each is parsed to a Long for the id
		// filter.
		List<Long> personIdList = personDataInfo.keySet().stream().map(id -> Long.parseLong(id)).collect(
				Collectors.toList());

		// 拼接查询字段及排序语句
		StringBuilder fieldSb = new StringBuilder();
		fieldSb.append("id");

		StringBuilder orderBySb = new StringBuilder();
		// Each sort value splits on '|' into column and direction; "asc" sorts ascending and any
		// other direction descending. For example "filenumber|asc" and "empnumber|desc" give
		// fields "id,filenumber,empnumber" and order "filenumber asc,empnumber desc". A value
		// without '|' throws on split[1].
		for (String sortKey : sortKeyList) {
			String[] split = sortKey.split("\\|");
			String column = split[0];
			String sort = split[1];
			fieldSb.append(',').append(column);
			if (SWCStringUtils.equals("asc", sort)) {
				orderBySb.append(column).append(" asc,");
			} else {
				orderBySb.append(column).append(" desc,");
			}
		}

		// The trailing comma is dropped; with no sort columns the order string stays empty and the
		// query applies no order.
		String orderByStr = "";
		if (orderBySb.length() > 0) {
			orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
		}
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
		QFilter filter = new QFilter("id", "in", personIdList);
		DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new QFilter[] {filter},
				orderByStr);

		if (SWCListUtils.isEmpty(personObjs)) {
			return dataMap;
		}

		// Persons absent from the query result do not appear in the returned map, and the values
		// put are the caller's own maps, not copies.
		for (DynamicObject personObj : personObjs) {
			String idStr = personObj.getString("id");
			dataMap.put(idStr, personDataInfo.get(idStr));
		}
		return dataMap;
	}

    // 获取人员排序后的顺序
    public static List<Long> getSortedPersonIdList(List<Long> personIdList, Long taskId) {
        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        String orderByStr = getOrderByStr(taskId, fieldSb);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdList);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new
                QFilter[]{filter}, orderByStr);
        if (SWCListUtils.isEmpty(personObjs)) {
            return personIdList;
        }
        List<Long> idList = Lists.newArrayListWithExpectedSize(personObjs.size());
        for (DynamicObject obj : personObjs) {
            idList.add(obj.getLong("id"));
        }
        return idList;
    }

    // 排序
    public static void sortProrationDataList(Map<String, String> personSortColumnMap,
                                             List<Map<String, String>> prorationCoverDataList) {
        List<Map<String, String>> dataList = Lists.newArrayListWithCapacity(prorationCoverDataList.size());
        // These removals change the caller's map. sortProrationPersonData reads its value list
        // before this call, so the in-memory sort there still uses keys "6" and "7".
        personSortColumnMap.remove("6");
        personSortColumnMap.remove("7");
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());
        Set<Long> personIdSet = new HashSet<>(16);
        Map<Long, List<Map<String, String>>> dataMap = new HashMap<>(16);
        String idStr;
        String[] split;
        // Groups rows by the person id before the first '#' of idstr. A person's rows keep their
        // relative order, so any earlier in-memory sort still decides the order within each
        // person.
        for (Map<String, String> map : prorationCoverDataList) {
            idStr = map.get("idstr");
            split = idStr.split("#");
            long personId = Long.parseLong(split[0]);
            personIdSet.add(personId);
            List<Map<String, String>> list = dataMap.computeIfAbsent(personId, single ->  new ArrayList<>(10));
            list.add(map);
        }
        StringBuilder fieldSb = new StringBuilder();
        fieldSb.append("id");
        StringBuilder orderBySb = new StringBuilder();
        // Each sort key has the form column|direction. Only the exact text "asc" sorts ascending
        // and any other direction sorts descending. For example, "a|asc" and "b|x" give the ORDER
        // BY text "a asc,b desc," before the trailing comma is cut off.
        for (String sortKey : sortKeyList) {
            split = sortKey.split("\\|");
            String column = split[0];
            String sort = split[1];
            fieldSb.append(',').append(column);
            if (SWCStringUtils.equals("asc", sort)) {
                orderBySb.append(column).append(" asc,");
            } else {
                orderBySb.append(column).append(" desc,");
            }
        }
        String orderByStr = "";
        if (orderBySb.length() > 0) {
            orderByStr = orderBySb.toString().substring(0, orderBySb.length() - 1);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdSet);
        DynamicObjectCollection personObjs = helper.queryOriginalCollection(fieldSb.toString(), new
                QFilter[]{filter}, orderByStr);
        // With no matching persons the list is left untouched. Otherwise the list is rebuilt from
        // the query order, so rows whose person is not found in hsas_calperson are dropped.
        if (SWCListUtils.isEmpty(personObjs)) {
            return;
        }
        for (DynamicObject personObj : personObjs) {
            Long personId = personObj.getLong("id");
            // Every id returned here came from personIdSet, so each one has a group in dataMap.
            dataList.addAll(dataMap.get(personId));
        }
        // Refills the caller's own list object in place instead of returning a new list.
        prorationCoverDataList.clear();
        prorationCoverDataList.addAll(dataList);
    }

    // 排序
    private static void sortResultCoverData(List<Map<String, String>> collect, List<String> sortKeyList) {
        // The index counts down from size to 1, so get(size - index) walks the keys from first to
        // last. The first key that gives a non-zero result decides the order. With no keys every
        // pair compares as 0, and List.sort keeps the existing order.
        collect.sort((v1, v2) -> {
            int index = sortKeyList.size();
            int compare = 0;
            for (; index > 0; index--) {
                compare = getCompare(v1, v2, sortKeyList.get(sortKeyList.size() - index));
                if (compare != 0) {
                    break;
                }
            }
            return compare;
        });
    }

    /**
     * Compares the two column values as strings, so numbers order by their characters: "10" sorts
     * before "9". If v1 has no value for the column in ascending order, or v2 has none in
     * descending order, the pair counts as equal on this key.
     */
    private static int getCompare(Map<String, String> v1, Map<String, String> v2, String sortKey) {
        String[] split;
        String column;
        int compare;
        split = sortKey.split("\\|");
        column = split[0];
        if (SWCStringUtils.equals("asc", split[1])) {
            if (v1.get(column) == null) {
                compare = 0;
            } else {
                compare = v1.get(column).compareTo(v2.get(column));
            }
        } else {
            if (v2.get(column) == null) {
                compare = 0;
            } else {
                compare = v2.get(column).compareTo(v1.get(column));
            }
        }
        return compare;
    }

    /**
     * Sorts first in memory by every sort key, and then regroups the rows by person in the
     * database order. The result is persons in query order, with each person's rows kept in the
     * order of the in-memory sort.
     */
    public static void sortProrationPersonData(Map<String, String> personSortColumnMap,
                                               List<Map<String, String>> personDataList) {
        List<String> sortKeyList = personSortColumnMap.values().stream().collect(Collectors.toList());
        // 排序人员缓存数据
        sortResultCoverData(personDataList, sortKeyList);
        sortProrationDataList(personSortColumnMap, personDataList);
    }

    // 获取人员项目已存在的SET集合Map
    public static Map<Long, Set<Long>> assembleExistPersonItemMap(List<Long> personIdList,
                                                                  List<Long> itemIds, String coverType) {
        Map<Long, Set<Long>> existPersonItemMap = new HashMap<>(16);
        QFilter filter = new QFilter("calperson", "in", personIdList);
        SWCDataServiceHelper helper;
        if (SWCStringUtils.equals("2", coverType)) {
            helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        } else {
            helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        }
        String fields = "calperson,salaryitem.id";
        if (!SWCListUtils.isEmpty(itemIds)) {
            filter.and("salaryitem.id", "in", itemIds);
        }
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (SWCListUtils.isEmpty(objects)) {
            return existPersonItemMap;
        }
        for (DynamicObject obj : objects) {
            long personId = obj.getLong("calperson");
            // The set absorbs duplicate person and item pairs, for example several date ranges of
            // one item.
            Set<Long> itemSet = existPersonItemMap.computeIfAbsent(personId, value -> new HashSet<>(16));
            itemSet.add(obj.getLong("salaryitem.id"));
        }
        return existPersonItemMap;
    }

    /**
     * Type "2" and any type other than "1", including null, give the sum service. Only "1" gives
     * the proration service.
     */
    public static ResultCoverService getResultCoverService(String coverType) {
        if (SWCStringUtils.equals("2", coverType)) {
            return new ResultCoverSumService();
        } else if (SWCStringUtils.equals("1", coverType)) {
            // 比例覆盖接口
            return new ResultCoverProrationService();
        }
        // 默认加总方式
        return new ResultCoverSumService();
    }

    // excel 读取
    public static void readExcelData(String url,
                                     List<Map<Integer, String>> dataHead, List<Map<Integer, String>> dataRow) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)) {
            new ExcelReader().read(in, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    // Rows numbered 2 or lower, as ExcelReader counts them, are treated as header
                    // rows and go to dataHead. All later rows go to dataRow in the order they are
                    // read.
                    if (row.getRowNum() <= 2) {
                        // 表头行
                        dataHead.add(row.getData());
                    } else {
                        // 数据行
                        dataRow.add(row.getData());
                    }
                }
            });
        } catch (Exception e) {
            logger.error("readExcelData error.", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    // 缓存界面上rowsMap
    private static void cacheRowsIdMap(Long taskId, String personPageId, Map<String, String> rowsIdMap) {
        // Does nothing when no cache region exists for the task. The key pairs the task id with
        // the page id, so two pages of one task keep separate row maps.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return;
        }
        String cacheKey = String.format(Locale.ROOT, "rowsIdMap_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, rowsIdMap);
    }

    /**
     * 构造按比例形式的覆盖值数据实体
     *
     * @param memoChangeData
     *            回显的备注数据
     * @param isView
     *            是否查看单据，查看时不返回备注
     * @param waitDeletePersonIdList
     *            待删除的人员id
     * @param rowsIdMap
     *            行号与人员id的对照Map
     * @param pageRows
     *            每页行数
     * @param pageIndex
     *            当前页码
     * @param precision
     *            小数精度
     * @param entryEntities
     *            实体数据
     * @param coverDataList
     *            最终的待显示数据列表
     * @param lockCellMap
     *            锁定状态实体
     * @param existPersonItemMap
     *            人员项目的已存在的数据
     */
    private static void addProrationCoverEntryData(Map<String, String> memoChangeData, boolean isView,
                                                   List<String> waitDeletePersonIdList, Map<String, String> rowsIdMap, int pageRows, int pageIndex, int precision,
                                                   DynamicObjectCollection entryEntities, List<Map<String, String>> coverDataList,
                                                   Map<Long, Set<Long>> existPersonItemMap, Map<String, List<Integer>> lockCellMap) {
        // Starts one below the first absolute row of the page, because the loop increments before
        // use. With 20 rows on page 3 this gives 20*2-1 = 39, so the first row gets index 40.
        int rowIndex = pageRows * (pageIndex - 1) - 1;
        try {
            for (Map<String, String> dataMap : coverDataList) {
                rowIndex++;
                Long personId = Long.valueOf(dataMap.get("personid"));
                Long itemId = Long.valueOf(dataMap.get("itemid"));
                DynamicObject singleEntry = entryEntities.addNew();
                singleEntry.set("personid", personId);
                singleEntry.set("filenumber", dataMap.get("filenumber"));
                singleEntry.set("name", dataMap.get("name"));
                singleEntry.set("empnumber", dataMap.get("empnumber"));
                singleEntry.set("itemid", itemId);
                singleEntry.set("itemname", dataMap.get("itemname"));
                singleEntry.set("startdate", SWCDateTimeUtils.parseDate(dataMap.get("startdate"), "yyyy-MM-dd"));
                singleEntry.set("enddate", SWCDateTimeUtils.parseDate(dataMap.get("enddate"), "yyyy-MM-dd"));
                String idStr = dataMap.get("idstr");
                // A row marked for deletion keeps its person, item and dates but shows no value.
                // The literal text "null" is treated the same as an empty value.
                if (SWCListUtils.isEmpty(waitDeletePersonIdList) || !waitDeletePersonIdList.contains(idStr)) {
                    String coverValue = dataMap.get("covervalue");
                    if (SWCStringUtils.isNotEmpty(coverValue) && !SWCStringUtils.equals("null", coverValue)) {
                        BigDecimal bigDecimal = new BigDecimal(coverValue);
                        // Rounds half-up to the given precision and prints without exponent
                        // notation. For example, "12.345" with precision 2 gives "12.35".
                        singleEntry.set("value",
                                bigDecimal.setScale(precision, BigDecimal.ROUND_HALF_UP).toPlainString());
                    }
                }
                // Memos are shown only in edit mode and are looked up by the row's idstr.
                if (!isView && memoChangeData != null) {
                    singleEntry.set("memo", memoChangeData.get(idStr));
                }
                singleEntry.set("idstr", idStr);
                singleEntry.set("currencyname", dataMap.get("outcurrencyname"));
                // Maps the absolute row index, written as text, to the row's idstr, so later grid
                // events can find the person, item and range of a row.
                rowsIdMap.put(rowIndex + "", idStr);
                Set<Long> itemSet = existPersonItemMap.get(personId);
                // A row whose person already has stored data for this item gets its "value" cell
                // listed in lockCellMap under the absolute row index.
                if (itemSet != null && itemSet.size() != 0 && itemSet.contains(itemId)) {
                    List<Integer> itemCellList = lockCellMap.computeIfAbsent("value", value -> new ArrayList<>(10));
                    itemCellList.add(rowIndex);
                }
            }
        } catch (ParseException exception) {
            logger.error("date parse error", exception);
        }
    }

    /**
     * Builds the blank proration rows used for import: one row per proration item record that the
     * task's calculation rule version yields for the given persons. It returns an empty list when
     * there are no such records.
     */
    public static List<Map<String, String>> getProrationCoverDataForImport(List<Long> personIdList, Long taskId) {
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        List<DynamicObject> personProrationItemList = getProrationItemDataList(calRuleHisObj.getLong("id"),
                personIdList, false, taskId);
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            return new ArrayList<>(0);
        }
        Set<Long> itemIdSet = personProrationItemList.stream()
                .map(single -> single.getLong("salaryitem.id")).collect(Collectors.toSet());
        // Person details and item names are each fetched once in bulk, so the loop below makes no
        // further queries.
        Map<String, Map<String, String>> personDataMap = getPersonDataMap(personIdList);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "id,name";
        QFilter filter = new QFilter("id", "in", itemIdSet);
        DynamicObjectCollection objects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        Map<Long, String> itemMap = new HashMap<>(16);
        for (DynamicObject obj : objects) {
            itemMap.put(obj.getLong("id"), obj.getString("name"));
        }
        List<Map<String, String>> prorationCoverDataList = new ArrayList<>(personProrationItemList.size());
        for (DynamicObject obj : personProrationItemList) {
            Map<String, String> personItemMap = Maps.newHashMapWithExpectedSize(8);
            String personId = obj.getString("calpersonid");
            String itemId = obj.getString("salaryitem.id");
            String startDate = SWCDateTimeUtils.format(obj.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(obj.getDate("enddate"), "yyyy-MM-dd");
            Map<String, String> tempPersonMap = personDataMap.get(personId);
            // Skips records whose person has no details in personDataMap, so those persons produce
            // no rows.
            if (tempPersonMap == null || tempPersonMap.size() == 0) {
                continue;
            }
            StringBuilder rowsIdSb = new StringBuilder();
            // The idstr joins person id, item id and both dates as yyyy-MM-dd with '#'. For
            // example, person 1001 and item 55 give 1001#55#<start>#<end>. Other methods split on
            // '#' and read index 0 as the person id.
            rowsIdSb.append(personId).append('#').append(itemId).append('#')
                    .append(startDate).append('#').append(endDate);
            String idStr = rowsIdSb.toString();
            personItemMap.put("idstr", idStr);
            personItemMap.put("filenumber", tempPersonMap.get("filenumber"));
            personItemMap.put("name", tempPersonMap.get("name"));
            personItemMap.put("empnumber", tempPersonMap.get("empnumber"));
            // An item that is missing from hsbs_salaryitem leaves itemname null.
            personItemMap.put("itemname", itemMap.get(Long.parseLong(itemId)));
            personItemMap.put("startdate", startDate);
            personItemMap.put("enddate", endDate);
            prorationCoverDataList.add(personItemMap);
        }
        return prorationCoverDataList;
    }

    /**
     * Takes the person id before the first '#' of each idstr, removes duplicates, and maps each
     * person id to its salary file id. Several ranges of one person give one entry. Persons
     * without an hsas_calperson record are absent from the map.
     */
    public static Map<Long, Long> getProrationPersonSalaryfileMap(List<String> personIdStrList) {
        Map<Long, Long> personSalaryfileMap = new HashMap<>(16);
        if (SWCListUtils.isEmpty(personIdStrList)) {
            return personSalaryfileMap;
        }
        Set<Long> personIdSet = new HashSet<>(16);
        String[] split;
        for (String idStr : personIdStrList) {
            split = idStr.split("#");
            String personId = split[0];
            personIdSet.add(Long.parseLong(personId));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("id", "in", personIdSet);
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("id,salaryfile.id", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(dynamicObjects)) {
            return personSalaryfileMap;
        }
        for (DynamicObject personObj : dynamicObjects) {
            long personId = personObj.getLong("id");
            long salaryFileId = personObj.getLong("salaryfile.id");
            personSalaryfileMap.put(personId, salaryFileId);
        }
        return personSalaryfileMap;
    }

    // 按比例取结果覆盖缓存数据
    public static List<Map<String, String>> getCacheProrationCoverDataList(Long taskId,
                                                                           String personPageId, boolean isView) {
        // Without a cache region for the task, the method returns an empty list.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return new ArrayList<>(0);
        }
        // 获取缓存存在的数据
        String cacheKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, personPageId);
        List<Map<String, String>> prorationCoverDataList = appCache.get(cacheKey, List.class);
        // 修改的数据取出来
        Map<String, Object> prorationCoverChangeDataMap = getProrationChangeData(personPageId, taskId);
        if (SWCListUtils.isEmpty(prorationCoverDataList)) {
            return new ArrayList<>(0);
        }
        List<String> idStrList = prorationCoverDataList.stream()
                .map(single -> single.get("idstr")).collect(Collectors.toList());
        // Saved cover values for the cached idstrs are loaded here. If two saved rows share an
        // idstr, the later one is kept.
        List<Map<String, String>> existCoverDataList = assembleSelectedProrationCoverDataList(taskId,
                idStrList, isView);
        if (!SWCListUtils.isEmpty(existCoverDataList)) {
            Map<String, Map<String, String>> existDataMap = existCoverDataList.stream()
                    .collect(Collectors.toMap(key -> key.get("idstr"),
                            Function.identity(), (v1, v2) -> v2));
            // Overwrites or clears covervalue on the cached row maps themselves. A row with no
            // saved value loses any stale value it held.
            for (Map<String, String> dataMap : prorationCoverDataList) {
                String idstr = dataMap.get("idstr");
                Map<String, String> singleMap = existDataMap.get(idstr);
                if (singleMap != null) {
                    dataMap.put("covervalue", singleMap.get("covervalue"));
                } else {
                    dataMap.remove("covervalue");
                }
            }
        } else {
            for (Map<String, String> dataMap : prorationCoverDataList) {
                dataMap.remove("covervalue");
            }
        }
        if (prorationCoverChangeDataMap != null && prorationCoverChangeDataMap.size() > 0) {
            for (Map<String, String> dataMap : prorationCoverDataList) {
                String idstr = dataMap.get("idstr");
                Object coverValue = prorationCoverChangeDataMap.get(idstr);
                if (coverValue != null) {
                    dataMap.put("covervalue", coverValue + "");
                }
            }
        }
        // View mode shows only rows that end up with a value, counting both saved values and
        // unsaved edits.
        if (isView) {
            Iterator<Map<String, String>> iterator = prorationCoverDataList.iterator();
            while (iterator.hasNext()) {
                Map<String, String> map = iterator.next();
                if (SWCStringUtils.isEmpty(map.get("covervalue"))) {
                    iterator.remove();
                }
            }
        }

        return prorationCoverDataList;
    }

    /**
     *
     * @param memoChangeData 备注表
     * @param rowsIdMap 行索引对应的ＩＤ
     * @param precision 精度
     * @param isView  查看
     * @param pageRows   每页行数
     * @param entryEntities   实体
     * @param pageIndex 当前页码
     * @param salaryItemMap   薪酬项目
     * @param matchPersonDataMap   匹配人员
     * @param personIdList 人员id列表
     * @param itemDataMap 人员项目数据
     * @param lockCellMap 锁定状态实体
     * @param existProrationCoverDataMap  比例覆盖
     * @param itemOutCurrencyMap  币种
     * @param taskId  任务
     */
    private static void addSumCoverEntryData(Map<String, String> memoChangeData,
                                             Map<String, String> rowsIdMap, int precision, boolean isView, int pageRows,
                                             DynamicObjectCollection entryEntities, int pageIndex,
                                             Map<String, Map<String, String>> salaryItemMap,
                                             Map<String, Map<String, String>> matchPersonDataMap, List<Long> personIdList,
                                             Map<Long, Map<Long, Object>> itemDataMap,
                                             Map<String, List<Integer>> lockCellMap,
                                             Map<Long, Set<Long>> existProrationCoverDataMap, Map<Long, Pair<String, DynamicObject>> itemOutCurrencyMap, Long taskId) {
        // 填充“覆盖结果”数据到单据体中
        int rowIndex = pageRows * (pageIndex - 1) - 1;
        // No rows are added when the task has no currency object.
        DynamicObject taskCurrency = getTaskCurrencyObj(taskId);
        if (taskCurrency == null) {
            return;
        }
        // Produces one row per person, unlike proration mode, which produces one row per person
        // and item. Both idstr and the rowsIdMap value are the bare person id.
        for (Long personId : personIdList) {
            Map<Long, Object> itemMap = itemDataMap.get(personId);
            // Persons with no item data get no row. In view mode, persons whose item values are
            // all empty are skipped too. rowIndex advances only for rows that are actually added,
            // so indexes stay contiguous.
            if (itemMap == null || itemMap.size() == 0) {
                continue;
            }
            boolean isEmpty = checkItemDataEmpty(itemMap);
            if (isView && isEmpty) {
                continue;
            }
            rowIndex++;
            Set<Long> existItemSet = existProrationCoverDataMap.get(personId);
            DynamicObject singleEntry = entryEntities.addNew();
            // matchPersonDataMap is keyed by the person id as text, not as a Long.
            Map<String, String> personMap = matchPersonDataMap.get(personId + "");
            String fielNumber = personMap.get("filenumber");
            String name = personMap.get("name");
            String empNumber = personMap.get("empnumber");
            singleEntry.set("idstr", personId + "");
            singleEntry.set("personid", personId);
            singleEntry.set("filenumber", fielNumber);
            singleEntry.set("name", name);
            singleEntry.set("empnumber", empNumber);
            if (!isView && memoChangeData != null) {
                singleEntry.set("memo", memoChangeData.get(personId + ""));
            }
            // The per-item cell values, locks and currency are filled by addSumTypeFieldData. It
            // receives this row's index, the items with stored proration data for the person, and
            // the task currency.
            addSumTypeFieldData(rowIndex, singleEntry, salaryItemMap, itemMap, personMap, lockCellMap,
                    precision, existItemSet, itemOutCurrencyMap, taskCurrency);
            rowsIdMap.put(rowIndex + "", personId + "");
        }
    }

    // 缓存列表筛选条件
    public static void cacheSearchText(String searchText, Long taskId, String personPageId) {
        // Stores the search text under the same key that getCacheSearchText and
        // cleanCacheSearchText use, so one page of one task keeps one current filter.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, personPageId);
        appCache.put(cacheKey, searchText);
    }

    // 清除缓存列表筛选条件
    public static void cleanCacheSearchText( Long taskId, String personPageId) {
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, personPageId);
        appCache.remove(cacheKey);
    }

    // 获取列表筛选条件
    public static String getCacheSearchText(Long taskId, String pageId) {
        // Returns an empty string, never null, when the cache region or the stored text is missing
        // or empty.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        if (appCache == null) {
            return "";
        }
        String cacheKey = String.format(Locale.ROOT, "curSearchText_%d_%s", taskId, pageId);
        String searchText = appCache.get(cacheKey, String.class);
        if (SWCStringUtils.isEmpty(searchText)) {
            searchText = "";
        }
        return searchText;
    }

    /**
     * Returns true when every value is empty by SWCObjectUtils.isEmpty, and also for an empty map.
     * The only caller shown has already skipped empty maps.
     */
    private static boolean checkItemDataEmpty(Map<Long, Object> itemData) {
        boolean isEmpty = true;
        for (Map.Entry<Long, Object> data : itemData.entrySet()) {
            if (!SWCObjectUtils.isEmpty(data.getValue())) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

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
        return assembleItemDataMap(personIds, changeData, coverResultMap);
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
        String changeDataStr = appCache.get(cacheKey, String.class);

        if (SWCStringUtils.isEmpty(changeDataStr)) {
            return new HashMap<>(0);
        }
        // The stored value is a Base64-serialized nested map cast without a check. The middle keys
        // are person ids as strings, and the inner keys have the "key_<itemId>" form.
        return (Map<String, Map<String, Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(changeDataStr);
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
        return assembleSumItemDataMap(itemDataMap, tempDataMap);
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
            List<Long> personIdList = personSimpleDataMap.keySet().stream().map(Long::valueOf)
                .collect(Collectors.toList());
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
