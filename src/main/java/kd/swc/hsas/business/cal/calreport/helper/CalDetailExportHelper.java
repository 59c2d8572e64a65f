/*
 * Builds Excel (xlsx) exports of payroll calculation detail records, calculation messages and
 * calculation tip messages, uploads each file as an attachment and reports progress to the page
 * cache and to a task cache. Each export starts a one-off background task. That task creates a
 * streaming workbook with a styled header row, then fetches records in pages of 100 rows and
 * writes each page at its own row offset below the header. The detail and message exports hand
 * their pages to a shared export thread pool, serialise sheet writes with a local lock, and wait
 * on a caller-supplied latch (whose count must equal the page count) before saving. The tips
 * export reads its pages one after another on a single thread. Progress counters and the final
 * download URL are stored under cache keys that end with the download task id.
 */
package kd.swc.hsas.business.cal.calreport.helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.swc.hsas.business.cal.calreport.dto.CalDetailExportDto;
import kd.swc.hsas.business.cal.export.SWCExportDataHelper;
import kd.swc.hsas.common.constants.CalTableExportProgressConstants;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.business.threadpool.SWCThreadPoolFactory;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalTipsTypeEnum;
import kd.swc.hsbp.common.enums.FailureTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Holds no instance fields, so one instance can run several exports. All per-export state lives in
 * the task lambdas and in cache entries keyed by the download task id.
 */
public class CalDetailExportHelper{
    private static final Log logger = LogFactory.getLog(CalDetailExportHelper.class);

    /**
     * Application name passed to ResManager.loadKDString for every localised header and status
     * label.
     */
    private static final String SYSTEM_NAME = "swc-hsas-business";

    /**
     * 内容行开始行数
     */
    private static final int CONTENT_ROW_START_LINE = 1;
    /**
     * Page-cache key prefixes that get the download task id appended, so exports running on the
     * same view keep separate progress and completed-row counters.
     */
    private static final String PROGRESS="progress";
    private static final String COMPLETE="complete";
    /**
     * Rows fetched per page. It also fixes where each page starts in the sheet: currentPage *
     * PAGESIZE + 1, so page 3 starts at row 301. Only pages 0 to totalPages-1 are fetched, so the
     * totalPages passed in must cover all rows at this size.
     */
    private static final int PAGESIZE=100;

    /**
     * Keys must match the keys getCalMessageData puts in each row map. The LinkedHashMap's
     * insertion order fixes the column order.
     */
    public Map<String, String> getCalMessageExportHeaders(){
        Map<String, String> headerMap = new LinkedHashMap<>(16);
        headerMap.put("filenumber", ResManager.loadKDString("档案编号", "CalDetailExportHelper_1", SYSTEM_NAME, new Object[0]));
        headerMap.put("name", ResManager.loadKDString("姓名", "CalDetailExportHelper_2", SYSTEM_NAME, new Object[0]));
        headerMap.put("empnumber", ResManager.loadKDString("工号", "CalDetailExportHelper_3", SYSTEM_NAME, new Object[0]));
        headerMap.put("formula", ResManager.loadKDString("计算公式", "CalDetailExportHelper_21", SYSTEM_NAME, new Object[0]));
        headerMap.put("message", ResManager.loadKDString("消息文本", "CalDetailExportHelper_22", SYSTEM_NAME, new Object[0]));
        return headerMap;
    }

    /**
     * Keys must match those built by getCalTipsMessageData. The "type" column receives the
     * CalTipsTypeEnum description, not the stored code.
     */
    public Map<String, String> getCalTipsMessageExportHeaders(){
        Map<String, String> headerMap = new LinkedHashMap<>(16);
        headerMap.put("filenumber", ResManager.loadKDString("档案编号", "CalDetailExportHelper_1", SYSTEM_NAME, new Object[0]));
        headerMap.put("name", ResManager.loadKDString("姓名", "CalDetailExportHelper_2", SYSTEM_NAME, new Object[0]));
        headerMap.put("empnumber", ResManager.loadKDString("工号", "CalDetailExportHelper_3", SYSTEM_NAME, new Object[0]));
        headerMap.put("type", ResManager.loadKDString("计算提示类型", "CalDetailExportHelper_24", SYSTEM_NAME, new Object[0]));
        headerMap.put("message", ResManager.loadKDString("提示信息", "CalDetailExportHelper_25", SYSTEM_NAME, new Object[0]));
        return headerMap;
    }

