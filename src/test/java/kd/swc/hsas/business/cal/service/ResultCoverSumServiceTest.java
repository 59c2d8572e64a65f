/*
 * Tests ResultCoverSumService, which edits cover values per person and salary item, against the
 * in-memory store. The coverable items and persons p1, p2 and p3 are cached for page "pg" before
 * each test. The tests drive saving, deletion with recalculation, preview, page-cache maintenance,
 * removal logs, template export and heading checks, batch import, the API entry point and its
 * pre-checks, and the low-level save tasks. Several assertions pin log rounding: the number item
 * uses one decimal and the amount item two. Asynchronous saves are awaited with waitForSaves
 * before the store is read.
 */
package kd.swc.hsas.business.cal.service;

import static kd.swc.hsas.business.cal.service.CalResultCoverImportServiceTest.row;
import static kd.swc.hsas.business.cal.service.CalResultCoverImportServiceTest.sheet;
import static kd.swc.hsas.business.cal.service.CalResultCoverImportServiceTest.waitForSaves;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.store.EntityStore;
import kd.swc.hsas.business.CalFixture;
import kd.swc.hsas.business.cal.CoverFixture;
import kd.swc.hsas.business.cal.entity.SaveResultCoverRequest;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

class ResultCoverSumServiceTest {

    private CoverFixture f;
    /**
     * Each JUnit test gets its own class instance, so each test also gets a fresh service object.
     */
    private final ResultCoverSumService svc = new ResultCoverSumService();

    @BeforeEach
    void setUp() {
        f = new CoverFixture();
        f.cacheItems("pg");
        // All three persons are cached for the page. Individual tests later override or clear this
        // cached state.
        f.cachePersons("pg", f.p1, f.p2, f.p3);
    }

    private static List<DynamicObject> rows(String entity) {
        return EntityStore.select(entity, null);
    }

    @Test
    void saveWritesCoverAndLogThenSendsCalculatedPersonBack() {
        // The number item starts at 1 and is edited to 3.04. The stored numvalue keeps 3.04, but
        // the log shows "1.0" and "3.0", rounded to one decimal.
        f.sumCover(f.p1, f.num, new BigDecimal("1"));
        f.cacheSumChange("pg", f.p1, f.num, new BigDecimal("3.04"));
        svc.doOnlySave(true, "1", f.task, "pg");
        List<DynamicObject> covers = rows("hsas_calresultcoverdata");
        assertEquals(1, covers.size());
        assertEquals(0, new BigDecimal("3.04").compareTo(covers.get(0).getBigDecimal("numvalue")));
        DynamicObject log = rows("hsas_resultcoveroplog").get(0);
        assertEquals("1.0", log.getString("btextvalue"));
        assertEquals("3.0", log.getString("atextvalue"));
        // After saving, p1's cached calstatus becomes "1", and the map read with true holds p1
        // alone.
        assertEquals("1", CalResultCoverHelper.getCachePersonSimpleDataMap(f.task, "pg", false)
                .get(String.valueOf(f.p1)).get("calstatus"));
        assertEquals(Collections.singleton(String.valueOf(f.p1)),
                CalResultCoverHelper.getCachePersonSimpleDataMap(f.task, "pg", true).keySet());
        assertEquals("3", EntityStore.peek("hsas_calpayrolltask", f.task).getString("taskstatus"));
    }

    @Test
    void emptyValueOnlyDeletesAndRecalculationFollows() {
        f.sumCover(f.p2, f.amt, new BigDecimal("1"));
        // p2 is the person the preview test shows as not needing recalculation. Its null edit
        // deletes the cover, and no calc record is written.
        f.cacheSumChange("pg", f.p2, f.amt, null);
        svc.doSaveAndReCal("v1", true, f.task, "pg", "1");
        assertTrue(rows("hsas_calresultcoverdata").isEmpty());
        assertTrue(rows("hsas_calrecord").isEmpty());
    }

    @Test
    void previewListsCalculatedPersonsOnly() {
        // An edit for p1 alone lists p1. Once p2, which is not recalculated, also has an edit, the
        // preview comes back empty instead of still listing p1.
        f.cacheSumChange("pg", f.p1, f.amt, BigDecimal.ONE);
        assertEquals(Collections.singletonList(f.p1), svc.getNeedRecalPersonIdList(f.task, "pg"));
        f.cacheSumChange("pg", f.p2, f.amt, BigDecimal.ONE);
        assertTrue(svc.getNeedRecalPersonIdList(f.task, "pg").isEmpty());
    }

