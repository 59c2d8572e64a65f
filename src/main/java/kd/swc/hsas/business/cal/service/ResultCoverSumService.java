/*
 * Implements result cover at summary level, where a person's calculated salary item totals are
 * replaced by user values. Values arrive in three ways: as page edits held in the per-task app
 * cache, as an imported Excel sheet, or as an API request. Each path checks the person and item
 * values, then builds cover rows for the cover data entity and old/new value rows for the cover
 * operation log entity. The affected persons are called back or recalculated according to the
 * calculation block of each touched item. The class also writes the import template with its item
 * list sheet and checks an uploaded header against the task.
 */
package kd.swc.hsas.business.cal.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.entity.SaveResultCoverRequest;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.thread.CalResultCoverOperateLogSaveTask;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Summary-value variant of ResultCoverService. It relies on the parent for error map building,
 * person and number checks, log saving and Excel styling, and overrides the entry points. A
 * person's item is covered here by one summary value, and items that already carry segmented
 * detail covers are refused.
 */
public class ResultCoverSumService extends ResultCoverService {

    private static final Log logger = LogFactory.getLog(kd.swc.hsas.business.cal.service.ResultCoverSumService.class);

    /**
     * Module name passed to every ResManager.loadKDString call, so localized messages are looked
     * up in this module's resources.
     */
    private static final String systemType = "swc-hsas-business";

    /**
     * Reads the persons marked for removal on the page and saves the page's cached changes. It
     * then passes the calblock grouping returned by the save to doReCal. A failed save rolls back
     * and rethrows, so no recalculation follows.
     */
    @Override
    public void doSaveAndReCal(String versionNo, boolean needBackStatus, Long taskId, String personPageId, String saveType) {
        // 获取待删除的人员数据
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(personPageId, taskId);
        // 保存page数据
        Map<String, List<Long>> personIdListCalblockMap = this.saveCoverChangeData(needBackStatus, waitDeleteIdList, saveType, taskId, personPageId);
        // The grouping has key "1" for persons going back to their pre-calculated state and key
        // "0" for persons going back to uncalculated, as built in assemblePersonIdByCalblock.
        this.doReCal(versionNo, personIdListCalblockMap, taskId);
    }

    /**
     * Same save as doSaveAndReCal without the recalculation step; the returned calblock grouping
     * is discarded.
     */
    @Override
    public void doOnlySave(boolean needBackStatus, String saveType, Long taskId, String personPageId) {
        // 获取待删除的人员数据
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(personPageId, taskId);
        // 保存page数据
        this.saveCoverChangeData(needBackStatus, waitDeleteIdList, saveType, taskId, personPageId);
    }

    /**
     * Drops the given person ids from the cached person basic data and from the current page's
     * change data, in that order. If the person cache entry is missing or empty, the method
     * returns before the change data is touched.
     */
    @Override
    public void removeCacheDataByIdList(String curPageIndex, Long taskId, String pageId, List<String> idList) {
        // 删除人员基础数据缓存
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        // The cache region is scoped per task, and the entry key adds the task and page, so
        // different pages of one task keep separate person data.
        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, pageId);
        Map<String, Map<String, String>> personSimpleDataMap = appCache.get(cacheKey, Map.class);
        // Nothing is cached for this page, so there is nothing to remove from either structure.
        if (personSimpleDataMap == null || personSimpleDataMap.size() == 0) {
            return;
        }

