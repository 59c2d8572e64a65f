/*
 * Tests CalResultCoverImportService on uploads and downloads of result-cover data, using
 * CoverFixture for the task, persons and salary items. Uploads are passed as already-parsed rows:
 * maps from column index to cell text, with three header rows (task name, a note, column titles)
 * ahead of the data rows. The upload test calls checkDataHead, initImportProgressMap, doImport, a
 * wait on the save executors, then genErrDataExcel. Exports write a workbook into the FormView's
 * downloads, which is read back here with POI.
 */
package kd.swc.hsas.business.cal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.cal.CoverFixture;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CalResultCoverImportServiceTest {

    private CoverFixture f;

    @BeforeEach
    void setUp() {
        f = new CoverFixture();
    }

    /**
     * Null cells are left out of the map, so a short or gapped row simply lacks those column keys.
     */
    static Map<Integer, String> row(String... cells) {
        Map<Integer, String> row = new LinkedHashMap<>();
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null) {
                row.put(i, cells[i]);
            }
        }
        return row;
    }

    /**
     * Opens the workbook at the URL and returns one sheet. The stream is closed on return, but the
     * sheet stays readable because XSSFWorkbook reads the whole stream when constructed.
     */
    static Sheet sheet(String url, int index) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new XSSFWorkbook(in).getSheetAt(index);
        }
    }

    /**
     * Submits an empty task to each save executor and waits on it, so that saves queued earlier by
     * doImport have had their turn before the asserts.
     */
    static void waitForSaves() throws Exception {
        ResultCoverService.saveImportDataExecutorService.submit(() -> { }).get();
        ResultCoverService.saveLogExecutorService.submit(() -> { }).get();
    }

    /**
     * Three header rows: the task name label and value, a note row, then the given column titles.
     */
    private List<Map<Integer, String>> head(String... titles) {
        return new ArrayList<>(Arrays.asList(row("核算任务名称", "一月工资"), row("说明"), row(titles)));
    }

    @Test
    void importsSumRowsAndLogsTheFailedOnes() throws Exception {
        // Titles are the starred file number, name, employee number and remark, followed by items
        // N1 and A1.
        List<Map<Integer, String>> head = head("*档案编号", "姓名", "工号", "备注", "N1", "A1");
        // The first row is valid for both items. The second has no remark and the non-numeric abc
        // under N1, so it fails.
        List<Map<Integer, String>> rows = new ArrayList<>(Arrays.asList(row("F001", "张三", "E1", "m", "5.5", "100.12"),
                row("F002", "李四", "E2", null, "abc")));
        List<Map<String, String>> errors = new ArrayList<>();
        Map<String, Map<String, String>> items = new HashMap<>();
        Map<Long, List<Long>> imported = new HashMap<>();
        // Import id tr23; errors, items and imported start empty and are filled in by the service
        // as it runs.
        CalResultCoverImportService service = new CalResultCoverImportService("tr23", "2", rows, head, errors, imported,
                f.task, items, 2, false);
        Map<String, String> desc = service.assembleExportDescInfo(f.task);
        long logId = EntityStore.nextId();
        // A header whose items all belong to the rule and are coverable passes.
        assertTrue(service.checkDataHead(false, head, rows, logId, desc, "/src.xlsx", errors, items));
        // Progress is keyed by the import id through the resultcoverimport_%s pattern and sized to
        // the row count.
        CalResultCoverHelper.initImportProgressMap("tr23", rows.size(), "resultcoverimport_%s");
        service.doImport();
        waitForSaves();

        // p1's num and amt items are recorded in column order. dataIndex 5 is the failed row's
        // place counted from one across the three header rows: F001 is the fourth line and F002
        // the fifth.
        assertEquals(Arrays.asList(f.num, f.amt), imported.get(f.p1));
        assertEquals(1, errors.size());
        assertEquals("5", errors.get(0).get("dataIndex"));
        // Two cover data rows are stored, one per item of the good row, along with two op log
        // rows.
        List<DynamicObject> stored = EntityStore.select("hsas_calresultcoverdata", null);
        assertEquals(2, stored.size());
        assertEquals(2, EntityStore.select("hsas_resultcoveroplog", null).size());

        // Writing the error workbook records one failure on the import log. The file path is
        // stored both in the log's info JSON and in the task's app cache under the sum-mode key
        // for tr23.
        service.genErrDataExcel(false, desc, items, head.get(2), rows, errors, "/src.xlsx", logId);
        DynamicObject log = EntityStore.peek("hsas_caltableimportlog", logId);
        assertEquals(1, log.getInt("failcount"));
        Map<?, ?> info = (Map<?, ?>) JSON.parseObject(log.getString("info")).get("info");
        String errFile = (String) info.get("errFile");
        assertEquals(errFile, SWCAppCache.get("calResultCover_" + f.task).get("importErrorFilePath_sum_tr23", String.class));
        // The failure workbook holds the reason beside the uploaded row, shifted one column.
        Sheet sheet = sheet(errFile, 0);
        assertEquals("覆盖数据填写", sheet.getSheetName());
        assertEquals("失败原因", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals("F002", sheet.getRow(3).getCell(1).getStringCellValue());
        assertTrue(sheet.getRow(3).getCell(0).getStringCellValue().length() > 0);
    }

    @Test
    void headerWithItemOutsideRuleOrNotCoverableFailsWholeFile() {
        List<Map<Integer, String>> rows = new ArrayList<>(Arrays.asList(row("F001", "张三", "E1", null, "1")));
        // X9 is not an item of the rule and T1 is not coverable. Each fails the whole file, marked
        // by isAll "1", and the log still records the total row count.
        for (String title : new String[] {"X9", "T1"}) {
            List<Map<Integer, String>> head = head("*档案编号", "姓名", "工号", "备注", title);
            List<Map<String, String>> errors = new ArrayList<>();
            CalResultCoverImportService service = new CalResultCoverImportService("tr" + title, "2", rows, head, errors,
                    new HashMap<>(), f.task, new HashMap<>(), 2, false);
            CalResultCoverHelper.initImportProgressMap("tr" + title, 1, "resultcoverimport_%s");
            long logId = EntityStore.nextId();
            assertFalse(service.checkDataHead(false, head, rows, logId, service.assembleExportDescInfo(f.task), "", errors,
                    new HashMap<>()));
            assertEquals("1", errors.get(0).get("isAll"));
            assertEquals(1, EntityStore.peek("hsas_caltableimportlog", logId).getInt("totalcount"));
        }
        // An error map built for a single row is marked isAll "0".
        assertEquals("0", new CalResultCoverImportService().assembleErrMap(7, false, "F1", "m").get("isAll"));
    }

    @Test
    void exportsStoredSumCoversForDownload() throws Exception {
        // One stored sum cover of 12.345 for p1 on amt, which the export shows rounded to 12.35.
        f.sumCover(f.p1, f.amt, new BigDecimal("12.345"));
        Map<Long, Map<String, String>> items = new LinkedHashMap<>();
        items.put(f.amt, new HashMap<>());
        items.get(f.amt).put("itemid", String.valueOf(f.amt));
        items.get(f.amt).put("itemname", "A1");
        // Fills in item details for the export. The cache entry keyed by task and page id then
        // gives the item lookup by id text.
        CalResultCoverHelper.assembleSalaryItemData(items);
        Map<String, Map<String, String>> byText = new HashMap<>();
        byText.put(String.valueOf(f.amt), items.get(f.amt));
        SWCAppCache.get("calResultCover_" + f.task).put("salaryItemTransfer_" + f.task + "_pg", byText);
        FormView view = new FormView("pg");
        // Exports the sum covers for page pg. If no download appears, the assert message prints
        // the view's error notifications.
        new CalResultCoverImportService().exportResultCoverData(f.task, "pg", view, new ArrayList<>(), "2", true);
        assertEquals(1, view.getDownloads().size(), String.valueOf(view.getErrorNotifications()));
        Sheet sheet = sheet(view.getDownloads().get(0), 0);
        assertEquals("导出查看覆盖数据", sheet.getSheetName());
        // Item titles sit on the second row, with A1 at column 3. Data begins on the third row,
        // with the file number in column 0.
        assertEquals("A1", sheet.getRow(1).getCell(3).getStringCellValue());
        assertEquals("F001", sheet.getRow(2).getCell(0).getStringCellValue());
        assertEquals("12.35", sheet.getRow(2).getCell(3).getStringCellValue());
    }

    @Test
    void prorationExportForCalReport() throws Exception {
        // A segment cover with value 7; the cache gets an empty item map for page pg.
        f.segmentCover("7");
        SWCAppCache.get("calResultCover_" + f.task).put("salaryItemTransfer_" + f.task + "_pg", new HashMap<>());
        FormView view = new FormView("pg");
        new CalResultCoverImportService().exportItemProrationDataForCalReport(f.task, "pg", view, Arrays.asList(f.p1));
        Sheet sheet = sheet(view.getDownloads().get(0), 0);
        assertEquals("A1", sheet.getRow(2).getCell(3).getStringCellValue());
        // The proration export puts the item name on the data row at column 3 and the slice date
        // at column 4.
        assertEquals("2026-01-01", sheet.getRow(2).getCell(4).getStringCellValue());
    }
}