    @Test
    void addAndRemovePersonsInPageCache() {
        // The person map is emptied, then p1 is cached and p3 added, so the size of 2 counts only
        // those two.
        CalResultCoverHelper.updateSumCachePersonDataMap(new HashMap<>(), f.task, "pg");
        f.cachePersons("pg", f.p1);
        svc.addNewPersonData(Arrays.asList(f.p3), f.task, "pg");
        assertEquals(2, CalResultCoverHelper.getCachePersonSimpleDataMap(f.task, "pg", false).size());
        f.cacheSumChange("pg", f.p1, f.num, BigDecimal.ONE);
        // Removing p1 drops its cached row and its pending edit, and leaves p3.
        svc.removeCacheDataByIdList("1", f.task, "pg", Arrays.asList(String.valueOf(f.p1)));
        assertEquals(Collections.singleton(String.valueOf(f.p3)),
                CalResultCoverHelper.getCachePersonSimpleDataMap(f.task, "pg", false).keySet());
        assertTrue(CalResultCoverHelper.getSumChangeData("pg", f.task).isEmpty());
    }

    @Test
    void removalLogsEachStoredCoverAsynchronously() throws Exception {
        // Only p1 has a stored cover, so removing p1 and p2 logs exactly one row. The amount item
        // uses two decimals, so 2.5 is logged as "2.50". The cover row stays.
        f.sumCover(f.p1, f.amt, new BigDecimal("2.5"));
        svc.saveOpLogData(Arrays.asList(String.valueOf(f.p1), String.valueOf(f.p2)), f.task, "pg");
        waitForSaves();
        List<DynamicObject> logs = rows("hsas_resultcoveroplog");
        assertEquals(1, logs.size());
        assertEquals("2.50", logs.get(0).getString("btextvalue"));
        assertTrue(logs.get(0).getBoolean("aisnull"));
        assertEquals(1, rows("hsas_calresultcoverdata").size());
    }

    @Test
    void templateListsCachedPersonsAndCoverableItems() throws Exception {
        // The cache lists p3 before p1, yet the sheet puts F001 in row 3 and F003 in row 4, so
        // export does not keep cache order.
        SWCAppCache.get("calResultCover_" + f.task).put("resultCoverImportKey_" + f.task + "_pg", Arrays.asList(f.p3, f.p1));
        FormView view = new FormView("pg");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("taskId", f.task);
        parameter.setCustomParam("pageId", "pg");
        parameter.setCustomParam("personSortColumnMap", CalResultCoverHelper.assemblePersonSortColumnMap(f.task));
        parameter.setCustomParam("exportDescInfo", JSON.toJSONString(CalResultCoverHelper.assembleExportDescInfo(f.task)));
        view.setFormShowParameter(parameter);
        svc.exportExcelTemplate("1", view, false);
        String url = view.getDownloads().get(0);
        Sheet sheet = sheet(url, 0);
        assertEquals("一月工资", sheet.getRow(0).getCell(1).getStringCellValue());
        assertEquals("*档案编号", sheet.getRow(2).getCell(0).getStringCellValue());
        // Item headings follow the fixed columns: N1 in column 4, A1 in column 5, and no heading
        // after them. The second sheet lists N1 as well.
        assertEquals("N1", sheet.getRow(2).getCell(4).getStringCellValue());
        assertEquals("A1", sheet.getRow(2).getCell(5).getStringCellValue());
        assertNull(sheet.getRow(2).getCell(6));
        assertEquals("F001", sheet.getRow(3).getCell(0).getStringCellValue());
        assertEquals("F003", sheet.getRow(4).getCell(0).getStringCellValue());
        assertEquals("N1", sheet(url, 1).getRow(2).getCell(0).getStringCellValue());
        // The overload without a type argument writes no item columns, so column 4 of the heading
        // row is empty.
        svc.exportExcelTemplate(view, false);
        assertNull(sheet(view.getDownloads().get(1), 0).getRow(2).getCell(4));
    }

    @Test
    void templateCheckNeedsTaskNameAndFixedHeadings() {
        // A valid head has the task name in row 0 and the fixed headings followed by item names in
        // row 2.
        List<Map<Integer, String>> head = new ArrayList<>(Arrays.asList(row("核算任务名称", "一月工资"), row("x"),
                row("*档案编号", "姓名", "工号", "备注", "N1", "A1")));
        assertTrue(svc.checkExcelTemplate(head, f.task));
        assertTrue(svc.checkItemDuplicate(head.get(2)));
        // A repeated item heading fails the duplicate check.
        assertFalse(svc.checkItemDuplicate(row("*档案编号", "姓名", "工号", "备注", "N1", "N1")));
        // A different task name fails the check, and so does a head with only two rows.
        head.set(0, row("核算任务名称", "二月工资"));
        assertFalse(svc.checkExcelTemplate(head, f.task));
        assertFalse(svc.checkExcelTemplate(head.subList(0, 2), f.task));
    }