        // 删除人员id对应的数据
        idList.stream().forEach(personId1 -> {
            // Removal changes the map that was read from the cache; the map is written back under
            // the same key afterwards so the removal lasts.
            Map<?, ?> map = personSimpleDataMap.remove(personId1);
        });
        // 更新缓存
        appCache.put(cacheKey, personSimpleDataMap);
        // 删除变更缓存
        Map<String, Map<String, Map<String, Object>>> changeData = CalResultCoverHelper.getSumChangeDataAllPage(pageId, taskId);
        // Change data is grouped by page index and then by person id. Only the current page's
        // bucket is edited, but the whole structure is written back.
        Map<String, Map<String, Object>> valueDataMap = changeData.get(curPageIndex);
        // No changes are recorded for this page, so no ids need dropping and the cache write is
        // skipped.
        if (valueDataMap == null || valueDataMap.size() <= 0) {
            return;
        }
        for (String personId : idList) {
            valueDataMap.remove(personId);
        }
        CalResultCoverHelper.updateCacheChangeData(changeData, taskId, pageId);
    }

    /**
     * Loads calculation person records for the ids, builds their simple data map and merges it
     * into the page's cached person data.
     */
    @Override
    public void addNewPersonData(List<Long> personIdList, Long taskId, String personPageId) {
        DynamicObject[] calPersonData = CalResultCoverHelper.getCalPersonData(personIdList, taskId, false, "2DXPSF5JTISP");
        // If none of the ids resolves to a person record, the cache is left untouched.
        if (calPersonData == null || calPersonData.length == 0) {
            return;
        }

        List<DynamicObject> personObjList = Arrays.asList(calPersonData);
        Map<String, Map<String, String>> calPersonSimpleDataMap = CalResultCoverHelper.assembleCalPersonSimpleDataMap(personObjList, taskId, false);
        // 获取缓存的人员基础数据
        Map<String, Map<String, String>> cachePersonDataMap = CalResultCoverHelper.getCachePersonSimpleDataMap(taskId, personPageId, false);
        // Cached entries are put after the freshly built ones. For an id already in the cache, the
        // cached entry therefore replaces the newly loaded one.
        calPersonSimpleDataMap.putAll(cachePersonDataMap);
        // 更新缓存
        CalResultCoverHelper.updateSumCachePersonDataMap(calPersonSimpleDataMap, taskId, personPageId);
    }

    /**
     * Writes delete log rows for persons being removed from the page. Every salary item of the
     * page's item map is treated as cleared for each person. The log rows are then saved by a task
     * on the inherited executor.
     */
    @Override
    public void saveOpLogData(List<String> waitDeleteIdList, Long taskId, String personPageId) {
        // 获取薪酬项目设置的map
        Map<String, Map<String, String>> salaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, personPageId);
        // Keys of the cached item map serve as item ids; assembleCoverLogDataList parses them with
        // Long.valueOf, so they must be numeric strings.
        List<String> itemIdList = salaryItemMap.keySet().stream().collect(Collectors.toList());
        Map<String, Map<String, Object>> waitDeleteChangeData = assembleWaitDeleteChangeData(waitDeleteIdList, itemIdList);
        // 薪酬方案小数位
        int precision = this.getTaskCurrencyPrecision(taskId);
        // Passing isDelete as true makes the builder log every stored cover row of these persons,
        // with the stored value as old value and an empty new value. The memo map is not read in
        // that branch, which is why null is passed.
        List<DynamicObject> coverLogDataList = this.assembleCoverLogDataList(null, precision, salaryItemMap, true, waitDeleteChangeData, taskId, personPageId, itemIdList);
        logger.info("CalItemOperateLogSaveTask_saveCoverLog_begin");
        // The submitted task's future is discarded, so this method returns before the log rows are
        // written.
        CalResultCoverOperateLogSaveTask saveLogTask = new CalResultCoverOperateLogSaveTask(coverLogDataList);
        // 提交执行
        saveLogExecutorService.submit(saveLogTask);
        logger.info("CalItemOperateLogSaveTask_saveCoverLog_end");
    }

    /**
     * Checks one batch of imported rows and fills the caller's lists: valid cover objects, log
     * objects, per-row error maps, and importData (person id to imported item ids). dataIndex is
     * the sheet row of the first row in the batch and advances once per row, so each error names
     * the right row. Returns the number of rows assembled without error.
     */
    public int assembleResultCoverImportDataObjs(int dataIndex, List<Long> needReCalList, int precision, Map<String, Map<String, String>> salaryItemMap,
                                                 Map<Integer, String> dataHead, List<Map<Integer, String>> dataRow, Long taskId, List<DynamicObject> validCoverDataList,
                                                 List<Map<String, String>> errDataList, List<DynamicObject> coverLogDataList, Map<Long, List<Long>> importData,
                                                 Boolean taxCalEnable) {
        // personIdList and resultIdList are passed in empty and later read by the declare status
        // and calculation data lookups, so getTaskPersonMap is relied on to fill them.
        List<Long> personIdList = new ArrayList<>(10);
        List<Long> resultIdList = new ArrayList<>(10);
        List<String> fileNumberList = new ArrayList<>(10);
        // Column 0 of every row holds the file number, which keys the person lookup.
        for (Map<Integer, String> row : dataRow) {
            String fileNumber = row.get(0);
            fileNumberList.add(fileNumber);
        }
        long st = System.currentTimeMillis();
        // The result is keyed by file number and is read with taskPersonMap.get(fileNumber) for
        // each row below.
        Map<String, Map<String, String>> taskPersonMap = CalResultCoverHelper.getTaskPersonMap(taskId, personIdList, fileNumberList, resultIdList);
        logger.info("coverService.getTaskPersonMap_cost:{} ms", (System.currentTimeMillis() - st));
        // An empty map means no file number resolved within this task. Every row then gets a
        // no-data-permission error, and zero successes are returned.
        if (taskPersonMap.size() == 0) {
            for (Map<Integer, String> row : dataRow) {
                String fileNumber = row.get(0);
                errDataList.add(assembleErrMap(dataIndex, false, fileNumber,
                    MessageFormat.format(ResManager.loadKDString("无档案编号：“{0}”的数据权限，请联系管理员申请权限。",
                        "ResultCoverSumService_15", systemType, new Object[0]), fileNumber)));
            }
            return 0;
        }
        // 获取申报状态
        st = System.currentTimeMillis();
        // Declare status per person id is used by checkPerson and checkItemValue to refuse persons
        // already declared.
        Map<Long, String> declareStatusMap = CalResultCoverHelper.getCalPersonTaxDeclareStatus(taskId, personIdList);
        logger.info("coverService.getCalPersonTaxDeclareStatus_cost:{} ms", (System.currentTimeMillis() - st));
        // 获取已有的结果覆盖数
        st = System.currentTimeMillis();
        // A null item list loads all stored cover rows of these persons, not only those for the
        // imported items; the log uses them as old values.
        Map<Long, Map<Long, Map<String, Object>>> oldCoverDataMap = getOldCoverDataMap(personIdList, null);
        logger.info("coverService.getOldCoverDataMap_cost:{} ms", (System.currentTimeMillis() - st));
        st = System.currentTimeMillis();
        // 获取计算结果项目的值
        Map<Long, Map<Long, Map<String, Object>>> calDataMap = CalResultCoverHelper.getCalDataMap(taskId, resultIdList);
        logger.info("coverService.getCalDataMap_cost:{} ms", (System.currentTimeMillis() - st));
        // 获取已有分段覆盖的薪酬项目明细
        st = System.currentTimeMillis();
        // Collects the ids of all items in the rule's item map. Each itemid must be a numeric
        // string, or parseLong throws and the batch ends in the caller's catch.
        List<Long> itemIds = salaryItemMap.values().stream()
            .map(item -> Long.parseLong(item.get("itemid"))).collect(Collectors.toList());
        // Maps each person id to the items that already have segmented cover data; a summary cover
        // on such an item is refused for the whole row.
        Map<Long, Set<Long>> existPersonItemMap = CalResultCoverHelper.assembleExistPersonItemMap(personIdList, itemIds, "1");
        logger.info("assembleExistPersonItemMap_cost:{} ms", (System.currentTimeMillis() - st));
        st = System.currentTimeMillis();
        // Both helpers are created once per batch and serve only to produce empty cover and log
        // objects.
        SWCDataServiceHelper coverDataHelper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        SWCDataServiceHelper coverLogHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
        // Counts rows for which checkSalaryItemAndAssembleData reports no error; this count is the
        // method's return value.
        int successCount = 0;
        //校验并组装数据
        for (Map<Integer, String> row : dataRow) {
            // Fixed columns: 0 file number, 1 name, 2 employee number, 3 memo. Salary item columns
            // start at 4.
            String fileNumber = row.get(0);
            String name = row.get(1);
            String empNumber = row.get(2);
            String memo = row.get(3);
            // 根据前面四列是否为空来计算可编辑项目列的index
            int itemIndex = 4;
            // Each empty fixed column lowers itemIndex by one, so comparing it with row.size()
            // tells whether any item cell was read. For example, with an empty memo itemIndex
            // becomes 3, and a row of size 3 holds only fixed values and fails.
            if (SWCStringUtils.isEmpty(name)) {
                itemIndex--;
            }
            if (SWCStringUtils.isEmpty(empNumber)) {
                itemIndex--;
            }
            if (SWCStringUtils.isEmpty(memo)) {
                itemIndex--;
            }
            // A memo over 255 characters rejects the whole row before any person or item check
            // runs.
            if (SWCStringUtils.isNotEmpty(memo) && memo.length() > 255) {
                // 移除该人待重新计算的数据
                removeErrorPerson(taskPersonMap.get(fileNumber), needReCalList);
                errDataList.add(assembleErrMap(dataIndex, false, fileNumber,
                    ResManager.loadKDString("“备注”内容超过了255字符长度，请检查后重新填写。", "ResultCoverSumService_19",
                        systemType, new Object[0])));
                // Every path through the loop advances dataIndex exactly once, which keeps error
                // rows aligned with the sheet.
                dataIndex++;
                continue;
            }
            // A failed person check skips the row without adding an error here, so any message for
            // it has to come from checkPerson.
            boolean check = this.checkPerson(declareStatusMap, needReCalList, dataIndex, fileNumber, name,
                empNumber, taskPersonMap, errDataList, taxCalEnable);
            if (!check) {
                dataIndex++;
                continue;
            }
            // 检查薪酬项目，并组装数据
            if (row.size() <= itemIndex) {
                // 移除该人待重新计算的数据
                removeErrorPerson(taskPersonMap.get(fileNumber), needReCalList);
                errDataList.add(assembleErrMap(dataIndex, false, fileNumber,
                    ResManager.loadKDString("请至少为一个薪酬项目填写结果覆盖值。", "ResultCoverSumService_3",
                        systemType, new Object[0])));
                dataIndex++;
                continue;
            }
            // Returns true when the row had an error. importData, validCoverDataList and
            // coverLogDataList grow only for rows where every item value passed.
            boolean hasErr = this.checkSalaryItemAndAssembleData(coverDataHelper, coverLogHelper,
                existPersonItemMap, needReCalList, dataIndex, precision, calDataMap, taskId, oldCoverDataMap, row,
                salaryItemMap, dataHead, validCoverDataList, errDataList, taskPersonMap.get(fileNumber),
                coverLogDataList, importData, declareStatusMap);
            if (!hasErr) {
                successCount++;
            }
            dataIndex++;
        }
        logger.info("checkAndAssembleData_cost:{} ms", (System.currentTimeMillis() - st));
        // Rows with errors add entries to errDataList instead; the caller reports both counts as
        // import progress.
        return successCount;
    }

    @Override
    @Deprecated
    public void exportExcelTemplate(IFormView view, Boolean taxCalEnable) {
        // Older overload that fixes the template type to "2".
        this.exportExcelTemplate("2", view, taxCalEnable);
    }

    /**
     * Builds the import template and streams it to the user. The first sheet holds the task info,
     * the header rows and one row per person cached for this page. The second sheet lists the
     * coverable items. Any exception is logged and shown as an error notification with the
     * exception message appended.
     */
    @Override
    public void exportExcelTemplate(String tplType, IFormView view, Boolean taxCalEnable) {
        FormShowParameter parameter = view.getFormShowParameter();
        Long taskId = (Long) parameter.getCustomParam("taskId");
        String pageId = (String) parameter.getCustomParam("pageId");
        Map<String, String> personSortColumnMap = (Map<String, String>) parameter.getCustomParam("personSortColumnMap");
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultCoverImportKey_%d_%s", taskId, pageId);
        // Person ids for the template are cached under their own key; a missing or empty list
        // yields a template with only the header rows.
        List<Long> personIdList = appCache.get(cacheKey, List.class);
        // Starts empty, so the person loop below is skipped when no ids are cached.
        List<List<Long>> partition = new ArrayList<>(0);
        if (!SWCListUtils.isEmpty(personIdList)) {
            // 分批查询的容量
            partition = Lists.partition(personIdList, 500);
        }
        // Try-with-resources closes the workbook whether or not the download succeeds. The 1000 is
        // the in-memory row window for sheets that keep the default window.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(1000)) {
            // The millisecond timestamp gives each exported file a time-based suffix.
            String dd = new Date().getTime() + "";
            String exportFileName = MessageFormat.format(
                ResManager.loadKDString("计算结果覆盖_数据导入模板_{0}", "ResultCoverSumService_2", systemType,
                    new Object[0]), dd);
            // exportDescInfo arrives as a JSON string parameter. Parsing it into a LinkedHashMap
            // keeps the keys in their JSON order for writeTaskInfoRow.
            Map<String, String> exportDescInfo = (Map) SWCJSONUtils.cast(
                parameter.getCustomParam("exportDescInfo").toString(),
                LinkedHashMap.class);
            String sheetName = ResManager.loadKDString("覆盖数据填写", "ResultCoverSumService_0",
                systemType, new Object[0]);
            // The window is then set to -1, which keeps every row of this sheet in memory, so
            // earlier rows stay reachable while later ones are written.
            SXSSFSheet sheet = wb.createSheet(sheetName);
            // 将窗口扩大
            sheet.setRandomAccessWindowSize(-1);
            // The task info and header rows fill rows 0 to 2. checkExcelTemplate reads the task
            // row at index 0 and the column headings at index 2 when the file comes back.
            this.writeTaskInfoRow(false, sheet, exportDescInfo, true, "2");
            this.writeExportHeadRow(sheet, "2", taskId, tplType);
            // 从第几行开始写人员信息
            int index = 3;
            // Person data is written from row 3, right after the three header rows.
            logger.info("writeExportPersonData begin");
            long start = System.currentTimeMillis();
            if (!SWCListUtils.isEmpty(partition)) {
                // Each batch of up to 500 ids is loaded and sorted on its own, so the sort order
                // holds within a batch, not across batches.
                for (List<Long> singleList : partition) {
                    Map<String, Map<String, String>> personDataInfo = CalResultCoverHelper.getPersonDataMap(singleList);
                    personDataInfo = CalResultCoverHelper.sortSumPersonData(personSortColumnMap, personDataInfo);
                    // Returns the next free row index, which carries the write position over to
                    // the next batch.
                    index = this.writeExportPersonData(index, sheet, personDataInfo);
                }
                logger.info("writeExportPersonData end cost:{} ms", (System.currentTimeMillis() - start));
            }
            // 创建结果覆盖数据导入说明sheet页
            this.createCalResultCoverDescSheet(wb, taxCalEnable, taskId);
            // Called only after both sheets are fully written, since the workbook is sent as a
            // whole.
            this.flushAllAndDownload(wb, exportFileName, view);
        } catch (Exception exception) {
            // Any failure, including a bad exportDescInfo parameter, ends here; the user sees the
            // failure text plus the exception message.
            logger.error("ResultCoverSumService  error : ", exception);
            String str = ResManager.loadKDString("导出失败", "ResultCoverSumService_1", systemType,
                new Object[0]);
            view.showErrorNotification(str + exception.getMessage());
        }
    }

    /**
     * Adds the description sheet. It sets column widths, writes the shared description rows from
     * the parent, adds the coverable item list from the task's rule, and finally merges cells over
     * rows that are already written.
     */
    @Override
    public SXSSFSheet createCalResultCoverDescSheet(SXSSFWorkbook wb, Boolean taxCalEnable, Long taskId) {
        // 创建结果覆盖数据导入说明sheet页
        String sheetName = ResManager.loadKDString("可覆盖薪酬项目列表及覆盖后处理策略", "ResultCoverSumService_20",
            systemType, new Object[0]);
        // The sheet must exist before writeDescSheet, which writes the rows that
        // writeDescSheetItemInfo later reuses.
        SXSSFSheet sheet = wb.createSheet(sheetName);
        this.setDescSheetColumnWidth(sheet);
        this.writeDescSheet(sheet, taxCalEnable, 2);
        this.writeDescSheetItemInfo(sheet, taskId);
        // Merges run last, after every row they span has been created by the calls above.
        this.mergeCell(sheet, 0, 0, 2, 4);
        this.mergeCell(sheet, 6, 6, 2, 4);
        this.mergeCell(sheet, 7, 7, 2, 4);
        return sheet;
    }

    /**
     * Writes column 0 of the description sheet: a title in row 0, a highlighted heading in row 1,
     * and from row 2 one item name per row for items that allow result cover. Rows 0 and 1 are
     * read without creating them, so writeDescSheet has to run first.
     */
    public void writeDescSheetItemInfo(SXSSFSheet sheet, Long taskId) {
        CellStyle commonColumnStyle = this.getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 9, true);
        CellStyle boldColumnStyle = this.getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.LEFT, sheet.getWorkbook(), (short) 9, true);
        CellStyle yellowColumnStyle = this.getColumnStyle(true, 0, 0, SWCShowType.TEXT.getCode(), HorizontalAlignment.CENTER, sheet.getWorkbook(), HSSFColor.HSSFColorPredefined.LIGHT_ORANGE.getIndex(), true);
        // Wrapping lets long titles and item names break inside the cell instead of spilling over.
        commonColumnStyle.setWrapText(true);
        // A single bold font is created in the workbook and set on both the bold and the
        // highlighted styles.
        Font font = sheet.getWorkbook().createFont();
        font.setBold(true);
        boldColumnStyle.setFont(font);
        yellowColumnStyle.setFont(font);
        // The item settings come back keyed by item name, with itemid and allowresultcover among
        // the values.
        CalResultCoverService service = new CalResultCoverService();
        Map<String, Map<String, String>> salaryItemMapTemp = service.getTaskRuleSalaryItemInfo(taskId);
        // 添加第一行的说明
        SXSSFRow row0 = sheet.getRow(0);
        row0.setHeight((short) 400);
        this.addRowCellInfo(row0, 0, commonColumnStyle, ResManager.loadKDString("可覆盖的薪酬项目列表", "ResultCoverSumService_21", systemType, new Object[0]));
        // 添加第二行的说明
        SXSSFRow row1 = sheet.getRow(1);
        row1.setHeight((short) 400);
        this.addRowCellInfo(row1, 0, yellowColumnStyle, ResManager.loadKDString("薪酬项目名称", "ResultCoverSumService_22", systemType, new Object[0]));
        // With no items in the rule, only the two title rows are written.
        if (salaryItemMapTemp == null || salaryItemMapTemp.size() == 0) {
            return;
        }
        // 具体的项目列表
        List<String> itemNameList = new ArrayList<>(salaryItemMapTemp.size());
        for (Map.Entry<String, Map<String, String>> entry : salaryItemMapTemp.entrySet()) {
            Map<String, String> itemDataMap = entry.getValue();
            String allowResultCover = itemDataMap.get("allowresultcover");
            String itemId = itemDataMap.get("itemid");
            // Only items whose allowresultcover flag is "1" and that have an item id are listed.
            // checkItem uses the same flag to refuse API values.
            if (!SWCStringUtils.equals("1", allowResultCover) || SWCStringUtils.isEmpty(itemId)) {
                continue;
            }
            itemNameList.add(entry.getKey());
        }
        // 从第三行开始填写项目
        int startRow = 2;
        // Names are written in the iteration order of the map returned for the task rule.
        for (String itemName : itemNameList) {
            // Rows from index 2 may already exist from the description text. An existing row is
            // reused and only its first cell is added; a new row gets the same 400 height.
            SXSSFRow row = sheet.getRow(startRow);
            if (row == null) {
                row = sheet.createRow(startRow);
                row.setHeight((short) 400);
            }
            this.addRowCellInfo(row, 0, commonColumnStyle, itemName);
            startRow++;
        }
    }

    /**
     * Accepts an uploaded header only when all of these hold: it has at least three rows; the task
     * row's second cell equals the task's name; row 2 carries the four fixed headings in columns 0
     * to 3; and columns 4 and 5 do not carry the item and segment start date headings.
     */
    @Override
    public boolean checkExcelTemplate(List<Map<Integer, String>> dataHead, Long taskId) {
        // Fewer than three header rows means the column heading row at index 2 is missing.
        if (SWCListUtils.isEmpty(dataHead) || dataHead.size() < 3) {
            return false;
        }
        Map<Integer, String> taskRowMap = dataHead.get(0);
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        String taskName = task.getString("name");
        // Cell 1 of the first row holds the task name, so a template exported for another task is
        // rejected.
        String taskNameStr = taskRowMap.get(1);
        if (!SWCStringUtils.equals(taskName, taskNameStr)) {
            return false;
        }
        Map<Integer, String> headItemMap = dataHead.get(2);
        // 过滤掉档案编号前的*号
        String fileNumberStr = headItemMap.get(0);
        // Strips one leading asterisk, so a marked file number heading still equals the localized
        // text.
        if (SWCStringUtils.isNotEmpty(fileNumberStr) && fileNumberStr.startsWith("*")) {
            fileNumberStr = fileNumberStr.substring(1);
        }
        String nameStr = headItemMap.get(1);
        String empNumberStr = headItemMap.get(2);
        String memoStr = headItemMap.get(3);
        // 表头固定字段检查
        if (SWCStringUtils.isEmpty(fileNumberStr) || !SWCStringUtils.equals(ResManager.loadKDString("档案编号", "ResultCoverSumService_11", systemType, new Object[0]), fileNumberStr)) {
            // Each fixed heading must match its localized text exactly; a missing or renamed
            // column rejects the file.
            return false;
        }
        if (SWCStringUtils.isEmpty(nameStr) || !SWCStringUtils.equals(ResManager.loadKDString("姓名", "ResultCoverSumService_12", systemType, new Object[0]), nameStr)) {
            return false;
        }
        if (SWCStringUtils.isEmpty(empNumberStr) || !SWCStringUtils.equals(ResManager.loadKDString("工号", "ResultCoverSumService_13", systemType, new Object[0]), empNumberStr)) {
            return false;
        }
        if (SWCStringUtils.isEmpty(memoStr) || !SWCStringUtils.equals(ResManager.loadKDString("备注", "ResultCoverSumService_18", systemType, new Object[0]), memoStr)) {
            return false;
        }
        // 薪酬项目的检查
        String salaryItem = headItemMap.get(4);
        // Column 4 equal to the item heading, or column 5 equal to the segment start date heading,
        // marks a layout with those fixed columns. This summary import rejects that layout,
        // because here item names themselves are the headings from column 4 on.
        if (SWCStringUtils.isNotEmpty(salaryItem) && salaryItem.startsWith("*")) {
            salaryItem = salaryItem.substring(1);
        }
        String startDate = headItemMap.get(5);
        if (SWCStringUtils.isNotEmpty(startDate) && startDate.startsWith("*")) {
            startDate = startDate.substring(1);
        }
        // Only a non-empty match rejects; any other text in column 4 is taken as an item name and
        // checked later per row.
        if (SWCStringUtils.isNotEmpty(salaryItem) && SWCStringUtils.equals(ResManager.loadKDString("薪酬项目", "ResultCoverSumService_16", systemType, new Object[0]), salaryItem)) {
            return false;
        }
        if (SWCStringUtils.isNotEmpty(startDate) && SWCStringUtils.equals(ResManager.loadKDString("分段开始日期", "ResultCoverSumService_17", systemType, new Object[0]), startDate)) {
            return false;
        }
        return true;
    }

    /**
     * Deletes stored cover rows for exactly the person and item pairs in importData. The query
     * uses all persons and the union of all items, so it can return a pair imported only for
     * another person; each row is therefore checked against its own person's list. Example:
     * {A:[1], B:[2]} queries items 1 and 2 for A and B, and a stored row A/2 is returned but kept.
     */
    public void deleteExistCoverData(Map<Long, List<Long>> importData) {
        long st = System.currentTimeMillis();
        List<Long> coverDataIdList = new ArrayList<>(10);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        // 人员id集合
        List<Long> personIdList = new ArrayList<>(10);
        Set<Long> itemIdSet = new HashSet<>(16);
        // The key is the person id and the value is that person's imported item ids, as collected
        // by checkSalaryItemAndAssembleData or assembleItemCoverAndLogData.
        for (Map.Entry<Long, List<Long>> entry : importData.entrySet()) {
            personIdList.add(entry.getKey());
            itemIdSet.addAll(entry.getValue());
        }
        // The person and item conditions are joined with and, so only rows matching both lists
        // come back.
        QFilter queryFilter = new QFilter("calperson", "in", personIdList);
        queryFilter.and("salaryitem.id", "in", itemIdSet);
        DynamicObjectCollection queryObjs = helper.queryOriginalCollection("id,calperson,salaryitem.id", new QFilter[]{queryFilter});
        // Nothing is stored yet for these persons and items, so no delete is issued.
        if (SWCListUtils.isEmpty(queryObjs)) {
            return;
        }
        // Keeps only the ids whose item is in the list of that same person.
        for (DynamicObject obj : queryObjs) {
            long personId = obj.getLong("calperson");
            long salaryItemId = obj.getLong("salaryitem.id");
            List<Long> personItemIdList = importData.get(personId);
            if (SWCListUtils.isEmpty(personItemIdList)) {
                continue;
            }
            if (personItemIdList.contains(salaryItemId)) {
                coverDataIdList.add(obj.getLong("id"));
            }
        }
        // Deletes by primary key, so only the rows selected above are removed.
        QFilter deleteFilter = new QFilter("id", "in", coverDataIdList);
        helper.deleteByFilter(new QFilter[]{deleteFilter});
        logger.info("deleteExistCoverData_end,cost:{} ms", (System.currentTimeMillis() - st));
    }

    /**
     * Runs one import batch. Check and assembly come first. Only if something valid was assembled,
     * the old pairs are deleted and the new cover and log rows are saved in one new transaction.
     * An import progress update keyed by the trace id closes the batch.
     */
    @Override
    public void doSaveImportResultCoverData(String traceId, int dataIndex, List<Long> needReCalList, int precision, Map<String, Map<String, String>> salaryItemMap, Map<Integer, String> dataHead, List<Map<Integer, String>> dataRow,
                                            Long taskId, List<DynamicObject> validCoverDataList, List<Map<String, String>> errDataList, List<DynamicObject> coverLogDataList, Map<Long, List<Long>> importData, Boolean taxCalEnable) {
        long st = System.currentTimeMillis();
        int successCount = 0;
        // 校验数据并组装dataObj
        try {
            // importData, validCoverDataList, coverLogDataList and errDataList are filled by this
            // call and read below.
            successCount = this.assembleResultCoverImportDataObjs(dataIndex, needReCalList, precision,
                salaryItemMap, dataHead, dataRow, taskId, validCoverDataList, errDataList, coverLogDataList, importData,
                taxCalEnable);
        } catch (Exception exception) {
            // A failure during check or assembly is recorded as one error at index 0 carrying the
            // serialized exception. Progress then reports zero successes and the whole batch size
            // as failures.
            logger.error("assembleResultCoverImportDataObjs_error", exception);
            // 添加具体的错误
            errDataList.add(assembleErrMap(0, true, "", JSON.toJSONString(exception)));
            // 更新导入进度
            CalResultCoverHelper.updateImportProgress(traceId, taskId, 0, dataRow.size(), "resultcoverimport_%s");
            return;
        }
        logger.info("ResultCoverSumService_assembleResultCoverImportDataObjs_finihs,cost:{} ms", (System.currentTimeMillis() - st));
        // 没有数据导入的情况，直接返回
        if (importData.size() == 0 || validCoverDataList.size() == 0) {
            CalResultCoverHelper.updateImportProgress(traceId, taskId, 0, errDataList.size(), "resultcoverimport_%s");
            return;
        }
        // Delete and save share one new transaction. A failure rolls back the delete too, so the
        // earlier cover rows stay in place. The delete runs first, clearing the earlier rows of
        // the same pairs before the new rows are saved.
        TXHandle txHandle = TX.requiresNew();
        boolean saveFailed = false;
        try {
            // 删除原有数据
            this.deleteExistCoverData(importData);
            // 保存覆盖数据
            this.saveImportData(validCoverDataList, "2");
            // 保存操作日志
            st = System.currentTimeMillis();
            // Log rows are saved inside the same transaction, so a rollback also drops the log
            // entries of this batch.
            logger.info("saveCoverLog_begin,coverLogDataList.size:{}", coverLogDataList.size());
            this.saveResultCoverOpLogData(coverLogDataList);
            logger.info("saveSumCoverLog_finish cost:{}", (System.currentTimeMillis() - st));
        } catch (Exception exception) {
            //出现异常事务回滚
            txHandle.markRollback();
            logger.error("importResultCoverData_error", exception);
            saveFailed = true;
            errDataList.add(assembleErrMap(0, true, "", JSON.toJSONString(exception)));
        } finally {
            // The progress update after close runs even when the transaction was rolled back;
            // a rolled back batch is then reported with no successes.
            txHandle.close();
        }
        // 更新导入进度
        if (saveFailed) {
            CalResultCoverHelper.updateImportProgress(traceId, taskId, 0, dataRow.size(), "resultcoverimport_%s");
            return;
        }
        CalResultCoverHelper.updateImportProgress(traceId, taskId, successCount, errDataList.size(), "resultcoverimport_%s");
    }

    /**
     * Computes, without saving anything, the persons that a save of this page would call back. The
     * result joins the "1" and "0" groups of getPersonIdListCalblockMap; the groups never share a
     * person, so no id repeats.
     */
    @Override
    public List<Long> getNeedRecalPersonIdList(Long taskId, String pageId) {
        // 待删除的人员id
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(pageId, taskId);
        // 获取page中的变更数据
        Map<String, Map<String, Object>> sumChangeData = CalResultCoverHelper.getSumChangeData(pageId, taskId);
        // Removed person ids are cached as strings and converted here; a non-numeric entry throws
        // NumberFormatException.
        List<Long> waitDeletePersonIdList = waitDeleteIdList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
        // 获取缓存的薪酬项目
        Map<String, Map<String, String>> cacheSalaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(taskId, pageId);
        // Supplies each person's calstatus, which decides whether the person needs a call-back at
        // all.
        Map<String, Map<String, String>> personSimpleDataMap = CalResultCoverHelper.getCachePersonSimpleDataMap(taskId, pageId, false);
        Map<String, List<Long>> personIdListCalblockMap = this.getPersonIdListCalblockMap(cacheSalaryItemMap, sumChangeData, personSimpleDataMap, waitDeletePersonIdList);
        List<Long> allIdList = new ArrayList<>(10);
        // Order is the value order of the grouping map, not the page order.
        personIdListCalblockMap.values().forEach(allIdList::addAll);
        return allIdList;
    }

    /**
     * Returns false as soon as one heading appears twice from column 4 on; the fixed columns are
     * ignored. Example: {4:A, 5:B, 6:A} fails on the second A.
     */
    @Override
    public boolean checkItemDuplicate(Map<Integer, String> itemMap) {
        List<String> itemNameList = Lists.newArrayListWithCapacity(itemMap.size());
        for (Map.Entry<Integer, String> entry : itemMap.entrySet()) {
            Integer itemIndex = entry.getKey();
            String itemName = entry.getValue();
            // 前四列为档案编号，姓名，工号，备注
            if (itemIndex < 4) {
                continue;
            }
            // A linear contains is enough here, since a sheet has only a handful of item columns.
            if (itemNameList.contains(itemName)) {
                return false;
            }
            itemNameList.add(itemName);
        }
        return true;
    }

    /**
     * API entry for summary cover. It checks the request, builds cover and log objects per person,
     * then replaces the stored pairs and writes logs in one new transaction. Afterwards it calls
     * back or recalculates the persons that were already calculated. Per-person errors go to
     * errMap; when some data is valid, the errors are added to the result and the save still
     * proceeds.
     */
    @Override
    public Map<String, Object> savePersonCoverDataForApi(SaveResultCoverRequest request) {
        Map<String, Object> resultMap = initResultMap();
        Map<Long, Object> errMap = new HashMap<>(16);
        // Request-level checks write their outcome into resultMap; on failure that map is returned
        // as it stands.
        boolean normalCheck = normalCheckForApi(resultMap, request, errMap);
        if (!normalCheck) {
            return resultMap;
        }
        Long calTaskId = request.getCalTaskId();
        CalResultCoverService service = new CalResultCoverService();
        // 获取薪酬项目设置的map
        Map<String, Map<String, String>> salaryItemMapTemp = service.getTaskRuleSalaryItemInfo(calTaskId);
        // Produces a map keyed by Long item id, the key that request items use, from the rule's
        // name-keyed map.
        Map<Long, Map<String, String>> salaryItemMap = this.convertSalaryItemMap(salaryItemMapTemp);
        // 可保存的数据
        List<DynamicObject> validCoverDataList = new ArrayList<>(10);
        // 结果覆盖日志数据
        List<DynamicObject> coverLogDataList = new ArrayList<>(10);
        // 实际操作的薪酬项目
        Map<Long, List<Long>> coverPersonItemMap = new HashMap<>(16);
        // 已计算成功的人员id
        List<Long> caledPersonIdList = new ArrayList<>(10);
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(calTaskId);
        // The precision comes back as an Object and is parsed from its string form; it is the
        // scale used for amount items.
        int precision = Integer.parseInt(taskMap.get("precision") + "");
        // 组装dataObject
        this.assembleResultCoverObjsForApi(precision, salaryItemMap, request, validCoverDataList, errMap, coverLogDataList, coverPersonItemMap, caledPersonIdList);
        // 没有数据导入的情况，直接返回
        if (coverPersonItemMap.size() == 0 || validCoverDataList.size() == 0) {
            // Nothing valid means errors only. handleErrorResult gets true here, and false below,
            // where valid data is still saved after the errors are recorded.
            return handleErrorResult(resultMap, true, errMap);
        }
        // Partial errors are recorded in resultMap before the save; the method returns that same
        // map at the end.
        if (errMap.size() > 0) {
            handleErrorResult(resultMap, false, errMap);
        }
        // Delete and save share one new transaction, so a failure rolls back the delete as well.
        // The call-back or recalculation below runs only after the transaction committed.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 删除原有数据
            this.deleteExistCoverData(coverPersonItemMap);
            // 保存覆盖数据
            this.saveImportData(validCoverDataList, "2");
            // 保存操作日志
            logger.info("saveCoverLog_begin,coverLogDataList.size:{}", coverLogDataList.size());
            this.saveResultCoverOpLogData(coverLogDataList);
            logger.info("saveSumCoverLog_finish");
        } catch (Exception exception) {
            //出现异常事务回滚
            txHandle.markRollback();
            logger.error("importResultCoverData_error", exception);
            coverPersonItemMap.keySet().forEach(personId -> errMap.put(personId, exception.getMessage()));
            return handleErrorResult(resultMap, true, errMap);
        } finally {
            txHandle.close();
        }
        // 回退或重新计算
        String calType = request.getCalType();
        // "unCal" calls back the already calculated persons; any other value is passed to doReCal
        // as the calculation type.
        if (SWCStringUtils.equals("unCal", calType)) {
            CalResultCoverHelper.doCalBack(calTaskId, caledPersonIdList);
        } else {
            CalResultCoverHelper.doReCal(calType, calTaskId, caledPersonIdList);
        }
        return resultMap;
    }

    /**
     * For each person in the request's sum data, this checks calculation and declaration status,
     * requires at least one item, and validates every item before building cover and log objects.
     * A person with any item error adds nothing. Person info, declare status, stored covers,
     * calculation data and segmented items are looked up once for all persons before the loop.
     */
    private void assembleResultCoverObjsForApi(int precision, Map<Long, Map<String, String>> salaryItemMap,
                                               SaveResultCoverRequest request,
                                               List<DynamicObject> validCoverDataList,
                                               Map<Long, Object> errMap,
                                               List<DynamicObject> coverLogDataList,
                                               Map<Long, List<Long>> coverPersonItemMap,
                                               List<Long> caledPersonIdList) {
        Map<Long, List<Map<String, String>>> sumData = request.getSumData();
        Long calTaskId = request.getCalTaskId();
        // Whether tax calculation is enabled for the task decides whether declare status counts in
        // checkPersonStatusForApi.
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
        // 人员id集合
        List<Long> personIdList = new ArrayList<>(sumData.keySet());
        // Passed in empty and later read by getCalDataMap, so getPersonInfo is relied on to fill
        // it with each person's result id.
        List<Long> resultIdList = new ArrayList<>(10);
        // 获取人员信息及申报状态
        Map<Long, Map<String, String>> taskPersonMap = CalResultCoverHelper.getPersonInfo(personIdList, resultIdList);
        Map<Long, String> declareStatusMap = CalResultCoverHelper.getCalPersonTaxDeclareStatus(calTaskId, personIdList);
        // 获取已有的结果覆盖数据map
        Map<Long, Map<Long, Map<String, Object>>> oldCoverDataMap = getOldCoverDataMap(personIdList, null);
        // 获取计算结果项目的值
        Map<Long, Map<Long, Map<String, Object>>> calDataMap = CalResultCoverHelper.getCalDataMap(calTaskId, resultIdList);
        // 获取已有分段覆盖的薪酬项目明细
        List<Long> itemIds = new ArrayList<>(salaryItemMap.keySet());
        Map<Long, Set<Long>> existPersonItemMap = CalResultCoverHelper.assembleExistPersonItemMap(personIdList, itemIds,"1");
        SWCDataServiceHelper coverDataHelper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        SWCDataServiceHelper coverLogHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
        //校验并组装数据
        for (Map.Entry<Long, List<Map<String, String>>> data : sumData.entrySet()) {
            // 检查人员
            Long personId = data.getKey();
            List<Map<String, String>> itemDataList = data.getValue();
            // calstatus from the person record drives the status check and, at the end, whether
            // the person joins caledPersonIdList.
            Map<String, String> personMap = taskPersonMap.get(personId);
            // The same status value is used for the check and for the membership test below, so
            // both see one snapshot.
            String calStatus = personMap.get("calstatus");
            boolean statusCheck = this.checkPersonStatusForApi(declareStatusMap.get(personId), personId, taxCalEnable, calStatus, errMap);
            if (!statusCheck) {
                continue;
            }
            // 请至少为一个薪酬项目填写结果覆盖值
            if (SWCListUtils.isEmpty(itemDataList)) {
                errMap.put(personId, ResManager.loadKDString("请至少为一个薪酬项目填写结果覆盖值。",
                    "ResultCoverSumService_3", systemType, new Object[0]));
                continue;
            }
            // All items of the person are checked before any object is built, so one bad item
            // keeps every item of that person out of the save.
            boolean itemCheck = this.checkItem(personId, existPersonItemMap.get(personId), precision, salaryItemMap, itemDataList, errMap);
            if (!itemCheck) {
                continue;
            }
            // 组装数据
            this.assembleItemCoverAndLogData(precision, personMap, calTaskId, personId, itemDataList, salaryItemMap, coverDataHelper,
                coverLogHelper, oldCoverDataMap.get(personId), calDataMap.get(personId), validCoverDataList, coverLogDataList,
                coverPersonItemMap);
            // Only persons whose status is in caledStatusList are called back or recalculated
            // afterwards; the others keep their state.
            if (caledStatusList.contains(calStatus)) {
                caledPersonIdList.add(personId);
            }
        }
    }

    /**
     * For each requested item, this records the item under the person in coverPersonItemMap for
     * the later delete, then builds one cover object and one log object. The log gets
     * resultcovertype "3" on this path, while the Excel import passes "2".
     */
    private void assembleItemCoverAndLogData(int precision, Map<String, String> personMap, Long taskId, Long personId,
                                             List<Map<String, String>> itemDataList, Map<Long, Map<String, String>> salaryItemMap,
                                             SWCDataServiceHelper coverDataHelper, SWCDataServiceHelper coverLogHelper,
                                             Map<Long, Map<String, Object>> oldCoverData,
                                             Map<Long, Map<String, Object>> calItemData,
                                             List<DynamicObject> validCoverDataList,
                                             List<DynamicObject> coverLogDataList,
                                             Map<Long, List<Long>> coverPersonItemMap) {
        for (Map<String, String> itemData : itemDataList) {
            Long itemId = Long.valueOf(itemData.get("itemId"));
            String itemValue = itemData.get("itemValue");
            String memo = itemData.get("memo");
            // checkItem has already refused unknown ids, so the settings map is present for every
            // id that reaches here.
            Map<String, String> itemMap = salaryItemMap.get(itemId);
            String dataType = itemMap.get("datatype");
            // 封装覆盖的薪酬项目
            List<Long> itemIdList = coverPersonItemMap.computeIfAbsent(personId, single -> new ArrayList<>(0));
            // Collected per person so deleteExistCoverData removes exactly these pairs before the
            // save.
            itemIdList.add(itemId);
            // 组装成功的覆盖数据
            assembleSingleResultCoverData(coverDataHelper, taskId, personMap, itemId, dataType, itemValue, validCoverDataList);
            // 组装覆盖日志
            assembleItemCoverLogData(memo, coverLogHelper, itemMap, precision, calItemData, taskId, oldCoverData, personMap, itemId, dataType,
                itemValue, coverLogDataList, "3");
        }
    }

    /**
     * Writes one row per person from dataIndex on, filling only the three identity columns; memo
     * and item columns are left for the user. Returns the row index after the last written row.
     */
    private int writeExportPersonData(int dataIndex, SXSSFSheet sheet, Map<String, Map<String, String>> personDataInfo) {
        for (Map.Entry<String, Map<String, String>> entry : personDataInfo.entrySet()) {
            SXSSFRow row = sheet.createRow(dataIndex++);
            // 档案编号
            String fileNumber = entry.getValue().get("filenumber");
            // 姓名
            String name = entry.getValue().get("name");
            // 工号
            String empNumber = entry.getValue().get("empnumber");
            this.addPersonFixedColumnRowData(false, row, fileNumber, name, empNumber);
        }
        return dataIndex;
    }

    /**
     * In an error workbook the identity columns move right by one and start at column 1; otherwise
     * they take columns 0 to 2.
     */
    public void addPersonFixedColumnRowData(boolean isErrExcel, SXSSFRow row, String fileNumber, String name, String empNumber) {
        SXSSFCell fileNumberCell = row.createCell(isErrExcel ? 1 : 0);
        SXSSFCell nameCell = row.createCell(isErrExcel ? 2 : 1);
        SXSSFCell empNumberCell = row.createCell(isErrExcel ? 3 : 2);
        fileNumberCell.setCellValue(fileNumber);
        nameCell.setCellValue(name);
        empNumberCell.setCellValue(empNumber);
    }

    /**
     * Builds change data with every item set to null for each removed person, so clearing all
     * items can be logged. Example: persons [p1] with items [i1, i2] give {p1: {i1: null, i2:
     * null}}. Keys are bare item ids, unlike the key_-prefixed keys of page change data; the
     * delete branch of assembleCoverLogDataList reads only the person keys.
     */
    public Map<String, Map<String, Object>> assembleWaitDeleteChangeData(List<String> waitDeletePersonIdList, List<String> itemIdList) {
        Map<String, Map<String, Object>> waitDeleteChangeData = new HashMap<>(16);
        for (String personId : waitDeletePersonIdList) {
            Map<String, Object> itemMap = new HashMap<>(16);
            for (String itemId : itemIdList) {
                itemMap.put(itemId, null);
            }
            waitDeleteChangeData.put(personId, itemMap);
        }
        return waitDeleteChangeData;
    }

    /**
     * Builds log objects for a delete or a save. In delete mode, one log per stored cover row of
     * the given persons is made, with the stored value as old value and an empty new value. In
     * save mode, one log per changed item is made: the new value comes from the change data, and
     * the old value from the stored cover row when one exists.
     */
    public List<DynamicObject> assembleCoverLogDataList(Map<String, String> memoChangeData,
                                                        int precision,
                                                        Map<String, Map<String, String>> salaryItemMap,
                                                        boolean isDelete,
                                                        Map<String, Map<String, Object>> changeData,
                                                        Long calTaskId,
                                                        String personPageId,
                                                        List<String> itemIdList) {
        List<DynamicObject> list = new ArrayList<>(10);
        SWCDataServiceHelper coverLogHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
        // One user id and one timestamp are shared by every log row of the call, so a batch
        // carries identical audit values.
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // 所有的人员
        List<Long> personIdList = changeData.keySet().stream().map(personId1 -> Long.valueOf(personId1)).collect(Collectors.toList());
        // 所有的薪酬项目
        List<Long> itemIds = itemIdList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
        // 获取已有的覆盖数据
        Map<Long, Map<Long, Map<String, Object>>> oldCoverDataMap = getOldCoverDataMap(personIdList, itemIds);
        // Delete mode iterates stored rows, not change data, so items of a removed person are
        // logged only if a cover was actually stored.
        if (isDelete) {
            // 人员基础数据
            Map<String, Map<String, String>> personSimpleDataMap = CalResultCoverHelper.assembleSumPersonDataMapForView(personIdList, calTaskId, "", personPageId);
            // Person data for delete mode comes from assembleSumPersonDataMapForView, while save
            // mode reads the page cache; both are keyed by person id string for
            // assembleSingleCoverLogObj.
            for (Map.Entry<Long, Map<Long, Map<String, Object>>> oldCoverData : oldCoverDataMap.entrySet()) {
                Long personId = oldCoverData.getKey();
                Map<Long, Map<String, Object>> coverData = oldCoverData.getValue();
                for (Map.Entry<Long, Map<String, Object>> itemEntry : coverData.entrySet()) {
                    Long itemId = itemEntry.getKey();
                    // Item settings in this map are keyed by item id string, so the Long id is
                    // converted back to a string for the lookup.
                    Map<String, String> itemData = salaryItemMap.get(String.valueOf(itemId));
                    Map<String, Object> itemMap = itemEntry.getValue();
                    Object itemOldValue = getOldItemCoverValue(precision, itemData, itemMap);
                    // An empty memo and a null new value are passed, and isDelete forces the after
                    // text to empty.
                    DynamicObject coverLogObj = assembleSingleCoverLogObj("", coverLogHelper, currUserId, now, calTaskId, personId, personSimpleDataMap, itemId, itemOldValue, null, true);
                    list.add(coverLogObj);
                }
            }
        } else {
            // Save mode reads person data from the page cache, so persons must already be cached
            // for this page to get a salary file on their log.
            Map<String, Map<String, String>> personSimpleDataMap = CalResultCoverHelper.getCachePersonSimpleDataMap(calTaskId, personPageId, false);
            // changeData结构为Map<人员id，Map<key_项目id，值>>
            for (Map.Entry<String, Map<String, Object>> changeEntry : changeData.entrySet()) {
                String personId = changeEntry.getKey();
                Map<String, Object> itemMap = changeEntry.getValue();
                if (itemMap == null || itemMap.size() == 0) {
                    continue;
                }
                // memoChangeData must be non-null in save mode; one memo per person is attached to
                // every item log of that person.
                String memo = memoChangeData.get(personId);
                for (Map.Entry<String, Object> itemEntry : itemMap.entrySet()) {
                    // 项目日志entry的结构为：key_xxx,value
                    String itemKey = itemEntry.getKey();
                    // 去掉前面的key_
                    Long itemId = Long.valueOf(itemKey.substring(4));
                    Map<String, String> itemData = salaryItemMap.get(String.valueOf(itemId));
                    Object itemNewValue = getNewItemCoverValue(precision, itemData, itemEntry.getValue());
                    Object itemOldValue;
                    // No stored covers at all means every old value is null, which sets bisnull to
                    // true on each log.
                    if (oldCoverDataMap == null || oldCoverDataMap.size() == 0) {
                        itemOldValue = null;
                    } else {
                        // A person without stored covers gets an empty map, so the lookup returns
                        // null and the old value is logged as null.
                        Map<Long, Map<String, Object>> oldCoverMap = oldCoverDataMap.getOrDefault(Long.valueOf(personId), new HashMap<>(16));
                        itemOldValue = getOldItemCoverValue(precision, itemData, oldCoverMap.get(itemId));
                    }
                    DynamicObject coverLogObj = assembleSingleCoverLogObj(memo, coverLogHelper, currUserId, now, calTaskId, Long.valueOf(personId), personSimpleDataMap, itemId, itemOldValue, itemNewValue, false);
                    list.add(coverLogObj);
                }
            }
        }
        return list;
    }

    /**
     * Fills one page log row with audit fields, task, person, salary file, item, before and after
     * values, and their null flags. resultcovertype is fixed at "1" for page saves and deletes,
     * and covertype at "2". In delete mode the after text is forced to an empty string, while
     * aisnull still comes from itemNewValue, which delete callers pass as null.
     */
    public DynamicObject assembleSingleCoverLogObj(String memo, SWCDataServiceHelper helper, long currUserId, Date now, Long calTaskId, Long personId,
                                                   Map<String, Map<String, String>> personSimpleDataMap, Long itemId,
                                                   Object itemOldValue, Object itemNewValue, boolean isDelete) {
        DynamicObject object = helper.generateEmptyDynamicObject();
        Map<String, String> personDataMap = personSimpleDataMap.get(String.valueOf(personId));
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        object.set("caltask", calTaskId);
        object.set("calperson", personId);
        // A person missing from the data map gets an empty salary file value instead of failing
        // the log.
        object.set("salaryfile", personDataMap == null ? "" : personDataMap.get("salaryfile"));
        object.set("salaryitem", itemId);
        object.set("resultcovertype", "1");
        object.set("bisnull", itemOldValue == null);
        object.set("aisnull", itemNewValue == null);
        object.set("btextvalue", itemOldValue);
        // The before text keeps the formatted old value as given; only the after text is forced in
        // delete mode.
        object.set("atextvalue", isDelete ? "" : itemNewValue);
        object.set("covertype", "2");
        object.set("memo", memo);
        return object;
    }


    /**
     * Turns a new cover value into the text that is logged. Integer and number items are rounded
     * to the item's own scale, amount items to the task currency precision, both with the item's
     * rounding mode and without exponent notation. Text passes through, and dates become
     * yyyy-MM-dd. Null or empty values, or missing settings, return unchanged. Example: amount
     * 12.345 with precision 2 under a half-up mode gives "12.35".
     */
    public Object getNewItemCoverValue(int precision, Map<String, String> itemData, Object value) {
        if (value == null || SWCStringUtils.isEmpty(value.toString()) || itemData == null) {
            return value;
        }
        // 薪酬项目的数据类型
        String dataType = itemData.get("datatype");
        // 薪酬项目的小数位
        int scale = Integer.parseInt(itemData.get("scale"));
        // 薪酬项目的进位方式
        String dataround = itemData.get("dataround");
        Object newValue = null;
        // Integer and number items share one branch, so both use the item scale rather than the
        // currency precision.
        if (SWCShowType.INT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            newValue = new BigDecimal(value.toString()).setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            newValue = new BigDecimal(value.toString()).setScale(precision, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
        } else if (SWCShowType.TEXT.getCode().equals(dataType)) {
            newValue = value;
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            // A Date object is formatted directly; any other value is parsed from its string form
            // first.
            if (value instanceof Date) {
                newValue = SWCInteDateTimeUtil.formateDate((Date) value);
            } else {
                try {
                    newValue = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(value.toString()), "yyyy-MM-dd");
                } catch (ParseException exception) {
                    // An unparsable date is logged, and the method returns null for it.
                    logger.error("date parse error :{0}", exception);
                }
            }
        }
        // A data type outside the four handled ones also returns null.
        return newValue;
    }

    /**
     * Reads the stored cover value from the field for the item's data type and formats it like
     * getNewItemCoverValue: numbers to the item scale, amounts to the precision, dates through the
     * integration formatter. A null map means no stored cover and returns null.
     */
    public Object getOldItemCoverValue(int precision, Map<String, String> itemData, Map<String, Object> itemMap) {
        Object value;
        // Checked before the item settings are read, so a missing stored row needs no settings at
        // all.
        if (itemMap == null) {
            return null;
        }
        // 薪酬项目的数据类型
        String dataType = itemData.get("datatype");
        // 薪酬项目的小数位
        int scale = Integer.parseInt(itemData.get("scale"));
        // 薪酬项目的进位方式
        String dataround = itemData.get("dataround");
        value = null;
        // Uses numvalue for both integer and number items, matching the field that
        // assembleSaveData and assembleSingleResultCoverData write for these types.
        if (SWCShowType.INT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            value = new BigDecimal(itemMap.get("numvalue").toString()).setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            value = new BigDecimal(itemMap.get("calamountvalue").toString()).setScale(precision, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
        } else if (SWCShowType.TEXT.getCode().equals(dataType)) {
            value = itemMap.get("textvalue");
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            try {
                value = SWCInteDateTimeUtil.formateDate(SWCDateTimeUtils.parseDate(itemMap.get("datevalue").toString()));
            } catch (ParseException exception) {
                logger.error("date parse error :{0}", exception);
            }
        }
        return value;
    }

    /**
     * Loads stored cover rows for the persons into a map of person id to item id to field values,
     * optionally limited to some items. Each inner map keeps every value column, and callers pick
     * the one that matches the item's data type. If a person has two rows for one item, the later
     * row in query order replaces the earlier.
     */
    public Map<Long, Map<Long, Map<String, Object>>> getOldCoverDataMap(List<Long> personIdList, List<Long> itemIdList) {
        Map<Long, Map<Long, Map<String, Object>>> oldCoverDataMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        QFilter filter = new QFilter("calperson", "in", personIdList);
        // An empty or null item list drops the item condition, and all covers of the persons are
        // returned.
        if (!SWCListUtils.isEmpty(itemIdList)) {
            filter.and("salaryitem.id", "in", itemIdList);
        }
        String fields = "calperson,salaryitem.id,salaryitem.datatype.storagetype,numvalue,datevalue,textvalue,calamountvalue,datasource";
        // Original values are queried, so amounts and dates come back unformatted and are
        // formatted by the callers.
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return oldCoverDataMap;
        }
        for (DynamicObject object : dynamicObjects) {
            long personId = object.getLong("calperson");
            // getOrDefault followed by put stores a new person map the first time and reuses it
            // afterwards.
            Map<Long, Map<String, Object>> coverDataMap = oldCoverDataMap.getOrDefault(personId, new HashMap<>(16));
            Map<String, Object> data = new HashMap<>(16);
            data.put("itemId", object.getLong("salaryitem.id"));
            data.put("datatype", object.getString("salaryitem.datatype.storagetype"));
            data.put("numvalue", object.getBigDecimal("numvalue"));
            data.put("datevalue", object.getDate("datevalue"));
            data.put("textvalue", object.getString("textvalue"));
            data.put("calamountvalue", object.getBigDecimal("calamountvalue"));
            data.put("datasource", object.getString("datasource"));
            // Keyed by item id, so lookups with a Long item id find the row.
            coverDataMap.put(object.getLong("salaryitem.id"), data);
            oldCoverDataMap.put(personId, coverDataMap);
        }
        return oldCoverDataMap;
    }

    /**
     * Saves the page's cached summary changes in one new transaction. Logs are built first, while
     * the old cover rows still exist; then the changed pairs are cleared, non-empty new values
     * saved and the logs written. Next, changed and removed persons are grouped by calculation
     * block, optionally called back and marked uncalculated in the cache, and the task status is
     * refreshed. Any exception rolls back and is rethrown as a KDBizException.
     */
    public Map<String, List<Long>> saveCoverChangeData(boolean needBackStatus, List<String> waitDeleteData, String saveType,
                                                       Long calTaskId, String personPageId) {
        // Everything below runs in this transaction, including the call-back and the task status
        // update.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 获取缓存的薪酬项目
            Map<String, Map<String, String>> cacheSalaryItemMap = CalResultCoverHelper.getCacheSalaryItemMap(calTaskId, personPageId);
            // 获取变更数据
            Map<String, Map<String, Object>> sumChangeData = CalResultCoverHelper.getSumChangeData(personPageId, calTaskId);
            // 获取page中的变更备注数据
            Map<String, String> memoChangeData = CalResultCoverHelper.getMemoChangeData(personPageId, calTaskId);
            Map<String, Map<String, String>> personSimpleDataMap = CalResultCoverHelper.getCachePersonSimpleDataMap(calTaskId, personPageId, false);
            // Maps item id to data type; toMap throws if two item settings share the same id.
            Map<String, String> itemTypeMap = cacheSalaryItemMap.values().stream().collect(Collectors
                .toMap(key -> key.get("itemid"), value -> value.get("datatype")));
            logger.info("itemTypeMap:{}", SWCJSONUtils.toString(itemTypeMap));
            Set<Long> personIdSet = sumChangeData.keySet().stream().map(personId -> Long.valueOf(personId)).collect(Collectors.toSet());
            List<String> itemIdList = itemTypeMap.keySet().stream().collect(Collectors.toList());
            // 根据变更数据进行新增和更新
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
            // Removed persons must be passed on to the grouping below, since they may need a
            // call-back even without change data.
            List<Long> waitDeletePersonIdList = waitDeleteData.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
            personIdSet.addAll(waitDeletePersonIdList);
            // With no changes, only the grouping, call-back and task status steps run, which still
            // covers removed persons.
            if (sumChangeData.size() > 0) {
                // 记录日志
                int precision = getTaskCurrencyPrecision(calTaskId);
                // Must run before clearPersonItemCoverData, because old values are read from the
                // cover rows that the clear deletes.
                List<DynamicObject> coverLogDataList = assembleCoverLogDataList(memoChangeData, precision, cacheSalaryItemMap, false,
                    sumChangeData, calTaskId, personPageId, itemIdList);
                // Deletes stored covers for every changed pair, including pairs whose new value is
                // empty. assembleSaveData then skips empty values, so clearing a cell removes the
                // cover.
                this.clearPersonItemCoverData(sumChangeData);
                // Rows are built with datasource set to saveType, so the caller decides how these
                // rows are marked.
                List<DynamicObject> saveData = this.assembleSaveData(sumChangeData, personSimpleDataMap, helper, saveType, itemTypeMap, calTaskId);
                helper.save(saveData.toArray(new DynamicObject[saveData.size()]));
                logger.info("CalItemOperateLogSaveTask_saveCoverLog_begin");
                this.saveResultCoverOpLogData(coverLogDataList);
            }
            // Grouping uses the cached calstatus, read before any call-back changes it.
            Map<String, List<Long>> personIdListCalblockMap = this.getPersonIdListCalblockMap(cacheSalaryItemMap, sumChangeData, personSimpleDataMap, waitDeletePersonIdList);
            List<Long> allIdList = new ArrayList<>(10);
            personIdListCalblockMap.values().forEach(allIdList::addAll);
            // The call-back runs only when requested and someone needs it. The cache update marks
            // only the "0" group as uncalculated; the "1" group keeps its cached status.
            if (needBackStatus && !SWCListUtils.isEmpty(allIdList)) {
                CalResultCoverHelper.doCalBack(calTaskId, allIdList);
                // 更新人员数据中的状态
                this.updatePersonDataStatus(personSimpleDataMap, personIdListCalblockMap.get("0"));
                // 更新人员的基本数据维护状态
                CalResultCoverHelper.updateSumCachePersonDataMap(personSimpleDataMap, calTaskId, personPageId);
            }
            // 更新计算任务状态
            PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
            // Returned only on success; doSaveAndReCal hands this grouping to doReCal.
            return personIdListCalblockMap;
        } catch (Exception exception) {
            txHandle.markRollback();
            logger.error("saveCoverChangeData_error", exception);
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        } finally {
            txHandle.close();
        }
    }

    /**
     * Sets calstatus to the uncalculated code, in place, for each cached person whose id is in the
     * list. The map is changed directly, so the caller has to write it back to the cache.
     */
    public void updatePersonDataStatus(Map<String, Map<String, String>> personSimpleDataMap, List<Long> personIdList) {
        // 更新人员数据中的状态
        for (Map.Entry<String, Map<String, String>> personEntry : personSimpleDataMap.entrySet()) {
            long personId = Long.parseLong(personEntry.getKey());
            // Ids in the cache are strings and are parsed to long before the lookup, since the
            // list holds Long values.
            if (!personIdList.contains(personId)) {
                continue;
            }
            Map<String, String> personMap = personEntry.getValue();
            personMap.put("calstatus", CalStateEnum.UNCAL.getCode());
        }
    }

    /**
     * Derives item id to calblock and person id to calstatus maps from the cached data and splits
     * persons into the call-back groups. Duplicate item ids make toMap throw.
     */
    public Map<String, List<Long>> getPersonIdListCalblockMap(Map<String, Map<String, String>> cacheSalaryItemMap,
                                                              Map<String, Map<String, Object>> sumChangeData, Map<String, Map<String, String>> personSimpleDataMap,
                                                              List<Long> waitDeletePersonIdList) {
        Map<String, String> itemCalblockMap = cacheSalaryItemMap.values().stream().collect(Collectors
            .toMap(key -> key.get("itemid"), value -> value.get("calblock")));
        // A cached person without a calstatus maps to null and so never counts as calculated.
        Map<String, String> personStatusMap = personSimpleDataMap.values().stream().collect(HashMap<String, String>::new,
            (map, value) -> map.put(value.get("id"), value.get("calstatus")), HashMap::putAll);
        return this.assemblePersonIdByCalblock(itemCalblockMap, waitDeletePersonIdList, personStatusMap, sumChangeData);
    }

    /**
     * Returns a map that always has both keys, "1" and "0", even when a list is empty.
     */
    private Map<String, List<Long>> assemblePersonIdByCalblock(Map<String, String> itemCalblockMap,
                                                               List<Long> waitDeletePersonIdList, Map<String, String> personStatusMap,
                                                               Map<String, Map<String, Object>> sumChangeData) {
        // "1"：回退到核算前的人员id，"0"：回退到未计算的人员id
        Map<String, List<Long>> personCalblockMap = new HashMap<>(16);
        // 回退到无计算状态的人员
        List<Long> backToUncalPersonList = new ArrayList<>(10);
        // 回退到部分计算或者全部计算的人员
        List<Long> backToPreCaledPersonList = new ArrayList<>(10);
        // 针对回退到之前的状态
        assembleBackToPreCaledPersonList(backToPreCaledPersonList, backToUncalPersonList, waitDeletePersonIdList, itemCalblockMap,
            personStatusMap, sumChangeData);
        // Key "1" holds persons returned to their pre-calculated state, key "0" those returned to
        // uncalculated; saveCoverChangeData reads key "0" to update the cache.
        personCalblockMap.put("1", backToPreCaledPersonList);
        personCalblockMap.put("0", backToUncalPersonList);
        return personCalblockMap;
    }

    /**
     * 按已计算人员涉及的薪酬项目计算阶段，区分需回退到未计算状态和回退到核算前状态的人员
     */
    public void assembleBackToPreCaledPersonList(List<Long> backToPreCaledList, List<Long> backToUncalPersonList, List<Long> waitDeletePersonIdList,
                                                 Map<String, String> itemCalblockMap, Map<String, String> personStatusMap,
                                                 Map<String, Map<String, Object>> sumChangeData) {
        // 已计算的状态
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());
        // A removed person counts only when partially or fully calculated; others need no
        // call-back.
        List<Long> needBackList = new ArrayList<>(10);
        for (Long personId : waitDeletePersonIdList) {
            String status = personStatusMap.get(personId + "");
            if (caledStatusList.contains(status)) {
                needBackList.add(personId);
            }
        }
        // 封装人员对应的calblock
        Map<Long, Set<String>> personItemCalblockMap = new HashMap<>(16);
        // 被删除的数据
        if (!SWCListUtils.isEmpty(needBackList)) {
            // For removed persons, the blocks come from every item with a stored cover, with no
            // item filter, since all of their items are cleared.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
            QFilter filter = new QFilter("calperson", "in", needBackList);
            DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("calperson,salaryitem.id", new QFilter[]{filter});
            if (!SWCListUtils.isEmpty(dynamicObjects)) {
                for (DynamicObject obj : dynamicObjects) {
                    long calperson = obj.getLong("calperson");
                    Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(calperson, valueSet -> new HashSet<>(16));
                    String itemId = obj.getString("salaryitem.id");
                    // An item missing from the cached settings adds null to the set, which matches
                    // no block.
                    String itemCalblock = itemCalblockMap.get(itemId);
                    calblockSet.add(itemCalblock);
                }
            }
        }
        // 需要回退的
        for (Map.Entry<String, Map<String, Object>> entry : sumChangeData.entrySet()) {
            String personId = entry.getKey();
            String status = personStatusMap.get(personId);
            // Uncalculated changed persons are skipped; a person both removed and changed merges
            // both block sets.
            if (!caledStatusList.contains(status)) {
                continue;
            }
            // 需要回退的项目
            Map<String, Object> itemMap = entry.getValue();
            // A changed person with an empty item map still gets an empty set, so a fully
            // calculated one still lands in the "1" group.
            Set<String> calblockSet = personItemCalblockMap.computeIfAbsent(Long.valueOf(personId), valueSet -> new HashSet<>(16));
            for (String itemIdStr : itemMap.keySet()) {
                // key_xxx
                String itemId = itemIdStr.substring(4);
                String itemCalblock = itemCalblockMap.get(itemId);
                calblockSet.add(itemCalblock);
            }
        }
        // 统计回退和回退到核算前
        for (Map.Entry<Long, Set<String>> entry : personItemCalblockMap.entrySet()) {
            // Every person here is calculated, since both loops above filter on the calculated
            // statuses.
            Long personId = entry.getKey();
            Set<String> blockSet = entry.getValue();
            String status = personStatusMap.get(personId + "");
            // 包含前置，则需要回退到未计算状态
            if (blockSet.contains("0")) {
                // Any "0" block sends the person to the uncalculated group, whatever the status.
                // Otherwise only fully calculated persons go to "1", so a partially calculated
                // person with no "0" item is in neither. Example: ALL_CALED with {"1"} goes to
                // "1"; PARTIAL_CALED with {"1"} is left out.
                backToUncalPersonList.add(personId);
            }
            // The not-contains test keeps the two groups disjoint.
            if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), status)
                    && !blockSet.contains("0")) {
                backToPreCaledList.add(personId);
            }
        }
    }

    /**
     * Deletes stored cover rows for exactly the person and item pairs in the change data, whatever
     * the new value. It uses the same union query and per-person recheck as deleteExistCoverData,
     * but matches items through their key_-prefixed keys. Example: {p: {key_7: ...}} removes only
     * p's row for item 7.
     */
    public void clearPersonItemCoverData(Map<String, Map<String, Object>> changeData) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        List<Long> coverDataIdList = new ArrayList<>(10);
        // 人员id集合
        List<Long> personIdList = new ArrayList<>(10);
        Set<Long> itemIdSet = new HashSet<>(16);
        for (Map.Entry<String, Map<String, Object>> entry : changeData.entrySet()) {
            personIdList.add(Long.valueOf(entry.getKey()));
            // Strips the four-character key_ prefix, so key_1001 yields item 1001.
            List<Long> itemIdList = entry.getValue().keySet().stream().map(itemKey -> Long.valueOf(itemKey.substring(4))).collect(Collectors.toList());
            itemIdSet.addAll(itemIdList);
        }
        // A union filter over all persons and items; rows outside the changed pairs are screened
        // out below.
        QFilter queryFilter = new QFilter("calperson", "in", personIdList);
        queryFilter.and("salaryitem.id", "in", itemIdSet);
        DynamicObjectCollection queryObjs = helper.queryOriginalCollection("id,calperson,salaryitem.id", new QFilter[]{queryFilter});
        if (SWCListUtils.isEmpty(queryObjs)) {
            return;
        }
        // Rebuilds the key_ form of each stored item id to test it against the person's change
        // keys.
        for (DynamicObject obj : queryObjs) {
            long personId = obj.getLong("calperson");
            long salaryItemId = obj.getLong("salaryitem.id");
            String itemKey = "key_" + salaryItemId;
            // The person id is turned back into the string key used by the change data.
            Map<String, Object> personItemIdMap = changeData.get(personId + "");
            if (personItemIdMap == null) {
                continue;
            }
            if (personItemIdMap.containsKey(itemKey)) {
                coverDataIdList.add(obj.getLong("id"));
            }
        }
        // Deletes by primary key, so only the screened rows are removed.
        QFilter deleteFilter = new QFilter("id", "in", coverDataIdList);
        helper.deleteByFilter(new QFilter[]{deleteFilter});
        logger.info("deleteExistCoverData_end");
    }

    /**
     * Removes from personIdList, in place, every cached person whose status is neither partially
     * nor fully calculated; ids that are not in the cache stay in the list.
     */
    public void filterNoNeedReCalData(Map<String, Map<String, String>> personSimpleDataMap, List<Long> personIdList) {
        List<String> needBackStatus = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode());
        for (Map.Entry<String, Map<String, String>> personData : personSimpleDataMap.entrySet()) {
            long personId = Long.parseLong(personData.getKey());
            Map<String, String> dataMap = personData.getValue();
            String calStatus = dataMap.get("calstatus");
            if (!needBackStatus.contains(calStatus)) {
                // The long id is boxed to Long, so remove deletes by value, not by index.
                personIdList.remove(personId);
            }
        }
    }

    /**
     * Turns change data into new cover objects, with datasource set to saveType. Persons missing
     * from the cache and empty values are skipped, so only non-empty pairs produce rows. Values go
     * into the field for the item's data type without conversion; for an unknown type the object
     * is still added with no value field set.
     */
    public List<DynamicObject> assembleSaveData(Map<String, Map<String, Object>> changeData, Map<String, Map<String, String>> personSimpleDataMap,
                                                SWCDataServiceHelper helper, String saveType, Map<String, String> itemTypeMap, Long calTaskId) throws Exception {
        List<DynamicObject> saveData = new ArrayList<>(10);
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (Map.Entry<String, Map<String, Object>> data : changeData.entrySet()) {
            Long personId = Long.valueOf(data.getKey());
            // A changed person that is no longer in the cached person data produces no rows.
            Map<String, String> dataMap = personSimpleDataMap.get(data.getKey());
            if (dataMap == null) {
                continue;
            }
            String salaryfile = dataMap.get("salaryfile");
            // An empty salary file on the cached person is stored as 0.
            Long salaryFileId = 0L;
            if (SWCStringUtils.isNotEmpty(salaryfile)) {
                salaryFileId = Long.valueOf(salaryfile);
            }
            // 组装该人员各薪酬项目的覆盖数据
            for (Map.Entry<String, Object> itemData : data.getValue().entrySet()) {
                Object value = itemData.getValue();
                // 值为空时仅清空原覆盖数据，不再保存
                if (SWCObjectUtils.isEmpty(value)) {
                    // An empty value yields no row here, and the clear that ran earlier has
                    // already removed the old cover.
                    continue;
                }
                DynamicObject object = helper.generateEmptyDynamicObject();
                String itemKey = itemData.getKey();
                // Parses the key_-prefixed key back to the numeric item id.
                Long itemId = Long.valueOf(itemKey.substring(4));
                object.set("caltask", calTaskId);
                object.set("calperson", personId);
                object.set("salaryfile", salaryFileId);
                object.set("salaryitem", itemId);
                object.set("datasource", saveType);
                object.set("creator", currUserId);
                object.set("modifier", currUserId);
                object.set("createtime", now);
                object.set("modifytime", now);
                // itemTypeMap is keyed by item id string, so the Long id is concatenated to a
                // string for the lookup.
                String dataType = itemTypeMap.get(itemId + "");
                if (SWCShowType.TEXT.getCode().equals(dataType)) {
                    object.set("textvalue", value);
                } else if (SWCShowType.INT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
                    object.set("numvalue", value);
                } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
                    object.set("calamountvalue", value);
                } else if (SWCShowType.DATE.getCode().equals(dataType)) {
                    logger.info("dateValue:{}", value);
                    object.set("datevalue", value);
                }
                saveData.add(object);
            }
        }
        return saveData;
    }

    /**
     * Checks every API item of a person and collects at most one message per item id. Any message
     * fails the person, and the per-item map is stored as that person's error. Checks run in
     * order: item in the rule, cover allowed, no segmented cover, value format, memo length. The
     * first failing check ends that item.
     */
    private boolean checkItem(Long personId, Set<Long> existProrationItemSet, int precision,
                              Map<Long, Map<String, String>> salaryItemMap,
                              List<Map<String, String>> itemDataList,
                              Map<Long, Object> errMap) {
        Map<Long, String> itemErrMap = new HashMap<>(16);
        // A fresh builder per item keeps one item's message from leaking into the next.
        for (Map<String, String> itemData : itemDataList) {
            StringBuilder errSb = new StringBuilder();
            // 校验薪酬项目的值是否合法
            Long itemId = Long.valueOf(itemData.get("itemId"));
            String itemValue = itemData.get("itemValue");
            String memo = itemData.get("memo");
            Map<String, String> itemMap = salaryItemMap.get(itemId);
            // The item id is not in the task rule's settings, so the value cannot be typed or
            // scaled.
            if (itemMap == null) {
                itemErrMap.put(itemId, ResManager.loadKDString("该核算任务对应的计算规则版本不存在“{0}”薪酬项目，请检查后重新填写。", "ResultCoverSumService_9",
                    systemType, new Object[]{itemId + ""}));
                continue;
            }
            String allowResultCover = itemMap.get("allowresultcover");
            String itemName = itemMap.get("itemname");
            // 校验项目是否不允许覆盖的情况
            if (!SWCStringUtils.equals("1", allowResultCover)) {
                itemErrMap.put(itemId, ResManager.loadKDString("薪酬项目“{0}”不允许结果覆盖，请检查后重新填写。", "ResultCoverSumService_25",
                    systemType, new Object[]{itemName}));
                continue;
            }
            // 校验覆盖项目是否存在分段覆盖
            if (existProrationItemSet != null && existProrationItemSet.contains(itemId)) {
                itemErrMap.put(itemId, ResManager.loadKDString("存在分段明细的覆盖数据，不允许再覆盖汇总值，请检查后重新填写。", "ResultCoverSumService_10",
                    systemType, new Object[0]));
                continue;
            }
            // Value errors append their own text to errSb, and a closing instruction is added
            // below.
            boolean valueCheck = this.checkItemValueForApi(errSb, itemMap, itemValue, precision);
            if (!valueCheck) {
                errSb.append(ResManager.loadKDString("请检查并重新填写。", "CalResultCoverImportTask_17",
                    systemType, new Object[0]));
                itemErrMap.put(itemId, errSb.toString());
                continue;
            }
            // The memo length is checked only after the value passed.
            if (SWCStringUtils.isNotEmpty(memo) && memo.length() > 255) {
                itemErrMap.put(itemId,
                    ResManager.loadKDString("“备注”内容超过了255字符长度，请检查后重新填写。", "ResultCoverSumService_19",
                        systemType, new Object[0]));
            }
        }
        // One bad item fails the whole person, matching how assembleResultCoverObjsForApi skips
        // the person.
        if (itemErrMap.size() > 0) {
            errMap.put(personId, itemErrMap);
            return false;
        }
        return true;
    }

    /**
     * Makes two passes over the row's item columns. The first checks every value and stops at once
     * on a blank heading or an item with segmented covers. The second runs only if all passed: it
     * records the items in importData and builds cover and log objects. Returns true when the row
     * has an error; value errors collect in errSb and are reported as one row error at the end.
     */
    private boolean checkSalaryItemAndAssembleData(SWCDataServiceHelper coverDataHelper,
                                                   SWCDataServiceHelper coverLogHelper,
                                                   Map<Long, Set<Long>> existPersonItemMap,
                                                   List<Long> needReCalList,
                                                   int dataIndex, int precision,
                                                   Map<Long, Map<Long, Map<String, Object>>> calDataMap,
                                                   long taskId,
                                                   Map<Long, Map<Long, Map<String, Object>>> oldCoverDataMap,
                                                   Map<Integer, String> row,
                                                   Map<String, Map<String, String>> salaryItemMap,
                                                   Map<Integer, String> dataHead,
                                                   List<DynamicObject> validCoverDataList,
                                                   List<Map<String, String>> errDataList,
                                                   Map<String, String> personMap,
                                                   List<DynamicObject> coverLogDataList,
                                                   Map<Long, List<Long>> importData,
                                                   Map<Long, String> declareStatusMap) {
        // hasErr only records value errors; the early returns report their own errors and return
        // true directly.
        boolean hasErr = false;
        StringBuilder errSb = new StringBuilder();
        String fileNumber = personMap.get("filenumber");
        Long personId = Long.parseLong(personMap.get("id"));
        // May be null when the person has no segmented covers; the check below handles that.
        Set<Long> existProrationDataItems = existPersonItemMap.get(personId);
        // 先校验该人可覆盖项目值是否合法，有一个不合法本条数据不再导入
        for (Map.Entry<Integer, String> rowEntry : row.entrySet()) {
            // 前面四项是固定的字段，无需处理，直接跳过
            if (rowEntry.getKey() < 4) {
                continue;
            }
            // Headings are taken from the header row by column index. A blank heading aborts the
            // row with an empty item name in the message.
            String itemName = dataHead.get(rowEntry.getKey());
            if (SWCStringUtils.isEmpty(itemName)) {
                // 移除该人待重新计算的数据
                removeErrorPerson(personMap, needReCalList);
                String msg = ResManager.loadKDString("该核算任务对应的计算规则版本不存在“{0}”薪酬项目，请检查后重新填写。", "ResultCoverSumService_9",
                    systemType, new Object[0]);
                errDataList.add(assembleErrMap(dataIndex, false, fileNumber, MessageFormat.format(msg, "")));
                return true;
            }
            // The header row maps column index to item name, and the item map is keyed by that
            // name.
            Map<String, String> itemMap = salaryItemMap.get(itemName);
            // 返回薪酬项目map不为空的时候才校验
            if (itemMap == null || itemMap.size() == 0) {
                continue;
            }
            // A failed value check marks the row but the loop goes on, so every bad value of the
            // row is listed in one message.
            boolean checked = this.checkItemValue(needReCalList, declareStatusMap, personMap, errSb, itemMap, precision, rowEntry.getValue());
            if (!checked) {
                hasErr = true;
            }
            // 校验薪酬项目是否已存在分段覆盖
            Long itemId = Long.valueOf(itemMap.get("itemid"));
            // 对应项目已存在分段覆盖，不允许汇总覆盖
            if (existProrationDataItems != null && existProrationDataItems.contains(itemId)) {
                // Checked even after a value error. It returns at once with errSb, so earlier
                // value messages are included in this error.
                String msg = ResManager.loadKDString("存在分段明细的覆盖数据，不允许再覆盖汇总值，请检查后重新填写。", "ResultCoverSumService_10",
                    systemType, new Object[0]);
                errSb.append(itemName).append(msg);
                errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errSb.toString()));
                return true;
            }
        }
        // 所有薪酬项目的值校验通过后，再进行导入数据组装
        if (!hasErr) {
            // One memo per row is attached to every item log of that row.
            String memo = row.get(3);
            // 组装导入的数据
            for (Map.Entry<Integer, String> rowEntry : row.entrySet()) {
                // 前四列为固定字段，跳过
                if (rowEntry.getKey() < 4) {
                    continue;
                }
                Map<String, String> itemMap = salaryItemMap.get(dataHead.get(rowEntry.getKey()));
                // 返回薪酬项目map不为空的时候才组装
                if (itemMap == null || itemMap.size() == 0) {
                    continue;
                }
                String dataType = itemMap.get("datatype");
                Long itemId = Long.valueOf(itemMap.get("itemid"));
                // Collects imported item ids per person for deleteExistCoverData.
                List<Long> itemIdList = importData.getOrDefault(personId, new ArrayList<>(10));
                itemIdList.add(itemId);
                importData.put(personId, itemIdList);
                // The raw cell text is stored; only dates are parsed when the object is built.
                assembleSingleResultCoverData(coverDataHelper, taskId, personMap, itemId, dataType, rowEntry.getValue(), validCoverDataList);
                assembleItemCoverLogData(memo, coverLogHelper, itemMap, precision, calDataMap.get(personId), taskId, oldCoverDataMap.get(personId),
                    personMap, itemId, dataType, rowEntry.getValue(), coverLogDataList, "2");
            }
        }
        // Adds one combined row error with a closing instruction appended, only when some check
        // wrote text.
        if (hasErr && errSb.length() > 0) {
            errSb.append(ResManager.loadKDString("请检查并重新填写。", "CalResultCoverImportTask_17", systemType, new Object[0]));

            errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errSb.toString()));
        }
        return hasErr;
    }

    /**
     * Builds one log object for an imported or API value. The before value comes from the stored
     * cover if one exists, or else from the calculation result. bisnull is true whenever no stored
     * cover exists, even when a calculation value is logged. The memo is set only when non-empty.
     */
    public void assembleItemCoverLogData(String memo, SWCDataServiceHelper coverLogHelper, Map<String, String> itemMap, int precision,
                                         Map<Long, Map<String, Object>> calDataMap,
                                         long taskId, Map<Long, Map<String, Object>> oldCoverDataMap,
                                         Map<String, String> personMap, Long itemId, String dataType, String value,
                                         List<DynamicObject> coverLogDataList, String opType) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        boolean bisnull = true;
        boolean hasCalData = false;
        Map<String, Object> oldDataMap = null;
        Map<String, Object> calData = null;
        // A stored cover for the item takes priority as the before value over the calculation
        // result.
        if (oldCoverDataMap != null && oldCoverDataMap.get(itemId) != null) {
            bisnull = false;
            oldDataMap = oldCoverDataMap.get(itemId);
        }
        // The calculation result is the fallback before value for items not yet covered.
        if (calDataMap != null && calDataMap.get(itemId) != null) {
            hasCalData = true;
            calData = calDataMap.get(itemId);
        }
        DynamicObject object = coverLogHelper.generateEmptyDynamicObject();
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        object.set("caltask", taskId);
        object.set("calperson", personMap.get("id"));
        object.set("salaryfile", personMap.get("salaryfileid"));
        object.set("salaryitem", itemId);
        object.set("resultcovertype", opType);
        object.set("covertype", "2");
        object.set("bisnull", bisnull);
        // The after text is normalized by getNewItemCoverValue, so it is formatted like the before
        // text.
        object.set("aisnull", value == null);
        object.set("btextvalue", getItemOldValue(itemMap, precision, bisnull, dataType, oldDataMap, hasCalData, calData));
        object.set("atextvalue", getNewItemCoverValue(precision, itemMap, value));
        if (SWCStringUtils.isNotEmpty(memo)) {
            object.set("memo", memo);
        }
        coverLogDataList.add(object);
    }

    /**
     * Picks the before value by data type. It uses the stored cover when bisnull is false, or else
     * the calculation result if present, formatted like new values: numbers to the item scale,
     * amounts to the precision, dates as yyyy-MM-dd. Returns null when neither source exists or
     * the type is unknown.
     */
    public Object getItemOldValue(Map<String, String> itemMap, int precision, boolean bisnull,
                                  String dataType, Map<String, Object> oldDataMap,
                                  boolean hasCalData, Map<String, Object> calData) {
        Object oldValue = null;
        // scale is parsed for every type, so every item's settings, text items included, must hold
        // a numeric scale.
        int scale = Integer.parseInt(itemMap.get("scale"));
        String dataround = itemMap.get("dataround");
        if (SWCShowType.TEXT.getCode().equals(dataType)) {
            // Requires both the flag and the map, so a stored cover always wins over calculation
            // data.
            if (!bisnull && oldDataMap != null) {
                oldValue = oldDataMap.get("textvalue");
            } else {
                if (hasCalData) {
                    oldValue = calData.get("textvalue");
                }
            }
        } else if (SWCShowType.INT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            if (!bisnull && oldDataMap != null) {
                oldValue = new BigDecimal(oldDataMap.get("numvalue").toString()).setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
            } else {
                if (hasCalData) {
                    oldValue = new BigDecimal(calData.get("numvalue").toString()).setScale(scale, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
                }
            }
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            if (!bisnull && oldDataMap != null) {
                oldValue = new BigDecimal(oldDataMap.get("calamountvalue").toString()).setScale(precision, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
            } else {
                if (hasCalData) {
                    oldValue = new BigDecimal(calData.get("calamountvalue").toString()).setScale(precision, CalResultCoverHelper.getRoundingMode(Long.parseLong(dataround))).toPlainString();
                }
            }
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            // A date that cannot be parsed is logged and leaves the before value null.
            try {
                if (!bisnull && oldDataMap != null) {
                    oldValue = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(oldDataMap.get("datevalue").toString()), "yyyy-MM-dd");
                } else {
                    if (hasCalData) {
                        oldValue = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(calData.get("datevalue").toString()), "yyyy-MM-dd");
                    }
                }
            } catch (ParseException exception) {
                logger.error("date parse error:{0}", exception);
            }
        }
        return oldValue;
    }

    /**
     * Builds one cover object from a raw import or API value. The value goes unconverted into the
     * field for its data type, except dates, which are parsed. datasource is "2" on every path
     * that calls this. salaryfileid is parsed with Long.valueOf, so it must be a numeric string.
     */
    public void assembleSingleResultCoverData(SWCDataServiceHelper helper, long taskId, Map<String, String> personMap,
                                              Long itemId, String dataType, String value, List<DynamicObject> validCoverDataList) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // 组装成功的覆盖数据
        DynamicObject object = helper.generateEmptyDynamicObject();
        object.set("calperson", Long.valueOf(personMap.get("id")));
        object.set("salaryfile", Long.valueOf(personMap.get("salaryfileid")));
        object.set("salaryitem", itemId);
        object.set("datasource", "2");
        if (SWCShowType.TEXT.getCode().equals(dataType)) {
            object.set("textvalue", value);
        } else if (SWCShowType.INT.getCode().equals(dataType) || SWCShowType.NUM.getCode().equals(dataType)) {
            object.set("numvalue", value);
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            object.set("calamountvalue", value);
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            // A date that fails to parse is logged, and the object is still added without a date
            // value.
            try {
                object.set("datevalue", SWCDateTimeUtils.parseDate(value));
            } catch (ParseException exception) {
                logger.error("assembleSingleResultCoverData_parseData_error", exception);
            }
        }
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        object.set("caltask", taskId);
        validCoverDataList.add(object);
    }

    /**
     * 检查薪酬项目的值
     */
    public boolean checkItemValueForApi(StringBuilder errSb, Map<String, String> itemMap, String value, int precision) {
        // Unlike checkItemValue, no person status is checked and no person is dropped from
        // recalculation; only the value format is checked.
        String dataType = itemMap.get("datatype");
        int scale = Integer.parseInt(itemMap.get("scale"));
        // datalength is parsed for every type, so it must be numeric in every item's settings.
        int datalength = Integer.parseInt(itemMap.get("datalength"));
        String itemName = itemMap.get("itemname");
        // 小数点位置
        int hasRadix = value.lastIndexOf('.');
        // Holds the index of the last dot in the value, or -1 when there is none; it is handed to
        // checkNum and checkAmount along with the item limits.
        if (SWCShowType.NUM.getCode().equals(dataType)) {
            return this.checkNum("2", errSb, value, itemName, scale, datalength, hasRadix);
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            return this.checkAmount("2", errSb, precision, value, itemName, hasRadix);
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            return checkDateForApi(errSb, value, itemName);
        } else if (SWCShowType.TEXT.getCode().equals(dataType)) {
            // Text longer than the item's configured length fails. Integer items have no branch
            // and always pass here.
            if (value.length() > datalength) {
                errSb.append(itemName).append('-').append(ResManager.loadKDString("薪酬项目长度超出要求，超过了薪酬项目上设置的长度，", "CalResultCoverImportTask_20", systemType, new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Import version of the value check. It first refuses persons that are audited or whose
     * declare status is "1", then checks the value format by type. Every failure also removes the
     * person from needReCalList.
     */
    public boolean checkItemValue(List<Long> needReCalList, Map<Long, String> declareStatusMap, Map<String, String> personMap, StringBuilder errSb, Map<String, String> itemMap, int precision, String value) {
        // 校验覆盖项目的值是否合法
        String dataType = itemMap.get("datatype");
        String itemName = itemMap.get("itemname");
        String calStatus = personMap.get("calstatus");
        String personId = personMap.get("id");
        // A person missing from declareStatusMap gets null, which simply fails the declared test.
        String declareStatus = declareStatusMap.get(Long.parseLong(personId));
        int scale = Integer.parseInt(itemMap.get("scale"));
        int datalength = Integer.parseInt(itemMap.get("datalength"));
        // 小数点位置
        int hasRadix = value.lastIndexOf('.');
        // 已审核或已申报的人员不允许覆盖
        if (SWCStringUtils.equals(CalStateEnum.AUDIT.getCode(), calStatus) || SWCStringUtils.equals("1", declareStatus)) {
            // Fails before any format check, so an audited or declared person's values are never
            // parsed.
            errSb.append(itemName).append('-').append(ResManager.loadKDString("该薪酬项目不允许覆盖结果。", "CalResultCoverImportTask_19", systemType, new Object[0]));
            removeErrorPerson(personMap, needReCalList);
            return false;
        } else {
            // 校验薪酬项目的值是否合法
            if (SWCShowType.NUM.getCode().equals(dataType)) {
                boolean numCheck = this.checkNum("2", errSb, value, itemName, scale, datalength, hasRadix);
                if (!numCheck) {
                    removeErrorPerson(personMap, needReCalList);
                }
                return numCheck;
            } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
                boolean amountCheck = this.checkAmount("2", errSb, precision, value, itemName, hasRadix);
                if (!amountCheck) {
                    removeErrorPerson(personMap, needReCalList);
                }
                return amountCheck;
            } else if (SWCShowType.DATE.getCode().equals(dataType)) {
                // checkDate removes the person from recalculation on its own failure path.
                return checkDate(errSb, value, itemName, personMap, needReCalList);
            } else if (SWCShowType.TEXT.getCode().equals(dataType)) {
                if (value.length() > datalength) {
                    errSb.append(itemName).append('-').append(ResManager.loadKDString("薪酬项目长度超出要求，超过了薪酬项目上设置的长度，", "CalResultCoverImportTask_20", systemType, new Object[0]));
                    // 移除该人待重新计算的数据
                    removeErrorPerson(personMap, needReCalList);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验日期格式
     */
    public boolean checkDateForApi(StringBuilder errSb, String value, String itemName) {
        // An empty value passes, since it is not parsed.
        boolean flag;
        try {
            // Parsing is used only as a check; the parsed date is discarded.
            if (SWCStringUtils.isNotEmpty(value)) {
                SWCDateTimeUtils.parseDate(value);
            }
            flag = true;
        } catch (ParseException exception) {
            logger.error("checkDateForApi_error", exception);
            errSb.append(itemName).append('-').append(ResManager.loadKDString("薪酬项目数据类型格式填写有误。", "CalResultCoverImportTask_4", systemType, new Object[0]));
            flag = false;
        }
        return flag;
    }

    /**
     * 校验日期格式
     */
    public boolean checkDate(StringBuilder errSb, String value, String itemName, Map<String, String> personMap, List<Long> needReCalList) {
        // Same as checkDateForApi, plus removing the person from recalculation on failure.
        boolean flag;
        try {
            if (SWCStringUtils.isNotEmpty(value)) {
                SWCDateTimeUtils.parseDate(value);
            }
            flag = true;
        } catch (ParseException exception) {
            // The parse failure is logged and turned into a format message for the row error.
            logger.error("checkItemValue_error", exception);
            errSb.append(itemName).append('-').append(ResManager.loadKDString("薪酬项目数据类型格式填写有误。", "CalResultCoverImportTask_4", systemType, new Object[0]));
            // 移除该人待重新计算的数据
            removeErrorPerson(personMap, needReCalList);
            flag = false;
        }
        return flag;
    }
}
