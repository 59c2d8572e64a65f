/*
 * Calculation details, messages and tips are exported in the background into xlsx workbooks held
 * by the attachment file service. Each export writes its file url, progress and completed count
 * into the form view's page cache, under keys ending in the download task id. The test polls that
 * cache for the url, opens the first sheet and checks the headers, the row order and the codes
 * turned into text. Details exports also leave a progress object in the task-info cache region.
 * Each test starts from a cleared store, with user 3 set up through CalTestData.
 */
package kd.swc.hsas.business.cal.calreport.helper;

import static kd.swc.hsas.business.cal.CalTestData.ref;
import static kd.swc.hsas.business.cal.CalTestData.save;
import static kd.swc.hsas.business.cal.CalTestData.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.cal.calreport.dto.CalDetailExportDto;
import kd.swc.hsas.common.utils.TaskUtil;
import kd.swc.hsas.common.vo.CalTableExportProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CalDetailExportHelperTest {

    private final CalDetailExportHelper helper = new CalDetailExportHelper();

    @BeforeEach
    void setUp() {
        EntityStore.clear();
        user(3L);
    }

    private static DynamicObject file(String number, String name) {
        // The employee number gets an "E" prefix, so file "F000" shows "EF000" in the employee
        // number column.
        DynamicObject employee = save("hsas_employee", "showname", name, "empnumber", "E" + number);
        return save("hsas_salaryfile", "number", number, "employee", ref("hsas_employee", employee.getLong("id")));
    }

    private static String awaitUrl(FormView view, String taskId) throws InterruptedException {
        // The cache is checked before each 100 ms sleep, with up to 300 tries, about 30 seconds. A
        // null return then fails the caller's assertion instead of hanging.
        for (int i = 0; i < 300 && view.getPageCache().get("url" + taskId) == null; i++) {
            Thread.sleep(100L);
        }
        return view.getPageCache().get("url" + taskId);
    }

    private static Sheet sheet(String url) throws Exception {
        // Reads the first sheet of the stored workbook; the stream and the workbook are both
        // closed on leaving the block.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url);
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            return workbook.getSheetAt(0);
        }
    }

    /** Calculation details exported page by page to a workbook, with progress in the page and task caches. */
    @Test
    void exportCalculationDetails() throws Exception {
        long record = EntityStore.nextId();
        // Zero-padded numbers F000 to F149 make text order match creation order. Even i get status
        // "2" and odd i get "1", so row 1 is i=0 and row 150 is i=149.
        for (int i = 0; i < 150; i++) {
            DynamicObject file = file(String.format("F%03d", i), "N" + i);
            save("hsas_caldetail", "calrecord", record, "salaryfile", ref("hsas_salaryfile", file.getLong("id")),
                    "calstatus", i % 2 == 0 ? "2" : "1", "failtype", "4", "errorelement", "E", "failmsg", "m" + i);
        }
        // A detail of the next record id must be filtered out, or the sheet would hold 151 data
        // rows.
        save("hsas_caldetail", "calrecord", record + 1, "calstatus", "1");
        FormView view = new FormView("p1");
        // The latch count matches the 2 passed as the fourth argument; the empty export below
        // pairs 0 with a zero-count latch in the same way.
        CountDownLatch latch = new CountDownLatch(2);
        helper.mutiThreadExport(RequestContext.get(), "details", helper.getExportHeaders(), 2,
                new QFilter[] {new QFilter("calrecord", "=", record)}, latch, view, 150, "dl1", "hsas_calreport");

        String url = awaitUrl(view, "dl1");
        assertNotNull(url);
        // Progress is stored as the string form of a double, and the completed count equals the
        // 150 total passed in.
        assertEquals("100.0", view.getPageCache().get("progressdl1"));
        assertEquals("150", view.getPageCache().get("completedl1"));
        Sheet sheet = sheet(url);
        assertEquals("details", sheet.getSheetName());
        // POI row indexes start at 0, so a last row of 150 means the header plus 150 data rows.
        assertEquals(150, sheet.getLastRowNum());
        assertEquals("档案编号", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals("失败原因", sheet.getRow(0).getCell(6).getStringCellValue());
        assertEquals("F000", sheet.getRow(1).getCell(0).getStringCellValue());
        assertEquals("EF000", sheet.getRow(1).getCell(2).getStringCellValue());
        // Column 3 shows status "2" as text and column 4 shows fail type "4" as text, not the raw
        // codes.
        assertEquals("失败", sheet.getRow(1).getCell(3).getStringCellValue());
        assertEquals("公式错误", sheet.getRow(1).getCell(4).getStringCellValue());
        assertEquals("成功", sheet.getRow(150).getCell(3).getStringCellValue());
        assertEquals("m149", sheet.getRow(150).getCell(6).getStringCellValue());
        // The same task id keys a CalTableExportProgressInfo in the task-info region, which
        // repeats the url and the count.
        CalTableExportProgressInfo info = SWCAppCache.get(TaskUtil.TASK_INFO_CACHE_REGION).get("dl1", CalTableExportProgressInfo.class);
        assertEquals(url, info.getUrl());
        assertEquals(150, info.getComplete());

        // A filter on record -1 matches nothing and the total is 0. A workbook with only the
        // header row is still produced, and progress still reads 100.0.
        helper.mutiThreadExport(RequestContext.get(), "none", helper.getExportHeaders(), 0,
                new QFilter[] {new QFilter("calrecord", "=", -1L)}, new CountDownLatch(0), view, 0, "dl0");
        assertEquals(0, sheet(awaitUrl(view, "dl0")).getLastRowNum());
        assertEquals("100.0", view.getPageCache().get("progressdl0"));
    }

    /** Calculation messages and tip messages export the same way, with the tip type described. */
    @Test
    void exportMessagesAndTips() throws Exception {
        long record = EntityStore.nextId();
        DynamicObject file = file("F1", "Li");
        DynamicObject formula = save("hsas_formula", "name", "Base");
        // The "second" message is saved before "first" but has index 2. Row 1 holding "first"
        // shows that messages are ordered by index, not by insertion.
        save("hsas_calmessage", "calrecord", record, "salaryfile", ref("hsas_salaryfile", file.getLong("id")),
                "formula", ref("hsas_formula", formula.getLong("id")), "message", "second", "index", 2);
        save("hsas_calmessage", "calrecord", record, "salaryfile", ref("hsas_salaryfile", file.getLong("id")),
                "formula", ref("hsas_formula", formula.getLong("id")), "message", "first", "index", 1);
        save("hsas_caltipmessage", "calrecord", record, "salaryfile", ref("hsas_salaryfile", file.getLong("id")),
                "type", "1", "message", "tip");

        FormView view = new FormView("p2");
        CalDetailExportDto messages = new CalDetailExportDto();
        messages.setHeaders(helper.getCalMessageExportHeaders());
        messages.setFilters(new QFilter[] {new QFilter("calrecord", "=", record)});
        helper.exportCalMessageData("messages", messages, 1, new CountDownLatch(1), view, 2, "dl2");
        Sheet messageSheet = sheet(awaitUrl(view, "dl2"));
        assertEquals("计算公式", messageSheet.getRow(0).getCell(3).getStringCellValue());
        assertEquals("first", messageSheet.getRow(1).getCell(4).getStringCellValue());
        // Column 3 of a data row resolves the formula reference to the formula's name.
        assertEquals("Base", messageSheet.getRow(2).getCell(3).getStringCellValue());

        CalDetailExportDto tips = new CalDetailExportDto();
        tips.setHeaders(helper.getCalTipsMessageExportHeaders());
        tips.setFilters(messages.getFilters());
        // Tips are exported without a latch. Type "1" is written as its description, and column 1
        // takes the employee's show name through the salary file.
        helper.exportCalTipsMessageData("tips", tips, 1, view, 1, "dl3");
        Sheet tipSheet = sheet(awaitUrl(view, "dl3"));
        assertEquals("数据缺失", tipSheet.getRow(1).getCell(3).getStringCellValue());
        assertEquals("Li", tipSheet.getRow(1).getCell(1).getStringCellValue());
        assertEquals("1", view.getPageCache().get("completedl3"));

        // Only "amount" maps to a numeric cell here; other keys, null included, give a string cell
        // without an exception.
        assertEquals(CellType.NUMERIC, CalDetailExportHelper.getCellType("amount"));
        assertEquals(CellType.STRING, CalDetailExportHelper.getCellType("date"));
        assertEquals(CellType.STRING, CalDetailExportHelper.getCellType(null));
    }
}
