/*
 * Builds accumulator results, their detail rows and adjustment entries in the in-memory entity
 * store, runs the helper's multi-threaded export and checks the workbook it writes. It also checks
 * the progress keys left in the page cache, the task info in the app cache and the export log. The
 * export finishes asynchronously, so each test polls up to 200 times at 100 ms, about 20 seconds,
 * for a finished signal before opening the file at the URL the export recorded. setUp resets the
 * store and request context before every test, so ids and rows never carry over between tests.
 */
package kd.swc.hsas.business.accumulator.accresultlist;

import static kd.swc.hsas.business.StoreRows.rec;
import static kd.swc.hsas.business.StoreRows.ref;
import static kd.swc.hsas.business.StoreRows.row;
import static kd.swc.hsas.business.StoreRows.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;

class AccResultListExportHelperTest {

    /**
     * Milliseconds in a day, used to offset dates from START; for example START + 30 * DAY is
     * 2024-01-31 UTC, the period end used below.
     */
    private static final long DAY = 86400000L;
    private static final Date START = new Date(1704067200000L); // 2024-01-01 UTC

    /**
     * The current user is the next id from the cleared store's sequence rather than a fixed
     * number.
     */
    @BeforeEach
    void setUp() {
        EntityStore.clear();
        RequestContext context = new RequestContext();
        context.setCurrUserId(EntityStore.nextId());
        RequestContext.set(context);
    }

    /**
     * Saves a person and then an employee that refers to it; the assertions expect the export to
     * show the person's number and name in columns 0 and 2.
     */
    private static DynamicObject employee(String number, String name) {
        return save("hsas_employee", "person", ref(save("hsas_person", "number", number, "name", name)));
    }

    /**
     * Returns null for a cell that does not exist, so assertions can tell an absent cell from an
     * empty-string cell ("").
     */
    private static String text(Row row, int column) {
        return row.getCell(column) == null ? null : row.getCell(column).getStringCellValue();
    }

