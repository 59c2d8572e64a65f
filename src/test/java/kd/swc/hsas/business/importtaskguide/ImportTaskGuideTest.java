/*
 * Checks the import guide end to end against the in-memory store. setUp saves a migration template
 * with eleven preset columns A to K and one salary-item column L. The export service writes that
 * template to the view's downloads, and the test fills two data rows in it and uploads the
 * workbook. The import service then returns a cache key at once and keeps working in the
 * background. awaitImport polls the app cache under that key until the counts add up, and the test
 * then checks the staged row, the import task and the failure workbook.
 */
package kd.swc.hsas.business.importtaskguide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.StoreRows;
import kd.swc.hsas.business.TestStore;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/** The blank template download, the asynchronous import of a filled template and its failure workbook. */
class ImportTaskGuideTest {

    /**
     * Supplies the import task, organisation and payroll group rows that the services resolve
     * against.
     */
    private ImportGuideFixture fx;
    /**
     * Saved in setUp; its id is the template id passed to both the export and the import service.
     */
    private DynamicObject tpl;

    @BeforeEach
    void setUp() {
        // Clears the store so the single staged row asserted later cannot come from an earlier
        // test.
        TestStore.reset();
        fx = new ImportGuideFixture();
        // Salary item with data type 1010; its name becomes the header of column L, index 11.
        DynamicObject item = StoreRows.save("hsbs_salaryitem", "name", "基本工资", "datatype", StoreRows.ref("x", 1010L));
        // Data rows are written from zero-based sheet row 2, the third row, which is what
        // startline 3 lines up with.
        tpl = StoreRows.rec("hsas_migrationtpl", "number", "T", "startline", 3, "endline", 100,
                "ismultimeoneperiod", Boolean.FALSE);
        for (int i = 1; i <= 11; i++) {
            StoreRows.row(tpl, "hsas_migrationtplent", "seq", i, "itemtype", "0", "itemid", (long) i,
                    "matchcolumn", String.valueOf((char) ('A' + i - 1)), "comment", "c" + i);
        }
        // Entry with seq 12 and itemtype "1" points at the salary item above, in column L.
        StoreRows.row(tpl, "hsas_migrationtplent", "seq", 12, "itemtype", "1", "itemid", item.getLong("id"),
                "matchcolumn", "L", "comment", "金额");
        // Saves the entries together with the head so the services can load the whole template by
        // id.
        EntityStore.save(tpl);
    }