    @Test
    void importBatchChecksRowsAndSavesValidOnes() throws Exception {
        // p2 gets a calculated result of 2.75 before the import.
        f.calResult(f.p2, new BigDecimal("2.75"));
        Map<String, Map<String, String>> items = new CalResultCoverService().getTaskRuleSalaryItemInfo(f.task);
        // The columns are file number, name, employee number, remark, then N1 and A1.
        Map<Integer, String> titles = row("*档案编号", "姓名", "工号", "备注", "N1", "A1");
        // Only the last row, for p2, passes. The A1 value 9.999, the mismatched name and the
        // unknown file number are rejected as rows 4, 5 and 6.
        List<Map<Integer, String>> rows = Arrays.asList(row("F003", "王五", "E3", null, null, "9.999"),
                row("F001", "错名", "E1", null, "1"), row("F009", "x", "y", null, "1"), row("F002", "李四", "E2", null, "2"));
        List<Long> needReCal = new ArrayList<>();
        List<Map<String, String>> errors = new ArrayList<>();
        Map<Long, List<Long>> imported = new HashMap<>();
        CalResultCoverHelper.initImportProgressMap("tr7", 4, "resultcoverimport_%s");
        svc.doSaveImportResultCoverData("tr7", 4, needReCal, 2, items, titles, rows, f.task, new ArrayList<>(), errors,
                new ArrayList<>(), imported, false);
        waitForSaves();
        assertEquals(Arrays.asList("4", "5", "6"), Arrays.asList(errors.get(0).get("dataIndex"),
                errors.get(1).get("dataIndex"), errors.get(2).get("dataIndex")));
        assertEquals(Collections.singleton(f.p2), imported.keySet());
        assertEquals(Collections.singletonList(f.p2), needReCal);
        assertEquals(1, rows("hsas_calresultcoverdata").size());
        // p2's earlier 2.75 is logged to one decimal as "2.8".
        assertEquals("2.8", rows("hsas_resultcoveroplog").get(0).getString("btextvalue"));
        assertEquals(1, CalResultCoverHelper.getImportProgressMap("tr7", "resultcoverimport_%s").get("successcount"));
    }

    @Test
    void apiSavesValidItemsAndReportsTheRest() throws Exception {
        SaveResultCoverRequest request = new SaveResultCoverRequest();
        request.setCalTaskId(f.task);
        // p3 gets a valid number value. p2 gets a text item, which is refused, so the call still
        // succeeds and reports p2 in failData.
        request.setOpType("2");
        request.setCalType("unCal");
        Map<Long, List<Map<String, String>>> data = new HashMap<>();
        Map<String, String> good = new HashMap<>();
        good.put("itemId", String.valueOf(f.num));
        good.put("itemValue", "4.5");
        f.calResult(f.p3, new BigDecimal("2.75"));
        Map<String, String> text = new HashMap<>();
        text.put("itemId", String.valueOf(f.text));
        text.put("itemValue", "t");
        data.put(f.p3, new ArrayList<>(Arrays.asList(good)));
        data.put(f.p2, new ArrayList<>(Arrays.asList(text)));
        request.setSumData(data);
        Map<String, Object> result = svc.savePersonCoverDataForApi(request);
        waitForSaves();
        assertEquals(Boolean.TRUE, result.get("success"), String.valueOf(result));
        assertTrue(((Map<?, ?>) result.get("failData")).containsKey(f.p2));
        assertEquals(1, rows("hsas_calresultcoverdata").size());
        assertEquals("3", rows("hsas_resultcoveroplog").get(0).getString("resultcovertype"));
        assertEquals("2.8", rows("hsas_resultcoveroplog").get(0).getString("btextvalue"));

        // A task id that does not exist fails the whole request.
        request.setCalTaskId(-5L);
        Map<String, Object> invalid = svc.savePersonCoverDataForApi(request);
        assertEquals(Boolean.FALSE, invalid.get("success"));
    }