    /** Two results (3 details + 2 adjustments; a natural-person one with none) to a workbook, progress and export log. */
    @Test
    void exportsAccumulatorResults() throws Exception {
        // The currency's amtprecision of 2 matches the two-decimal texts the sheet is expected to
        // hold, such as 125.5 appearing as "125.50".
        DynamicObject cny = save("bd_currency", "name", "人民币", "amtprecision", 2);
        // A bare precision id: both accumulators refer to it, and it is the key of the map passed
        // to the export with the value 3.
        long precision = EntityStore.nextId();
        DynamicObject acc1 = save("hsas_accumulator", "number", "ACC1", "name", "个税累计", "periodtype", "1",
            "bsedstrategy", "1", "accdimension", "1", "dataprecision", ref("bd_precision", precision));
        DynamicObject acc2 = save("hsas_accumulator", "number", "ACC2", "name", "自然人累计", "periodtype", "2",
            "bsedstrategy", "3", "accdimension", "0", "dataprecision", ref("bd_precision", precision));
        // result1 is built without being saved, so its adjustment rows can be added first; it is
        // saved once they are in place.
        DynamicObject result1 = rec("hsas_accresult", "employee", ref(employee("E001", "张三")),
            "salaryfile", ref(save("hsas_salaryfile", "number", "SF001")), "acc", acc1, "currency", cny,
            "instancenum", "1", "startdate", START, "enddate", new Date(START.getTime() + 30 * DAY),
            "resultvalue", new BigDecimal("125.5"));
        DynamicObject user = save("bos_user", "number", "U01", "name", "管理员");
        // The two adjustments are added out of time order (two days after START, then one day);
        // row 4 is expected to show the one-day adjustment 先调 and row 5 the two-day one 后调, so the
        // export orders adjustments by time.
        row(result1, "adjustentry", "adjustamount", new BigDecimal("10"), "adjustdescript", "后调",
            "adjusttime", new Date(START.getTime() + 2 * DAY), "adjustperson", ref(user));
        row(result1, "adjustentry", "adjustamount", new BigDecimal("5"), "adjustdescript", "先调",
            "adjusttime", new Date(START.getTime() + DAY), "adjustperson", ref(user));
        EntityStore.save(result1);
        // result2 has no salary file, only personindexid 77; the hsas_personhr record saved next
        // under that id supplies P77 and 自然人甲, expected in the last sheet row.
        DynamicObject result2 = save("hsas_accresult", "employee", ref(employee("E002", "李四")), "acc", acc2,
            "personindexid", 77L, "instancenum", "2");
        save("hsas_personhr", "personindexid", 77L, "number", "P77", "name", "自然人甲", "iscurrentversion", "1",
            "datastatus", "1");
        // Its filenumber SF001-A is expected in column 18 of result1's first row.
        DynamicObject calPerson = save("hsas_calperson", "filenumber", "SF001-A");
        // the detail query names the task's period dates "STARTDATE"/"ENDDATE"; the store keeps names as written
        DynamicObject task = save("hsas_calpayrolltask", "number", "T-01", "name", "一月工资",
            "period", ref(save("hsbs_calperiod", "name", "2024-01")), "STARTDATE", START,
            "ENDDATE", new Date(START.getTime() + 30 * DAY), "paydate", new Date(START.getTime() + 35 * DAY));
        // Details are saved in descending index order, 3, 2, 1, and the one with index 2 gets a
        // null initvalue, to check the blanks in the exported detail rows.
        for (int i = 3; i >= 1; i--) {
            save("hsas_accdetails", "accresult", ref(result1), "calpersonid", calPerson.getPkValue(), "caltask", ref(task),
                "currency", ref(cny), "initvalue", i == 2 ? null : new BigDecimal("100"), "currentvalue",
                new BigDecimal("25.5"), "index", i);
        }

        AccResultListExportHelper helper = new AccResultListExportHelper();
        Map<String, String> headers = helper.getExportHeaders();
        // 35 headers, so the data columns checked below run from 0 to 34.
        assertEquals(35, headers.size());
        FormView view = new FormView("page1");
        QFilter[] filters = {new QFilter("id", "in", Arrays.asList(result1.getPkValue(), result2.getPkValue()))};
        // "T1" is the task key: the page cache keys progressT1, completeT1 and urlT1 and the app
        // cache entry checked below all carry it.
        helper.mutiThreadExport(RequestContext.get(), "ignored", headers, 1, filters, new CountDownLatch(1), view, 2,
            "T1", Collections.singletonMap(precision, 3));

        // Polls for the first export log whose exportstatus is "1"; if none appears in time, log
        // stays null and the next assertion fails.
        DynamicObject log = null;
        for (int i = 0; i < 200 && log == null; i++) {
            Thread.sleep(100L);
            List<DynamicObject> logs = EntityStore.select("bos_exportlog", null);
            log = logs.isEmpty() || !"1".equals(logs.get(0).getString("exportstatus")) ? null : logs.get(0);
        }
        // complete is 2, one for each exported result; billfileid is 累加结果- followed by 32
        // lowercase hex characters.
        assertEquals("3", log.getString("expttype"));
        assertEquals(2, log.getInt("complete"));
        assertTrue(log.getString("billfileid").matches("累加结果-[0-9a-f]{32}"));
        assertTrue(log.getString("downloadurl").endsWith(".xlsx"));

        SWCPageCache pageCache = new SWCPageCache(view);
        assertEquals(100.0, pageCache.get("progressT1", Double.class));
        assertEquals(2, pageCache.get("completeT1", Integer.class));
        String url = pageCache.get("urlT1", String.class);
        // The app-cache task info must carry the same URL and count as the page cache.
        CalTableExportProgressInfo info = SWCAppCache.get(TaskUtil.TASK_INFO_CACHE_REGION).get("T1", CalTableExportProgressInfo.class);
        assertEquals(url, info.getUrl());
        assertEquals(2, info.getComplete());

        try (InputStream in = new URL(url).openStream(); XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            assertTrue(sheet.getSheetName().startsWith("导出数据_累加结果系统默认模板_"));
            // Rows 0 to 3 are the template header: row 0 the title, row 2 the field keys
            // (resultvalue in column 17), row 3 the captions; data starts at row 4.
            assertEquals("累加结果 # hsas_calresult", text(sheet.getRow(0), 0));
            assertEquals("resultvalue", text(sheet.getRow(2), 17));
            assertEquals("*工号", text(sheet.getRow(3), 0));
            // Last row 7 means four data rows: result1 takes three (its three details and two
            // adjustments run side by side, giving max(3, 2) = 3 rows) and result2 takes one.
            assertEquals(7, sheet.getLastRowNum());
            Row first = sheet.getRow(4);
            assertEquals(Arrays.asList("E001", "SF001", "张三", "ACC1", "个税累计", "1", "2024-01-01"),
                Arrays.asList(text(first, 0), text(first, 1), text(first, 2), text(first, 3), text(first, 4),
                    text(first, 5), text(first, 6)));
            assertEquals(Arrays.asList("按年累计", "期间开始日期", "计薪人员", "人民币", "125.50", "SF001-A", "T-01"),
                Arrays.asList(text(first, 13), text(first, 14), text(first, 15), text(first, 16), text(first, 17),
                    text(first, 18), text(first, 19)));
            // Columns 30 to 34 hold one adjustment per row; the first row carries the earlier 5.00
            // adjustment.
            assertEquals(Arrays.asList("2024-01", "2024-01-01", "125.50", "5.00", "先调", "管理员", "U01"),
                Arrays.asList(text(first, 21), text(first, 22), text(first, 28), text(first, 30), text(first, 31),
                    text(first, 33), text(first, 34)));
            Row second = sheet.getRow(5);
            // continuation rows and missing values leave blank cells
            assertEquals("", text(second, 0));
            assertEquals("25.50", text(second, 28));
            assertEquals("后调", text(second, 31));
            // The third row has a detail but no third adjustment, so the adjustment amount column
            // is blank.
            Row third = sheet.getRow(6);
            assertEquals("", text(third, 30));
            Row natural = sheet.getRow(7);
            // The natural-person row takes its number and name from hsas_personhr; it has no
            // result value and no task, so columns 17 and 19 are empty.
            assertEquals(Arrays.asList("P77", "自然人甲", "按季累计", "预计支付日期", "自然人", "", ""),
                Arrays.asList(text(natural, 0), text(natural, 2), text(natural, 13), text(natural, 14),
                    text(natural, 15), text(natural, 17), text(natural, 19)));
        }
    }

