/*
 * Manages result-cover values for prorated salary items, where each value belongs to one person,
 * one salary item and one segment start and end date. The four parts are joined as the key
 * personId#itemId#yyyy-MM-dd#yyyy-MM-dd, called idstr, and that key links the page cache, the
 * change maps, the deletion step and the operation log. Values come in three ways: page edits held
 * in the per-task app cache, rows of an imported Excel sheet, and an API request. Each path checks
 * the values against the task's calculation-rule version and its proration events, then builds
 * hsas_proratecoverdata and hsas_resultcoveroplog records. It deletes stored records for the same
 * keys and saves inside a new transaction. Persons who were already calculated are then sent back
 * to an earlier state or recalculated, depending on the calculation block of each edited item.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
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
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.common.utils.FormulaUtils;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * <p>
 * 覆盖服务，处理分段覆盖类型业务逻辑
 */
public class ResultCoverProrationService extends ResultCoverService {
    private static final Log logger = LogFactory.getLog(ResultCoverProrationService.class);

    /**
     * Resource project passed to every ResManager.loadKDString call in this class. Every resource
     * key, such as ResultCoverProrationService_0, is looked up under this project.
     */
    private static final String systemType = "swc-hsas-business";

    /**
     * 匹配数字表达式
     */
    private static final Pattern PATTERN = Pattern.compile("-?[0-9]+.?[0-9]+");

    /**
     * Reads the ids staged for deletion on this page, then saves the changes and their log entries
     * through saveCoverChangeData. That method returns the affected calculated persons grouped by
     * block: "0" means back to uncalculated and "1" means back to pre-calculated. The grouping
     * drives doReCal. When the save throws, saveCoverChangeData rolls back and rethrows, so no
     * recalculation follows.
     */
    @Override
    public void doSaveAndReCal(String versionNo, boolean needBackStatus, Long taskId,
                               String personPageId, String saveType) {
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(personPageId, taskId);
        // 保存覆盖数据、覆盖日志
        Map<String, List<Long>> personIdListCalblockMap =
                saveCoverChangeData(needBackStatus, waitDeleteIdList, saveType, taskId, personPageId);
        doReCal(versionNo, personIdListCalblockMap, taskId);
    }

    /**
     * Uses the same save path as doSaveAndReCal but discards the returned per-block person map, so
     * no recalculation follows. needBackStatus still decides whether calculated persons are sent
     * back inside the save.
     */
    @Override
    public void doOnlySave(boolean needBackStatus, String saveType, Long taskId, String personPageId) {
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(personPageId, taskId);
        saveCoverChangeData(needBackStatus, waitDeleteIdList, saveType, taskId, personPageId);
    }