    @Test
    void descriptionSheetAndHeaderRows() throws Exception {
        org.apache.poi.xssf.streaming.SXSSFWorkbook wb = new org.apache.poi.xssf.streaming.SXSSFWorkbook();
        // The description sheet has rows 0 through 7 filled. The heading row for type "1" puts the
        // segment item heading in column 3.
        org.apache.poi.xssf.streaming.SXSSFSheet desc = svc.createCalResultCoverDescSheet(wb, true, f.task);
        assertTrue(desc.getRow(0) != null && desc.getRow(7) != null);
        org.apache.poi.xssf.streaming.SXSSFSheet sheet = wb.createSheet("s");
        svc.writeExportHeadRow(sheet, "1", f.task);
        assertEquals("*薪酬项目", sheet.getRow(2).getCell(3).getStringCellValue());
        FormView view = new FormView("pg");
        svc.flushAllAndDownload(wb, "f", view);
        assertEquals(1, view.getDownloads().size());
    }

    @Test
    void rowChecksForPersonsAmountsAndNumbers() {
        // Builds the task's person lookup keyed by file number, here only F001.
        Map<String, Map<String, String>> byFile = CalResultCoverHelper.getTaskPersonMap(f.task, new ArrayList<>(),
                Arrays.asList("F001"), new ArrayList<>());
        List<Map<String, String>> errors = new ArrayList<>();
        List<Long> needReCal = new ArrayList<>();
        Map<Long, String> declared = new HashMap<>();
        declared.put(f.p1, "1");
        // A person already in the declared map is refused. A fresh map accepts p1 and adds it to
        // needReCal once. An empty file number is refused. Both refusals add an error.
        assertFalse(svc.checkPerson(declared, needReCal, 4, "F001", "张三", "E1", byFile, errors, false));
        assertTrue(svc.checkPerson(new HashMap<>(), needReCal, 5, "F001", "张三", "E1", byFile, errors, false));
        assertFalse(svc.checkPerson(new HashMap<>(), needReCal, 6, "", "张三", "E1", byFile, errors, false));
        assertEquals(2, errors.size());
        assertEquals(Collections.singletonList(f.p1), needReCal);
        StringBuilder sb = new StringBuilder();
        // With scale 2, "1.25" passes and "1.255" fails. With the bounds 0 and 10 and -1 passed,
        // an 11-digit number also fails. The error text starts with the item name.
        assertTrue(svc.checkAmount("2", sb, 2, "1.25", "A1", 1));
        assertFalse(svc.checkAmount("2", sb, 2, "1.255", "A1", 1));
        assertFalse(svc.checkNum("1", sb, "12345678901", "N1", 0, 10, -1));
        assertTrue(sb.toString().startsWith("A1"));
    }

    @Test
    void apiPreChecksRejectInvalidTaskAndForeignPersons() {
        Map<String, Object> result = svc.initResultMap();
        // A valid task yields an empty message, and an unknown one yields a non-empty message.
        assertEquals("", svc.checkTaskValid(f.task));
        assertTrue(svc.checkTaskValid(-1L).length() > 0);
        // A data rule that excludes p2 from calc-person access, so the pre-check treats p2 as
        // unauthorised.
        CalFixture.save("perm_datarule", "user", CalFixture.USER, "entity", "hsas_calperson", "permitem",
                "47150e89000000ac", "rule", "id != " + f.p2);
        SaveResultCoverRequest request = new SaveResultCoverRequest();
        request.setCalTaskId(f.task);
        request.setOpType("2");
        Map<Long, List<Map<String, String>>> data = new HashMap<>();
        data.put(f.p2, new ArrayList<>());
        request.setSumData(data);
        Map<Long, Object> noAuth = new HashMap<>();
        // p2 is moved into noAuth and removed from the request's sum data, and the result is
        // marked as failed.
        assertFalse(svc.normalCheckForApi(result, request, noAuth));
        assertTrue(noAuth.containsKey(f.p2));
        assertTrue(request.getSumData().isEmpty());
        assertEquals(Boolean.FALSE, result.get("success"));
    }

    @Test
    void saveTasksWriteCoverAndLogRows() throws Exception {
        DynamicObject cover = CalFixture.obj("hsas_calresultcoverdata", "caltask", f.task, "calperson", f.p1);
        // Type "2" saves to the cover entity and type "1" to the segment entity. The log row is
        // visible at once, while the cover rows appear only after waitForSaves.
        svc.saveImportData(Collections.singletonList(cover), "2");
        DynamicObject segment = CalFixture.obj("hsas_proratecoverdata", "caltaskid", f.task, "calperson", f.p1);
        svc.saveImportData(Collections.singletonList(segment), "1");
        svc.saveResultCoverOpLogData(Collections.singletonList(CalFixture.obj("hsas_resultcoveroplog", "caltask", f.task)));
        assertEquals(1, rows("hsas_resultcoveroplog").size());
        waitForSaves();
        assertEquals(1, rows("hsas_calresultcoverdata").size());
        assertEquals(1, rows("hsas_proratecoverdata").size());
    }
}
