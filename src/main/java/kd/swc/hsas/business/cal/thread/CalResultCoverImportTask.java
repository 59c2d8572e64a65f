/*
 * Imports one page of uploaded result-cover rows on a pool thread: the rows are checked and
 * saved by the cover mode's service (which also reports progress), and the page's errors and
 * covered items are returned. The latch is counted down however the page ends.
 */
package kd.swc.hsas.business.cal.thread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.service.ResultCoverService;

/**
 * Runs one page per call; when call returns, its map holds the same two keys, "errDataList" (error
 * maps) and "importData" (Long to Long-list map), whether the page succeeded or failed.
 */
public class CalResultCoverImportTask implements Callable<Map<String, Object>> {

    private static final Log logger = LogFactory.getLog(CalResultCoverImportTask.class);

    private final String traceId;
    private final String coverType;
    /** The spreadsheet row number of the page's first row. */
    private final int dataIndex;
    private final CountDownLatch countDownLatch;
    private final int precision;
    private final Long taskId;
    private final Map<String, Map<String, String>> salaryItemMap;
    private final List<Map<Integer, String>> dataRow;
    private final List<Map<Integer, String>> dataHead;
    private final Boolean taxCalEnable;
    /**
     * Request context of the submitting thread; the pool thread has its own, so call installs a
     * copy of this one before any service work.
     */
    private final RequestContext requestContext;

    public CalResultCoverImportTask(String traceId, String coverType, int dataIndex, CountDownLatch countDownLatch,
            int precision, Long taskId, Map<String, Map<String, String>> salaryItemMap,
            List<Map<Integer, String>> dataRow, List<Map<Integer, String>> dataHead, Boolean taxCalEnable,
            RequestContext requestContext) {
        this.traceId = traceId;
        this.coverType = coverType;
        this.dataIndex = dataIndex;
        this.countDownLatch = countDownLatch;
        this.precision = precision;
        this.taskId = taskId;
        this.salaryItemMap = salaryItemMap;
        this.dataRow = dataRow;
        this.dataHead = dataHead;
        this.taxCalEnable = taxCalEnable;
        this.requestContext = requestContext;
    }

    @Override
    public Map<String, Object> call() {
        // The result containers are created and put in the map before the try, so entries the
        // service adds before an exception are still returned.
        List<Map<String, String>> errDataList = new ArrayList<>(10);
        Map<Long, List<Long>> importData = new HashMap<>(16);
        Map<String, Object> result = new HashMap<>(2);
        result.put("errDataList", errDataList);
        result.put("importData", importData);
        try {
            // Must come first: the service lookup and the save run under this copied context.
            RequestContext.copyAndSet(requestContext);
            // The third header row holds the column titles.
            Map<Integer, String> titleRow = dataHead.size() > 2 ? dataHead.get(2) : new HashMap<>(0);
            // The service is picked by cover type; the title map it gets is empty when the head
            // has fewer than three rows.
            ResultCoverService service = CalResultCoverHelper.getResultCoverService(coverType);
            // Only errDataList and importData are passed by reference and read back; the three
            // fresh lists are not kept after the call.
            service.doSaveImportResultCoverData(traceId, dataIndex, new ArrayList<>(10), precision, salaryItemMap,
                    titleRow, dataRow, taskId, new ArrayList<DynamicObject>(10), errDataList,
                    new ArrayList<DynamicObject>(10), importData, taxCalEnable);
        } catch (Exception exception) {
            logger.error("CalResultCoverImportTask error", exception);
            // Any exception adds one page-level entry: for a page starting at row 4 with message
            // "x", dataIndex is "4", isAll "0", fileNumber empty and errMsg the prefix plus "x"; a
            // null message is appended as "null".
            errDataList.add(assembleErrMap(exception.getMessage()));
        } finally {
            // Counted down in finally so a caller awaiting the latch is released even when the
            // page fails; an Error is not caught, so it still counts down but escapes without a
            // result.
            countDownLatch.countDown();
        }
        return result;
    }

    private Map<String, String> assembleErrMap(String message) {
        Map<String, String> errMap = new HashMap<>(4);
        errMap.put("dataIndex", String.valueOf(dataIndex));
        errMap.put("isAll", "0");
        errMap.put("fileNumber", "");
        errMap.put("errMsg", ResManager.loadKDString("导入失败：", "CalResultCoverImportTask_0", "swc-hsas-business",
                new Object[0]) + message);
        return errMap;
    }
}