    /** An adjustment without a time is exported after the timed ones. */
    @Test
    void adjustmentWithoutTimeComesLast() throws Exception {
        // One result with two adjustments and no details; the adjustment without a time is added
        // first.
        DynamicObject result = rec("hsas_accresult", "employee", ref(employee("E001", "张三")),
            "acc", save("hsas_accumulator", "number", "ACC1"));
        row(result, "adjustentry", "adjustamount", BigDecimal.ONE, "adjustdescript", "无时间");
        row(result, "adjustentry", "adjustamount", BigDecimal.TEN, "adjustdescript", "有时间", "adjusttime", START);
        EntityStore.save(result);
        FormView view = new FormView("page2");
        AccResultListExportHelper helper = new AccResultListExportHelper();
        // No filter is passed, and an empty precision map and an explicit "id asc" order are
        // given; this test polls for the URL instead of the export log.
        helper.mutiThreadExport(RequestContext.get(), "ignored", helper.getExportHeaders(), 1, null,
            new CountDownLatch(1), view, 1, "T2", Collections.emptyMap(), "id asc");

        SWCPageCache pageCache = new SWCPageCache(view);
        for (int i = 0; i < 200 && pageCache.get("urlT2", String.class) == null; i++) {
            Thread.sleep(100L);
        }
        try (InputStream in = new URL(pageCache.get("urlT2", String.class)).openStream();
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            // Last row 5 means two data rows, one for each adjustment.
            assertEquals(5, sheet.getLastRowNum());
            assertEquals(Arrays.asList("有时间", "无时间"), Arrays.asList(text(sheet.getRow(4), 31), text(sheet.getRow(5), 31)));
        }
    }
}
