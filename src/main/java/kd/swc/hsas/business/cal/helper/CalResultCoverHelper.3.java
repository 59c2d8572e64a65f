/*
 * Builds and fills a dynamically created entry grid for viewing or editing salary calculation
 * result overrides. The mode is chosen by a coverType string: "1" gives one row per person, salary
 * item and date range (proration), and "2" gives one row per person with one column per cached
 * salary item (sum). createEntryAp and registerProp both take their columns from
 * createEntryBuildParam, so the control layout and the registered entry properties match.
 * loadGridData reads taskId, personPageId and coverType from the page cache and calls getPageData
 * to fill one page of rows. It then stores the resolved page index and sets the grid's row count,
 * start row and page size. The two delete methods remove persisted proration or sum override
 * records.
 */
package kd.swc.hsas.business.cal.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.Features;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.dynamic.grid.AmountFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.CurrencyFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DateTimeParamContainer;
import kd.swc.hsbp.common.dynamic.grid.DecimalFieldParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainer;
import kd.swc.hsbp.common.dynamic.grid.EntryParamContainerBaseHelper;
import kd.swc.hsbp.common.dynamic.grid.TextFieldParamContainer;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description: 结果覆盖表单动态列表展示辅助方法
 */
public class CalResultCoverHelper {

    /**
     * Used only to log elapsed time and row counts while a page is loaded.
     */
    private static final Log logger = LogFactory.getLog(CalResultCoverHelper.class);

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
        EntryAp controlAp = EntryParamContainerBaseHelper.createControlAp(entryAp, params);
        return controlAp;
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

}