    /**
     * Download and failure-file results are URL strings; try-with-resources closes the stream once
     * POI has parsed it.
     */
    private static Workbook read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new XSSFWorkbook(in);
        }
    }

    /**
     * The second test overwrites migrationtplId on this view to make the export fail.
     */
    private FormView guideView() {
        FormView view = new FormView("guide");
        view.getFormShowParameter().setCustomParam("migrationtplId", tpl.getLong("id"));
        view.getFormShowParameter().setCustomParam("writetasktype", "1");
        view.getFormShowParameter().setCustomParam("importTaskId", fx.importTask.getLong("id"));
        return view;
    }

    /**
     * Each upload gets a path with a fresh store id, so uploading twice in one test does not reuse
     * a path. The returned value is what the import service reads from.
     */
    private static String upload(Workbook workbook) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem("data.xlsx",
                "/import/" + EntityStore.nextId() + "/data.xlsx", new ByteArrayInputStream(out.toByteArray())));
    }

    /**
     * Polls at most 200 times with 50 ms sleeps, about ten seconds in all. It finishes when
     * successCount plus failCount equals total and, if withFile is set, the failure file URL is
     * also cached.
     */
    private static Map<String, Object> awaitImport(String cacheKey, int total, boolean withFile) throws InterruptedException {
        ISWCAppCache cache = SWCAppCache.get("import_cache_" + cacheKey);
        for (int i = 0; i < 200; i++) {
            Integer success = cache.get("successCount", Integer.class);
            Integer fail = cache.get("failCount", Integer.class);
            // withFile makes the wait also cover the failure workbook URL that the test reads
            // afterwards.
            if (success != null && success + fail == total && (!withFile || cache.get("fileUrl", String.class) != null)) {
                return java.util.Collections.singletonMap("success", success);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("import did not finish");
    }

    @Test
    void templateThenImportOfTheFilledTemplateThenFailureWorkbook() throws Exception {
        FormView view = guideView();
        new ImportTaskGuideExportService().exportExcelTemplate(view);
        assertEquals(1, view.getDownloads().size());
        Workbook workbook = read(view.getDownloads().get(0));
        Sheet sheet = workbook.getSheetAt(0);
        // Headers are on row index 1; the required payroll-group column carries a leading "*".
        Row head = sheet.getRow(1);
        assertEquals("核算任务名称", head.getCell(0).getStringCellValue());
        assertEquals("*薪资核算组", head.getCell(1).getStringCellValue());
        assertEquals("基本工资", head.getCell(11).getStringCellValue());
        assertEquals("c2", head.getCell(1).getCellComment().getString().getString());

        // Column 6 holds the employee number and column 7 the name. The second row leaves the
        // employee number out, so it must fail.
        String[][] rows = {
            {"", "G", "S", "月", "2026-01", "2026-02-05", "E001", "张三", "", "", "", "100.50"},
            {"", "G", "S", "月", "2026-01", "", "", "李四", "", "", "", "1"}};
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(2 + r);
            for (int c = 0; c < rows[r].length; c++) {
                // Empty strings are skipped so those cells stay absent rather than holding blank
                // text.
                if (!rows[r][c].isEmpty()) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
        }
        String path = upload(workbook);

        // Returns totalCount and cacheKey straight away; validation and staging finish in the
        // background, hence the wait below.
        Map<String, String> started = new ImportTaskGuideImportService(path, fx.importTask.getLong("id"), tpl.getLong("id"))
                .parseAndCheckExcelData("1", fx.org.getLong("id"), "page", "迁移");
        assertEquals("2", started.get("totalCount"));
        String cacheKey = started.get("cacheKey");
        awaitImport(cacheKey, 2, true);

        // Only the first row is staged; the second row counts as a failure.
        List<DynamicObject> staged = EntityStore.select("hsas_temporarydata", new QFilter[0]);
        assertEquals(1, staged.size());
        DynamicObject row = staged.get(0);
        assertEquals("E001", row.getString("empnumber"));
        // The text "G" in column B resolves to the fixture's payroll group id.
        assertEquals(fx.group.getLong("id"), row.getLong("payrollgroup"));
        assertEquals("0", row.getString("datastatus"));
        // The amount keeps its text form, including the trailing zero.
        assertEquals("100.50", row.getDynamicObjectCollection("itementry").get(0).getString("itemvalue"));
        DynamicObject task = EntityStore.peek("hsas_importtask", fx.importTask.getLong("id"));
        assertEquals("1", task.getString("taskstatus"));
        assertEquals(1, task.getInt("count"));

        Workbook failures = read(SWCAppCache.get("import_cache_" + cacheKey).get("fileUrl", String.class));
        Sheet failSheet = failures.getSheetAt(0);
        // The failure sheet puts a reason column first, so every template column moves right by
        // one: the payroll group moves from index 1 to 2, and the name from 7 to 8.
        assertEquals("失败原因", failSheet.getRow(1).getCell(0).getStringCellValue());
        assertEquals("*薪资核算组", failSheet.getRow(1).getCell(2).getStringCellValue());
        assertEquals("1. 请填写“工号”。 ", failSheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals("李四", failSheet.getRow(2).getCell(8).getStringCellValue());
        // Only the one failing row is written below the header.
        assertTrue(failSheet.getRow(3) == null);
    }

    @Test
    void refusesChangedHeadersAndEmptySheetsAndReportsBadParameters() throws Exception {
        // The second header reads "薪资核算组" without the "*" that the template has.
        Workbook workbook = new XSSFWorkbook();
        Row head = workbook.createSheet().createRow(1);
        head.createCell(0).setCellValue("核算任务名称");
        head.createCell(1).setCellValue("薪资核算组");
        String onlyHeader = upload(workbook);
        // With a header and no data the service returns errorMsg instead of throwing, even though
        // the header does not match.
        Map<String, String> empty = new ImportTaskGuideImportService(onlyHeader, fx.importTask.getLong("id"),
                tpl.getLong("id")).parseAndCheckExcelData("1", fx.org.getLong("id"), "page", "迁移");
        assertEquals("未解析到有效数据，请录入数据后再试。", empty.get("errorMsg"));

        // Once a data row exists the header check runs and throws, naming the changed column.
        workbook.getSheetAt(0).createRow(2).createCell(1).setCellValue("G");
        KDBizException changed = assertThrows(KDBizException.class, () -> new ImportTaskGuideImportService(
                upload(workbook), fx.importTask.getLong("id"), tpl.getLong("id"))
                .parseAndCheckExcelData("1", fx.org.getLong("id"), "page", "迁移"));
        assertTrue(changed.getMessage().startsWith("模板列名“"), changed.getMessage());
        assertTrue(changed.getMessage().contains("薪资核算组"));

        FormView view = guideView();
        // A non-numeric template id makes the export report an error and add no download.
        view.getFormShowParameter().setCustomParam("migrationtplId", "not a number");
        new ImportTaskGuideExportService().exportExcelTemplate(view);
        assertTrue(view.getDownloads().isEmpty());
        assertEquals("下载导入模板失败。", view.getErrorNotifications().get(0));
    }
}