    /**
     * 得到标题头， map的key:列ID，value:列名称
     */
    public Map<String, String> getExportHeaders() {
        // 显示数据 不能使用HashMap
        Map<String, String> headerMap = new LinkedHashMap<>(16);
        // Keys are the flattened field paths used by getExportData. The calstatus and failtype
        // keys are what make createContentColumn translate codes into labels.
        headerMap.put("salaryfilenumber", ResManager.loadKDString("档案编号", "CalDetailExportHelper_1", SYSTEM_NAME, new Object[0]));
        headerMap.put("salaryfileemployeeshowname", ResManager.loadKDString("姓名", "CalDetailExportHelper_2", SYSTEM_NAME, new Object[0]));
        headerMap.put("salaryfileemployeeempnumber", ResManager.loadKDString("工号", "CalDetailExportHelper_3", SYSTEM_NAME, new Object[0]));
        headerMap.put("calstatus", ResManager.loadKDString("计算状态", "CalDetailExportHelper_4", SYSTEM_NAME, new Object[0]));
        headerMap.put("failtype", ResManager.loadKDString("失败类型", "CalDetailExportHelper_5", SYSTEM_NAME, new Object[0]));
        headerMap.put("errorelement", ResManager.loadKDString("出错元素", "CalDetailExportHelper_6", SYSTEM_NAME, new Object[0]));
        headerMap.put("failmsg", ResManager.loadKDString("失败原因", "CalDetailExportHelper_7", SYSTEM_NAME, new Object[0]));
        return headerMap;
    }


