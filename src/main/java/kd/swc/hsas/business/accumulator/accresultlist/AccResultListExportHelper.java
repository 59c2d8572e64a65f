/*
 * Exports accumulator results to an xlsx file in the background and reports progress while it
 * runs. The public entry point starts one async task. That task builds a streaming workbook with
 * three description rows and a localized header row, then submits one pool task per page of
 * PAGESIZE results. Each page task loads its results with their adjustment entries, fetches
 * matching accumulation details and file numbers, flattens them into row maps keyed like
 * getExportHeaders, and appends them to the shared sheet under a lock. Every finished page counts
 * down the caller's latch and publishes progress to the page cache and task cache. Once the latch
 * reaches zero, the workbook is uploaded, its url is cached and an export log is written.
 */
package kd.swc.hsas.business.accumulator.accresultlist;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.data.ExportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.business.bankoffer.excel.ExcelHelper;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Holds no instance fields, so one instance can serve several exports at once; all per-export
 * state (latch, lock, sheet, progress object) is created per call or passed in as parameters.
 */
public class AccResultListExportHelper {

    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String SYSTEM_NAME = "swc-hsas-business";

    protected static final Log logger = LogFactory.getLog(AccResultListExportHelper.class);

    /**
     * Cache key prefixes; the download task id is appended, e.g. "progress" + "T1", so several
     * exports from the same view keep separate progress and completed-count entries.
     */
    private final static String PROGRESS = "progress";
    private final static String COMPLETE = "complete";

    /**
     * 每页数据量
     */
    public static final int PAGESIZE = 300;

    /**
     * Convenience overload that takes the default ordering from AccCalMutexUtils (called with
     * null) and delegates to the full overload.
     */
    public void mutiThreadExport(RequestContext ctx, String fileName, Map<String, String> headers,
                                 int totalPages, QFilter[] filters, CountDownLatch countDownLatch,
                                 IFormView view, int totalElements, String downLoadTaskId,
                                 Map<Long, Integer> scaleMap) {

        String orderBy = AccCalMutexUtils.getAccResultListOrderBy(null);
        mutiThreadExport(ctx, fileName, headers, totalPages, filters, countDownLatch, view,
                totalElements, downLoadTaskId, scaleMap, orderBy);
    }

    /**
     * 通过多线程进行xlsx文件导出
     * @param ctx
     * @param fileName
     * @param headers
     * @param totalPages
     * @param filters
     * @param countDownLatch
     * @param view
     * @param totalElements
     * @param downLoadTaskId
     * @param scaleMap
     * @param orderBy
     */
    public void mutiThreadExport(RequestContext ctx, String fileName, Map<String, String> headers,
                                 int totalPages, QFilter[] filters, CountDownLatch countDownLatch,
                                 IFormView view, int totalElements, String downLoadTaskId,
                                 Map<Long, Integer> scaleMap, String orderBy) {

        // Returns right after scheduling; the whole export runs on a one-shot task of the named
        // pool, so the caller learns the outcome only through the page cache and task cache
        // entries keyed by downLoadTaskId.
        logger.info("mutiThreadExport start");
        // A single progress object per export, shared by every page task and by flushAll, so all
        // task-cache updates for this download accumulate on the same instance.
        CalTableExportProgressInfo progressInfo = new CalTableExportProgressInfo();
        //异步导出
        ThreadPools.executeOnce("ACCRESULT_EXPORT_EXCEL_POOL_ASYNC",
                () -> {
                    // Copies the caller's request context onto the pool thread; getDownLoadUrl
                    // later reads tenant and account ids from RequestContext.get(), which runs on
                    // this thread through flushAll.
                    RequestContext.copyAndSet(ctx);
                    exportAccResultDetailData(headers, totalPages, filters, countDownLatch, view,
                            totalElements, downLoadTaskId, scaleMap, orderBy, progressInfo);
                }
        );
    }

    /**
     * 导出数据的核心方法
     * @param headers
     * @param totalPages
     * @param filters
     * @param countDownLatch
     * @param view
     * @param totalElements
     * @param downLoadTaskId
     * @param scaleMap
     * @param orderBy
     * @param progressInfo
     */
    private void exportAccResultDetailData(Map<String, String> headers, int totalPages,
                                           QFilter[] filters, CountDownLatch countDownLatch, IFormView view,
                                           int totalElements, String downLoadTaskId, Map<Long, Integer> scaleMap,
                                           String orderBy, CalTableExportProgressInfo progressInfo) {

        // Drives the export: builds the sheet header, fans out one task per page, waits for the
        // latch, then widens columns, uploads the file and writes the export log; the progress
        // arithmetic assumes the latch starts at totalPages.
        logger.info("exportAccResultDetailData start");
        // Timing for the log lines; it is stopped inside flushAll, so the "ending" log only
        // appears on the success path.
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        //导出文件名
        LocalDate now = LocalDate.now();
        // Month and day padded to two digits and joined, e.g. 7 March gives "0307", which fills
        // the %s of the localized file name template.
        String date = String.format(Locale.ROOT, "%02d", now.getMonthValue())
                + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        // The same name becomes the sheet name and the base of the uploaded .xlsx name.
        String fileName = String.format(Locale.ROOT, ResManager.loadKDString("导出数据_累加结果系统默认模板_%s", "AccResultListExportHelper_54", SYSTEM_NAME, new Object[0]), date);
        logger.info("starting export data: {}", stopWatch.toString());
        // The workbook is closed by try-with-resources whether or not the latch completes.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(1000)) {
            SXSSFSheet sheet = wb.createSheet();
            // A window of -1 stops this sheet from flushing rows to disk, so every row stays in
            // memory until the file is written and the 1000-row window from the constructor does
            // not apply here.
            sheet.setRandomAccessWindowSize(-1);
            wb.setSheetName(0, fileName);
            //先写入说明头
            writeAbstractRows(sheet);
            //再写入列头
            write2ExportHead(sheet, headers);

            // Serializes row appends: createContentColumn reads getLastRowNum and then creates
            // rows, so two pages writing at once would pick the same start index. Pages land in
            // the sheet in completion order, not page order.
            ReentrantLock lock = new ReentrantLock();

            // One task per page; currentPage is a per-iteration copy so the lambda captures an
            // effectively final 0-based page index.
            for(int i = 0; i < totalPages; i++) {
                int currentPage = i;
                SWCThreadPoolFactory.getAccResultExportThreadpool().execute(() -> {
                    try {
                        //查询每一页的累加结果数据，其中包含累加调整明细
                        List<Long> accResultIdList = new ArrayList<>(10);
                        List<Map<String, Object>> accAdjustData = getAccAdjustExportData(filters, currentPage, PAGESIZE, scaleMap, orderBy, accResultIdList);

                        //查询累加结果对应的累加明细数据
                        Map<Long, String> relationMap = new HashMap<>(16);
                        // relationMap is filled by getAccDetailExportData with calculation-person
                        // id to file number, which buildExportData uses for the detail file number
                        // column.
                        Map<Long, List<Map<String, Object>>> accDetailMap = getAccDetailExportData(accResultIdList, relationMap);

                        //拼接导出数据
                        List<Map<String, Object>> exportDataList = buildExportData(accAdjustData, accDetailMap, relationMap);

                        //数据写入明细区域
                        lock.lock();
                        createContentColumn(sheet, exportDataList, headers);
                    } catch (Exception e) {
                        // A failing page is logged and its rows are left out; the finally block
                        // still counts down, so the export finishes with the remaining pages.
                        logger.error("exportAccResultDetailData error. ", e);
                    } finally {
                        // If the exception came before lock(), this thread does not hold the lock
                        // and unlocking would throw IllegalMonitorStateException, hence the check.
                        if (lock.isHeldByCurrentThread()) {
                            lock.unlock();
                        }
                        // Counted down before the progress is computed, so the figures below
                        // include this page.
                        countDownLatch.countDown();
                        SWCPageCache pageCache = new SWCPageCache(view);

                        //计算正在执行导出的进度
                        double percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
                        // Rounded to two decimals with HALF_EVEN, e.g. 1 of 3 pages gives
                        // 33.333... which becomes 33.33.
                        double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
                        //已导出数量=(总页数-剩余任务数)*pageSize
                        long complete = 0L;
                        // Completed count is an estimate from finished pages. With 650 results and
                        // 3 pages, two finished pages report 600, and the last reports 650 rather
                        // than 900 because percent is then 100. Below 100 results the total is
                        // reported at once.
                        if (totalElements < 100) {
                            //数量小于100，已导出数量就等于总数
                            complete = totalElements;
                        } else if (percent == 100.0D) {
                            //百分比进度100.0时，已导出数量也直接等于总数，防止因pagesize超过剩余数据后复数
                            complete = totalElements;
                        } else {
                            complete = (totalPages - countDownLatch.getCount()) * PAGESIZE;
                        }
                        // Page cache entries read by the view, keyed by prefix plus download task
                        // id; saveChanges persists them.
                        pageCache.put(PROGRESS + downLoadTaskId, progress);
                        pageCache.put(COMPLETE + downLoadTaskId, complete);
                        pageCache.saveChanges();
                        // Mirrors the same figures into the task cache; the count is narrowed to
                        // int here.
                        TaskUtil.addTaskInfoToCache(progressInfo, (long)totalElements, progress, (int)complete, downLoadTaskId);
                    }
                });
            }

            // Waits up to ten minutes for all page tasks; if the latch has not reached zero by
            // then, no file is produced, no url is cached and no export log is written.
            if (countDownLatch.await(10L, TimeUnit.MINUTES)) {
                //刷新
                flushAll(headers, sheet, fileName, totalPages, stopWatch, countDownLatch, downLoadTaskId, progressInfo, totalElements, view);
                // The path returned by ExcelHelper.storeFile is what the export log records as its
                // download url.
                String filePath = ExcelHelper.storeFile(wb, fileName + ".xlsx");
                writeAccExportLog(totalElements, view, filePath);
            }
        } catch (Exception e) {
            // Any failure in sheet setup, waiting or upload is logged here, and the async task
            // ends without a url.
            logger.error("exportAccResultDetailData error", e);
        }