    /**
     * Removes the given idstr keys from two cache places for this task and page. The first is the
     * cached row list under prorationCoverData_<taskId>_<pageId>. The second is the pending edits
     * of page curPageIndex. The method returns at once when the cached row list is missing or
     * empty, and in that case the pending edits are left as they are.
     */
    @Override
    public void removeCacheDataByIdList(String curPageIndex, Long taskId, String pageId, List<String> idList) {
        ISWCAppCache appCache =
                SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        // Keys are scoped by task through the cache region name and by page through this key, so
        // two pages of the same task keep separate row lists.
        String cacheKeyProration = String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, pageId);
        List<Map<String, String>> personProrationDataList = appCache.get(cacheKeyProration, List.class);
        if (personProrationDataList == null || personProrationDataList.size() == 0) {
            return;
        }
        // Builds a new list instead of removing in place. Rows whose idstr is in idList are left
        // out; for example, cached rows with idstr A, B and C and an idList of [B] leave [A, C],
        // which then replaces the old list in the cache.
        List<Map<String, String>> newDataList = new ArrayList<>(10);
        for (Map<String, String> data : personProrationDataList) {
            // 删除特定分页卡片的数据
            if (!idList.contains(data.get("idstr"))) {
                newDataList.add(data);
            }
        }
        // 重新写入缓存
        appCache.put(cacheKeyProration, newDataList);
        // 删除临时修改
        Map<String, Map<String, Object>> prorationChangeData =
                CalResultCoverHelper.getProrationChangeDataAllPage(pageId, taskId);
        // Pending edits are grouped by page index. Only the map of curPageIndex is cleaned, and
        // then the whole multi-page map is written back, so the other pages keep their edits.
        Map<String, Object> valueDataMap = prorationChangeData.get(curPageIndex);
        if (valueDataMap != null && valueDataMap.size() > 0) {
            for (String personId : idList) {
                valueDataMap.remove(personId);
            }
            CalResultCoverHelper.updateCacheProrationChangeData(prorationChangeData, taskId, pageId);
        }

    }

    /**
     * Adds proration cover rows for newly chosen persons to this page's cache. Persons first pass
     * through getCalPersonData, and only the ids it returns are used to look up proration events
     * in the task's rule version (calrulev). The rows built from those events are merged with the
     * cached rows, and rows already in the cache are kept.
     */
    @Override
    public void addNewPersonData(List<Long> personIdList, Long taskId, String personPageId) {
        DynamicObjectCollection calPersonData = CalResultCoverHelper.getCalPersonData(personIdList, "2DXPSF5JTISP");
        if (SWCListUtils.isEmpty(calPersonData)) {
            // 没有有效的人员数据
            return;
        }
        // Only persons returned by the query go on; ids in personIdList that yield no record are
        // dropped here without a message.
        List<Long> validPersonIdList =
                calPersonData.stream().map(single -> single.getLong("id")).collect(Collectors.toList());

        // 查询分段事件
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        // Precondition: the task must carry a calrulev reference, because its id selects the
        // proration events.
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        List<DynamicObject> prorationItemDataList =
                CalResultCoverHelper.getProrationItemDataList(calRuleHisObj.getLong("id"), validPersonIdList, false,
                        taskId);
        if (SWCListUtils.isEmpty(prorationItemDataList)) {
            // 找不到分段事件
            return;
        }
        // 组装缓存数据
        List<Map<String, String>> prorationItemCoverDataList =
                CalResultCoverHelper.assembleProrationItemCoverDataList(taskId, prorationItemDataList, false);
        // The merge puts freshly built rows whose idstr is not yet cached first and then appends
        // every cached row. A key that is already cached therefore keeps its cached content.
        List<Map<String, String>> cachedProrationItemCoverList =
                CalResultCoverHelper.getCacheProrationCoverDataList(taskId, personPageId, false);
        List<Map<String, String>> newProrationCoverDataList =
                mergeProrationCoverDataList(prorationItemCoverDataList, cachedProrationItemCoverList);
        CalResultCoverHelper.updateProrationCachePersonDataMap(newProrationCoverDataList, taskId, personPageId);
    }

    /**
     * Writes log entries for rows being deleted and does not touch the cover data itself. Each id
     * is given a null new value by assembleWaitDeleteChangeData. assembleCoverLogDataList is
     * called with isDelete true, so salary-file ids come from getProrationPersonSalaryfileMap and
     * the logged after-value text is empty.
     */
    @Override
    public void saveOpLogData(List<String> waitDeleteIdList, Long taskId, String personPageId) {
        Map<String, Object> waitDeleteChangeData = assembleWaitDeleteChangeData(waitDeleteIdList);
        List<DynamicObject> coverLogDataList =
                assembleCoverLogDataList(null, waitDeleteIdList, true, waitDeleteChangeData, taskId, personPageId);
        logger.info("saveImportLogData_begin");
        long start = System.currentTimeMillis();
        SWCDataServiceHelper logServiceHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");
        // The array is sized to the list so no null slots are passed to save. The length of the
        // returned array is logged as the saved count.
        Object[] saveResult = logServiceHelper.save(coverLogDataList.toArray(new DynamicObject[coverLogDataList.size()]));
        logger.info("saveImportLogData_finish,count:{},cost:{} ms", saveResult.length, System.currentTimeMillis() - start);
    }

    @Override
    @Deprecated
    public void exportExcelTemplate(IFormView view, Boolean taxCalEnable) {
        // Delegates to the typed overload with template type "2".
        exportExcelTemplate("2", view, taxCalEnable);
    }

    /**
     * Builds an import template for the persons whose ids were stored under
     * resultCoverImportKey_<taskId>_<pageId>. It writes the task info and header rows, then one
     * row per proration segment, then a description sheet, and hands the workbook to
     * flushAllAndDownload. Any exception is logged and shown on the view as the localized failure
     * text followed by the exception message. Nothing is rethrown to the caller.
     */
    @Override
    public void exportExcelTemplate(String tplType, IFormView view, Boolean taxCalEnable) {
        FormShowParameter parameter = view.getFormShowParameter();
        // taskId, pageId and personSortColumnMap are read from the custom params of the form that
        // opened this view. personSortColumnMap is modified further down, so the caller's map
        // gains the two extra sort keys.
        Long taskId = (Long) parameter.getCustomParam("taskId");
        String pageId = (String) parameter.getCustomParam("pageId");
        Map<String, String> personSortColumnMap =
                (Map<String, String>) parameter.getCustomParam("personSortColumnMap");
        // 导出的人员id范围
        ISWCAppCache appCache =
                SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "resultCoverImportKey_%d_%s", taskId, pageId);
        List<Long> personIdList = appCache.get(cacheKey, List.class);

        List<List<Long>> partition = new ArrayList<>(0);
        // 分批加载
        if (!SWCListUtils.isEmpty(personIdList)) {
            // Lists.partition returns consecutive views of 500 ids each, with a shorter last view;
            // for example, 1,203 ids give batches of 500, 500 and 203. With no cached ids the
            // partition stays empty, and only the task, header and description parts are written.
            partition = Lists.partition(personIdList, 500);
        }

        // try-with-resources closes the workbook after the download. The exportDescInfo lookup is
        // inside the try, so a missing param ends in the error notification below instead of
        // escaping the method.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(1000)) {
            // 描述
            Map<String, String> exportDescInfo =
                    SWCJSONUtils.cast(parameter.getCustomParam("exportDescInfo").toString(), LinkedHashMap.class);

            // 导出模板名
            String dd = new Date().getTime() + "";
            // The file name gets the current epoch milliseconds as a suffix, so files from
            // repeated exports get different names. The number is turned into text before
            // formatting, so MessageFormat adds no grouping separators.
            String exportFileName =
                    MessageFormat.format(ResManager.loadKDString("分段数据覆盖_数据导入模板_{0}", "ResultCoverProrationService_0",
                            systemType, new Object[0]), dd);

            String sheetName =
                    ResManager.loadKDString("覆盖数据填写", "ResultCoverProrationService_1", systemType, new Object[0]);
            // 创建覆盖数据sheet
            SXSSFSheet sheet = wb.createSheet(sheetName);
            // A window of -1 keeps every row of this sheet in memory instead of flushing rows
            // beyond the workbook's 1000-row window, so all written rows stay reachable. Memory
            // use then grows with the number of exported rows.
            sheet.setRandomAccessWindowSize(-1);

            // 任务信息
            writeTaskInfoRow(false, sheet, exportDescInfo, true, "1");

            // 表头信息
            writeExportHeadRow(sheet, "1", taskId, tplType);

            // Rows 0 to 2 are taken by the task info and header rows. checkExcelTemplate expects
            // the task name in row 0 and the column titles in row 2, so data starts at index 3.
            // writeExportPersonData returns the next free index, so each batch continues right
            // after the previous one.
            int index = 3;

            long start = System.currentTimeMillis();
            if (!SWCListUtils.isEmpty(partition)) {
                for (List<Long> singleList : partition) {
                    List<Map<String, String>> singleDataList =
                            CalResultCoverHelper.getProrationCoverDataForImport(singleList, taskId);
                    // 排序：再按薪酬项目名称、分段开始日期升序
                    personSortColumnMap.put("6", "itemname|asc");
                    personSortColumnMap.put("7", "startdate|asc");
                    CalResultCoverHelper.sortProrationPersonData(personSortColumnMap, singleDataList);
                    index = writeExportPersonData(index, sheet, singleDataList);
                }

                logger.info("createCalResultCoverDataSheet cost:{} ms", System.currentTimeMillis() - start);
            }
            // The timer restarts here so the next log line covers the description sheet and the
            // download together.
            start = System.currentTimeMillis();
            // 创建说明sheet
            createCalResultCoverDescSheet(wb, taxCalEnable, taskId);
            logger.info("flushAllAndDownload begin");
            flushAllAndDownload(wb, exportFileName, view);

            logger.info("flushAllAndDownload end cost:{} ms", System.currentTimeMillis() - start);

        } catch (Exception exception) {
            // 导出失败
            logger.error("ResultCoverProrationService  error : ", exception);
            String str = ResManager.loadKDString("导出失败", "ResultCoverProrationService_2", systemType, new Object[0]);
            // The localized prefix is joined directly to the exception message, with no separator.
            view.showErrorNotification(str+exception.getMessage());
        }
    }

    /**
     * Accepts an uploaded sheet only when its head rows match what exportExcelTemplate writes. The
     * task name in column 1 of row 0 must equal the stored task name, and row 2 must hold the
     * expected column titles in order. The titles of columns 0 and 3 to 6 may carry one leading
     * '*' mark, which is removed before checkExcelHead compares them. Every mismatch returns false
     * and nothing is thrown.
     */
    @Override
    public boolean checkExcelTemplate(List<Map<Integer, String>> dataHead, Long taskId) {
        // 对比任务信息和表头
        if (SWCListUtils.isEmpty(dataHead)) {
            // 导入数据为空
            return false;
        }
        // Rows 0 to 2 must exist: row 0 carries the task name in column 1, and row 2 carries the
        // column titles.
        if (dataHead.size() < 3) {
            // 没有任务信息
            return false;
        }
        Map<Integer, String> taskRowMap = dataHead.get(0);
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        String taskName = task.getString("name");
        String taskNameStr = taskRowMap.get(1);
        if (!SWCStringUtils.equals(taskName, taskNameStr)) {
            // 任务不一致
            return false;
        }

        Map<Integer, String> headItemMap = dataHead.get(2);
        // At least seven title cells are needed here. The remark title in column 7 is read next
        // and then rejected by checkExcelHead when it is missing, so in effect all eight titles
        // must be present.
        if (headItemMap.size() < 7) {
            return false;
        }
        String fileNumberStr = headItemMap.get(0);
        // 去掉必填标记*
        if (SWCStringUtils.isNotEmpty(fileNumberStr) && fileNumberStr.startsWith("*")) {
            fileNumberStr = fileNumberStr.substring(1);
        }
        String nameStr = headItemMap.get(1);
        String empNumberStr = headItemMap.get(2);
        String itemStr = headItemMap.get(3);
        if (SWCStringUtils.isNotEmpty(itemStr) && itemStr.startsWith("*")) {
            itemStr = itemStr.substring(1);
        }
        String startDateStr = headItemMap.get(4);
        if (SWCStringUtils.isNotEmpty(startDateStr) && startDateStr.startsWith("*")) {
            startDateStr = startDateStr.substring(1);
        }
        String endDateStr = headItemMap.get(5);
        if (SWCStringUtils.isNotEmpty(endDateStr) && endDateStr.startsWith("*")) {
            endDateStr = endDateStr.substring(1);
        }
        String coverValueStr = headItemMap.get(6);
        if (SWCStringUtils.isNotEmpty(coverValueStr) && coverValueStr.startsWith("*")) {
            coverValueStr = coverValueStr.substring(1);
        }
        String memo = headItemMap.get(7);

        return checkExcelHead(fileNumberStr, nameStr, empNumberStr, itemStr, startDateStr, endDateStr, coverValueStr,
                memo);
    }

    /**
     * Compares each title with its localized resource text in column order, and the first empty or
     * different title returns false. SWCStringUtils.equals is used for every title, so a title
     * must equal the resource text exactly, including any spaces.
     */
    private boolean checkExcelHead(String fileNumberStr, String nameStr, String empNumberStr, String itemStr,
                                   String startDateStr, String endDateStr, String coverValueStr, String memo) {
        if (SWCStringUtils.isEmpty(fileNumberStr) || !SWCStringUtils
                .equals(ResManager.loadKDString("档案编号", "ResultCoverProrationService_13", systemType, new Object[0]), fileNumberStr)) {
            return false;
        }
        if (SWCStringUtils.isEmpty(nameStr) || !SWCStringUtils
                .equals(ResManager.loadKDString("姓名", "ResultCoverProrationService_14", systemType, new Object[0]), nameStr)) {
            return false;
        }
        if (SWCStringUtils.isEmpty(empNumberStr) || !SWCStringUtils
                .equals(ResManager.loadKDString("工号", "ResultCoverProrationService_15", systemType, new Object[0]), empNumberStr)) {
            return false;
        }
        if (SWCStringUtils.isEmpty(itemStr) || !SWCStringUtils
                .equals(ResManager.loadKDString("薪酬项目", "ResultCoverProrationService_17", systemType, new Object[0]), itemStr)) {
            return false;
        }
        if (SWCStringUtils.isEmpty(startDateStr) || !SWCStringUtils
                .equals(ResManager.loadKDString("分段开始日期", "ResultCoverProrationService_18", systemType, new Object[0]), startDateStr)) {
            return false;
        }
        if (SWCStringUtils.isEmpty(endDateStr) || !SWCStringUtils
                .equals(ResManager.loadKDString("分段结束日期", "ResultCoverProrationService_19", systemType, new Object[0]), endDateStr)) {
            return false;
        }
        if (SWCStringUtils.isEmpty(coverValueStr) || !SWCStringUtils
                .equals(ResManager.loadKDString("覆盖值", "ResultCoverProrationService_20", systemType, new Object[0]), coverValueStr)) {
            return false;
        }
        if (SWCStringUtils.isEmpty(memo) || !SWCStringUtils.equals(ResManager.loadKDString("备注", "ResultCoverProrationService_23", systemType, new Object[0]), memo)) {
            return false;
        }
        return true;
    }

    /**
     * Handles one batch of imported rows. assembleResultCoverDataObjs checks the rows and fills
     * validCoverDataList, coverLogDataList, importData and errDataList. Stored records for the
     * touched keys are then deleted, and the new records and logs are saved in a new transaction.
     * Finally the import progress for traceId is updated with the counts of valid rows and error
     * rows.
     */
    @Override
    public void doSaveImportResultCoverData(String traceId, int dataIndex, List<Long> needReCalList, int precision,
                                            Map<String, Map<String, String>> salaryItemMap, Map<Integer, String> dataHead,
                                            List<Map<Integer, String>> dataRow, Long taskId, List<DynamicObject> validCoverDataList,
                                            List<Map<String, String>> errDataList, List<DynamicObject> coverLogDataList, Map<Long, List<Long>> importData,
                                            Boolean taxCalEnable) {
        long st = System.currentTimeMillis();
        logger.info("ResultCoverProrationService_doSaveImportResultCoverData_begin");

        // prorationChangeData collects idstr to cover value for every accepted row. Its keys are
        // what clearPersonCoverData deletes before the insert, so an imported segment replaces any
        // stored value with the same person, item and dates.
        Map<String, Object> prorationChangeData = new HashMap<>(dataRow.size());
        // 保存人员分段覆盖数据的详细信息
        List<Map<String, String>> prorationPersonDataList = new ArrayList<>(dataRow.size());
        try {
            assembleResultCoverDataObjs(dataIndex, needReCalList, precision, dataRow, taskId, validCoverDataList,
                    errDataList, coverLogDataList, importData, taxCalEnable, prorationChangeData,
                    prorationPersonDataList);
        } catch (Exception exception) {
            // A failure while building the objects stops the whole batch. One error entry holds
            // the exception serialized by fastjson, and the progress is updated with 0 and the
            // batch's row count.
            logger.error("assembleResultCoverDataObjs_error", exception);
            errDataList.add(assembleErrMap(0, true, "", JSON.toJSONString(exception)));
            // 更新导入进度
            CalResultCoverHelper.updateImportProgress(traceId, taskId, 0, dataRow.size(),
                    "prorationcoverimport_%s");
            return;
        }

        logger.info("CalResultCoverImportTask_assembleResultCoverDataObjs_finish,cost:{} ms",
                (System.currentTimeMillis() - st));
        // When there is nothing valid to save, only the progress is updated, using the error
        // count, and no transaction is opened.
        if (importData.size() == 0 || validCoverDataList.size() == 0) {
            CalResultCoverHelper.updateImportProgress(traceId, taskId, 0, errDataList.size(),
                    "prorationcoverimport_%s");
            return;
        }

        // requiresNew runs the delete, insert and log save in their own transaction. An exception
        // marks it for rollback, so the delete is undone together with the rest, and close in
        // finally ends the transaction in both cases. On an exception one error entry is added
        // and the progress is updated with 0 and the batch's row count.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 删除已覆盖的薪酬项目分段明细值
            List<String> idStrList = prorationChangeData.keySet().stream().collect(Collectors.toList());
            // The delete must run before saveImportData, because otherwise the old record with the
            // same key would stay beside the new one.
            clearPersonCoverData(idStrList, taskId);
            saveImportData(validCoverDataList, "1");
            st = System.currentTimeMillis();
            logger.info("saveCoverLog_begin,coverLogDataList.size:{}", coverLogDataList.size());
            // 保存日志
            saveResultCoverOpLogData(coverLogDataList);
            logger.info("saveCoverLog_finish,cost:{} ms", (System.currentTimeMillis() - st));
        } catch (Exception exception) {
            txHandle.markRollback();
            logger.error("importResultCoverData_error", exception);
            errDataList.add(assembleErrMap(0, true, "", JSON.toJSONString(exception)));
            CalResultCoverHelper.updateImportProgress(traceId, taskId, 0, dataRow.size(),
                    "prorationcoverimport_%s");
            return;
        } finally {
            txHandle.close();
        }
        // 更新导入进度
        CalResultCoverHelper.updateImportProgress(traceId, taskId, validCoverDataList.size(), errDataList.size(),
                "prorationcoverimport_%s");
    }

    /**
     * Returns one flat list built from the per-block map of assemblePersonIdByCalblock. The two
     * groups never share a person, since group "1" only takes fully calculated persons with no
     * block-"0" item, so no id appears twice.
     */
    @Override
    public List<Long> getNeedRecalPersonIdList(Long taskId, String pageId) {
        List<String> waitDeleteIdList = CalResultCoverHelper.getWaitDeleteData(pageId, taskId);
        List<Map<String, String>> prorationPersonDataList =
                CalResultCoverHelper.getCacheProrationCoverDataList(taskId, pageId, false);
        Map<String, Object> prorationChangeData = CalResultCoverHelper.getProrationChangeData(pageId, taskId);
        Map<String, List<Long>> personIdListCalblockMap =
                assemblePersonIdByCalblock(waitDeleteIdList, prorationPersonDataList, prorationChangeData);
        List<Long> allIdList = new ArrayList<>(10);
        personIdListCalblockMap.values().forEach(allIdList::addAll);
        return allIdList;
    }

    /**
     * 分段覆盖数据不做重复校验
     *
     * @param itemMap
     * @return 始终为true
     */
    @Override
    public boolean checkItemDuplicate(Map<Integer, String> itemMap) {
        return true;
    }

    /**
     * 接口保存人员分段覆盖值
     *
     * @param request
     * @return
     */
    @Override
    public Map<String, Object> savePersonCoverDataForApi(SaveResultCoverRequest request) {
        // 返回结果
        Map<String, Object> resultMap = initResultMap();

        // 错误信息
        Map<Long, Object> errMap = new HashMap<>(16);

        // normalCheckForApi gets resultMap and errMap so it can write the failure message straight
        // into the response.
        boolean normalCheck = normalCheckForApi(resultMap, request, errMap);
        if (!normalCheck) {
            // 返回的信息中已包含错误消息
            return resultMap;
        }

        Long calTaskId = request.getCalTaskId();
        // prorationData maps each person id to a list of item entries. Each entry is a map with
        // the keys unionId, itemId, startDate, endDate and itemValue, plus an optional memo, as
        // read by checkEmptyForApi and the assemble methods.
        Map<Long, List<Map<String, String>>> prorationData = request.getProrationData();

        // 获取薪酬项目
        CalResultCoverService service = new CalResultCoverService();
        // Rule-version items come keyed by string. They are re-keyed by numeric item id so that
        // API entries, which carry an itemId, can be looked up directly.
        Map<String, Map<String, String>> salaryItemMapTemp = service.getTaskRuleSalaryItemInfo(calTaskId);
        // 以薪酬项目id为key
        Map<Long, Map<String, String>> salaryItemMap = convertSalaryItemMap(salaryItemMapTemp);

        // 判断分段事件中未维护的薪酬项目
        List<Long> personIdList = new ArrayList<>(prorationData.keySet());
        // When none of the requested persons has any proration event, the whole request is
        // rejected here with success false, before any per-item check.
        List<String> personProrationItemList = assembleItemProrationData(calTaskId, personIdList, new HashMap<>(0));
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            // 该薪酬项目不在分段事件中，请检查后重新填写
            resultMap.put("message",
                    ResManager.loadKDString("该薪酬项目不在分段事件中，请检查后重新填写。", "ResultCoverProrationService_7",
                            systemType, new Object[0]));
            resultMap.put("success",false);
            return resultMap;
        }

        // 有效的覆盖数据
        List<DynamicObject> validCoverDataList = new ArrayList<>(10);

        // 需要记录的日志数据
        List<DynamicObject> coverLogDataList = new ArrayList<>(10);

        // 覆盖的薪酬项目范围
        Map<Long, List<Long>> coverPersonItemMap = new HashMap<>(16);

        Map<String, Object> prorationChangeData = new HashMap<>(16);

        List<Long> caledPersonIdList = new ArrayList<>(10);

        // 生成覆盖对象、覆盖日志对象
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(calTaskId);
        // precision is the task currency's number of decimals. checkPrecisionForApi uses it for
        // amount items, and it also rounds the old and new values written to the log.
        int precision = Integer.parseInt(taskMap.get("precision") + "");

        assembleResultCoverObjsForApi(prorationChangeData, precision, request, salaryItemMap, validCoverDataList,
                coverLogDataList, coverPersonItemMap, caledPersonIdList, errMap);

        // When no person has a valid entry left, the request fails as a whole through
        // handleErrorResult(true) and nothing is written.
        if (coverPersonItemMap.size() == 0 || validCoverDataList.size() == 0) {
            return handleErrorResult(resultMap, true, errMap);
        }

        // When some entries failed and others passed, the errors are written into resultMap
        // through handleErrorResult(false), and the passing entries are still saved below.
        if (errMap.size() > 0) {
            handleErrorResult(resultMap, false, errMap);
        }

        // The delete of matching stored records, the insert and the log save share one new
        // transaction, and an exception rolls all three back. On an exception every person is
        // reported as failed with its message, and the calculation step below is skipped.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 删除已覆盖的薪酬项目分段明细值
            List<String> idStrList = prorationChangeData.keySet().stream().collect(Collectors.toList());
            clearPersonCoverData(idStrList, calTaskId);

            saveImportData(validCoverDataList, "1");

            // 保存日志
            logger.info("saveCoverLog_begin,coverLogDataList.size:{}", coverLogDataList.size());
            saveResultCoverOpLogData(coverLogDataList);
            logger.info("saveCoverLog_finish");
        } catch (Exception exception) {
            txHandle.markRollback();
            logger.error("importResultCoverData_error", exception);
            coverPersonItemMap.keySet().forEach(personId -> errMap.put(personId, exception.getMessage()));
            return handleErrorResult(resultMap, true, errMap);
        } finally {
            txHandle.close();
        }
        // calType "unCal" sends the collected persons back to uncalculated; any other value is
        // passed on to doReCal. Only persons whose status was in caledStatusList are collected, so
        // uncalculated persons are neither sent back nor recalculated.
        String calType = request.getCalType();
        if (SWCStringUtils.equals("unCal", calType)) {
            CalResultCoverHelper.doCalBack(calTaskId, caledPersonIdList);
        } else {
            CalResultCoverHelper.doReCal(calType,calTaskId, caledPersonIdList);
        }
        return resultMap;
    }

    /**
     * Walks the API request one person at a time. Persons whose status check fails are skipped,
     * and each item entry that fails checkItemForApi is removed with its message recorded. A cover
     * record and a log record are then built for every remaining entry. All output goes into the
     * caller's collections: idstr to value in prorationChangeData, distinct item ids per person in
     * coverPersonItemMap, and already calculated persons in caledPersonIdList.
     */
    public void assembleResultCoverObjsForApi(Map<String, Object> prorationChangeData, int precision,
                                              SaveResultCoverRequest request, Map<Long, Map<String, String>> salaryItemMap,
                                              List<DynamicObject> validCoverDataList, List<DynamicObject> coverLogDataList,
                                              Map<Long, List<Long>> coverPersonItemMap, List<Long> caledPersonIdList, Map<Long, Object> errMap) {
        Map<Long, List<Map<String, String>>> prorationData = request.getProrationData();
        Long calTaskId = request.getCalTaskId();
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
        List<Long> personIdList = new ArrayList<>(prorationData.keySet());

        List<Long> resultIdList = new ArrayList<>(10);
        // taskPersonMap is keyed by person id, and each value gives the id, salaryfileid and
        // calstatus read below. resultIdList is passed in empty.
        Map<Long, Map<String, String>> taskPersonMap = CalResultCoverHelper.getPersonInfo(personIdList, resultIdList);

        // 获取个税申报状态
        Map<Long, String> declareStatusMap = CalResultCoverHelper.getCalPersonTaxDeclareStatus(calTaskId, personIdList);
        // 获取当前的覆盖值
        Map<String, Object> oldCoverDataMap = CalResultCoverHelper.getOldProrationCoverDataMap(personIdList);

        // 获取存在汇总覆盖值的项目
        Map<Long, Set<Long>> existPersonItemMap =
                CalResultCoverHelper.assembleExistPersonItemMap(new ArrayList<>(personIdList), new ArrayList<>(0), "2");

        // 分段事件中的薪酬项目
        List<String> personProrationItemList = assembleItemProrationData(calTaskId, personIdList, new HashMap<>(0));
        // The item id is the second field of each person#item#start#end key; for example, a key
        // for person 101 and item 55 adds 55. Duplicates stay in the list, since it is only used
        // for membership tests.
        List<Long> prorationItemIdList = Lists.newArrayListWithCapacity(personProrationItemList.size());
        personProrationItemList.stream().forEach(single -> {
            String[] split = single.split("#");
            prorationItemIdList.add(Long.parseLong(split[1]));
        });

        // 覆盖数据对象头
        SWCDataServiceHelper prorationHelper = new SWCDataServiceHelper("hsas_proratecoverdata");
        // 覆盖日志对象头
        SWCDataServiceHelper coverLogHelper = new SWCDataServiceHelper("hsas_resultcoveroplog");

        for (Map.Entry<Long, List<Map<String, String>>> prorationEntry : prorationData.entrySet()) {
            Long personId = prorationEntry.getKey();
            List<Map<String, String>> itemDataList = prorationEntry.getValue();

            // personMap is used without a null check, so every person key in the request must be
            // found by getPersonInfo.
            Map<String, String> personMap = taskPersonMap.get(personId);
            String calStatus = personMap.get("calstatus");

            // 判断人员状态
            boolean statusCheck =
                    checkPersonStatusForApi(declareStatusMap.get(personId), personId, taxCalEnable, calStatus, errMap);
            if (!statusCheck) {
                continue;
            }
            // 错误信息
            Map<Long, String> itemErrMap = new HashMap<>(16);
            // 存在汇总覆盖值的项目
            Set<Long> existItemSet = existPersonItemMap.get(personId);
            // iterator.remove drops failing entries from the request's own list, so the request
            // object is changed in place and only passing entries reach the builders below.
            Iterator<Map<String, String>> iterator = itemDataList.iterator();
            while (iterator.hasNext()) {
                Map<String, String> itemData = iterator.next();
                // 按每个薪酬项目检查
                boolean itemCheck = checkItemForApi(precision, personId, itemData, itemErrMap,
                        salaryItemMap, existItemSet, personProrationItemList, prorationItemIdList);
                if (!itemCheck) {
                    iterator.remove();
                }
            }
            // 记录错误信息
            if (itemErrMap.size() > 0) {
                errMap.put(personId, itemErrMap);
            }
            // A person whose entries all failed gets no records and is not added to
            // caledPersonIdList.
            if (SWCListUtils.isEmpty(itemDataList)) {
                continue;
            }

            for (Map<String, String> itemData : itemDataList) {
                // 生成覆盖数据对象
                assembleProrationCoverDataObjsForApi(prorationHelper, prorationChangeData, validCoverDataList,
                        coverPersonItemMap, calTaskId, personMap, itemData);
                // 生成覆盖日志对象
                assembleProrationCoverLogObjsForApi(coverLogHelper, precision, itemData, oldCoverDataMap,
                        coverLogDataList, personMap, calTaskId);
            }

            // Only persons whose status is in caledStatusList are collected for the send-back or
            // recalculation after the save.
            if (caledStatusList.contains(calStatus)) {
                caledPersonIdList.add(personId);
            }

        }
    }

    /**
     * 校验导入行并生成覆盖数据对象、覆盖日志对象
     *
     * @param dataIndex               当前处理的行序号
     * @param needReCalList
     * @param precision
     * @param dataRow                 导入的数据行
     * @param taskId
     * @param validCoverDataList
     * @param errDataList
     * @param coverLogDataList
     * @param importData
     * @param taxCalEnable
     * @param prorationChangeData
     * @param prorationPersonDataList
     */
    public void assembleResultCoverDataObjs(int dataIndex, List<Long> needReCalList, int precision,
                                            List<Map<Integer, String>> dataRow, Long taskId, List<DynamicObject> validCoverDataList,
                                            List<Map<String, String>> errDataList, List<DynamicObject> coverLogDataList,
                                            Map<Long, List<Long>> importData, Boolean taxCalEnable, Map<String, Object> prorationChangeData,
                                            List<Map<String, String>> prorationPersonDataList) {
        // personIdList starts empty and is handed to getTaskPersonMap along with the file numbers.
        // The tax-status, old-value, summary-cover and proration lookups below all read this list
        // afterwards.
        List<Long> personIdList = new ArrayList<>(10);
        // 档案编号
        Set<String> fileNumberSet = new HashSet<>(16);
        // The set removes duplicate file numbers, so each one is queried once even though a person
        // may have many rows, one per item segment.
        for (Map<Integer, String> row : dataRow) {
            String fileNumber = row.get(0);
            fileNumberSet.add(fileNumber);
        }
        long st = System.currentTimeMillis();
        Map<String, Map<String, String>> taskPersonMap =
                CalResultCoverHelper.getTaskPersonMap(taskId, personIdList, new ArrayList<>(fileNumberSet),
                        new ArrayList<>(0));
        logger.info("ResultCoverProrationService.getTaskPersonMap_cost:{} ms", System.currentTimeMillis() - st);
        // An empty person map is reported as a missing data permission: every row gets an error
        // naming its file number, and no further checks run.
        if (taskPersonMap.size() == 0) {
            for (Map<Integer, String> row : dataRow) {
                String fileNumber = row.get(0);
                errDataList.add(assembleErrMap(dataIndex, false, fileNumber,
                        MessageFormat.format(ResManager.loadKDString("无档案编号：“{0}”的数据权限，请联系管理员申请权限。",
                                "ResultCoverProrationService_22", systemType, new Object[0]), fileNumber)));
            }
            return;
        }
        st = System.currentTimeMillis();
        // 获取个税申报状态
        Map<Long, String> declareStatusMap = CalResultCoverHelper.getCalPersonTaxDeclareStatus(taskId, personIdList);
        // 获取当前的覆盖值
        Map<String, Object> oldCoverDataMap = CalResultCoverHelper.getOldProrationCoverDataMap(personIdList);
        logger.info("ResultCoverProrationService.getOldCoverDataMap_cost:{} ms", System.currentTimeMillis() - st);

        st = System.currentTimeMillis();
        // 获取存在汇总覆盖值的项目
        Map<Long, Set<Long>> existPersonItemMap =
                CalResultCoverHelper.assembleExistPersonItemMap(new ArrayList<>(personIdList), new ArrayList<>(0), "2");
        logger.info("ResultCoverProrationService.assembleExistPersonItemMap_cost:{} ms",
                System.currentTimeMillis() - st);

        st = System.currentTimeMillis();
        // 分段事件中的薪酬项目
        Map<String, Long> salaryItemMap = new HashMap<>(16);
        // Besides returning the person#item#start#end keys, this call fills salaryItemMap with
        // item name to item id for every item that appears in any proration event. Item names in
        // the rows are resolved through that map, so a name that is in no event resolves to null.
        List<String> personProrationItemList = assembleItemProrationData(taskId, personIdList, salaryItemMap);
        CalResultCoverService service = new CalResultCoverService();
        Map<String, Map<String, String>> itemDataMap = service.getTaskRuleSalaryItemInfo(taskId);
        // Rule-version items are re-keyed by their numeric itemid. Collectors.toMap throws
        // IllegalStateException if two entries share an itemid, and the caller's catch turns that
        // into a batch error.
        Map<Long, Map<String, String>> salaryItemDataMap =
                itemDataMap.values().stream().collect(Collectors.toMap(key -> Long.parseLong(key.get("itemid")), Function.identity()));
        logger.info("ResultCoverProrationService.assembleItemProrationData_cost:{} ms",
                System.currentTimeMillis() - st);

        st = System.currentTimeMillis();
        // When none of the persons has a proration event, one general error is added and no row is
        // checked.
        if (SWCListUtils.isEmpty(personProrationItemList)) {
            // 该薪酬项目不在分段事件中，请检查后重新填写
            errDataList.add(assembleErrMap(dataIndex, true, "",
                    ResManager.loadKDString("该薪酬项目不在分段事件中，请检查后重新填写。", "ResultCoverProrationService_7",
                            systemType, new Object[0])));
            return;
        }
        // 页面数据行
        for (Map<Integer, String> row : dataRow) {
            // 档案编号
            String fileNumber = row.get(0);
            String name = row.get(1);
            String empNumber = row.get(2);
            // dataIndex counts rows across the batch, so each error points at its own sheet row.
            // It is increased on both the failure branch and the success branch.
            boolean check =
                    checkPerson(declareStatusMap, needReCalList, dataIndex, fileNumber, name, empNumber, taskPersonMap,
                            errDataList, taxCalEnable);
            if (!check) {
                dataIndex++;
                continue;
            }
            // 校验并处理每行的值
            dataRowCheckAndAssembleData(importData, coverLogDataList, validCoverDataList, precision, taskId,
                    salaryItemMap, existPersonItemMap, oldCoverDataMap, dataIndex, row, errDataList,
                    taskPersonMap.get(fileNumber), needReCalList, personProrationItemList, prorationChangeData,
                    prorationPersonDataList, salaryItemDataMap);
            dataIndex++;
        }

        logger.info("checkAndAssembleData_cost:{} ms", System.currentTimeMillis() - st);
    }

    /**
     * 查询薪酬项目信息，以薪酬项目id为key
     *
     * @param itemIdSet
     * @return
     */
    private Map<Long, Map<String, String>> assembleSalaryItemDataMap(Set<Long> itemIdSet) {
        Map<Long, Map<String, String>> salaryItemMap = new HashMap<>(itemIdSet.size());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "id,calblock,datatype.storagetype,dataprecision.scale,datalength,dataround.id";
        QFilter filter = new QFilter("id", "in", itemIdSet);
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection(fields, new QFilter[]{filter});
        if (dynamicObjects == null || dynamicObjects.size() == 0) {
            return salaryItemMap;
        }
        for (DynamicObject obj : dynamicObjects) {
            Map<String, String> itemMap =
                    salaryItemMap.computeIfAbsent(obj.getLong("id"), single -> new HashMap<>(16));
            itemMap.put("itemid", obj.getLong("id") + "");
            itemMap.put("calblock", obj.getString("calblock"));
            itemMap.put("datatype", obj.getString("datatype.storagetype"));
            itemMap.put("scale", obj.getString("dataprecision.scale"));
            itemMap.put("datalength", obj.getString("datalength"));
            itemMap.put("dataround", obj.getString("dataround.id"));
        }
        return salaryItemMap;
    }

    /**
     * 检查导入数据每行的值，通过后组装覆盖数据和覆盖日志
     * 1、薪酬项目在计算规则版本中存在且允许结果覆盖；
     * 2、薪酬项目及分段开始、结束日期与分段事件匹配；
     * 3、薪酬项目不存在汇总值的覆盖数据；
     * 4、覆盖值为数字，且符合薪酬项目的精度；
     * 5、备注长度不超过255。
     */
    private void dataRowCheckAndAssembleData(Map<Long, List<Long>> importData, List<DynamicObject> coverLogDataList,
                                             List<DynamicObject> validCoverDataList, int precision, Long taskId, Map<String, Long> salaryItemMap,
                                             Map<Long, Set<Long>> existPersonItemMap, Map<String, Object> oldCoverDataMap, int dataIndex,
                                             Map<Integer, String> row, List<Map<String, String>> errDataList, Map<String, String> personMap,
                                             List<Long> needReCalList, List<String> personProrationItemList, Map<String, Object> prorationChangeData,
                                             List<Map<String, String>> prorationPersonDataList, Map<Long, Map<String, String>> salaryItemDataMap) {
        // Each check and build step is timed separately, so slow rows can be seen in the log.
        long st = System.currentTimeMillis();
        boolean dataCheck = checkData(precision, salaryItemMap, existPersonItemMap, dataIndex, row, errDataList,
                personMap, needReCalList, personProrationItemList, salaryItemDataMap);
        logger.info("ResultCoverProrationService.checkData.cost:{} ms", System.currentTimeMillis() - st);
        st = System.currentTimeMillis();
        if (!dataCheck) {
            return;
        }
        // The cover record is built before the log record. Both read the same row columns 3 to 7
        // and turn the item name into an id through salaryItemMap.
        assembleProrationCoverDataObjs(importData, taskId, validCoverDataList, row, salaryItemMap, personMap,
                prorationChangeData, prorationPersonDataList, salaryItemDataMap);

        assembleProrationCoverLogObjs(precision, row, oldCoverDataMap, coverLogDataList, personMap, taskId,
                salaryItemMap);
        logger.info("ResultCoverProrationService.assembleData.cost:{} ms", System.currentTimeMillis() - st);
    }

    /**
     * 组装接口覆盖数据的日志对象
     */
    private void assembleProrationCoverLogObjsForApi(SWCDataServiceHelper helper, int precision,
                                                     Map<String, String> itemData, Map<String, Object> oldCoverDataMap, List<DynamicObject> coverLogDataList,
                                                     Map<String, String> personMap, Long calTaskId) {
        // Request dates are parsed with the default pattern and formatted again as yyyy-MM-dd, so
        // the idstr matches the keys of oldCoverDataMap. If a date fails to parse, the error is
        // logged and no log record is added for that entry.
        try {
            String startDate =
                    SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(itemData.get("startDate")), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(itemData.get("endDate")), "yyyy-MM-dd");

            String newValue = itemData.get("itemValue");
            String memo = itemData.get("memo");

            Long itemId = Long.valueOf(itemData.get("itemId"));
            String personId = personMap.get("id");
            String salaryfileId = personMap.get("salaryfileid");
            StringBuilder idStrSb = new StringBuilder();
            String idStr = idStrSb.append(personId).append('#').append(itemId)
                    .append('#').append(startDate)
                    .append('#').append(endDate).toString();
            // A missing key gives a null old value, which the log stores with bisnull true. The
            // call below passes log type "3" for API entries, while the import path passes "2" and
            // the page save path passes "1".
            Object oldValue = oldCoverDataMap.get(idStr);
            // 组装覆盖日志
            DynamicObject coverLogObj = assembleSingleCoverLogObj(helper, memo, precision, calTaskId,
                    Long.parseLong(personId), Long.parseLong(salaryfileId), itemId, oldValue, newValue, false,
                    SWCDateTimeUtils.parseDate(startDate, "yyyy-MM-dd"),
                    SWCDateTimeUtils.parseDate(endDate, "yyyy-MM-dd"), "3");
            coverLogDataList.add(coverLogObj);
        } catch (ParseException exception) {
            logger.error("date parse error", exception);
        }
    }

    /**
     * Import version of the log builder. The item id comes from the item-name map, the dates from
     * columns 4 and 5, and the value and memo from columns 6 and 7. A new hsas_resultcoveroplog
     * helper is made for every row. Parse failures are only logged, and no record is added.
     */
    private void assembleProrationCoverLogObjs(int precision, Map<Integer, String> row,
                                               Map<String, Object> oldCoverDataMap, List<DynamicObject> coverLogDataList, Map<String, String> personMap,
                                               Long taskId, Map<String, Long> salaryItemMap) {
        try {
            String itemName = row.get(3);
            String startDate =
                    SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(row.get(4)), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(row.get(5)), "yyyy-MM-dd");

            String newValue = row.get(6);
            String memo = row.get(7);

            Long itemId = salaryItemMap.get(itemName);
            String personId = personMap.get("id");
            String salaryfileId = personMap.get("salaryfileid");
            StringBuilder idStrSb = new StringBuilder();
            String idStr = idStrSb.append(personId).append('#').append(itemId)
                    .append('#').append(startDate)
                    .append('#').append(endDate).toString();
            Object oldValue = oldCoverDataMap.get(idStr);
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_resultcoveroplog");
            // 组装覆盖日志
            DynamicObject coverLogObj = assembleSingleCoverLogObj(helper, memo, precision, taskId,
                    Long.parseLong(personId), Long.parseLong(salaryfileId), itemId, oldValue, newValue, false,
                    SWCDateTimeUtils.parseDate(startDate, "yyyy-MM-dd"),
                    SWCDateTimeUtils.parseDate(endDate, "yyyy-MM-dd"), "2");
            coverLogDataList.add(coverLogObj);
        } catch (ParseException exception) {
            logger.error("date parse error", exception);
        }
    }

    /**
     * 组装接口的分段覆盖数据
     *
     * @param helper              覆盖数据助手
     * @param prorationChangeData 修改的覆盖数据
     * @param importList
     * @param coverPersonItemMap
     * @param taskId
     * @param personMap           人员信息
     * @param itemMap
     */
    private void assembleProrationCoverDataObjsForApi(SWCDataServiceHelper helper,
                                                      Map<String, Object> prorationChangeData, List<DynamicObject> importList,
                                                      Map<Long, List<Long>> coverPersonItemMap, Long taskId, Map<String, String> personMap,
                                                      Map<String, String> itemMap) {
        // The dates are parsed with the default pattern, as in checkItemProrationForApi, and kept
        // as days. A parse error is only logged and leaves the date null, and the record is still
        // built and added.
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = SWCDateTimeUtils.formatDateToDate(SWCDateTimeUtils.parseDate(itemMap.get("startDate")), "yyyy-MM-dd");
            endDate = SWCDateTimeUtils.formatDateToDate(SWCDateTimeUtils.parseDate(itemMap.get("endDate")), "yyyy-MM-dd");
        } catch (ParseException exception) {
            logger.error("data parse error", exception);
        }
        String coverValue = itemMap.get("itemValue");
        Long itemId = Long.valueOf(itemMap.get("itemId"));
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject object = helper.generateEmptyDynamicObject();
        Long personId = Long.valueOf(personMap.get("id"));
        object.set("calperson", personId);
        object.set("salaryfile", Long.valueOf(personMap.get("salaryfileid")));
        object.set("salaryitem", itemId);
        // datasource is set to "2" for API entries, the same as for imports. Page saves pass
        // saveType instead; see assembleSaveData.
        object.set("datasource", "2");
        object.set("covervalue", coverValue);
        object.set("startdate", startDate);
        object.set("enddate", endDate);
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        object.set("caltaskid", taskId);
        importList.add(object);
        // coverPersonItemMap keeps each item id only once per person, unlike the import builder,
        // which appends duplicates. The caller only checks whether this map is empty.
        List<Long> itemIdList = coverPersonItemMap.computeIfAbsent(personId, single -> new ArrayList<>(10));
        if (!itemIdList.contains(itemId)) {
            itemIdList.add(itemId);
        }
        StringBuilder idStrSb = new StringBuilder();
        String idStr = idStrSb.append(personId).append('#').append(itemId)
                .append('#')
                .append(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"))
                .append('#')
                .append(SWCDateTimeUtils.format(endDate, "yyyy-MM-dd")).toString();
        // When the request repeats the same person, item and dates, the later value replaces the
        // earlier one in prorationChangeData, while both records stay in importList.
        prorationChangeData.put(idStr, coverValue);
    }

    /**
     * 组装导入的分段覆盖数据
     *
     * @param importData              人员覆盖的薪酬项目
     * @param taskId
     * @param importList              覆盖数据对象
     * @param row                     当前行
     * @param salaryItemMap           薪酬项目名称与id
     * @param personMap               当前人员信息
     * @param prorationChangeData
     * @param prorationPersonDataList
     * @param salaryItemDataMap
     */
    private void assembleProrationCoverDataObjs(Map<Long, List<Long>> importData, Long taskId,
                                                List<DynamicObject> importList, Map<Integer, String> row, Map<String, Long> salaryItemMap,
                                                Map<String, String> personMap, Map<String, Object> prorationChangeData,
                                                List<Map<String, String>> prorationPersonDataList, Map<Long, Map<String, String>> salaryItemDataMap) {
        // Import version of the cover-record builder: one record per accepted row, using the item
        // id resolved from the name in column 3. It also appends a summary map with personid,
        // idstr, itemid, calblock and calstatus to prorationPersonDataList. That is the same shape
        // of map that assemblePersonIdByCalblock reads from the page cache.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        String itemName = row.get(3);
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = SWCDateTimeUtils.formatDateToDate(SWCDateTimeUtils.parseDate(row.get(4)), "yyyy-MM-dd");
            endDate = SWCDateTimeUtils.formatDateToDate(SWCDateTimeUtils.parseDate(row.get(5)), "yyyy-MM-dd");
        } catch (ParseException exception) {
            logger.error("data parse error", exception);
        }
        String coverValue = row.get(6);
        Long itemId = salaryItemMap.get(itemName);
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject object = helper.generateEmptyDynamicObject();
        Long personId = Long.valueOf(personMap.get("id"));
        object.set("calperson", personId);
        object.set("salaryfile", Long.valueOf(personMap.get("salaryfileid")));
        object.set("salaryitem", itemId);
        object.set("datasource", "2");
        object.set("covervalue", coverValue);
        object.set("startdate", startDate);
        object.set("enddate", endDate);
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        object.set("caltaskid", taskId);
        importList.add(object);
        // importData lists item ids per person in row order, so an item covered for two segments
        // appears twice. The caller only checks whether the map is empty.
        List<Long> itemIdList = importData.computeIfAbsent(personId, single -> new ArrayList<>(10));
        // 哪个人，哪个项目
        itemIdList.add(itemId);

        StringBuilder idStrSb = new StringBuilder();
        String idStr = idStrSb.append(personId).append('#').append(itemId)
                .append('#')
                .append(SWCDateTimeUtils.format(startDate, "yyyy-MM-dd"))
                .append('#')
                .append(SWCDateTimeUtils.format(endDate, "yyyy-MM-dd")).toString();
        prorationChangeData.put(idStr, coverValue);
        Map<String, String> map = new HashMap<>(16);
        // checkAllowCover has already rejected rows whose item is missing from salaryItemDataMap,
        // so itemMap is not null here.
        Map<String, String> itemMap = salaryItemDataMap.get(itemId);
        map.put("personid", personId + "");
        map.put("idstr", idStr);
        map.put("itemid", itemId + "");
        map.put("calblock", itemMap.get("calblock"));
        map.put("calstatus", personMap.get("calstatus"));
        prorationPersonDataList.add(map);
    }

    /**
     * 接口每个薪酬项目数据的校验
     *
     * @return 是否通过
     */
    private boolean checkItemForApi(int precision, Long personId, Map<String, String> itemData,
                                    Map<Long, String> itemErrMap, Map<Long, Map<String, String>> salaryItemMap,
                                    Set<Long> existItemSet, List<String> personProrationItemList, List<Long> prorationItemIdList) {
        // The checks run in a fixed order and stop at the first failure: required fields, item in
        // the rule version, cover allowed, proration match, no summary cover, numeric value,
        // precision. Messages go into itemErrMap keyed by item id. The one exception is the
        // empty-field message, which is keyed by the person id because the item id itself may be
        // missing.
        boolean emptyCheck = checkEmptyForApi(itemData);
        String itemIdStr = itemData.get("itemId");
        if (!emptyCheck) {
            itemErrMap.put(personId, ResManager.loadKDString("必填参数为空。", "ResultCoverProrationService_26",
                    systemType, new Object[0]));
            return false;
        }
        // 覆盖的薪酬项目，是否在任务规则版本中
        Long itemId = Long.valueOf(itemIdStr);
        Map<String, String> itemMap = salaryItemMap.get(itemId);
        if (itemMap == null) {
            itemErrMap.put(itemId,
                    ResManager.loadKDString("该核算任务对应的计算规则版本不存在薪酬项目“{0}”，请检查后重新填写。",
                            "ResultCoverProrationService_30", systemType, new Object[]{itemId}));
            return false;
        }
        String itemName = itemMap.get("itemname");
        String allowResultCover = itemMap.get("allowresultcover");
        // 是否允许结果覆盖
        if (!SWCStringUtils.equals("1", allowResultCover)) {
            itemErrMap.put(itemId, ResManager.loadKDString("薪酬项目“{0}”不允许结果覆盖，请检查后重新填写。",
                    "ResultCoverSumService_25", systemType, new Object[]{itemName}));
            return false;
        }
        // 薪酬项目及分段日期需与分段事件匹配
        boolean itemCheck = checkItemProrationForApi(personId,itemData, personProrationItemList,prorationItemIdList);
        if (!itemCheck) {
            itemErrMap.put(itemId, ResManager.loadKDString(
                    "薪酬项目“{0}”不在分段事件中，或分段开始结束日期与分段事件不匹配，请检查后重新填写。",
                    "ResultCoverProrationService_27", systemType, new Object[]{itemName}));
            return false;
        }

        // existItemSet is null for a person with no summary cover, and such a person passes this
        // check.
        if (existItemSet != null && existItemSet.contains(itemId)) {
            itemErrMap.put(itemId, ResManager.loadKDString(
                    "“{0}”存在汇总值的覆盖数据，不允许再覆盖分段明细值，请检查后重新填写。",
                    "ResultCoverProrationService_11", systemType,
                    new Object[]{itemName}));
            return false;
        }

        // 覆盖值仅允许数字
        String itemValue = itemData.get("itemValue");
        boolean isNumberCheck = FormulaUtils.isNumber(itemValue);
        if (!isNumberCheck) {
            itemErrMap.put(itemId, ResManager.loadKDString("薪酬项目“{0}”覆盖值只能填写数字，请检查后重新填写。",
                    "ResultCoverProrationService_28", systemType, new Object[]{itemName}));
            return false;
        }
        // checkPrecisionForApi returns an empty string when the value fits, and otherwise the
        // message text.
        String precisionCheck = checkPrecisionForApi(itemMap, itemValue, precision);
        if (SWCStringUtils.isNotEmpty(precisionCheck)) {
            itemErrMap.put(itemId, precisionCheck);
            return false;
        }
        String memo = itemData.get("memo");
        if (SWCStringUtils.isNotEmpty(memo) && memo.length() > 255) {
            itemErrMap.put(itemId,
                    ResManager.loadKDString("“备注”内容超过了255字符长度，请检查后重新填写。",
                            "ResultCoverSumService_19", systemType, new Object[0]));
            return false;
        }
        return true;
    }

    /***
     * 检查每一行的数据
     *
     * @return 是否通过
     */
    private boolean checkData(int precision, Map<String, Long> salaryItemMap,
                              Map<Long, Set<Long>> existPersonItemMap, int dataIndex, Map<Integer, String> row,
                              List<Map<String, String>> errDataList, Map<String, String> personMap, List<Long> needReCalList,
                              List<String> personProrationItemList, Map<Long, Map<String, String>> salaryItemDataMap) {
        // Each check that fails has already added its error and removed the person from
        // needReCalList, so this method only stops at the first failure. The order matters: the
        // number check must pass before checkPrecision parses the value with BigDecimal.
        boolean emptyCheck = checkEmpty(dataIndex, row, errDataList, personMap, needReCalList);
        if (!emptyCheck) {
            return false;
        }
        // 薪酬项目是否存在且允许结果覆盖
        boolean allowCheck =
                checkAllowCover(salaryItemMap, salaryItemDataMap, dataIndex, row, errDataList, personMap, needReCalList);
        if (!allowCheck) {
            return false;
        }
        // 薪酬项目及分段日期需与分段事件匹配
        boolean itemCheck = checkItemProration(salaryItemMap, dataIndex, row, errDataList, personMap, needReCalList,
                personProrationItemList);
        if (!itemCheck) {
            return false;
        }

        boolean existSumDataCheck =
                checkExistSumData(salaryItemMap, existPersonItemMap, row, errDataList, personMap, needReCalList, dataIndex);
        if (!existSumDataCheck) {
            return false;
        }
        // 覆盖值仅允许数字
        boolean isNumberCheck = checkIsNumber(row, errDataList, personMap, needReCalList, dataIndex);
        if (!isNumberCheck) {
            return false;
        }
        boolean precisionCheck =
                checkPrecision(salaryItemMap, salaryItemDataMap, precision, row, errDataList, personMap, needReCalList, dataIndex);
        if (!precisionCheck) {
            return false;
        }
        // 校验备注长度
        boolean memoLengthCheck = checkMemoLength(row, errDataList, personMap, needReCalList, dataIndex);
        if (!memoLengthCheck) {
            return false;
        }
        return true;
    }

    /**
     * 检查覆盖值精度
     * 数值类型按薪酬项目的小数位数和数据长度校验；
     * 金额类型按薪酬项目的精度校验，未设置则取任务的币种精度。
     *
     * @return 是否通过
     */
    private boolean checkPrecision(Map<String, Long> itemMap, Map<Long, Map<String, String>> salaryItemDataMap,
                                   int precision, Map<Integer, String> row, List<Map<String, String>> errDataList, Map<String, String> personMap,
                                   List<Long> needReCalList, int dataIndex) {
        String coverValue = row.get(6);
        // Trailing zeros are removed first, so '12.500' is checked as '12.5' with one decimal, and
        // any zero value becomes '0'. hasRadix is the position of the last '.', or -1 when there
        // is no decimal part.
        coverValue = numberRemoveZero(coverValue);
        String fileNumber = personMap.get("filenumber");
        // 根据不同的薪酬项目校验精度
        String itemName = row.get(3);
        Long itemId = itemMap.get(itemName);
        Map<String, String> salaryItemMap = salaryItemDataMap.get(itemId);
        String dataType = salaryItemMap.get("datatype");
        // scale, outscale and datalength must be numeric text. Integer.parseInt throws otherwise,
        // and the caller's catch then ends the whole batch.
        int scale = Integer.parseInt(salaryItemMap.get("scale"));
        int outScale = Integer.parseInt(salaryItemMap.get("outscale"));
        int datalength = Integer.parseInt(salaryItemMap.get("datalength"));
        int hasRadix = coverValue.lastIndexOf('.');
        StringBuilder errSb = new StringBuilder();
        if (SWCShowType.NUM.getCode().equals(dataType)) {
            // For number items, checkNum gets the item's scale and datalength. When it fails, a
            // closing hint is added to its message and the row is reported.
            boolean numCheck = checkNum("1", errSb, coverValue, "", scale, datalength, hasRadix);
            if (!numCheck) {
                errSb.append(ResManager.loadKDString("请检查并重新填写。", "CalResultCoverImportTask_17", systemType, new Object[0]));
                removeErrorPerson(personMap, needReCalList);
                errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errSb.toString()));
                return false;
            }
            return numCheck;
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            // 默认取薪酬项目的精度，未设置则取任务的币种精度
            int itemPrecision = (outScale > 0) ? outScale : precision;
            boolean amountCheck = checkAmount("1", errSb, itemPrecision, coverValue, "", hasRadix);
            if (!amountCheck) {
                errSb.append(ResManager.loadKDString("请检查并重新填写。", "CalResultCoverImportTask_17", systemType, new Object[0]));
                removeErrorPerson(personMap, needReCalList);
                errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errSb.toString()));
            }
            return amountCheck;
        } else {
            // 其他类型不校验精度
            return true;
        }
    }

    /**
     * Tests column 6 with FormulaUtils.isNumber. Passing this check is what lets numberRemoveZero
     * parse the value with BigDecimal in checkPrecision.
     */
    private boolean checkIsNumber(Map<Integer, String> row, List<Map<String, String>> errDataList, Map<String, String> personMap,
                                  List<Long> needReCalList, int dataIndex) {
        String coverValue = row.get(6);
        String fileNumber = personMap.get("filenumber");
        boolean check = FormulaUtils.isNumber(coverValue);
        if (!check) {
            removeErrorPerson(personMap, needReCalList);
            String errMsg = ResManager.loadKDString("覆盖值只能填写数字，请检查后重新填写。",
                    "ResultCoverProrationService_21", systemType, new Object[0]);
            errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errMsg));
            return false;
        } else {
            return true;
        }
    }

    /**
     * An empty memo passes. A non-empty memo may have at most 255 characters, counted as String
     * length.
     */
    private boolean checkMemoLength(Map<Integer, String> row, List<Map<String, String>> errDataList, Map<String, String> personMap,
                                    List<Long> needReCalList, int dataIndex) {
        String memo = row.get(7);
        String fileNumber = personMap.get("filenumber");
        boolean check = !SWCStringUtils.isNotEmpty(memo) || memo.length() <= 255;
        if (!check) {
            removeErrorPerson(personMap, needReCalList);
            String errMsg = ResManager.loadKDString("“备注”内容超过了255字符长度，请检查后重新填写。",
                    "ResultCoverProrationService_24", systemType, new Object[0]);
            errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errMsg));
            return false;
        } else {
            return true;
        }
    }

    /**
     * 检查接口覆盖值精度
     * 数值类型按薪酬项目的小数位数和数据长度校验；金额类型按任务的币种精度校验。
     *
     * @param itemMap    薪酬项目信息
     * @param coverValue 覆盖值
     * @param precision  任务的币种精度
     * @return 错误信息，无错误时为空
     */
    private String checkPrecisionForApi(Map<String, String> itemMap, String coverValue, int precision) {
        // Amounts here always use the task currency precision. The value is checked without
        // removing trailing zeros, and data types other than number and amount produce an empty
        // string.
        String dataType = itemMap.get("datatype");
        int scale = Integer.parseInt(itemMap.get("scale"));
        int datalength = Integer.parseInt(itemMap.get("datalength"));
        int hasRadix = coverValue.lastIndexOf('.');
        StringBuilder errSb = new StringBuilder();
        if (SWCShowType.NUM.getCode().equals(dataType)) {
            checkNum("1", errSb, coverValue, "", scale, datalength, hasRadix);
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            checkAmount("1", errSb, precision, coverValue, "", hasRadix);
        }
        if (errSb.length() > 0) {
            errSb.append(ResManager.loadKDString("请检查并重新填写。", "CalResultCoverImportTask_17", systemType, new Object[0]));
        }
        return errSb.toString();
    }

    /**
     * Zero is mapped straight to '0'. Other values lose trailing zeros and are printed without an
     * exponent; for example, '1.2300' becomes '1.23', and '100' stays '100' because toPlainString
     * prints 1E+2 as 100. Non-numeric text throws NumberFormatException, so checkIsNumber must run
     * first.
     */
    private String numberRemoveZero(String coverValue) {
        BigDecimal value = new BigDecimal(coverValue);
        String newValue;
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            newValue = "0";
        } else {
            newValue = value.stripTrailingZeros().toPlainString();
        }
        return newValue;
    }

    /***
     * 薪酬项目存在汇总值的覆盖数据时，不允许覆盖分段明细值
     *
     * @return 是否通过
     */
    private boolean checkExistSumData(Map<String, Long> salaryItemMap,
                                      Map<Long, Set<Long>> existPersonItemMap, Map<Integer, String> row,
                                      List<Map<String, String>> errDataList, Map<String, String> personMap, List<Long> needReCalList,
                                      int dataIndex) {
        // existPersonItemMap holds, for each person, the items that already have a summary-level
        // cover, and a segment cover for such an item is refused. The person id in personMap must
        // be numeric text.
        String personId = personMap.get("id");
        // 档案编号
        String fileNumber = personMap.get("filenumber");
        String itemName = row.get(3);
        Long itemId = salaryItemMap.get(itemName);
        Set<Long> existSumDataPersonSet = existPersonItemMap.get(Long.parseLong((personId)));
        if (existSumDataPersonSet != null && existSumDataPersonSet.contains(itemId)) {
            removeErrorPerson(personMap, needReCalList);
            String errMsg = MessageFormat.format(ResManager.loadKDString("“{0}”存在汇总值的覆盖数据，不允许再覆盖分段明细值，请检查后重新填写。",
                    "ResultCoverProrationService_11", systemType,
                    new Object[0]), itemName);
            errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errMsg));
            return false;
        }
        return true;
    }

    /**
     * 未维护或不允许覆盖的薪酬项目
     *
     * @return 是否通过
     */
    private boolean checkAllowCover(Map<String, Long> salaryItemMap, Map<Long, Map<String, String>> salaryItemDataMap,
                                    int dataIndex, Map<Integer, String> row, List<Map<String, String>> errDataList, Map<String, String> personMap,
                                    List<Long> needReCalList) {
        // An unknown item name and an item that does not allow cover get the same message.
        // salaryItemMap only holds names of items found in proration events, so a rule item that
        // is in no event is also reported here.
        String itemName = row.get(3);
        // 档案编号
        String fileNumber = personMap.get("filenumber");
        Long itemId = salaryItemMap.get(itemName);
        if (itemId == null || salaryItemDataMap.get(itemId) == null) {
            removeErrorPerson(personMap, needReCalList);
            String errMsg = MessageFormat.format(ResManager.loadKDString("该核算任务对应的计算规则版本不存在“{0}”或该薪酬项目不允许结果覆盖，请检查后重新填写。",
                    "ResultCoverProrationService_10", systemType,
                    new Object[0]), itemName);
            errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errMsg));
            return false;
        }
        Map<String, String> itemMap = salaryItemDataMap.get(itemId);
        String allowResultCover = itemMap.get("allowresultcover");
        if (!SWCStringUtils.equals("1", allowResultCover)) {
            removeErrorPerson(personMap, needReCalList);
            String errMsg = MessageFormat.format(ResManager.loadKDString("该核算任务对应的计算规则版本不存在“{0}”或该薪酬项目不允许结果覆盖，请检查后重新填写。",
                    "ResultCoverProrationService_10", systemType,
                    new Object[0]), itemName);
            errDataList.add(assembleErrMap(dataIndex, false, fileNumber, errMsg));
            return false;
        }
        return true;
    }

    /**
     * 校验人员+项目+日期
     *
     * @return 是否与分段事件匹配
     */
    private boolean checkItemProrationForApi(Long personId, Map<String, String> itemData, List<String> personProrationItemList, List<Long> prorationItemIdList) {
        // First a quick test that the item appears in some event, then a test of the exact key
        // with dates formatted as yyyy-MM-dd. If a date fails to parse, the builder stays empty
        // and cannot match, so the entry is refused.
        String itemId = itemData.get("itemId");
        if (!prorationItemIdList.contains(Long.valueOf(itemId))) {
            return false;
        }
        StringBuilder idStrSb = new StringBuilder();
        try {
            String startDate = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(itemData.get("startDate")), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(itemData.get("endDate")), "yyyy-MM-dd");
            idStrSb.append(personId).append('#').append(itemId)
                    .append('#').append(startDate)
                    .append('#').append(endDate);
        } catch (ParseException exception) {
            logger.error("date parse error", exception);
        }
        if (!personProrationItemList.contains(idStrSb.toString())) {
            return false;
        }
        return true;
    }

    /**
     * 检查某人的项目分段情况
     * 薪酬项目需在分段事件中，且分段开始、结束日期需与分段事件匹配
     *
     * @return 是否通过
     */
    private boolean checkItemProration(Map<String, Long> salaryItemMap, int dataIndex, Map<Integer, String> row,
                                       List<Map<String, String>> errDataList, Map<String, String> personMap, List<Long> needReCalList,
                                       List<String> personProrationItemList) {
        String personId = personMap.get("id");
        // 档案编号
        String fileNumber = personMap.get("filenumber");
        String itemName = row.get(3);

        // Dates from columns 4 and 5 are parsed with the default pattern and formatted again, so
        // cells in other accepted date formats still match the yyyy-MM-dd keys. On a parse error
        // the date stays null, the key then contains the text 'null', and it matches no event.
        String startDate = null;
        String endDate = null;
        try {
            startDate = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(row.get(4)), "yyyy-MM-dd");
            endDate = SWCDateTimeUtils.format(SWCDateTimeUtils.parseDate(row.get(5)), "yyyy-MM-dd");
        } catch (ParseException exception) {
            logger.error("date parse error", exception);
        }
        // The item-id list is rebuilt from all persons' events for every row. It tests that the
        // item is in any event before the person-specific key is checked.
        List<Long> itemIdList = Lists.newArrayListWithCapacity(personProrationItemList.size());
        personProrationItemList.stream().forEach(single -> {
            String[] split = single.split("#");
            itemIdList.add(Long.parseLong(split[1]));
        });
        Long itemId = salaryItemMap.get(itemName);
        if (itemId == null || !itemIdList.contains(itemId)) {
            removeErrorPerson(personMap, needReCalList);
            errDataList.add(assembleErrMap(dataIndex, false, fileNumber,
                    ResManager.loadKDString("该薪酬项目不在分段事件中，请检查后重新填写。",
                            "ResultCoverProrationService_7", systemType, new Object[0])));
            return false;
        }
        StringBuilder idStrSb = new StringBuilder();
        String idStr = idStrSb.append(personId).append('#').append(itemId)
                .append('#').append(startDate)
                .append('#').append(endDate).toString();
        if (!personProrationItemList.contains(idStr)) {
            removeErrorPerson(personMap, needReCalList);
            String errMsg = MessageFormat.format(
                    ResManager.loadKDString("“{0}”的“分段开始日期”或“分段结束日期”与分段事件不匹配，请检查后重新填写。",
                            "ResultCoverProrationService_8", systemType,
                            new Object[0]),
                    itemName);
            // This error takes the file number from column 0 of the row, while the other checks
            // take it from the person map.
            errDataList.add(assembleErrMap(dataIndex, false, row.get(0), errMsg));
            return false;
        }
        return true;
    }

    /**
     * 接口数据空值检测
     *
     * @param itemData
     * @return 必填参数是否都有值
     */
    private boolean checkEmptyForApi(Map<String, String> itemData) {
        // All five keys must be non-empty for the entry to pass, and memo is optional.
        String unionId = itemData.get("unionId");
        String itemId = itemData.get("itemId");
        String startDate = itemData.get("startDate");
        String endDate = itemData.get("endDate");
        String itemValue = itemData.get("itemValue");
        if (SWCStringUtils.isEmpty(unionId) || SWCStringUtils.isEmpty(itemId)
                || SWCStringUtils.isEmpty(startDate) || SWCStringUtils.isEmpty(endDate) || SWCStringUtils.isEmpty(itemValue)) {
            return false;
        }
        return true;
    }

    /**
     * 每行数据非空校验
     *
     * @return 是否通过
     */
    private boolean checkEmpty(int dataIndex, Map<Integer, String> row, List<Map<String, String>> errDataList,
                               Map<String, String> personMap, List<Long> needReCalList) {

        // Columns 3 to 6 (item, start date, end date, value) are checked in that order, and only
        // the first missing one is reported. The memo in column 7 may be empty.
        String itemName = row.get(3);
        if (SWCStringUtils.isEmpty(itemName)) {
            removeErrorPerson(personMap, needReCalList);
            errDataList.add(assembleErrMap(dataIndex, false, row.get(0),
                    ResManager.loadKDString("“薪酬项目”为必填字段，请检查后重新填写。",
                            "ResultCoverProrationService_3", systemType, new Object[0])));
            return false;
        }
        String startDate = row.get(4);
        if (SWCStringUtils.isEmpty(startDate)) {
            removeErrorPerson(personMap, needReCalList);
            errDataList.add(assembleErrMap(dataIndex, false, row.get(0),
                    ResManager.loadKDString("“分段开始日期”为必填字段，请检查后重新填写。",
                            "ResultCoverProrationService_4", systemType, new Object[0])));
            return false;
        }
        String endDate = row.get(5);
        if (SWCStringUtils.isEmpty(endDate)) {
            removeErrorPerson(personMap, needReCalList);
            errDataList.add(assembleErrMap(dataIndex, false, row.get(0),
                    ResManager.loadKDString("“分段结束日期”为必填字段，请检查后重新填写。",
                            "ResultCoverProrationService_5", systemType, new Object[0])));
            return false;
        }
        String coverValue = row.get(6);
        if (SWCStringUtils.isEmpty(coverValue)) {
            removeErrorPerson(personMap, needReCalList);
            errDataList.add(assembleErrMap(dataIndex, false, row.get(0),
                    ResManager.loadKDString("“覆盖值”为必填字段，请检查后重新填写。",
                            "ResultCoverProrationService_6", systemType, new Object[0])));
            return false;
        }
        return true;
    }

    /**
     * 获取任务下人员的分段事件，返回 人员id#项目id#开始日期#结束日期 列表，并记录薪酬项目名称与id
     *
     * @param taskId
     * @param personIdList
     * @param salariItemMap
     * @return
     */
    private List<String> assembleItemProrationData(Long taskId, List<Long> personIdList, Map<String, Long> salariItemMap) {
        // Keys are built as calpersonid#salaryitem.id#start#end with dates in yyyy-MM-dd, the same
        // format every idstr in this class uses. salariItemMap receives name to id, so if two
        // items share a name the later one wins.
        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
        // 获取分段事件
        List<DynamicObject> personProrationItemObjList =
                CalResultCoverHelper.getProrationItemDataList(calRuleHisObj.getLong("id"), personIdList, false, taskId);
        List<String> personProrationItemList = Lists.newArrayListWithCapacity(personProrationItemObjList.size());
        for (DynamicObject obj : personProrationItemObjList) {
            StringBuilder idStrSb = new StringBuilder();
            String personId = obj.getString("calpersonid");
            long itemId = obj.getLong("salaryitem.id");
            String itemName = obj.getString("salaryitem.name");
            String startDate = SWCDateTimeUtils.format(obj.getDate("startdate"), "yyyy-MM-dd");
            String endDate = SWCDateTimeUtils.format(obj.getDate("enddate"), "yyyy-MM-dd");
            idStrSb.append(personId).append('#').append(itemId)
                    .append('#').append(startDate)
                    .append('#').append(endDate);
            personProrationItemList.add(idStrSb.toString());
            salariItemMap.put(itemName, itemId);
        }
        return personProrationItemList;
    }

    /**
     * 批量写入导出的值
     *
     * @param dataIndex              数据行索引
     * @param sheet                  数据sheet
     * @param prorationCoverDataList 分段覆盖数据
     * @return 下一行的索引
     */
    private int writeExportPersonData(int dataIndex, SXSSFSheet sheet, List<Map<String, String>> prorationCoverDataList) {
        for (Map<String, String> data : prorationCoverDataList) {
            // Rows are written for indices 3 to 1000002, which is exactly 1,000,000 data rows.
            // Later rows are skipped and 1000003 is returned, so any further batch writes nothing.
            if (dataIndex > 1000002) {
                // 限制导出的最大行数
                break;
            }
            SXSSFRow row = sheet.createRow(dataIndex++);
            String fileNumber = data.get("filenumber");
            String name = data.get("name");
            String empNumber = data.get("empnumber");
            String itemName = data.get("itemname");
            String startDate = data.get("startdate");
            String endDate = data.get("enddate");
            addPersonFixedColumnRowData(false, row, fileNumber, name, empNumber, itemName, startDate, endDate);
        }
        return dataIndex;
    }

    /**
     * 添加人员数据的固定列 前面6列
     */
    public void addPersonFixedColumnRowData(boolean isErrExcel, SXSSFRow row, String fileNumber, String name,
                                            String empNumber, String itemName, String startDate, String endDate) {
        // In an error workbook every column moves right by one, which leaves column 0 free.
        // Otherwise the six values fill columns 0 to 5, and column 6, the cover value, is left
        // blank for the user to fill in.
        SXSSFCell fileNumberCell = row.createCell(isErrExcel ? 1 : 0);
        SXSSFCell nameCell = row.createCell(isErrExcel ? 2 : 1);
        SXSSFCell empNumberCell = row.createCell(isErrExcel ? 3 : 2);
        SXSSFCell itemNameCell = row.createCell(isErrExcel ? 4 : 3);
        SXSSFCell startDateCell = row.createCell(isErrExcel ? 5 : 4);
        SXSSFCell endDateCell = row.createCell(isErrExcel ? 6 : 5);

        fileNumberCell.setCellValue(fileNumber);
        nameCell.setCellValue(name);
        empNumberCell.setCellValue(empNumber);
        itemNameCell.setCellValue(itemName);
        startDateCell.setCellValue(startDate);
        endDateCell.setCellValue(endDate);
    }

    /**
     * 合并缓存数据与获取的新数据
     * 新数据中idstr已在缓存中的不再加入，缓存数据全部保留。
     *
     * @param prorationItemCoverDataList
     * @param cachedProrationItemCoverList
     * @return
     */
    private List<Map<String, String>> mergeProrationCoverDataList(List<Map<String, String>> prorationItemCoverDataList,
                                                                  List<Map<String, String>> cachedProrationItemCoverList) {
        List<Map<String, String>> validDataList = new ArrayList<>(10);
        // Membership is tested on a list, so the work grows with the number of new rows times the
        // number of cached rows.
        List<String> idStrList =
                cachedProrationItemCoverList.stream().map(single -> single.get("idstr")).collect(Collectors.toList());
        for (Map<String, String> map : prorationItemCoverDataList) {
            String idstr = map.get("idstr");
            if (idStrList.contains(idstr)) {
                continue;
            }
            // 缓存中不存在的新数据
            validDataList.add(map);
        }
        validDataList.addAll(cachedProrationItemCoverList);
        return validDataList;
    }

    /**
     * 组装待删除数据的修改值，修改后的值均为空
     *
     * @param waitDeleteIdList
     * @return
     */
    private Map<String, Object> assembleWaitDeleteChangeData(List<String> waitDeleteIdList) {
        // Every key maps to null. In the log builder a null new value sets aisnull true, and with
        // isDelete the after-value text is empty.
        Map<String, Object> deleteMap = new HashMap<>(16);
        for (String idStr : waitDeleteIdList) {
            deleteMap.put(idStr, null);
        }
        return deleteMap;
    }

    /**
     * 组装需要保存的覆盖日志列表
     */
    public List<DynamicObject> assembleCoverLogDataList(Map<String, String> memoChangeData,
                                                        List<String> waitDeleteIdList, boolean isDelete, Map<String, Object> changeData, Long calTaskId,
                                                        String personPageId) {
        // Builds one log record for each key of changeData. Salary-file ids come from the database
        // for deletes and from the cached rows otherwise. Old values are read by idstr, and values
        // are rounded to the task currency precision, with log type "1". If a key has a date that
        // cannot be parsed, the loop stops there and only the records built so far are returned.
        List<DynamicObject> list = new ArrayList<>(10);
        // 获取缓存的分段覆盖数据
        List<Map<String, String>> prorationDataList =
                CalResultCoverHelper.getCacheProrationCoverDataList(calTaskId, personPageId, false);
        Map<Long, Long> personSalaryfileMap = new HashMap<>(16);
        if (isDelete) {
            // 获取人员的档案id
            personSalaryfileMap = CalResultCoverHelper.getProrationPersonSalaryfileMap(waitDeleteIdList);
        } else {
            for (Map<String, String> data : prorationDataList) {
                personSalaryfileMap.put(Long.valueOf(data.get("personid")),
                        Long.valueOf(data.get("salaryfileid")));
            }
        }
        List<String> idList = changeData.keySet().stream().collect(Collectors.toList());
        Map<String, Object> oldCoverDataMap = CalResultCoverHelper.getOldProrationCoverDataMapByIdStr(idList);
        int precision = getTaskCurrencyPrecision(calTaskId);
        try {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_resultcoveroplog");
            for (Map.Entry<String, Object> data : changeData.entrySet()) {
                String idStr = data.getKey();
                Object newValue = data.getValue();
                Object oldValue = oldCoverDataMap.get(idStr);
                // personId#itemId#startDate#endDate
                String[] split = idStr.split("#");
                Long personId = Long.valueOf(split[0]);
                Long itemId = Long.valueOf(split[1]);
                Date startDate =
                        SWCDateTimeUtils.parseDate(split[2], "yyyy-MM-dd");
                Date endDate = SWCDateTimeUtils.parseDate(split[3], "yyyy-MM-dd");
                Long salaryfileId = personSalaryfileMap.get(personId);
                // memo stays empty when no memo map is given, as on the delete path, and is null
                // when the map lacks this key. In both cases no memo is set on the record.
                String memo = "";
                if (memoChangeData != null) {
                    memo = memoChangeData.get(idStr);
                }
                DynamicObject coverLogObj = assembleSingleCoverLogObj(helper, memo, precision, calTaskId,
                        personId, salaryfileId, itemId, oldValue, newValue, isDelete, startDate, endDate, "1");
                list.add(coverLogObj);
            }

        } catch (ParseException exception) {
            logger.error("date parse error", exception);
        }
        return list;
    }

    /**
     * 组装单个值的日志对象，覆盖前后的值按精度四舍五入
     *
     * @return 覆盖日志对象
     */
    public DynamicObject assembleSingleCoverLogObj(SWCDataServiceHelper helper, String memo,
                                                   int precision, Long calTaskId, Long personId, Long salaryfileId, Long itemId, Object itemOldValue,
                                                   Object itemNewValue, boolean isDelete, Date startDate, Date endDate, String resultCoverType) {
        // Values are rounded with rounding mode 4, BigDecimal.ROUND_HALF_UP, and printed without
        // an exponent; for example, 12.345 with precision 2 becomes '12.35'. A value whose text is
        // 'null' is left as it is.
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        DynamicObject object = helper.generateEmptyDynamicObject();
        if (itemOldValue != null && !SWCStringUtils.equals("null", itemOldValue + "")) {
            itemOldValue = new BigDecimal(itemOldValue + "").setScale(precision, 4).toPlainString();
        }
        if (itemNewValue != null && !SWCStringUtils.equals("null", itemNewValue + "")) {
            itemNewValue = new BigDecimal(itemNewValue + "").setScale(precision, 4).toPlainString();
        }
        object.set("creator", currUserId);
        object.set("modifier", currUserId);
        object.set("createtime", now);
        object.set("modifytime", now);
        object.set("caltask", calTaskId);
        object.set("calperson", personId);
        object.set("salaryfile", salaryfileId);
        object.set("salaryitem", itemId);
        object.set("resultcovertype", resultCoverType);
        // bisnull and aisnull only test for a real null, so a value whose text is 'null' counts as
        // present. With isDelete the after-value text is always empty, whatever newValue holds.
        object.set("bisnull", (itemOldValue == null));
        object.set("aisnull", (itemNewValue == null));
        object.set("btextvalue", itemOldValue);
        object.set("atextvalue", isDelete ? "" : itemNewValue);
        object.set("startdate", startDate);
        object.set("enddate", endDate);
        object.set("covertype", "1");
        if (SWCStringUtils.isNotEmpty(memo)) {
            object.set("memo", memo);
        }
        return object;
    }

    /**
     * 删除人员已维护的分段覆盖数据：本次修改涉及的数据，以及已不在当前分段事件中的数据
     *
     * @param idList
     * @param taskId
     */
    public void clearPersonCoverData(List<String> idList, Long taskId) {
        // Queries stored cover records for every person and item that appear in idList, with any
        // dates. A record is deleted when its key is in idList, or when its key is no longer among
        // the current proration keys that assembleNewVersionProrationList lists. The filter
        // crosses the two sets; for example, edits A-X and B-Y also bring records A-Y and B-X into
        // the check.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
        Set<Long> personIdSet = new HashSet<>(16);
        Set<Long> itemIdSet = new HashSet<>(16);
        for (String idstr : idList) {
            String[] split = idstr.split("#");
            // 人员id,薪酬项目id
            String personId = split[0];
            String itemId = split[1];
            // Empty fields are skipped. A key with fewer than two parts split by '#' throws
            // ArrayIndexOutOfBoundsException on split[1].
            if (SWCStringUtils.isNotEmpty(personId)) {
                personIdSet.add(Long.parseLong(personId));
            }
            if (SWCStringUtils.isNotEmpty(itemId)) {
                itemIdSet.add(Long.parseLong(itemId));
            }
        }
        QFilter filter = new QFilter("calperson", "in", personIdSet);
        filter.and("salaryitem.id", "in", itemIdSet);
        DynamicObjectCollection coverDataObjs =
                helper.queryOriginalCollection("id,calperson,salaryitem.id,startdate,enddate", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(coverDataObjs)) {
            return;
        }

        DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
        DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");

        List<DynamicObject> personProrationItemList =
                CalResultCoverHelper.getProrationItemDataList(calRuleHisObj.getLong("id"), new ArrayList<>(personIdSet),
                        false, taskId);
        List<String> newProrationItemIdStrList =
                CalResultCoverHelper.assembleNewVersionProrationList(personProrationItemList, itemIdSet);
        List<Long> dataIdList = new ArrayList<>(10);
        for (DynamicObject coverObj : coverDataObjs) {
            StringBuilder idSb = new StringBuilder();
            idSb.append(coverObj.getString("calperson")).append('#')
                    .append(coverObj.getString("salaryitem.id"))
                    .append('#')
                    .append(SWCDateTimeUtils.format(coverObj.getDate("startdate"), "yyyy-MM-dd"))
                    .append('#')
                    .append(SWCDateTimeUtils.format(coverObj.getDate("enddate"), "yyyy-MM-dd"));

            // A record that is both edited and stale is added to dataIdList twice.
            if (idList.contains(idSb.toString())) {
                dataIdList.add(coverObj.getLong("id"));
            }
            if (!newProrationItemIdStrList.contains(idSb.toString())) {
                dataIdList.add(coverObj.getLong("id"));
            }
        }
        filter = new QFilter("id", "in", dataIdList);
        // 直接删除
        helper.deleteByFilter(new QFilter[]{filter});
    }

    /**
     * 保存人员分段覆盖值的修改及覆盖日志，按需回退人员计算状态
     *
     * @param needBackStatus 是否需要回退状态
     * @param waitDeleteData 待删除的数据
     * @param saveType
     * @param taskId
     * @param personPageId
     * @return 按计算块分组的人员id
     */
    public Map<String, List<Long>> saveCoverChangeData(boolean needBackStatus, List<String> waitDeleteData,
                                                       String saveType, Long taskId, String personPageId) {
        // 开启事务
        TXHandle txHandle = TX.requiresNew();
        // Reads this page's pending value edits, memo edits and cached rows from the cache. It
        // writes the logs and the new records, works out which persons need sending back, and
        // updates the task status, all in one new transaction. On any exception it rolls back,
        // logs, and rethrows it as a KDBizException.
        try {
            // 获取修改的覆盖数据
            Map<String, Object> prorationChangeData = CalResultCoverHelper.getProrationChangeData(personPageId, taskId);
            // 获取备注的变化数据
            Map<String, String> memoChangeData = CalResultCoverHelper.getMemoChangeData(personPageId, taskId);
            // 加载缓存的人员数据
            List<Map<String, String>> prorationPersonDataList =
                    CalResultCoverHelper.getCacheProrationCoverDataList(taskId, personPageId, false);
            // When a person has several cached rows, both maps keep the values of the last row.
            Map<Long, String> personCalStatusMap = new HashMap<>(16);
            for (Map<String, String> person : prorationPersonDataList) {
                personCalStatusMap.put(Long.valueOf(person.get("personid")), person.get("calstatus"));
            }
            // 人员的档案id
            Map<Long, Long> personSalaryfileMap = new HashMap<>(16);
            for (Map<String, String> data : prorationPersonDataList) {
                personSalaryfileMap.put(Long.valueOf(data.get("personid")),
                        Long.valueOf(data.get("salaryfileid")));
            }
            List<String> changeIdsList = prorationChangeData.keySet().stream().collect(Collectors.toList());
            if (prorationChangeData.size() > 0) {
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_proratecoverdata");
                // The log is built before the delete, so the old values can still be read by
                // idstr.
                List<DynamicObject> coverLogDataList = assembleCoverLogDataList(memoChangeData,
                        waitDeleteData, false, prorationChangeData, taskId, personPageId);
                // 清空人员已维护的分段覆盖数据
                clearPersonCoverData(changeIdsList, taskId);
                // assembleSaveData skips entries with empty values, so a cleared cell only deletes
                // the stored record.
                List<DynamicObject> saveData =
                        assembleSaveData(prorationChangeData, helper, saveType, taskId, personSalaryfileMap);
                helper.save(saveData.toArray(new DynamicObject[saveData.size()]));
                // 保存日志
                logger.info("CalItemOperateLogSaveTask_saveCoverLog_begin");
                saveResultCoverOpLogData(coverLogDataList);
            }
            // Persons are gathered from both the deleted keys and the changed keys.
            // caledPersonIdList only decides whether the send-back below happens, and the
            // send-back itself uses the per-block map.
            Set<Long> personIdSet = new HashSet<>(16);
            for (String delIdStr : waitDeleteData) {
                String[] split = delIdStr.split("#");
                personIdSet.add(Long.valueOf(split[0]));
            }
            for (String idStr : changeIdsList) {
                String[] split = idStr.split("#");
                personIdSet.add(Long.valueOf(split[0]));
            }
            // 已计算状态的人员id
            List<Long> caledPersonIdList = new ArrayList<>(10);
            List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(),
                    CalStateEnum.ALL_CALED.getCode());
            for (Long personId : personIdSet) {
                String calStatus = personCalStatusMap.get(personId);
                if (caledStatusList.contains(calStatus)) {
                    caledPersonIdList.add(personId);
                }
            }


            // This call appends the change keys to waitDeleteData in place, so the caller's list
            // grows.
            Map<String, List<Long>> personIdListCalblockMap =
                    assemblePersonIdByCalblock(waitDeleteData, prorationPersonDataList, prorationChangeData);
            // 需要回退计算状态的人员
            if (needBackStatus && !SWCListUtils.isEmpty(caledPersonIdList)) {
                logger.info("doCalBack:personIdList:{}", personIdListCalblockMap.toString());
                List<Long> allIdList = new ArrayList<>(10);
                personIdListCalblockMap.values().forEach(allIdList::addAll);
                CalResultCoverHelper.doCalBack(taskId, allIdList);
            }

            // 退回未计算的人员
            List<Long> backToUncalList = personIdListCalblockMap.get("0");
            if (!SWCListUtils.isEmpty(backToUncalList)) {
                // 更新人员数据中的计算状态
                updatePersonDataStatus(prorationPersonDataList, backToUncalList);
                // 更新缓存
                CalResultCoverHelper.updateProrationCachePersonDataMap(prorationPersonDataList, taskId, personPageId);
            }
            // 更新核算任务状态
            PayrollTaskHelper.updateCalPayRollTaskStatus(taskId);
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
     * 将指定人员的计算状态改为未计算
     *
     * @param prorationPersonDataList
     * @param personIdList
     */
    private void updatePersonDataStatus(List<Map<String, String>> prorationPersonDataList, List<Long> personIdList) {
        // Changes the cached maps in place. The parsed id is boxed to Long, so contains matches
        // the Long elements of personIdList.
        for (Map<String, String> personMap : prorationPersonDataList) {
            long personId = Long.parseLong(personMap.get("personid"));
            if (personIdList.contains(personId)) {
                personMap.put("calstatus", CalStateEnum.UNCAL.getCode());
            }
        }
    }

    /**
     * 按修改项目所对应的计算块，组装需要回退的人员id
     * key为"0"：退回未计算；key为"1"：退回前置计算完成
     *
     * @param waitDeleteIdList    待删除的id
     * @param prorationDataList   现有的覆盖数据
     * @param prorationChangeData 修改了的覆盖数据
     * @return
     */
    private Map<String, List<Long>> assemblePersonIdByCalblock(List<String> waitDeleteIdList,
                                                               List<Map<String, String>> prorationDataList, Map<String, Object> prorationChangeData) {
        // Builds item to calblock and person to calstatus from the cached rows.
        // assembleBackToPreCaledPersonList then sorts the affected calculated persons into the two
        // groups. A person missing from the rows has a null status and is ignored, while an item
        // missing from them adds a null block.
        Map<String, List<Long>> personCalblockMap = new HashMap<>(16);
        // 项目的计算块
        Map<String, String> itemCalblockMap = new HashMap<>(16);
        // 人员的计算状态
        Map<String, String> personStatusMap = new HashMap<>(16);
        prorationDataList.stream().forEach(dataMap -> {
            String personId = dataMap.get("personid");
            String itemId = dataMap.get("itemid");
            String calblock = dataMap.get("calblock");
            String status = dataMap.get("calstatus");
            itemCalblockMap.put(itemId, calblock);
            personStatusMap.put(personId, status);
        });

        List<Long> backToUncalPersonList = new ArrayList<>(10);
        List<Long> backToPreCaledPersonList = new ArrayList<>(10);
        assembleBackToPreCaledPersonList(backToPreCaledPersonList, backToUncalPersonList, waitDeleteIdList, itemCalblockMap,
                personStatusMap, prorationChangeData);
        personCalblockMap.put("1", backToPreCaledPersonList);
        personCalblockMap.put("0", backToUncalPersonList);
        return personCalblockMap;
    }

    private List<String> assembleBackToPreCaledPersonList(List<Long> backToPreCaledPersonList,
                                                          List<Long> backToUncalPersonList, List<String> waitDeleteIdList, Map<String, String> itemCalblockMap,
                                                          Map<String, String> personStatusMap, Map<String, Object> prorationChangeData) {
        // For example, a fully calculated person whose edited items are in blocks "1" and "2" goes
        // to the pre-calculated group. If one edited item is in block "0", the person goes to the
        // uncalculated group instead. A partially calculated person is placed only when a
        // block-"0" item is edited.
        List<String> caledStatusList = Arrays.asList(CalStateEnum.PARTIAL_CALED.getCode(),
                CalStateEnum.ALL_CALED.getCode());
        // 已计算人员修改/删除的项目所对应的计算块
        Map<Long, Set<String>> personItemCalblockMap = new HashMap<>(16);
        // Adds the change keys into waitDeleteIdList itself, which changes the caller's list. A
        // key that is both deleted and changed is visited twice, but the results are collected in
        // sets, so each person and block counts once.
        waitDeleteIdList.addAll(prorationChangeData.keySet());
        Set<String> itemIdSet = new HashSet<>(16);
        for (String idStr : waitDeleteIdList) {
            String[] split = idStr.split("#");
            String personId = split[0];
            String calStatus = personStatusMap.get(personId);
            if (caledStatusList.contains(calStatus)) {
                Set<String> calblockSet =
                        personItemCalblockMap.computeIfAbsent(Long.valueOf(personId), valueSet -> new HashSet<>(16));
                // 对应的计算块
                String itemId = split[1];
                String itemCalblock = itemCalblockMap.get(itemId);
                calblockSet.add(itemCalblock);
                itemIdSet.add(itemId);
            }
        }
        for (Map.Entry<Long, Set<String>> entry : personItemCalblockMap.entrySet()) {
            Long personId = entry.getKey();
            Set<String> blockSet = entry.getValue();
            // personStatusMap is keyed by string ids, so the Long key is turned back into text.
            String status = personStatusMap.get(personId + "");
            // 存在计算块为0的项目，退回未计算
            if (blockSet.contains("0")) {
                backToUncalPersonList.add(personId);
            }
            if (SWCStringUtils.equals(CalStateEnum.ALL_CALED.getCode(), status)) {
                // 全部计算完成且不存在计算块为0的项目
                if (!blockSet.contains("0")) {
                    backToPreCaledPersonList.add(personId);
                }
            }
        }
        return new ArrayList<>(itemIdSet);
    }

    /**
     * 组装需要保存的覆盖数据
     *
     * @param changeData          修改的覆盖数据，key为 personId#itemId#startDate#endDate
     * @param helper              hsas_proratecoverdata
     * @param saveType            数据来源
     * @param calTaskId
     * @param personSalaryfileMap 人员的档案id
     * @return
     * @throws Exception
     */
    public List<DynamicObject> assembleSaveData(Map<String, Object> changeData, SWCDataServiceHelper helper,
                                                String saveType, Long calTaskId, Map<Long, Long> personSalaryfileMap) throws Exception {
        // Splits each key into person, item, start date and end date. The salary-file id comes
        // from personSalaryfileMap and is null for a person missing from it. Parse errors
        // propagate to saveCoverChangeData, which rolls back the transaction.
        List<DynamicObject> saveData = new ArrayList<>(10);
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (Map.Entry<String, Object> data : changeData.entrySet()) {
            String idStr = data.getKey();
            Object value = data.getValue();
            String[] split = idStr.split("#");
            // 空值为删除，不保存
            if (SWCObjectUtils.isEmpty(value)) {
                continue;
            }
            DynamicObject object = helper.generateEmptyDynamicObject();
            Long personId = Long.valueOf(split[0]);
            Long salaryFileId = personSalaryfileMap.get(personId);
            Long itemId = Long.valueOf(split[1]);
            object.set("caltaskid", calTaskId);
            object.set("calperson", personId);
            object.set("salaryfile", salaryFileId);
            object.set("salaryitem", itemId);
            object.set("startdate",
                    SWCDateTimeUtils.parseDate(split[2], "yyyy-MM-dd"));
            object.set("enddate",
                    SWCDateTimeUtils.parseDate(split[3], "yyyy-MM-dd"));
            object.set("covervalue", value);
            // datasource takes saveType from the caller, while import and API records always use
            // "2".
            object.set("datasource", saveType);
            object.set("creator", currUserId);
            object.set("modifier", currUserId);
            object.set("createtime", now);
            object.set("modifytime", now);
            saveData.add(object);
        }
        return saveData;
    }

    @Override
    public SXSSFSheet createCalResultCoverDescSheet(SXSSFWorkbook wb, Boolean taxCalEnable, Long taskId) {
        // Writes the description sheet starting at row 0, then merges columns 0 to 2 of rows 0, 6
        // and 7 so each of those rows becomes one cell.
        String sheetName =
                ResManager.loadKDString("覆盖后处理策略", "ResultCoverService_8", systemType, new Object[0]);
        SXSSFSheet sheet = wb.createSheet(sheetName);
        setDescSheetColumnWidth(sheet);
        writeDescSheet(sheet, taxCalEnable, 0);
        mergeCell(sheet, 0, 0, 0, 2);
        mergeCell(sheet, 6, 6, 0, 2);
        mergeCell(sheet, 7, 7, 0, 2);
        return sheet;
    }
}