    /**
     * 计算表导出多线程导出
     *
     * @param fileName
     * @param headers
     * @param countDownLatch
     * @param filters
     */
    @Deprecated
    public void mutiThreadExport(RequestContext ctx,String fileName, Map<String, String> headers, int totalPages, QFilter[] filters,
                                    CountDownLatch countDownLatch, IFormView view, int totalElements, String downLoadTaskId) {
        // Passes "hsas_calreport" as the entity number. That value is used only when building the
        // download URL in safeWriteFile.
        mutiThreadExport(ctx,fileName,headers,totalPages,filters,countDownLatch,view,totalElements,downLoadTaskId,"hsas_calreport");
    }
    /**
     * 计算表导出多线程导出
     *
     * @param fileName
     * @param headers
     * @param countDownLatch
     * @param filters
     */
    public void mutiThreadExport(RequestContext ctx,String fileName, Map<String, String> headers, int totalPages, QFilter[] filters,
                                 CountDownLatch countDownLatch, IFormView view, int totalElements, String downLoadTaskId,String entityNumber) {
        // One progress object shared by every page worker of this export and by flushAll. It is
        // refilled and handed to TaskUtil.addTaskInfoToCache each time a page finishes.
        CalTableExportProgressInfo progressInfo = new CalTableExportProgressInfo();
        logger.info("calDetails data start export");
            // Returns at once. The whole export runs on a one-off thread, and the outer catch only
            // logs, so the caller learns the outcome through the caches, never through an
            // exception.
            ThreadPools.executeOnce("EXPORT_EXCEL_POOL_ASYNC", () -> {
                try {
                    // Copies the caller's request context onto this thread, because the data loads
                    // and the attachment path in getDownLoadUrl read the tenant and account from
                    // it.
                    RequestContext.copyAndSet(ctx);
                    StopWatch stopWatch = new StopWatch();
                    stopWatch.start();
                    logger.info("starting export calDetails data: {}", stopWatch.toString());
                    // Try-with-resources closes the workbook after flushAll has written it, or
                    // right away if the latch times out.
                    try (SXSSFWorkbook wb = new SXSSFWorkbook(1000)) {
                        SXSSFSheet sheet = wb.createSheet();
                        // A window of -1 keeps every row in memory. Pages finish in any order, and
                        // a streaming sheet cannot create a row below one it has already flushed,
                        // so early flushing would break out-of-order pages.
                        sheet.setRandomAccessWindowSize(-1);
                        wb.setSheetName(0, fileName);
                        // The header takes row 0, so content starts at CONTENT_ROW_START_LINE.
                        write2ExportHead(sheet, headers);
                        // Shared by the page workers because POI sheets are not thread-safe. Only
                        // sheet writes happen under it; loading the data still runs in parallel.
                        ReentrantLock lock = new ReentrantLock();
                        for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                            int currentPage = pageIndex;
                            SWCThreadPoolFactory.getCommonExportThreadpool().execute(() -> {
                                int exportCount = 0;
                                try {
                                    RequestContext.copyAndSet(ctx);
                                    // Each worker loads its own page index, ordered by file
                                    // number. Because the rows are placed at an offset computed
                                    // from that index, the sheet keeps file-number order whatever
                                    // order the workers finish in.
                                    List<Map<String, Object>> data = getExportData(filters, currentPage, PAGESIZE);
                                    // Taken before writing, so the completed counter adds the rows
                                    // actually loaded for this page.
                                    exportCount = data.size();
                                    lock.lock();
                                    // For example, page 2 with 100 rows fills sheet rows 201 to
                                    // 300.
                                    createContentColumn(sheet, currentPage * PAGESIZE + CONTENT_ROW_START_LINE, data, headers);
                                } catch (Exception e) {
                                    logger.error("CalTableExportPlugin.doExportAll.error. ", e);
                                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                                } finally {
                                    if (lock.isHeldByCurrentThread()) {
                                        lock.unlock();
                                    }
                                    // Counted down whether the page succeeded or failed, so one
                                    // failed page does not hold the waiting thread until the
                                    // timeout.
                                    countDownLatch.countDown();
                                    // Share of finished pages. For example, 3 of 8 pages done
                                    // gives 37.5, which is then rounded to two decimals with
                                    // HALF_EVEN.
                                    double percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
                                    double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
                                    // Adds this page's row count to the shared counter under a
                                    // distributed lock and returns the running total.
                                    long complete = updateProgress(downLoadTaskId, view, exportCount, progress);
                                    TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, (int)complete, downLoadTaskId);
                                }
                            });
                        }
                        // Waits up to ten minutes for every page. On timeout nothing is written
                        // and no URL is stored; the workbook is simply closed.
                        if (countDownLatch.await(10L, TimeUnit.MINUTES)) {
                            flushAll(headers, sheet, fileName, totalPages, stopWatch, countDownLatch, downLoadTaskId, progressInfo,
                                    totalElements, view,entityNumber);
                        }
                    } catch (Exception e) {
                        logger.error(e);
                        // Rethrown to the outer handler, which only logs it.
                        throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                    }
                } catch (Exception e) {
                    logger.error("mutiThreadExport Exception : ", e);
                }
            });
    }

    /**
     * Stores the percentage and adds exportCount to the completed-row counter in the page cache.
     * It does this under a distributed lock named after the task id, so parallel workers don't
     * overwrite each other's increments. Returns the new total, or 0 if the lock isn't obtained
     * within 12 seconds, in which case nothing is stored.
     */
    private long updateProgress(String downLoadTaskId, IFormView view, int exportCount, double progress) {
        String lockKey = "_updateExportCount_" + downLoadTaskId;
        DLock lock = DLock.create(lockKey);
        Long complete = 0L;
        try {
            if (lock.tryLock(12000)) {
                SWCPageCache pageCache = new SWCPageCache(view);
                pageCache.put(PROGRESS + downLoadTaskId, progress);
                complete = pageCache.get(COMPLETE + downLoadTaskId, Long.class);
                // The first page to finish finds no counter yet and starts from zero.
                if (complete == null) {
                    complete = 0L;
                }
                // For example, a stored 300 plus a page of 100 rows gives 400.
                complete = complete + exportCount;
                pageCache.put(COMPLETE + downLoadTaskId, complete);
                pageCache.saveChanges();
            }
        }finally {
            lock.unlock();
        }
        return complete;
    }

    /**
     * Widens the columns, uploads the workbook and, when every page has counted down, publishes
     * the URL, 100% progress and the total count in the page cache. The task cache is updated in
     * either case with the computed percentage.
     */
    private void flushAll(Map<String, String> headers, SXSSFSheet sheet, String fileName, int totalPages, StopWatch stopWatch,
            CountDownLatch countDownLatch, String downLoadTaskId, CalTableExportProgressInfo progressInfo, int totalElements, IFormView view,String entityNumber) throws IOException {
        List<Map<String, String>> headList = SWCExportDataHelper.HeadMapToListMap(headers);
        for (int i = 0; i < headList.size(); i++) {
            int columnWidth = sheet.getColumnWidth(i);
            // Multiplies each column's current width by four. There are as many columns as header
            // entries.
            sheet.setColumnWidth(i, columnWidth * 4);
        }
        String url = safeWriteFile(sheet.getWorkbook(), fileName, entityNumber);

        SWCPageCache pageCache=new SWCPageCache(view);
        Double percent;
        // With no pages there is nothing to wait for, so the export counts as finished and the
        // division below never sees a zero.
        if(totalPages<=0){
            percent=100.0;
        }
        else{
            percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
        }
        // intValue truncates, so only a fully counted-down latch publishes the URL; for example,
        // 99.9 would not.
        if(percent.intValue()>=100){
            pageCache.put("url"+downLoadTaskId, url);
            pageCache.put(PROGRESS + downLoadTaskId, percent);
            // The final completed count is the caller's totalElements, not the sum of the page
            // counts.
            pageCache.put(COMPLETE + downLoadTaskId, totalElements);
            pageCache.saveChanges();
            progressInfo.setUrl(url);
        }
        // The task cache gets totalElements as the completed count, whether or not the page cache
        // was updated above.
        double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
        TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, totalElements, downLoadTaskId);
        stopWatch.stop();
        logger.info("ending export data: {},countdown: {}", stopWatch.toString(), countDownLatch.getCount());
    }

    /**
     * 生成文件保存文件
     * @param wb
     * @param fileName
     * @return
     */
	public String safeWriteFile(SXSSFWorkbook wb, String fileName) {
		return safeWriteFile(wb, fileName, "hsas_calreport");
	}
    /**
     * Serialises the whole workbook into memory, uploads it as an .xlsx attachment and returns the
     * URL from SWCURLHelper.getSafeUrl for app "hsas" and the given entity. Any failure is logged
     * and rethrown as a KDBizException carrying the full stack trace; errors while closing the
     * streams are only logged.
     */
    private String safeWriteFile(SXSSFWorkbook wb, String fileName,String entityNumber) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            // 直接写入到输出流
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            // Copies the written bytes into an input stream, because the file service upload reads
            // from an InputStream.
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // Callers pass the name without an extension; for example, "report" becomes
            // "report.xlsx".
            fileName = fileName + ".xlsx";
            String downloadUrl = getDownLoadUrl(inStream, fileName);
            return SWCURLHelper.getSafeUrl("hsas", entityNumber, downloadUrl);
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } catch (IOException e) {
                logger.info(e.getMessage());
            }
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                logger.info(e.getMessage());
            }
        }
    }


    /**
     * Uploads the stream to the attachment file service under a path built from the current
     * tenant, the account and the "calReportExport" folder name, then turns the stored path into a
     * full attachment URL. It needs a request context on the current thread, which the export
     * tasks set with copyAndSet.
     */
    private String getDownLoadUrl(InputStream inStream, String fileName) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        RequestContext requestContext = RequestContext.get();
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(),
                "calReportExport", fileName);
        FileItem item = new FileItem(fileName, pathParam, inStream);
        String path = fileService.upload(item);
        return  UrlService.getAttachmentFullUrl(path);
    }

    /**
     * 创建内容行
     *
     * @param sheet
     * @param exportDataList
     * @param headMap
     */
    private void createContentColumn(SXSSFSheet sheet, Integer beginIndex, List<Map<String, Object>> exportDataList,
            Map<String, String> headMap) {
        // An empty page, such as one beyond the end of the data, writes no rows.
        if (exportDataList.isEmpty()) {
            return;
        }
        // 创建内容行
        for (int rowIndex = beginIndex; rowIndex < exportDataList.size() + beginIndex; rowIndex++) {
            // Sheet row and list index differ by beginIndex. For example, beginIndex 101 with 3
            // rows fills rows 101 to 103 from list items 0 to 2.
            SXSSFRow contentRow = sheet.createRow(rowIndex);
            int columnIndex;
            Map<String, Object> exportDataMap = null;
            exportDataMap=exportDataList.get(rowIndex - beginIndex);
            // 处理每一行的每一个单元格
            columnIndex = 0;
            // Walks the same header map as write2ExportHead, which is what keeps content cells
            // under the right headers. A header key missing from the row map gives a null value
            // and leaves the cell blank.
            for (Map.Entry<String, String> entry : headMap.entrySet()) {
                SXSSFCell columnCell = contentRow.createCell(columnIndex);
                String key = entry.getKey();
                Object value = exportDataMap.get(key);
                // Stored codes in these two columns are replaced by localised text before they are
                // written.
                if(SWCStringUtils.equals(key,"calstatus")||SWCStringUtils.equals(key,"failtype")){
                    value=getCalStatus(key,value);
                }
                // Every column is written as text, so numbers and codes appear as strings in the
                // sheet.
                String dataType = "text";
                parseCellValue(columnCell, value, dataType);
                columnCell.setCellType(getCellType(dataType));
                columnIndex++;
            }
        }
    }

    /**
     * Maps calstatus codes "1", "2" and "3" to the success, failure and terminated labels, and
     * maps failtype through FailureTypeEnum. An unmatched code, including the text "null" that
     * String.valueOf produces for a null value, gives an empty string.
     */
    private String getCalStatus(String key, Object value){
        String retStr="";
        if(SWCStringUtils.equals(key,"calstatus")){
            String strVal = String.valueOf(value);
            if(SWCStringUtils.equals(strVal,"1")){
                retStr =ResManager.loadKDString("成功", "CalDetailExportHelper_8", SYSTEM_NAME, new Object[0]);
            }
            else if(SWCStringUtils.equals(strVal,"2")){
                retStr =ResManager.loadKDString("失败", "CalDetailExportHelper_9", SYSTEM_NAME, new Object[0]);
            }
            else if(SWCStringUtils.equals(strVal,"3")){
                retStr =ResManager.loadKDString("终止", "CalDetailExportHelper_10", SYSTEM_NAME, new Object[0]);
            }

        }
        else{
            if(SWCStringUtils.equals(key,"failtype")){
                String strVal = String.valueOf(value);
                retStr= FailureTypeEnum.getDescByCode(strVal);
            }
        }
        // A null description from the enum lookup is turned into empty cell text.
        if(retStr==null){
            retStr="";
        }
        return retStr;
    }

    /**
     * Maps export data type names to POI cell types: "num" and "amount" become numeric, and
     * everything else (empty, null and "date" included) becomes string.
     */
    public static CellType getCellType(String dataType) {
        if (SWCStringUtils.isEmpty(dataType)) {
            return CellType.STRING;
        } else if (SWCStringUtils.equals(dataType, "num")) {
            return CellType.NUMERIC;
        } else if (SWCStringUtils.equals(dataType, "date")) {
            return CellType.STRING;
        } else if (SWCStringUtils.equals(dataType, "amount")) {
            return CellType.NUMERIC;
        } else {
            return CellType.STRING;
        }
    }

    /**
     * @param cell
     * @param value
     */
    public static void parseCellValue(SXSSFCell cell, Object value, String dataType) {

        // Only the "text" type writes anything, using the value's toString. A null value leaves
        // the cell blank, and any other type name leaves the cell untouched.
        if (SWCStringUtils.equals(dataType, "text")) {
            if (value != null) {
                cell.setCellValue(value.toString());
            }
            return;
        }
    }


    /**
     * Loads one page of tip messages ordered by file number and builds row maps keyed like
     * getCalTipsMessageExportHeaders. An unknown type code maps to null, which gives an empty
     * cell.
     */
    private List<Map<String, Object>> getCalTipsMessageData(QFilter[] filters, int currentPage, int pageSize,Map<String, String> calTipsTypeMap) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        String field = "salaryfile.number, salaryfile.employee.showname,salaryfile.employee.empnumber, type, message";
        String orderBy = "salaryfile.number asc";
        DynamicObject[] calMessageArray = BusinessDataServiceHelper.load("hsas_caltipmessage", field, filters, orderBy, currentPage, pageSize);
        Map<String, Object> tempMap = null;
        for (DynamicObject obj : calMessageArray) {
            tempMap = new LinkedHashMap<>(16);
            tempMap.put("filenumber", obj.getString("salaryfile.number"));
            tempMap.put("name", obj.getString("salaryfile.employee.showname"));
            tempMap.put("empnumber", obj.getString("salaryfile.employee.empnumber"));
            tempMap.put("type", calTipsTypeMap.get(obj.getString("type")));
            tempMap.put("message", obj.getString("message"));
            dataList.add(tempMap);
        }
        return dataList;
    }
    /**
     * Sorts by file number and then index, so each employee's messages keep their sequence across
     * pages. The index field is fetched only for sorting and is not added to the row.
     */
    private List<Map<String, Object>> getCalMessageData(QFilter[] filters, int currentPage, int pageSize) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        String field = "salaryfile.number, salaryfile.employee.showname, salaryfile.employee.empnumber, formula.name, message,index";
        String orderBy = "salaryfile.number asc,index asc";
        DynamicObject[] calMessageArray = BusinessDataServiceHelper.load("hsas_calmessage", field, filters, orderBy, currentPage, pageSize);
        Map<String, Object> tempMap = null;
        for (DynamicObject obj : calMessageArray) {
            tempMap = new LinkedHashMap<>(16);
            tempMap.put("filenumber", obj.getString("salaryfile.number"));
            tempMap.put("name", obj.getString("salaryfile.employee.showname"));
            tempMap.put("empnumber", obj.getString("salaryfile.employee.empnumber"));
            tempMap.put("formula", obj.getString("formula.name"));
            tempMap.put("message", obj.getString("message"));
            dataList.add(tempMap);
        }
        return dataList;
    }

    /**
     * 获取导出数据
     *
     * @param filters
     * @param currentPage
     * @param pageSize
     */
    private List<Map<String, Object>> getExportData(QFilter[] filters, int currentPage, int pageSize) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        String field = "salaryfile.number, salaryfile.employee.showname, salaryfile.employee.empnumber, calstatus, failtype, errorelement, failmsg";
        String orderBy = "salaryfile.number asc";
        // Keeps raw values so that calstatus and failtype codes can be translated later by
        // getCalStatus.
        DynamicObject[] coll = BusinessDataServiceHelper.load("hsas_caldetail", field, filters, orderBy, currentPage, pageSize);
        Map<String, Object> valueMap;
        DynamicObject dataObj;
        int size = coll.length;
        for(int i = 0; i < size; ++i) {
            dataObj = coll[i];
            valueMap = new LinkedHashMap<>(16);
            // Dotted field paths are flattened into keys (salaryfile.number becomes
            // salaryfilenumber) to match getExportHeaders.
            valueMap.put("salaryfilenumber", dataObj.get("salaryfile.number"));
            valueMap.put("salaryfileemployeeshowname", dataObj.get("salaryfile.employee.showname"));
            valueMap.put("salaryfileemployeeempnumber", dataObj.get("salaryfile.employee.empnumber"));
            valueMap.put("calstatus", dataObj.get("calstatus"));
            valueMap.put("failtype", dataObj.get("failtype"));
            valueMap.put("errorelement", dataObj.get("errorelement"));
            valueMap.put("failmsg", dataObj.get("failmsg"));
            dataList.add(valueMap);
        }
        return dataList;
    }

    /**
     * Writes row 0 with each header map value in map order, styles every cell, and returns the
     * same sheet.
     */
    private Sheet write2ExportHead(SXSSFSheet sheet, Map<String, String> headMap) {
        int row = 0;
        SXSSFRow headRow = sheet.createRow(row);
        SXSSFWorkbook wb = sheet.getWorkbook();
        int index = 0;
        for (Map.Entry<String, String> entry : headMap.entrySet()) {
            SXSSFCell cell = headRow.createCell(index);
            String headString = entry.getValue();
            cell.setCellValue(headString);
            // getHeadColumnStyle builds a fresh style on each call, so there is one style per
            // header cell.
            CellStyle headColumnStyle = getHeadColumnStyle(wb);
            cell.setCellStyle(headColumnStyle);
            index++;
        }
        return sheet;
    }

    /**
     * 获得标题样式
     */
    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        CellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);
        headColumnStyle.setBorderLeft(BorderStyle.THIN);
        headColumnStyle.setBorderRight(BorderStyle.THIN);
        // The grey fill shows only because the solid foreground pattern is set next.
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // The hidden flag only takes effect on a protected sheet, where it hides formulas; these
        // header cells hold plain text.
        headColumnStyle.setHidden(true);
        return headColumnStyle;
    }

    /**
     * Uses the same page fan-out as mutiThreadExport, but with getCalMessageData rows and headers
     * and filters from the DTO. Unlike mutiThreadExport, it estimates the completed count from
     * finished pages instead of summing the rows under a distributed lock.
     */
    public void exportCalMessageData(String fileName, CalDetailExportDto dto, int totalPages, CountDownLatch countDownLatch, IFormView view, int totalElements, String downLoadTaskId){
        logger.info("exportCalMessageData start" );
        // Captured on the caller's thread, because the background tasks have no context of their
        // own.
        RequestContext ctx = RequestContext.get();
        Map<String, String> headers = dto.getHeaders();
        QFilter[] filters = dto.getFilters();
        CalTableExportProgressInfo progressInfo = new CalTableExportProgressInfo();
        ThreadPools.executeOnce("EXPORT_EXCEL_POOL_ASYNC", () -> {
            try {
                RequestContext.copyAndSet(ctx);
                StopWatch stopWatch = new StopWatch();
                stopWatch.start();
                logger.info("starting exportCalMessageData : {}", stopWatch.toString());
                // The window set on the workbook here is overridden for this sheet by the -1 set
                // below.
                try (SXSSFWorkbook wb = new SXSSFWorkbook(CalTableExportProgressConstants.ROW_ACCESS_WINDOWS_SIZE)) {
                    SXSSFSheet sheet = wb.createSheet();
                    sheet.setRandomAccessWindowSize(-1);
                    wb.setSheetName(0, fileName);
                    write2ExportHead(sheet, headers);
                    ReentrantLock lock = new ReentrantLock();
                    for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                        int currentPage = pageIndex;
                        SWCThreadPoolFactory.getCommonExportThreadpool().execute(() -> {
                            try {
                                RequestContext.copyAndSet(ctx);
                                List<Map<String, Object>> data = getCalMessageData(filters, currentPage, PAGESIZE);
                                lock.lock();
                                createContentColumn(sheet, currentPage * PAGESIZE + CONTENT_ROW_START_LINE, data, headers);
                            } catch (Exception e) {
                                logger.error("exportCalMessageData getCalMessageData error. ", e);
                                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                            } finally {
                                if (lock.isHeldByCurrentThread()) {
                                    lock.unlock();
                                }
                                countDownLatch.countDown();
                                SWCPageCache pageCache = new SWCPageCache(view);
                                double percent = (totalPages - countDownLatch.getCount()) * 100.0 / totalPages;
                                double progress = BigDecimal.valueOf(percent).setScale(2, RoundingMode.HALF_EVEN).doubleValue();
                                long complete = 0L;
                                // When the total is under one page, any finished page counts as
                                // all rows. Otherwise finished pages × 100 is used; for example, 4
                                // of 10 pages gives 400, and flushAll later sets the exact total.
                                if (totalElements < PAGESIZE) {
                                    complete = totalElements;
                                } else {
                                    complete = (totalPages - countDownLatch.getCount()) * PAGESIZE;
                                }
                                pageCache.put(PROGRESS + downLoadTaskId, progress);
                                pageCache.put(COMPLETE + downLoadTaskId, complete);
                                pageCache.saveChanges();
                                TaskUtil.addTaskInfoToCache(progressInfo, totalElements, progress, (int) complete, downLoadTaskId);
                            }
                        });
                    }
                    if (countDownLatch.await(10L, TimeUnit.MINUTES)) {
                        // Uses "hsas_calmessage" as the entity number when building the download
                        // URL.
                        flushAll(headers, sheet, fileName, totalPages, stopWatch, countDownLatch, downLoadTaskId, progressInfo, totalElements, view, "hsas_calmessage");
                    }
                } catch (Exception e) {
                    logger.error("exportCalMessageData error", e);
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                }
            } catch (Exception e) {
                logger.error("exportCalMessageData Exception : ", e);
            }
        });
    }

    /**
     * Exports tip messages on one background thread, page after page, with no pool or latch. The
     * pageSize parameter is the number of pages to read, each of PAGESIZE rows. Exceptions are
     * logged and rethrown inside the task, so they never reach the caller.
     */
    public void exportCalTipsMessageData(String fileName, CalDetailExportDto dto, int pageSize, IFormView view, int totalCount, String downLoadTaskId){
        logger.info("exportCalTipsMessageData start,downLoadTaskId = {}",downLoadTaskId );
        RequestContext ctx = RequestContext.get();
        Map<String, String> headers = dto.getHeaders();
        QFilter[] filters = dto.getFilters();
        CalTableExportProgressInfo progressInfo = new CalTableExportProgressInfo();
        ThreadPools.executeOnce("EXPORT_CALTIPS_POOL_ASYNC", () -> {
            RequestContext.copyAndSet(ctx);
            logger.info("EXPORT_CALTIPS_POOL_ASYNC start,downLoadTaskId = {}",downLoadTaskId);
            // Built once per export, so every page translates type codes with a map lookup.
            Map<String,String> calTipsTypeMap=new HashMap<>(16);
            for(CalTipsTypeEnum typeEnum:CalTipsTypeEnum.values()){
                calTipsTypeMap.put(typeEnum.getCode(),typeEnum.getDesc());
            }
            try (SXSSFWorkbook wb = new SXSSFWorkbook(CalTableExportProgressConstants.ROW_ACCESS_WINDOWS_SIZE)) {
                SXSSFSheet sheet = wb.createSheet();
                sheet.setRandomAccessWindowSize(-1);
                wb.setSheetName(0, fileName);
                write2ExportHead(sheet, headers);
                // Running total across pages; it drives both progress values below.
                int exportCount=0;
                for (int pageIndex = 0; pageIndex < pageSize; pageIndex++) {
                    List<Map<String, Object>> data = getCalTipsMessageData(filters, pageIndex, PAGESIZE,calTipsTypeMap);
                    createContentColumn(sheet, pageIndex * PAGESIZE + CONTENT_ROW_START_LINE, data, headers);
                    exportCount+=data.size();
                    SWCPageCache pageCache=new SWCPageCache(view);
                    double progress=0.0;
                    // Reaching totalCount pins progress at 100 and the counter at totalCount. A
                    // totalCount of 0 always takes this branch, so the division below never sees
                    // zero.
                    if(exportCount>=totalCount){
                        progress=100.0;
                        pageCache.put(PROGRESS + downLoadTaskId, progress);
                        pageCache.put(COMPLETE + downLoadTaskId, totalCount);
                    }
                    else{
                        // 进度按百分比计算
                        progress=new BigDecimal(String.valueOf(exportCount)).multiply(BigDecimal.valueOf(100L)).divide(new BigDecimal(String.valueOf(totalCount)),2, RoundingMode.HALF_EVEN).doubleValue();
                        // For example, 250 of 1,000 rows gives 25.00.
                        pageCache.put(PROGRESS + downLoadTaskId, progress);
                        pageCache.put(COMPLETE + downLoadTaskId, exportCount);
                    }
                    pageCache.saveChanges();
                    TaskUtil.addTaskInfoToCache(progressInfo, totalCount, progress, exportCount, downLoadTaskId);
                }
                // Runs only after all pages are read. This overload always reports 100% and builds
                // the URL with the "hsas_calreport" entity.
                flushAll(headers, sheet, fileName, downLoadTaskId, progressInfo, totalCount, view);
                logger.info("EXPORT_CALTIPS_POOL_ASYNC end,downLoadTaskId = {}",downLoadTaskId);
            } catch (Exception e) {
                logger.error("exportCalTipsMessageData error", e);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
        });
        // Logged as soon as the task is queued, before the export has run.
        logger.info("exportCalTipsMessageData end");
    }
    /**
     * Always treats the export as finished: it widens the columns, uploads the file, and stores
     * the URL, 100% progress and the total count in both the page cache and the task cache.
     */
    private void flushAll(Map<String, String> headers, SXSSFSheet sheet, String fileName, String downLoadTaskId,
                          CalTableExportProgressInfo progressInfo, int totalElements, IFormView view) throws IOException {
        List<Map<String, String>> headList = SWCExportDataHelper.HeadMapToListMap(headers);
        for (int i = 0; i < headList.size(); i++) {
            int columnWidth = sheet.getColumnWidth(i);
            sheet.setColumnWidth(i, columnWidth * 4);
        }
        String url = safeWriteFile(sheet.getWorkbook(), fileName);

        SWCPageCache pageCache=new SWCPageCache(view);
        pageCache.put("url"+downLoadTaskId, url);
        pageCache.put(PROGRESS + downLoadTaskId, 100.0);
        pageCache.put(COMPLETE + downLoadTaskId, totalElements);
        pageCache.saveChanges();
        progressInfo.setUrl(url);
        TaskUtil.addTaskInfoToCache(progressInfo, totalElements, 100.0, totalElements, downLoadTaskId);
    }
}