        logger.info("exportAccResultDetailData end");
    }

    /**
     * 将说明头写入Excel
     * @param sheet
     */
    private void writeAbstractRows(SXSSFSheet sheet) {
        // Writes the three rows above the localized header: a title row, a red instruction row,
        // and a row of field keys. The 35 keys in row 2 line up by position with the 35 keys of
        // getExportHeaders, e.g. column 17 "resultvalue".
        int row = 0;

        //sheet的第0行，填写功能名称，一级标题
        SXSSFRow headRow = sheet.createRow(row);
        SXSSFCell cell = headRow.createCell(0);
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("累加结果", "AccResultListExportHelper_44", SYSTEM_NAME, new Object[0]));
        // The title cell holds the localized name followed by " # hsas_calresult".
        sb.append(" # hsas_calresult");
        cell.setCellValue(sb.toString());
        row++;

        //sheet的第1行，填写使用说明
        headRow = sheet.createRow(row);
        cell = headRow.createCell(0);
        sb = new StringBuilder();
        // Instruction lines are joined with '\n' in one cell of row 1.
        sb.append(ResManager.loadKDString("1、请将鼠标移到灰色标题行查看字段录入要求", "AccResultListExportHelper_45", SYSTEM_NAME, new Object[0])).append('\n');
        sb.append(ResManager.loadKDString("2、红色带星号（*）的字段为必录字段", "AccResultListExportHelper_46", SYSTEM_NAME, new Object[0])).append('\n');
        sb.append(ResManager.loadKDString("#SetNULL（启用单元格输入NULL清空字段）", "AccResultListExportHelper_47", SYSTEM_NAME, new Object[0]));
        sb.append(ResManager.loadKDString("3、档案编号不为空时，必填", "AccResultListExportHelper_49", SYSTEM_NAME, new Object[0])).append('\n');
        sb.append(ResManager.loadKDString("4、累加子维度不为空时，必填", "AccResultListExportHelper_50", SYSTEM_NAME, new Object[0])).append('\n');
        // The instruction cell alone gets the red font style; the title cell keeps the default
        // style.
        CellStyle columnStyle = getFontRedRowStyle(sheet.getWorkbook());
        cell.setCellStyle(columnStyle);
        cell.setCellValue(sb.toString());
        row++;
        headRow = sheet.createRow(row);

        //第2行，填列头
        cell = newCell(headRow, 0, sheet.getWorkbook());
        cell.setCellValue("employee.person.number");
        cell = newCell(headRow, 1, sheet.getWorkbook());
        cell.setCellValue("salaryfile.number");
        cell = newCell(headRow, 2, sheet.getWorkbook());
        cell.setCellValue("employee.person.name");
        cell = newCell(headRow, 3, sheet.getWorkbook());
        cell.setCellValue("acc.number");
        cell = newCell(headRow, 4, sheet.getWorkbook());
        cell.setCellValue("acc.name");
        cell = newCell(headRow, 5, sheet.getWorkbook());
        cell.setCellValue("instancenum");
        cell = newCell(headRow, 6, sheet.getWorkbook());
        cell.setCellValue("startdate");
        cell = newCell(headRow, 7, sheet.getWorkbook());
        cell.setCellValue("enddate");
        cell = newCell(headRow, 8, sheet.getWorkbook());
        cell.setCellValue("dimension1");
        cell = newCell(headRow, 9, sheet.getWorkbook());
        cell.setCellValue("dimension2");
        cell = newCell(headRow, 10, sheet.getWorkbook());
        cell.setCellValue("dimension3");
        cell = newCell(headRow, 11, sheet.getWorkbook());
        cell.setCellValue("dimension4");
        cell = newCell(headRow, 12, sheet.getWorkbook());
        cell.setCellValue("dimension5");
        cell = newCell(headRow, 13, sheet.getWorkbook());
        cell.setCellValue("acc.period.type");
        cell = newCell(headRow, 14, sheet.getWorkbook());
        cell.setCellValue("acc.bsedstrategy");
        cell = newCell(headRow, 15, sheet.getWorkbook());
        cell.setCellValue("acc.dimension");
        cell = newCell(headRow, 16, sheet.getWorkbook());
        cell.setCellValue("currency.name");
        cell = newCell(headRow, 17, sheet.getWorkbook());
        cell.setCellValue("resultvalue");
        cell = newCell(headRow, 18, sheet.getWorkbook());
        cell.setCellValue("entryfilenumber");

        // Columns 19 to 29 hold accumulation-detail fields and columns 30 to 34 adjustment fields,
        // matching the order buildExportData fills them in.
        cell = newCell(headRow, 19, sheet.getWorkbook());
        cell.setCellValue("caltask.number");
        cell = newCell(headRow, 20, sheet.getWorkbook());
        cell.setCellValue("caltask.name");
        cell = newCell(headRow, 21, sheet.getWorkbook());
        cell.setCellValue("period");
        cell = newCell(headRow, 22, sheet.getWorkbook());
        cell.setCellValue("period.startdate");
        cell = newCell(headRow, 23, sheet.getWorkbook());
        cell.setCellValue("period.enddate");
        cell = newCell(headRow, 24, sheet.getWorkbook());
        cell.setCellValue("period.paydate");
        cell = newCell(headRow, 25, sheet.getWorkbook());
        cell.setCellValue("entrycurrency");
        cell = newCell(headRow, 26, sheet.getWorkbook());
        cell.setCellValue("initvalue");
        cell = newCell(headRow, 27, sheet.getWorkbook());
        cell.setCellValue("currentvalue");
        cell = newCell(headRow, 28, sheet.getWorkbook());
        cell.setCellValue("entryresultval");
        cell = newCell(headRow, 29, sheet.getWorkbook());
        cell.setCellValue("entryindex");

        cell = newCell(headRow, 30, sheet.getWorkbook());
        cell.setCellValue("adjustamount");
        cell = newCell(headRow, 31, sheet.getWorkbook());
        cell.setCellValue("adjustreason");
        cell = newCell(headRow, 32, sheet.getWorkbook());
        cell.setCellValue("adjusttime");
        cell = newCell(headRow, 33, sheet.getWorkbook());
        cell.setCellValue("adjustuser");
        cell = newCell(headRow, 34, sheet.getWorkbook());
        cell.setCellValue("adjustnumber");
    }

    /**
     * Creates a cell and gives it a freshly built centered style; each call adds one more
     * CellStyle to the workbook.
     */
    private SXSSFCell newCell(SXSSFRow headRow, int index, SXSSFWorkbook wb) {
        SXSSFCell cell = headRow.createCell(index);
        cell.setCellStyle(getFontCenterStyle(wb));
        return cell;
    }

    /**
     *  拼接导出的Excel数据
     * @param accAdjustData
     * @param accDetailMap
     * @param relationMap
     * @return
     */
    private List<Map<String,Object>> buildExportData(List<Map<String, Object>> accAdjustData, Map<Long, List<Map<String, Object>>> accDetailMap, Map<Long, String> relationMap) {

        // Flattens each result into max(1, adjustments, details) rows. Row i carries detail i and
        // adjustment i side by side, and only row 0 repeats the result's own columns. E.g. 3
        // details and 1 adjustment give 3 rows: row 0 has result fields, detail 0 and adjustment
        // 0, and rows 1 to 2 only detail columns. A result with neither gives one row.
        List<Map<String,Object>> exportDataList = new ArrayList<>(10);

        for (Map<String, Object> accResultMap : accAdjustData) {
            // The id is always put by getAccAdjustExportData, so unboxing here does not see null.
            long accResultId = (long)accResultMap.get("id");
            //获取调整明细
            List<Map<String, Object>> adjustList = (List<Map<String, Object>>)accResultMap.get("adjustInfo");
            int adjustSize = 0;
            if(adjustList != null && adjustList.size() > 0){
                //存在调整明细
                adjustSize = adjustList.size();
            }
            //获取累加明细
            List<Map<String, Object>> accDetailList = accDetailMap.get(accResultId);
            int accDetailSize = 0;
            if(accDetailList != null && accDetailList.size() > 0){
                //存在累加明细
                accDetailSize = accDetailList.size();
            }

            //取单条累加结果相关的数据量最高的数据进行循环处理
            int rowSize = 1;
            // The floor of 1 makes a result with no details and no adjustments still produce one
            // row.
            rowSize = Math.max(rowSize, Math.max(adjustSize, accDetailSize));

            for(int i=0; i<rowSize; i++){
                // Capacity sized for the 35 exported columns.
                Map<String,Object> exportDataMap = new HashMap<>(35);
                if(i == 0){
                    // Result-level columns hold their value on the first row only and explicit
                    // nulls on continuation rows, which leaves those cells blank so each result
                    // appears once.
                    exportDataMap.put("employeepersonnumber", accResultMap.get("employeepersonnumber"));
                } else {
                    exportDataMap.put("employeepersonnumber", null);
                }
                if(i == 0){
                    exportDataMap.put("salaryfilenumber", accResultMap.get("salaryfilenumber"));
                } else {
                    exportDataMap.put("salaryfilenumber", null);
                }
                if(i == 0){
                    exportDataMap.put("employeepersonname", accResultMap.get("employeepersonname"));
                } else {
                    exportDataMap.put("employeepersonname", null);
                }
                if(i == 0){
                    exportDataMap.put("accnumber", accResultMap.get("accnumber"));
                } else {
                    exportDataMap.put("accnumber", null);
                }
                if(i == 0){
                    exportDataMap.put("accname", accResultMap.get("accname"));
                } else {
                    exportDataMap.put("accname", null);
                }
                if(i == 0){
                    exportDataMap.put("instancenum", accResultMap.get("instancenum"));
                } else {
                    exportDataMap.put("instancenum", null);
                }
                if(i == 0){
                    exportDataMap.put("startdate", accResultMap.get("startdate"));
                } else {
                    exportDataMap.put("startdate", null);
                }
                if(i == 0){
                    exportDataMap.put("enddate", accResultMap.get("enddate"));
                } else {
                    exportDataMap.put("enddate", null);
                }
                if(i == 0){
                    exportDataMap.put("dimension1", accResultMap.get("dimension1"));
                } else {
                    exportDataMap.put("dimension1", null);
                }
                if(i == 0){
                    exportDataMap.put("dimension2", accResultMap.get("dimension2"));
                } else {
                    exportDataMap.put("dimension2", null);
                }
                if(i == 0){
                    exportDataMap.put("dimension3", accResultMap.get("dimension3"));
                } else {
                    exportDataMap.put("dimension3", null);
                }
                if(i == 0){
                    exportDataMap.put("dimension4", accResultMap.get("dimension4"));
                } else {
                    exportDataMap.put("dimension4", null);
                }
                if(i == 0){
                    exportDataMap.put("dimension5", accResultMap.get("dimension5"));
                } else {
                    exportDataMap.put("dimension5", null);
                }
                if(i == 0){
                    // Stored codes are turned into localized labels; an empty or unknown code
                    // becomes "".
                    exportDataMap.put("accperiodtype", buildAccPeriod((String)accResultMap.get("accperiodtype")));
                } else {
                    exportDataMap.put("accperiodtype", null);
                }
                if(i == 0){
                    exportDataMap.put("accbsedstrategy", buildAccBsedStrategy((String)accResultMap.get("accbsedstrategy")));
                } else {
                    exportDataMap.put("accbsedstrategy", null);
                }
                if(i == 0){
                    exportDataMap.put("accdimension", buildAccDimension((String) accResultMap.get("accdimension")));
                } else {
                    exportDataMap.put("accdimension", null);
                }
                if(i == 0){
                    exportDataMap.put("currencyname", accResultMap.get("currencyname"));
                } else {
                    exportDataMap.put("currencyname", null);
                }
                if(i == 0){
                    exportDataMap.put("resultvalue", accResultMap.get("resultvalue"));
                } else {
                    exportDataMap.put("resultvalue", null);
                }
                //将金额精度一直传递下去
                exportDataMap.put("scale", accResultMap.get("scale"));


                //判断是否还有累加明细
                if(i < accDetailSize){
                    Map<String, Object> detailMap = accDetailList.get(i);
                    // The detail's own file number comes from relationMap, keyed by the
                    // calculation-person id of that detail.
                    exportDataMap.put("entryfilenumber", relationMap.get((Long)detailMap.get("calPersonId")));
                    exportDataMap.put("caltasknumber", detailMap.get("caltasknumber"));
                    exportDataMap.put("caltaskname", detailMap.get("caltaskname"));
                    exportDataMap.put("period", detailMap.get("period"));
                    exportDataMap.put("periodstartdate", detailMap.get("periodstartdate"));
                    exportDataMap.put("periodenddate", detailMap.get("periodenddate"));
                    exportDataMap.put("periodpaydate", detailMap.get("periodpaydate"));
                    exportDataMap.put("entrycurrency", detailMap.get("entrycurrency"));
                    exportDataMap.put("initvalue", detailMap.get("initvalue"));
                    exportDataMap.put("currentvalue", detailMap.get("currentvalue"));
                    exportDataMap.put("entryresultval", detailMap.get("entryresultval"));
                    exportDataMap.put("entryindex", detailMap.get("entryindex"));
                }

                //判断是否还有累加调整
                if(i < adjustSize){
                    Map<String, Object> adjustMap = adjustList.get(i);
                    exportDataMap.put("adjustamount", adjustMap.get("adjustamount"));
                    exportDataMap.put("adjustreason", adjustMap.get("adjustreason"));
                    exportDataMap.put("adjusttime", adjustMap.get("adjusttime"));
                    exportDataMap.put("adjustuser", adjustMap.get("adjustuser"));
                    exportDataMap.put("adjustnumber", adjustMap.get("adjustnumber"));
                }

                exportDataList.add(exportDataMap);
            }

        }

        return exportDataList;
    }

    /**
     * 组装累加维度的名称
     * @param accDimension
     * @return
     */
    private String buildAccDimension(String accDimension) {
        // Maps the dimension code "1", "2" or "0" to its localized label; empty or other codes
        // give "". Code "0" is the same value that triggers the person lookup in
        // getAccAdjustExportData.
        String retStr = "";
        if(SWCStringUtils.isEmpty(accDimension)){
            return retStr;
        }
        if(SWCStringUtils.equals(accDimension, "1")){
            retStr = ResManager.loadKDString("计薪人员", "AccResultListExportHelper_42", SYSTEM_NAME, new Object[0]);
        } else if(SWCStringUtils.equals(accDimension, "2")){
            retStr = ResManager.loadKDString("薪资档案", "AccResultListExportHelper_43", SYSTEM_NAME, new Object[0]);
        } else if(SWCStringUtils.equals(accDimension, "0")){
            retStr = ResManager.loadKDString("自然人", "AccResultListExportHelper_51", SYSTEM_NAME, new Object[0]);
        }
        return retStr;
    }

    /**
     * 组装累加生效策略的名称
     * @param accBsedstrategy
     * @return
     */
    private String buildAccBsedStrategy(String accBsedstrategy) {
        // Maps the effective-strategy code "1" to "3" to its localized label; empty or other codes
        // give "".
        String retStr = "";
        if(SWCStringUtils.isEmpty(accBsedstrategy)){
            return retStr;
        }
        if(SWCStringUtils.equals(accBsedstrategy, "1")){
            retStr = ResManager.loadKDString("期间开始日期", "AccResultListExportHelper_39", SYSTEM_NAME, new Object[0]);
        } else if(SWCStringUtils.equals(accBsedstrategy, "2")){
            retStr = ResManager.loadKDString("期间结束日期", "AccResultListExportHelper_40", SYSTEM_NAME, new Object[0]);
        } else if(SWCStringUtils.equals(accBsedstrategy, "3")){
            retStr = ResManager.loadKDString("预计支付日期", "AccResultListExportHelper_41", SYSTEM_NAME, new Object[0]);
        }
        return retStr;
    }

    /**
     * 组装累加频度的名称
     * @param periodType
     * @return
     */
    private String buildAccPeriod(String periodType) {
        // Maps the period-type code "1" to "6" to its localized label; empty or other codes give
        // "".
        String retStr = "";
        if(SWCStringUtils.isEmpty(periodType)){
            return retStr;
        }
        if(SWCStringUtils.equals(periodType, "1")){
            retStr = ResManager.loadKDString("按年累计", "AccResultListExportHelper_35", SYSTEM_NAME, new Object[0]);
        } else if(SWCStringUtils.equals(periodType, "2")){
            retStr = ResManager.loadKDString("按季累计", "AccResultListExportHelper_36", SYSTEM_NAME, new Object[0]);
        } else if(SWCStringUtils.equals(periodType, "3")){
            retStr = ResManager.loadKDString("按月累计", "AccResultListExportHelper_37", SYSTEM_NAME, new Object[0]);
        } else if(SWCStringUtils.equals(periodType, "4")){
            retStr = ResManager.loadKDString("自定期间", "AccResultListExportHelper_38", SYSTEM_NAME, new Object[0]);
        } else if(SWCStringUtils.equals(periodType, "5")){
            retStr = ResManager.loadKDString("按半年累计", "AccResultListExportHelper_52", SYSTEM_NAME, new Object[0]);
        } else if(SWCStringUtils.equals(periodType, "6")){
            retStr = ResManager.loadKDString("按薪资期间", "AccResultListExportHelper_53", SYSTEM_NAME, new Object[0]);
        }
        return retStr;
    }

    /**
     *  将数据写入正文区域
     * @param sheet
     * @param exportDataList
     * @param headMap
     */
    private void createContentColumn(SXSSFSheet sheet, List<Map<String,Object>> exportDataList, Map<String, String> headMap) {
        // Appends rows after the current last row, one per map, with columns in headMap iteration
        // order. The caller must hold the export lock. Rows 0 to 3 already exist, so the first
        // page starts at getLastRowNum() + 1 = 4. An empty or null list leaves the sheet
        // untouched.
        if (exportDataList == null || exportDataList.size() == 0) {
            return;
        }
        //行号，标识下一次创建行的操作
        int rowIndex = sheet.getLastRowNum() + 1;
        for (Map<String,Object> exportDataMap : exportDataList) {
            SXSSFRow contentRow = sheet.createRow(rowIndex);
            //列序号, 标识第几列,操作要创建的列
            int columnIndex = 0;
            // Column order comes from the header map, so it must iterate in the same order as
            // write2ExportHead saw, which the LinkedHashMap from getExportHeaders guarantees.
            for (Map.Entry<String, String> entry : headMap.entrySet()) {
                SXSSFCell columnCell = contentRow.createCell(columnIndex);
                String key = entry.getKey();
                // Every row map must carry an Integer scale; buildExportData copies it onto each
                // row for this reason.
                int scale = (int)exportDataMap.get("scale");
                Object value = exportDataMap.get(key);
                parseCellValue(columnCell, value, scale);
                // The type is set after the value, so the final cell type is numeric only for
                // Integer values and text for everything else.
                columnCell.setCellType(getValueType(value));
                columnIndex++;
            }
            rowIndex++;
        }
    }

    /**
     *  获取数值字段的显示样式
     * @param wb
     * @param cellStyle
     * @param scale
     */
    private static void getNumberCellStyle(final SXSSFWorkbook wb, final CellStyle cellStyle, int scale) {
        // Builds a grouped number format with scale decimal places: scale 2 gives "#,##0.00", and
        // scale 0 or less gives "#,##0".
        DataFormat format = wb.createDataFormat();
        String styleStr = "#,##0";
        StringBuilder sb = new StringBuilder(styleStr);
        if (scale > 0) {
            sb.append('.');
            for(int i=0; i < scale; i++) {
                sb.append('0');
            }
        }
        cellStyle.setDataFormat(format.getFormat(sb.toString()));
    }

    /**
     * 向单元格中设置数据
     * @param cell  单元格对象
     * @param value  数值
     * @param scale  小数位数
     */
    private void parseCellValue(SXSSFCell cell, Object value, int scale) {
        // Writes value by its runtime type. Null leaves the cell blank, and types not listed, such
        // as Boolean, are skipped. BigDecimal is rounded HALF_UP to scale and written as text,
        // e.g. 1234.5 at scale 2 gives "1234.50" and 0.125 gives "0.13".
        if (value == null) {
            return;
        }
        if (value instanceof String) {
            cell.setCellValue(value.toString());
        } else if (value instanceof Integer) {
            cell.setCellValue((Integer) value);
        } else if (value instanceof BigDecimal) {
            BigDecimal bdVal = (BigDecimal) value;
            String valStr = bdVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
            cell.setCellValue(valStr);
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
        } else if (value instanceof Long) {
            cell.setCellValue((Long) value);
        } else if (value instanceof OrmLocaleValue) {
            // Localized values are written through toString.
            cell.setCellValue(value.toString());
        }
    }

    /**
     * 获取正文单元格类型
     * @param value
     * @return
     */
    private CellType getValueType(Object value) {
        // Only Integer values keep a numeric cell type; BigDecimal amounts were already turned
        // into strings by parseCellValue.
        if (value instanceof Integer) {
            return CellType.NUMERIC;
        }
        return CellType.STRING;
    }

    /**
     *  获取累加结果对应的累加明细数据
     * @param accResultIdList
     * @param relationMap
     * @return
     */
    private Map<Long, List<Map<String, Object>>> getAccDetailExportData(List<Long> accResultIdList, Map<Long, String> relationMap) {

        // Loads accumulation details for the given result ids, groups them by result id, and as a
        // side effect fills relationMap with calculation-person id to file number from
        // hsas_calperson. If no details match, it returns an empty map and leaves relationMap
        // untouched.
        Map<Long, List<Map<String, Object>>> dataMap = new HashMap<>(16);

        String field = "accresult.id,calpersonid,caltask.number,caltask.name,caltask.period.name,caltask.STARTDATE,caltask.ENDDATE,caltask.paydate,currency.name,initvalue,currentvalue,index";
        // Sorting by index ascending means each result's list, and hence its exported detail rows,
        // follows the detail sequence number.
        String orderBy = "index asc";
        QFilter qFilter = new QFilter("accresult.id", QCP.in, accResultIdList);
        SWCDataServiceHelper accDetailHelper = new SWCDataServiceHelper("hsas_accdetails");
        DynamicObjectCollection accDetailList = accDetailHelper.queryOriginalCollection(field, new QFilter[]{qFilter},orderBy);
        if (accDetailList.isEmpty()) {
            return new HashMap<>(0);
        }

        //收集所有匹配到的累加结果明细的计薪人员id，用于查询档案编号
        List<Long> calPersonIdList = new ArrayList<>(10);

        Map<String, Object> detailMap = null;
        // Rows arrive in index order across all results; get-or-create keeps that order within
        // each result's list.
        for (DynamicObject dataObj : accDetailList) {
            Long accResultId = dataObj.getLong("accresult.id");

            List<Map<String, Object>> detailList = dataMap.get(accResultId);
            if (detailList == null) {
                detailList = new ArrayList<>(10);
                dataMap.put(accResultId, detailList);
            }
            detailMap = new HashMap<>(16);

            //收集计薪人员id，便于后续查询档案编号
            calPersonIdList.add(dataObj.getLong("calpersonid"));

            detailMap.put("calPersonId", dataObj.get("calpersonid"));
            detailMap.put("caltasknumber", dataObj.get("caltask.number"));
            detailMap.put("caltaskname", dataObj.get("caltask.name"));
            detailMap.put("period", dataObj.get("caltask.period.name"));
            // Period dates are stored as yyyy-MM-dd strings, so they end up in text cells.
            if (dataObj.get("caltask.STARTDATE") != null) {
                Date date = dataObj.getDate("caltask.STARTDATE");
                detailMap.put("periodstartdate", SWCDateTimeUtils.format(date, "yyyy-MM-dd"));
            } else {
                detailMap.put("periodstartdate", null);
            }
            if (dataObj.get("caltask.ENDDATE") != null) {
                Date date = dataObj.getDate("caltask.ENDDATE");
                detailMap.put("periodenddate", SWCDateTimeUtils.format(date, "yyyy-MM-dd"));
            } else {
                detailMap.put("periodenddate", null);
            }
            if (dataObj.get("caltask.paydate") != null) {
                Date date = dataObj.getDate("caltask.paydate");
                detailMap.put("periodpaydate", SWCDateTimeUtils.format(date, "yyyy-MM-dd"));
            } else {
                detailMap.put("periodpaydate", null);
            }
            detailMap.put("entrycurrency", dataObj.get("currency.name"));

            // Missing initial or current values count as zero, so the detail result value is
            // always their sum, e.g. 100.00 + 25.50 = 125.50, or 25.50 when the initial value is
            // null.
            BigDecimal initValue = dataObj.getBigDecimal("initvalue");
            if(initValue == null){
                initValue = BigDecimal.ZERO;
            }
            detailMap.put("initvalue", initValue);
            BigDecimal currentValue = dataObj.getBigDecimal("currentvalue");
            if(currentValue == null){
                currentValue = BigDecimal.ZERO;
            }
            detailMap.put("currentvalue", currentValue);
            detailMap.put("entryresultval", initValue.add(currentValue));
            detailMap.put("entryindex", dataObj.get("index"));

            detailList.add(detailMap);
        }

        //查询档案编号

        field = "id,filenumber";
        // Second query maps each collected calculation-person id to its file number for the detail
        // file number column.
        qFilter = new QFilter("id", QCP.in, calPersonIdList);

        DynamicObjectCollection calPersons = new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection(field, new QFilter[]{qFilter});

        for (DynamicObject dataObj : calPersons) {
            Long calPersonId = dataObj.getLong("id");
            String salaryFileNumber = dataObj.getString("filenumber");
            relationMap.put(calPersonId, salaryFileNumber);
        }

        return dataMap;
    }

    /**
     *  获取累加结果数据列表
     * @param filters
     * @param currentPage
     * @param pageSize
     * @param scaleMap
     * @param orderBy
     * @param accResultIdList
     * @return
     */
    private List<Map<String, Object>> getAccAdjustExportData(QFilter[] filters, int currentPage, int pageSize, Map<Long, Integer> scaleMap, String orderBy, List<Long> accResultIdList) {
        // Loads one page of hsas_accresult with its adjustment entries and converts each result to
        // a map. Result ids are appended to accResultIdList for the detail query. For
        // natural-person dimension "0", number and name are later replaced from hsas_personhr.
        List<Map<String, Object>> dataList = new ArrayList<>(10);

        String field = "id,personindexid,employee.person.number,salaryfile.number,employee.person.name,acc.number,acc.name,instancenum,startdate,enddate,dimension1,dimension2,dimension3,dimension4,dimension5,acc.periodtype,acc.bsedstrategy,acc.accdimension,acc.dataprecision,currency.name,resultvalue,adjustamount,adjustdescript,adjusttime,adjustperson.name,adjustperson.number,currency.amtprecision,";

        // currentPage is passed as the 0-based page index together with the page size, using the
        // caller's filters and order.
        DynamicObject[] coll = BusinessDataServiceHelper.load("hsas_accresult", field, filters, orderBy, currentPage, pageSize);
        Set<Long> personIndexSet = new HashSet<>(16);
        for(DynamicObject dataObj : coll){
            // Person index ids are collected only for dimension "0", so the hsas_personhr query
            // covers just those results.
            if("0".equals(dataObj.getString("acc.accdimension"))){
                personIndexSet.add(dataObj.getLong("personindexid"));
            }
            Map<String, Object> accResultMap = new HashMap<>(20);

            // Output parameter: the caller uses these ids to fetch this page's accumulation
            // details.
            accResultIdList.add(dataObj.getLong("id"));

            accResultMap.put("id", dataObj.getLong("id"));
            accResultMap.put("personindexid", dataObj.getLong("personindexid"));
            accResultMap.put("employeepersonnumber", dataObj.get("employee.person.number"));
            accResultMap.put("salaryfilenumber", dataObj.get("salaryfile.number"));
            accResultMap.put("employeepersonname", dataObj.get("employee.person.name"));
            accResultMap.put("accnumber", dataObj.get("acc.number"));
            accResultMap.put("accname", dataObj.get("acc.name"));
            accResultMap.put("instancenum", dataObj.get("instancenum"));
            // Result dates are stored as yyyy-MM-dd strings, null when absent.
            if (dataObj.get("startdate") != null) {
                Date date = dataObj.getDate("startdate");
                accResultMap.put("startdate", SWCDateTimeUtils.format(date, "yyyy-MM-dd"));
            } else {
                accResultMap.put("startdate", null);
            }
            if (dataObj.get("enddate") != null) {
                Date date = dataObj.getDate("enddate");
                accResultMap.put("enddate", SWCDateTimeUtils.format(date, "yyyy-MM-dd"));
            } else {
                accResultMap.put("enddate", null);
            }
            accResultMap.put("dimension1", dataObj.get("dimension1"));
            accResultMap.put("dimension2", dataObj.get("dimension2"));
            accResultMap.put("dimension3", dataObj.get("dimension3"));
            accResultMap.put("dimension4", dataObj.get("dimension4"));
            accResultMap.put("dimension5", dataObj.get("dimension5"));
            accResultMap.put("accperiodtype", dataObj.get("acc.periodtype"));
            accResultMap.put("accbsedstrategy", dataObj.get("acc.bsedstrategy"));
            accResultMap.put("accdimension", dataObj.get("acc.accdimension"));
            accResultMap.put("currencyname", dataObj.get("currency.name"));
            // resultvalue is left out when null, which later reads as null and leaves the cell
            // blank.
            if(dataObj.get("resultvalue") != null){
                accResultMap.put("resultvalue", dataObj.get("resultvalue"));
            }
            DynamicObject currencyObj = dataObj.getDynamicObject("currency");
            DynamicObject accObj = dataObj.getDynamicObject("acc");
            // Scale is resolved per result and travels with every row built from it.
            int scale = getDecimalScale(currencyObj, accObj, scaleMap);
            //将金额精度一直传递下去
            accResultMap.put("scale", scale);
            //调整明细
            DynamicObjectCollection adjustColl = dataObj.getDynamicObjectCollection("adjustentry");
            List<Map<String, Object>> adjustList = new ArrayList<>(10);
            // 调整时间由小到大 排序
            if (!adjustColl.isEmpty()) {
                // Adjustments are sorted by adjustment time ascending in the loaded collection
                // itself before conversion, so row order follows time; those without a time come
                // last.
                Collections.sort(adjustColl, new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        return Comparator.nullsLast(Comparator.<Date>naturalOrder())
                                .compare(o1.getDate("adjusttime"), o2.getDate("adjusttime"));
                    }
                });
            }
            for (DynamicObject adjustObj : adjustColl) {
                Map<String, Object> adjustMap = new HashMap<>(5);
                adjustMap.put("adjustamount", adjustObj.get("adjustamount"));
                adjustMap.put("adjustreason", adjustObj.get("adjustdescript"));
                if (adjustObj.get("adjusttime") != null) {
                    Date date = adjustObj.getDate("adjusttime");
                    // Adjustment times keep the time of day, formatted yyyy-MM-dd HH:mm:ss.
                    adjustMap.put("adjusttime", SWCDateTimeUtils.format(date, "yyyy-MM-dd HH:mm:ss"));
                } else {
                    adjustMap.put("adjusttime", null);
                }
                adjustMap.put("adjustuser", adjustObj.get("adjustperson.name"));
                adjustMap.put("adjustnumber", adjustObj.get("adjustperson.number"));

                adjustList.add(adjustMap);
            }
            // adjustInfo is set only when non-empty, which buildExportData treats as zero
            // adjustments when absent.
            if(adjustList != null && adjustList.size() > 0) {
                accResultMap.put("adjustInfo", adjustList);
            }
            dataList.add(accResultMap);
        }

        //累加维度为自然人时，去人员档案那里查下工号和姓名
        Map<Long, DynamicObject> personHrMap = getPersonHrDataMap(personIndexSet);
        fillPersonNumberAndName(personHrMap, dataList);

        return dataList;
    }

    /**
     * Overwrites number and name only for rows with dimension "0" that have a match by
     * personindexid; other rows keep their employee values. An empty lookup map returns at once.
     */
    private void fillPersonNumberAndName(Map<Long, DynamicObject> personHrMap, List<Map<String, Object>> dataList) {

        if(personHrMap.size() == 0){
            return;
        }
        DynamicObject personObj = null;
        for(Map<String, Object> tempMap : dataList) {
            if(!"0".equals(tempMap.get("accdimension"))){
                continue;
            }
            // personindexid was stored as a Long via getLong, matching the Long keys of
            // personHrMap.
            personObj = personHrMap.get(tempMap.get("personindexid"));
            if(personObj != null){
                tempMap.put("employeepersonnumber", personObj.getString("number"));
                tempMap.put("employeepersonname", personObj.getString("name"));
            }
        }
    }

    /**
     * Queries current hsas_personhr records for the given person index ids and keys them by
     * personindexid; when two records share an id the first one is kept. An empty set returns an
     * empty map without querying.
     */
    private Map<Long, DynamicObject> getPersonHrDataMap(Set<Long> personIndexSet) {

        if(personIndexSet.size() == 0){
            return new HashMap<>(0);
        }

        SWCDataServiceHelper personHrHelper = new SWCDataServiceHelper("hsas_personhr");
        QFilter filter = new QFilter("personindexid",QCP.in,personIndexSet);
        // Restricts the query to the current version of each history record.
        filter.and(BaseDataHisHelper.getHisCurrFilter());
        DynamicObjectCollection personHrData = personHrHelper.queryOriginalCollection("id,number,name,personindexid",new QFilter[]{filter});
        return personHrData.stream()
                .collect(Collectors.toMap(obj -> obj.getLong("personindexid"), obj -> obj, (k1, k2) -> k1));
    }

    /**
     * Decimal places for amounts. The currency's amtprecision wins when a currency is present.
     * Otherwise the accumulator's dataprecision id is looked up in scaleMap, falling back to 2.
     * With no data precision or accumulator the result is also 2. E.g. no currency, dataprecision
     * id 5 and scaleMap {5=4} give 4; id 5 missing from scaleMap gives 2.
     */
    private int getDecimalScale(DynamicObject currencyObj, DynamicObject accObj, Map<Long, Integer> scaleMap) {
        if(!SWCObjectUtils.isEmpty(currencyObj)){
            //累计结果字段中的币种类型如果有就直接取币种中的
            return currencyObj.getInt("amtprecision");
        } else {
            //如果没有就去取累加器的数据
            if(!SWCObjectUtils.isEmpty(accObj)){
                //取累加器中数据精度
                DynamicObject dataPrecisionObj = accObj.getDynamicObject("dataprecision");
                if(!SWCObjectUtils.isEmpty(dataPrecisionObj)){
                    int scale = 2;
                    long dataPrecisionId = dataPrecisionObj.getLong("id");
                    //去缓存中取
                    if(scaleMap.get(dataPrecisionId) != null){
                        scale = scaleMap.get(dataPrecisionId);
                    }
                    return scale;
                }
            }
        }
        return 2;
    }


    /**
     * 设置列宽，生成下载地址
     * @param headers
     * @param sheet
     * @param fileName
     * @param totalPages
     * @param stopWatch
     * @param countDownLatch
     * @param downLoadTaskId
     * @param progressInfo
     * @param totalElements
     * @throws IOException
     */
    private void flushAll(Map<String, String> headers, SXSSFSheet sheet,String fileName,
                          int totalPages, StopWatch stopWatch, CountDownLatch countDownLatch,
                          String downLoadTaskId, CalTableExportProgressInfo progressInfo, int totalElements,
                          IFormView view) throws IOException {

        //设置列宽
        List<Map<String, String>> headList = SWCExportDataHelper.HeadMapToListMap(headers);
        // Quadruples the current width of one column per header, e.g. a default-width column
        // becomes four times as wide.
        for(int i =0; i< headList.size(); i++){
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 4);
        }
        //生成下载地址
        String url = safeWriteFile(sheet.getWorkbook(), fileName);
        SWCPageCache pageCache = new SWCPageCache(view);
        Double percent;
        // Zero or negative page counts are treated as complete, which also avoids dividing by
        // zero.
        if(totalPages <= 0){
            percent = 100.0;
        }else {
            // flushAll only runs after the latch reached zero, so this normally yields 100.
            percent = (totalPages - countDownLatch.getCount())*100.0/totalPages;
        }
        // The url is cached and set on the progress object only when progress reaches 100; its key
        // uses the "url" prefix with the download task id.
        if(percent.intValue() >= 100){
            pageCache.put("url" + downLoadTaskId, url);
            pageCache.put(PROGRESS + downLoadTaskId, percent);
            pageCache.put(COMPLETE + downLoadTaskId, totalElements);
            pageCache.saveChanges();
            progressInfo.setUrl(url);
        }

        // Final task-cache update reports every element as completed.
        double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
        TaskUtil.addTaskInfoToCache(progressInfo, Long.valueOf(totalElements),
                progress, totalElements, downLoadTaskId);

        // Stops the watch started in exportAccResultDetailData and logs total time and remaining
        // latch count.
        stopWatch.stop();
        logger.info("ending export data: {},countdown: {}", stopWatch.toString(), countDownLatch.getCount());
    }

    /**
     * 生成Excel文件，并上传到服务器，获取下载地址
     * @param wb
     * @param fileName
     * @return
     * @throws IOException
     */
    private String safeWriteFile(SXSSFWorkbook wb, String fileName) throws IOException {

        // Serializes the whole workbook into memory, wraps the bytes in an input stream, uploads
        // it as fileName + ".xlsx", and returns the url produced by SWCURLHelper for app "hsas"
        // and entity hsas_accresult. On any exception it logs the message and returns "". Both
        // streams are closed in finally.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            fileName = fileName + ".xlsx";
            String downloadUrl = getDownLoadUrl(inStream, fileName);
            return SWCURLHelper.getSafeUrl("hsas", "hsas_accresult", downloadUrl);
        } catch (Exception e) {
            logger.info(e.getMessage());
        } finally {
            if (null != outStream) {
                outStream.close();
            }
           if (null != inStream) {
                inStream.close();
            }
        }
        return "";

    }

    /**
     * Uploads to the attachment file service under a path built from the current context's tenant
     * and account with the "accResultExport" category, then turns the stored path into a full
     * attachment url. A request context must be set on the calling thread.
     */
    private String getDownLoadUrl(InputStream inStream, String fileName) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), "accResultExport", fileName);
        FileItem item = new FileItem(fileName, pathParam, inStream);
        String path = fileService.upload(item);
        return UrlService.getAttachmentFullUrl(path);
    }

    /**
     * Creates an export log entry and immediately fills it in as finished, with total and complete
     * both set to total, the given url, and status and type codes "1" and "3".
     */
    public void writeAccExportLog(int total, IFormView view, String url) {
        String prefixName = ResManager.loadKDString("累加结果", "AccResultListExportHelper_48", SYSTEM_NAME, new Object[0]);
        // The bill file id is the localized prefix, a dash and a random UUID with its hyphens
        // removed, i.e. 32 hex characters.
        String billfileid = prefixName + "-" + UUID.randomUUID().toString().trim().replace("-", "");
        Object exportLogId = ExportLogHelper.create("", billfileid, total, "1");
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        // Reloads the log record that create returned an id for, so the extra fields can be set
        // and saved with BusinessDataWriter.
        DynamicObject dyn = (DynamicObject) BusinessDataReader.loadSingle(exportLogId, objType);
        dyn.set("total", total);
        dyn.set("complete", total);
        dyn.set("exportstatus", "1");
        dyn.set("finishtime", new Date());
        dyn.set("downloadurl", url);
        dyn.set("expttype", "3");
        BusinessDataWriter.save(objType, new DynamicObject[] {dyn});
    }

    /**
     * 将界面上的表头写入excel
     * @param sheet
     * @param headMap
     * @return
     */
    private Sheet write2ExportHead(SXSSFSheet sheet, Map<String, String> headMap) {
        //sheet的第3行，填写列头
        int row = 3;
        // Header row is row 3, directly below the three rows from writeAbstractRows;
        // createContentColumn relies on it being the last row before data.
        SXSSFRow headRow = sheet.createRow(row);
        SXSSFWorkbook wb = sheet.getWorkbook();

        int index = 0;
        for (Map.Entry<String, String> entry : headMap.entrySet()) {
            SXSSFCell cell = headRow.createCell(index);
            String headString = entry.getValue();
            cell.setCellValue(headString);
            // Headers whose text starts with "*" (the marker getExportHeaders adds for required
            // columns) get the red-font header style.
            if (headString.startsWith("*")) {
                CellStyle headColumnStyle = getHeadColumnStyle(wb, true);
                cell.setCellStyle(headColumnStyle);
            } else {
                CellStyle headColumnStyle = getHeadColumnStyle(wb, false);
                cell.setCellStyle(headColumnStyle);
            }
            index++;
        }
        return sheet;
    }

    /**
     * Builds a new style with only a red font, used for the instruction cell.
     */
    private CellStyle getFontRedRowStyle(SXSSFWorkbook wb) {
        CellStyle columnStyle = wb.createCellStyle();
        Font font = wb.createFont();
        font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
        columnStyle.setFont(font);
        return columnStyle;
    }

    /**
     * 列标题居中，
     * @param wb
     * @return
     */
    private CellStyle getFontCenterStyle(SXSSFWorkbook wb) {
        // Thin borders, white solid fill and centered text, with the hidden flag set; a new style
        // object on every call.
        CellStyle columnStyle = wb.createCellStyle();
        columnStyle.setBorderBottom(BorderStyle.THIN);
        columnStyle.setBorderBottom(BorderStyle.THIN);
        columnStyle.setBorderTop(BorderStyle.THIN);
        columnStyle.setBorderLeft(BorderStyle.THIN);
        columnStyle.setBorderRight(BorderStyle.THIN);
        columnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.WHITE.getIndex());
        columnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        columnStyle.setAlignment(HorizontalAlignment.CENTER);
        columnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        columnStyle.setHidden(true);
        return columnStyle;
    }

    /**
     * Grey solid fill, thin borders and centered text; required columns also get a red font. A new
     * style and font are created on every call.
     */
    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb, boolean isMust) {
        CellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(true);
        if (isMust) {
            //如果是必录字段，字体颜色设置为红色
            Font font = wb.createFont();
            font.setColor(HSSFColor.HSSFColorPredefined.RED.getIndex());
            headColumnStyle.setFont(font);
        }
        return headColumnStyle;
    }

    /**
     * 获取导出的表头部分
     * @return
     */
    public Map<String,String> getExportHeaders() {
        // Defines the export columns. The LinkedHashMap's insertion order fixes the column order
        // of both the header row and the data rows. Each key must match a key buildExportData
        // puts, or that column stays empty. The 35 entries line up by position with the key row
        // from writeAbstractRows.
        Map<String, String> headerMap = new LinkedHashMap<>(16);
        // Prefix marking required columns; write2ExportHead checks for it to colour the header
        // red.
        final String strPre = "*";
        headerMap.put("employeepersonnumber", strPre.concat(ResManager.loadKDString("工号", "AccResultListExportHelper_0", SYSTEM_NAME, new Object[0])));
        headerMap.put("salaryfilenumber", ResManager.loadKDString("档案编号", "AccResultListExportHelper_1", SYSTEM_NAME, new Object[0]));
        headerMap.put("employeepersonname", ResManager.loadKDString("姓名", "AccResultListExportHelper_2", SYSTEM_NAME, new Object[0]));
        headerMap.put("accnumber", strPre.concat(ResManager.loadKDString("累加器编码", "AccResultListExportHelper_3", SYSTEM_NAME, new Object[0])));
        headerMap.put("accname", ResManager.loadKDString("累加器名称", "AccResultListExportHelper_4", SYSTEM_NAME, new Object[0]));
        headerMap.put("instancenum", strPre.concat(ResManager.loadKDString("累加实例号", "AccResultListExportHelper_5", SYSTEM_NAME, new Object[0])));
        headerMap.put("startdate", ResManager.loadKDString("累加开始日期", "AccResultListExportHelper_6", SYSTEM_NAME, new Object[0]));
        headerMap.put("enddate", ResManager.loadKDString("累加结束日期", "AccResultListExportHelper_7", SYSTEM_NAME, new Object[0]));
        headerMap.put("dimension1", ResManager.loadKDString("累加子维度1", "AccResultListExportHelper_8", SYSTEM_NAME, new Object[0]));
        headerMap.put("dimension2", ResManager.loadKDString("累加子维度2", "AccResultListExportHelper_9", SYSTEM_NAME, new Object[0]));
        headerMap.put("dimension3", ResManager.loadKDString("累加子维度3", "AccResultListExportHelper_10", SYSTEM_NAME, new Object[0]));
        headerMap.put("dimension4", ResManager.loadKDString("累加子维度4", "AccResultListExportHelper_11", SYSTEM_NAME, new Object[0]));
        headerMap.put("dimension5", ResManager.loadKDString("累加子维度5", "AccResultListExportHelper_12", SYSTEM_NAME, new Object[0]));
        headerMap.put("accperiodtype", ResManager.loadKDString("累加频度", "AccResultListExportHelper_13", SYSTEM_NAME, new Object[0]));
        headerMap.put("accbsedstrategy", ResManager.loadKDString("累加生效策略", "AccResultListExportHelper_14", SYSTEM_NAME, new Object[0]));
        headerMap.put("accdimension", ResManager.loadKDString("累加维度", "AccResultListExportHelper_15", SYSTEM_NAME, new Object[0]));
        headerMap.put("currencyname", ResManager.loadKDString("币种", "AccResultListExportHelper_16", SYSTEM_NAME, new Object[0]));
        headerMap.put("resultvalue", ResManager.loadKDString("累加结果值", "AccResultListExportHelper_17", SYSTEM_NAME, new Object[0]));
        headerMap.put("entryfilenumber", ResManager.loadKDString("累加明细档案编号", "AccResultListExportHelper_18", SYSTEM_NAME, new Object[0]));
        headerMap.put("caltasknumber", ResManager.loadKDString("核算任务编码", "AccResultListExportHelper_19", SYSTEM_NAME, new Object[0]));
        headerMap.put("caltaskname", ResManager.loadKDString("核算任务名称", "AccResultListExportHelper_20", SYSTEM_NAME, new Object[0]));
        headerMap.put("period", ResManager.loadKDString("期间", "AccResultListExportHelper_21", SYSTEM_NAME, new Object[0]));
        headerMap.put("periodstartdate", ResManager.loadKDString("期间开始日期", "AccResultListExportHelper_22", SYSTEM_NAME, new Object[0]));
        headerMap.put("periodenddate", ResManager.loadKDString("期间结束日期", "AccResultListExportHelper_23", SYSTEM_NAME, new Object[0]));
        headerMap.put("periodpaydate", ResManager.loadKDString("预计支付日期", "AccResultListExportHelper_24", SYSTEM_NAME, new Object[0]));
        headerMap.put("entrycurrency", ResManager.loadKDString("累加明细币种", "AccResultListExportHelper_25", SYSTEM_NAME, new Object[0]));
        headerMap.put("initvalue", ResManager.loadKDString("初始值", "AccResultListExportHelper_26", SYSTEM_NAME, new Object[0]));
        headerMap.put("currentvalue", ResManager.loadKDString("当前值", "AccResultListExportHelper_27", SYSTEM_NAME, new Object[0]));
        headerMap.put("entryresultval", ResManager.loadKDString("累加明细结果值", "AccResultListExportHelper_28", SYSTEM_NAME, new Object[0]));
        headerMap.put("entryindex", ResManager.loadKDString("顺序号", "AccResultListExportHelper_29", SYSTEM_NAME, new Object[0]));
        headerMap.put("adjustamount", strPre.concat(ResManager.loadKDString("调整值", "AccResultListExportHelper_30", SYSTEM_NAME, new Object[0])));
        headerMap.put("adjustreason", strPre.concat(ResManager.loadKDString("调整原因", "AccResultListExportHelper_31", SYSTEM_NAME, new Object[0])));
        headerMap.put("adjusttime", ResManager.loadKDString("调整时间", "AccResultListExportHelper_32", SYSTEM_NAME, new Object[0]));
        headerMap.put("adjustuser", ResManager.loadKDString("调整人", "AccResultListExportHelper_33", SYSTEM_NAME, new Object[0]));
        headerMap.put("adjustnumber", ResManager.loadKDString("调整人工号", "AccResultListExportHelper_34", SYSTEM_NAME, new Object[0]));

        return headerMap;
    }

}
